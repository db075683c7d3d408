/*
 * Encodes text as UTF-8 bytes, then as single-line URL-safe Base64.
 */
package app.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 將參數字串編成網址可用的 Base64（URL_SAFE，不換行），用於 "?params=" 查詢參數。
 */
public final class ParamCodec {
    private ParamCodec() {
    }

    public static String encode(String text) {
        // URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_PADDING is not set, so trailing '='
        // padding stays in the output.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
