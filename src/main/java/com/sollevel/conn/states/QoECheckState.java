/*
 * Measures connection quality after login and chooses between keeping and dropping the Wi-Fi
 * connection. The speed test mode from ConnectionManager selects a full or mini throughput test, a
 * latency-only test, or none; each listener turns the result into a QoeResult through
 * checkQoEofConnection and feeds it to processQoE. processQoE either suspends the connection or
 * evaluates and posts WifiConnectedEvent with a QoeInfo action code. The SpeedTest instance is
 * kept so onExit can cancel a test still running.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import sdk.usage.tracking.PreferenceProfile.SpeedTestMode;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.net.state.QoeInfo;
import app.network.ConnectionManager;
import app.network.ConnectionManager.QoeResult;
import app.network.ConnectionManager.SwitchAction;
import app.network.result.ConnectionStatusEvent;
import app.speedtest.SpeedTest;
import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;
import app.wifi.WifiNetwork;

public class QoECheckState extends ConnectionState {

    private SpeedTest speedTest;
    public QoECheckState(ConnectionManager connMgr) {
        super("QoECheckState", connMgr);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionStatusEvent pEvent = (ConnectionStatusEvent) super.getPayload();

        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();
        int status = pEvent.getConnectionStatus();
        // A new SpeedTest is made on every entry, before the switch, so onExit always has one to
        // cancel even when no test was started.
        speedTest = new SpeedTest(appContext, false);
        SpeedTestMode stmode = connectionManager.getSpeedTestMode();
        switch (stmode) {
            case FULL_TEST:
                ConnectionLog.info(ownerName, "Starting Full Speed test for QoE");
                speedTest.startTest(new UploadTestListener(pEvent), SpeedTestMode.FULL_TEST);
                break;
            case MINI_TEST:
                ConnectionLog.info(ownerName, "Starting Mini Speed test for QoE");
                speedTest.startTest(new UploadTestListener(pEvent), SpeedTestMode.MINI_TEST);
                break;
            case LATENCY_ONLY:
                speedTest.startLatencyTest(new LatencyTestListener(pEvent));
                break;
            // With no test mode, processQoE runs synchronously with NONE, so the connected event
            // is posted before the CHECKING_QOE broadcast below.
            default:
                ConnectionLog.info("QoE check is not required, processing for connection");
                processQoE(pEvent, QoeResult.NONE);
        }
        // For the three test modes this broadcast goes out at once, while the result reaches
        // processQoE later through a listener.
        broadcastConnectionEvent(app.connect.model.ConnectionState.CHECKING_QOE, network, status);
    }

    @Override
    public void onExit() {
        super.onExit();
        speedTest.cancel();
    }

    /**
     * A low result suspends the connection unless the user started it. Example: an AUTO_CONN
     * attempt with LESS_THAN_CELLULAR disconnects with SwitchAction.SUSPEND and action code 22,
     * while the same result on a USER_CONN attempt keeps the connection and posts
     * WifiConnectedEvent with code 22 in its QoeInfo.
     */
    protected void processQoE(ConnectionStatusEvent pEvent, QoeResult result) {

        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();
        int status = pEvent.getConnectionStatus();
        ConnectTrigger trigger = pEvent.getConnectionMode();
        AuthMethod authMethod = pEvent.getAuthMethod();
        Integer qoeActionCode = mapQoeActionCode(result);

        if (trigger != ConnectTrigger.USER_CONN &&
                (result == QoeResult.LESS_THAN_CELLULAR | result == QoeResult.LESS_THAN_THRESHOLD)) {
            ConnectionLog.info(ownerName, "Disconnecting the network because of low QoE : ", network.ssid);
            connectionManager.disconnect(SwitchAction.SUSPEND, false, qoeActionCode);
        } else {
            // NONE maps to no action code; the QoeInfo then keeps 0
            QoeInfo qoeInfo = new QoeInfo();
            if (qoeActionCode != null)
                qoeInfo.setQoeActionCode(qoeActionCode);
            connectionManager.evaluate(true);
            StateMachineEvent event = new WifiConnectedEvent(status, trigger, authMethod,
                    network, ConnectivityStage.LOGIN_SUCCESS, qoeInfo);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }

    /**
     * Results with no case here, such as NONE, map to null, which processQoE treats as having no
     * action code.
     */
    private Integer mapQoeActionCode(QoeResult qoeResult) {
        Integer qoeRes = null;
        switch (qoeResult) {
            case ABOVE_THRESHOLD:
                qoeRes = 1;
                break;
            case ABOVE_CELLULAR:
                qoeRes = 2;
                break;
            case LESS_THAN_THRESHOLD:
                qoeRes = 21;
                break;
            case LESS_THAN_CELLULAR:
                qoeRes = 22;
                break;
        }
        return qoeRes;
    }

    /**
     * Used for LATENCY_ONLY; completion and failure both go through checkQoEofConnection, so a
     * failed test still yields a QoeResult and reaches processQoE. Other notification states are
     * ignored.
     */
    private class LatencyTestListener implements SpeedTest.ProgressCallback {
        ConnectionStatusEvent statusEvent;

        LatencyTestListener(ConnectionStatusEvent pEvent) {
            statusEvent = pEvent;
        }

        @Override
        public void onNotify(SpeedTestResult result) {
            String resilt = result.getState();
            if (resilt.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                ConnectionLog.info(ownerName, "Speed test completed");
                handleLatencyResult(result, true);
            } else if (resilt.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLog.info(ownerName, "Speed test failed");
                handleLatencyResult(result, false);
            }
        }

        private void handleLatencyResult(SpeedTestResult result, boolean testSuccess) {
            WifiNetwork network = (WifiNetwork) statusEvent.getNetwork();
            QoeResult res = connectionManager.checkQoEofConnection(result);
            ConnectionLog.info(ownerName, "checkQoEofConnection status ", res.toString());
            processQoE(statusEvent, res);
        }
    }

    /**
     * Used for the full and mini tests; like the latency listener, it sends both the
     * upload-completed and the failed state through checkQoEofConnection and ignores any other
     * state.
     */
    private class UploadTestListener implements SpeedTest.ResultCallback {

        ConnectionStatusEvent statusEvent;

        UploadTestListener(ConnectionStatusEvent pEvent) {
            statusEvent = pEvent;
        }

        @Override
        public void onNotify(SpeedTestStats result) {
            String resilt = result.getState();
            if (resilt.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                ConnectionLog.info(ownerName, "Speed test completed");
                handleUploadResult(result, true);
            } else if (resilt.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLog.info(ownerName, "Speed test failed");
                handleUploadResult(result, false);
            }
        }

        private void handleUploadResult(SpeedTestStats result, boolean testSuccess) {
            WifiNetwork network = (WifiNetwork) statusEvent.getNetwork();
            QoeResult res = connectionManager.checkQoEofConnection(result);
            ConnectionLog.info(ownerName, "checkQoEofConnection status ", res.toString());
            processQoE(statusEvent, res);
        }
    }
}
