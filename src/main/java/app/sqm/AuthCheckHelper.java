/*
 * Records changes in the authentication-check result and uploads the records that have built up.
 * createAuthCheckRecord fills an AuthCheckRecord from user preferences, configuration and the
 * current session, then hands it to SqmDataCollector, but only when the result or the NAI differs
 * from what was last stored. sendAuthCheckRecord moves the pending file to a send file, wraps its
 * contents in the record's sqmList header and footer, and posts it as text/xml to the configured
 * connection-quality URL. The inner uploader deletes the send file on HTTP 200. A single record
 * object is reused by both paths.
 */
package app.sqm;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.CredentialUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class AuthCheckHelper {
    /**
     * Handles one upload, owning its own HttpInterface. On any status other than 200 it only logs
     * the status and the body, and the send file stays. The next sendAuthCheckRecord then finds
     * the send file and posts it again, while new records keep collecting in the main file.
     */
    private class AuthCheckUploader implements HttpCallback {
        HttpInterface httpClient = null;

        public AuthCheckUploader(String clientName) {
            this.httpClient = new HttpInterface(this, clientName);
        }

        public HttpInterface getHttpClient() {
            return this.httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest response) {
            if (this.httpClient.getStatusCode() == 200) {
                try {
                    // A false result or a SecurityException is only logged; the success message is
                    // logged either way.
                    if (!new File(AuthCheckHelper.this.record.getSendFileName(AuthCheckHelper.this.context)).delete()) {
                        Logger.e(AuthCheckHelper.TAG, String.format("Unable to delete %s", AuthCheckHelper.this.record.getSendFileName(AuthCheckHelper.this.context)));
                    }
                } catch (SecurityException e) {
                    Logger.e(AuthCheckHelper.TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Logger.i(AuthCheckHelper.TAG, "Successfully sent auth check records");
                return;
            }
            Logger.e(AuthCheckHelper.TAG, String.format("Failed to upload SQM auth check records: HTTP status=%d", this.httpClient.getStatusCode()));
            if (this.httpClient.getResponseData() != null) {
                Logger.e(AuthCheckHelper.TAG, this.httpClient.getResponseData());
            }
        }

        public void sendHttpRequest(String url, int method, String body) {
            this.httpClient.sendHttpRequest(url, method, body);
        }
    }

    private static String TAG = "OM.SQMAuthCheckHelper";
    private static AuthCheckHelper sInstance;
    private Context context = null;
    /**
     * The same record is reused on every call; its four extAttr values and its payload are
     * overwritten each time. It also supplies both file names used when sending.
     */
    private AuthCheckRecord record = new AuthCheckRecord();

    public AuthCheckHelper(Context context) {
        this.context = context;
    }

    private void closeReader(FileReader fileReader) {
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException e) {
                Logger.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    private void setRecordAttribute(String key, String value) {
        this.record.setAttribute(key, value);
    }

    /**
     * The context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static AuthCheckHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthCheckHelper(context);
        }
        return sInstance;
    }

    public void createAuthCheckRecord() {
        // Does nothing until getInstance has created the shared instance, even when it is called
        // on a helper built directly.
        if (sInstance != null) {
            try {
                String nai;
                UserPref userPref = UserPref.getInstance(this.context);
                // Saved credentials give the formatted NAI; otherwise the unverified NAI is
                // recorded.
                if (userPref.areCredentialsSaved()) {
                    nai = CredentialUtil.getFormattedNai(this.context);
                } else {
                    nai = CredentialUtil.getUnverifiedNai(this.context);
                }
                String authCheckResult = userPref.getAuthCheckResult();
                // only record when the result or the NAI changed since the last record
                if (!userPref.getPreviousAuthCheck().equals(authCheckResult) || !userPref.getPreviousNAIForAuthCheck().equals(nai)) {
                    String clientID = ApplicationPrefs.getInstance(this.context).getClientID();
                    ConfigManager configManager = ConfigManager.getInstance(this.context);
                    // A null profile ID throws here; the exception is caught below, and no record
                    // is written.
                    String profileId = configManager.getProfileID().trim();
                    String profileVersion = configManager.getProfileVersion();
                    String currentSessionId = ConnectionManager.getInstance(this.context).getCurrentSessionId();
                    // Joins the trimmed profile ID and version as id.Vversion; for example, "1234"
                    // and " 5 " give "1234.V5".
                    setRecordAttribute("extAttr1", profileId + ".V" + profileVersion.trim());
                    setRecordAttribute("extAttr2", clientID);
                    setRecordAttribute("extAttr3", currentSessionId);
                    setRecordAttribute("extAttr4", nai);
                    this.record.setPayload(authCheckResult);
                    SqmDataCollector settings = SqmDataCollector.getInstance(this.context);
                    this.record.setRecType("diag");
                    settings.writeSQMRecord(this.record);
                    // The previous values are stored only after the write, so if anything before
                    // this throws, the stored values are unchanged and the next call tries again.
                    userPref.setPreviousAuthCheck(authCheckResult);
                    userPref.setPreviousNAIForAuthCheck(nai);
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    public void sendAuthCheckRecord() {
        StringBuffer stringBuffer;
        FileReader fileReader;
        File file = new File(this.record.getFileName(this.context));
        File sendFile = new File(this.record.getSendFileName(this.context));
        // Synchronized so that two sends on this helper cannot both move the file at the same
        // time. A send file left over from a failed upload is sent again as it is, and the pending
        // file waits for a later call. If neither file exists, nothing happens.
        synchronized (this) {
            try {
                if (!sendFile.exists()) {
                    if (file.exists()) {
                        file.renameTo(sendFile);
                    } else {
                        return;
                    }
                }
            } catch (SecurityException e) {
                Logger.e(TAG, String.format("sendSQMRecords: rename failed %s", e.getMessage()));
                return;
            }
        }
        // A missing file reports a length of 0, so a send file the rename did not create falls
        // into the empty case below.
        long length = sendFile.length();
        // Files larger than 350000 bytes, or empty ones, are deleted without being sent, and their
        // records are lost; for example, a 400000-byte file is discarded.
        if (length > 350000 || length == 0) {
            sendFile.delete();
            Logger.e(TAG, "SQM file is too large, ignoring sendAuthCheckRecord() and deleting existing contents");
            return;
        }
        // The initial capacity is the file length plus 100 characters of room for the header and
        // footer.
        stringBuffer = new StringBuffer(((int) sendFile.length()) + 100);
        stringBuffer.append(this.record.getXMLHeader());
        fileReader = null;
        try {
            fileReader = new FileReader(sendFile);
            char[] chunk = new char[1024];
            while (true) {
                int read = fileReader.read(chunk);
                // Reads in 1024-character chunks until read signals end of file with -1.
                if (read <= 0) {
                    break;
                }
                stringBuffer.append(chunk, 0, read);
            }
            stringBuffer.append(this.record.getXMLFooter());
            String sqmConnectionQualityUrl = ConfigManager.getInstance(this.context).getSqmConnectionQualityUrl();
            // With no URL configured, nothing is sent and the send file stays for a later call.
            if (!TextUtil.isNullOrEmpty(sqmConnectionQualityUrl)) {
                Logger.d(TAG, "Sending Auth Check  records");
                AuthCheckUploader authCheckUploader = new AuthCheckUploader("ExampleSQM");
                authCheckUploader.getHttpClient().setContentType("text/xml");
                // The upload finishes asynchronously in the uploader's callback; the reader is
                // closed in finally whether or not reading succeeded.
                authCheckUploader.sendHttpRequest(sqmConnectionQualityUrl, 1, stringBuffer.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        } finally {
            closeReader(fileReader);
        }
    }
}
