/*
 * Every call opens the named file and reads or writes one key; the overload is picked by the type
 * of the default or value, so a key must be read with the type it was stored with.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** Static reads and writes of one key in a named SharedPreferences file. */
public class PrefUtil {

    private static SharedPreferences prefs(Context context, String fileName) {
        // Android keeps one SharedPreferences instance per file name, so fetching it on every call
        // reuses that instance.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static boolean get(Context context, String key, boolean defaultValue, String fileName) {
        return prefs(context, fileName).getBoolean(key, defaultValue);
    }

    public static String get(Context context, String key, String defaultValue, String fileName) {
        return prefs(context, fileName).getString(key, defaultValue);
    }

    public static int get(Context context, String key, int defaultValue, String fileName) {
        return prefs(context, fileName).getInt(key, defaultValue);
    }

    public static void put(Context context, String key, String value, String fileName) {
        // apply() returns before the disk write is done, but a later get in the same process
        // already sees the new value.
        prefs(context, fileName).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value, String fileName) {
        prefs(context, fileName).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value, String fileName) {
        prefs(context, fileName).edit().putInt(key, value).apply();
    }
}
