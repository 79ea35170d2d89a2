/*
 * Holds the contextId the server returns when an upload is registered ahead of time; unknown JSON
 * properties are ignored.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Before Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeforeInfo {

    private String contextId;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }
}
