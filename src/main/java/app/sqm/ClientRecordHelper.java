/*
 * Builds a client description record and uploads it when a connection reaches CONNECTED or a
 * client-ID broadcast arrives. The record covers identifiers, locale, OS, product and component
 * versions, profile, network directories and device. sendClientRecord fills and filters the
 * record, compares its text with the copy on disk, and posts it only when it differs. A successful
 * upload posts a message to the instance's handler, which writes the new text to disk through
 * SqmDataCollector. The inFlight counter, capped by maxInFlight, allows one upload at a time: it
 * goes up before sending and down after the disk write or after a retried upload also fails. The
 * constructor subscribes to events and registers the receiver, so each instance listens from the
 * moment it is created.
 */
package app.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendaTro.OpenMobile.R;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.NetworkDirectoryParser;
import app.profile.UserPref;
import app.sqm3.SqmFilterManager;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.events.OMConnectionProgressEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientRecordHelper {
    static public Handler handler;
    private static String WRITE_ACTION_KEY = "writeRec";
    private static String WRITE_ACTION_VALUE = "write";
    /**
     * Counts uploads that have started but not finished; the code compares it for equality with
     * maxInFlight, which is 1.
     */
    private AtomicInteger inFlight = new AtomicInteger();
    private int maxInFlight = 1;
    /**
     * Handles the reply to one upload and either hands a successful one to the handler or retries
     * it.
     */
    private class ClientRecordUploader implements HttpCallback {
        HttpInterface httpClient = null;

        public ClientRecordUploader(String clientName) {
            this.httpClient = new HttpInterface(this, clientName);
        }

        public HttpInterface getHttpClient() {
            return this.httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest httpResponse) {
            // Locks the uploader, not the helper. A reply that arrives while inFlight is not at
            // the maximum is ignored. On a 200 reply, the disk write is left to the handler's
            // thread and the counter is lowered there, not here.
            synchronized (this) {
                if (ClientRecordHelper.this.inFlight.get() == ClientRecordHelper.this.maxInFlight) {
                    if (this.httpClient.getStatusCode() == 200) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString(ClientRecordHelper.WRITE_ACTION_KEY, ClientRecordHelper.WRITE_ACTION_VALUE);
                        msg.setData(data);
                        ClientRecordHelper.this.recordHandler.sendMessage(msg);
                    } else {
                        Logger.e("OM.SQMClientHelper", String.format("Failed to upload SQM client record: HTTP status=%d", this.httpClient.getStatusCode()));
                        if (this.httpClient.getResponseData() != null) {
                            Logger.e("OM.SQMClientHelper", this.httpClient.getResponseData());
                        }
                        // retry a failed upload once
                        if (httpResponse.getRetryCount() < 1) {
                            Logger.i("OM.SQMClientHelper", "Retrying...");
                            httpResponse.incrementRetryCount();
                            this.httpClient.sendHttpRequest(httpResponse);
                        } else {
                            ClientRecordHelper.this.inFlight.getAndDecrement();
                        }
                    }
                }
            }
        }

        public void sendHttpRequest(String url, int method, String body) {
            this.httpClient.sendHttpRequest(url, method, body);
        }
    }
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {
        private ConnectionProgressListener() {
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            onConnectionProgress(event);
        }
    }
    /**
     * Each broadcast carrying the client-ID action starts a new send attempt, for example after
     * the client ID leaves "00000".
     */
    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.fendaTro.OpenMobile.ClientIDReceived")) {
                Logger.i("OM.SQMClientHelper", "Creating SQMClientRecord due to change in clientId");
                ClientRecordHelper.this.sendClientRecord();
            }
        }
    };
    /**
     * The record object is reused for every send. clientRecordText holds the text last built,
     * which is what the handler writes to disk after a successful upload.
     */
    private ClientRecord clientRecord = new ClientRecord();
    private String clientRecordText;
    private Context context;
    private String buildInfo = "";
    private ConnectionProgressListener progressListener;
    /**
     * Falls back to the build info when the stored profile update time is empty.
     */
    private String lastProfileUpdate = "";
    private Handler recordHandler;

    public ClientRecordHelper(Context con) {
        this.context = con;
        // The static handler is replaced by each new instance, while upload callbacks post to
        // their own instance's handler; it is created on the constructing thread's looper.
        handler = this.recordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // Only messages whose data carries the write key with the value "write" cause a
                // disk write; any other message is ignored.
                if (data.getString(WRITE_ACTION_KEY) != null) {
                    Object obj = data.get(WRITE_ACTION_KEY);
                    if (obj != null && obj.equals(ClientRecordHelper.WRITE_ACTION_VALUE)) {
                        // New sends are refused while inFlight is at the maximum, so the stored
                        // text is still the text that was uploaded.
                        SqmDataCollector.getInstance(ClientRecordHelper.this.context).writeSQMRecord(ClientRecordHelper.this.clientRecord, ClientRecordHelper.this.clientRecordText);
                        ClientRecordHelper.this.inFlight.getAndDecrement();
                        Logger.i("OM.SQMClientHelper", "Successfully wrote SQM client record");
                    }
                }
            }
        };
        // Subscribing here means CONNECTED progress events reach onConnectionProgress for as long
        // as this instance stays subscribed.
        this.progressListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, this.progressListener);
        registerClientIdReceiver();
    }

    private String getClientIdTimestamp() {
        return UserPref.getInstance(this.context).getClientIDTimestamp();
    }

    /**
     * Sets the client-ID timestamp just before formatting, so text built after
     * resetClientIDTimestamp carries the new value.
     */
    private String buildRecordText(Context context) {
        this.clientRecord.setAttribute("timestamp", getClientIdTimestamp());
        return this.clientRecord.getFormattedRecord(context);
    }

    private String getCompanyId() {
        return ConfigManager.getInstance(this.context).getCompanyID();
    }

    private String getLocale() {
        return Locale.getDefault().toString();
    }

    private String buildHostDevice() {
        // Manufacturer and model are XML-escaped before insertion.
        return String.format("<manufacturer>%s</manufacturer><model>%s</model>", new Object[]{TextUtil.XmlEscape(Build.MANUFACTURER), TextUtil.XmlEscape(Build.MODEL)});
    }

    private String getInstallId() {
        return DeviceIdentifier.getSecuredDeviceId(this.context);
    }

    /**
     * Adds one networkDirectory element for each parsed directory and returns an empty string when
     * there are none.
     */
    private String buildNetworkDirectories() {
        StringBuilder dirs = new StringBuilder(500);
        ConfigManager cm = ConfigManager.getInstance(this.context);
        for (NetworkDirectoryParser directoryManifest : cm.getDirectoryXmlList()) {
            dirs.append(String.format("<networkDirectory><id>%s</id><version>%s</version></networkDirectory>", new Object[]{directoryManifest.getId(), directoryManifest.getVersion()}));
        }
        return dirs.toString();
    }

    private String getOs() {
        return "Android";
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Falls back to "unknown" when the package info cannot be found.
     */
    private String getAppVersion(Context context) {
        String result = "unknown";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Only the first line of the raw build resource is used. An empty resource gives null from
     * readLine, and a read error is logged while the empty string is kept.
     */
    private String readBuildInfo(Context context) {
        InputStream is = null;
        if (context != null) {
            is = context.getResources().openRawResource(R.raw.build);
        }
        String buildText = "";
        if (is != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                buildText = reader.readLine();
                reader.close();
                is.close();
            } catch (Exception e) {
                Logger.e("OM.SQMClientHelper", e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.e("OM.SQMClientHelper", " build.txt file not found");
        }
        return buildText;
    }

    /**
     * Produces a single component whose ID is the entity name string followed by ".apk", with the
     * app version and the build info as its last update.
     */
    private String buildComponents(String appVersion, String buildInfo) {
        return "<components>" + String.format("<component><id>", new Object[0]) + String.format("%s.apk", new Object[]{this.context.getString(R.string.entity_name)}) + "</id>" + String.format("<version>%s</version><lastUpdated>%s</lastUpdated></component>", new Object[]{appVersion, buildInfo}) + "</components>";
    }

    private String buildProduct(String appVersion, String buildInfo) {
        return String.format("<id>%s</id><version>%s</version><lastUpdated>%s</lastUpdated>", new Object[]{this.context.getString(R.string.entity_name), appVersion, buildInfo});
    }

    private void onConnectionProgress(OMConnectionProgressEvent event) {
        // Progress events other than CONNECTED are ignored.
        if (event.getStatus() == ConnectionState.CONNECTED) {
            sendClientRecord();
        }
    }

    /**
     * Refreshes every attribute from current preferences, configuration and device state before
     * each send. For example, an empty stored profile update time and a build line "b42" give the
     * profile a lastUpdated value of "b42".
     */
    private void populateRecord(Context context) {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        String clientId = prefs.getClientID();
        this.clientRecord.setAttribute("clientId", clientId);
        this.clientRecord.setAttribute("companyId", getCompanyId());
        this.clientRecord.setAttribute("installid", getInstallId());
        this.clientRecord.setAttribute("locale", getLocale());
        this.clientRecord.setAttribute("os", getOs());
        this.clientRecord.setAttribute("osVersion", getOsVersion());
        String appVersion = getAppVersion(context);
        this.buildInfo = readBuildInfo(context);
        this.lastProfileUpdate = ApplicationPrefs.getInstance(context).getLastProfileUpdate();
        Logger.i("OM.SQMClientHelper", "Last updated profile " + this.lastProfileUpdate);
        if (this.lastProfileUpdate.equals("")) {
            this.lastProfileUpdate = this.buildInfo;
        }
        this.clientRecord.setAttribute("product", buildProduct(appVersion, this.buildInfo));
        this.clientRecord.setAttribute("productcomponents", buildComponents(appVersion, this.buildInfo));
        this.clientRecord.setAttribute("profiles", buildProfiles(this.lastProfileUpdate, ConfigManager.getInstance(this.context).getProfileID(), ConfigManager.getInstance(this.context).getProfileVersion()));
        this.clientRecord.setAttribute("networkDirectories", buildNetworkDirectories());
        this.clientRecord.setAttribute("hostDevice", buildHostDevice());
    }

    private void registerClientIdReceiver() {
        Logger.i("OM.SQMClientHelper", "registering for client id intent");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendaTro.OpenMobile.ClientIDReceived");
        LocalBroadcastManager.getInstance(context).registerReceiver(clientIdReceiver, intentFilter);
    }

    /**
     * The id element is left out when the ID is null or empty. For example, ("t", "", "3") gives
     * <profile><version>3</version><lastUpdated>t</lastUpdated></profile>; a null version is
     * written as the text "null".
     */
    String buildProfiles(String lastUpdated, String id, String version) {
        String profiles = "<profile>";
        if (!TextUtil.isNullOrEmpty(id)) {
            profiles = profiles + "<id>" + id + "</id>";
        }
        return profiles + "<version>" + version + "</version><lastUpdated>" + lastUpdated + "</lastUpdated></profile>";
    }

    /**
     * Synchronized on the helper, while the callback and the handler lower the atomic counter
     * without this lock.
     */
    public synchronized void sendClientRecord() {
        if (this.inFlight.get() == this.maxInFlight) {
            Logger.i("OM.SQMClientHelper", "already processing a record");
        } else {
            populateRecord(this.context);
            this.clientRecord.setRecType("client");
            if (SqmFilterManager.getInstance(this.context).isRecordingDisabled(this.clientRecord)) {
                Logger.i("OM.SQMClientHelper", "SQMFilters has turned off recording of " + this.clientRecord.getRecType());
            } else if (!ApplicationPrefs.getInstance(this.context).getClientID().equals("00000")) {
                // The filter is applied before the text is built, so filtered attributes also
                // affect the comparison with the disk copy.
                SqmFilterManager.getInstance(this.context).applyFilter(this.clientRecord);
                this.clientRecordText = buildRecordText(this.context);
                SqmDataCollector settings = SqmDataCollector.getInstance(this.context);
                String oldClientRecord = "";
                boolean exists = settings.fileExists(this.clientRecord);
                if (exists) {
                    oldClientRecord = settings.readFromDisk(this.clientRecord);
                }
                // When the text matches the stored record, the method returns without sending and
                // without touching inFlight.
                if (this.clientRecordText.equals(oldClientRecord)) {
                    Logger.i("OM.SQMClientHelper", "Client record unchanged");
                    return;
                }
                Logger.i("OM.SQMClientHelper", "Creating new client record");
                // When a record already existed, the client-ID timestamp is reset and the text is
                // rebuilt so the upload carries the new timestamp.
                if (exists) {
                    UserPref.getInstance(this.context).resetClientIDTimestamp();
                }
                this.clientRecordText = buildRecordText(this.context);
                String clientUrl = ConfigManager.getInstance(this.context).getSqmClientUrl();
                // A null URL stops the send without raising inFlight, so later calls can still
                // try; an empty URL is still sent.
                if (clientUrl != null) {
                    this.inFlight.getAndIncrement();
                    ClientRecordUploader uploader = new ClientRecordUploader("ExampleSQM");
                    uploader.getHttpClient().setContentType("text/xml");
                    uploader.sendHttpRequest(clientUrl, 1, this.clientRecordText);
                } else {
                    Logger.e("OM.SQMClientHelper", "SQM client URL is null");
                }
                Logger.i(1, "OM.SQMClientHelper", CoreUtil.addEncDelimiter(this.clientRecordText));
            }
        }
    }
}
