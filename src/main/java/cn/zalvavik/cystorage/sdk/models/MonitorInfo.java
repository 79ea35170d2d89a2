/*
 * Pairs a contextId with a status code. Because unknown JSON properties are ignored, the fuller
 * MonitorFullInfo shape can also be read into this class.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Monitor Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitorInfo {

    private String contextId;
    private int status;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
