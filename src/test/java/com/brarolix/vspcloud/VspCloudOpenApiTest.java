/*
 * Tests that the GET, POST, PUT and DELETE builders return okhttp requests whose appId, version,
 * timestamp and signature headers agree with an HMAC-SHA256 recomputed here. The recomputed text
 * is the sorted header pairs, then the path, then the params or body with keys and list values
 * sorted. A Map body and the equal JSON string are both expected to be sent as the same JSON text
 * and to sign alike. hmacHex is public so SignatureUtilsTest can check signatures the same way.
 */
package com.brarolix.vspcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okio.Buffer;
import org.junit.jupiter.api.Test;

public class VspCloudOpenApiTest {

    private static final String END_POINT = "http://localhost:8080";
    private static final String SECRET = "secret";

    private static final String BODY_JSON = "{\"vin\":\"V1\",\"doors\":[\"rear\",\"front\"]}";

    private final VspCloudOpenApi api = new VspCloudOpenApi();

    /**
     * Keys HMAC-SHA256 with SECRET's UTF-8 bytes and renders each of the 32 output bytes as two
     * lowercase hex digits, giving 64 characters. "%02x" prints a negative byte unsigned, so -1
     * becomes "ff".
     */
    public static String hmacHex(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Checks the signing headers and that the signature covers exactly the given parts. */
    private static void assertSigned(Request request, String pathAndContent) throws Exception {
        assertEquals("demo", request.header("appId"));
        assertEquals("1.0", request.header("version"));
        // The timestamp is read back from the request because the builder sets it when the request
        // is built. The pairs run appId, timestamp, version, which is their key order. The path
        // and content follow after one more "&".
        String text = "appId=demo&timestamp=" + request.header("timestamp") + "&version=1.0&" + pathAndContent;
        assertEquals(hmacHex(text), request.header("signature"));
    }

    /** A request of the given method that sends body() as JSON and signs it sorted. */
    private static void assertJsonBodySigned(Request request, String method) throws Exception {
        assertEquals(method, request.method());
        assertEquals(BODY_JSON, bodyText(request));
        // Keys are sorted, so doors comes before vin. The list values are sorted too, giving
        // front,rear, although body() lists rear first.
        assertSigned(request, "/v1/cmd&doors=front,rear&vin=V1");
    }

    /**
     * Copies the request body into an okio Buffer and decodes it as UTF-8, so a test can compare
     * the exact bytes sent.
     */
    private static String bodyText(Request request) throws IOException {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * LinkedHashMap keeps vin before doors and the list as rear, front, the same order as
     * BODY_JSON. The sent JSON must match it character for character, while the signed form is
     * sorted.
     */
    private static Map<String, Object> body() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vin", "V1");
        body.put("doors", Arrays.asList("rear", "front"));
        return body;
    }

    @Test
    void getCarriesParamsInQueryAndSignsThemSorted() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("b", 2);
        params.put("a", "x");
        // This value holds &, =, # and +, which all have meaning in a query string, to test
        // escaping.
        params.put("c", "p&q=r#s+t");
        Request request = api.buildGetRequest(END_POINT, "demo", SECRET, "/v1/cars", null, params);
        assertEquals("GET", request.method());
        // The query keeps insertion order b, a, c. Only c is escaped: & to %26, = to %3D, # to
        // %23, + to %2B.
        assertEquals(END_POINT + "/v1/cars?b=2&a=x&c=p%26q%3Dr%23s%2Bt", request.url().toString());
        assertEquals("p&q=r#s+t", request.url().queryParameter("c"));
        // The signed text uses the raw value and sorted keys a, b, c, so c's & and = appear
        // unescaped in it.
        assertSigned(request, "/v1/cars&a=x&b=2&c=p&q=r#s+t");
    }

    @Test
    void getWithoutParamsSignsPathOnly() throws Exception {
        // With an empty map the URL gets no "?" and the signed text is the path alone, with no
        // trailing "&".
        Request request = api.buildGetRequest(END_POINT, "demo", SECRET, "/v1/cars", null, Collections.emptyMap());
        assertEquals(END_POINT + "/v1/cars", request.url().toString());
        assertSigned(request, "/v1/cars");
    }

    @Test
    void postSendsJsonBodyAndSignsItSorted() throws Exception {
        Request request = api.buildPostRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, body());
        assertJsonBodySigned(request, "POST");
        // A String body is JSON text already: it is sent as it is, as it is signed.
        assertJsonBodySigned(api.buildPostRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, BODY_JSON), "POST");
    }

    @Test
    void putSendsJsonBodyAndSignsIt() throws Exception {
        Request request = api.buildPutRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, body());
        assertJsonBodySigned(request, "PUT");
        assertJsonBodySigned(api.buildPutRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, BODY_JSON), "PUT");
    }

    @Test
    void deleteWithAndWithoutBody() throws Exception {
        Request withBody = api.buildDeleteRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, body());
        assertJsonBodySigned(withBody, "DELETE");
        assertJsonBodySigned(api.buildDeleteRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, BODY_JSON), "DELETE");

        Request withoutBody = api.buildDeleteRequest(END_POINT, "demo", SECRET, "/v1/cmd", null, null);
        assertEquals("DELETE", withoutBody.method());
        // Without a body, the DELETE is expected to carry an empty body of length zero rather than
        // none.
        assertEquals(0, withoutBody.body().contentLength());
        assertSigned(withoutBody, "/v1/cmd");
    }

    @Test
    void callerHeadersFollowSigningHeaders() throws Exception {
        Map<String, Object> callerHeaders = Collections.singletonMap("traceId", 7);
        Request request = api.buildPostRequest(END_POINT, "demo", SECRET, "/v1/cmd", callerHeaders, body());
        // The four signing headers come first, with signature at index 3. The caller's header
        // follows at index 4, and its Integer 7 is sent as the text "7".
        assertEquals("signature", request.headers().name(3));
        assertEquals("traceId", request.headers().name(4));
        assertEquals("7", request.header("traceId"));
    }
}
