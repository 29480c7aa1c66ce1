/*
 * Turns connection progress events into SQM start and stop records on a single state-machine
 * thread. Listener callbacks only copy event data and post it as internal events, and onEvent
 * later dispatches them to handleConnectionProgress, sendCounterRecord or migrateLogFile. On
 * CONNECTED a start record is written and a provisional stop record is saved in StopRecordStore.
 * That stored record is rewritten with fresh byte counts every 15 seconds while the connection
 * lasts. On DISCONNECTED it is replaced by a real stop record. A stored stop record left from an
 * earlier session is written out before the next start record. initialize() must be called before
 * progress events are handled, while location updates are tracked from construction.
 */
package app.sqm2;

import android.content.Context;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.net.state.ConnectivityFlags;
import app.network.NetworkConnection;
import app.policy.SessionLimitController;
import app.profile.ApplicationPrefs;
import app.sqm.SqmRecordHelper.TaskOutcome;
import app.usage2.WifiUsageCounter;
import app.util.Logger;
import app.util.StateMachineThread;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Creates SQM connection records from connection progress events.
 */
public class SqmConnectionHelper extends StateMachineThread {
    /**
     * Created on the first getInstance call, so the Context passed that first time is the one kept
     * for all later work.
     */
    private static SqmConnectionHelper sharedInstance;
    /**
     * Set by DISCONNECTING and read and reset by DISCONNECTED or RE_LOGIN, where it selects
     * disconnect reason 1 instead of 0.
     */
    private boolean disconnecting = false;
    /**
     * Latest "lat,long" text from the location listener, attached to every start or failure
     * record; it stays null until a location event arrives.
     */
    private String locationCoordinates;
    private String locationProvider;
    /**
     * True once a start record exists whose stop record is still owed. It blocks a second start
     * record on a repeated CONNECTED, and a stop record on disconnect is written only while it is
     * true.
     */
    private boolean startRecordCreated = false;

    private Context context;
    private SqmRecordUploader uploader;
    /**
     * Together with pendingConnection, holds the live connection that sendCounterRecord needs.
     * Both are cleared on disconnect, which ends the refresh cycle.
     */
    private WifiNetwork session;
    private AccumulatorGroup pendingConnection;
    /**
     * Measures transmitted and received bytes for the current connection; it is created at
     * RECEIVED_IP or CONNECTED and dropped at disconnect.
     */
    private WifiUsageCounter trafficCounter;
    private ConnectionProgressListener progressListener;
    private LocationEventListener locationListener;

    private SqmConnectionHelper(Context context) {
        super("SMC.SQMConnectionHelper");
        setEventLoggingEnabled(false);
        this.context = context;
        uploader = new SqmRecordUploader(context);
        // Location tracking starts here, independent of initialize(), and uninitialize() does not
        // remove it.
        locationListener = new LocationEventListener();
        EventCenter.getInstance().subscribe(
                OMLocationEvent.class, locationListener);
        // The thread is started only after all fields are set, so the first event it handles sees
        // a fully built helper.
        start();
    }

