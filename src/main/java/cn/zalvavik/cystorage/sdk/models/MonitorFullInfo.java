/*
 * Extends MonitorInfo with a filename and a length. A MonitorsInfo list is typed as MonitorInfo,
 * so Jackson drops these two properties there.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Monitor Full Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitorFullInfo extends MonitorInfo {

    private String filename;
    private long length;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
