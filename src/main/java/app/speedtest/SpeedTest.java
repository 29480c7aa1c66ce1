/*
 * Runs a network speed test as a chain of stages: latency probes against every configured download
 * server, then parallel downloads from the first server to answer with a valid round-trip time,
 * then a single upload, reporting each state change to a caller callback. FullTestPhase and
 * LatencyPhase each own a TestCallbacks, which launches the async tasks, acts as their listener
 * and mutates one shared SpeedTestStats. The phase reads the state string of each update to decide
 * which stage starts next, and download or upload can start only after LATENCY_TEST_COMPLETED has
 * set the latency server. Every launched task is kept in tasks so cancel can reach it, and the end
 * of a run is broadcast through EventCenter.
 */
package app.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.NetworkConnection;
import app.profile.ConfigManager;
import app.profile.ProfilerParser;
import app.profile.TestParams;
import app.util.Logger;
import app.util.NumberParser;
import app.util.TextUtil;

import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import sdk.usage.tracking.PreferenceProfile.SpeedTestMode;

public class SpeedTest {
    /**
     * Progress updates and upload results are posted through this handler so they run one at a
     * time on the main thread, in the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String logTag = "OM.SMCSpeedTest";
    /**
     * Set by runUploadTest from UploadTest.testStart; null when that call returned no task.
     */
    BaseSpeedTask<URL, Integer, TestResult> currentUploadTask;
    private Context appContext;
    private NetworkConnection activeNetwork;
    private ConnectionManager networkManager;
    private long startTimeMillis;
    private SpeedTestMode testType;
    private URL testUrl;
    /**
     * Every task launched by any phase of this instance, finished ones included; cancel walks this
     * list and entries are never removed.
     */
    private ArrayList<BaseSpeedTask<URL, Integer, TestResult>> tasks = new ArrayList<>();
    /**
     * Download tasks still running: raised before each launch and lowered in
     * onDownloadTestComplete, where zero marks the end of the download stage. It belongs to the
     * enclosing instance, so it spans every phase and is never reset.
     */
    private int activeTaskCount = 0;
    /**
     * Download time limit in whole seconds, stored by runDownloadTests and read when deciding
     * whether to launch another download.
     */
    private long downloadTimeout = 0;
    /**
     * When true the full-test parameters are chosen regardless of mode, and an upload failure is
     * never turned into a completed test.
     */
    private boolean miniTest = false;


    public SpeedTest(Context mContext, boolean miniTest) {
        appContext = mContext;
        this.miniTest = miniTest;
        networkManager = ConnectionManager.getInstance(appContext);
        tasks.clear();
    }

    /**
     * The event carries the start time recorded by the phase's startTest and the current time as
     * end; the phases pass 1 for success and 0 for failure.
     */
    private void broadcastCompletion(SpeedTestStats stats, SpeedTestMode type, int status) {
        EventCenter.getInstance().broadcast(new OMSpeedTestCompleteEvent(stats, miniTest, type, activeNetwork, startTimeMillis, System.currentTimeMillis(), status));
    }

