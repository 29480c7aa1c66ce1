/*
 * Watches connection progress to decide when stored ACA credentials should be checked against the
 * server. Login failures with status 17505 are recorded with SSID and BSSID in ApplicationPrefs.
 * Once a Wi-Fi or non-roaming MDS connection is made and that code's BSSID count is at least 4, a
 * background thread runs AcaCredentialCheck and acts on its status. The recorded list is cleared
 * on login success with 17050 or 26050, on an AUTHENTICATED status, on reissue success and on
 * suspension, while a REJECTED status broadcasts a reissue request. The singleton subscribes its
 * three listeners in its constructor.
 */
package com.sollevel.aca;

import android.content.Context;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.connect.model.NetworkType;
import app.net.mds.MdsNetwork;
import app.wifi.WifiNetwork;
import app.profile.ApplicationPrefs;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;

import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;

public class AcaController {
    private Context context;
    private static AcaController instance;
    /**
     * Kept so a running check is not started twice; a new thread is made only when none exists or
     * the previous one has finished.
     */
    private NamedThread credentialThread;
    private ApplicationPrefs connectionTracker;

    /**
     * Called only from getInstance, which is where the three listeners get registered.
     */
    private AcaController(Context context) {
        this.context = context;
        connectionTracker = ApplicationPrefs.getInstance(context);

        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                new ConnectionProgressListener());

        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class,
                new StateChangeListener());

        EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class,
                new SuspendedEventListener());
    }

    private void onConnectionProgress(OMConnectionProgressEvent event) {

        switch (event.getStatus()) {
            case LOGIN_FAILED:
                if (event.getStatusCode() == 17505) {
                    // Assumes the event's network is a WifiNetwork for this status code; any other
                    // type throws ClassCastException here.
                    WifiNetwork network = (WifiNetwork) event.getNetwork();
                    connectionTracker.setErrorCodeWithBssid(event.getStatusCode(), network.getSSID(), network.getBSSID());
                }
                break;

            case LOGIN_SUCCESS:
                if ((event.getStatusCode() == 17050)
                        || (event.getStatusCode() == 26050)) {
                    connectionTracker.clearUniqueBssidList();
                }
                break;

            case CONNECTED:
                if (event.getNetworkType() == NetworkType.WIFI
                        || (event.getNetworkType() == NetworkType.MDS && !((MdsNetwork) event
                                .getNetwork()).isRoaming())) {
                    // Example: failures with 17505 recorded on four BSSIDs give count 4 and start
                    // a check; three do not.
                    int count = connectionTracker
                            .getUniqueBssidCount(17505);
                    if (count >= 4) {
                        Logger.i("SMC.AcaController",
                                new Object[] { "Total connections failed on unique bssids:", count });
                        if (credentialThread == null || !credentialThread.isAlive()) {
                            credentialThread = new NamedThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the worker thread because the check sends an HTTP
                                    // request and then reads its status; performAcaCredentialCheck
                                    // is synchronized, so concurrent callers queue.
                                    String credentialStatus = AcaCredentialCheck.getInstance(
                                            context).performAcaCredentialCheck();
                                    handleCredentialStatus(credentialStatus);
                                }
                            }, "OM.AcaController.PerformCredentialCheck");
                            credentialThread.start();
                        }
                    }
                } else {
                    // Also reached for a roaming MDS connection, despite the message.
                    Logger.i("SMC.AcaController",
                            new Object[] { "connected to network type other than Wi-Fi" });
                }
                break;

            default:
                break;
        }
    }

    private void handleCredentialStatus(String credentialStatus) {
        // Needed before the switch, since switching on a null String throws NullPointerException;
        // the empty status returned on HTTP errors or unparsable responses also ends here.
        if (TextUtil.isNullOrEmpty(credentialStatus)) {
            return;
        }

        Logger.i("SMC.AcaController", new Object[] { "Aca Credential status:",
                credentialStatus });
        // Any other status is ignored and leaves the recorded list unchanged.
        switch (credentialStatus) {
        case "AUTHENTICATED":
            connectionTracker.clearUniqueBssidList();
            break;

        case "REJECTED":
            Logger.i("SMC.AcaController", new Object[] { "Credentials are rejected.Sending Aca reissue event" });
            EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            break;
        }
    }

    /**
     * The context from the first call is kept; later arguments are ignored.
     */
    public static AcaController getInstance(Context context) {
        if (instance == null)
            instance = new AcaController(context);

        return instance;
    }

    private class StateChangeListener extends OMEventReceiver<OMAcaStateChangeEvent> {
        @Override
        public void onEvent(OMAcaStateChangeEvent event) {
            if (null != event) {
                OMAcaStateChangeEvent.AcaState acaState = event.getAcaState();
                if (acaState == OMAcaStateChangeEvent.AcaState.aca_reissue_success) {
                    Logger.i("SMC.AcaController",
                            new Object[] { "received OMAcaStateChangeEvent AcaStateType = ",
                                    acaState });
                    connectionTracker.clearUniqueBssidList();
                }
            }
        }
    }

    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (null != event) {
                onConnectionProgress(event);
            }
        }
    }

    private class SuspendedEventListener extends OMEventReceiver<OMAcaSuspendedEvent> {

        @Override
        public void onEvent(OMAcaSuspendedEvent acaSuspendedEvent) {
            Logger.i("SMC.AcaController", new Object[] { "Receieved Aca Suspended Event" });
            connectionTracker.clearUniqueBssidList();
        }
    }

}
