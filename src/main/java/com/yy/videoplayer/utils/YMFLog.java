package com.yy.videoplayer.utils;

import android.util.Log;

/**
 * The library's log: each call writes one line to android.util.Log at its level, tagged with the
 * caller's simple class name and carrying the module and the message.
 */
public class YMFLog {
    public static void info(Object caller, String module, String msg) {
        Log.i(tag(caller), module + " " + msg);
    }

    public static void warn(Object caller, String module, String msg) {
        Log.w(tag(caller), module + " " + msg);
    }

    public static void error(Object caller, String module, String msg) {
        Log.e(tag(caller), module + " " + msg);
    }

    private static String tag(Object caller) {
        return caller.getClass().getSimpleName();
    }
}
