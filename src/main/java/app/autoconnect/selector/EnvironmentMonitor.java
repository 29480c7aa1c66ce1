/*
 * Tracks the quality of the active cellular connection and answers whether a Wi-Fi connection
 * should replace it. Cellular latency or speed tests run when a mobile network connects, when the
 * caller asks whether interfaces are free, or when a cached result expires. Their results are
 * cached per mobile network type and timestamped with the test start time. A background handler
 * thread runs the delayed checks and holds one deferred message while the screen is off or the
 * cellular interface is busy. The checkQoEofConnection overloads compare a Wi-Fi test result
 * against that cache or against the profile's thresholds. Profile change events rebuild the
 * traffic monitors and turn the connectivity and screen subscriptions on or off.
 */
package app.autoconnect.selector;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.events2.EventCenter;
import app.connect.model.ConnectivityState;
import app.events.OMEventReceiver;
import app.network.ConnectionManager;
import app.network.ConnectionManager.QoeResult;
import app.util.ActiveInterfaceMonitor;
import app.util.Logger;
import app.speedtest.SpeedTest;
import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.util.concurrent.TimeUnit;

import sdk.usage.tracking.ActiveProfileSource;
import sdk.usage.tracking.PreferenceProfile;
import sdk.usage.tracking.PreferenceProfile.NetworkPreferenceType;
import sdk.usage.tracking.QoeCacheResult;
import sdk.usage.tracking.QoeThresholds;
import sdk.usage.tracking.SdkCore;
import sdk.usage.tracking.SdkCoreException;

/**
 * class for monitoring QoE for the active connection
 */
