/*
 * Creates ACA migration diagnostic records and uploads them as one XML document.
 * createACADiagnosticRecord fills a fresh record with profile, client and session attributes plus
 * the exchange payload, then hands it to SqmDataCollector for writing. sendAcaDigRecords moves the
 * written file to a send file, wraps its text in the record's XML header and footer, and posts it
 * to the SQM connection-quality URL. The SqmUploader callback deletes the send file only after an
 * HTTP 200, and both public methods replace the shared record field that this callback reads.
 */
package app.sqm;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.aca.AcaExchange;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class SqmAcaDiagnosticHelper {
    /**
     * Created by the first getInstance call, which keeps the context given at that time; contexts
     * passed to later calls are ignored.
     */
    private static SqmAcaDiagnosticHelper instance = null;
    private static String TAG = "OM.SQMAcaDiagnosticHelper";
    /**
     * Replaced by both public methods. The SqmUploader callback reads it to find the send file to
     * delete.
     */
    private AcaDiagnosticRecord record;
    private Context context = null;

    private class SqmUploader implements HttpCallback {
        HttpInterface httpClient = null;

        public SqmUploader(String userAgent) {
            httpClient = new HttpInterface(this, userAgent);
        }

        public HttpInterface getHttpClient() {
            return httpClient;
        }

        @Override // app.http.HttpCallback
        public void httpInterfaceCallback(HttpRequest httpResponse) {
            // Only a 200 removes the send file. A failed delete or a SecurityException is logged,
            // and the upload is still reported as sent. Any other status keeps the file, so the
            // next sendAcaDigRecords call uploads it again instead of staging newer records.
            if (httpClient.getStatusCode() == 200) {
                try {
                    if (!new File(record.getSendFileName(context)).delete()) {
                        Logger.error(SqmAcaDiagnosticHelper.TAG, String.format("Unable to delete %s", record.getSendFileName(context)));
                    }
                } catch (SecurityException e) {
                    Logger.error(SqmAcaDiagnosticHelper.TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Logger.info(SqmAcaDiagnosticHelper.TAG, "Successfully sent aca diag records");
                return;
            }
            Logger.error(SqmAcaDiagnosticHelper.TAG, String.format("Failed to upload SQM aca diag records: HTTP status=%d", Integer.valueOf(httpClient.getStatusCode())));
            if (httpClient.getResponseData() != null) {
                Logger.error(SqmAcaDiagnosticHelper.TAG, httpClient.getResponseData());
            }
        }

        public void sendHttpRequest(String url, int method, String data) {
            httpClient.sendHttpRequest(url, method, data);
        }
    }

    public SqmAcaDiagnosticHelper(Context context) {
        this.context = context;
    }

    private void closeQuietly(FileReader fileReader) {
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    private void addExtAttribute(String name, String value) {
        record.setAttribute(name, value);
    }

    public static SqmAcaDiagnosticHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SqmAcaDiagnosticHelper(context);
        }
        return instance;
    }

    /**
     * Does nothing until getInstance has created the shared instance. Each call builds a new
     * record, types it as diag and passes it to the collector for writing.
     */
    public void createACADiagnosticRecord(AcaExchange acaExchange) {
        if (instance != null) {
            record = new AcaDiagnosticRecord();
            ConfigManager instance2 = ConfigManager.getInstance(context);
            ApplicationPrefs instance3 = ApplicationPrefs.getInstance(context);
            int appActivatedState = instance3.getAppActivatedState();
            // Profile and client details are used only when the activated state is exactly 2;
            // every other state takes the fallback values below.
            boolean z = 2 == appActivatedState;
            String str = instance2.getProfileID();
            String str2 = instance2.getProfileVersion();
            // extAttr1 is the trimmed profile ID, then ".V", then the trimmed version, so ID " 123
            // " with version "4 " gives "123.V4". Any other state, or a null or empty ID or
            // version, gives "0.V0".
            if (!z || TextUtil.isNullOrEmpty(str) || TextUtil.isNullOrEmpty(str2)) {
                addExtAttribute("extAttr1", "0.V0");
            } else {
                addExtAttribute("extAttr1", str.trim() + ".V" + str2.trim());
            }
            String clientID = instance3.getClientID();
            String currentSessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
            // When the state is not 2, or the client ID is "00000", extAttr2 carries the secured
            // device ID and extAttr3 is left unset. Otherwise extAttr2 is the client ID and
            // extAttr3 is the current session ID.
            if (!z || clientID.equals("00000")) {
                addExtAttribute("extAttr2", DeviceIdentifier.getSecuredDeviceId(context));
            } else {
                addExtAttribute("extAttr2", clientID);
                addExtAttribute("extAttr3", currentSessionId);
            }
            this.record.setPayload(acaExchange);
            SqmDataCollector collector = SqmDataCollector.getInstance(context);
            this.record.setRecType("diag");
            collector.writeSQMRecord(this.record);
        }
    }

    public void sendAcaDigRecords() {
        int read;
        // This fresh record is used for its file names and XML wrapper, and it also becomes the
        // record that the uploader callback reads.
        AcaDiagnosticRecord acaDiagnosticRecord = new AcaDiagnosticRecord();
        this.record = acaDiagnosticRecord;
        File recordFile = new File(acaDiagnosticRecord.getFileName(context));
        File sendFile = new File(acaDiagnosticRecord.getSendFileName(context));
        // Stage the record file as the send file unless one is already waiting
        synchronized (this) {
            try {
                // An existing send file is left as it is, so records written since then are not
                // merged into it. When neither file exists there is nothing to send. The renameTo
                // result is not checked; if no send file results, its length reads as 0 and the
                // method lands in the delete branch below. Only staging is locked; the read and
                // upload run outside the lock.
                if (!sendFile.exists()) {
                    if (recordFile.exists()) {
                        recordFile.renameTo(sendFile);
                    } else {
                        return;
                    }
                }
            } catch (SecurityException e) {
                Logger.error(TAG, String.format("sendAcaDigRecords: rename failed %s", e.getMessage()));
                return;
            }
        }
        long length = sendFile.length();
        // The limit is 350000 bytes. A file exactly that size is still sent.
        // An empty file or one over the limit falls to the else branch and is deleted without
        // being sent.
        if (length <= 350000L && length != 0) {
            // Capacity is the file length plus 100 characters for the header and footer. The int
            // cast cannot overflow because length is at most 350000 here.
            StringBuffer stringBuffer = new StringBuffer(((int) sendFile.length()) + 100);
            stringBuffer.append(this.record.getXMLHeader());
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(sendFile);
                // Reads in chunks of 1024 characters until read returns -1 at end of file, so a
                // file of 3000 single-byte characters arrives as 1024, 1024 and 952.
                char[] chars = new char[1024];
                while (true) {
                    read = fileReader.read(chars);
                    if (read <= 0) {
                        break;
                    }
                    stringBuffer.append(chars, 0, read);
                }
                stringBuffer.append(this.record.getXMLFooter());
                String sqmConnectionQualityUrl = ConfigManager.getInstance(context).getSqmConnectionQualityUrl();
                // With no URL configured nothing is posted and the send file stays in place, so a
                // later call picks it up again.
                if (!TextUtil.isNullOrEmpty(sqmConnectionQualityUrl)) {
                    Logger.debug(TAG, "Sending ACA migration diagnostic records");
                    SqmUploader sqmUploader = new SqmUploader("AcmeSQM");
                    sqmUploader.getHttpClient().setContentType("text/xml");
                    sqmUploader.sendHttpRequest(sqmConnectionQualityUrl, 1, stringBuffer.toString());
                }
            } catch (Exception e) {
                Logger.error(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
            } finally {
                // Runs on every path, including when the URL is empty or reading failed.
                closeQuietly(fileReader);
            }
        } else {
            // Reached for an empty send file, an oversized one or one that a failed rename never
            // created. The delete result is not checked.
            sendFile.delete();
            Logger.error(TAG, "SQM file is too large, ignoring sendAcaDigRecords() and deleting existing contents");
        }
    }
}
