/*
 * A single static helper that joins a map into an encoded query string.
 */
package com.welbelor.mocaa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the query part of a URL from a map: "k1=v1&k2=v2", keys and values URL-encoded as UTF-8,
 * in the map's iteration order. A null or empty map gives "", and a null value is sent as "".
 */
public class QueryParameterUtil {

    public static String getQueryParameter(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The separator goes before every pair except the first, so {a=1, b=x y} gives
            // "a=1&b=x+y".
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return query.toString();
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
