/*
 * Describes one stored file as the server reports it: contextId, filename, the md5 string, the
 * size in bytes and a status code. length is a long, so sizes beyond 2 GiB fit. FileInfoWithToken
 * extends this class, and Jackson ignores unknown properties.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * File Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

    private String contextId;
    private String filename;
    private String md5;
    private long length;
    private int status;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
