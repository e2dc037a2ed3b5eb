package com.quamera.nofsdk.o;

import java.util.Base64;

/**
 * Base64 as the host sends it.
 */
public class Base64Util {

    public static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
