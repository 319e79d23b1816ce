/*
 * Builds a signed GET, with vin and page as query parameters, and a signed POST, with a map body,
 * then prints each one without sending it. print writes the method and URL, then the header block,
 * then the body text when there is one.
 */
package com.brarolix.vspcloud.example;

import com.brarolix.vspcloud.VspCloudOpenApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;
import okio.Buffer;

/**
 * What a caller writes: builds a signed GET and a signed POST and prints them. It sends nothing.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        VspCloudOpenApi api = new VspCloudOpenApi();
        String endPoint = "http://localhost:8080";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("vin", "LVSHCAMB1CE012345");
        params.put("page", 1);
        print(api.buildGetRequest(endPoint, "demo", "demo-secret", "/v1/cars", null, params));

        // A HashMap gives no fixed key order, so the printed JSON may list vin and command either
        // way round.
        Map<String, Object> body = new HashMap<>();
        body.put("vin", "LVSHCAMB1CE012345");
        body.put("command", "lock");
        print(api.buildPostRequest(endPoint, "demo", "demo-secret", "/v1/commands", null, body));
    }

    private static void print(Request request) throws IOException {
        System.out.println(request.method() + " " + request.url());
        // okhttp's Headers text already ends each header with a newline, so print is used here,
        // not println.
        System.out.print(request.headers());
        // The GET has no body, so this check skips it.
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            System.out.println(buffer.readUtf8());
        }
        System.out.println();
    }
}
