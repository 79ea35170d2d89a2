/*
 * Describes one chunk: its context id, a chunk number and a length held in a long. Jackson fills
 * it and ignores unknown JSON fields, and the class has no toString.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chunk Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChunkInfo {

    private String contextId;
    /**
     * chunkNo is a primitive int, so a chunk number missing from the JSON reads as 0, not null.
     */
    private int chunkNo;
    private long length;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public int getChunkNo() {
        return chunkNo;
    }

    public void setChunkNo(int chunkNo) {
        this.chunkNo = chunkNo;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
