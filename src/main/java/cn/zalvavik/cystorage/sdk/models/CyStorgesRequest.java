/*
 * Pairs a url string with a HashMap of named parameter values; Jackson can fill both from JSON and
 * ignores any other property.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * Request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CyStorgesRequest {

    private String url;
    private HashMap<String, Object> params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }
}
