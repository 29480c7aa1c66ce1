/*
 * Receives supplicant state broadcasts and converts the platform SupplicantState through
 * OsUtil.toSupplicantState. It then broadcasts that status together with the error code as an
 * OMWiFiSupplicantStateEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import app.connect.model.SupplicantStatus;
import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

class WifiP2pReceiver extends OsEventReceiver {

    /**
     * Do nothing if intent is null, else extract suplicant state
     * (WifiManager.EXTRA_NEW_STATE) and broadcast
     * 
     * @param intent
     *            to extract supplicant state
     */
    private void handleSupplicantStateChange(Intent intent) {
        // A null intent, or one lacking EXTRA_NEW_STATE, produces no event.
        if (intent == null)
            return;

        SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

        if (state == null)
            return;

        Logger.i("OM.OSEventReceiver", "onSupplicantStateChange: ", state.toString());

        // The result is -1 when the intent carries no EXTRA_SUPPLICANT_ERROR.
        int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

        SupplicantStatus supplicantState = OsUtil.toSupplicantState(state);

        OMWiFiSupplicantStateEvent event = new OMWiFiSupplicantStateEvent(errorCode, supplicantState);

        broadcastEvent(event);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);

        if (i == null)
            return;

        String action = i.getAction();
        // super.onReceive runs first for every intent. Intents without an action are then ignored,
        // and only SUPPLICANT_STATE_CHANGED_ACTION is handled.
        if (action == null)
            return;

        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            handleSupplicantStateChange(i);
        }
    }
}
