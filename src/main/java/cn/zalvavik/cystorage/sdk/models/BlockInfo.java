/*
 * Carries block details for one context: a numeric context id, a URL, a block count and a total
 * block length. Jackson binds these from JSON and ignores unknown fields.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Block Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockInfo {

    /**
     * contextId is a long here, while AfterInfo, ChunkInfo, ConvertsInfo and DuplicateInfo keep it
     * as a String, so passing it between them needs an explicit conversion.
     */
    private long contextId;
    private String url;
    private int blocksCount;
    /**
     * blocksLength is a long, so totals above the int limit of about 2.1 billion still fit.
     * blocksCount stays an int.
     */
    private long blocksLength;

    public long getContextId() {
        return contextId;
    }

    public void setContextId(long contextId) {
        this.contextId = contextId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBlocksCount() {
        return blocksCount;
    }

    public void setBlocksCount(int blocksCount) {
        this.blocksCount = blocksCount;
    }

    public long getBlocksLength() {
        return blocksLength;
    }

    public void setBlocksLength(long blocksLength) {
        this.blocksLength = blocksLength;
    }

    @Override
    public String toString() {
        // Numeric fields print without quotes, and only url is quoted.
        return "BlockInfo{" +
                "contextId=" + contextId +
                ", url='" + url + '\'' +
                ", blocksCount=" + blocksCount +
                ", blocksLength=" + blocksLength +
                '}';
    }
}
