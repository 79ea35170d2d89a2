/*
 * Holds one page of a file listing. total counts every matching file, while files holds only this
 * page, as FilesApiTest checks with a page size of 1.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Files Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilesInfo {

    private int total;
    private List<FileInfo> files = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }
}
