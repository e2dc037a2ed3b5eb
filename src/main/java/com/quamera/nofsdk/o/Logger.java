/*
 * Forwards to android.util.Log at debug, info and warn level under the caller's tag.
 */
package com.quamera.nofsdk.o;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, Throwable throwable) {
        // String.valueOf turns a null message into "null" and keeps the stack trace.
        Log.d(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
