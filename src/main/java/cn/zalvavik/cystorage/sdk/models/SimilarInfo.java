/*
 * Pairs a contextId with an int similarity value. Jackson fills both and ignores other properties,
 * and similarity is 0 when the JSON omits it.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Similar Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimilarInfo {

    private String contextId;
    private int similarity;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public int getSimilarity() {
        return similarity;
    }

    public void setSimilarity(int similarity) {
        this.similarity = similarity;
    }
}
