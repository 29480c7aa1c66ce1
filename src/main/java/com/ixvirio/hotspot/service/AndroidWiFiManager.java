/*
 * Implements WiFiManager by forwarding to the platform WifiManager and turning every exception
 * into a log line plus a fallback value of false, null or -1. Calls that change saved networks
 * (addNetwork, enableNetwork, removeNetwork) follow up with saveConfiguration, and they report
 * failure if that save fails even when the change itself succeeded. The scanning calls first ask
 * the HotspotService instance for scan permission. Hotspot state is read through reflection, with
 * the method and constants looked up by name at runtime.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidWiFiManager implements WiFiManager {
    
    private static final String TAG = "AndroidWiFiManager";
    
    private WifiManager mWm;
    
    public AndroidWiFiManager(Context context) {
        mWm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void terminate() {
    }

    /**
     * Both a false return and an exception give false, and the log line shows which of the two
     * happened.
     */
    private boolean saveConfiguration() {
        boolean result = false;
        try {
            boolean saved = mWm.saveConfiguration();
            if (saved) {
                result = true;
            } else {
                Hotspot.hotspotLog(TAG, "Saving configuration failed");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in saveConfiguration: " + e.toString());
        }
        return result;
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        // Stays null if the platform call throws.
        List<WifiConfiguration> configs = null;
        try {
            configs = mWm.getConfiguredNetworks();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConfiguredNetworks: " + e.toString());
        }
        return configs;
    }

    @Override
    public int addNetwork(WifiConfiguration config) {
        int result = -1;
        try {
            // On Lollipop and later the SSID is normalised before adding. A quoted value loses its
            // quotes; any other value is passed through the SSID class and replaced by its
            // toString, or kept as it is if that throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String ssid = config.SSID;
                // len is the index of the last character; an empty SSID makes charAt(0) throw, and
                // the outer catch turns that into -1.
                int len = ssid.length() - 1;

                // For "\"Home\"" len is 5, so substring(1, 5) yields Home.
                if ((ssid.charAt(0) == '"') && (ssid.charAt(len) == '"')) {
                    ssid = ssid.substring(1, len);
                    Hotspot.hotspotLog(TAG,
                            "(Lollipop) Changing quoted SSID: " + config.SSID);
                } else {
                    try {
                        SSID s = new SSID(ssid);
                        ssid = s.toString();
                        Hotspot.hotspotLog(TAG,
                                "(Lollipop) Changing hex SSID: " + config.SSID);
                    } catch (Exception e) {
                        Hotspot.hotspotLog(TAG, "(Lollipop) Not changing SSID: " + ssid);
                    }
                }

                config.SSID = ssid;
                Hotspot.hotspotLog(TAG, "(Lollipop) Replaced SSID with '" + config.SSID + "'");
            }

            int res = mWm.addNetwork(config);
            // A negative id is returned unchanged; a non-negative id is returned only if the save
            // succeeds, otherwise the result is -1.
            if (res >= 0) {
                Hotspot.hotspotLog(TAG, "Added " + res);
                if (!saveConfiguration())
                    return result;
            }
            result = res;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addNetwork: " + e.toString());
        }
        return result;
    }

    @Override
    public void disconnect() {
        try {
            mWm.disconnect();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in disconnect: " + e.toString());
        }
    }

    @Override
    public void startScan() {
        try {
            // Without permission the scan is skipped and nothing is logged.
            if (HotspotService.getInstance().haveScanPermission()) {
                mWm.startScan();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in startScan: " + e.toString());
        }
    }

    @Override
    public boolean isWifiEnabled() {
        boolean result = false;
        try {
            result = mWm.isWifiEnabled();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiEnabled: " + e.toString());
        }
        return result;
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        boolean result = false;
        try {
            result =  mWm.setWifiEnabled(enabled);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setWifiEnabled: " + e.toString());
        }
        return result;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        WifiInfo result = null;
        try {
            result = mWm.getConnectionInfo();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConnectionInfo: " + e.toString());
        }
        return result;
    }

    @Override
    public int enableNetwork(int netId, boolean disableOthers) {
        int result = -1;
        try {
            boolean enabled = mWm.enableNetwork(netId, disableOthers);
            // The boolean maps to 0 or -1; the save runs either way, and a failed save forces -1.
            int res = (enabled) ? 0 : -1;
            if (saveConfiguration())
                result = res;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in enableNetwork: " + e.toString());
        }
        return result;
    }

    @Override
    public void reconnect() {
        try {
            mWm.reconnect();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reconnect: " + e.toString());
        }
    }

    @Override
    public int removeNetwork(int netId) {
        int result = -1;
        try {
            boolean removed = mWm.removeNetwork(netId);
            // Uses the same 0/-1 scheme as enableNetwork, and the save is attempted even after a
            // failed removal.
            int res = (removed) ? 0 : -1;
            if (saveConfiguration())
                result = res;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in removeNetwork: " + e.toString());
        }
        return result;
    }

    @Override
    public void reassociate() {
        try {
            mWm.reassociate();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reassociate: " + e.toString());
        }
    }

    @Override
    public boolean isWifiApEnabled() {
        boolean result = false;
        // getWifiApState and its two state constants are found by reflection; a missing member or
        // an access error logs and returns false.
        int WIFI_AP_STATE_ENABLING;
        int WIFI_AP_STATE_ENABLED;
        try {
            final Class<? extends WifiManager> wmClass = mWm.getClass();
            Method getWifiApState = wmClass.getMethod("getWifiApState");

            try {
                final Field fWIFI_AP_STATE_ENABLING = wmClass.getField("WIFI_AP_STATE_ENABLING");
                // The fields are static, so the object passed to getInt is ignored.
                WIFI_AP_STATE_ENABLING = fWIFI_AP_STATE_ENABLING.getInt(wmClass);
            } catch (NoSuchFieldException nsfe) {
                Hotspot.hotspotLog(TAG,
                        "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLING");
                return result;
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
                return result;
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return result;
            }

            try {
                final Field fWIFI_AP_STATE_ENABLED = wmClass.getField("WIFI_AP_STATE_ENABLED");
                WIFI_AP_STATE_ENABLED = fWIFI_AP_STATE_ENABLED.getInt(wmClass);
            } catch (NoSuchFieldException nsfe) {
                Hotspot.hotspotLog(TAG,
                        "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLED");
                return result;
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
                return result;
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return result;
            }

            // The result is unboxed for the comparisons; a null result throws and reaches the
            // outer catch, which gives false.
            Integer wifiApState = (Integer)getWifiApState.invoke(mWm);

            // The enabling state counts as enabled, so this returns true while the hotspot is
            // still starting.
            if ((wifiApState == WIFI_AP_STATE_ENABLED) ||
                (wifiApState == WIFI_AP_STATE_ENABLING))
                result = true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiApEnabled: " + e.toString());
        }
        return result;
    }

    @Override
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = null;
        try {
            // Returns null, not an empty list, when permission is missing or the call throws.
            if (HotspotService.getInstance().haveScanPermission()) {
                results = mWm.getScanResults();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getScanResults: " + e.toString());
        }
        return results;
    }

    @Override
    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        WifiManager.WifiLock result = null;
        try {
            // Callers get null if lock creation throws.
            result = mWm.createWifiLock(lockType, tag);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in createWifiLock: " + e.toString());
        }
        return result;
    }

}
