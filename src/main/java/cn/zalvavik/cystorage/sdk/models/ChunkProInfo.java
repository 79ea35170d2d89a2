/*
 * Lists the chunks uploaded so far for one contextId. chunks starts as an empty list, so getChunks
 * is not null when the JSON lacks that property.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Chunk Pro Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChunkProInfo {

    private String contextId;
    private List<ChunkInfo> chunks = new ArrayList<>();

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public List<ChunkInfo> getChunks() {
        return chunks;
    }

    public void setChunks(List<ChunkInfo> chunks) {
        this.chunks = chunks;
    }
}
