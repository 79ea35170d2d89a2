/*
 * Holds one listing of monitors: a total and a list typed as MonitorInfo. Entries therefore come
 * back as that base class even when the JSON carries extra file fields, and monitors starts empty
 * rather than null.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitorsInfo {

    private int total;
    private List<MonitorInfo> monitors = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<MonitorInfo> getMonitors() {
        return monitors;
    }

    public void setMonitors(List<MonitorInfo> monitors) {
        this.monitors = monitors;
    }
}