    // Cancelling an AsyncTask doesn't always stop its background thread
    public void cancel() {
        // Only tasks in the RUNNING state are touched; pending and finished tasks are left as they
        // are.
        for (BaseSpeedTask<URL, Integer, TestResult> task : tasks) {
            if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
                task.doCleanUp();  // in case the background thread is still running;
            }
        }
    }

    /**
     * Runs only the latency stage; the run ends at LATENCY_TEST_COMPLETED or
     * CONNECTION_TEST_FAILED, and the callback receives SpeedTestStats objects typed as
     * SpeedTestResult.
     */
    public void startLatencyTest(ProgressCallback callback) {
        testType = SpeedTestMode.LATENCY_ONLY;
        activeNetwork = networkManager.getActiveNetwork();
        LatencyPhase latencyPhase = new LatencyPhase(callback);
        latencyPhase.startTest();
    }

    /**
     * The active network is read before the test starts, so the completion event reports the
     * network captured at this point.
     */
    public void startTest(ResultCallback callback) {
        testType = SpeedTestMode.FULL_TEST;
        activeNetwork = networkManager.getActiveNetwork();
        FullTestPhase fullPhase = new FullTestPhase(callback, testType);
        fullPhase.startTest();
    }

    /**
     * Same as startTest(callback) but with a caller-chosen mode, which selects full or mini
     * parameters unless miniTest is set.
     */
    public void startTest(ResultCallback callback, SpeedTestMode testType) {
        this.testType = testType;
        activeNetwork = networkManager.getActiveNetwork();
        FullTestPhase fullPhase = new FullTestPhase(callback, testType);
        fullPhase.startTest();
    }

    /**
     * Drives the full test: its onNotify is the callback handed to TestCallbacks, so every stage
     * result passes through it, is forwarded to the caller and, on a completed state, starts the
     * next stage.
     */
    private class FullTestPhase implements ResultCallback {
        private ProfilerParser profiler;
        private TestCallbacks connectionTester;
        private ResultCallback callback;
        private URL latencyServer;
        private SpeedTestMode testType;
        private QualityEvaluator qualityClassifier;


        FullTestPhase(ResultCallback callback, SpeedTestMode testType) {
            this.callback = callback;
            this.profiler = ConfigManager.getInstance(appContext).getConnectionProfiler();
            this.connectionTester = new TestCallbacks(this);
            this.testType = testType;
            this.qualityClassifier = new QualityEvaluator(profiler);
        }

        private void startDownloadTest() {
            if (latencyServer != null) {
                TestParams speedTestParams;
                // Full parameters are used when miniTest is set or the mode is FULL_TEST, any
                // other mode gets the mini parameters, and a null result falls back to the manual
                // parameters.
                if (miniTest || testType == SpeedTestMode.FULL_TEST) {
                    speedTestParams = profiler.getQualityProfile().getFullTestParams();
                } else {
                    speedTestParams = profiler.getQualityProfile().getMiniTestParams();
                }

                if (speedTestParams == null) {
                    Logger.warn(logTag, "Configured Params for Mini/Full is null, falling back to manual test params");
                    speedTestParams = profiler.getQualityProfile().getManualTestParams();
                }

                final String downloadResource = speedTestParams.getDownloadResource();
                long downloadTimeout = speedTestParams.getDownloadTimeout();
                String downloadURL = latencyServer.toString() + "/" + downloadResource;
                try {
                    // The timeout is turned from milliseconds into whole seconds by integer
                    // division, e.g. 15500 ms gives 15 s.
                    connectionTester.runDownloadTests(new URL(downloadURL), (int) (downloadTimeout / DateUtils.SECOND_IN_MILLIS));
                } catch (MalformedURLException ex) {
                    // On a malformed URL nothing more is launched, so no further state reaches the
                    // callback and no completion event is broadcast.
                    Logger.info(logTag, "MalformedURLException: ", ex.getMessage());
                }
            } else
                Logger.warn(logTag, "Latency test doesn't performed yet");
        }

        private void startUploadTest() {
            if (latencyServer != null) {
                TestParams speedTestParams;
                if (miniTest || testType == SpeedTestMode.FULL_TEST) {
                    speedTestParams = profiler.getQualityProfile().getFullTestParams();
                } else {
                    speedTestParams = profiler.getQualityProfile().getMiniTestParams();
                }

                if (speedTestParams == null) {
                    Logger.warn(logTag, "Configured Params for Mini/Full is null, falling back to manual test params");
                    speedTestParams = profiler.getQualityProfile().getManualTestParams();
                }

                int uploadSize = speedTestParams.getUploadSize();
                // A configured size of zero is replaced with 1 MiB, 1048576 bytes.
                if (uploadSize == 0) {
                    Logger.warn(logTag, "Configuration have uploadSize as zero");
                    uploadSize = 1024 * 1024;  // 1MiB
                }

                long uploadTimeOut = speedTestParams.getUploadTimeout();

                URL uploadUrl = null;
                ArrayList<URL> serverList = profiler.getUploadServerList();
                // Picks the upload server whose host matches the latency winner; with several
                // matches the last one wins, and with none the first entry is used, which needs a
                // non-empty list.
                for (URL server : serverList) {
                    if (server.getHost().equals(latencyServer.getHost())) {
                        uploadUrl = server;
                    }
                }
                if (uploadUrl == null)
                    uploadUrl = serverList.get(0);

                Logger.info(logTag, "upload Url: ", uploadUrl.toString());
                // The upload timeout gets the same milliseconds-to-seconds truncation as the
                // download timeout.
                connectionTester.runUploadTest(uploadUrl, uploadSize, (int) (uploadTimeOut / DateUtils.SECOND_IN_MILLIS));
            } else
                Logger.warn(logTag, "Latency test doesn't performed yet");
        }

        // ResultCallback delegate
        @Override
        public synchronized void onNotify(SpeedTestStats stats) {
            // first forward every update to the caller
            callback.onNotify(stats);
            // Stage chain: LATENCY_TEST_COMPLETED stores the winning server and starts downloads,
            // DOWNLOAD_TEST_COMPLETED starts the upload, UPLOAD_TEST_COMPLETED grades quality and
            // finishes, CONNECTION_TEST_FAILED ends the run, and any other state is only
            // forwarded.
            String status = stats.getState();
            if (status.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                Logger.info(logTag, "Latency test completed");
                latencyServer = stats.getLatencyServer();
                startDownloadTest();
            } else if (status.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                Logger.info(logTag, "Download test completed");
                startUploadTest();
            } else if (status.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                Logger.info(logTag, "Upload test completed");
                // The caller therefore gets the final update twice: once as UPLOAD_TEST_COMPLETED
                // from the forward above, then with the quality and the CONNECTION_TEST_COMPLETED
                // state.
                SpeedTestStats.Quality quality = qualityClassifier.getQualityType(stats);
                stats.quality = quality;
                stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_COMPLETED";
                //update the callback with computed quality
                callback.onNotify(stats);
                //broadcast the completion event
                broadcastCompletion(stats, testType, 1);
            } else if (status.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                // The failure was already forwarded above; here only the status 0 event is
                // broadcast.
                broadcastCompletion(stats, testType, 0);
            }
        }

        /**
         * Records the start time that broadcastCompletion reports, then probes every download
         * server for latency.
         */
        public void startTest() {
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadUrls = profiler.getDownloadServerList();
            connectionTester.runLatencyTests(downloadUrls);
        }
    }

    /**
     * Latency-only run: forwards start, progress and completion to a ProgressCallback and
     * broadcasts the outcome with mode LATENCY_ONLY.
     */
    private class LatencyPhase implements ResultCallback {
        private ProfilerParser profiler;
        private TestCallbacks connectionTester;
        private ProgressCallback callback;

        LatencyPhase(ProgressCallback callback) {
            this.callback = callback;
            this.profiler = ConfigManager.getInstance(appContext).getConnectionProfiler();
            this.connectionTester = new TestCallbacks(this);
        }

        // ResultCallback delegate
        @Override
        public void onNotify(SpeedTestStats stats) {
            String status = stats.getState();
            if (status.equals("com.fendaTro.OpenMobile.LATENCY_TEST_STARTED") ||
                    status.equals("com.fendaTro.OpenMobile.LATENCY_UPDATE")) {
                callback.onNotify(stats);
            } else if (status.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                Logger.info(logTag, "Latency test completed");
                callback.onNotify(stats);
                broadcastCompletion(stats, SpeedTestMode.LATENCY_ONLY, 1);
            } else if (status.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                // A failure is broadcast but not forwarded to the ProgressCallback.
                broadcastCompletion(stats, SpeedTestMode.LATENCY_ONLY, 0);
            }
        }

        public void startTest() {
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadUrls = profiler.getDownloadServerList();
            connectionTester.runLatencyTests(downloadUrls);
        }
    }

    /**
     * Engine owned by one phase: launches latency, download and upload tasks, serves as their
     * listener, and writes every result into one SpeedTestStats that is passed to the phase
     * callback on each update, so receivers see the same object changing over time.
     */
    private class TestCallbacks implements NetworkListener, DownloadListener, UploadListener {
        private SpeedTestStats stats = null;
        private boolean latencyDone;
        /**
         * Launched and failed probe counts; latency fails only when the failures reach the
         * launched count.
         */
        private int latencyTasksStarted = 0;
        private int latencyTasksFailed = 0;
        private ResultCallback callback;
        /**
         * Sum of durations in nanoseconds of successful downloads not yet folded into
         * downloadTimeNanos; flushed after every 8 successes and at the end of the stage.
         */
        private long intervalDownloadBytes = 0;
        private long downloadStartNanos = 0;
        /**
         * Raised as each download task completes, not when it launches; it caps relaunches at 12
         * and is compared with downloadTasksFailed.
         */
        private int downloadTasksStarted = 0;
        private int downloadTasksSucceeded = 0;
        private int downloadTasksFailed = 0;

        TestCallbacks(ResultCallback callback) {
            this.callback = callback;
            stats = new SpeedTestStats("com.fendaTro.OpenMobile.START_CONNECTION_TEST_STARTED");
            intervalDownloadBytes = 0;
            downloadStartNanos = 0;
            downloadTasksStarted = 0;
            downloadTasksSucceeded = 0;
            downloadTasksFailed = 0;
        }

        /**
         * Fills the RTT and packet fields of stats from a latency task's text output; null or
         * empty output leaves stats unchanged.
         */
        private void parseOutput(String pingOut) {
            if (TextUtil.isNullOrEmpty(pingOut)) {
                Logger.error(logTag, "output cannot be empty");
                return;
            }
            String lines[] = pingOut.split("\n");
            if (lines != null && lines.length > 0) {
                // a single line holds just one round-trip time, used for min, avg and max
                if (lines.length == 1) {
                    String result = "";
                    try {
                        // remove the "[]" around the value
                        result = lines[0].replaceAll("\\[|\\]", "");

                        // remove the "ms" unit
                        if (result != null && result.contains("ms")) {
                            result = result.replace("ms", "");
                        }
                    } catch (Exception ex) {
                        Logger.error(logTag, "exception:", ex.getMessage());
                    }

                    // Example: "[12.5ms]" is reduced to "12.5", so min, avg and max all become
                    // 12.5.
                    float rtt = NumberParser.getFloat(result);
                    stats.minRtt = rtt;
                    stats.avgRtt = rtt;
                    stats.maxRtt = rtt;
                } else { // more than one entry
                    // first line: packets sent, received, loss and time separated by ", "
                    // second line: min/avg/max round-trip times after a fixed-length prefix
                    String[] values = lines[0].split(", ");
                    // Drops the first 23 and last 2 characters of the second line, leaving
                    // "min/avg/max" to split on "/"; that line must be at least 25 characters
                    // long.
                    String[] rtts = lines[1].substring(23, lines[1].length() - 2).split("/");

                    // Example first line "4 packets transmitted, 4 received, 0% packet loss, time
                    // 3004ms": the leading numbers of the first three parts give 4, 4 and 0 once
                    // "%" is dropped, and the second word of the fourth part gives 3004 once "ms"
                    // is removed.
                    stats.packetsSent = NumberParser.getInteger(values[0].split(" ")[0]);
                    stats.packetsReceived = NumberParser.getInteger(values[1].split(" ")[0]);
                    String packetLoss = values[2].split(" ")[0].replace("%", "");
                    stats.packetLossPercent = NumberParser.getInteger(packetLoss);
                    String time = values[3].split(" ")[1].replace("ms", "");
                    stats.totalTimeMs = NumberParser.getInteger(time);
                    stats.minRtt = NumberParser.getFloat(rtts[0]);
                    stats.avgRtt = NumberParser.getFloat(rtts[1]);
                    stats.maxRtt = NumberParser.getFloat(rtts[2]);
                }
            }
        }

        /**
         * Resets the latency counters, reports LATENCY_TEST_STARTED, then launches one LatencyTask
         * per URL in parallel; an empty list fails at once with CONNECTION_TEST_FAILED.
         */
        private void runLatencyTests(ArrayList<URL> latencyUrls) {
            Logger.info(logTag, "testLatency");
            latencyDone = false;
            latencyTasksStarted = 0;
            latencyTasksFailed = 0;

            stats.startTimeMillis = System.currentTimeMillis();
            if (latencyUrls.isEmpty()) {
                Logger.warn(logTag, "no urls configured");
                stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                callback.onNotify(stats);
                return;
            } else {
                stats.state = "com.fendaTro.OpenMobile.LATENCY_TEST_STARTED";
                callback.onNotify(stats);
            }

            for (URL url : latencyUrls) {
                LatencyTask task = (LatencyTask) new LatencyTask(this).executeOnExecutor(url);
                if (task == null) {
                    Logger.error(logTag, "latency task cannot be created");
                } else {
                    // Only tasks that were created count toward latencyTasksStarted, which
                    // onLatencyTestComplete compares with the failure count.
                    latencyTasksStarted++;
                    tasks.add(task);
                }
            }
        }

        /**
         * Starts 8 parallel downloads of the same URL and records the start time that bounds
         * relaunching; the URL and timeout are kept in fields so onDownloadTestComplete can launch
         * more.
         */
        void runDownloadTests(URL downloadUrl, long timeoutInSeconds) {
            Logger.info(logTag, "testDownload");
            stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_TEST_STARTED";
            callback.onNotify(stats);
            downloadTimeout = timeoutInSeconds;
            testUrl = downloadUrl;
            int numTasks = 8;
            downloadStartNanos = System.nanoTime();
            for (int item = 0; item < numTasks; item++) {
                activeTaskCount++;
                DownloadTask task = (DownloadTask) new DownloadTask(this, downloadTimeout).executeOnExecutor(downloadUrl);
                if (task == null) {
                    Logger.error(logTag, "download task cannot be created");
                } else {
                    tasks.add(task);
                }
            }
        }

        /**
         * Runs one upload through UploadTest, which reports back through this object's
         * UploadListener methods; the URL is kept in stats for reporting.
         */
        void runUploadTest(URL uploadUrl, int uploadSize, int timeoutInSeconds) {
            Logger.info(logTag, "testUpload");
            stats.uploadUrl = uploadUrl;
            stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_STARTED";
            callback.onNotify(stats);
            UploadTest uploader = new UploadTest(appContext, uploadSize, timeoutInSeconds, this);

            currentUploadTask = uploader.testStart(uploadUrl);
            if (currentUploadTask == null) {
                Logger.error(logTag, "upload task cannot be created");
            } else {
                tasks.add(currentUploadTask);
            }
        }

        // NetworkListener delegate
        @Override
        public void onLatencyTestComplete(final URL server, final String pingOutput, final boolean status) {
            // Once a winner or a final failure is recorded, later probe results are ignored.
            if (latencyDone)
                return;

            //we don't cancel the task, we let it run to completion
            if (status) {
                // first one to complete with a valid RTT is the picked one
                stats.state = "com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED";
                stats.latencyServer = server;
                // The server and state are set before parsing; if the RTT proves invalid this
                // probe counts as a failure below, and a later probe may overwrite them.
                parseOutput(pingOutput);

                //only return after ping output is populated
                if (stats.minRtt > 0) // a valid min RTT is required
                {
                    latencyDone = true;
                    callback.onNotify(stats);
                    return;
                }
            }

            // the test fails only once every latency task has failed
            if (++latencyTasksFailed < latencyTasksStarted)
                return;
            // Reached when the failure count equals the launched count, e.g. on the third failure
            // of 3 probes; a probe that reported success but parsed to a min RTT of 0 or less
            // counts as a failure here.
            latencyDone = true;
            Logger.error(logTag, "Latency test failed");
            stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
            callback.onNotify(stats);
        }

        @Override
        public void onLatencyProgress(final float bitRate) {
            // Posted to the main thread and dropped once latency is decided, so late ticks can't
            // overwrite the completed state.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!latencyDone) {
                        stats.state = "com.fendaTro.OpenMobile.LATENCY_UPDATE";
                        stats.latencyProgress = bitRate;
                        callback.onNotify(stats);
                    }
                }
            });
        }

        // DownloadListener delegate
        // The update is applied on the main handler
        @Override
        public synchronized void onDownloadProgress(final long bytes, final long nanos, final int progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bytes and time are summed across all download tasks, and a task's progress
                    // percentage can only raise downloadProgress, never lower it.
                    stats.downloadBytesProgress = stats.downloadBytesProgress + bytes;
                    stats.downloadTimeProgressNanos = stats.downloadTimeProgressNanos + nanos;
                    Logger.debug(logTag, "Download bytes ", Long.toString(stats.downloadBytesProgress),
                                    " timeTaken ", Long.toString(stats.downloadTimeProgressNanos),
                                    " progress ", Integer.toString(progress)
                    );
                    long totalBytes = stats.downloadBytesProgress;
                    long timeNanos = stats.downloadTimeProgressNanos / 8;  // average time over the download threads

                    // Example: 8 tasks reporting 2 s each sum to 16 s, so the rate uses 2 s; no
                    // rate is computed until both totals are positive.
                    if (totalBytes > 0 && stats.downloadTimeProgressNanos > 0)
                        stats.downloadRate = RateCalculator.calculate(totalBytes, timeNanos);

                    stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_STATISTICS";
                    if (progress > stats.getDownloadProgress())
                        stats.downloadProgress = progress;

                    callback.onNotify(stats);
                }
            });
        }

        // DownloadListener delegate
        @Override
        public void onDownloadTestComplete(long bytes, long nanos, boolean status) {
            //we don't cancel the task, we let it run to completion
            activeTaskCount--;
            downloadTasksStarted++;

            if (status) {
                downloadTasksSucceeded++;
                stats.downloadDataBytes = stats.getDownloadDataBytes() + bytes;
                intervalDownloadBytes += nanos;

                // Every 8th success adds the group's average duration, e.g. eight 3 s tasks add 24
                // s / 8 = 3 s, treating the group as having run side by side.
                if (downloadTasksSucceeded % 8 == 0) {
                    stats.downloadTimeNanos = stats.downloadTimeNanos + (intervalDownloadBytes / 8);
                    stats.averageDownloadRate = RateCalculator.calculate(stats.getDownloadDataBytes(), stats.downloadTimeNanos);
                    intervalDownloadBytes = 0;
                }

                // Don't start another if already started too many or have already taken too long - downloadTimeout is in second
                if (downloadTasksStarted < 12 &&
                        TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - downloadStartNanos) < downloadTimeout &&
                        downloadTimeout - TimeUnit.NANOSECONDS.toSeconds(nanos * 2) >= 0) {
                    // start another task
                    activeTaskCount++;
                    // Relaunch needs fewer than 12 completions, elapsed time under
                    // downloadTimeout, and twice this task's duration within the timeout: with a
                    // 10 s timeout a 4 s task allows another (10 − 8 ≥ 0) but a 6 s task doesn't
                    // (10 − 12 < 0).
                    DownloadTask task = (DownloadTask) new DownloadTask(this, downloadTimeout).executeOnExecutor(testUrl);
                    if (task == null) {
                        Logger.error(logTag, "download task cannot be created");
                    } else {
                        tasks.add(task);
                    }
                }
            } else { //failure in download, not going to start another task
                downloadTasksFailed++;

                // failure with no other download active
                if (activeTaskCount == 0 && downloadTasksFailed == downloadTasksStarted) {
                    Logger.error(logTag, "Failed to download");
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                    callback.onNotify(stats);
                }
            }

            // no active download left
            if (activeTaskCount == 0) {
                // add the interval left over from an incomplete group
                int remain = downloadTasksSucceeded % 8;
                // Leftover successes are averaged by their own count, e.g. 10 successes flush one
                // group of 8 and then add the remaining 2 tasks' time divided by 2.
                if (intervalDownloadBytes != 0 && remain != 0)
                    stats.downloadTimeNanos = stats.downloadTimeNanos + (intervalDownloadBytes / remain);
                Logger.info(logTag,
                        "Download task finished ", Integer.toString(downloadTasksStarted),
                        " succeed task ", Integer.toString(downloadTasksSucceeded),
                        " download bytes ", Long.toString(stats.getDownloadDataBytes()),
                        " timeTaken ", Long.toString(stats.downloadTimeNanos)
                );
                // A total of 1024 bytes or fewer counts as a failed download stage.
                if (stats.getDownloadDataBytes() > 1024) {
                    stats.averageDownloadRate = RateCalculator.calculate(stats.getDownloadDataBytes(), stats.downloadTimeNanos);
                    stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED";
                    callback.onNotify(stats);
                } else {
                    Logger.error(logTag, "Download byte is too low failing the test");
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                    callback.onNotify(stats);
                }
            }
        }

        // UploadListener delegate
        @Override
        public synchronized void onUploadProgress(final long bytes, final long nanos, final int progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(logTag, "Upload bytes ", Long.toString(bytes),
                                    " timeTaken ", Long.toString(nanos),
                                    " progress ", Integer.toString(progress)
                    );

                    // A single upload task runs, so its own running totals give the rate directly
                    // without summing across tasks.
                    long totalBytes = bytes;  // total for this task
                    long timeNanos = nanos;

                    if (timeNanos > 0)
                        stats.uploadRate = RateCalculator.calculate(totalBytes, timeNanos);

                    stats.state = "com.fendaTro.OpenMobile.UPLOAD_STATISTICS";
                    if (progress > stats.getUploadProgress())
                        stats.uploadProgress = progress;
                    callback.onNotify(stats);
                }
            });
        }

        // UploadListener delegate
        // The result arrives on UploadTest's timer thread. Like the progress updates it is applied
        // on the main handler, after the progress already posted, so that a progress update can't
        // overwrite the completed state between setting and reading it.
        @Override
        public void onUploadTestComplete(final long bytes, final long nanos, final boolean status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyUploadResult(bytes, nanos, status);
                }
            });
        }

        private void applyUploadResult(long bytes, long nanos, boolean status) {
            if (!status) {//failure in upload
                // When this is not a mini test and more than 1024 download bytes were recorded,
                // the failure is reported as UPLOAD_TEST_COMPLETED, so FullTestPhase still grades
                // quality and broadcasts success.
                Logger.error(logTag, "Failed to upload");

                // still succeed if some download succeeded
                if (!miniTest && stats.getDownloadDataBytes() > 1024) {
                    // treat as succeed
                    stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED";
                } else {
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                }
            } else { //success
                stats.uploadDataBytes = stats.getUploadDataBytes() + bytes;
                stats.uploadTimeNanos = stats.uploadTimeNanos + nanos;
                Logger.info(logTag, "Upload bytes " + Long.toString(bytes), " timeTaken " + Long.toString(nanos));

                // The average is recomputed from the totals only when both are positive, so an
                // upload with zero bytes or zero time leaves it unchanged.
                if (stats.getUploadDataBytes() > 0 && stats.uploadTimeNanos > 0) {
                    stats.averageUploadRate = RateCalculator.calculate(stats.getUploadDataBytes(), stats.uploadTimeNanos);
                }
                stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED";
            }
            // Both outcomes go to the phase callback, which sends UPLOAD_TEST_COMPLETED to quality
            // grading and CONNECTION_TEST_FAILED to the failure broadcast.
            callback.onNotify(stats);
        }
    }

    /**
     * Receives latency-only updates; SpeedTestStats objects arrive typed as SpeedTestResult.
     */
    public interface ProgressCallback {
        void onNotify(SpeedTestResult res);
    }

    /**
     * Receives every stats update of a full test; the same object arrives each time with its state
     * changed.
     */
    public interface ResultCallback {
        void onNotify(SpeedTestStats stats);
    }

}
