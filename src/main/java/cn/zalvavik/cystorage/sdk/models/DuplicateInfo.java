/*
 * Reports similarity for a context: an integer similarity, the context id and a list of string
 * maps named sames. Jackson binds it and ignores unknown fields.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Duplicate Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuplicateInfo {

    private int similarity;
    private String contextId;
    /**
     * Each entry maps string keys to string values. The list starts empty, not null, so it can be
     * read before it is set.
     */
    private List<Map<String, String>> sames = new ArrayList<>();

    public int getSimilarity() {
        return similarity;
    }

    public void setSimilarity(int similarity) {
        this.similarity = similarity;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public List<Map<String, String>> getSames() {
        return sames;
    }

    public void setSames(List<Map<String, String>> sames) {
        this.sames = sames;
    }
}
