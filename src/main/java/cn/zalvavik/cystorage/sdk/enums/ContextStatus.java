/*
 * Enumerates upload states, each carrying a fixed integer code from -1 for UNKNOWN up to 3, read
 * back through getCode.
 */
package cn.zalvavik.cystorage.sdk.enums;

/**
 * Context Status
 */
public enum ContextStatus {

    UNKNOWN(-1),
    WAITING(0), //排队
    UPLOADING(1), //上传中
    UPLOADED(2), //完成
    UPLOAD_FAILED(3); //上传失败

    private int code;

    ContextStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
