package com.sollevel.jsonlog;

import android.content.Context;
import android.os.Build;

import app.core.ResourceIds;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.ConnectionManager;
import app.net.mds.MdsUtil;
import app.wifi.WifiNetwork;
import app.wifi.WifiUtil;
import app.oaa.storage.OaaUtils;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.network2.NetworkService;
import app.usage3.JsonLogDatabase;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.RecursiveFile;
import app.util.TextUtil;
import app.upload.UploadStatus;
import app.upload.UploadStatusListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Upload Json logs to server
 */
public class JsonLogUploader {
    /**
     * Single shared instance, created lazily by getInstance and kept for the process lifetime
     * along with the context it was first given.
     */
    private static JsonLogUploader instance;
    private Context context;
    private JsonLogDatabase database;
    private TicketHelper ticketHelper;
    private final String productName;
    /**
     * Consecutive failed uploads within one upload() run; reset at the start of each run and after
     * any success or skip.
     */
    private int uploadAttempts = 0;

    private static final String TAG = "SMC.JsonLogUploader";
    private static final long MILLI_SECONDS_PER_DAY = 86400000;
    private static final int MAX_ENTRIES = 5;

    private JsonLogUploader(Context ctx) {
        this.context = ctx;
        this.ticketHelper = new TicketHelper(context);
        this.database = JsonLogDatabase.getInstance(context);
        productName = CoreUtil.getProductName(context);
    }

