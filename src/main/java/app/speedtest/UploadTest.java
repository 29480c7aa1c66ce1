/*
 * Measures upload throughput by streaming generated bytes in a multipart POST for up to a fixed
 * number of seconds, and reports progress and the final result to an UploadListener. testStart
 * launches UploadTask on a background executor and, on a Timer thread, waits for its result with
 * two extra seconds of slack. The task's doUpload loop updates the shared uploadBytes and
 * uploadTimeNanos fields, which ProgressUpdater reads on the main thread every 500 ms once a
 * second of upload has passed. stopProgress ends those updates when the upload finishes, is
 * cancelled or is cleaned up, and the Timer thread makes the completion callback, using partial
 * counts if the wait times out.
 */
package app.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Runs the upload test task and reports its progress and result
class UploadTest {
    private static String uploadTestTag = "OM.UploadTest";
    /**
     * Created once in the constructor and returned by testStart; the Timer thread blocks on its
     * get for the result.
     */
    private UploadTask uploadTask;


    // Number of bytes uploaded.
    private long uploadBytes;
    // Time to upload (ns).
    private long uploadTimeNanos;
    // Maximum amount of time to spend on upload (s).
    private final int timeoutSeconds;
    /**
     * Bytes generated per pass of the upload loop, which splits them into writes of at most 16
     * KiB; with 0 the loop writes no body data and just waits out the timeout.
     */
    private int bufferSize = 0;
    /**
     * Bound to the main looper, so ProgressUpdater and the progress callbacks it makes run on the
     * UI thread.
     */
    private final Handler handler;
    private UploadListener listener;
    /**
     * Runs the one TimerTask from testStart, which waits for the upload result off both the UI
     * thread and the upload thread.
     */
    private Timer timer;
    /**
     * Single instance for the test's lifetime; once stopped it is not restarted, because its
     * scheduled flag is never cleared.
     */
    private ProgressUpdater progressUpdater;

    // Upload progress percentage
    private int progressPercent;

    // Make sure we schedule at most one
    // UploadProgressUpdater at a time.
    private class ProgressUpdater implements Runnable {
        public ProgressUpdater() {
        }

        /**
         * Only prevents the next repost in run; a callback already queued is removed separately by
         * stopProgress.
         */
        void stop() {
            stopped = true;
        }

        /**
         * Called from the upload thread on every write after the first second; only the first call
         * posts, and after that run keeps itself going.
         */
        private void scheduleRun() {
            if (!this.scheduled) {
                this.scheduled = true;
                UploadTest.this.handler.post(this);
                Logger.info(uploadTestTag, "schedule upload runnable");
            }
        }

        @Override
        public void run() {
            // Runs every 500 ms on the UI thread. Reports the total upload size
            // and time, and the progress percentage.
            int timeSec = (
                    int) TimeUnit.NANOSECONDS.toSeconds(
                    UploadTest.this.uploadTimeNanos);
            // Elapsed whole seconds as a share of the timeout, e.g. 6 s of a 15 s timeout gives
            // 6*100/15 = 40; whole seconds make the value rise in steps.
            int progressPercent =
                    timeSec * 100 / UploadTest.this.timeoutSeconds;
            UploadTest.this.progressPercent = progressPercent;
            // The listener gets the computed percent, while the post-increment leaves the field
            // one higher, so the check below ends updates once the computed value reaches 99.
            UploadTest.this.notifyProgress(
                    UploadTest.this.uploadBytes,
                    UploadTest.this.uploadTimeNanos,
                    UploadTest.this.progressPercent++);
            if (UploadTest.this.progressPercent >= 100) {
                // Stop because the upload timeout was reached.
                UploadTest.this.handler.removeCallbacks(this);
            } else if (!stopped) {
                // Reposting itself is what keeps updates coming every 500 ms until the percent
                // check or stop ends them.
                UploadTest.this.handler.postDelayed(this, 500);
            }
        }

        /**
         * Set by the first scheduleRun and never reset, so later scheduleRun calls do nothing.
         */
        boolean scheduled = false;
        boolean stopped = false;
    }

