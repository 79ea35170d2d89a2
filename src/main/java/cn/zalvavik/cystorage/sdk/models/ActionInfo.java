/*
 * Carries the server's answer to an action on one file: its contextId and a result flag. Jackson
 * fills it, skips unknown JSON properties and leaves result false if it is absent.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Action Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionInfo {

    private String contextId;
    private boolean result;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
