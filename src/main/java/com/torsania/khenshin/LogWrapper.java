/*
 * Forwards each call unchanged to the android.util.Log method of the same level, with the same tag
 * and message; it keeps no state, so calls may come in any order from any thread.
 */
package com.torsania.khenshin;

import android.util.Log;

/**
 * Static log entry points, passed straight to android.util.Log. KHWebChromeClient finds the
 * two-argument forms by reflection, so they must stay public static.
 */
public class LogWrapper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The Throwable overloads let Log print the stack trace after the message.
     */
    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