class EnvironmentMonitor implements
        ConnectionManager.QoeChecker,
        ConnectionManager.ConnectionSwitchListener {

    private static final String TAG = "SMCEnvironmentMonitor";

    // handler message ids
    private static final int CELLULAR_TEST_MSG = 1;
    /**
     * Both message ids are nonzero, so pendingWhat can use 0 to mean that nothing is deferred.
     */
    private static final int CONNECTIVITY_CHANGE_MSG = 2;
    /**
     * Wait 10 s after a mobile connect before testing, so the link can settle.
     */
    private static final long CELLULAR_TEST_DELAY_MS = 10000L;

    /**
     * Cached QoE results keyed by mdsNetworkType, so each cellular generation keeps its own entry;
     * Hashtable synchronizes each call, since the handler thread and the test callbacks both touch
     * it.
     */
    java.util.Hashtable<Integer, QoeCacheResult> qoeCache;

    /**
     * Null when the profile disables monitoring; the free-checks then treat the interface as idle.
     */
    private ActiveInterfaceMonitor cellularTrafficMonitor;
    private ActiveInterfaceMonitor wifiTrafficMonitor;
    private final NetworkStateProvider networkState;
    /**
     * Last mobile network type seen; both storing and reading a cache entry use it as the key, so
     * a result is filed under whichever network was recorded most recently.
     */
    int currentNetworkType;

    PreferenceProfile profile;
    /**
     * Static, so the thread, the handler and the deferred message id are shared by every instance
     * and replaced whenever a new instance is built.
     */
    private static HandlerThread handlerThread;
    private static MonitorHandler handler;
    private static int pendingWhat;
    /**
     * Starts true, so checks run before any screen event arrives.
     */
    private boolean screenOn;
    private SpeedTest speedTestRunner;

    private final Context context;
    /**
     * Allows one test at a time: the start methods do nothing while it is set, and completion,
     * failure or cancelTest clear it.
     */
    private boolean testInProgress;
    /**
     * Stored as the cache timestamp of the result, so expiry counts from the start of the test,
     * not from its end.
     */
    private long testStartTime;

    private ConnectivityListener connectivityListener;
    private ScreenListener screenListener;
    private PreferenceChangeListener preferenceListener;



    EnvironmentMonitor(Context context, NetworkStateProvider networkState) {
        qoeCache = new java.util.Hashtable<Integer, QoeCacheResult>();
        this.testInProgress = false;
        this.screenOn = true;
        this.context = context;
        this.networkState = networkState;

        // The profile must be read before the traffic monitors are built, because both factories
        // read it.
        try {
            ActiveProfileSource profileSource =
                    SdkCore.getSMCPreferenceProfileManager();
            if (profileSource != null) {
                this.profile = profileSource.getActive();
            }
        } catch (SdkCoreException e) {
            Logger.w(TAG, "Error in fetching preference profile", e.toString());
        }

        this.cellularTrafficMonitor = createCellularTrafficMonitor();
        this.wifiTrafficMonitor = createWifiTrafficMonitor();
        this.speedTestRunner = new SpeedTest(context, false);

        this.connectivityListener = new ConnectivityListener();
        this.screenListener = new ScreenListener();
        // The handler exists before any test can start, because a finished test calls
        // scheduleCellularRetest, which posts to it.
        handlerThread = new HandlerThread("SMCEnvironment_handler");
        handlerThread.start();
        handler = new MonitorHandler(handlerThread.getLooper());

        // Connectivity and screen events matter only when the profile asks for a test on bearer
        // change; otherwise no cellular tests run until a profile change event or a caller's check
        // starts one.
        if (this.profile != null && this.profile.getPerformSpeedTestOnBearerChangeFlag() == true) {
            EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
                    this.connectivityListener);
            EventCenter.getInstance().subscribe(OMScreenEvent.class,
                    this.screenListener);

            // An already connected mobile network gets no connect event, so it is checked right
            // away.
            Network2 activeNetwork = networkState.getActiveNetwork();
            if (activeNetwork != null && activeNetwork instanceof MobileNetwork) {
                checkCellularQoE((MobileNetwork) activeNetwork);
            }
        }

        // Subscribed in every case, so a later profile can turn cellular monitoring on.
        this.preferenceListener = new PreferenceChangeListener();
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,
                this.preferenceListener);
    }

    /**
     * verifies that the active interfaces are free, i.e traffic is less than threshold
     * and checks the cellular QoE
     */
    public boolean checkActiveInterfaceFreeOrNot() {

        // While a test runs its own traffic would look like use, so the traffic monitors are
        // skipped and the interface is reported free.
        if (testInProgress) {
            return true;
        }

        Network2 activeNetwork = networkState.getActiveNetwork();
        if (activeNetwork instanceof MobileNetwork) {
            MobileNetwork mobileNetwork = (MobileNetwork)activeNetwork;
            // Recorded before any test starts, so the result is cached under this network type.
            this.currentNetworkType = mobileNetwork.getMdsNetworkType();

            if (isCellularInterfaceFree()) {
                if (this.profile != null) {
                    // A free cellular interface triggers a QoE check for best-connected profiles
                    // or bearer-change testing; this returns true either way, as the test runs in
                    // the background.
                    if (this.profile.getType() == NetworkPreferenceType.ALWAYS_BEST_CONNECTED ||
                            this.profile.getPerformSpeedTestOnBearerChangeFlag()) {
                        checkCellularQoE(mobileNetwork);
                    }
                }
                return true;
            } else {
                Logger.i(TAG, "Active interface is use, will not auto-connect now");
                return false;
            }
        }else if (activeNetwork instanceof WifiNetwork) {
            if (isWifiInterfaceFree()) {
                return true;
            } else {
                Logger.i(TAG, "Active interface in use, will not auto-connect now");
                return false;
            }
        }

        // No active network, or a type other than mobile and Wi-Fi, leaves nothing in use, so
        // auto-connect may go ahead.
        Logger.i(TAG, "No active network currently");

        return true;
    }

    private boolean isCellularInterfaceFree() {
        return cellularTrafficMonitor == null
                || cellularTrafficMonitor.isActiveInterfaceInUse() == false;
    }

    private boolean isWifiInterfaceFree() {
        return wifiTrafficMonitor == null
                || wifiTrafficMonitor.isActiveInterfaceInUse() == false;
    }

    private ActiveInterfaceMonitor createCellularTrafficMonitor() {

        // Built only when monitoring is on both for the whole profile and for cellular; otherwise
        // null.
        if (this.profile != null && this.profile.getIsActiveInterfaceMonitoring()
                && this.profile.getAIMForCellular().isEnabled()) {

            return new ActiveInterfaceMonitor(
                    this.profile.getAIMForCellular().getInBytesThreshold(),
                    this.profile.getAIMForCellular().getOutBytesThreshold(),
                    3000L);
        }
        return null;
    }

    private ActiveInterfaceMonitor createWifiTrafficMonitor() {

        if (this.profile != null && this.profile.getIsActiveInterfaceMonitoring()
                && this.profile.getAIMForWiFi().isEnabled()) {

            return new ActiveInterfaceMonitor(
                    this.profile.getAIMForWiFi().getInBytesThreshold(),
                    this.profile.getAIMForWiFi().getOutBytesThreshold(),
                    3000L);
        }

        return null;
    }

    /**
     * Reports the cached cellular QoE while it is still valid, otherwise starts a new test
     */
    private void checkCellularQoE(MobileNetwork mobileNetwork) {
        this.currentNetworkType = mobileNetwork.getMdsNetworkType();
        Logger.d(TAG, String.format(
                "Current mdsNetworkType network %d", this.currentNetworkType));

        // Example: a result cached at time T with a 2-hour interval is reused until T + 7,200,000
        // ms; after that it is removed and a new test starts. The profile must be non-null here,
        // as the interval and test mode are read from it.
        QoeCacheResult qoe = qoeCache.get(this.currentNetworkType);
        boolean performNewTest = false;
        if (qoe != null) {
            if (qoe.getTimeStamp() +
                    TimeUnit.HOURS.toMillis(this.profile.getQoECacheIntervalCellular())
                    > System.currentTimeMillis()) {
                Logger.i(TAG, "For this network Cellular QoE exist");
                reportCachedStats(qoe);
            } else {
                Logger.i(TAG, "Cellular QoE expired for network %d", this.currentNetworkType);
                qoeCache.remove(this.currentNetworkType);
                performNewTest = true;
            }
        }else{
            performNewTest = true;
        }

        if(performNewTest){
            startSpeedTestByMode(this.profile.getSpeedTestModeOnCellular());
        }
    }


    private void startSpeedTestByMode(PreferenceProfile.SpeedTestMode mode) {
        PreferenceProfile.SpeedTestMode testMode;
        // NONE, LATENCY_ONLY and any other mode run a latency test, so a cellular check always
        // measures at least latency.
        switch (mode) {
            case FULL_TEST:
                testMode = PreferenceProfile.SpeedTestMode.FULL_TEST;
                break;
            case MINI_TEST:
                testMode = PreferenceProfile.SpeedTestMode.MINI_TEST;
                break;
            case NONE:
            case LATENCY_ONLY:
            default:
                testMode = PreferenceProfile.SpeedTestMode.LATENCY_ONLY;
        }

        if (testMode == PreferenceProfile.SpeedTestMode.LATENCY_ONLY) {
            startLatencyTest();
        } else {
            startSpeedTest(testMode);
        }
    }




    private void scheduleCellularRetest() {
        if (this.profile != null && this.profile.getPerformSpeedTestOnBearerChangeFlag() == true) {
            Logger.i(TAG, String.format("CellularMonitoring will be again performed after %d hours",
                    this.profile.getQoECacheIntervalCellular()));
            // Removing first keeps at most one retest pending; each new result restarts the
            // countdown. Example: a 6-hour interval posts the message 21,600,000 ms ahead.
            handler.removeMessages(CELLULAR_TEST_MSG);
            handler.sendEmptyMessageDelayed(CELLULAR_TEST_MSG,
                    TimeUnit.HOURS.toMillis(this.profile.getQoECacheIntervalCellular()));
        }
    }



    /**
     * Returns true even when a test was already running and none was started.
     */
    private boolean startLatencyTest() {
        // start a new test if there is no test running
        if (!testInProgress) {
            testInProgress = true;
            testStartTime = System.currentTimeMillis();
            speedTestRunner.startLatencyTest(new LatencyTestCallback());
            Logger.i(TAG, "Start auto latency speed test on cellular");
        }

        return true;
    }

    private boolean startSpeedTest(PreferenceProfile.SpeedTestMode mode) {
        // start a new test if there is no test running
        if (!testInProgress) {
            testInProgress = true;
            testStartTime = System.currentTimeMillis();
            speedTestRunner.startTest(new SpeedTestCallback(), mode);
            Logger.i(TAG, "Start auto speed test on cellular");
        }

        return true;
    }

    /**
     * Only clears the flag when a test is running; a cancelled test caches nothing.
     */
    private void cancelTest() {
        if (testInProgress) {
            speedTestRunner.cancel();
            testInProgress = false;
        }
    }

    private boolean isConnected(ConnectivityState connState) {
        if (connState == ConnectivityState.CONNECTED
                || connState == ConnectivityState.ONLINE) {
            Logger.d(TAG, "connected");
            return true;
        }
        return false;
    }



    /**
     * A SpeedTestStats entry came from a full or mini test and goes to the speed stats; any other
     * result came from a latency test.
     */
    private void reportCachedStats(QoeCacheResult qoeCacheResult) {
        SpeedTestResult stats = qoeCacheResult.getTestStats();
        if (stats instanceof SpeedTestStats) {
            networkState.updateSpeedTestStats(((SpeedTestStats)stats));
        } else {
            networkState.updateLatencyStats(stats);
        }
    }

    private void cacheLatencyResult(SpeedTestResult latencyStats) {
        QoeCacheResult qoeCacheResult = new QoeCacheResult(latencyStats, testStartTime);
        qoeCache.put(this.currentNetworkType, qoeCacheResult);

        scheduleCellularRetest();
    }


    /**
     * Records the screen state and resends a message deferred while the screen was off
     */
    private void onScreenChanged(boolean screenOn) {
        this.screenOn = screenOn;
        // Only the last deferred message id is kept, and it is resent only when the screen turns
        // on, so a message deferred because the interface was busy waits for the next screen-on
        // event.
        if (screenOn && pendingWhat != 0) {
            handler.sendEmptyMessage(pendingWhat);
            pendingWhat = 0;
        }
    }



    /**
     * Called for each partial stage of a speed test as well, so the entry is overwritten as stages
     * complete, and the retest countdown restarts each time.
     */
    private void cacheSpeedTestResult(SpeedTestStats stats) {
        QoeCacheResult qoeCacheResult = new QoeCacheResult(stats, testStartTime);
        qoeCache.put(this.currentNetworkType, qoeCacheResult);

        scheduleCellularRetest();
    }

    @Override
    public QoeResult checkQoEofConnection(SpeedTestResult stats) {
        if (this.profile == null) {
            return QoeResult.NONE;
        }

        // Looked up under the last recorded mobile type; null when no cellular result is cached.
        QoeCacheResult cellularQoE = qoeCache.get(currentNetworkType);
        if (this.profile.getType() == NetworkPreferenceType.ALWAYS_BEST_CONNECTED) {

            // The cached cellular latency is scaled by the profile percentage. Example: 200 ms at
            // 80 % gives 160 ms, so Wi-Fi latency of 150 ms wins with ABOVE_CELLULAR while 170 ms
            // gives LESS_THAN_CELLULAR. A missing or zero cached latency counts as Wi-Fi winning.
            if (cellularQoE != null && cellularQoE.getLatency() != 0) {
                float actualCellularLatency = cellularQoE.getLatency()
                        * this.profile.getCellularLatencyPercentage() / 100.0f;
                if (actualCellularLatency >= stats.getLatency()) {
                    Logger.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
                    return QoeResult.ABOVE_CELLULAR;
                } else {
                    Logger.i(TAG, String.format("Cellular network %d  latency= %.01f "
                                    + "has better quality than wifi network latency= %.01f",
                            this.currentNetworkType, actualCellularLatency, stats.getLatency()));
                    return QoeResult.LESS_THAN_CELLULAR;
                }
            } else {
                 //Latency test results does not exist
                Logger.i(TAG, "Cellular QoE doesn't exist");
                return QoeResult.ABOVE_CELLULAR;
            }
        } else if (this.profile.getIsQoECheckWiFi()) {
            QoeThresholds params = this.profile.getQoEWiFiParam();
            // Fails when Wi-Fi latency is at or above the threshold. Example: threshold 100 and
            // Wi-Fi 120 fails, but a cached cellular latency of 150, compared unscaled, still
            // gives ABOVE_CELLULAR. Null params, or latency under the threshold, reach the final
            // ABOVE_THRESHOLD return.
            if (params != null && params.getLatencyThreshold() <= stats.getLatency()) {//Latency is not satisfied
                if (cellularQoE != null &&
                        cellularQoE.getLatency() != 0 &&
                        cellularQoE.getLatency() >= stats.getLatency()) {//We are still better than cellular
                    Logger.i(TAG, "WiFi latency is lower than threshold but it's better than cellular network, " +
                            "switching primary interface to WiFi");
                    return QoeResult.ABOVE_CELLULAR;
                }

                Logger.i(TAG, String.format("QoE failed on current network because " +
                                "required latency= %d is quality than actual latency= %.01f "
                                + "and current cellular latency",
                        params.getLatencyThreshold(), stats.getLatency()));
                return QoeResult.LESS_THAN_THRESHOLD;
            }

        } else {
            return QoeResult.NONE;
        }

        Logger.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
        return  QoeResult.ABOVE_THRESHOLD;
    }

    @Override
    public QoeResult checkQoEofConnection(SpeedTestStats stats) {
        if (this.profile == null) {
            return QoeResult.NONE;
        }

        if (this.profile.getType() == NetworkPreferenceType.ALWAYS_BEST_CONNECTED) {

            // Unlike the latency-only overload, a cached entry is used even when its latency is
            // zero.
            QoeCacheResult cellularQoE = qoeCache.get(this.currentNetworkType);
            double wifiDownloadSpeed = stats.getAverageDownloadRate();
            double wifiUploadSpeed = stats.getAverageUploadRate();
            if (cellularQoE != null) {
                float actualCellularLatency = cellularQoE.getLatency()
                        * this.profile.getCellularLatencyPercentage() / 100.0f;
                // Wi-Fi wins only if it matches or beats the scaled cellular latency and also
                // beats cellular on download or on upload; every other case falls through to
                // LESS_THAN_CELLULAR.
                if (actualCellularLatency >= stats.getLatency()) {//Our wifi latency is lower than cellular
                    if (cellularQoE.getDownloadRate() < wifiDownloadSpeed
                            || cellularQoE.getUploadRate() < wifiUploadSpeed) {
                        Logger.i(TAG,
                                "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
                        return QoeResult.ABOVE_CELLULAR;
                    }
                }

                Logger.i(TAG, String.format("Cellular network %d  latency= %.01f, " +
                                "downloadRate= %.01f, uploadRate= %.01f has better quality than" +
                                "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f",
                        this.currentNetworkType, actualCellularLatency, cellularQoE.getDownloadRate(),
                        cellularQoE.getUploadRate(), stats.getLatency(),
                        wifiDownloadSpeed, wifiUploadSpeed));
                return QoeResult.LESS_THAN_CELLULAR;
            } else {
                // Latency test results does not exist
                Logger.i(TAG, "Cellular Network QoE doesn't exist");
                return QoeResult.ABOVE_CELLULAR;
            }
        } else if (this.profile.getIsQoECheckWiFi()) {
            QoeThresholds params = this.profile.getQoEWiFiParam();
            if (params == null) {
                Logger.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                return QoeResult.ABOVE_THRESHOLD;
            }
            // rates are scaled by 1/1024 before comparing with the thresholds
            double wifiDownloadSpeed = stats.getAverageDownloadRate() * 0.000976562;
            double wifiUploadSpeed = stats.getAverageUploadRate() * 0.000976562;

            // Wi-Fi must have latency at or under the threshold and beat either speed threshold.
            // Example: 2048 scales to about 2.0, which passes a download threshold of 1.
            if (params.getLatencyThreshold() >= stats.getLatency()) {
                if (params.getDownloadSpeedThreshold() < wifiDownloadSpeed
                        || params.getUploadSpeedThreshold() < wifiUploadSpeed) {
                    Logger.i(TAG, "WiFi Network has better QoE than threshold, switching primary interface to WiFi");
                    return QoeResult.ABOVE_THRESHOLD;
                }
            }

            Logger.i(TAG, String.format("QoE failed on current network because " +
                            "required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than " +
                            "actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
                    params.getLatencyThreshold(), params.getDownloadSpeedThreshold(),
                    params.getUploadSpeedThreshold(), stats.getLatency(),
                    wifiDownloadSpeed, wifiUploadSpeed));
            return QoeResult.LESS_THAN_THRESHOLD;

        } else {
            return QoeResult.NONE;
        }
    }

    @Override
    public PreferenceProfile.SpeedTestMode getSpeedTestMode() {
        if (this.profile == null) {
            return PreferenceProfile.SpeedTestMode.NONE;
        }

        if (this.profile.getType() == NetworkPreferenceType.ALWAYS_BEST_CONNECTED) {
            // when always best connected
            return this.profile.getSpeedTestModeOnCellular();
        } else {
            return this.profile.getSpeedTestModeOnWiFi();
        }
    }

    @Override
    public void notifyConnectionSwitch() {
        // cancel a running test, if any
        cancelTest();
    }



    /**
     * Receive profile changed event
     */
    private class PreferenceChangeListener extends OMEventReceiver<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event) {
            try {
                ActiveProfileSource profileSource =
                        SdkCore.getSMCPreferenceProfileManager();
                if (profileSource != null) {
                    // The traffic monitors are rebuilt from the new profile, since their
                    // thresholds come from it.
                    profile = profileSource.getActive();
                    cellularTrafficMonitor = createCellularTrafficMonitor();
                    wifiTrafficMonitor = createWifiTrafficMonitor();

                    // The enabled path returns early, so the unsubscribe and message clean-up
                    // below run only when the new profile is missing or does not ask for
                    // bearer-change tests.
                    if (profile != null && profile.getPerformSpeedTestOnBearerChangeFlag() == true) {
                        EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
                                connectivityListener);
                        EventCenter.getInstance().subscribe(OMScreenEvent.class,
                                screenListener);

                        Network2 activeNetwork = networkState.getActiveNetwork();
                        if (activeNetwork != null && activeNetwork instanceof MobileNetwork) {
                            checkCellularQoE((MobileNetwork) activeNetwork);
                        }
                        return;
                    }

                }

                Logger.i(TAG, "Updated profile doesn't required performing cellular QoE ");
                EventCenter.getInstance().unsubscribe(connectivityListener);
                EventCenter.getInstance().unsubscribe(screenListener);
                // Clearing both message kinds stops any queued check from testing after monitoring
                // was turned off; pendingWhat is left as it is.
                handler.removeMessages(CELLULAR_TEST_MSG);//Remove all pending Qoe Cellular tests
                handler.removeMessages(CONNECTIVITY_CHANGE_MSG);

            } catch (SdkCoreException e) {
                Logger.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
            }

        }
    }


    private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent> {
        /**
         * Handles OMConnectivityEvent events. Schedules a cellular QoE check when a mobile
         * network connects, otherwise cancels a running test
         */
        @Override
        public void onEvent(OMConnectivityEvent event) {
            if (event != null) {
                // Only events whose source is the OS count, so events from other sources start or
                // cancel nothing.
                if (event.getSource() == OMConnectivityEvent.ConnectivitySource.OS) {
                    Logger.i(TAG, "received OS connectivity change event");

                    String type = event.getNetworkType();
                    ConnectivityState connState = event.getConnectionState();
                    if (isConnected(connState)
                            && NetworkUtil.isMobileType(type)) {
                        // No earlier message is removed, so several connects within 10 s queue
                        // several checks; later ones find a fresh cache entry or a running test.
                        handler.sendEmptyMessageDelayed(CONNECTIVITY_CHANGE_MSG,
                                CELLULAR_TEST_DELAY_MS);
                    } else {
                        // Any disconnect, or a connect on a non-mobile type, cancels a running
                        // cellular test.
                        cancelTest();
                    }
                }
            }
        }
    }




    private class ScreenListener extends OMEventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                onScreenChanged(event.isScreenOn());
            }
        }
    }


    private class LatencyTestCallback implements SpeedTest.ProgressCallback {

        @Override
        public void onNotify(SpeedTestResult stats) {
            String state = stats.getState();
            // On completion the flag is cleared before caching; on failure nothing is cached and
            // no retest is scheduled, so the next trigger tests again.
            if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                testInProgress = false;
                Logger.i(TAG,"latency Speed test completed");
                cacheLatencyResult(stats);
            } else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                testInProgress = false;
                Logger.i(TAG,"Speed test failed");
            }
        }
    }


    private class SpeedTestCallback implements  SpeedTest.ResultCallback {

        @Override
        public void onNotify(SpeedTestStats stats) {
            String state = stats.getState();
            // Latency and download stages cache their partial results but leave the test marked as
            // running; only the upload stage ends it.
            if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                // partial result, cached below
            } else if (state.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                // partial result, cached below
            } else if (state.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                testInProgress = false;
                Logger.i(TAG,"Speed test completed");
            } else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                testInProgress = false;
                Logger.i(TAG,"Speed test failed");
                // A failed test returns before caching, and unknown states are ignored.
                return;
            } else {
                return;
            }

            cacheSpeedTestResult(stats);
        }
    }

    /**
     * Caches a result from a test run outside this class, using the event's start time and the
     * given network's type as the key; testInProgress is not touched.
     */
    void onSpeedTestComplete(OMSpeedTestCompleteEvent event, MobileNetwork mobileNetwork) {
        this.testStartTime = event.getStartTime();
        this.currentNetworkType = mobileNetwork.getMdsNetworkType();
        PreferenceProfile.SpeedTestMode mode = event.getTestMode();
        SpeedTestStats stats = event.getSMCSpeedTestStats();
        if (mode == PreferenceProfile.SpeedTestMode.LATENCY_ONLY) {
            cacheLatencyResult(stats);
        } else {
            cacheSpeedTestResult(stats);
        }
    }

    class MonitorHandler extends Handler {

        MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // With the screen off or the cellular interface busy, the message is deferred in
            // pendingWhat instead of being handled; a later deferral overwrites an earlier one.
            if (screenOn && isCellularInterfaceFree()) {
                switch (msg.what) {
                    case CELLULAR_TEST_MSG:
                    case CONNECTIVITY_CHANGE_MSG: {
                        Network2 currentNetwork = networkState.getActiveNetwork();
                        if (currentNetwork != null && currentNetwork instanceof MobileNetwork) {
                            checkCellularQoE((MobileNetwork) currentNetwork);
                        }
                        break;
                    }
                    default:
                        Logger.e(TAG, "received:", msg.what);
                }
            } else {
                // save the message so that we can handle it later
                pendingWhat = msg.what;
            }
        }
    }

    /**
     * Unsubscribes the connectivity, screen and profile change listeners
     */
    void unregisterListeners() {
        EventCenter.getInstance().unsubscribe(this.connectivityListener);
        EventCenter.getInstance().unsubscribe(this.screenListener);
        EventCenter.getInstance().unsubscribe(this.preferenceListener);
    }
}
