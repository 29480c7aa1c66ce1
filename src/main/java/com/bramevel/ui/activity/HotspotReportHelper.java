/*
 * Queues hotspot feedback reports as a JSON array in a private app file and posts them to the
 * Hotspot Finder server as form data. HotspotReportSubmitTask calls postHotspotFeedback for each
 * queued report on a background thread. A report leaves the file only after an HTTP 200 reply
 * whose body contains "Received". When offline, a new report is appended, and a retried one is
 * moved to the end. Every change rereads, edits and rewrites the whole array through readFromDisk
 * and writeToDisk.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bramevel.ui.R;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class helpers to submitting
 * Hotspot feedback reports to Hotspot Finder, and going to retry submitting them
 * if they fail at upload.
 */
class HotspotReportHelper {
    private static final String TAG = "OM.HotspotReportHelper";
    public static final String DEFAULT_HOTSPOT_API_KEY = "YOUR_HOTSPOT_API_KEY";

    private static final int SOCKET_TIMEOUT = 20000;
    private static final Object mFileLock = new Object();

    /**
     * Static, so each constructor call replaces the context used by every instance.
     */
    private static Context mContext = null;
    /**
     * Set true by a confirmed upload and returned by postHotspotFeedback; once set, it stays true
     * for later calls on the same instance.
     */
    boolean status;

    public HotspotReportHelper(Context context) {
        mContext = context;
    }

