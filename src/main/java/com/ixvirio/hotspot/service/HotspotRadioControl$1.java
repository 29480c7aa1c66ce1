package com.ixvirio.hotspot.service;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * One-shot listener: on losing service it arms the coverage alarm after a wait taken from the
 * policy.
 */
class ServiceStateCoverageListener extends PhoneStateListener {

    private static final String TAG = "HotspotRadioControl";

    final HotspotRadioControl radioControl;

    ServiceStateCoverageListener(HotspotRadioControl hrc) {
        super();
        radioControl = hrc;
    }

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
    
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {

        // Policy is read before unregistering and is not null-checked; a null policy throws on the
        // out-of-service path.
        HotspotPolicy policy = radioControl.mHotspotService.getHotspotPolicy();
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
            // Power off is treated the same as out of service.
            case ServiceState.STATE_POWER_OFF:
            { 
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
                // The policy value is in seconds and is passed unchanged to setCoverageAlarm.
                long alarmPeriod = policy.getValueInteger("radio-control-policy-wait-time"); // seconds
                Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is "+alarmPeriod+" seconds ahead");
                radioControl.setCoverageAlarm(alarmPeriod, 3);
                break;
            }

            case ServiceState.STATE_IN_SERVICE:
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_IN_SERVICE");
                break;
            
            case ServiceState.STATE_EMERGENCY_ONLY:
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_EMERGENCY_ONLY");
                break;
        }
    }

    @Override
    public void onSignalStrengthChanged(int asu) {}                  
}
