/*
 * Names one stored file by contextId plus a filename. In FilesApiTest that filename becomes the
 * entry name inside the downloaded zip and replaces the name the file was uploaded with.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Net File Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetFileInfo {

    private String contextId;
    private String filename;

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
}
