/*
 * Thin wrappers over android.util.Log: a logs at debug level and c logs at info level.
 */
package com.calsator.libs.e;

import android.util.Log;

/**
 * 日志
 */
public class a_2 {

    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
