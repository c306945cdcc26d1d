/*
 * Thin wrappers over android.util.Log. A tag is the given string or a class's simple name, and a
 * message is its parts appended in order with no separator.
 */
package com.zenlatro.mega.audio.utils;

import android.util.Log;

/**
 * Log tags and log lines for the audio package. Each call joins its parts into one line.
 */
public class LogHelper {

    public static String makeLogTag(String str) {
        return str;
    }

    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void w(String tag, Object... messages) {
        Log.w(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    public static void e(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        // Each part is appended through String.valueOf, so a null part prints as "null" and parts
        // run together: ("a", 1) gives "a1".
        for (Object m : messages) {
            sb.append(m);
        }
        return sb.toString();
    }
}
