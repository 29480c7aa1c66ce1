/*
 * Central singleton that loads every connection-manager policy from the app profile and answers
 * policy queries for the rest of the app. initialize stores the shared static context and the
 * AppEventHandler, initializes each sub-policy, subscribes three event listeners and then
 * broadcasts OMPolicyLoadedEvent; reinit repeats the loading with the stored context and handler.
 * Pre-connect events go to PartnerCMPolicy and, when allowed, on to an OMProceedConnectEvent.
 * Connection-progress events drive SessionLimitController and a local session broadcast. Query
 * methods mostly delegate to a sub-policy and return its answer.
 */
package app.policy;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.NetworkType;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.events3.AppEventHandler;
import app.wifi.WifiNetwork;
import app.profile.CmPolicyLoader;
import app.profile.ConfigManager;
import app.profile.DirectoryInfo;
import app.profile.NonPortalCurationPolicy;
import app.profile.RedirectRule;
import app.profile.StoreInfoParser;
import app.passpoint.policy.PolicyLoader;
import app.passpoint.policy.ProviderConfig;
import app.util.Logger;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyManager {
    /**
     * Static and shared by all calls; set by initialize or setContext, and read by
     * onConnectionProgress and reinit, which need it set first.
     */
    private static Context context;
    private static PolicyManager instance;
    private AmIonPolicy amIonPolicy = new AmIonPolicy();
    private PolicyLoader authPolicy = new PolicyLoader();
    private PartnerCMPolicy connectionPolicy = new PartnerCMPolicy();
    private ConnectionProgressListener connectionProgressListener = new ConnectionProgressListener();
    private CmPolicyLoader logUploadPolicy = new CmPolicyLoader();
    /**
     * These field initialisers read the static context when the singleton is first built. If
     * getInstance runs before initialize or setContext, they receive null; initialize rebuilds
     * them with the stored context.
     */
    private ProbePolicy manufacturerPolicy = new ProbePolicy(context);
    private NonPortalCurationPolicy vicinityPolicy = new NonPortalCurationPolicy(context);
    /**
     * Stays null until initialize; proceedToConnect does nothing while it is null.
     */
    private AppEventHandler preConnectHandler = null;
    private PreConnectListener preConnectListener = new PreConnectListener();
    private PreLoginListener preLoginListener = new PreLoginListener();
    private ProtocolPolicy protocolPolicy = new ProtocolPolicy();
    private GlobalRedirectPolicy redirectPolicy = new GlobalRedirectPolicy();
    private SslPolicy sslPolicy = new SslPolicy();
    /**
     * Keyed by the policy file name the parser reports; a later entry for the same name replaces
     * the earlier one.
     */
    private Map<String, StoreInfo> storeInfos = new HashMap<>();
    private TimeoutPolicy timeoutPolicy = new TimeoutPolicy();

    /**
     * Each of the three listeners drops null events and forwards the rest to the matching outer
     * handler; subscribeEvents registers them.
     */
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {
        private ConnectionProgressListener() {
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                PolicyManager.this.onConnectionProgress(event);
            }
        }
    }

    private class PreConnectListener extends OMEventReceiver<OMPreConnectEvent> {
        private PreConnectListener() {
        }

        @Override
        public void onEvent(OMPreConnectEvent event) {
            if (event != null) {
                PolicyManager.this.onPreConnect(event);
            }
        }
    }

    private class PreLoginListener extends OMEventReceiver<OMPreLoginEvent> {
        private PreLoginListener() {
        }

        @Override
        public void onEvent(OMPreLoginEvent event) {
            if (event != null) {
                PolicyManager.this.onPreLogin(event);
            }
        }
    }

    /**
     * Parts of one store's policy id, read from a policy file by loadPolicyFiles.
     */
    private class StoreInfo {
        private String idInfix;
        private String idPrefix;
        private String idSuffix;

        private StoreInfo(String filePath, String idPrefix, String idSuffix, String idInfix) {
            this.idPrefix = idPrefix;
            this.idSuffix = idSuffix;
            this.idInfix = idInfix;
        }

        /**
         * loadPolicyFiles passes store id, version and usage tag set into prefix, suffix and
         * infix, so storeId "S1", usageTagSet "T" and version "2" give "S1T2".
         */
        private String buildPolicyId() {
            return this.idPrefix + this.idInfix + this.idSuffix;
        }
    }

    private PolicyManager() {
    }

    private void closeStream(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Logger.error("OM.CMPolicyManager", "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Broadcasts OMProceedConnectEvent only when a handler is set and handlePreConnectEvent
     * returns false; a true result suppresses the broadcast.
     */
    private void proceedToConnect(WifiNetwork wifiNetwork, ConnectTrigger connectTrigger) {
        if (this.preConnectHandler != null && !this.preConnectHandler.handlePreConnectEvent(wifiNetwork)) {
            EventCenter.getInstance().broadcast(new OMProceedConnectEvent(wifiNetwork, connectTrigger));
        }
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards; until
     * initialize runs, its event listeners are not subscribed.
     */
    public static PolicyManager getInstance() {
        if (instance == null) {
            instance = new PolicyManager();
        }
        return instance;
    }

    private void onPreConnect(OMPreConnectEvent event) {
        // A true result lets the connect continue at once with the event's own network and
        // trigger; the roaming callback lets PartnerCMPolicy continue through proceedToConnect
        // with the network and trigger it supplies.
        if (this.connectionPolicy.processPreconnectEvent(event, new PartnerCMPolicy.RoamingCallback() {
            @Override
            public void proceedConnect(WifiNetwork wifiNetwork, ConnectTrigger mode) {
                PolicyManager.this.proceedToConnect(wifiNetwork, mode);
            }
        })) {
            proceedToConnect(event.getWifiNetwork(), event.getConnectionMode());
        }
    }

    private void onPreLogin(OMPreLoginEvent event) {
        this.connectionPolicy.processPreloginEvent(event);
    }

    private void loadLogUploadPolicy(Context context) {
        // Looks only in the app profile location, using the loader's cmPolicyTag as the file key.
        this.logUploadPolicy.initialize(ConfigManager.getInstance(context).findConfigFile(new ConfigManager.ConfigLocation[]{ConfigManager.ConfigLocation.AppProfile}, CmPolicyLoader.cmPolicyTag));
    }

    /**
     * Does not clear storeInfos itself; reinit clears it first, while initialize adds to whatever
     * is already there.
     */
    private void loadPolicyFiles(Context context) {
        for (String policyFile : ConfigManager.getInstance(context).getPolicyFilesList()) {
            try {
                // Names from the policy file list are resolved against the profile path; names
                // with no file there are skipped.
                File file = new File(ConfigManager.getProfilePath(), policyFile);
                if (file.exists()) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file);
                        new StoreInfoParser(new StoreInfoParser.StoreInfoListener() {

                            @Override
                            public void addStoreInfo(String filePath, String storeId, String usageTagSet, String version) {
                                storeInfos.put(filePath, new StoreInfo(filePath, storeId, version, usageTagSet));
                            }
                        }, policyFile).readXML(fileInputStream);
                    } catch (Exception e) {
                        // A parse error in one file is logged, and its stream is still closed by
                        // the finally block before the loop moves to the next file.
                        Logger.error("OM.CMPolicyManager", "Exception:", e.getMessage());
                    } finally {
                        closeStream(fileInputStream);
                    }
                }
            } catch (Exception e) {
                // The outer catch keeps a failure on one list entry from aborting the remaining
                // files.
                Logger.error("OM.CMPolicyManager", "Exception :", e.getMessage());
            }
        }
    }

    /**
     * Only two paths reach the local session broadcast at the end: a WiFi connect with status code
     * 17408 whose session limit is already exceeded, and a WiFi disconnect. Every other case
     * returns early.
     */
    private void onConnectionProgress(OMConnectionProgressEvent event) {
        Intent intent;
        switch (event.getStatus()) {
            case CONNECTED:
                Logger.info("OM.CMPolicyManager", "connection type is ", event.getNetworkType());
                if (event.getNetworkType() == NetworkType.WIFI) {
                    WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
                    // A directory with no record counts as not forced auto-connect.
                    DirectoryInfo directoryRecord = ConfigManager.getInstance(context).getDirectoryRecord(wifiNetwork.getDirID());
                    // Session limits are skipped for forced auto-connect directories and exclusive networks
                    boolean forcedAutoConnect = directoryRecord != null && directoryRecord.getForcedAutoConnect();
                    SessionLimitController sessionController = SessionLimitController.getInstance(context);
                    // Example: a GIS network with status 17050, timeouts enabled, no forced
                    // auto-connect and not exclusive starts session control with true and sends no
                    // broadcast. A GIS network with any other code falls through to the 17408
                    // check.
                    if (wifiNetwork.getAccessType() == AuthMethod.GIS && event.getStatusCode() == 17050) {
                        if (sessionController.isTimeoutEnabled() && !forcedAutoConnect && !wifiNetwork.isExclusive()) {
                            Logger.info("OM.CMPolicyManager", "Starting wifi session control");
                            sessionController.startControl(this.preConnectHandler.getWifiSessionLimitHandler(), true);
                            return;
                        }
                        Logger.info("OM.CMPolicyManager", "Session limits is not applied");
                        return;
                    }
                    if (event.getStatusCode() == 17408) {
                        if (sessionController.isTimeoutEnabled() && !forcedAutoConnect && !wifiNetwork.isExclusive()) {
                            // When the limit is already used up, the controller disconnects and
                            // the session intent goes out; otherwise control restarts with false
                            // for the remaining time.
                            if (sessionController.isSessionLimitExceed()) {
                                Logger.info("OM.CMPolicyManager", "Session Limit already exceeded, disconnecting from the network");
                                sessionController.handleDisconnect();
                                intent = new Intent("com.fendaTro.OpenMobile.intent.Session");
                                break;
                            }
                            Logger.info("OM.CMPolicyManager", "Starting wifi session control for remeaning time");
                            sessionController.startControl(this.preConnectHandler.getWifiSessionLimitHandler(), false);
                            return;
                        }
                        Logger.info("OM.CMPolicyManager", "Session limits is not applied");
                        return;
                    }
                }
                return;
            case DISCONNECTED:
                if (event.getNetworkType() == NetworkType.WIFI) {
                    Logger.info("OM.CMPolicyManager", "network disconnected");
                    // Any pending session alert is cancelled before the session intent is
                    // broadcast.
                    SessionLimitController.getInstance(context).cancelAlert();
                    intent = new Intent("com.fendaTro.OpenMobile.intent.Session");
                    break;
                }
                return;
            default:
                return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void subscribeEvents() {
        // Removing the listeners first means a second initialize leaves each one subscribed once
        // instead of adding another subscription.
        unsubscribeEvents();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, this.connectionProgressListener);
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, this.preConnectListener);
        EventCenter.getInstance().subscribe(OMPreLoginEvent.class, this.preLoginListener);
    }

    private void unsubscribeEvents() {
        EventCenter.getInstance().unsubscribe(this.connectionProgressListener);
        EventCenter.getInstance().unsubscribe(this.preConnectListener);
        EventCenter.getInstance().unsubscribe(this.preLoginListener);
    }

    public List<ProviderConfig> getAuthServices(String ssid) {
        return this.authPolicy.getAuthServices(ssid);
    }

    public List<Integer> getLogUploadPolicyErrors() {
        return this.logUploadPolicy.getCommonErrors();
    }

    public double getNonPortalCurationVicinity() {
        return this.vicinityPolicy.getVicinityDistance();
    }

    /**
     * Concatenates one "&policyid=" pair per store whose id is non-empty, in HashMap iteration
     * order, which is unspecified; with no stores the result is an empty string. Example: ids
     * "S1T2" and "" give "&policyid=S1T2".
     */
    public String getPolicyIds() {
        StringBuilder sb = new StringBuilder();
        Map<String, StoreInfo> map = this.storeInfos;
        if (map != null) {
            for (StoreInfo storeInfo : map.values()) {
                String policyId = storeInfo.buildPolicyId();
                if (policyId.length() > 0) {
                    sb.append("&policyid=");
                    sb.append(policyId);
                }
            }
        }
        Logger.info("OM.CMPolicyManager", "Returning policyids= " + sb.toString());
        return sb.toString();
    }

    public List<ProbePolicy.Manufacturer> getProbeExcludedManufacturers() {
        return this.manufacturerPolicy.getProbeExcludedManufacturers();
    }

    public String[] getTLSProtocols(String ssid) {
        return this.protocolPolicy.getTLSProtocols(ssid);
    }

    public TimeoutPolicy.Timeout getTimeout(String ssid, TimeoutPolicy.TimeoutType timeoutType) {
        return this.timeoutPolicy.getTimeout(ssid, timeoutType);
    }

    public void initialize(Context context, AppEventHandler appEventHandler) {
        // The static context is stored before anything else so that later steps and event handlers
        // can read it.
        PolicyManager.context = context;
        this.preConnectHandler = appEventHandler;
        this.connectionPolicy.initialize(context, appEventHandler);
        this.timeoutPolicy.initialize(context);
        this.protocolPolicy.initialize(context);
        this.redirectPolicy.initialize(context);
        this.sslPolicy.initialize(context);
        this.authPolicy.initialize(context);
        this.amIonPolicy.initialize(context);
        this.manufacturerPolicy = new ProbePolicy(context);
        this.vicinityPolicy = new NonPortalCurationPolicy(context);
        // These initialize calls must follow the rebuild above, or the fresh objects would stay
        // unloaded.
        this.manufacturerPolicy.initialize();
        this.vicinityPolicy.initialize();
        loadLogUploadPolicy(context);
        subscribeEvents();
        loadPolicyFiles(PolicyManager.context);
        // Broadcast last, once every policy and the store infos are loaded, so receivers can query
        // any of them.
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    public boolean isAmIonRequired(String ssid, int errorCode) {
        return this.amIonPolicy.isAmIonRequired(ssid, errorCode);
    }

    /**
     * The first rule of the requested type decides; no rules for the SSID, or no rule of that
     * type, gives false.
     */
    public boolean isAutoRedirectEnabled(String ssid, GlobalRedirectPolicy.RedirectType redirectType) {
        List<RedirectRule> autoRedirectConfig = this.redirectPolicy.getAutoRedirectConfig(ssid);
        if (autoRedirectConfig != null) {
            for (RedirectRule rule : autoRedirectConfig) {
                if (rule.getType() == redirectType) {
                    return rule.getIsEnabled();
                }
            }
        }
        return false;
    }

    public boolean isRoaming(WifiNetwork wifiNetwork) {
        return this.connectionPolicy.isRoaming(wifiNetwork);
    }

    /**
     * Relies on the context and preConnectHandler from an earlier initialize. Unlike initialize,
     * it clears storeInfos before reloading, reuses the existing probe and vicinity objects and
     * does not resubscribe the listeners.
     */
    public void reinit() {
        this.connectionPolicy.initialize(context, this.preConnectHandler);
        this.storeInfos.clear();
        loadPolicyFiles(context);
        this.protocolPolicy.initialize(context);
        this.timeoutPolicy.initialize(context);
        this.redirectPolicy.initialize(context);
        this.sslPolicy.initialize(context);
        this.authPolicy.initialize(context);
        this.amIonPolicy.initialize(context);
        this.manufacturerPolicy.initialize();
        this.vicinityPolicy.initialize();
        loadLogUploadPolicy(context);
        SessionLimitController sessionController = SessionLimitController.getInstance(context);
        // If the reloaded policy turned timeouts off while session control is running, the alert
        // is cancelled and the session intent broadcast.
        if (!sessionController.isTimeoutEnabled() && sessionController.isSessionControlRunning()) {
            sessionController.cancelAlert();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fendaTro.OpenMobile.intent.Session"));
        }
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    /**
     * Only replaces the stored context; nothing is reloaded until initialize or reinit runs.
     */
    public void setContext(Context context) {
        PolicyManager.context = context;
    }

    /**
     * Returns the shouldIgnore value of the first SSL rule for the SSID with the given error type,
     * or false when none matches.
     */
    public boolean shouldProcessError(String ssid, SslPolicy.SslErrorType sslErrorType) {
        List<SslPolicy.SslErrorRule> sslConfig = this.sslPolicy.getSslConfig(ssid);
        if (sslConfig != null) {
            for (SslPolicy.SslErrorRule rule : sslConfig) {
                if (rule.getErrorType() == sslErrorType) {
                    return rule.shouldIgnore();
                }
            }
        }
        return false;
    }
}
