/*
 * Runs region hotspot database downloads on a background HandlerThread, started through Intents
 * built by makeIntent. onStartCommand turns each start request into a message for the worker
 * handler and keeps the reply Messenger, which downloadRegion uses to send progress. The
 * package-private methods do the work: fetch a region's zip with HTTP Range requests so a partial
 * file can be resumed, unzip it into the app's databases directory, and build or drop the region's
 * tables. Results are recorded in regionStatuses and in HotspotManager settings. onDestroy clears
 * workerHandler, and the download loop treats that as a cancel signal, so a running transfer stops
 * after its current chunk.
 */
package com.fendaTro.OpenMobile.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.fendaTro.OpenMobile.App;
import com.sollevel.eventbus.EventBus;
import com.sollevel.util.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HotspotDownloadService extends Service {

    private static final String TAG = "OM.HotspotDownloadService";

    volatile boolean destroyed;
    /**
     * Maps a region key to a RegionStatus name; downloadRegion writes RE_DOWNLOAD or DOWNLOADED
     * here in the cases where it returns false without an error.
     */
    HashMap<String, String> regionStatuses;
    String databaseDir;
    private Context context;
    /**
     * Replaced by every start request that passes the checks, so progress from a running download
     * goes to the Messenger of the most recent request.
     */
    Messenger replyMessenger;
    HashMap<String, String> regionFlags;
    HashMap<String, String> regionStates;
    private volatile Looper looper;
    /**
     * Set to null in onDestroy; downloadRegion reads it after each chunk to notice that the
     * service has gone away.
     */
    volatile HotspotDownloadHandler workerHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate()");
        context = App.getContext();
        databaseDir = context.getApplicationInfo().dataDir + "/databases/";
        regionStatuses = new HashMap<String, String>();
        regionFlags = new HashMap<>();
        regionStates = new HashMap<>();
        destroyed = false;
        HandlerThread thread = new HandlerThread("HotspotDownloadService");
        thread.start();
        looper = thread.getLooper();
        workerHandler = new HotspotDownloadHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "onDestroy()");
        destroyed = true;
        super.onDestroy();
        // quit stops delivery of pending messages but does not interrupt one already being
        // handled; a running download ends only when it sees workerHandler become null below.
        looper.quit();
        if (null != workerHandler) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }
    }

    /**
     * regions must really be an ArrayList, because it is cast for putStringArrayListExtra. The
     * Messenger wraps replyHandler, so replies are handled on that handler's thread. The
     * DownloadMode enum travels as a Serializable extra.
     */
    public static Intent makeIntent(Context context, List<String> regions, DownloadMode flag, Handler replyHandler) {
        Intent intent = new Intent(context, HotspotDownloadService.class);
        intent.putStringArrayListExtra("REGIONS", (ArrayList<String>) regions);
        intent.putExtra("FLAG", flag);
        Messenger messenger = new Messenger(replyHandler);
        intent.putExtra("MESSENGER", messenger);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadMode flag = (DownloadMode) intent.getExtras().get("FLAG");
        replyMessenger = (Messenger) intent.getExtras().get("MESSENGER");
        // A request is ignored when the mode or the Messenger is missing, or when onDestroy has
        // already cleared the handler; the mode is passed on as its ordinal.
        if(null != workerHandler && null != flag && null != replyMessenger) {
            Message message = workerHandler.createMessage(intent, flag.ordinal(), startId);
            workerHandler.sendMessage(message);
        }
        // If the process is killed, the system does not restart the service to redo unfinished
        // work.
        return Service.START_NOT_STICKY;
    }

    /**
     * Downloads the region's zip, resuming from the size of any partial zip already saved. Returns
     * true only when the stream was read to its end. False covers errors and cancellation, plus
     * two outcomes marked in regionStatuses: RE_DOWNLOAD when the server checksum changed and a
     * stale partial zip was discarded, and DOWNLOADED when the checksum is unchanged and no zip is
     * left to fetch.
     */
    final boolean downloadRegion(String region) {
        AppLog.d(TAG, "==========================");
        AppLog.i(TAG, "Downloading region: ", region);
        InputStream is;
        BufferedInputStream bis;
        String downloadURI = HotspotUrls.getHotspotDownloadURI(com.sollevel.util.RegionConstants.REGION_DOWNLOAD_IDS.get(region));
        // The region's extracted database is removed before the transfer starts, whatever the
        // outcome.
        deleteDatabaseFile(databaseDir + com.sollevel.util.RegionConstants.REGION_DB_FILES.get(region));
        String outputZipFilePath = databaseDir + com.sollevel.util.RegionConstants.REGION_ZIP_FILES.get(region);

        // Index 0, the partial zip size, is the resume offset; index 1, the database size, is not
        // used here.
        long[] downloadedSizes = getDownloadedFileSizes(region);
        long remainingSize = downloadedSizes[0];
        HttpURLConnection urlConnection = null;
        boolean isDownloaded = false;
        int percentage = 0;
        try {
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(downloadURI);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // Requests bytes from the resume offset onward, e.g. bytes=3145728- after 3 MiB were
            // saved earlier; with an offset of 0 it requests the whole file.
            urlConnection.setRequestProperty("Range", "bytes=" + remainingSize + "-");
            // Prevents transparent gzip, so Content-Length and the bytes read match the raw file
            // that the offset and percentage are based on.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.connect();

            int response = urlConnection.getResponseCode();
            AppLog.i(TAG, "response = " + response);

            if(response == -1){
                AppLog.e(TAG, "HttpURLConnection.getResponseCode() = -1!"
                        + " System.setProperty() doesn't work.");
                return false;
            }

            if (response >= 400) {
                // no data to read on error codes
                return false;
            }
            // The server checksum decides whether a saved partial zip belongs to the same file.
            String currentMd5sum = urlConnection.getHeaderField("X-Md5-Sum");
            AppLog.i(TAG, "current md5sum = "+currentMd5sum);
            if(currentMd5sum == null) {
                AppLog.e(TAG, "Md5Sum is null.");
                return false;
            }
            String lastMd5sum = HotspotManager.getRegionLastMd5sum(region);
            AppLog.i(TAG, "last md5sum = "+lastMd5sum);
            // On a checksum change the new value is stored first. The old partial zip cannot be
            // continued, and this response starts at its offset, so the zip is deleted and the
            // caller must retry; the retry then requests from byte 0.
            if(!lastMd5sum.equals(currentMd5sum)) {
                HotspotManager.setRegionLastMd5sum(region, currentMd5sum);
                File outputFileDescriptor = new File(outputZipFilePath);
                if (outputFileDescriptor.exists()) {
                    deleteDatabaseFile(outputZipFilePath);
                    regionStatuses.put(region, RegionStatus.RE_DOWNLOAD.name());
                    return false;
                }

                is = urlConnection.getInputStream();
            }
            else{
                // An unchanged checksum with no zip on disk, as after extractRegion deletes the
                // zip, counts as already downloaded, and the body is not read.
                if(remainingSize == 0){
                    regionStatuses.put(region, RegionStatus.DOWNLOADED.name());
                    // already downloaded: also report the progress as 100%
                    HotspotManager.setRegionDownloadedPercentage(region, 100);
                    HotspotManager.setLastDownloadedTimeString(region, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                    EventBus.getInstance().broadcast(new OMHotspotOfflineDBUpdateStatusEvent(
                            DbUpdateStatus.UPDATING, region, 100));
                    return false;
                }
                is = urlConnection.getInputStream();
            }


            // For a Range response this is the length of the rest of the file, not its full size.
            int remaining = urlConnection.getContentLength();
            AppLog.i(TAG, "The remaining lenght of file: " + remaining);
            RandomAccessFile roaFis = new RandomAccessFile(outputZipFilePath, "rw");
            roaFis.seek(remainingSize);
            bis = new BufferedInputStream(is);
            byte[] data = remaining > 4096 ? new byte[4096] : new byte[remaining];
            int count;
            long total = 0;
            int prevUpdatePercentage = 0;
            while (true) {
                count = bis.read(data);
                if (count <= 0) {
                    isDownloaded = true;
                    break;
                }
                total = total + count;
                // Gives progress over the whole file. For example, resumed at 2,000,000 bytes with
                // 8,000,000 remaining, after 500,000 more bytes: (2,500,000 * 100) / 10,000,000 =
                // 25. The long arithmetic keeps the multiplication from overflowing.
                percentage = (int) (((total + remainingSize) * 100) / (remainingSize + (long) remaining));

                // The chunk is written before the cancel check, so bytes already received stay in
                // the zip.
                roaFis.write(data, 0, count);

                // Cancelled. If the region was not paused, its progress and stored checksum are
                // reset and it is marked paused, so the next attempt sees a checksum mismatch and
                // discards the partial zip. If it was already paused, the current percentage is
                // kept.
                if (null == workerHandler) {
                    if(!HotspotManager.getRegionPause(region)) {
                        HotspotManager.setRegionDownloadedPercentage(region, 0);
                        HotspotManager.setRegionLastMd5sum(region, "");
                        HotspotManager.setRegionPause(region, true);
                    }
                    else
                        HotspotManager.setRegionDownloadedPercentage(region, percentage);

                    isDownloaded = false;
                    break;
                } else {
                    // Sends each value once, only at 1% and at multiples of 5 (1, 5, 10, ...); 0%
                    // is never sent because prevUpdatePercentage starts at 0.
                    if (prevUpdatePercentage != percentage && (percentage == 1 || (percentage % 5) == 0)) {
                        if (null != workerHandler) {
                            Message message = workerHandler.createProgressMessage(region, percentage);
                            replyMessenger.send(message);
                        }
                        prevUpdatePercentage = percentage;
                    }
                }
            }

            roaFis.close();
            bis.close();
        } catch (IndexOutOfBoundsException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("IndexOutOfBoundsException %s", e.getMessage()));
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("FileNotFoundException %s", e.getMessage()));
            e.printStackTrace();
        } catch (ProtocolException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("ProtocolException %s", e.getMessage()));
            e.printStackTrace();
        } catch (NullPointerException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("NullPointerException %s", e.getMessage()));
            e.printStackTrace();
        } catch (IllegalStateException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("IllegalStateException %s", e.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("IOException %s", e.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            isDownloaded = false;
            AppLog.e(TAG, String.format("Exception %s", e.getMessage()));
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        AppLog.i(TAG, region, " download status is ", isDownloaded);
        return isDownloaded;
    }

    final boolean extractRegion(String region) {
        AppLog.d(TAG, "==========================");
        AppLog.i(TAG, "Extracting region", region);
        String zipFileName = databaseDir + com.sollevel.util.RegionConstants.REGION_ZIP_FILES.get(region);
        return unzipRegionFile(zipFileName);
    }

    private boolean unzipRegionFile(String fileName) {
        try {
            File zipFile = new File(fileName);
            if (!zipFile.exists()) {
                AppLog.e(TAG, String.format("%s not found", fileName));
                return false;
            }
            File databaseDirFile = new File(databaseDir);
            if (!databaseDirFile.exists()) {
                AppLog.e(TAG, String.format("%s not found", databaseDir));
                return false;
            }
            if (!com.sollevel.util.ZipUtils.unzip(fileName, databaseDir)) {
                AppLog.e(TAG, String.format("failed to unzip %s to %s", fileName, databaseDir));
                return false;
            }

            // The zip is removed only after a successful unzip, so the next download finds no
            // partial file and starts from offset 0.
            zipFile.delete();
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, String.format("extractZipFile failed: %s", e.getMessage()));
        }
        return false;
    }

    final boolean createRegionDatabase(String region) {
        AppLog.d(TAG, "==========================");
        AppLog.i(TAG, "DatabaseOping region ", region);
        CountryListUtils databaseHandler = CountryListUtils.getUpdateInstance(context);
        return databaseHandler.createTableByCopyAll(region);
      }

    final void deleteDatabaseFile(String filePath) {
        CountryListUtils.deleteDatabaseFile(filePath);
    }

    /**
     * Deletes the region's database and zip files, then drops its table; only the table removal
     * decides the result.
     */
    final boolean deleteRegion(String region) {
        AppLog.d(TAG, "==========================");
        AppLog.i(TAG, "Deleting region ", region);
        String databasePath = context.getApplicationInfo().dataDir + "/databases/";
        String databaseFilePath = databasePath + com.sollevel.util.RegionConstants.REGION_DB_FILES.get(region);
        String zipFilePath = databasePath + com.sollevel.util.RegionConstants.REGION_ZIP_FILES.get(region);
        deleteDatabaseFile(databaseFilePath);
        deleteDatabaseFile(zipFilePath);

        return HotspotRegionTables.deleteHotspotDBRegionTable(context, region);
    }

    /**
     * Returns {zip size, database size} in bytes for the region, with 0 for a file that does not
     * exist.
     */
    private long[] getDownloadedFileSizes(String region) {
        long[] sizes = new long[]{0, 0};
        File fileZipSize = new File(databaseDir + com.sollevel.util.RegionConstants.REGION_ZIP_FILES.get(region));
        File fileDatabaseSize = new File(databaseDir + com.sollevel.util.RegionConstants.REGION_DB_FILES.get(region));
        if (fileZipSize.exists())
            sizes[0] = fileZipSize.length();
        if (fileDatabaseSize.exists())
            sizes[1] = fileDatabaseSize.length();
        return sizes;
    }

}
