/*
 * Answers one yes-or-no question from ConfigManager's VPN configuration.
 */
package com.fendaTro.OpenMobile.net.vpn;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.VpnConfig;

/**
 * The app's side of the OpenVPN engine: whether this build's configuration uses it.
 */
public class OpenVpnApiImpl {

    /**
     * The OpenVPN engine is in use when the provisioned configuration enables the VPN feature.
     */
    public static boolean isGCAProductFlavor(Context context) {
        VpnConfig vpnConfig = ConfigManager.getInstance(context).getVpnConfig();
        // A missing VPN configuration counts as disabled.
        return vpnConfig != null && vpnConfig.isFeatureEnabled();
    }
}
