/*
 * Routes app events to JSON log collection and upload, choosing the upload state from the battery.
 * Before activation it watches Wi-Fi connectivity events to start uploads and waits for a
 * successful provisioning event. After activation it watches connection progress events instead,
 * collecting connection logs on failures and uploading after a connect. When the battery is too
 * low on connect it subscribes to battery events and uploads once charging starts. Each listener
 * field holds the single subscribed instance or null, and every start method stops its listener
 * first, so at most one instance of each kind is subscribed.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.core.ResourceIds;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.net.state.LoginState;
import app.wifi.WifiNetwork;
import app.oaa.storage.OaaUtils;
import app.policy.PolicyManager;
import app.profile.ApplicationPrefs;
import app.util.BatteryMonitor;
import app.util.BatteryStatus;
import app.util.NamedThread;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.cnc.CncLog;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.List;

public class JsonLogManager {

    private static final String TAG = "SMC.JsonLogManager";

    // Upload states handed to the uploader
    private static final int NO_UPLOAD = 0;
    private static final int CHARGING = 1;
    private static final int BATTERY_LEVEL = 2;

    /**
     * Null means battery monitoring is off; stopBatteryMonitoring relies on this field to
     * unsubscribe exactly the instance it subscribed.
     */
    private BatteryStatusListener batteryListener;

    private ProvisionEventListener provisionListener;

    private ConnectivityListener connectivityListener;

    private ForceCollectListener forceCollectListener;

    private ConnectionProgressListener connectionListener;

    private JsonLogUploader logUploader;

    private Context context;

    /**
     * Read once in the constructor and compared strictly against the battery percent in
     * batteryUploadState.
     */
    private float batteryThreshold;

    /**
     * Subscription order: the upload-request listener first, then the activation-dependent
     * monitoring, then the force-collect listener. Nothing in this class unsubscribes the
     * upload-request or force-collect listeners.
     */
    public JsonLogManager(Context context) {
        this.context = context;
        this.logUploader = JsonLogUploader.getInstance(context);
        // A resource string that is not a number makes Float.parseFloat throw
        // NumberFormatException, and construction fails.
        this.batteryThreshold = Float.parseFloat(context.getString(ResourceIds.log_upload_battery_threshold));
        // Only state value 2 counts as activated; any other value starts pre-activation
        // monitoring.
        boolean appActivated = ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
        EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsListener());
        applyActivationState(appActivated);
        registerForceCollectListener();
    }

    /**
     * Returns the upload state based on the charging status and the battery level
     */
    private int batteryUploadState() {
        BatteryStatus batteryStatus = BatteryMonitor.getCurrentBatteryStatus();
        // With no battery status there is no log line and no upload state other than NO_UPLOAD.
        if (null == batteryStatus) {
            return NO_UPLOAD;
        }
        float percent = batteryStatus.getBatteryPercent();
        boolean isCharging = batteryStatus.isCharging();
        int uploadState = NO_UPLOAD;
        // Charging wins regardless of level. Example with a threshold of 20: charging at 5% gives
        // CHARGING; not charging at 35% gives BATTERY_LEVEL; not charging at exactly 20% gives
        // NO_UPLOAD, because the comparison is strict.
        if (isCharging) {
            uploadState = CHARGING;
        } else if (percent > batteryThreshold) {
            uploadState = BATTERY_LEVEL;
        }

        ConnectionLog.info(TAG, "BatteryPercent = ", percent, ", Charging = ", isCharging);
        return uploadState;
    }

    /**
     * Listens for OMBatteryStatusEvent
     */
    private class BatteryStatusListener extends OMEventReceiver<OMBatteryStatusEvent> {
        @Override
        public void onEvent(OMBatteryStatusEvent event) {
            // Only charging events start an upload, so a battery that drains or sits below the
            // threshold never triggers one from here. The listener unsubscribes before
            // uploading, so one wait for charging gives a single upload.
            if (event.isCharging()) {
                stopBatteryMonitoring();
                // The upload state is read from BatteryMonitor's current status, not from the
                // event.
                logUploader.startUploadInBackground(batteryUploadState());
            }
        }
    }

    /**
     * Starts monitoring battery levels for logs upload
     */
    private void startBatteryMonitoring() {
        // Stopping first keeps a repeated call from leaving two battery listeners subscribed,
        // which would mean two uploads on one charging event.
        stopBatteryMonitoring();
        batteryListener = new BatteryStatusListener();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryListener);
    }

    /**
     * Listens to OMUploadLogsEvent and starts the upload
     */
    private class UploadLogsListener extends OMEventReceiver<OMUploadLogsEvent> {
        @Override
        public void onEvent(OMUploadLogsEvent event) {
            // The computed state is passed through even when it is NO_UPLOAD; there is no waiting
            // for charging on this path.
            logUploader.startUploadInBackground(batteryUploadState());
        }
    }

    /**
     * Listens to OMConnectionProgressEvent and collect the required logs
     */
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {
        private void collectConnectionLog(OMConnectionProgressEvent event, WifiNetwork network) {
            // Logs are collected for identified networks with any code, and for other networks
            // only for the four codes in isSkippedStatusCode.
            if (network.isIpassIdentifiedNetwork() || isSkippedStatusCode(event.getStatusCode())) {
                ConnectionLog.collectLog(network.getSSID(), network.getBSSID(), event.getAccumulator(),
                        event.getStatus(), event.getStatusCode());
            }
        }

        private boolean isUserOrAutoConnection(ConnectTrigger connectionMode) {
            return (connectionMode == ConnectTrigger.USER_CONN || connectionMode == ConnectTrigger.AUTO_CONN);
        }

        // Status codes whose logs are collected also on networks not identified as iPass networks
        private boolean isSkippedStatusCode(int statusCode) {
            return (statusCode == 17103 || statusCode == 17105
                    || statusCode == 17300 || statusCode == 18100);
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Non-Wi-Fi events return before anything runs, so they do not even stop a pending
            // battery wait.
            if (event.getNetworkType() != NetworkType.WIFI) {
                return;
            }
            ConnectionState state = event.getStatus();
            ConnectTrigger connectionMode = event.getConnectionMode();
            WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
            // The policy check gates every state. A code on the policy list skips collection, the
            // battery-monitoring stop and the CONNECTED maintenance alike.
            if (isStatusCodeAllowed(event.getStatusCode())) {
                // Every branch except CONNECTED stops battery monitoring, so any later allowed
                // progress event cancels a pending wait for charging.
                switch (state) {
                    case ASSOCIATION_FAILED:
                    case IP_CONFIG_FAILED:
                    case CONNECTION_FAILED:
                        stopBatteryMonitoring();
                        // For these three failure states, only user or auto triggered attempts are
                        // collected; any other trigger collects nothing.
                        if (isUserOrAutoConnection(connectionMode)) {
                            collectConnectionLog(event, wifiNetwork);
                        }
                        break;
                    case PRE_AUTH_RESULT_ACTION:
                    case LOGIN_FAILED:
                    case SERVICE_CHECK_EXCEPTION:
                    case AMION_FAILED:
                        stopBatteryMonitoring();
                        collectConnectionLog(event, wifiNetwork);
                        break;
                    case LOGIN_SUCCESS:
                        stopBatteryMonitoring();
                        // A login success is logged only when its LoginState extras carry at least
                        // one failover error. Missing extras, other extras types or an empty list
                        // collect nothing.
                        if (event.getExtras() != null && (event.getExtras() instanceof LoginState)) {
                            LoginState loginState = (LoginState) event.getExtras();
                            if (loginState.getFailoverErrorList().size() > 0) {
                                collectConnectionLog(event, wifiNetwork);
                            }
                        }
                        break;
                    case CONNECTED:
                        // Maintenance runs on every allowed CONNECTED event, before the upload
                        // decision and whether or not an upload follows.
                        JsonLogCollector.getInstance(context).performMaintenance();
                        if (wifiNetwork.isIpassIdentifiedNetwork()) {
                            // An identified network whose current auth record is not open access
                            // ends here with no upload and leaves battery monitoring as it was.
                            // Unidentified networks, and identified open-access ones, go on to the
                            // upload decision.
                            if (!OaaUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
                                break;
                            }
                        }
                        int uploadState = batteryUploadState();
                        // Example: not charging at 10% with a threshold of 20 gives NO_UPLOAD, so
                        // a battery listener is subscribed and the upload waits for a charging
                        // event. At 50%, any wait is cancelled and the upload starts now.
                        if (uploadState == NO_UPLOAD) {
                            startBatteryMonitoring();
                        } else {
                            stopBatteryMonitoring();
                            logUploader.startUploadInBackground(uploadState);
                        }
                        break;
                    default:
                        stopBatteryMonitoring();
                }
            } else {
                // Also reached when PolicyManager has no instance, because isStatusCodeAllowed
                // then returns false.
                ConnectionLog.info(TAG, "Error Code ", event.getStatusCode(),
                        " present in the skip list of GlobalCMPolicy.Not generating logs");
            }
        }
    }

    private void startConnectionMonitoring() {
        // Stopping first prevents duplicate progress listeners, which would collect each log
        // twice.
        stopConnectionMonitoring();
        connectionListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    /**
     * Leaves exactly one of the connection or connectivity listeners subscribed. The provision
     * listener is registered only on the unprovisioned path.
     */
    private void applyActivationState(boolean isProvisioned) {
        if (isProvisioned) {
            stopConnectivityMonitoring();
            startConnectionMonitoring();
        } else {
            stopConnectionMonitoring();
            startConnectivityMonitoring();
            registerProvisionListener();
        }
    }

    private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            // Before activation, only Wi-Fi connectivity triggers an upload, with no policy check
            // and no wait for charging.
            if (NetworkUtil.isWiFiType(event.getNetworkType())) {
                logUploader.startUploadInBackground(batteryUploadState());
            }
        }
    }

    private void startConnectivityMonitoring() {
        stopConnectivityMonitoring();
        connectivityListener = new ConnectivityListener();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
    }

    private class ForceCollectListener extends OMEventReceiver<OMForceCollectLogsEvent> {

        @Override
        public void onEvent(final OMForceCollectLogsEvent event) {
            // The collect calls run synchronously, so a separate thread keeps them off the thread
            // that delivered the event.
            new NamedThread(new Runnable() {
                @Override
                public void run() {
                    // A log type other than the three listed collects nothing, but the upload
                    // callback below is still notified.
                    switch (event.getLogType()) {
                        case "activation":
                            // Each case keeps the same order: bump that log type's counter,
                            // collect with its current transaction id, then reset the id.
                            ActivationLog.incrementCounter();
                            JsonLogCollector.getInstance(context).collectActivationLogsInSync(
                                    ActivationLog.getTransactionId(), event.getReason());
                            ActivationLog.resetTransactionId();
                            break;
                        case "cnc":
                            CncLog.incrementCounter();
                            JsonLogCollector.getInstance(context).collectCncLogsInSync(CncLog.getTransactionId(),
                                    event.getFailureType(), event.getReason(), event.getHttpStatusCode(),
                                    event.isServiceConfigPresent(), event.getClientStatus());
                            CncLog.resetTransactionId();
                            break;
                        case "connection":
                            ConnectionLog.incrementCounter();
                            JsonLogCollector.getInstance(context).collectConnectionLogsInSync(
                                    ConnectionLog.getTransactionId(), "", "", null, false);
                            ConnectionLog.resetTransactionId();
                            break;
                    }
                    // Runs after collection on the same worker thread, so the callback sees the
                    // logs just collected.
                    logUploader.notifyUploadStatusForLogs(event.getLogUploadCallback());
                }
            }).start();
        }
    }

    private void registerForceCollectListener() {
        forceCollectListener = new ForceCollectListener();
        EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, forceCollectListener);
    }

    private class ProvisionEventListener extends OMEventReceiver<OMProvisionEvent> {
        @Override
        public void onEvent(final OMProvisionEvent event) {
            // Any other state or result leaves this listener subscribed to wait for a later event.
            if ((event.getOperationState() == ProvisionState.PROVISION_COMPLETED)
                    && event.getResult() == ProvisionResult.SUCCESS) {
                ConnectionLog.info(TAG, String.format("Provision event received." + " ProvisionOperationState : %s, "
                        + "ProvisionResult : %s", event.getOperationState(), event.getResult()));
                // Unsubscribing before the switch makes this handler act on at most one successful
                // provisioning.
                EventCenter.getInstance().unsubscribe(this);
                // Replaces the connectivity listener with the connection-progress listener.
                applyActivationState(true);
            }
        }
    }

    private void registerProvisionListener() {
        ConnectionLog.info(TAG, "Registering ProvisionEventReceiver!");
        provisionListener = new ProvisionEventListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }

    /**
     * Without a PolicyManager instance, every code is disallowed. A null error list allows every
     * code. Otherwise a code is allowed only if it is absent from the list; with a list holding
     * just 17300, code 17300 is disallowed and any other code is allowed.
     */
    private boolean isStatusCodeAllowed(int statusCode) {
        boolean result = false;
        if (PolicyManager.getInstance() != null) {
            List<Integer> errorList = PolicyManager.getInstance().getLogUploadPolicyErrors();
            result = (errorList == null || !errorList.contains(statusCode));
        }
        return result;
    }

    /**
     * The null check makes the stop methods safe to call repeatedly or before any start; clearing
     * the field keeps a later stop from unsubscribing twice.
     */
    private void stopConnectivityMonitoring() {
        if (connectivityListener != null) {
            EventCenter.getInstance().unsubscribe(connectivityListener);
            connectivityListener = null;
        }
    }

    private void stopConnectionMonitoring() {
        if (connectionListener != null) {
            EventCenter.getInstance().unsubscribe(connectionListener);
            connectionListener = null;
        }
    }

    private void stopBatteryMonitoring() {
        if (batteryListener != null) {
            EventCenter.getInstance().unsubscribe(batteryListener);
            batteryListener = null;
        }
    }
}
