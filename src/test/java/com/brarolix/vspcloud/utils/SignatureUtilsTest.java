/*
 * Checks two parts of signing. spliceJson must flatten JSON to the same sorted text whatever the
 * order of keys and array items. signature must equal an HMAC computed by
 * VspCloudOpenApiTest.hmacHex over the header pairs, path, params and sorted body. A fixed
 * timestamp keeps the expected text constant.
 */
package com.brarolix.vspcloud.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarolix.vspcloud.VspCloudOpenApiTest;
import com.brarolix.vspcloud.model.Headers;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureUtilsTest {

    @Test
    void spliceJsonSortsNestedValuesWhateverTheInputOrder() {
        // Top-level pairs are joined with "&" and array items are sorted and joined with ",". The
        // nested object becomes its own sorted key=value pairs joined with ",".
        String expected = "param0=1,2,3&param1=1&param2=param3=1,2,3,param4=1";
        assertEquals(expected, SignatureUtils.spliceJson(
                "{\"param0\":[\"3\",\"2\",\"1\"],\"param1\":\"1\",\"param2\":{\"param3\":[\"3\",\"2\",\"1\"],\"param4\":\"1\"}}"));
        // The same data with keys reversed and arrays shuffled must give the identical string.
        assertEquals(expected, SignatureUtils.spliceJson(
                "{\"param2\":{\"param4\":\"1\",\"param3\":[\"2\",\"1\",\"3\"]},\"param1\":\"1\",\"param0\":[\"1\",\"3\",\"2\"]}"));
    }

    @Test
    void signatureCoversHeadersPathParamsAndBody() throws Exception {
        Headers headers = new Headers();
        headers.setAppId("demo");
        headers.setVersion(Version.VERSION);
        headers.setTimestamp(1700000000000L);
        Map<String, Object> params = new HashMap<>();
        params.put("q", "1");
        Map<String, Object> body = new HashMap<>();
        body.put("b", 2);
        body.put("a", "x");

        // The order is header pairs, path, params, then body. The body keys were put in as b, a
        // but are signed sorted as a=x&b=2.
        String expected = VspCloudOpenApiTest.hmacHex(
                "appId=demo&timestamp=1700000000000&version=1.0&/v1/cars&q=1&a=x&b=2");
        assertEquals(expected, SignatureUtils.signature(headers, "/v1/cars", params, body, "secret"));
        // A String body is JSON text already: it signs the same as the equal Map.
        assertEquals(expected, SignatureUtils.signature(headers, "/v1/cars", params, "{\"b\":2,\"a\":\"x\"}", "secret"));
    }
}