    /**
     * An empty file starts a new array; if the stored text fails to parse, the report is not
     * written.
     */
    private void appendToDisk(JSONObject queuedReport) {
        Log.i(TAG, "appendToDisk");
        String data = readFromDisk();
        try {
            JSONArray queudReportArray;
            if (data.equals("")) {
                queudReportArray = new JSONArray();
            } else {
                queudReportArray = new JSONArray(data);
            }
            queudReportArray.put(queuedReport);
            writeToDisk(queudReportArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty hsf_feedback.json in the private MEM_TEMP_DIR directory when it is absent;
     * any failure is logged and gives null, which the read and write methods treat as no file.
     */
    private File getHSFReportFile() {
        File file = null;
        try {
            File subDirtory = mContext.getDir("MEM_TEMP_DIR", Context.MODE_PRIVATE);
            file = new File(subDirtory, "hsf_feedback.json");
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch(Exception e) {
            Log.e(TAG, String.format("Exception in getHSFReportFile() %s", e.getMessage()));
            return null;
        }
        return file;
    }

    private String getHotspotApiKey() {
        return DEFAULT_HOTSPOT_API_KEY;
    }

    /**
     * Scans from the last entry, so with duplicates the newest wins: UUIDs [A, B, A] with target A
     * give 2. Returns -1 on no match, on an empty or unparsable file, or when an entry without a
     * UUID is met first, since getString then throws and ends the scan.
     */
    private int getIndex(String targetuuid) {
        String queudReportData = readFromDisk();
        JSONArray reportArray;
        int result = -1;
        try {
            reportArray = new JSONArray(queudReportData);
            for (int i = reportArray.length() - 1; i >= 0; i--) {
                JSONObject report = reportArray.optJSONObject(i);
                String uuid = null;
                if (report != null) {
                    uuid = report.getString("UUID");
                    if (uuid != null && uuid.equals(targetuuid)) {
                        Log.d(TAG, "uuid matches: ", targetuuid);
                        result = i;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getIndex=", result);
        return result;
    }

    /**
     * Get the report URL.
     */
    private String getReportUrl(JSONObject queuedReport) {
        // A missing UID is printed and leaves the URL empty; the URL itself comes from the server
        // base URL alone.
        String url = "";
        try {
            String uid = (String) queuedReport.get("UID");
            uid.equals(" ");
            url = HotspotSearchApi.getHotspotFeedbackReportURI(uid, queuedReport);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Null, "", "[]" and unparsable text all give false.
     */
    private boolean isAnyFeedbackInDisk(String queuedReportData) {
        int total = 0;
        if (TextUtil.isNullOrEmpty(queuedReportData)) {
            return false;
        }
        try {
            JSONArray reportArray = new JSONArray(queuedReportData);
            total = reportArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (total > 0) {
            return true;
        }
        return false;
    }

    /**
     * Post a Hotspot Feedback report to server. When offline, the report is saved into disk and waits for submitting.
     * @return the submit status of this helper
     */
    private boolean postHotspotFeedback(JSONObject reportJson, String targetuuid, boolean append) {
        // append true marks a report not yet stored, which a failed send queues; false marks a
        // stored retry keyed by targetuuid. When offline, the method always returns false.
        try {
            if (!ConnectionUtil.isConnected(mContext)) {
                Log.i(TAG, "it is offline, save the feedback to the disk");
                if (append) {
                    appendToDisk(reportJson);
                } else {
                    // A retry is flagged InProcess false, then its old entry is removed and the
                    // updated object is appended at the end.
                    try {
                        reportJson.put("InProcess", false);
                        replaceItemFromDisk(targetuuid, reportJson);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return false;
            }

            OkHttpClient client = new OkHttpClient();
            // The JSON goes URL-encoded in the userhotspotreport field, followed by the api_key
            // field.
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded"),
                    "userhotspotreport=" + URLEncoder.encode(reportJson.toString(), "UTF-8") + "&api_key=" + URLEncoder.encode(getHotspotApiKey(), "UTF-8")
            );
            Request request = new Request.Builder()
                    .url(getReportUrl(reportJson))
                    .post(body)
                    .build();

            boolean sent = false;
            Response response = null;
            try {
                response = client.newCall(request).execute();
                if (response != null) {
                    Log.i(TAG, "responseCode = " + response);
                    // when upload to server successfully, the server will return "Received" string to client.
                    if((response.code() == HttpURLConnection.HTTP_OK) && response.body() != null) {
                        InputStream inputStream = response.body().byteStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                        String line = null;
                        StringBuffer buffer = new StringBuffer();
                        // Lines are rejoined with spaces: a body of "OK" and "Received" becomes
                        // "OK Received ", which still matches.
                        while ((line = in.readLine()) != null) {
                            buffer.append(line + " ");
                        }
                        in.close();
                        String resultString = buffer.toString();
                        if (resultString.contains("Received")) {
                            Log.i(TAG, "Submitted problem report successfully: ", targetuuid);
                            // Removes the newest stored entry with this UUID; a new report that
                            // was never stored gets index -1, so nothing is removed.
                            removeItemFromDisk(targetuuid);
                            status = true;
                            sent = true;
                        }

                    }
                }
            } catch (IOException e) {
                // Network errors are only logged and sent stays false, so below a new report is
                // queued while a failed retry stays as stored.
                Log.e(TAG, e.getMessage());
            } finally{
                if (response != null) {
                    response.close();
                }
            }
            if (!sent && append) {
                appendToDisk(reportJson);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Reads in 1024-char chunks under the file lock; a null file or any exception gives "", which
     * callers treat as an empty queue.
     */
    private String readFromDisk() {
        try {
            StringBuilder data = new StringBuilder(1024);
            char[] chunk = new char[1024];
            int bytesRead = 0;
            final File file = getHSFReportFile();
            if (file != null) {
                synchronized (mFileLock) {
                    BufferedReader buf = new BufferedReader(new FileReader(file));
                    //read the whole file in to a String
                    while ((bytesRead = buf.read(chunk)) > 0) {
                        data.append(chunk, 0, bytesRead);
                    }
                    buf.close();
                    Log.d(TAG, "readFromDisk(): ", data.toString());
                    return data.toString();
                }
            }
            return "";
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Remove an pending hotspot feedback from json array by the item index.
     */
    private void removeFromDisk(int index) {
        // Rewrites the array without the entry at index; a negative index does nothing, and an
        // index at or past the end rewrites it unchanged.
        Log.i(TAG, "removeFromDisk, index is ", index);
        if(index < 0) return;
        String queudReportData = readFromDisk();

        try {
            JSONArray jsonReportArray = new JSONArray();
            JSONArray reportArray = new JSONArray(queudReportData);
            for (int i = 0; i < reportArray.length(); i++) {
                if(i != index){
                    jsonReportArray.put(reportArray.get(i));
                }
            }
            writeToDisk(jsonReportArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removeItemFromDisk(String targetuuid) {
        Log.i(TAG, "removeItemFromDisk ", targetuuid);
        int index = getIndex(targetuuid);
        removeFromDisk(index);
    }

    /**
     * Appends whether or not an entry matched, so queuedReport lands at the end either way.
     */
    private void replaceItemFromDisk(String targetuuid, JSONObject queuedReport) {
        Log.i(TAG, "replaceItemFromDisk");
        int index = getIndex(targetuuid);
        removeFromDisk(index);
        appendToDisk(queuedReport);
    }

    /**
     * Passes "false" as the second task parameter, so failed resends stay on disk and no toast
     * appears.
     */
    private void sendSavedHotspotFeedback(Context context) {
        Log.d(TAG, "Try to sendSavedHotspotFeedback.");
        String queudReportData = readFromDisk();
        if(!isAnyFeedbackInDisk(queudReportData)){
            Log.d(TAG, "no queued hotspot feedback.");
            return;
        }
        new HotspotReportSubmitTask().execute(new String[] {queudReportData, "false"});
    }

    /**
     * FileWriter truncates the file, so data replaces the whole queue; a null file writes nothing.
     */
    private void writeToDisk(String data) {
        try {
            final File file = getHSFReportFile();
            if (file != null) {
                synchronized (mFileLock) {
                    BufferedWriter outputBuffer = new BufferedWriter(new FileWriter(file));
                    outputBuffer.write("");
                    outputBuffer.write(data);
                    outputBuffer.close();
                    Log.d(TAG, "writeToDisk: " + data);
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * params[0] is the queued JSON array text and params[1] is "true" or "false". The result is
     * true only when no post returned false, and a toast is shown only then and only if params[1]
     * is true.
     */
    public class HotspotReportSubmitTask extends AsyncTask<String, Integer, Boolean> {
        private boolean mClickSubmitButton = false;
        @Override
        protected Boolean doInBackground(String ... params) {
            JSONArray reportArray;
            boolean result = true;
            mClickSubmitButton = Boolean.valueOf(params[1]);
            try {
                reportArray = new JSONArray(params[0]);
                // Iterates the snapshot passed in, so entries that posts move or remove on disk
                // are not revisited; a parse error ends the loop with the result so far.
                for (int i = reportArray.length() - 1; i >= 0; i--) {
                    JSONObject queuedReport = reportArray.optJSONObject(i);
                    if (queuedReport != null) {
                        String uuid = queuedReport.getString("UUID");
                        if(!postHotspotFeedback(queuedReport, uuid, mClickSubmitButton)){
                            result = false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "HotspotReportSubmitTask result =" + result);
            if(result && mClickSubmitButton){
                Toast.makeText(mContext, mContext.getString(R.string.ls_feedback),
                               Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * getHSFReportFile creates the file when missing, so only a null file stops here;
     * sendSavedHotspotFeedback then skips an empty queue.
     */
    public void checkOfflineSavedFeedBack(){
        File file = getHSFReportFile();
        if (file == null || !file.exists()) {
            Log.i(TAG, "Report file doesn't exist.");
            return;
        }
        sendSavedHotspotFeedback(mContext);
    }
}
