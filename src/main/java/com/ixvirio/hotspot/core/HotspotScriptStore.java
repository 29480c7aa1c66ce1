/*
 * Stores each credential as two string entries in a private preferences file, keyed by credential
 * id. Setting an id again overwrites both entries, and deleting removes both in one edit.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Credential store of the core's login scripts: user name and password per credential id, kept
 * in the app's private preferences.
 */
public class HotspotScriptStore {

    private static final String PREFS = "hotspot-script-store";
    private final SharedPreferences mPrefs;

    public HotspotScriptStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void credStoreCredSet(String username, String password, int credId) {
        // Example: id 7 is kept under "user.7" and "pass.7"; apply updates memory at once and
        // writes the file in the background.
        mPrefs.edit().putString("user." + credId, username).putString("pass." + credId, password).apply();
    }

    public void credStoreCredDelete(int credId) {
        mPrefs.edit().remove("user." + credId).remove("pass." + credId).apply();
    }
}
