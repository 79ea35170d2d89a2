/*
 * Describes one conversion job: its own convId, the contextId of the source file, the conversion
 * type, its parameters as a string and a status code. It carries the fields of ConversionStateInfo
 * plus convId but does not extend that class. Absent int properties stay 0.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Convert Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConvertInfo {

    private String convId;
    private String contextId;
    private int convType;
    private String convParams;
    private int status;

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public int getConvType() {
        return convType;
    }

    public void setConvType(int convType) {
        this.convType = convType;
    }

    public String getConvParams() {
        return convParams;
    }

    public void setConvParams(String convParams) {
        this.convParams = convParams;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
