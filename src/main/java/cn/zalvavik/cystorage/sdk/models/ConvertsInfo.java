/*
 * Groups the conversions of one context: a total, the context id and a list of ConvertInfo.
 * Jackson binds it and ignores unknown fields, and toString renders the same three values as JSON
 * text through org.json.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Converts Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConvertsInfo {

    private int total;
    private String contextId;
    /**
     * Starts as an empty list, so getConverts returns non-null unless setConverts was given null.
     */
    private List<ConvertInfo> converts = new ArrayList<>();

    public String getContextId() {
        return contextId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ConvertInfo> getConverts() {
        return converts;
    }

    public void setConverts(List<ConvertInfo> converts) {
        this.converts = converts;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("total", total);
        // org.json removes a key whose value is null, so a null contextId is left out of the
        // output.
        jsonObject.put("contextId", contextId);
        // put turns the list into a JSON array and wraps each element by org.json's own rules.
        jsonObject.put("converts", converts);

        return jsonObject.toString();
    }
}
