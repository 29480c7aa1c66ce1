package com.ixvirio.hotspot.service;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * One-shot listener: on losing service it tries to enable Wi-Fi and may start radio control scans.
 */
class ServiceStateScanListener extends PhoneStateListener {
    private static final String TAG = "HotspotRadioControl";

    final HotspotRadioControl radioControl;
    
    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {}

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {}

    @Override
    public void onCellLocationChanged(CellLocation location) {}

    @Override
    public void onDataActivity(int direction) {}

    @Override
    public void onDataConnectionStateChanged(int state) {}
    
    @Override
    public void onMessageWaitingIndicatorChanged(boolean mwi) {}
    
    ServiceStateScanListener(HotspotRadioControl hrc) {
        super();
        radioControl = hrc;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // one-shot listener: unregister on the first service state callback
        try {
            TelephonyManager tm =
        (TelephonyManager) radioControl.mHotspotService.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(this, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        } catch (Throwable tt) {
            Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE: Throwable unregistering listener: " + tt.toString());
        }
        
        if (serviceState == null) {
            return;
        }

        int state = serviceState.getState();
        switch (state) {
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
            {
                // Scans start only if the Wi-Fi enable call returns true and either out-of-service
                // or signal-strength radio control is enabled.
                if (radioControl.triggerEnableWifi(3, false)) {
                    if ((radioControl.isRadioControlStateOutServiceEnabled() ||
                            radioControl.isRadioControlSignalStrengthEnabled())) {
                        radioControl.initializeRadioControlScans();
                    }
                }
                break;
            }
            
            default:
                break;
        }
    }

    @Override
    public void onSignalStrengthChanged(int asu) {}
}
