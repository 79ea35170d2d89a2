/*
 * Holds the state of a conversion of one stored file: its contextId, the conversion type, the
 * parameters as a string and a status code. Jackson ignores unknown properties, and the int fields
 * read as 0 when the JSON omits them.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Conversion State Info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionStateInfo {

    private String contextId;
    private int convType;
    private String convParams;
    private int status;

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
