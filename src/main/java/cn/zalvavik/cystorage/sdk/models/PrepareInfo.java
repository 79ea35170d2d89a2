/*
 * Holds the contextId returned when a chunked upload is prepared; the chunk uploads and the final
 * complete call refer to it.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Prepare Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrepareInfo {

    private String contextId;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }
}
