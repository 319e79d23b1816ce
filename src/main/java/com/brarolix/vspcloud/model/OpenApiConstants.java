/*
 * String keys for the app id, timestamp, version and signature request fields.
 */
package com.brarolix.vspcloud.model;

public class OpenApiConstants {
    public static final String APP_ID = "appId";
    public static final String TIMESTAMP = "timestamp";
    public static final String VERSION = "version";
    public static final String SIGNATURE = "signature";
}