    public static synchronized SqmConnectionHelper getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new SqmConnectionHelper(context);
        }
        return sharedInstance;
    }

    /**
     * Writes out a stop record saved by an earlier session as an unsent record, then clears it so
     * it is written only once.
     */
    private void createPendingStopRecord() {
        String record = StopRecordStore.getStopRecord(context);
        if (!TextUtil.isNullOrEmpty(record)) {
            Logger.info("SMC.SQMConnectionHelper",
                    "Creating pending stop record");
            SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
            writer.writeUnsentRecord(record);
            StopRecordStore.clearStopRecord(context);
        }
    }

    private void createSqmRecord(AccumulatorGroup acc, WifiNetwork network, TaskOutcome taskOutcome) {
        // Flushing the leftover stop record first means an earlier session's stop record is
        // written before this new start record.
        createPendingStopRecord();
        SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
        writer.writeStartRecord(acc, network, taskOutcome, locationCoordinates,
                locationProvider);
    }

    private void handleConnectionProgress(
            ConnectionProgressEvent event) {

        // Any new progress event cancels a queued counter tick and clears pendingConnection. The
        // 15-second refresh continues only if this event re-posts it, which the CONNECTED and
        // walled branches do.
        if (super.hasDelayedEvent()) {
            super.removeDelayedEvent();
            pendingConnection = null;
        }

        ConnectionState status = event.status;
        NetworkType networkType = event.networkType;
        ConnectTrigger connMode = event.connectionMode;
        int statusCode = event.statusCode;
        AccumulatorGroup acc = event.accumulator;
        // While the engine is suspended, only CONNECTED and DISCONNECTED events are handled, so
        // the start and stop records still pair up.
        if (isEngineSuspended()
                && !isConnectedOrDisconnected(status))
            return;

        if (networkType.equals(NetworkType.WIFI)) {
            WifiNetwork network = (WifiNetwork) event.network;
            switch (status) {
                case NETWORK_REQUEST_BLOCKED:
                    Logger.info("SMC.SQMConnectionHelper",
                            "creating SQM record for state: ", status.toString());
                    createSqmRecord(acc, network, TaskOutcome.FAILURE);
                    startRecordCreated = false;
                    break;

                case RECEIVED_IP:
                    // Creating the counter here makes byte counts start at IP assignment; the
                    // CONNECTED branch keeps an existing counter instead of replacing it.
                    trafficCounter = new WifiUsageCounter(context);
                    break;

                case PRE_AUTH_RESULT_ACTION:
                    createSqmRecord(acc, network, TaskOutcome.FAILURE);
                    startRecordCreated = false;
                    break;

                case CERTIFICATE_EXPIRED:
                case LOGIN_FAILED:
                case AMION_FAILED:
                case IP_CONFIG_FAILED:
                case ASSOCIATION_FAILED:
                    // Connections with the user probe enabled are excluded from SQM records
                    // entirely.
                    if (network.isUserProbeEnabled()) {
                        Logger.info("SMC.SQMConnectionHelper",
                                "UserProbe connection found. Not creating SQM record");
                        return;
                    }
                    /* no SQM record for failed OS-initiated connection attempts, except login failures */
                    if (connMode == ConnectTrigger.OS_CONN && status != ConnectionState.LOGIN_FAILED) {
                        Logger.info("SMC.SQMConnectionHelper",
                                "Not creating SQM Records for " + status.toString()
                                        + " since connection mode is " + connMode.toString());
                    } else {
                        Logger.info("SMC.SQMConnectionHelper",
                                "creating SQM record for state: ", status.toString());
                        createSqmRecord(acc, network, TaskOutcome.FAILURE);
                        startRecordCreated = false;
                    }
                    break;

                case DISCONNECTING:
                    disconnecting = true;
                    break;

                case CONNECTED:
                    // A second CONNECTED before a disconnect writes nothing, because the pending
                    // stop record must come next.
                    if (startRecordCreated) {
                        Logger.info("SMC.SQMConnectionHelper",
                                "Cannot create start record as stop record is next");
                        break;
                    }
                    pendingConnection = acc;
                    session = network;
                    startRecordCreated = true;
                    Logger.info("SMC.SQMConnectionHelper",
                            "creating SQM record for state: ", status.toString());
                    createSqmRecord(acc, network, TaskOutcome.SUCCESS);
                    uploader.startUpload();
                    // A zero-byte stop record with reason 1 is stored right away, so a stop record
                    // exists even if DISCONNECTED never arrives; sendCounterRecord later refreshes
                    // its byte counts.
                    String stopRecord = new SqmConnectionRecordWriter(context).getFormattedStopRecord(1,
                            acc, network, 0.0, 0.0);
                    StopRecordStore.saveStopRecord(stopRecord, context);
                    if (trafficCounter == null)
                        trafficCounter = new WifiUsageCounter(context);
                    CounterIncrementEvent incrementEvent = new CounterIncrementEvent();
                    // The first counter refresh runs 15000 ms, or 15 seconds, after connecting.
                    super.postDelayedEvent(incrementEvent,
                            15000L);
                    break;

                case CONNECTION_CANCELLED:
                    if (network.isUserProbeEnabled()) {
                        Logger.info("SMC.SQMConnectionHelper",
                                "UserProbe connection found. Not creating SQM record");
                        return;
                    }
                    // status code of a user-cancelled connection
                    if (statusCode == 23003) {
                        // Only status code 23003 produces a CANCEL record, so any other
                        // cancellation writes nothing.
                        createSqmRecord(acc, network, TaskOutcome.CANCEL);
                        startRecordCreated = false;
                    }
                    break;

                case CONNECTED_WALLED:
                    // A ConnectivityFlags extra reporting lost internet ends the session. It
                    // writes a stop record with code -1500 and the counted bytes, but only when a
                    // counter exists; the state is reset either way.
                    if (event.extras != null && event.extras instanceof ConnectivityFlags) {
                        ConnectivityFlags flags = (ConnectivityFlags) event.extras;
                        if (flags.isInternetConnectivityLost()) {
                            if (trafficCounter != null) {
                                trafficCounter.updateIncremental();
                                SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(
                                        context);
                                writer.writeStopRecord(-1500,
                                        acc, network, trafficCounter.getBytesTx(),
                                        trafficCounter.getBytesRx());
                                StopRecordStore.clearStopRecord(context);
                            }
                            startRecordCreated = false;
                            trafficCounter = null;
                        }
                    } else {
                        // Without such flags, a walled connection gets a FAILURE start record only
                        // when the network is not iPass-identified and the connection was not
                        // started by the OS. That record is still treated as open, so a stop
                        // record follows on disconnect.
                        if (!network.isIpassIdentifiedNetwork()
                                && connMode != ConnectTrigger.OS_CONN) {
                            if (!network.isUserProbeEnabled()) {
                                createSqmRecord(acc, network, TaskOutcome.FAILURE);
                                pendingConnection = acc;
                                startRecordCreated = true;
                                CounterIncrementEvent event1 = new CounterIncrementEvent();
                                super.postDelayedEvent(event1,
                                        15000L);
                            } else {
                                Logger.info("SMC.SQMConnectionHelper",
                                        "UserProbe connection found not creating SQM record");
                            }
                        }
                    }
                    break;

                case DISCONNECTED:
                case RE_LOGIN:
                    uploader.cancelUpload();
                    // Reason 5 when the session limit controller reports the session ended, else 1
                    // if DISCONNECTING was seen first, else 0. For example, DISCONNECTING followed
                    // by DISCONNECTED with no session limit gives 1.
                    int disconnectReason = 0;
                    SessionLimitController limitController = SessionLimitController
                            .getInstance(context);
                    if (limitController.isSessionEnded())
                        disconnectReason = 5;
                    else if (disconnecting)
                        disconnectReason = 1;
                    disconnecting = false;
                    pendingConnection = null;
                    session = null;
                    // The stored provisional stop record is cleared only after the real one is
                    // written, so it is not replayed later by createPendingStopRecord.
                    if (startRecordCreated && trafficCounter != null) {
                        trafficCounter.updateIncremental();
                        Logger.info("SMC.SQMConnectionHelper",
                                "creating SQM record for state: ", status.toString());
                        SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
                        writer.writeStopRecord(disconnectReason, acc, network, trafficCounter
                                .getBytesTx(), trafficCounter.getBytesRx());
                        StopRecordStore.clearStopRecord(context);
                    }
                    startRecordCreated = false;
                    trafficCounter = null;
                    break;
                default:
                    break;
            }
        } else if (networkType.equals(NetworkType.MDS)) {
            switch (status) {
                case CONNECTED:
                    // For MDS networks the only action is to stop the queued-record upload when
                    // connected.
                    uploader.cancelUpload();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs on each 15-second tick and rewrites the provisional stop record with the current byte
     * counts. It schedules the next tick only after a non-empty record is stored, so a null
     * counter, a cleared connection or an empty formatted record ends the cycle.
     */
    private void sendCounterRecord() {
        if ((pendingConnection == null) || (session == null)) {
            return;
        }
        if (trafficCounter != null) {
            trafficCounter.updateIncremental();
            SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
            String stopRecord = writer.getFormattedStopRecord(1, pendingConnection, session, trafficCounter
                    .getBytesTx(), trafficCounter.getBytesRx());
            if (!TextUtil.isNullOrEmpty(stopRecord)) {
                StopRecordStore.clearStopRecord(context);
                StopRecordStore.saveStopRecord(stopRecord, context);
                CounterIncrementEvent incrementEvent = new CounterIncrementEvent();
                super.postDelayedEvent(incrementEvent, 15000L);
            }
        }
    }

    private boolean isConnectedOrDisconnected(ConnectionState status) {
        return status == ConnectionState.CONNECTED || status == ConnectionState.DISCONNECTED;
    }

    private boolean isEngineSuspended() {
        return ApplicationPrefs.getInstance(context).isSuspended();
    }

    /**
     * Moves the fixed-name legacy log into a new queued file, wrapping its contents in
     * connectionList tags. An empty file, or one longer than 750000 bytes (for example 800000), is
     * deleted without being copied. Any exception is only logged.
     */
    private void migrateLogFile() {
        try {
            BaseConnectionRecord connectionRecord = new ConnectionRecord();
            File logFile = new File(connectionRecord.getSQMLogFileName(context));
            String sqmFileName = connectionRecord.getFileName(context);
            File sqmFile = new File(sqmFileName);
            if (logFile.exists()) {
                Logger.info("SMC.SQMConnectionHelper",
                        "SQM Migrating File " + logFile.getName() + " To " + sqmFileName);
                long lSize = logFile.length();
                if (lSize > 750000L || lSize == 0) {
                    logFile.delete();
                    Logger.error("SMC.SQMConnectionHelper", logFile.getName()
                            + " SQM file  is too large, ignoring  and deleting existing contents");
                    return;
                }
                FileReader fReader = new FileReader(logFile);
                // The new file is opened in append mode, so content already in a same-named file
                // is kept.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(sqmFile, true));
                char[] charBuffer = new char[1024];
                // The buffer is sized to the file length plus 100 so the header and footer usually
                // fit without growing it.
                StringBuilder fileSB = new StringBuilder((int) logFile.length()
                        + 100);
                fileSB.append(connectionRecord.getXMLHeader());
                int numChars;
                while ((numChars = fReader.read(charBuffer)) > 0) {
                    fileSB.append(charBuffer, 0, numChars);
                }
                fileSB.append(connectionRecord.getXMLFooter());
                bufferedWriter.write(fileSB.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                fReader.close();
                logFile.delete();
            }
        } catch (Exception ex) {
            Logger.error("SMC.SQMConnectionHelper", ex.getMessage());
        }
    }

    private void unsubscribeConnectionProgress() {
        if (progressListener != null) {
            EventCenter.getInstance().unsubscribe(progressListener);
            progressListener = null;
        }
    }

    /**
     * Removing any earlier listener first keeps repeated initialize() calls from subscribing twice
     * and handling each event more than once.
     */
    public void initialize() {
        unsubscribeConnectionProgress();

        progressListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(
                OMConnectionProgressEvent.class, progressListener);
    }

    /**
     * Queues migration of the old SQM log file into the queued records directory.
     */
    public void migrateRecords() {
        // The migration is posted instead of run directly, so the file work happens on this
        // helper's thread through onEvent.
        MigrateRecordEvent event = new MigrateRecordEvent();
        super.postEvent(event);
    }

    @Override
    protected void onEvent(Event event) {
        // Event types not listed here are ignored.
        if (event instanceof ConnectionProgressEvent) {
            handleConnectionProgress((ConnectionProgressEvent) event);
        } else if (event instanceof CounterIncrementEvent) {
            sendCounterRecord();
        } else if (event instanceof MigrateRecordEvent) {
            migrateLogFile();
        }
    }

    public void uninitialize() {
        unsubscribeConnectionProgress();
        // Removes the subscription and any pending counter tick; the location listener stays
        // subscribed.
        super.removeDelayedEvent();
    }

    /**
     * Snapshot of one progress event's fields, copied when the callback fires so later handling
     * does not read the external event.
     */
    private class ConnectionProgressEvent extends Event {
        private final ConnectionState status;
        private final NetworkType networkType;
        private final ConnectTrigger connectionMode;
        private final NetworkConnection network;
        private final int statusCode;
        private final AccumulatorGroup accumulator;
        private final Object extras;

        private ConnectionProgressEvent(ConnectionState status, NetworkType networkType,
                ConnectTrigger connectionMode, NetworkConnection network, int statusCode,
                AccumulatorGroup accumulator, Object extras) {
            super("ConnectionProgressEvent");
            this.status = status;
            this.networkType = networkType;
            this.connectionMode = connectionMode;
            this.network = network;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.extras = extras;
        }
    }

    private class MigrateRecordEvent extends Event {
        MigrateRecordEvent() {
            super("MigrateRecordEvent");
        }
    }

    private class CounterIncrementEvent extends Event {
        CounterIncrementEvent() {
            super("CounterIncrementEvent");
        }
    }

    private class ConnectionProgressListener extends
            OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            ConnectionProgressEvent connectionProgressEvent = new ConnectionProgressEvent(event
                    .getStatus(), event.getNetworkType(), event.getConnectionMode(), event
                    .getNetwork(), event.getStatusCode(), event.getAccumulator(), event.getExtras());
            // Only posts the event; the record work happens later in onEvent, on this helper's
            // thread.
            SqmConnectionHelper.super.postEvent(connectionProgressEvent);
        }

    }

    private class LocationEventListener extends OMEventReceiver<OMLocationEvent> {

        @Override
        public void onEvent(OMLocationEvent event) {
            // "GPS" in any letter case becomes "GPS", and a null, empty or other provider becomes
            // "Other"; for example, "network" maps to "Other".
            locationProvider = TextUtil.isNullOrEmpty(event.getProvider()) ? "Other"
                    : event.getProvider().equalsIgnoreCase("GPS") ? "GPS"
                            : "Other";
            locationCoordinates = event.getLat() + "," + event.getLong();
        }
    }

}
