/*
 * Converts JSON text to and from its Base64 wire form, passing null through in both directions.
 */
package com.welbelor.mocaa;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The wire encoding of the SDK's JSON bodies: Base64 (no line breaks) of the UTF-8 text.
 */
public class PayloadCodec {
    private PayloadCodec() { }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // For example, the text "{}" encodes to "e30=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Reverses encode; text that is not Base64 throws IllegalArgumentException. */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Surrounding whitespace is trimmed first, so a trailing newline in the input does not
        // break decoding.
        return new String(Base64.decode(encoded.trim(), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
