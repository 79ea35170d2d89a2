/*
 * Answers an md5 lookup: exist says whether a stored file has that md5, and contextId names that
 * file. When the JSON omits them, exist stays false and contextId stays null.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Check Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckInfo {

    private String md5;
    private boolean exist;
    private String contextId;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }
}
