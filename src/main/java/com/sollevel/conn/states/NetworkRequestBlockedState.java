/*
 * Decides on entry whether a connection attempt may go ahead, given the device's power state. When
 * dozing, it schedules a network-gated job, records the connection end and broadcasts
 * NETWORK_REQUEST_BLOCKED; in standby it does the same without the job; otherwise it moves to the
 * AmIOn test by posting a TestAmIOnEvent. A local receiver, registered on each entry, retries the
 * connection with the payload's trigger when the deferred-job action is broadcast.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.connect.model.ConnectTrigger;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.net.state.ConnectivityFlags;
import app.network.ConnectionManager;
import app.network.result.PortalUrlEvent;
import app.util.DozeUtil;
import app.util.TimeUtil;
import app.wifi.WifiNetwork;

/**
 * Defers or skips the connection while the device is dozing or in standby,
 * otherwise continues with the AmIOn test.
 */
@TargetApi(21)
public class NetworkRequestBlockedState extends ConnectionState {

    private BroadcastReceiver deferredJobReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is read when the broadcast arrives, not when the receiver was
            // registered.
            PortalUrlEvent pEvent = (PortalUrlEvent) getPayload();
            ConnectTrigger trigger = pEvent.getConnectionMode();
            ConnectionManager.getInstance(appContext).retryConnection(trigger);
            // Unregistering inside onReceive means each registration delivers at most one retry;
            // onEnter registers it again on the next entry.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }
    };

    public NetworkRequestBlockedState(ConnectionManager connMgr) {
        super("NetworkRequestBlockedState", connMgr);
    }

    /**
     * Stamps the end of the attempt on both the authentication record group, when one is built,
     * and the state's own accumulator. The status is chosen here from standby alone (19110 when
     * isDeviceStandBy() is true, else 19109), separately from the status onEnter passes to the
     * broadcast.
     */
    private void recordConnectionEnd(WifiNetwork network) {
        int status;
        if (isDeviceStandBy()) {
            status = 19110;
        } else {
            status = 19109;
        }
        // Record the connection end time
        LeafAccumulator connectionEndTimeAcu = new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime());
        LeafAccumulator connectionEndTimeMSAcu = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System
                .currentTimeMillis()));

        AccumulatorGroup authAcu = buildAuthenticationAccumulator(network.getCurrentAuthRecord(), "", connectionManager
                .getCurrentSessionId());
        if (authAcu != null) {
            setConnectionStatus(authAcu, Integer.parseInt("0"), status);
            authAcu.addLeafAccumulator(connectionEndTimeAcu);
            authAcu.addLeafAccumulator(connectionEndTimeMSAcu);
        }
        setConnectionStatus(Integer.parseInt("0"), status);
        super.addLeafAccumulator(connectionEndTimeAcu);
        super.addLeafAccumulator(connectionEndTimeMSAcu);
    }

    /**
     * The event takes this state's accumulator so diagnostics keep accumulating in the next state.
     */
    private void postAmIOnEvent() {
        ConnectionLog.info(ownerName, "postAmIOnEvent");
        PortalUrlEvent pEvent = (PortalUrlEvent) getPayload();
        ConnectTrigger trigger = pEvent.getConnectionMode();
        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();
        StateMachineEvent event = new TestAmIOnEvent(pEvent.getAmIOnUrlList(), trigger, network);
        event.setAccumulator(getAccumulator());
        super.postEvent(event);
    }

    private void scheduleDeferredJob() {
        boolean success = false;
        final JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder =
                new JobInfo.Builder(9107,
                        new ComponentName(appContext.getPackageName(), DeferredJobService.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int ret = 0;
        if (scheduler != null) {
            ret = scheduler.schedule(builder.build());
        }
        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so any nonzero
        // value counts as success; a null scheduler leaves ret at 0 and logs "fail".
        if (ret != 0)
            success = true;

        ConnectionLog.info(ownerName, "job schedule status:", success == false ? "fail" : "success");
    }

    @Override
    public void onEnter() {
        super.onEnter();
        boolean isLowPower = DozeUtil.isPowerSavingModeEnabled(appContext);
        ConnectivityFlags captivePortalCapabilities = buildCaptivePortalCapabilities(false);
        captivePortalCapabilities.setPowerSaveMode(isLowPower);
        IntentFilter filter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        // Registered on every entry, including the path that proceeds to AmIOn, so a later
        // deferred-job broadcast still leads to retryConnection.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(deferredJobReceiver, filter);

        PortalUrlEvent pEvent = (PortalUrlEvent) getPayload();
        ConnectTrigger trigger = pEvent.getConnectionMode();
        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();
        app.connect.model.ConnectionState connState;
        int status;
        // Dozing is tested before standby, so a device in both states takes this branch, schedules
        // the job and broadcasts 19109.
        if (isDeviceDozing()) {
            scheduleDeferredJob();
            connState = app.connect.model.ConnectionState.NETWORK_REQUEST_BLOCKED;
            status = 19109;
            recordConnectionEnd(network);
        } else if (isDeviceStandBy()) {
            connState = app.connect.model.ConnectionState.NETWORK_REQUEST_BLOCKED;
            status = 19110;
            recordConnectionEnd(network);
        } else {
            postAmIOnEvent();
            // Returning here skips the blocked-state broadcast, which only the two blocked
            // branches send.
            return;
        }
        broadcastConnectionEvent(connState, network, status, captivePortalCapabilities);
    }

    @Override
    public void onExit() {
        super.onExit();
    }
}
