/*
 * IntentService that streams one file from the URL in the intent into the private om_temp
 * directory and then broadcasts the result on the EventBus. It does this only when
 * BrownListManager does not report updates stopped. The intent supplies the URL, the file name,
 * the content type and a black/white list flag, and all of these pass through to the completion
 * event. The stop flag is polled before, during and after the copy, so a stop request cuts the
 * download short and makes it a failure. The service marks the manager as downloading but never
 * clears that flag itself.
 */
package com.sollevel.data.BrownList;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sollevel.eventbus.EventBus;
import com.sollevel.events.OMDownloadCompletedEvent;
import com.sollevel.util.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private static final String TAG = "OM.DownloadService";
    /**
     * Reset to false for each intent, so it reports only the outcome of the current download.
     */
    private boolean downloadSuccess;
    private String contentType;
    private final int bufferSize = 1024;

    public DownloadService() {
        super("DownloadService");
    }

    private void broadcastDownloadCompleted(String dir, String filename, String contentType, boolean downloadCompleted, boolean isBlackList) {
        AppLog.d(TAG, "broadcasting download completed event");
        OMDownloadCompletedEvent event = new OMDownloadCompletedEvent(dir, filename, contentType, downloadCompleted, isBlackList);
        EventBus.getInstance().broadcast(event);
    }

    /**
     * Downloads the file from the given url into the om_temp directory,
     * replacing any earlier copy, and broadcasts OMDownloadCompletedEvent
     * afterwards, whether the download succeeded or not
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // When updates are stopped, nothing is downloaded and no completion event is sent.
        if (BrownListManager.getInstance(getApplicationContext()).isStopUpdate()) {
            AppLog.d(TAG, "DownloadService is stopped");
        } else {
            String urlLocation = intent.getStringExtra("urlpath");
            String filename = intent.getStringExtra("filename");
            boolean dbTpe = intent.getBooleanExtra("dbtype", false);
            contentType = intent.getStringExtra("contentType");
            downloadSuccess = false;
            BrownListManager manager = BrownListManager
                    .getInstance(getApplicationContext());
            manager.setIsDownloading(true);
            AppLog.i(TAG, "starting download service for", (dbTpe) ? "BlackList db"
                    : "WhiteList db");

            AppLog.i(TAG, "Download Url=", urlLocation);

            InputStream urlInput = null;
            FileOutputStream fis = null;

            File filesDir = getApplicationContext().getDir("om_temp", Context.MODE_PRIVATE);
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }

            File mainFile = new File(filesDir, filename);
            // Removing an earlier copy first means that if the connection fails before the output
            // stream opens, no stale file is left at the path the event reports.
            if (mainFile.exists()) {
                mainFile.delete();
            }


            try {
                URL url = new URL(urlLocation);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Asks for an uncompressed body, so the bytes written and the sizes logged match
                // the file as served.
                connection.setRequestProperty("Accept-Encoding", "identity");
                urlInput = connection.getInputStream();

                InputStream input = new BufferedInputStream(connection.getInputStream());
                fis = new FileOutputStream(mainFile.getPath());
                byte incomingByte[] = new byte[bufferSize];
                long count = 0;
                long readSize = 0;
                int numRead = 0;
                // The read happens before the stop check, so the chunk read when a stop is noticed
                // is dropped rather than written.
                while (((numRead = input.read(incomingByte)) != -1) && (!manager.isStopUpdate())) {
                    fis.write(incomingByte, 0, numRead);
                    readSize += numRead;
                    count += numRead;
                    // readSize counts bytes since the last progress log and is reset once it
                    // reaches 1 MiB; count keeps the running total.
                    if (readSize >= 1024 * 1024) {
                        AppLog.d(TAG, "Latest Read size=", (readSize / 1024 / 1024), " MB");
                        readSize = 0;
                    }
                }

                // log the total downloaded size
                if (count >= 1024 * 1024) {
                    // Integer division truncates: 3,500,000 bytes logs as 3 MB, and 5,000 bytes
                    // logs as 4 KB.
                    AppLog.i(TAG, "Total Downloaded Size=", (count / 1024 / 1024), " MB");
                } else if (count >= 1024) {
                    AppLog.i(TAG, "Total Downloaded Size=", (count / 1024), " KB");
                } else {
                    AppLog.i(TAG, "Total Downloaded Size=", count);
                }

                AppLog.i(TAG, "download completed successfully");
                // A stop seen during the loop ends it early without an exception, so this check
                // keeps a truncated file from being reported as a success.
                if (!manager.isStopUpdate()) {
                    downloadSuccess = true;
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Exception:", e.getMessage());
            } finally {
                if (urlInput != null)
                    try {
                        urlInput.close();
                    } catch (IOException e) {
                        AppLog.e(TAG, "IOException:", e.getMessage());
                    }
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        AppLog.e(TAG, e.getMessage());
                    }
            }
            // Passes the full file path, not just its directory, as the event's dir argument.
            broadcastDownloadCompleted(mainFile.getAbsolutePath(), filename, contentType, downloadSuccess, dbTpe);
        }
    }
}
