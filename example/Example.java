/*
 * Sets the process-wide host, app key and app secret from the first three command-line arguments,
 * then uploads the file at args[3], fetches its stored record by contextId and prints the first
 * page of the file listing. Fewer than four arguments end in ArrayIndexOutOfBoundsException.
 */
import cn.zalvavik.cystorage.sdk.CyStorage;
import cn.zalvavik.cystorage.sdk.CyStorageAPI;
import cn.zalvavik.cystorage.sdk.models.FileInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfoWithToken;
import cn.zalvavik.cystorage.sdk.models.FilesInfo;

/**
 * Uploads a file, reads it back and lists the stored files.
 * Arguments: host appKey appSecret filePath
 */
public class Example {

    public static void main(String[] args) {
        CyStorage.setHost(args[0]);
        CyStorage.setAppKey(args[1]);
        CyStorage.setAppSecret(args[2]);
        CyStorageAPI api = CyStorage.apis();

        FileInfoWithToken uploaded = api.uploadFile(args[3]);
        // uploadFile gives null when the upload is refused, so the run stops here.
        if (uploaded == null) {
            System.out.println("upload refused");
            return;
        }
        FileInfo info = api.getFile(uploaded.getContextId());
        System.out.printf("uploaded: contextId=%s filename=%s md5=%s length=%d%n",
                info.getContextId(), info.getFilename(), info.getMd5(), info.getLength());

        // Pages start at 1. getTotal counts every stored file, so more files may exist than the 20
        // printed here.
        FilesInfo files = api.listFiles(1, 20);
        System.out.printf("listing: %d file(s)%n", files.getTotal());
        for (FileInfo file : files.getFiles()) {
            System.out.printf("  %s %s %d bytes%n", file.getContextId(), file.getFilename(), file.getLength());
        }
    }
}