    /**
     * Runs on the caller's thread: the main thread from ProgressUpdater, or the Timer thread on
     * the timeout path.
     */
    private void notifyProgress(
            long bytesSoFar, long nanosSoFar, int progressPercentage) {
        if (listener != null) {
            listener.onUploadProgress(
                    bytesSoFar, nanosSoFar, progressPercentage);
        }
    }

    /**
     * Called once per testStart from the Timer thread; the third argument receives the status from
     * TestResult or from the timeout path.
     */
    private void notifyComplete(long bytes, long nanos, boolean serverError) {

        if (listener != null) {
            listener.onUploadTestComplete(bytes, nanos, serverError);
        } else {
            Logger.info(uploadTestTag, "Callback interface is null");
        }
    }

    // Runs an upload task until it is cancelled or a given
    // amount of time has passed.
    private class UploadTask extends BaseSpeedTask<URL, Integer, TestResult> {
        private String uploadTaskTag = "OM.UploadTestAsyncTask";

        /**
         * Closing errors are only logged so cleanup goes on; on the cancel path both close helpers
         * run twice, once inline and once in doUpload's finally.
         */
        private void closeInputStream(ByteArrayInputStream iStream) {
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (Exception inputStreamException) {
                Logger.error(uploadTaskTag, "Exception:",
                        inputStreamException.getMessage());
            }
        }

