package com.brarolix.vspcloud.model;

import com.google.common.base.Joiner;

/**
 * The header fields covered by the signature of a request.
 */
public class Headers {

    private String appId;

    private String version;

    /**
     * This is boxed, so if it is never set the signed text reads "timestamp=null".
     */
    private Long timestamp;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The signed header fields as key=value pairs, sorted by key and joined with "&": the first part
     * of the text to sign.
     */
    public String spliceToString() {
        // This order is written by hand, not sorted when run. A new field must go in by its key to
        // keep the text sorted.
        return Joiner.on("&").join(OpenApiConstants.APP_ID + "=" + appId,
                OpenApiConstants.TIMESTAMP + "=" + timestamp, OpenApiConstants.VERSION + "=" + version);
    }
}
