/*
 * Converts between bytes and uppercase hex, and reads and writes string values in private
 * SharedPreferences files.
 */
package com.quamera.nofsdk.o;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hex coding, and the values that the SDK keeps in the app's shared preferences.
 */
public class Codec {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Reads two characters per byte. For example, "0AFF" gives 10 and 255, and the cast stores 255
     * as -1. An odd final character is dropped.
     */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static SharedPreferences.Editor getPref(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
    }

    public static String getPref(Context context, String prefName, String key, String defaultValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    public static void setPref(Context context, String prefName, String key, String value) {
        // commit writes synchronously, so the value is on disk when this returns.
        getPref(context, prefName).putString(key, value).commit();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks matter: for b = -1, b >> 4 is still -1, and & 0xF turns it into 15, giving
            // "FF".
            hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return hex.toString();
    }
}