        private void closeOutputStream(DataOutputStream dataStream) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception dataOuputtSteamexception) {
                Logger.error(uploadTaskTag, "Exception:",
                        dataOuputtSteamexception.getMessage());
            }
        }


        /**
         * Streams a multipart POST body until the task is cancelled or uploadTimeNanos reaches
         * timeoutSeconds, and returns the bytes counted by the DataOutputStream, multipart framing
         * included, with the elapsed nanoseconds and a status flag.
         */
        private TestResult doUpload(URL server) {
            String fileName = "File" + System.currentTimeMillis() + ".bin";
            // The boundary is the fixed dash prefix plus the hex of the device uptime in
            // milliseconds, so it differs between tests.
            String boundary = "---------------------------" +
                    Long.toHexString(SystemClock.elapsedRealtime());

            HttpURLConnection conn = null;

            DataOutputStream request = null;
            ByteArrayInputStream mFileInputStream = null;

            long start = 0;
            // Reset here so progress readers on other threads do not see counts from an earlier
            // run.
            UploadTest.this.uploadTimeNanos = 0;
            UploadTest.this.uploadBytes = 0;
            boolean success = true;


            try {
                conn = (HttpURLConnection) server.openConnection();
                mFileInputStream = null;

                // Connecting may take up to 5 s and each read up to 1 s; hitting either limit
                // throws an IOException, which sets success false.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(1000);
              /*
               * Set up the request for uploading.
               */
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                String twoHyphens = "--";
                String lineEnd = "\r\n";
                String contentDisposition = "Content-Disposition: form-data;" +
                        " name=\"media\";" + "filename=\"" + fileName + "\"" + lineEnd;
                // Closing delimiter, the boundary with two hyphens on each side, written after the
                // body.
                String content = twoHyphens + boundary + twoHyphens + lineEnd;
                // Chunked mode sends data as it is written instead of buffering the whole body to
                // work out a length, so the loop times actual transfer.
                conn.setChunkedStreamingMode(0);  // default chunk size
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Timing starts before getOutputStream, so connection setup and the header writes
                // count toward uploadTimeNanos and the timeout.
                start = System.nanoTime();
                OutputStream out = conn.getOutputStream();
                request = new DataOutputStream(out);
                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes(contentDisposition);
                long finish = System.nanoTime();
                UploadTest.this.uploadTimeNanos = finish - start;

                byte[] randonByteArray = null;
                int  uploadCount;

                // The elapsed time is refreshed after every write and after every pass, so the
                // loop ends at the first check after the timeout has passed.
                while (!isCancelled() && UploadTest.this.uploadTimeNanos <
                        TimeUnit.SECONDS.toNanos(
                                UploadTest.this.timeoutSeconds)
                ) {
                    // A fresh buffer of bufferSize bytes is sent on every pass.
                    byte[] randomString = new byte[UploadTest.this.bufferSize];
                    mFileInputStream = new ByteArrayInputStream(randomString);
                    // Each read takes at most 16 KiB; e.g. bufferSize 40000 gives writes of 16384,
                    // 16384 and 7232 bytes, then an empty array whose read returns 0 or -1 and
                    // ends the inner loop.
                    randonByteArray = new byte[Math.min(
                            mFileInputStream.available(),
                            16 * 1024)];
                    int readBytesCount = mFileInputStream.read(
                            randonByteArray);
                    while (readBytesCount > 0) {
                        request.write(randonByteArray, 0, readBytesCount);
                        finish = System.nanoTime();
                        UploadTest.this.uploadTimeNanos = finish - start;
                        // Update the progress once at least a second has passed
                        if (TimeUnit.NANOSECONDS.toSeconds(
                                UploadTest.this.uploadTimeNanos) >=
                                1) {
                            // Writes made in the first second do not start progress updates.
                            progressUpdater.scheduleRun();
                        }
                        if (!isCancelled()) {
                            // Each chunk is flushed to the connection before the byte count is
                            // taken.
                            request.flush();
                            uploadCount = request.size();
                            Logger.debug(uploadTaskTag, "upload a chunk ", Integer.toString(uploadCount));
                            // DataOutputStream.size stops at Integer.MAX_VALUE, so at that value
                            // the last stored count is kept.
                            if (uploadCount != Integer.MAX_VALUE) {
                                UploadTest.this.uploadBytes = uploadCount;
                            }
                            randonByteArray = new byte[Math.min(
                                    mFileInputStream.available(),
                                    16 * 1024)];
                            readBytesCount = mFileInputStream.read(
                                    randonByteArray, 0, randonByteArray.length);
                        } else {
                            // On cancel the closing delimiter is still sent so the multipart body
                            // is complete, and the result reports success; the finally block still
                            // runs, closing the streams again and disconnecting.
                            request.writeBytes(lineEnd);
                            request.writeBytes(content);
                            request.flush();
                            uploadCount = request.size();
                            Logger.info(uploadTaskTag, "Task Cancelled uploadCount ", Integer.toString(uploadCount));
                            if (uploadCount != Integer.MAX_VALUE) {
                                UploadTest.this.uploadBytes = uploadCount;
                            }
                            closeInputStream(mFileInputStream);
                            closeOutputStream(request);
                            UploadTest.this.stopProgress();
                            Logger.warn(uploadTaskTag, "Upload time " + Long.toString(uploadTimeNanos));
                            return new TestResult(UploadTest.this.uploadBytes, UploadTest.this.uploadTimeNanos, true);
                        }
                    }
                    finish = System.nanoTime();
                    UploadTest.this.uploadTimeNanos = finish - start;
                }

                // Send multipart form data necesssary after file data
                request.writeBytes(lineEnd);
                request.writeBytes(content);
                request.flush();
            } catch (IOException e) {
                success = false;
                Logger.error(uploadTaskTag, "IOException: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                success = false;
                Logger.error(uploadTaskTag, "OutOfMemoryError: ", e.getMessage());
            } catch (Exception e) {
                Logger.error(uploadTaskTag, "Exception:", e.getMessage());
            } finally {
                // On every exit path uploadBytes ends as the writer's final size, or 0 if the
                // stream was never opened.
                int uploadCount = 0;
                if (request != null) {
                    uploadCount = request.size();
                }
                Logger.info(uploadTaskTag, "Task completed uploadCount ", Integer.toString(uploadCount));
                if (uploadCount != Integer.MAX_VALUE) {
                    UploadTest.this.uploadBytes = uploadCount;
                }
                closeInputStream(mFileInputStream);
                closeOutputStream(request);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Logger.info(uploadTaskTag, "Exiting upload task");
            // Needed on this path too, since ProgressUpdater otherwise keeps reposting until its
            // percent reaches 100.
            UploadTest.this.stopProgress();
            return new TestResult(UploadTest.this.uploadBytes, UploadTest.this.uploadTimeNanos, success);
        }

        @Override
        public void doCleanUp() {
            super.doCleanUp();
            Logger.debug(uploadTaskTag, "doCleanUp");
            UploadTest.this.stopProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();


        }


        @Override
        protected void onPostExecute(TestResult result) {
            super.onPostExecute(result);
            if (result != null) {
                long bytes = result.getDataBytes();
                long nanos = result.getTimeTaken();
                boolean status = result.getStatus();
                Logger.info(uploadTaskTag, "onPostExecute upload date: ", Long.toString(bytes) , "time Taken",Long.toString(nanos), "result: ", Boolean.toString(status));

            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected TestResult doInBackground(URL... urls) {
            // Only the first URL is used.
            return doUpload(urls[0]);
        }


    }


    /**
     * The listener may be null; the notify methods then skip the callback or only log.
     */
    public UploadTest(Context context, int bufferSize, int timeoutSeconds, UploadListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.bufferSize = bufferSize;
        this.timeoutSeconds = timeoutSeconds;
        this.uploadTask = new UploadTask();
        this.progressUpdater = new ProgressUpdater();
        this.timer = new Timer();
        this.progressPercent = 0;
        this.uploadTimeNanos = 0;
        this.uploadBytes = 0;

    }

    /**
     * Both steps are needed: stop keeps a running pass from reposting, and removeCallbacks drops a
     * pass already queued.
     */
    private void stopProgress() {
        this.progressUpdater.stop();
        handler.removeCallbacks(this.progressUpdater);
    }

    /**
     * Starts the upload and returns the task at once so the caller can cancel it; the result
     * reaches the listener through notifyComplete.
     */
    public BaseSpeedTask<URL, Integer, TestResult> testStart(URL url) {
        this.uploadTask.executeOnExecutor(url);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long nanosTime = System.nanoTime();
                long elapsedTime = 0;
                long dataBytes = 0;
                boolean result = false;
                try {
                    // Waits two seconds past the upload timeout, which gives doUpload time to
                    // finish its last write and closing delimiter before the partial-result path
                    // below is taken.
                    TestResult testResult = uploadTask.get(timeoutSeconds + 2, TimeUnit.SECONDS);
                    // Returning here still runs finally, so the listener gets 0 bytes, 0 ns and
                    // false.
                    if(testResult == null){
                        return;
                    }
                    dataBytes = testResult.getDataBytes();
                    elapsedTime = testResult.getTimeTaken();
                    result = testResult.getStatus();
                    Logger.info(uploadTestTag, "upload date: ", Long.toString(dataBytes) , "time Taken",Long.toString(elapsedTime), "result: ", Boolean.toString(result));
                } catch (InterruptedException e) {
                    // Interruption, a failed task or cancellation leaves the zeros and false set
                    // above for the completion callback.
                    Logger.error(uploadTestTag, "InterruptedException " + e.toString());

                } catch (ExecutionException e) {
                    Logger.error(uploadTestTag, "ExecutionException " + e.toString());

                } catch (CancellationException e) {
                    Logger.error(uploadTestTag, "CancellationException " + e.toString());

                } catch (TimeoutException e) {
                    Logger.error(uploadTestTag, "TimeoutException " + e.toString());
                    // Time here is measured from when this TimerTask started, not from the
                    // upload's own start.
                    elapsedTime = System.nanoTime() - nanosTime;
                    // The task is still running: report what was uploaded so far.
                    stopProgress();
                    // Forces the reported progress to 100, since the updater has just been
                    // stopped.
                    notifyProgress(uploadBytes, elapsedTime, 100);
                    result = true;
                    dataBytes = uploadBytes;

                } finally {
                    // Runs on every path, so each testStart ends in exactly one completion
                    // callback.
                    notifyComplete(dataBytes, elapsedTime, result);

                }
            }
        }, 0);
        return uploadTask;
    }

}
