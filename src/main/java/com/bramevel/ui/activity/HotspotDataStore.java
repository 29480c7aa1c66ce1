/*
 * Holds static values that are shared across this package.
 */
package com.bramevel.ui.activity;

class HotspotDataStore {
    static String mGoogleAPIKey;
    static HotspotGPRecord mHotspotGPRecord;

}
