/*
 * Holds a context id and a convId as plain strings, with getters, setters and a readable toString.
 * Jackson skips unknown JSON properties when it binds this class.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * After Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AfterInfo {

    private String contextId;
    private String convId;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    @Override
    public String toString() {
        // Both values are wrapped in single quotes, so a null field prints as 'null' inside the
        // quotes.
        return "AfterInfo{" +
                "contextId='" + contextId + '\'' +
                ", convId='" + convId + '\'' +
                '}';
    }
}
