/*
 * Wraps a private-mode SharedPreferences file, read through typed get calls with defaults and
 * written through put, which commits synchronously unless told not to.
 */
package com.sollevel.conn.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context, String filename) {
        this(context, filename, false);
    }

    public PrefsStore(Context context, String filename, boolean readOnly) {
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // Read-only instances keep no editor, so put and commit need an instance built with
        // readOnly false.
        editor = readOnly ? null : prefs.edit();
    }

    public void commit() {
        editor.commit();
    }

    public String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        put(key, value, true);
    }

    /**
     * With commit false the value stays staged in the editor until commit is called.
     */
    public void put(String key, boolean value, boolean commit) {
        editor.putBoolean(key, value);
        if (commit) commit();
    }
}
