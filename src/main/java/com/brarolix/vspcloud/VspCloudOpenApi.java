/*
 * Builds signed OkHttp requests for an open API without sending them. Each public method has a
 * helper make a Headers value with the app id, library version and current time. The helper signs
 * that value with SignatureUtils over the path and either the query parameters (GET) or the body
 * (POST, PUT, DELETE). It then calls build, which sets the URL and the four signing headers and
 * then adds the caller's headers. The returned Request still has to be executed by an OkHttp
 * client.
 */
package com.brarolix.vspcloud;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.net.UrlEscapers;
import com.brarolix.vspcloud.model.Headers;
import com.brarolix.vspcloud.model.OpenApiConstants;
import com.brarolix.vspcloud.utils.SignatureUtils;
import com.brarolix.vspcloud.utils.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

/**
 * @ClassName VspCloudOpenApi
 * @description 车云api对接
 */
public class VspCloudOpenApi {

    /**
     * Parameters travel in the query string and are signed separately from it; a GET carries no
     * body.
     */
    public Request buildGetRequest(String endPoint, String appId, String appSecret,
                                   String apiPath, Map<String, Object> requestHeaders, Map<String, Object> requestParams) {
        Request.Builder builder = openApiGetMethodBuilder(endPoint, appId, appSecret, apiPath, requestHeaders, requestParams);
        return builder.get().build();
    }

    public Request buildPostRequest(String endPoint, String appId, String appSecret,
                                    String apiPath, Map<String, Object> requestHeaders, Object body) {
        Request.Builder builder = openApiBuilder(endPoint, appId, appSecret, apiPath, requestHeaders, body);
        // getBytes() uses the platform default charset, and RequestBody.create(byte[]) attaches no
        // content type, so any Content-Type must come from requestHeaders.
        RequestBody requestBody = RequestBody.create(jsonText(body).getBytes());
        return builder.post(requestBody).build();
    }

    public Request buildDeleteRequest(String endPoint, String appId, String appSecret,
                                      String apiPath, Map<String, Object> requestHeaders, Object body) {
        Request.Builder builder = openApiBuilder(endPoint, appId, appSecret, apiPath, requestHeaders, body);
        // A null body is signed as null in openApiBuilder and sent as a DELETE with no body; any
        // other body is serialized like POST and PUT.
        if (Objects.isNull(body)) {
            return builder.delete().build();
        }
        RequestBody requestBody = RequestBody.create(jsonText(body).getBytes());
        return builder.delete(requestBody).build();

    }

    public Request buildPutRequest(String endPoint, String appId, String appSecret,
                                   String apiPath, Map<String, Object> requestHeaders, Object body) {
        Request.Builder builder = openApiBuilder(endPoint, appId, appSecret, apiPath, requestHeaders, body);
        RequestBody requestBody = RequestBody.create(jsonText(body).getBytes());
        return builder.put(requestBody).build();
    }


    private Request.Builder openApiGetMethodBuilder(String endPoint, String appId, String appSecret,
                                                    String apiPath, Map<String, Object> requestHeaders, Map<String, Object> requestParams) {
        // The timestamp is read once, and this same Headers object is both signed and copied into
        // the sent headers, so the signed and transmitted values always agree.
        Headers headers = new Headers();
        headers.setAppId(appId);
        headers.setVersion(Version.VERSION);
        headers.setTimestamp(System.currentTimeMillis());
        // With null or empty params the signature gets null params and the URL gets no "?" suffix.
        if (Objects.isNull(requestParams) || requestParams.isEmpty()) {
            String signature = SignatureUtils.signature(headers, apiPath, null, null, appSecret);
            return build(endPoint, appId, apiPath, requestHeaders, headers, signature);
        }
        List<String> requestLst = new ArrayList<>();
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            // For example, {a=1, b="x y"} gives "a=1" and "b=x+y", since the form escaper turns a
            // space into "+".
            requestLst.add(entry.getKey()+"="+UrlEscapers.urlFormParameterEscaper().escape(entry.getValue().toString()));
        }
        // The signature is computed over the bare apiPath plus the params map, while the URL
        // carries the joined query string; values are URL-encoded there and map iteration order
        // sets the query order. A null param value throws NullPointerException.
        String getApiPath = apiPath+"?"+ Joiner.on("&").join(requestLst);
        String signature = SignatureUtils.signature(headers, apiPath, requestParams, null, appSecret);
        return build(endPoint, appId, getApiPath, requestHeaders, headers, signature);
    }


    private Request.Builder openApiBuilder(String endPoint, String appId, String appSecret,
                                           String apiPath, Map<String, Object> requestHeaders, Object body) {
        Headers headers = new Headers();
        headers.setAppId(appId);
        headers.setVersion(Version.VERSION);
        headers.setTimestamp(System.currentTimeMillis());
        // The body object itself is signed here; its JSON bytes are produced later by the public
        // caller.
        String signature = SignatureUtils.signature(headers, apiPath, null, body, appSecret);
        return build(endPoint, appId, apiPath, requestHeaders, headers, signature);
    }

    /** The body as sent: a String is JSON text already, as SignatureUtils signs it; else it is serialized. */
    private static String jsonText(Object body) {
        return body instanceof String ? body.toString() : JSON.toJSONString(body);
    }

    @NotNull
    private Request.Builder build(String endPoint, String appId, String apiPath,
                                  Map<String, Object> requestHeaders, Headers headers, String signature) {
        // Plain concatenation with no separator, so endPoint "E" and apiPath "/p?a=1" give
        // "E/p?a=1".
        String url = endPoint + apiPath;
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader(OpenApiConstants.APP_ID, appId)
                .addHeader(OpenApiConstants.VERSION, headers.getVersion())
                .addHeader(OpenApiConstants.TIMESTAMP, String.valueOf(headers.getTimestamp()))
                .addHeader(OpenApiConstants.SIGNATURE, signature);
        // Caller headers come after the signing headers. addHeader appends rather than replaces,
        // so reusing one of those names yields two values. A null header value throws
        // NullPointerException on toString().
        if(Objects.nonNull(requestHeaders)){
            for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        return builder;
    }
}
