/*
 * Pairs a total count with a list of ConversionStateInfo entries. It has no @JsonIgnoreProperties,
 * so a default Jackson mapper fails on unknown fields.
 */
package cn.zalvavik.cystorage.sdk.models;

import java.util.List;

/**
 * Conversions State Info
 */
public class ConversionsStateInfo {

    private int total;
    /**
     * The list is null until setConversionStateInfo is called.
     */
    private List<ConversionStateInfo> conversionStateInfo;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ConversionStateInfo> getConversionStateInfo() {
        return conversionStateInfo;
    }

    public void setConversionStateInfo(List<ConversionStateInfo> conversionStateInfo) {
        this.conversionStateInfo = conversionStateInfo;
    }
}
