/*
 * Wraps one preferences file. Each typed put writes a single key with apply(), so the disk write
 * is queued while later reads see the value at once, and the getters return null, 0, 0L or false
 * for an absent key. The search history is kept as one JSON array string under "records":
 * getRecords reads it, addRecord rewrites it whole and clearRecords removes it.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** A small wrapper over the SharedPreferences file named when it is created. */
public class LocalStore {
    private static final String RECORDS_KEY = "records";

    private final SharedPreferences prefs;

    public LocalStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Returns the stored string, or null when there is none. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A stored 0 can't be told apart from a missing key. Reading a key that was stored with
     * another type throws ClassCastException.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /** The stored search history, newest first; empty when nothing is stored. */
    public ArrayList<String> getRecords(Context context) {
        ArrayList<String> records = new ArrayList<String>();
        String json = prefs.getString(RECORDS_KEY, null);
        if (json == null) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Puts the term at the front of the caller's list and stores the list. The caller keeps the
     * list to 8 entries and skips terms already in it.
     */
    public void addRecord(Context context, List<String> records, String term) {
        // The caller's list is itself changed, so its owner sees the new term at index 0. The
        // whole list is then written, replacing the earlier array.
        records.add(0, term);
        JSONArray array = new JSONArray();
        for (String record : records) {
            array.put(record);
        }
        prefs.edit().putString(RECORDS_KEY, array.toString()).apply();
    }

    public void clearRecords(Context context) {
        prefs.edit().remove(RECORDS_KEY).apply();
    }
}
