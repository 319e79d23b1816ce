/*
 * Computes a hex HMAC-SHA256 signature over a canonical string built from a request. The public
 * entry point collects the header string, the raw path, the query parameters and the body. It
 * turns each map or JSON value into sorted key=value pairs through spliceJson and its recursive
 * helpers. The parts are then joined with & in that fixed order and keyed with the app secret, so
 * a verifier must rebuild the same parts in the same order to match.
 */
package com.brarolix.vspcloud.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.brarolix.vspcloud.model.Headers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureUtils {

    private final static Logger log = LoggerFactory.getLogger(SignatureUtils.class);

    /**
     * 分隔符
     */
    private static final String DELIMITER = "&";

    private static final String COMMA = ",";

    public static String signature(Headers headers, String rawPath, Map<String, Object> requestParams, Object body, String appSecret) {
        List<String> spliceList = new ArrayList<>();
        spliceList.add(headers.spliceToString());

        spliceList.add(rawPath);

        // Null or empty params and a null body are left out entirely, so they add no empty segment
        // between the & delimiters.
        if (Objects.nonNull(requestParams) && !requestParams.isEmpty()) {
            spliceList.add(spliceJson(JSON.toJSONString(requestParams)));
        }

        if (Objects.nonNull(body)) {
            // A String body is taken as JSON text and parsed as is, while any other object is
            // serialized first, so both reach the same canonical pairs.
            if (body instanceof String) {
                spliceList.add(spliceJson(body.toString()));
            } else {
                spliceList.add(spliceJson(JSON.toJSONString(body)));
            }
        }

        return signature(spliceList.toArray(new String[0]), appSecret);
    }

    /**
     * 生成签名
     *
     * @param args 拼接成一个原始的字符串
     */
    private static String signature(String[] args, String appSecret) {
        String splice = Joiner.on(DELIMITER).join(args);
        log.info("splice string: {}", splice);
        // The result is the lowercase hex digest, 64 characters for SHA-256.
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, appSecret).hmacHex(splice);
    }

    /**
     * 拼接所有key-value，并排序，最后拼接成key0=value0&key1=value1&key2=value2的形式
     */
    public static String spliceJson(String json) {
        List<String> list = splitJson(json);
        // Sorting the top-level pairs makes the output independent of key order; for example
        // {"b":"2","a":["3","1"]} becomes a=1,3&b=2.
        Collections.sort(list);
        return Joiner.on(DELIMITER).join(list);
    }

    /**
     * 将json字符串里面的所有param都列出来，转化成 key=value的形式列出来，例如 json ：{"param0":["3","2","1"],"param1":"1","param2":{"param3":["3","2","1"],"param4":"1"}}，
     * 转化后："param0=1,2,3","param1=1","param2=param3=1,2,3,param4=1"。
     */
    private static List<String> splitJson(String json) {
        List<String> list = new ArrayList<>();
        Object object = JSON.parse(json);
        if (object instanceof JSONArray) {
            splitJsonArray(list, (JSONArray) object);
        } else if (object instanceof JSONObject) {
            splitJsonObject(list, (JSONObject) object);
        } else {
            // A bare scalar such as a number or string becomes one element with no key.
            list.add(object.toString());
        }
        return list;
    }

    /**
     * Elements of nested arrays and objects are flattened into the same list, so structure below
     * this level is not kept.
     */
    private static void splitJsonArray(List<String> list, JSONArray jsonArray) {
        for (Object o : jsonArray) {
            if (o instanceof JSONArray) {
                splitJsonArray(list, (JSONArray) o);
            } else if (o instanceof JSONObject) {
                splitJsonObject(list, (JSONObject) o);
            } else {
                list.add(o.toString());
            }
        }
    }

    private static void splitJsonObject(List<String> list, JSONObject object) {
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                List<String> valueLst = new ArrayList<>(16);
                splitJsonArray(valueLst, (JSONArray) value);
                // Sorting is by string, so ["9","10"] yields 10,9.
                Collections.sort(valueLst);
                list.add(entry.getKey() + "=" + Joiner.on(COMMA).join(valueLst));
            } else if (value instanceof JSONObject) {
                List<String> valueLst = new ArrayList<>(16);
                splitJsonObject(valueLst, (JSONObject) value);
                Collections.sort(valueLst);
                list.add(entry.getKey() + "=" + Joiner.on(COMMA).join(valueLst));
            } else {
                // Scalars use their toString form, so a number 1 and a string "1" give the same
                // pair.
                list.add(entry.getKey() + "=" + entry.getValue().toString());
            }
        }
    }
}