    /**
     * A record that already failed 3 times is retried at most once per day: with 3 attempts and
     * the last one 2 hours ago it is skipped, 25 hours ago it is retried.
     */
    private boolean isEligibleForUpload(TicketHelper.TicketInfo ticketInfo) {
        long lastUploadAttemptedTime = ticketInfo.lastUploadAttempt;
        long currentTime = System.currentTimeMillis();
        //eligible if fewer than 3 upload attempts were made or the last attempt is more than a day old.
        if (ticketInfo.uploadAttempts < 3 ||
                (currentTime - lastUploadAttemptedTime) > MILLI_SECONDS_PER_DAY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Helper method to format string date time
     *
     * @param selectedDate time in milliseconds
     * @return date time in as per the server format
     */
    private String formatTimestamp(long selectedDate) {
        // Pattern yields e.g. 2000-01-01T00:00:00.000+0000 in the device's default time zone;
        // Locale.US keeps digits ASCII regardless of device locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return df.format(new Date(selectedDate));
    }

    /**
     * Method to get activation, connection and cnc data entries from database
     * in reversed order
     *
     * @param jsonLogDatabase - JsonLogDatabase instance
     * @return list with all the entries in database for activation, connection and cnc
     */
    private List<TicketHelper.TicketInfo> getAllRecords(JsonLogDatabase jsonLogDatabase) {
        // On any database error the records gathered so far are still returned, and an exception
        // before the reverse leaves them in database order.
        List<TicketHelper.TicketInfo> list = new ArrayList<>();
        try {
            // Get all records from the db
            list.addAll(jsonLogDatabase.getAllActivationData());
            list.addAll(jsonLogDatabase.getAllConnectionData());
            list.addAll(jsonLogDatabase.getAllCncData());
            // reverse the list
            Collections.reverse(list);
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return list;
    }

    /**
     * Method to get up to 5 latest auth errors, filled up with other activation, connection and cnc entries
     * from db
     *
     * @param jsonLogDatabase - JsonLogDatabase instance
     * @return list with the prioritized entries
     */
    private List<TicketHelper.TicketInfo> getPrioritizedRecords(JsonLogDatabase jsonLogDatabase) {

        // Auth errors come first; the remaining slots are filled with other records, newest
        // last-added first after the reverse.
        List<TicketHelper.TicketInfo> list = new ArrayList<>();
        try {
            //Get all records from db based on prioritization
            List<TicketHelper.TicketInfo> ticket = jsonLogDatabase.getLatestAuthErrors(MAX_ENTRIES);
            list.addAll(ticket);
            int listSize = list.size();
            if (listSize < MAX_ENTRIES) {
                List<TicketHelper.TicketInfo> filteredEntriesList = new ArrayList<>();
                // fetch from db: all records for activation, connection and cnc for upload
                filteredEntriesList.addAll(jsonLogDatabase.getAllActivationData());
                filteredEntriesList.addAll(jsonLogDatabase.getAllConnectionData());
                filteredEntriesList.addAll(jsonLogDatabase.getAllCncData());
                Collections.reverse(filteredEntriesList);
                // remove the entries that are already in the list(auth errors)
                filteredEntriesList.removeAll(ticket);
                // traversing the new filtered list and adding uncommon entries in the db to list
                for (int iter = 0; iter < filteredEntriesList.size(); iter++) {
                    // The check runs before the add, so the list can reach MAX_ENTRIES + 1
                    // entries: with 0 auth errors, 6 records are taken.
                    if (list.size() > MAX_ENTRIES) {
                        break;
                    }
                    list.add(filteredEntriesList.get(iter));
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return list;
    }

    /**
     * Method to get a json file's path
     *
     * @param zipFileName - zip file name
     * @return Zip file path in string format
     */

    private String getZipFilePath(String zipFileName) {
        // Returns null when the send folder does not exist; callers treat that as the record's
        // file being missing.
        File folderToZip = CoreUtil.getExistingSubDirectory(context, "JsonLogs", "send");
        if (null != folderToZip) {
            return folderToZip.getAbsolutePath() + File.separator + zipFileName + ".zip";
        }
        return null;
    }

    /**
     * get the GMT time zone name(Ex., GMT)
     *
     * @return GMT time zone name
     */
    private String getGmtTimeZoneName() {
        // Formatting with "z" uses the formatter's default zone, not the calendar's GMT zone, so
        // the result is the device zone's short name.
        Date date1 = (Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)).getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("z", Locale.US);
        return sdf.format(date1);
    }

    /**
     * Method to create the instance of this class if null and returns the instance
     *
     * @return instance or newly created instance of this class
     */
    public synchronized static JsonLogUploader getInstance(Context context) {
        if (instance == null) {
            instance = new JsonLogUploader(context);
        }
        return instance;
    }

    /**
     * Marks a record as uploaded, removes it from the database and deletes its file.
     *
     * @param ticketInfo - TicketInfo object
     * @param response   - TicketResponse object
     * @param filePath   - file path to be deleted
     */
    private void markUploadedAndDelete(TicketHelper.TicketInfo ticketInfo, TicketHelper.TicketResponse response,
                                       String filePath) {
        try {
            RecursiveFile recursiveFile = new RecursiveFile(filePath);
            int rowsAffected;

            // Flow strings other than "activation" and "cnc" all fall through to the connection
            // tables.
            if (ticketInfo.flow.equalsIgnoreCase("activation")) {
                //Update ticket id and status in DB
                database.updateActivationTicketIdAndStatus(response.ticketId, "Uploaded", ticketInfo.transactionId);
                ticketInfo.ticketId = response.ticketId;
                ticketInfo.reserved = "Uploaded";
                // The status line is written after the ticket id and status are set so the log
                // line shows the uploaded state.
                JsonLogUtils.writeUploadStatus(ticketInfo.toString(), context);
                rowsAffected = database.deleteActivationData(ticketInfo.zipFileName);
                Logger.info(TAG, "No of rows affected to delete ", ticketInfo.zipFileName, " from db is ", rowsAffected);
                // Delete the input file if the file name and file path contains same file name
                if (filePath.contains(ticketInfo.zipFileName)) {
                    Logger.info(TAG, "Activation : File is deleted on Successful response : ",
                            recursiveFile.delete());
                }
            } else if (ticketInfo.flow.equalsIgnoreCase("cnc")) {

                database.updateCncTicketIdAndStatus(response.ticketId, "Uploaded", ticketInfo.transactionId);
                ticketInfo.ticketId = response.ticketId;
                ticketInfo.reserved = "Uploaded";
                JsonLogUtils.writeUploadStatus(ticketInfo.toString(), context);
                //Remove entry from database
                rowsAffected = database.deleteCncData(ticketInfo.zipFileName);
                Logger.info(TAG, "No of rows affected to delete ", ticketInfo.zipFileName, " from db is ", rowsAffected);
                // Delete the input file if the file name and file path contains same file name
                if (filePath.contains(ticketInfo.zipFileName)) {
                    Logger.info(TAG, "CNC : File is deleted on Successful response : ",
                            recursiveFile.delete());
                }
            } else {

                //Update ticket id and status in DB
                database.updateConnectionTicketIdAndStatus(response.ticketId, "Uploaded", ticketInfo.transactionId);
                ticketInfo.ticketId = response.ticketId;
                ticketInfo.reserved = "Uploaded";
                JsonLogUtils.writeUploadStatus(ticketInfo.toString(), context);
                // Delete data from DB once its uploaded successfully
                rowsAffected = database.deleteConnectionData(ticketInfo.zipFileName);
                Logger.info(TAG, "No of rows affected to delete ", ticketInfo.zipFileName, " from db is ", rowsAffected);
                // Delete the input file if the file name and file path contains same file name
                if (filePath.contains(ticketInfo.zipFileName)) {
                    Logger.info(TAG, "Connection : File is deleted on Successful response : ",
                            recursiveFile.delete());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Method to retrieve zip file size
     *
     * @param zipFile - zip file path
     * @return compressed size of the zip entries in bytes, if exception happens, the size summed so far
     */
    private long getZipFileSize(String zipFile) {
        // Only compressed sizes of the entries are summed, not the zip file's length on disk; an
        // unreadable file gives 0 or a partial sum.
        long size = 0;
        ZipFile file = null;
        try {
            file = new ZipFile(zipFile);
            for (Enumeration e = file.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                size += entry.getCompressedSize();
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (null != file) {
                try {
                    file.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        }
        return size;
    }

    /**
     * Notifies upload status to the listener and also it forwards the given message
     *
     * @param listener      the listener to notify
     * @param status        the upload status code
     * @param errorMessage  the message to forward
     */
    private void notifyUploadStatus(UploadStatusListener listener, int status, String errorMessage) {
        if (listener != null) {
            // The device id is passed in the message slot by callers, so listeners receive it as
            // the status text.
            listener.onUploadStatus(status, new UploadStatus("", errorMessage));
        }
    }

    /**
     * Notifies upload result to the listener and also it forwards the given message
     *
     * @param listener      the listener to notify
     * @param ticketResponse the resultant ticket response, null on failure
     * @param errorMessage the message to forward
     */
    private void notifyUploadResult(UploadStatusListener listener, TicketHelper.TicketResponse ticketResponse, String errorMessage) {
        if (listener != null) {
            if (ticketResponse != null) {
                // Status 3 with ticket id means success; 2 with an empty ticket id means failure.
                listener.onUploadStatus(3, new UploadStatus(ticketResponse.ticketId, errorMessage));
            } else {
                listener.onUploadStatus(2, new UploadStatus("", errorMessage));
            }
        }
    }

    /**
     * Method to upload file to the server
     *
     * @param entries Records from database.
     */
    private void uploadRecords(List<TicketHelper.TicketInfo> entries, UploadStatusListener listener) {
        int status;
        long zipFileSize = 0;
        ConfigManager cm = ConfigManager.getInstance(context);
        String deviceId = DeviceIdentifier.getSecuredDeviceId(context);

        // Values common to all records are read once before the loop; dialer id is read per
        // record.
        String platForm = TextUtil.isNullOrEmpty(cm.getPlatform()) ? "Android" : cm.getPlatform();
        String appVersion = CoreUtil.getProductVersion(context);
        String versionCode = context.getString(ResourceIds.log_version_code);
        String logDumpVersion = context.getString(ResourceIds.log_dump_version);
        String companyId = TextUtil.null2Empty(cm.getCompanyID());
        String profileId = TextUtil.null2Empty(cm.getProfileID());
        String timeZone = getGmtTimeZoneName();
        String email = UserPref.getInstance(context).getActivationEmail();
        if (entries.size() > 0) {
            // Create and add ticket for record in the db one by one
            for (TicketHelper.TicketInfo ticketInfo : entries) {
                // Overwrites createdAt in place, so the same TicketInfo cannot be run through this
                // loop twice without the parse failing.
                long createdAtLong = Long.parseLong(ticketInfo.createdAt);
                String createdAtString = formatTimestamp(createdAtLong);                // Format to default format for server
                ticketInfo.createdAt = createdAtString;
                ticketInfo.installId = deviceId;
                ticketInfo.platform = platForm;
                ticketInfo.clientVersion = appVersion;
                ticketInfo.productName = productName;
                ticketInfo.version = versionCode;
                ticketInfo.logDumpVersion = logDumpVersion;
                ticketInfo.companyId = companyId;
                ticketInfo.profileId = profileId;
                ticketInfo.dialerId = ConnectionManager.getInstance(context).getDialerId();
                ticketInfo.osVersion = Build.VERSION.RELEASE;
                ticketInfo.timezone = timeZone;
                ticketInfo.email = CoreUtil.getLogFilteredString(email, 2);
                ticketInfo.nai = CoreUtil.obfuscateUsername(ticketInfo.nai, 2, false, context);
                // A record whose send folder is missing is dropped from the database rather than
                // retried.
                if (getZipFilePath(ticketInfo.zipFileName) != null) {
                    zipFileSize = getZipFileSize(getZipFilePath(ticketInfo.zipFileName));
                    ticketInfo.logDumpSize = zipFileSize;
                } else {
                    Logger.info(TAG, ticketInfo.zipFileName, " file not found. Not uploading to server.");
                    Logger.info(TAG, "Deleting entry from the db for ", ticketInfo.zipFileName, ", flow : ", ticketInfo.flow);
                    database.deleteEntry(ticketInfo.flow, ticketInfo.zipFileName);
                    continue;
                }
                // Post json object to server
                status = attemptUpload(ticketInfo, listener, deviceId);
                boolean isActionTaken = false;
                switch (status) {
                    // 0 (not eligible) and 3 (uploaded) clear the failure streak and move on.
                    case 0:
                    case 3:
                        // reset the value of upload attempts done
                        uploadAttempts = 0;
                        break;
                    // 1 no network, 5 metered or premium network, 6 server do-not-contact: stop
                    // the whole run since later records would hit the same condition.
                    case 1:
                    case 5:
                    case 6:
                        isActionTaken = true;
                        break;
                    // 2 and 4 are per-record failures; three in a row end the run.
                    case 2:
                    case 4:
                        // update the ticket info with upload attempt updates
                        database.updateUploadAttempt(ticketInfo);
                        // increment the upload attempts done
                        uploadAttempts++;
                        if (uploadAttempts >= 3) {
                            isActionTaken = true;
                        }
                        break;
                    default:
                        break;
                }
                if (isActionTaken) {
                    Logger.info(TAG, "Aborting log upload");
                    break;
                }
            }
        }
    }

    /**
     * Attempts to upload a ticket info. Checks for network connectivity and other basic errors
     * before attempting to upload a ticket.
     *
     * @param ticketInfo    the ticket to upload
     * @param listener      a listener for upload status
     * @param deviceId      the device id to include on notifications
     * @return one of the ticket upload status codes
     */
    private synchronized int attemptUpload(TicketHelper.TicketInfo ticketInfo, UploadStatusListener listener, String deviceId) {

        // Returning 0 here makes the caller reset its failure streak, so ineligible records never
        // count as failures.
        if (!isEligibleForUpload(ticketInfo)) {
            Logger.info(TAG, "File not eligible for upload : ", ticketInfo.zipFileName);
            return 0;
        }
        String zipFilePath;
        long zipFileSize;
        // A listener is only supplied by manual uploads; automatic runs skip metered networks and
        // report no status.
        boolean manualUpload = (listener != null);

        // First check if we are ready to upload
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        WifiUtil wifiUtil = WifiUtil.getsInstance(context);
        if (connectionManager.isInitialized()) {
            if (connectionManager.isWifiConnected()) {
                if (!manualUpload) {
                    WifiNetwork activeNetwork = NetworkService.getInstance(context).getActiveNetwork();
                    // Automatic upload also stops when the active network is unknown or is an
                    // identified premium network.
                    if ((activeNetwork == null) ||
                            (activeNetwork.isIpassIdentifiedNetwork() &&
                                    OaaUtils.isPremiumNetwork(activeNetwork.getAccessType()))) {
                        return 5;
                    }
                }
            } else if (connectionManager.isMdsConnected()) {
                if (!manualUpload) {
                    return 5;
                }
            } else {
                notifyUploadStatus(listener, 1, deviceId);
                return 1;
            }
        } else if (!manualUpload) {
            // During auto upload without an initialized connection manager, a wifi connection is required
            if (!wifiUtil.isConnected()) {
                return 1;
            }
        } else if (!wifiUtil.isConnected() && !MdsUtil.isMdsConnected(context)) {
            notifyUploadStatus(listener, 1, deviceId);
            return 1;
        }
        String serverUrl = ConfigManager.getInstance(context).getLogServiceUrl();
        TicketHelper.TicketResponse response = ticketHelper.submitTicket(ticketInfo, serverUrl);
        Logger.info(TAG, "Ticket response : ", response);
        if (response == null) {
            Logger.info(TAG, "Response data from server is null");
            return 2;
        }

        Logger.info(TAG, String.format("Http Response : %s", response.status));

        if (response.status == 401) {
            Logger.info(TAG, "Client not authorized");
            return 2;
        } else if (response.status == 400) {
            Logger.info(TAG, "Invalid input data");
            return 2;
        } else if (response.status == 404) {
            Logger.info(TAG, "Requested resource not found");
            return 2;
        } else if (response.status == 200) {
            Logger.info(TAG, String.format("DNCS occurred. Value = %s", response.dncs));
            // Server asks for silence: dncs seconds from now, e.g. 3600 gives a pause until one
            // hour later, checked by upload().
            long dncs = System.currentTimeMillis() + (response.dncs * 1000);
            ApplicationPrefs.getInstance(context).setJsonLogDncs(dncs);
            return 6;
        } else if (response.status > 400 && response.status <= 600) {
            Logger.info(TAG, "Unknown error : ", response.status);
            return 2;
        } else if (response.status == 201) {
            zipFilePath = getZipFilePath(ticketInfo.zipFileName);
            zipFileSize = getZipFileSize(zipFilePath);
            if (zipFileSize == 0) {
                Logger.info(TAG, "Log file size for ", ticketInfo.zipFileName, " is zero.");
            }
            // If zip file size is not more than the max file size allowed by server
            if (zipFileSize <= response.fileSize) {
                int status_code = sendZipFile(response.logCollectorUrl, response.method,
                        response.contentType, zipFilePath);
                if (status_code == 200) {
                    markUploadedAndDelete(ticketInfo, response, zipFilePath);
                    notifyUploadResult(listener, response, deviceId);
                    return 3;
                } else {
                    notifyUploadResult(listener, null, deviceId);
                    Logger.info(TAG, String.format("File is not uploaded. StatusCode = %s", status_code));
                    return 4;
                }
            } else {
                return 4;
            }
        }

        Logger.info(TAG, "Unknown error : ", response.status);
        return 2;
    }

    /**
     * Send zipfile to server.
     *
     * @param url         - url to upload to
     * @param method      - http method (GET, POST or PUT)
     * @param contentType - content type of the request
     * @param zipFilePath - path of the zip file on disk
     * @return http status code of the upload
     */
    private synchronized int sendZipFile(String url, String method, String contentType, String zipFilePath) {
        Logger.info(TAG, "uploading zip file to server with params : ", url, method, contentType, zipFilePath);

        int requestType = 0;

        // Unknown methods fall back to GET; PUT maps to 3, so 2 is never used here.
        switch(method) {
            case "GET":
                requestType = 0;
                break;
            case "POST":
                requestType = 1;
                break;
            case "PUT":
                requestType = 3;
                break;
            default:
                requestType = 0;
                break;
        }

        HttpUploader httpUploader = new HttpUploader(ConnectConfig.appName);
        httpUploader.getHttpClient().setContentType(contentType);

        int status_code = httpUploader.sendHttpRequest(url, requestType, zipFilePath, true);
        Logger.info(TAG, "Status code after uploading .zip file server : ", status_code);
        return status_code;
    }

    /**
     * Runs without a listener, so this always behaves as an automatic upload.
     */
    void startUploadInBackground(final int requestType) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        upload(requestType, database, null);
                    }
                    catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
            }).start();
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    void uploadAuthErrors(UploadStatusListener listener) {
        upload(2, database, listener);
    }

    /**
     * Uploads all collected logs for a forced collection and reports to the listener; when there
     * is nothing to upload the listener is told the upload failed.
     */
    void notifyUploadStatusForLogs(UploadStatusListener listener) {
        if (!upload(1, database, listener)) {
            notifyUploadResult(listener, null, "");
        }
    }

    /**
     * Synchronized so background and manual uploads never run at once and share uploadAttempts
     * safely.
     */
    synchronized boolean upload(int requestType,
                                JsonLogDatabase jsonLogDatabase, UploadStatusListener listener) {
        boolean eligibleLogsExists = false;
        // reset the upload attempts done value
        uploadAttempts = 0;
        // Check if DNCS period is active
        long dncsPeriod = ApplicationPrefs.getInstance(context).getJsonLogDncs();
        // Until the stored do-not-contact time passes, nothing is fetched or sent and false is
        // returned.
        if (System.currentTimeMillis() < dncsPeriod) {
            Logger.info(TAG, "DNCS active. Not uploading records");
            return eligibleLogsExists;
        }
        List<TicketHelper.TicketInfo> logsToBeUploaded = new ArrayList<>();
        // Any request type other than 1 or 2 uploads nothing and returns false.
        switch (requestType) {
            case 1:
                // all records
                logsToBeUploaded = getAllRecords(jsonLogDatabase);
                break;
            case 2:
                // prioritized auth error records
                logsToBeUploaded = getPrioritizedRecords(jsonLogDatabase);
                break;
            default:
                Logger.info(TAG, "Not uploading any file.");
                break;
        }

        if (logsToBeUploaded.size() > 0) {
            Logger.info(TAG, "Uploading files. Count = ", logsToBeUploaded.size());
            eligibleLogsExists = true;
            uploadRecords(logsToBeUploaded, listener);
        }
        return eligibleLogsExists;
    }

    //http uploader class
    private class HttpUploader implements HttpCallback {
        HttpInterface httpClient = null;

        /**
         * Http uploader
         *
         * @param className - name passed to the http client
         */
        public HttpUploader(String className) {
            httpClient = new HttpInterface(this, className);
        }

        /**
         * Returns instance of httpInterface
         *
         * @return the http client
         */
        public HttpInterface getHttpClient() {
            return httpClient;
        }

        /**
         * nothing to be done on this call back from the interface.
         *
         * @param response http response
         */
        @Override
        public void httpInterfaceCallback(HttpRequest response) {
        }

        /**
         * sends the http request
         *
         * @param url          - url to which send the request
         * @param type         request type
         * @param fileToSend   path of the file to send
         * @param returnStatus true or false
         * @return status code if returnStatus is set, else 0
         */
        public int sendHttpRequest(String url, int type, String fileToSend, boolean returnStatus) {
            // 20 is passed as the last argument to the client along with the file to send.
            boolean bRet = httpClient.sendHttpRequest(url, type, new File(fileToSend), returnStatus, 20);
            if (bRet) {
                Logger.info("sendHttpRequest return value=true");
            }
            // The status code is only read when requested; otherwise 0 is returned whatever the
            // client did.
            return (returnStatus) ? httpClient.getStatusCode() : 0;
        }

    }
}
