/*
 * A lazily created singleton that records whether the VPN feature is set up and keeps the
 * application context while it is; initialize and uninitialize flip that state under the instance
 * lock. Consent is handled apart from that state: prepare asks the platform, and
 * allowAppToLaunchVpn stores the user's acceptance in UserPref.
 */
package com.fendaTro.OpenMobile.net.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.profile.UserPref;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;

/**
 * Holds the VPN feature's state for the app: set up after a provisioning that enables the VPN,
 * torn down otherwise, and asks the system for the user's consent to run a VPN.
 */
public class VpnManager {

    private static final String TAG = "OM.VpnManager";
    private static VpnManager instance;

    private Context context;
    private boolean initialized;

    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    /**
     * Records that the user accepted the system's VPN confirmation.
     */
    public static void allowAppToLaunchVpn() {
        UserPref.getInstance(App.getContext()).saveAllowAppToLaunchVpn(true);
    }

    public synchronized void initialize(Context context) {
        // The application context is kept instead of the one passed in, so no Activity stays
        // referenced while the manager lives.
        this.context = context.getApplicationContext();
        initialized = true;
        Logger.i(TAG, "VPN initialized");
    }

    public synchronized void uninitialize() {
        initialized = false;
        context = null;
        Logger.i(TAG, "VPN uninitialized");
    }

    /**
     * The system's consent intent, or null when the user has already consented.
     */
    public Intent prepare(Context context) {
        // Uses the context passed in, not the stored one, so it works before initialize.
        return VpnService.prepare(context);
    }
}
