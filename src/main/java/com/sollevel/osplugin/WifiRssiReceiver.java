/*
 * Converts the supplicant connection broadcast into an OMWiFiSupplicantStateEvent by mapping the
 * boolean connected extra to one of two SupplicantStatus values. Every other action produces
 * nothing.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.connect.model.SupplicantStatus;
import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

/**
 * Despite its name, this receiver handles SUPPLICANT_CONNECTION_CHANGE_ACTION: a lost connection to
 * the supplicant is forwarded as the supplicant state INTERFACE_DISABLED, a new one as INACTIVE.
 */
class WifiRssiReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context c, Intent i)
    {
        super.onReceive(c, i);
        if (i == null || i.getAction() == null)
            return;

        if (i.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
        {
            // When the extra is absent, the default false applies, so the event reports
            // INTERFACE_DISABLED.
            boolean connected = i.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            Logger.i(TAG, "supplicant connected: ", connected);
            SupplicantStatus state = connected ? SupplicantStatus.INACTIVE : SupplicantStatus.INTERFACE_DISABLED;
            // Every event from this receiver passes -1 as the first constructor argument. Only the
            // status differs between events.
            broadcastEvent(new OMWiFiSupplicantStateEvent(-1, state));
        }
    }

    private static final String TAG = "OM.OSSupplicantConnectionReceiver";
}
