/*
 * Runs Wifi and mobile-data connection sessions as a single event-driven state machine. Callers
 * and event-bus listeners hand requests to a Handler on the machine's looper, which runs the
 * pre-connect handshake, queues or starts connections, and posts StateMachineEvents whose
 * transitions are declared in initializeTransitionTable. Before each transition, onEvent
 * dispatches on the exact event class to a handle* method that fills the event with credentials,
 * policy values or accumulator data and returns whether the machine should proceed. Shared state
 * includes the static connectingNetwork, connectMode, the single pending request and the active
 * diagnostic accumulator, and many methods that read or change them synchronize on the manager.
 * getInstance must run first, and only a successful provisioning callback finishes Wifi setup and
 * loads configuration such as the AmIOn list and ISEEL keys.
 */
package app.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.ConnectivityState;
import app.connect.model.WifiFailureReason;
import app.core.DimenIds;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.SessionEvent;
import app.net.mds.MdsNetwork;
import app.net.mds.MdsUtil;
import app.net.probe.AmIOnChecker;
import app.network.result.AuthServicesEvent;
import app.network.result.BaseNetworkEvent;
import app.network.result.CaptivePortalEvent;
import app.network.result.CredentialsResult;
import app.network.result.CredentialsAmIOnResultEvent;
import app.network.result.DhcpResult;
import app.network.result.DisableNetworkEvent;
import app.network.result.FailureResult;
import app.network.result.LogOutEvent2;
import app.network.result.LoginDataEvent;
import app.network.result.LoginResultEvent;
import app.network.result.PortalUrlEvent;
import app.network.result.PreAuthResultEvent;
import app.network2.NetworkService;
import app.oaa.OpenAccessAuthenticator;
import app.oaa.storage.OaaUtils;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.policy.GlobalRedirectPolicy;
import app.policy.PolicyManager;
import app.policy.SessionLimitController;
import app.policy.TimeoutPolicy;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.ConnectionHistoryRecorder;
import app.profile.UserPref;
import app.profile.DsPrefs;
import app.profile.IpassNetworkCache;
import app.profile.WifiNetworkRecord;
import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;
import app.usage.UsageHelper;
import app.util.DeviceIdentifier;
import app.util.DozeUtil;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;
import app.util.TimeUtil;
import app.util.WebProbeInfo;
import app.wifi.DhcpInfoSnapshot;
import app.network.NetworkConnection;
import app.wifi.PasspointEntry;
import app.wifi.WifiNetwork;
import app.wifi.WifiScanInfo;
import app.wifi.WifiStateMachine;
import app.wifi.payload.WifiPayload;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.CaptchaAuthController;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.auth.ixvirio.DSRegistrar;
import com.sollevel.auth.ixvirio.NetworkTermsAcceptor;
import com.sollevel.auth.fhis.db.WifiIdentity;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForAppForegroundEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.AmIOnTestState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.FinalState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.ServiceWaitState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForAppForegroundState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.OsUtil;
import com.sollevel.statemachine.ExitState;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachineEvent;

import sdk.usage.tracking.PreferenceProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Wifi link-notification, provisioning and suggestion-change callbacks itself, so
 * WifiStateMachine and ProvisionEventReceiver call straight back into the manager. Each callback
 * is either forwarded to connectionHandler as a message or handled inline on the caller's thread.
 */
public class ConnectionManager extends com.sollevel.statemachine.StateMachine implements
        WifiStateMachine.WifiNotificationListener, ProvisionEventReceiver.ProvisionCallback,
        WifiStateMachine.SuggestionChangeListener {
    /**
     * Log tag, also passed as both string arguments of the base state machine constructor.
     */
    private static final String TAG = "OM.ConnectionManagerSM";

    /**
     * Created in initialize() with this manager as its notification listener, but its own
     * initialize(context, ...) call is deferred to the first successful provisioning callback, and
     * repeated after a resume.
     */
    private WifiStateMachine wifiManager;

    /**
     * Last fix taken from an OMLocationEvent. It is cleared when a new link starts connecting,
     * when an OS-initiated connection is adopted and when a Wifi disconnect finishes, so
     * getLocation() returns null until a fix for the current connection arrives.
     */
    private Location lastLocation;

    /**
     * Seeded from SessionIdManager in initialize() and replaced only by getEAPSessionID() and
     * incrementBaseSessionId(); unlike getCurrentSessionId(), it is a cached value and not read
     * from SessionIdManager on each call.
     */
    private String baseSessionId;

    // Receiver for provisioning callbacks
    private ProvisionEventReceiver appVisibilityMonitor;

    // iseel subscriber key
    private String iseelPublicKey;

    /**
     * The three ISEEL values start as empty strings in the constructor, are reloaded from
     * ConfigManager on every successful provisioning callback, and are copied into each LoginEvent
     * by handleLogin.
     */
    private String iseelAlgorithm;

    private String iseelKeyVersion;

    /**
     * Created only when provisioning completes while the manager is not suspended; onSuspendState
     * unregisters and nulls it, so it can be null at any time.
     */
    private NetLocationHelper netLocationHelper;

    /**
     * Optional; notifyConnectionSwitch does nothing while it is null.
     */
    private ConnectionSwitchListener connectionSwitchListener;

    /**
     * Optional QoE strategy set by registerQoEHandler; while it is null both QoE checks return
     * QoeResult.NONE and getSpeedTestMode returns SpeedTestMode.NONE.
     */
    private QoeChecker qoeChecker;

    /**
     * Empty until the first successful provisioning callback replaces it with ConfigManager's
     * list. handleLogin passes this cached list, while handlePreAmIon and handleWalledGarden query
     * ConfigManager afresh each time.
     */
    private ArrayList<WebProbeInfo> amIOnList;

    /**
     * Refreshed on each provisioning callback; updateWifiScanLock holds the Wifi scan lock while
     * it is true and releases it while it is false.
     */
    private boolean forceAutoConnectDir;

    /**
     * Armed by handleIpAcquired when a POI mark matches, or copied from a pending request;
     * broadcastPoiUpdateEvent consumes it once, and handleWifiDisconnected clears it.
     */
    private boolean geofenceNeeded;

    /**
     * Bound to the state machine's looper in initialize(). Message codes used in this class are 4
     * for a Wifi link event, 5 for a pre-connect request, 6 for a proceed-connect request and 7
     * for an auth result; empty message 2 is also sent by handleOMLogin.
     */
    private ConnectionHandler connectionHandler;

    /**
     * Replaced on each pre-connect request (message 5), built from the network's SMC credential
     * when one is present, so later credential lookups follow the most recent request.
     */
    private CredentialsProvider credentialsManager;

    // for any interested class to be notified about the outcome of the suggestion request
    private SuggestionChangeListener suggestionChangeListener;

    /**
     * True from the constructor when the stored activation state is 3, or after onSuspendState.
     * While true, the ignore-connect, login and authenticator listeners are not subscribed.
     */
    private boolean suspended = false;

    /**
     * True from the handling of a pre-connect message until startConnection posts the request, an
     * ignore event arrives or an attempt is cancelled; IgnoreConnectListener reads it to decide
     * how to reject.
     */
    private boolean preConnectPhase = false;

    // used for queueing connection requests
    private PendingConnectionRequest pendingRequest;

    /**
     * Diagnostic accumulator helper singleton. Its active AccumulatorGroup is attached to most
     * posted events and collects status leaves such as connectionStatus and connectionStatusCode.
     */
    private ConnectionAccumulatorHelper accumulatorManager;

    /**
     * ExitState used as the source state of the first four entries in initializeTransitionTable.
     */
    private ExitState startState;

    /**
     * This and every other state field below are assigned only in createStates() and then compared
     * by identity in the is*() predicates, getConnectMode() and the handlers, so replacing one
     * elsewhere would break those checks.
     */
    private IdleState idleState;

    private ConnectingState connectingState;

    private ConnectionFailedState connectionFailedState;

    private IPAcquiredState ipAcquiredState;

    private AmIOnTestState testAmIOnState;

    /**
     * Captured from the PortalUrlEvent payload in handleTestAmIOnEvent. It supplies the in-flight
     * API URLs in handleLogin and handleLogoutRequest and the captcha flag in
     * handleWaitForThemisStatus, and each of those skips its step while it is null.
     */
    private ProviderConfig authService;

    // Passpoint configurations keyed by FQDN
    private HashMap<String, PasspointEntry> passpointNetworks = new HashMap<String, PasspointEntry>();

    /**
     * Reset on every TestAmIOnEvent, so getWifiConnectedTime reports when the last AmIOn test
     * began; before the first test it holds the construction time.
     */
    private Date wifiConnectedTime = new Date();

    private WifiTransportRequestState wifiTransportState;

    private AmIOnFailedState amIOnFailedState;

    private PreAuthState preAuthState;

    private ThemisProbingState themisProbeState;

    private LoggingInState loggingInState;

    private LoginSuccessState loggedInState;

    private QoECheckState qoeCheckState;

    private WifiConnectedState wifiConnectedState;

    private WifiDisconnectingState disconnectingState;

    private WalledGardenState walledGardenState;

    private LinkLocalState linkLocalState;

    private LoggingOutState loggingOutState;

    private PreAmIonState preAmIonState;

    private HumanVerifyState captchaState;

    private ServiceWaitState serviceWaitState;

    private NetworkRequestBlockedState networkSuspendedState;

    private LoginFailedState loginFailedState;

    private WifiDisconnectedState disconnectDoneState;

    private MdsDisconnectedState mdsDisconnectingState;

    private FinalState finalState;

    private LogoutDoneState logoutCompleteState;

    private MdsConnectedState mdsConnectedState;

    private WaitForThemisStatusState themisStatusState;

    private WaitForAppForegroundState wifiForegroundWaitState;

    /**
     * Guarded by the static lock. A new Timer is created for each mark because cancelPoiTimer
     * cancels and discards the old one, and a cancelled java.util.Timer cannot schedule further
     * tasks.
     */
    private Timer poiTimer;

    /**
     * Lets startPoiTimer tell a scheduled, not-yet-run task from one that has already fired.
     */
    private PoiResetTask poiResetTask;

    /**
     * Created lazily by the synchronized getInstance; there is at most one manager per process.
     */
    private static ConnectionManager instance;

    /**
     * Static, so shared by every caller of the single instance. It is written by proceedConnect,
     * startConnection, handleConnectRequest, handleLinkConnecting and updateConnectingNetwork, and
     * read by cancel events and toString.
     */
    private static WifiNetwork connectingNetwork;

    /**
     * Created in initialize(); the source of the current session id, client id and encoded counter
     * used by the session and dialer getters.
     */
    private SessionIdManager sessionIdManager;

    /**
     * Gate for the one-time Wifi setup in onProvisionCallback; onResumeState clears it, so the
     * next successful provisioning callback repeats that setup.
     */
    private boolean initialized = false;

    /**
     * Static monitor for the two POI timer fields only; the rest of the manager synchronizes on
     * the instance itself.
     */
    private static final Object lock = new Object();

    // Listeners
    private AppVisibilityListener appVisibilityListener;

    private ProceedConnectListener proceedConnectListener;

    private IgnoreConnectListener ignoreConnectListener;

    private AuthEventListener authenticatorListener;

    private ConnectivityListener connectivityListener;

    private LocationEventListener locationListener;

    private LoginEventListener loginListener;

    /**
     * Raw trigger of the current session. getConnectMode() overrides it while idle or probing, so
     * other code should read it through that method.
     */
    private ConnectTrigger connectMode;

    /**
     * Set when an auto connection to an identified network drops with strong signal. PoiResetTask
     * clears it after 60 s, and handleIpAcquired consumes it on the next IP.
     */
    private PoiMark poiMark;

    /**
     * Like netLocationHelper, created only on an unsuspended provisioning and dropped by
     * onSuspendState, so it can be null.
     */
    private LazySsidManager lazySsidManager;

    /**
     * Held for the manager's lifetime and used for every preference, service and system lookup.
     */
    private final Context context;

    /**
     * Singleton constructed only through getInstance; states and connectionHandler don't exist yet, so
     * nothing here may post events or touch the state machine.
     */
    private ConnectionManager(Context context) {
        // No states or handler exist yet at this point, so only plain fields and listener objects
        // are prepared; subscriptions happen later in initialize().
        super(context, TAG, TAG);
        this.context = context;
        pendingRequest = null;
        initialized = false;
        amIOnList = new ArrayList<>();
        forceAutoConnectDir = false;
        iseelPublicKey = "";
        iseelKeyVersion = "";
        iseelAlgorithm = "";
        connectMode = ConnectTrigger.UNINITIALIZED;
        poiMark = null;
        // Fetched here so the listeners and event handlers can use the accumulator helper before
        // any event is posted.
        accumulatorManager = ConnectionAccumulatorHelper.getInstance(context);
        appVisibilityListener = new AppVisibilityListener();
        proceedConnectListener = new ProceedConnectListener();
        ignoreConnectListener = new IgnoreConnectListener();
        authenticatorListener = new AuthEventListener();
        connectivityListener = new ConnectivityListener();
        locationListener = new LocationEventListener();
        loginListener = new LoginEventListener();
        // Activation state 3 starts the manager suspended. initialize() then skips the ignore,
        // login and authenticator subscriptions, and onProvisionCallback skips the lazy SSID and
        // location helpers.
        if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 3) {
            suspended = true;
        }
        Logger.info(TAG, String.format("constructor %d", hashCode()));
    }

    // Receiver for location event callback
    private class LocationEventListener extends OMEventReceiver<OMLocationEvent> {
        /**
         * Rebuilds lastLocation from the event's string coordinates with an empty provider name
         * and the event's fix time.
         */
        @Override
        public void onEvent(OMLocationEvent event) {
            // Both coordinates are trimmed and parsed with Double.parseDouble; a non-numeric value
            // throws NumberFormatException, which the catch only logs.
            try {
                if (event != null) {
                    final String lat = event.getLat();
                    final String lng = event.getLong();
                    if (!TextUtil.isNullOrEmpty(lat) && !TextUtil.isNullOrEmpty(lng)) {
                        lastLocation = new Location("");
                        lastLocation.setLatitude(Double.parseDouble(event.getLat().trim()));
                        lastLocation.setLongitude(Double.parseDouble(event.getLong().trim()));
                        lastLocation.setTime(event.getLastLocationTime());
                    } else {
                        Logger.error(TAG, "Invalid location! Latlng null.");
                    }
                } else {
                    Logger.error(TAG, "Event null!!!");
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
    }

    // Forwards GIS auth notifications when no themis probe is running
    private class AuthEventListener extends OMEventReceiver<OMAuthenticatorEvent> {
        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            // onAuthNotification then posts message 7 for every code except 17100 and 17505, which
            // reach the handler through handleConnectionFailed instead.
            AuthNotification authNotification = event.getAuthNotification();
            if (!isThemisProbeInProgress()) {
                if (authNotification instanceof GisAuthNotification) {
                    onAuthNotification(authNotification);
                }
            }
        }
    }

    /**
     * Login requests act only while the machine is in wifiConnectedState and the event carries a
     * network; all other cases are dropped by handleOMLogin.
     */
    private class LoginEventListener extends OMEventReceiver<OMLoginEvent> {
        @Override
        public void onEvent(OMLoginEvent event) {
            // Locks this listener object rather than the manager, so it only serializes concurrent
            // login events with each other.
            synchronized (this) {
                handleOMLogin(event);
            }
        }
    }

    // Ignores a connect request during the pre-connect phase or a login request while logging in
    private class IgnoreConnectListener extends OMEventReceiver<OMIgnoreConnectEvent> {
        @Override
        public void onEvent(OMIgnoreConnectEvent event) {
            // Locks this listener object, serializing ignore events with each other but not with
            // the manager's own synchronized methods.
            synchronized (this) {
                WifiNetwork network = event.getNetwork();
                // The pre-connect check comes first: during that phase no ConnectRequestEvent has
                // been posted for this request, so clearing the flag is enough. Outside it, a
                // request that arrives while logging in cancels the attempt through a
                // CancelConnectionEvent.
                if (ConnectionManager.this.isPreConnectPhase()) {
                    Logger.info(TAG, "ignoring connect request for network: " + network.ssid);
                    setPreConnectPhase(false);
                } else if (ConnectionManager.this.isLoggingIn()) {
                    Logger.info(TAG, "ignoring login request for network: " + network.ssid);
                    connectionAttemptRejected();
                }
            }
        }
    }

    /**
     * Receives proceed events both from the pre-connect handshake and from
     * initiatePendingConnection's replay of a queued request.
     */
    private class ProceedConnectListener extends OMEventReceiver<OMProceedConnectEvent> {
        @Override
        public void onEvent(OMProceedConnectEvent event) {
            synchronized (this) {
                // Hands the request to message 6 so proceedConnect runs on the state machine's
                // looper rather than on the broadcaster's thread.
                Message msg = Message.obtain(connectionHandler, 6, new ConnectRequest(event.getWifiNetwork(),
                        event.getConnectionMode()));
                connectionHandler.sendMessage(msg);
            }
        }
    }

    private class AppVisibilityListener extends OMEventReceiver<AppVisibilityEvent> {
        /**
         * Starts false, so the first foreground event always counts as a transition; with
         * backgroundSince still 0 the gap equals elapsed time since boot, which passes the 10 s
         * check once the device has been up that long.
         */
        boolean wasForeground = false;

        /**
         * Elapsed-realtime timestamp of the last move to background, or 0 while in the foreground.
         */
        long backgroundSince = 0;

        @Override
        public void onEvent(AppVisibilityEvent event) {
            boolean isForeground = event.isInForeground();
            Logger.info(TAG, String.format("Current:%s Previous:%s", isForeground ? "foreground"
                    : "background", !wasForeground ? "background" : "foreground"));

            // Repeated events with the same visibility are ignored, so only real transitions read
            // or reset backgroundSince.
            if (wasForeground != isForeground) {
                wasForeground = isForeground;
                long now = SystemClock.elapsedRealtime();
                if (isForeground) {
                    long since = backgroundSince;
                    backgroundSince = 0;
                    // Example: backgrounded at elapsed 120000 ms and foregrounded at 135000 ms
                    // gives 15000 >= 10000, so connectivity is retested; returning at 125000 ms
                    // gives 5000 and nothing runs.
                    if (now - since >= 10000) {
                        testConnectivity();
                    }
                } else {
                    backgroundSince = now;
                }
            }
        }
    }


    private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            // Only OS-sourced events count; connectivity events from other sources are ignored
            // here.
            if (event != null && event.getSource() == OMConnectivityEvent.ConnectivitySource.OS) {
                Logger.info(TAG, "received OS connectivity change event");
                String networkType = event.getNetworkType();
                ConnectivityState state = event.getConnectionState();
                // A connected or online mobile type posts MdsConnectedEvent. Every other
                // combination, including a connected Wifi type, goes to handleOsDisconnect, which
                // only refreshes traffic stats for Wifi types and posts MdsDisconnectedEvent for
                // mobile types.
                if (isConnectedState(state) && NetworkUtil.isMobileType(networkType)) {
                    handleMdsConnected(networkType);
                } else {
                    handleOsDisconnect(networkType);
                }
            }
        }
    }// class ConnectivityListener

    /**
     * This function will send connection events to all interested receivers on the main thread.
     *
     * @param connState
     *            is the new expected connection state.
     * @param network
     *            is the Network object relevant to the connection event
     * @param extra
     *            is any additional data relevant to the connection event.
     */
    private void broadcastConnection(ConnectionState connState, NetworkConnection network,
            Object extra) {
        // Error code 0 marks a non-error connection event.
        broadcastConnectionEvent(connState, network, 0, extra);
    }

    private void broadcastConnectionEvent(ConnectionState connState, NetworkConnection network,
            int errCode, Object extra) {
        // Snapshots the connect mode, active accumulator and both session ids at broadcast time;
        // getConnectMode() takes the manager's lock, so this can wait while another thread holds
        // it.
        OMConnectionEvent connEvent = new OMConnectionEvent(connState, network, getConnectMode(),
                errCode, accumulatorManager.getActiveAccumulator(), getCurrentSessionId(),
                getBaseSessionId(), extra);
        // Delivered on the main thread, whereas the Themis probe, record-connection and POI update
        // events use broadcast().
        EventCenter.getInstance().broadcastOnMainThread(connEvent);
    }

    private void broadcastThemisProbe(ConnectionState connState, WifiNetwork network) {
        // Probe events always carry THEMIS_PROBE as their trigger, whatever connectMode holds.
        ThemisProbeEvent probeEvent = new ThemisProbeEvent(connState, network, ConnectTrigger.THEMIS_PROBE);
        EventCenter.getInstance().broadcast(probeEvent);
    }


    public void broadcastPoiUpdateEvent(WifiNetwork network) {
        // One-shot: at most one POI update is broadcast per armed flag, which is then cleared;
        // with the flag false the call does nothing.
        if (geofenceNeeded) {
            Logger.info(TAG, "Creating geofence for ", network.getSSID());
            OMPoiUpdateEvent updateEvent = new OMPoiUpdateEvent(network);
            EventCenter.getInstance().broadcast(updateEvent);
            geofenceNeeded = false;
        }
    }

    /**
     * Sends a RECORD_CONNECTION event to all interested receivers.
     */
    private void broadcastRecordConnection(WifiNetwork network, SwitchAction action, Object extra) {
        OMRecordConnectionEvent rcEvent = new OMRecordConnectionEvent(network, action, extra);
        EventCenter.getInstance().broadcast(rcEvent);
    }

    /**
     * Restarts the AmIOn flow on the active network.
     */
    private boolean startRetry(ConnectTrigger mode) {
        Logger.info(TAG, "retry connection, mode=", mode);
        // A retry needs an active network from NetworkService; without one, log level 2 turns the
        // failure into a NullPointerException, and any other level returns false.
        WifiNetwork network = getActiveNetwork();
        if (network == null) {
            if (Logger.getLogLevel() == 2) {
                throw new NullPointerException(
                        "Cannot retry connection as Active network is null");
            }
            return false;
        }

        // A retry counts as a new attempt in ConnectionLog and is announced as RE_LOGIN, with 100
        // passed as the event's extra.
        ConnectionLog.incrementCounter();
        broadcastConnection(ConnectionState.RE_LOGIN, network, 100);
        // Drops the previous Authentication sub-accumulator so the retried flow records fresh
        // authentication data.
        accumulatorManager.getActiveAccumulator().removeAccumulator("Authentication");

        AccumulatorGroup connAccum = accumulatorManager
                .getAccumulator(ConnectionAccumulatorHelper.ConnectionRequestType.AMION_RETRY);
        // Order matters: auth-record iteration is rewound and the session id advanced from the
        // current record before setConnectionInfo captures getCurrentSessionId(), so the snapshot
        // holds the retry's id.
        network.resetAuthRecordIteration();

        incrementSessionId(network.getCurrentAuthRecord());

        ConnectionAccumulatorHelper.getInstance(context).setConnectionInfo(network, mode, context,
                connAccum, getCurrentSessionId());

        // Sessions that began outside the app (OS_CONN) or with no trigger also get the session id
        // stamped into their connectionFlow sub-accumulator.
        if (mode == ConnectTrigger.OS_CONN || mode == ConnectTrigger.UNINITIALIZED) {
            AccumulatorGroup flowAccum = connAccum
                    .getAccumulator("connectionFlow");
            ConnectionAccumulatorHelper.getInstance(context).addSessionId(connAccum, flowAccum,
                    getCurrentSessionId());
        }


        // PreAmIonEvent has transitions into preAmIonState from the walled-garden, AmIOn-failed,
        // login-failed, connected, suspended and service-wait states, so the AmIOn flow restarts
        // from any of them.
        PreAmIonEvent amIOnEvent = new PreAmIonEvent(mode, network, true);
        amIOnEvent.setAccumulator(connAccum);
        super.postEvent(amIOnEvent);
        return true;
    }

    private void setPreConnectPhase(boolean preConnectPhase) {
        this.preConnectPhase = preConnectPhase;
    }

    /**
     * Stores the request info in cache. Triggers a disconnect if a connection is active, then
     * records this connection request.
     */
    private void proceedConnect(ConnectTrigger mode, WifiNetwork net) {
        // Holds the manager lock so the state checks and the queue-or-start decision see one
        // consistent state.
        synchronized (ConnectionManager.this) {
            // Order of checks: a settled or half-settled session is torn down with DEMOTE and the
            // request is queued; a Themis probe is aborted; an attempt in progress is cancelled; a
            // disconnect already underway just gets the queued request; only the remaining states
            // start at once. Queued requests come back through initiatePendingConnection.
            if (isWifiConnected() || isWifiRequiresLogin() || isAmIOnFailed()
                    || isLoginFailedState()) {
                boolean sameNetwork = shouldQueueConnection(net, mode);
                this.queuePendingConnection(mode, net, sameNetwork);
                // initiating a disconnect for now and record another connect request when we
                // are disconnected.
                switchNetwork(SwitchAction.DEMOTE);
            } else if (getCurrentState() == this.themisProbeState) {
                //interrupting themis probing for an user connect request
                this.themisProbeState.shouldDisconnect(false);

                // The probe is told not to disconnect itself, its configuration is removed or
                // disabled, and AbortThemisProbeEvent is posted with 1000L as the delay argument;
                // that event's transition returns the machine to idleState.
                this.wifiManager.removeNetworkConfigOrDisable(this.themisProbeState.getProbingNetwork());
                this.queuePendingConnection(mode, net, false);
                this.themisProbeState.setAbortingThemisProbe();
                super.postEvent(new AbortThemisProbeEvent(), 1000L);
            } else if (isWifiConnecting()) {
                // Queues first so the request survives the cancel that follows.
                boolean sameNetwork = shouldQueueConnection(net, mode);
                this.queuePendingConnection(mode, net, sameNetwork);
                // cancel the connection attempt in progress
                connectionAttemptRejected();
            } else if (isWifiDisconnecting()) {
                // No new teardown is started because one is already running; the request waits in
                // the queue.
                boolean sameNetwork = shouldQueueConnection(net, mode);
                this.queuePendingConnection(mode, net, sameNetwork);
            } else {
                Logger.info(TAG, "preconnect Success, initiating connection to network:",
                        net.ssid);
                // Starting directly discards any older queued request, since this one supersedes
                // it.
                this.pendingRequest = null;
                connectingNetwork = net;
                startConnection(net, mode);
            }
        }// sync block
    }

    private void startPoiTimer() {
        // Rescheduling is skipped while a task is scheduled but not yet run, so repeated marks
        // keep the original deadline. Otherwise the old timer is cancelled and a new task is
        // scheduled for 60000 ms, which is 60 s.
        if (poiResetTask == null || !poiResetTask.isPoiMarkActive()) {
            cancelPoiTimer();
            synchronized (lock) {
                poiTimer = new Timer();
                poiResetTask = new PoiResetTask();
                poiTimer.schedule(poiResetTask, 60000);
            }
        }
    }

    void cancelPoiTimer() {
        // purge() removes cancelled tasks from the timer's queue; nulling both fields lets
        // startPoiTimer schedule again.
        synchronized (lock) {
            if (poiTimer != null) {
                poiResetTask = null;
                poiTimer.cancel();
                poiTimer.purge();
                poiTimer = null;
            }
        }
    }

    /**
     * Clears the POI mark when 60 s pass without an IP being acquired.
     */
    private class PoiResetTask extends TimerTask {
        private boolean poiMarkActive = true;

        private boolean isPoiMarkActive() {
            return poiMarkActive;
        }

        /**
         * Runs on the Timer's own thread and writes poiMark without taking the manager's lock.
         */
        @Override
        public void run() {
            Logger.info(TAG, "Reset Wifi POI mark flag");
            poiMark = null;
            poiMarkActive = false;
        }
    }

    /**
     * Immutable record of the SSID whose dropped connection may produce a POI; handleIpAcquired
     * compares it with the next network that gets an IP.
     */
    private class PoiMark {
        private final boolean markForPoi;

        private final String ssid;

        private PoiMark(final boolean markForPoi, final String ssid) {
            this.markForPoi = markForPoi;
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }

        public boolean shouldMarkConnectionForPoi() {
            return markForPoi;
        }
    }

    /**
     * Holds at most one request: a later call overwrites an earlier one, and sameNetwork is the
     * value computed by shouldQueueConnection.
     */
    private void queuePendingConnection(ConnectTrigger mode, WifiNetwork net,
            boolean sameNetwork) {
        Logger.info(TAG, "Active connection exists, Adding ", net.ssid,
                " to the pending queue");
        this.pendingRequest = new PendingConnectionRequest(net, mode, sameNetwork);
    }

    public void connectionAttemptRejected() {
        cancelConnectionAttempt(false);
    }

    /**
     * Post a CANCEL_CONNECTION attempt event if we are in any of the connecting states.
     *
     * @param suspended
     *            flag that controls whether this network is disabled
     */
    private void cancelConnectionAttempt(boolean suspended) {
        // The posted event carries the static connectingNetwork, and the parameter named suspended
        // only sets the event's disable-network flag. handleCancelConnection lets the event
        // proceed only outside idleState.
        this.setPreConnectPhase(false);
        Logger.info(TAG, "cancelling connection attempt in progress");
        CancelConnectionEvent cancelEvent = new CancelConnectionEvent(getConnectMode(), connectingNetwork);
        cancelEvent.setDisableNetwork(suspended);
        cancelEvent.setAccumulator(this.accumulatorManager.getActiveAccumulator());
        super.postEvent(cancelEvent);
    }

    /**
     * Starts a connection to the given network, unless a required key is missing.
     *
     * @param net
     *            -- Network requested to connect
     */
    private void startConnection(WifiNetwork net, ConnectTrigger mode) {
        // Sync the requested network object with our NS cached object
        net.copy(mergeNetworkInfo(net));
        // net now holds NetworkService's cached data merged with the request's scan values, so the
        // attempt uses cached directory and credential fields.
        connectingNetwork = net;

        // Each start counts as a new attempt in ConnectionLog.
        ConnectionLog.incrementCounter();
        // A PSK network whose key is not available stops here: WIFI_KEY_REQUIRED is broadcast and
        // no event is posted to the machine.
        if (net.requiresPsk() && !wifiManager.isPskAvailable(net)) {
            connectingNetwork.setConnectionStatus(ConnectionState.WIFI_KEY_REQUIRED);
            broadcastConnection(ConnectionState.WIFI_KEY_REQUIRED, net, null);
            return;
        }

        // Any pending session-limit alert is cancelled before a new connection begins.
        SessionLimitController.getInstance(context).cancelAlert();
        Date connectionAttemptTime = new Date();
        Logger.info(
                TAG,
                String.format("Starting connection to %s - %s(%s) as %s", net.getSSID(),
                        net.getBSSID(), net.getAccessType(), mode));
        // A fresh ConnectionInfo group, stamped with the login start time in milliseconds, travels
        // with the ConnectRequestEvent.
        AccumulatorGroup connAccum = new AccumulatorGroup("ConnectionInfo");

        // record the login start time
        LeafAccumulator time = new LeafAccumulator("loginStartTimeMillis",
                Long.toString(System.currentTimeMillis()));
        connAccum.addLeafAccumulator(time);

        // Directory and Themis data are loaded into the network before credentials are chosen;
        // getCredentials picks the variant from the network's access type.
        assessNetwork(net);
        Credentials crd = getCredentials(net);

        ConnectRequestEvent conEvt = new ConnectRequestEvent(mode, net, crd);
        conEvt.setAccumulator(connAccum);
        super.postEvent(conEvt);
        // Cleared only after posting, so IgnoreConnectListener still sees the pre-connect phase
        // until the request is in the machine's queue.
        setPreConnectPhase(false);
    }

    /**
     * Unknown when there is no active network, so callers such as the authenticator lookups get a
     * defined value.
     */
    private AuthMethod getActiveAccessType() {
        AuthMethod accessType = AuthMethod.Unknown;
        WifiNetwork network = getActiveNetwork();
        if (network != null) {
            accessType = network.getAccessType();
        }
        return accessType;
    }

    @Override
    public String toString() {
        // Debug dump of the connecting network, its access type and the WifiStateMachine's own
        // toString.
        StringBuilder sb = new StringBuilder();

        sb.append("### ConnectionMgr\n");
        sb.append("mConnectingNetwork=");
        sb.append(connectingNetwork);
        sb.append("\n");
        sb.append("AccessType=");
        sb.append(connectingNetwork.getAccessType());
        sb.append("\n");
        sb.append("mNaiString= \n");

        sb.append(wifiManager != null ? wifiManager.toString() : "mWiFiManager==null\n");

        return sb.toString();
    }

    /**
     * Returns NetworkService's cached network for the same SSID and security, updated in place
     * from the scan-time request: BSSID, signal and hop-on access points come from the request
     * when usable, while capabilities and Passpoint fields are filled only where the cache lacks
     * them.
     */
    private WifiNetwork mergeNetworkInfo(WifiNetwork preConnNw) {
        NetworkService networkService = NetworkService.getInstance(context);
        WifiNetwork cachedNw = networkService.getNetwork(preConnNw.ssid, preConnNw.security);
        Logger.info(TAG, String.format("Request network = %s, Fetched network = %s",
                preConnNw.getLogString(), cachedNw.getLogString()));

        // Update cached network's bssid and rssi with the one in preConnNw
        String bssid = preConnNw.bssid;
        // A null, empty or all-zero BSSID in the request keeps the cached BSSID.
        if (bssid != null && bssid.length() > 0 && !preConnNw.bssid.equals("00:00:00:00:00:00")) {
            cachedNw.setBssid(preConnNw.bssid);
        }

        int rssi = preConnNw.signalLevel;
        // Example: a request value of -67 replaces the cached signal, while -99 or lower leaves it
        // unchanged.
        if (rssi > -99) {
            cachedNw.setSignal(rssi);
        }

        ArrayList<WifiNetwork.AccessPoint> aps = preConnNw.getHopOnAccessPointList();
        // A non-empty hop-on list replaces the cached list wholesale rather than merging with it;
        // an empty one keeps the cached list.
        if (!aps.isEmpty()) {
            cachedNw.clearHopOnAccessPoints();
            for (WifiNetwork.AccessPoint ap : aps) {
                cachedNw.addHopOnAccessPoint(ap);
            }
        }

        // Update capabilities and passpoint fields if cached nw is missing any of them
        if (TextUtil.isNullOrEmpty(cachedNw.capabilities)) {
            cachedNw.setCapabilities(preConnNw.getCapabilities());
        }

        if (TextUtil.isNullOrEmpty(cachedNw.getPasspointOperatorFriendlyName())) {
            cachedNw.setPasspointOperatorFriendlyName(preConnNw
                    .getPasspointOperatorFriendlyName());
        }

        // The Passpoint config is looked up only when the FQDN was just filled in from the
        // request, using entries saved by savePasspointNetwork; an FQDN with no saved entry sets
        // the config to null.
        if (TextUtil.isNullOrEmpty(cachedNw.getPasspointFQDN())) {
            cachedNw.setPasspointFQDN(preConnNw.getPasspointFQDN());

            String fqdn = cachedNw.getPasspointFQDN();
            if (!TextUtil.isNullOrEmpty(fqdn)) {
                cachedNw.setPasspointConfig(passpointNetworks.get(fqdn));
            }
        }

        return cachedNw;
    }

    public void saveNetwork(WifiNetwork network) {
        // Saves only when no WifiConfiguration exists yet for this SSID and security, using the
        // non-X8021 credentials; an existing configuration gives saved = false.
        boolean saved = findWifiConfiguration(network.getSSID(), network.getSecurity()) == null
                ? wifiManager.saveNetwork(network, credentialsManager.getCredentials(false)) : false;
        Logger.info(TAG, String.format("NB %s event, saved = %b", network.getSSID(), saved));
    }

    // EAP (non-Passpoint) networks
    public boolean saveNetwork(WifiNetwork smcNetwork, Credentials cred) {
        boolean result = false;
        // From Android 10 (Q) the enterprise network is added as a suggestion on a background
        // thread and the method returns false without waiting; before Q the configuration is saved
        // synchronously, but only when none exists.
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            new NamedThread(new Runnable() {
                public void run() {
                    Logger.info(TAG, "calling addWifiNetworkSuggestion for enterprise SSID:",
                            smcNetwork.getSSID());
                    try {
                        // Exceptions from building the enterprise config or adding the suggestion
                        // are logged and swallowed on that thread.
                        WifiEnterpriseConfig enterpriseConfig = smcNetwork.getEnterpriseConfig(cred);
                        wifiManager.addWifiNetworkSuggestion(smcNetwork, enterpriseConfig);
                    } catch (Exception ex) {
                        Logger.error(TAG, "Exception:", ex.getMessage());
                    }
                }
            }, "WifiNetworkSuggestion").start();
        } else {
            // An existing configuration is left untouched and the method returns false.
            if (findWifiConfiguration(smcNetwork.getSSID(), smcNetwork.getSecurity()) == null) {
                result = wifiManager.saveNetwork(smcNetwork, cred);
            }
        }

        Logger.info(TAG,
                String.format("EAP %s event, saved = %b", smcNetwork.getSSID(), result));
        return result;
    }

    public boolean savePasspointNetwork(PasspointEntry pn, Credentials cred, String rid) {
        boolean result = false;
        if (pn != null) {
            // The entry is cached by FQDN before saving, so mergeNetworkInfo can attach it later
            // even if the save itself returns false.
            passpointNetworks.put(pn.getFQDN(), pn);
            result = wifiManager.savePasspointNetwork(pn, cred, rid);
        }
        return result;
    }

    public boolean removeNetworkConfigAllowed(WifiNetwork network) {
        // removeNetwokConfig only supported till API 28. For API >= 29 , use WifiNetworkSuggestion api.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        boolean shouldRemove = false;
        // Needs a non-empty SSID and either the network's removeConfig flag or no security; for
        // example an open network with an SSID is removable on API 28.
        shouldRemove = !TextUtil.isNullOrEmpty(network.ssid)
                && (network.removeConfig() || !network.hasSecurity());
        if (shouldRemove) {
            Logger.info(TAG, "removeNetworkConfigAllowed returns true");
        }
        return shouldRemove;
    }

    private void handleOsDisconnect(String networkType) {
        // Wifi types only refresh traffic statistics here; no Wifi state event is posted from this
        // path.
        boolean isWifiType = NetworkUtil.isWiFiType(networkType);
        boolean isMobileType = NetworkUtil.isMobileType(networkType);

        if (isWifiType) {
            UsageHelper.getInstance(context).updateTrafficStats();
        } else if (isMobileType) {
            MdsNetwork mds = NetworkService.getInstance(context).getMdsNetwork();

            // Falls back to a new MdsNetwork so the disconnect can still be posted when
            // NetworkService holds none.
            if (mds == null) {
                Logger.error(TAG, "MDS network null, creating MDS network");
                mds = new MdsNetwork(context, networkType);
            }

            StateMachineEvent mdsDisconnectedEvent = new MdsDisconnectedEvent(
                    getConnectMode(), mds);
            AccumulatorGroup accum = ConnectionAccumulatorHelper.getInstance(context)
                    .getActiveAccumulator();
            mdsDisconnectedEvent.setAccumulator(accum);
            super.postEvent(mdsDisconnectedEvent);
        }
    }

    /**
     * Posted in any state; MdsConnectedEvent has a transition only from idleState.
     */
    private void handleMdsConnected(String networkType) {
        // Send MdsConnectedEvent here, let state machine decide if it should re enter this state
        // or just suppress
        super.postEvent(new MdsConnectedEvent(getConnectMode(),
                new MdsNetwork(context, networkType)));
        // registerDS starts a registration thread only when checkDsRegistration finds no valid
        // registration.
        registerDS();
    }

    private void handleOMLogin(OMLoginEvent loginEvent) {
        WifiNetwork loginNetwork = loginEvent.getWifiNetwork();
        com.sollevel.statemachine.State currentState = getCurrentState();
        // Only a login event with a network, received in wifiConnectedState, sends empty message 2
        // to the handler.
        if (loginNetwork != null && currentState == wifiConnectedState) {
            connectionHandler.sendEmptyMessage(2);
        }
    }// method handleOMLogin

    private void handleWifiLinkEvent(WifiLinkEvent linkEvent) {
        // Runs on the handler thread (message 4). It resolves the network against NetworkService,
        // makes sure an active accumulator with NetworkInfo exists, maps the link event to a
        // ConnectionState and a StateMachineEvent, then broadcasts and posts.
        WifiPayload payload = (WifiPayload) linkEvent.getPayload();
        WifiNetwork network = payload.getWifiNetwork();

        ConnectionState connState = ConnectionState.DISCONNECTED;
        StateMachineEvent event = null;
        Logger.info(TAG, "received Wifi event: ", linkEvent.getName(), " network: ",
                network.toString());

        // For failure events we fetch the network that is associated with our config
        WifiNetwork fetchedNetwork = null;
        // For failure events the configuration-backed network is preferred; if fetchNetwork
        // returns null, mergeNetworkInfo is used as for every other event.
        if (linkEvent instanceof LinkAssociationFailedEvent
                || linkEvent instanceof LinkIPFailedEvent
                || (linkEvent instanceof WifiKeyInvalidEvent)) {
            NetworkService networkService = NetworkService.getInstance(context);
            fetchedNetwork = networkService.fetchNetwork(network.ssid, network.security);
        }

        if (fetchedNetwork == null) {
            fetchedNetwork = mergeNetworkInfo(network);
        }
        network = fetchedNetwork;

        AccumulatorGroup accum = accumulatorManager.getActiveAccumulator();
        ConnectTrigger currentConnMode = getConnectMode();
        // getConnectMode() reads UNINITIALIZED in every idle state, so any link event arriving
        // while idle is treated as an OS-initiated connection: it is counted and assessed, the old
        // accumulator is serialized, connectMode becomes OS_CONN, and a fresh ConnectionInfo group
        // becomes active.
        if (accum == null || getConnectMode() == ConnectTrigger.UNINITIALIZED) {
            if (getConnectMode() == ConnectTrigger.UNINITIALIZED) {
                ConnectionLog.incrementCounter();
                assessNetwork(network);
                Logger.info(TAG, "Possible inherited connection to: ", network.ssid);
                lastLocation = null;
                this.connectMode = ConnectTrigger.OS_CONN;
                AccumulatorManager.getInstance().serializeAccumulator(context, accum);
                network.setRoamingAlertShown(false);
            }
            accum = new AccumulatorGroup("ConnectionInfo");
            accum.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long
                    .toString(System.currentTimeMillis())));
            accumulatorManager.setActiveAccumulator(accum);
        }

        // NetworkInfo is added once per accumulator; at that point user-probe mode on the network
        // is set from whether the current auth record is a Themis user probe.
        if (!accum.hasChildAccumulator("NetworkInfo")) {
            Logger.info(TAG, "Network Info accumulator not found, creating one..");
            accumulatorManager.setConnectionInfo(network, connectMode, context, accum, getCurrentSessionId());

            if(network.getCurrentAuthRecord() != null) {
                if (network.getCurrentAuthRecord().isThemisUserProbe()) {
                    network.setUserProbeEnabled(true);
                } else network.setUserProbeEnabled(false);
            }
        }

        Logger.debug(TAG, "fetched from NetworkService: ", network.ssid);

        // Mapping: initiated and connecting both become LinkConnectingEvent; obtaining an IP is
        // re-posted; IP, association and invalid-key failures become ConnectionFailedEvent with
        // the matching reason; a connected link becomes IPAcquiredEvent only when DHCP info
        // exists; key-required and authenticating post nothing.
        if (linkEvent instanceof LinkInitiatedEvent) {
            connState = ConnectionState.LINK_CONNECTING;
            event = new LinkConnectingEvent(network);
        } else if (linkEvent instanceof LinkConnectingEvent) {
            connState = ConnectionState.LINK_CONNECTING;
            event = new LinkConnectingEvent(network);
        } else if (linkEvent instanceof ObtainIPAddrEvent) {
            Logger.info(TAG, "Obtaining IP: ", network.ssid);
            connState = ConnectionState.OBTAINING_IP;
            event = new ObtainIPAddrEvent(network);
        } else if (linkEvent instanceof LinkIPFailedEvent) {
            Logger.info(TAG, "IP acquisition failed for network: ", network.ssid);
            connState = ConnectionState.IP_CONFIG_FAILED;
            event = new ConnectionFailedEvent(WifiFailureReason.FAILED_TO_OBTAIN_IP,
                    currentConnMode, network);
        } else if (linkEvent instanceof LinkAssociationFailedEvent) {
            Logger.info(TAG, "Association failed: ", network.ssid);
            connState = ConnectionState.ASSOCIATION_FAILED;
            event = new ConnectionFailedEvent(WifiFailureReason.ASSOCIATION_FAILED,
                    currentConnMode, network);
        } else if (linkEvent instanceof LinkConnectedEvent) {
            // Example: LinkConnectedEvent with DHCP info gives LINK_CONNECTED and an
            // IPAcquiredEvent, whose transitions move idle, MDS-connected or connecting states
            // into ipAcquiredState; without DHCP info it becomes an IP failure instead.
            connState = ConnectionState.LINK_CONNECTED;
            String ipAddrStr = wifiManager.getIpAddress();
            DhcpInfoSnapshot dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                event = new IPAcquiredEvent(currentConnMode, network, ipAddrStr, dhcpInfo);
            } else {
                event = new ConnectionFailedEvent(WifiFailureReason.FAILED_TO_OBTAIN_IP,
                        currentConnMode, network);
            }
        } else if (linkEvent instanceof WifiKeyRequiredEvent) {
            connState = ConnectionState.WIFI_KEY_REQUIRED;
        } else if (linkEvent instanceof WifiKeyInvalidEvent) {
            Logger.info(TAG, "Association failed (******): ", network.ssid);
            connState = ConnectionState.WIFI_KEY_INVALID;
            event = new ConnectionFailedEvent(WifiFailureReason.WIFI_KEY_INVALID,
                    currentConnMode, network);
        } else if (linkEvent instanceof LinkAuthenticatingEvent) {
            // nothing is posted while authenticating
        } else if (linkEvent instanceof LinkAuthenticationFailed) {
            // An EAP failure records whether an explicit SMC credential was in use and whether
            // credentials were auto-assigned; both flags travel on the failure event.
            connState = ConnectionState.LOGIN_FAILED;
            boolean explicit = false;
            boolean auto = false;
            if (network.getSMCCredential() != null) {
                explicit = true;
            }
            if(UserPref.getInstance(context).isAutoAssignedCredentials()) {
                auto = true;
            }
            event = new ConnectionFailedEvent(WifiFailureReason.EAP_AUTHENTICATION_FAILURE,
                    currentConnMode, network, explicit, auto);
        } else if (linkEvent instanceof LinkDisconnectingEvent) {
            Logger.info(TAG, "disassociating: ", network.ssid);
            connState = ConnectionState.DISCONNECTING;
            event = new LinkDisconnectingEvent(network);
        } else if (linkEvent instanceof LinkDisconnectedEvent) {
            // While probing, a disconnect the probe state can process becomes
            // THEMIS_CONTINUE_PROBING; the LinkDisconnectedEvent is still built, but the early
            // return below keeps it from being posted.
            com.sollevel.statemachine.State currentState = getCurrentState();
            if (currentState == themisProbeState && themisProbeState.canProcessDisconnect()) {
                connState = ConnectionState.THEMIS_CONTINUE_PROBING;
            }
            event = new LinkDisconnectedEvent(network);
        }

        printNetworkProperties(connState, network);

        // In the probing state every link event is sent to probe listeners; only the
        // continue-probing case returns early, and other events are still posted to the machine.
        if (getCurrentState().getClass().equals(ThemisProbingState.class)) {
            broadcastThemisProbe(connState, network);
            if (connState == ConnectionState.THEMIS_CONTINUE_PROBING) {
                return;
            }
        }

        // Don't broadcast failed connection states at this point
        if (connState != ConnectionState.DISCONNECTED
                && connState != ConnectionState.IP_CONFIG_FAILED
                && connState != ConnectionState.ASSOCIATION_FAILED
                && connState != ConnectionState.WIFI_KEY_INVALID
                && connState != ConnectionState.LOGIN_FAILED
                && !getCurrentState().getClass().equals(ThemisProbingState.class)) {
            // Failure and disconnected states are not broadcast here, and no regular connection
            // broadcast is made while probing; every other mapped state is stored on the network
            // and broadcast.
            network.setConnectionStatus(connState);
            broadcastConnection(connState, network, null);
        }

        // event stays null for key-required and authenticating, so those notifications change no
        // state.
        if (event != null) {
            event.setAccumulator(accum);
            super.postEvent(event);
        }
    }

    private boolean isBehindCaptivePortal(AmIOnChecker.ConnectionStatus state) {
        // A WALLED_GARDEN result from the AmIOn check is enough; otherwise, on API 23 and later,
        // the OS's captive-portal capability decides.
        boolean captivePortal = false;
        if (state == AmIOnChecker.ConnectionStatus.WALLED_GARDEN) {
            captivePortal = true;
        } else {
            NetworkCapabilities nc = NetworkTransportHelper.getInstance(context)
                    .getNetworkCapabilities();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nc != null
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                captivePortal = true;
            }
        }
        return captivePortal;
    }

    private void updateWifiScanLock() {
        // Called after each provisioning callback so the lock follows the latest configuration.
        Logger.info(TAG, "forced ac Dir?", forceAutoConnectDir);
        if (forceAutoConnectDir) {
            wifiManager.acquireLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
        } else {
            wifiManager.releaseLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
        }
    }

    private boolean isNetworkSuspended() {
        return getCurrentState() == networkSuspendedState;
    }

    /**
     * The first call builds the instance, runs initialize() (which starts the state machine and
     * creates connectionHandler), then resets the static connectingNetwork to an empty WifiNetwork so
     * toString and cancel paths never see null.
     */
    public static synchronized ConnectionManager getInstance(Context context) {

        // Synchronized on the class, so concurrent first calls still build a single instance; the
        // context of any later call is ignored.
        if (instance == null) {
            Logger.info(TAG, "Created a new instance of Connection Manager");
            instance = new ConnectionManager(context);
            instance.initialize();
            connectingNetwork = new WifiNetwork();
        }
        return instance;
    }

    private boolean isProvisionCompleted(ProvisionState state, ProvisionResult result) {
        return state == ProvisionState.PROVISION_COMPLETED
                && result == ProvisionResult.SUCCESS;
    }

    public boolean delete(WifiNetwork nwk, boolean eapNwk) {
        // Delegates to WifiStateMachine; eapNwk is passed through unchanged.
        Logger.info(TAG, "delete: " + nwk.ssid);
        return wifiManager.delete(nwk, eapNwk);
    }

    /**
     * Initiates a disconnect on the given network
     *
     * @param network
     */
    public void disconnect(WifiNetwork network) {
        this.disconnect(network, false);
    }

    public void disconnect(WifiNetwork network, boolean disableNetwork) {
        // Posts DisconnectRequestEvent with the active accumulator; handleDisconnectRequest
        // refuses it in idleState and mdsConnectedState, and the disable flag travels on the
        // event.
        synchronized (ConnectionManager.this) {
            Logger.info(TAG, "disconnect called for ", network.ssid);
            DisconnectRequestEvent event = new DisconnectRequestEvent(getConnectMode(), network);
            event.setDisableNetwork(disableNetwork);
            event.setAccumulator(ConnectionAccumulatorHelper.getInstance(context)
                    .getActiveAccumulator());
            super.postEvent(event);
        }
    }

    public boolean disconnect(SwitchAction nextStep, boolean autoDisconnect, Object extra) {
        return disconnect(nextStep, autoDisconnect, false, extra);
    }

    /**
     * Disconnects from any active connection
     *
     * @param nextStep
     *            the action to perform after disconnect is complete. (promote, demote,
     *            none)
     * @param autoDisconnect
     *            whether the disconnect is automatic rather than user initiated
     * @return true if there was an active network and we issued a disconnect, false otherwise
     */
    public boolean disconnect(SwitchAction nextStep, boolean autoDisconnect,
            boolean disableNetwork, Object extra) {
        // Announces AUTO_DISCONNECT or USER_DISCONNECT and records the switch before choosing a
        // teardown: a logged-in session logs out first, a walled-garden session disconnects
        // directly, and any other state is treated as an attempt in progress and cancelled.
        synchronized (ConnectionManager.this) {
            Logger.info(TAG, "disconnect called with ", nextStep.toString());
            WifiNetwork activeNetwork = getActiveNetwork();
            if (activeNetwork != null) {
                broadcastConnection(
                        autoDisconnect ? ConnectionState.AUTO_DISCONNECT
                                : ConnectionState.USER_DISCONNECT, activeNetwork, extra);
                AccumulatorGroup activeAccum = ConnectionAccumulatorHelper.getInstance(context)
                        .getActiveAccumulator();
                if (activeAccum != null) {
                    activeAccum.addLeafAccumulator(new LeafAccumulator(
                            "DisconnectStartTime", TimeUtil.getCurrentTime()));
                }
                // The record is broadcast before any teardown event is posted.
                broadcastRecordConnection(activeNetwork, nextStep, extra);
                if (isWifiConnected()) {
                    Logger.info(TAG, "Will try logout and then issue disconnect");
                    handleLogout(activeNetwork, disableNetwork);
                } else if (isWifiRequiresLogin()) {
                    Logger.info(TAG, "connected network is behind gateway, issuing disconnect");
                    disconnect(activeNetwork, disableNetwork);
                } else {
                    Logger.info(TAG, "connection is in progress, cancelling connection attempt.");
                    cancelConnectionAttempt(disableNetwork);
                }

                return true;
            } else {
                Logger.error(TAG, "no active network to disconnect!!");
                return false;
            }
        }
    }// method disconnect

    private void handleLogout(WifiNetwork network, boolean disableNetwork) {
        // Portal-style methods (GIS, GC, CG, FLT2, FLT3, DS) post LogoutEvent, which moves
        // wifiConnectedState into loggingOutState; X8021 disconnects directly only for identified
        // networks; other methods disconnect only when removing the config is allowed or disabling
        // was requested.
        AuthMethod accessType = network.getAccessType();
        switch (accessType) {
            case GIS:
            case GC:
            case CG:
            case FLT2:
            case FLT3:
            case DS:
                // Attempt to logout and then issue a disconnect on the Wifi service
                LogoutEvent logoutEvent = new LogoutEvent(accessType, getConnectMode(),
                        network);
                logoutEvent.setAccumulator(ConnectionAccumulatorHelper.getInstance(context)
                        .getActiveAccumulator());
                super.postEvent(logoutEvent);
                Logger.info(TAG, "posted LogOutEvent to start logout session");
                break;
            // An X8021 network that is not identified gets no teardown event from this branch.
            case X8021:
                if (network.isIpassIdentifiedNetwork()) {
                    Logger.info(TAG, "logout not required, initiating WiFi disconnect");
                    disconnect(network, disableNetwork);
                }
                break;
            // When neither condition holds, nothing is posted and the connection stays up.
            default:
                if (removeNetworkConfigAllowed(network) || disableNetwork) {
                    Logger.info(TAG, "logout not required, initiating WiFi disconnect");
                    disconnect(network);
                }
                break;
        }
    }

    public WifiNetwork getActiveNetwork() {
        // NetworkService holds the active network; the manager keeps no copy of its own.
        return NetworkService.getInstance(context).getActiveNetwork();
    }

    /**
     * True only when Wifi is active and a USER_CONN request arrives while the session is
     * AUTO_CONN, or while an OS_CONN session is on an identified network. Example: AUTO session
     * plus USER request gives true; USER session plus AUTO request gives false.
     */
    private boolean shouldQueueConnection(WifiNetwork net, ConnectTrigger mode) {
        WifiNetwork activeNetwork = getActiveNetwork();
        boolean update = false;
        if (isWifiActive()) {
            ConnectTrigger connectionMode = getConnectMode();
            if (connectionMode == ConnectTrigger.AUTO_CONN) {
                if (mode == ConnectTrigger.USER_CONN) {
                    update = true;
                }
            } else if (connectionMode == ConnectTrigger.OS_CONN && activeNetwork != null
                    && activeNetwork.isIpassIdentifiedNetwork()
                    && mode == ConnectTrigger.USER_CONN) {
                update = true;
            }
        }
        return update;
    }

    public Credentials getCredentials() {
        return credentialsManager.getCredentials(true);
    }

    public String getBaseSessionId() {
        return this.baseSessionId;
    }

    public String getCurrentSessionId() {
        // Read from SessionIdManager on every call, so it reflects incrementSessionId and
        // updateSessionId without touching baseSessionId.
        return sessionIdManager.getSessionId();
    }

    public String getDialerId() {
        return sessionIdManager.getClientId();
    }

    public String getISEELPublicKey() {
        return iseelPublicKey;
    }

    public String getISEELAlgorithm() {
        return iseelAlgorithm;
    }

    public String getISEELKeyVersion() {
        return iseelKeyVersion;
    }

    public String getDialerCounter() {
        return sessionIdManager.getEncodedCounter();
    }

    public boolean getAuthCreds(NaiCredentialBuilder naiBldr, String FC, Credentials cred,
                                Map<String, String> extData, String racfId, String realmName, String realmLabel) {

        // Dialer id and encoded counter come from SessionIdManager and are passed, with a new
        // AcaDynamicPasswordJni object and the config and user preferences, to the credential
        // builder, which produces the result.
        String dialerId = this.getDialerId();
        String dialerCounter = this.getDialerCounter();

        AcaDynamicPasswordJni acaKeyObj = new AcaDynamicPasswordJni();
        return naiBldr.getAuthCreds(acaKeyObj, this.context,
                ConfigManager.getInstance(this.context),
                UserPref.getInstance(this.context), FC, dialerId,
                dialerCounter, cred, extData, racfId, realmName, realmLabel);
    }

    public String getSecurity() {
        return wifiManager.getSecurity();
    }

    public ConnectTrigger getConnectMode() {
        synchronized (ConnectionManager.this) {
            ConnectTrigger currentMode;
            com.sollevel.statemachine.State currentState = getCurrentState();

            // Idle always reads UNINITIALIZED and probing always THEMIS_PROBE, whatever
            // connectMode holds; for example, connectMode still set to USER_CONN after returning
            // to idleState reads UNINITIALIZED.
            if (currentState == idleState) {
                // for all idle states, there is no session active
                currentMode = ConnectTrigger.UNINITIALIZED;
            } else if (currentState == themisProbeState) {
                currentMode = ConnectTrigger.THEMIS_PROBE;
            } else {
                currentMode = this.connectMode;
            }

            Logger.verbose(TAG, "connect_mode:", currentMode, currentState.getName());
            return currentMode;
        }
    }

    public WifiNetwork getConnectingNetwork() {
        return connectingNetwork;
    }

    public boolean initiateConnection(ConnectTrigger mode, WifiNetwork regNtw) {
        synchronized (ConnectionManager.this) {
            // Entry point for a connection: queues message 5 and returns sendMessage's result, so
            // true only means the request was queued on the handler.
            Message msg = Message.obtain(connectionHandler, 5, new ConnectRequest(regNtw, mode));
            return connectionHandler.sendMessage(msg);
        }
    }

    public boolean isOnline() {
        return MdsUtil.isMdsConnected(context) || isWifiConnected();
    }

    public boolean isActivated() {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        int activationState = appPrefs.getAppActivatedState();
        // Only activation state 2 counts as activated.
        return activationState == 2;

    }

    public WifiConfiguration findWifiConfiguration(String ssid, String security) {
        return wifiManager.findWifiConfiguration(ssid, security);
    }

    public String getEAPSessionID() {
        // Stores whatever refreshSessionId returns as the base id, so later getBaseSessionId calls
        // return it.
        baseSessionId = sessionIdManager.refreshSessionId();
        return baseSessionId;
    }

    public String incrementSessionId(NaiCredentialBuilder nai) {
        // Changes only the current session id; baseSessionId is untouched, unlike
        // incrementBaseSessionId.
        return sessionIdManager.resolveSessionId(nai);
    }

    public String updateSessionId(NaiCredentialBuilder nai) {
        return sessionIdManager.rebuildSessionId(context, nai);
    }

    public String incrementBaseSessionId(NaiCredentialBuilder cred) {
        // Same resolution as incrementSessionId, but the result also becomes the base id.
        baseSessionId = sessionIdManager.resolveSessionId(cred);
        return baseSessionId;
    }

    public Credentials getCredentials(WifiNetwork network) {
        // X8021 networks get the credential variant selected by true, every other access type the
        // variant selected by false.
        boolean isXnetwork = false;
        if (network.getAccessType() == AuthMethod.X8021) {
            isXnetwork = true;
        }
        return credentialsManager.getCredentials(isXnetwork);
    }

    public boolean initiatePendingConnection() {
        // Consumes the single pending request: its geofence flag is copied into geofenceNeeded and
        // it is replayed as OMProceedConnectEvent, which ProceedConnectListener turns back into a
        // message-6 proceedConnect call.
        if (this.pendingRequest != null) {
            WifiNetwork ntwk = this.pendingRequest.getNetwork();
            if (ntwk != null) {
                Logger.info(TAG, "initiating ", this.pendingRequest.toString());
                ConnectTrigger mode = this.pendingRequest.getConnectionMode();
                geofenceNeeded = this.pendingRequest.shouldCreateGeofence();
                EventCenter.getInstance().broadcast(
                        new OMProceedConnectEvent(ntwk, mode));
            }
            // A pending request with a null network is discarded here, and the method still
            // returns true.
            this.pendingRequest = null;
            return true;
        } else {
            Logger.info(TAG, "no pending connection requests to process");
            return false;
        }
    }

    public boolean updateNetworkKey(WifiNetwork network) {
        Logger.info(TAG, "updateNetworkKey for network: " + network.ssid);
        return wifiManager.updateKey(network);
    }

    public QoeResult checkQoEofConnection(SpeedTestStats speedTestStats) {
        // Both overloads delegate to the registered checker and fall back to QoeResult.NONE when
        // none is registered.
        if (qoeChecker != null) {
            return qoeChecker.checkQoEofConnection(speedTestStats);
        } else {
            Logger.info(TAG, "Checking QoE Handler is not registered");
            return QoeResult.NONE;
        }
    }

    public QoeResult checkQoEofConnection(SpeedTestResult speedTestResult) {
        if (qoeChecker != null) {
            return qoeChecker.checkQoEofConnection(speedTestResult);
        } else {
            Logger.info(TAG, "Checking QoE Handler is not registered");
            return QoeResult.NONE;
        }
    }

    public boolean retryConnection(ConnectTrigger connMode) {
        // Refuses the retry with false when canRetryConnection does not allow it in the current
        // state.
        if (this.canRetryConnection()) {
            return startRetry(connMode);
        }
        Logger.error(TAG, "Cannot retry connection in " + getCurrentState());
        return false;
    }

    public boolean canRetryConnection() {
        WifiNetwork activeNw = getActiveNetwork();
        if (activeNw == null) {
            Logger.info(TAG, "Active network null!!");
            return false;
        }

        boolean associated = false;
        // && binds tighter than ||, so the suspended state counts only while the device is
        // interactive; the AmIOn-failed, walled-garden and login-failed states count alone, and an
        // authenticating network counts while associated. Example: suspended with the screen off
        // and no association gives false.
        if (this.isAmIOnFailed() || this.isNetworkSuspended() && DozeUtil.isInteractive(context)
                || this.isWifiRequiresLogin() || this.isLoginFailedState()
                || (activeNw.supportsAuthentication() && isAssociated())) {
            associated = true;
        }

        // False-positive and pre-auth-blacklisted networks override every case above.
        if (activeNw.isFalsePostiveNetwork() || activeNw.isBlackListedInPreAuth()) {
            associated = false;
        }
        return associated;
    }

    public boolean isWifiRequiresLogin() {
        return getCurrentState() == walledGardenState;
    }

    public boolean isLoggingIn() {
        return getCurrentState() == loggingInState;
    }

    public boolean isWifiConnected() {
        return getCurrentState() == wifiConnectedState;
    }

    public boolean isLoginFailedState() {
        return getCurrentState() == loginFailedState;
    }

    public boolean isIdle() {
        return getCurrentState() == idleState;
    }

    public boolean isPreConnectPhase() {
        return preConnectPhase;
    }

    /**
     * use connection manager state as a way to determine if we are actively connecting
     */
    public boolean isWifiConnecting() {
        // Covers the states from connectingState through login, QoE and logout completion, plus
        // both failure states and the foreground wait; idle, walled garden, AmIOn failed,
        // suspended, probing, connected, disconnecting, MDS, link-local, captcha and service-wait
        // states do not count.
        com.sollevel.statemachine.State currState = getCurrentState();
        return (currState == connectingState || currState == ipAcquiredState
                || currState == testAmIOnState || currState == wifiTransportState
                || currState == preAuthState || currState == loggingInState
                || currState == connectionFailedState || currState == loginFailedState
                || currState == loggedInState || currState == qoeCheckState
                || currState == preAmIonState || currState == themisStatusState
                || currState == logoutCompleteState || currState == wifiForegroundWaitState);
    }

    /**
     * Called by the captcha browser when the captcha was solved (true): the login goes on polling
     * with a fresh count; or failed (false): the connection attempt in progress is cancelled.
     */
    public void setWifiConnecting(boolean connecting) {
        Logger.info(TAG, "setWifiConnecting: ", connecting);
        // A solved captcha resets the captcha poll counter of the active access type's controller;
        // a failed one cancels only while an attempt is counted as connecting.
        if (connecting) {
            resetPollTime();
        } else if (isWifiConnecting()) {
            cancelConnectionAttempt(false);
        }
    }

    public void notifyConnectionSwitch() {
        if (connectionSwitchListener != null)
            connectionSwitchListener.notifyConnectionSwitch();
    }

    public boolean isWifiDisconnecting() {
        // A logout in progress counts as disconnecting, since a disconnect follows it.
        return getCurrentState() == disconnectingState || isLoggingOut();
    }

    public boolean isLoggingOut() {
        return getCurrentState() == loggingOutState;
    }

    public boolean isWifiActive() {
        // A Themis probe is not counted as active Wifi, even though the Wifi layer is busy.
        return !isThemisProbeInProgress() && !wifiManager.isIdle();
    }

    public boolean isAssociated() {
        return wifiManager.isAssociated();
    }

    public boolean isAmIOnFailed() {
        return getCurrentState() == amIOnFailedState;
    }

    public boolean isThemisProbeInProgress() {
        return getCurrentState() == themisProbeState;
    }

    public void testConnectivity() {
        // Probes only once a session has settled (connected, walled garden or login failed);
        // AmIOnCallback acts on the result, and 1 is passed to testConnection unchanged.
        if ((isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState())) {
            AmIOnChecker checker = new AmIOnChecker();
            checker.registerCallback(new AmIOnCallback());
            checker.testConnection(context, 1);
        }
    }

    public void assessNetwork(WifiNetwork network) {
        // Runs until the network's Themis status is known: loads the directory record using the
        // suspended preference, fills missing capabilities from the cache, applies cached Themis
        // results, and for blacklisted networks loads the personal record and sets ranking status
        // 100 before writing the network back to the original collection.
        if (network.isValidSSID() && !network.isThemisStatusKnown()) {
            Logger.info(TAG, "Assessing network ", network.getSSID());
            if (!network.isDirectoryInformationLoaded()) {
                boolean suspended = ApplicationPrefs.getInstance(context).isSuspended();
                network.loadDirectoryRecord(context, suspended);
            }
            NetworkService networkService = NetworkService.getInstance(context);

            if (TextUtil.isNullOrEmpty(network.getCapabilities())) {
                WifiNetwork cachedNwk = networkService.getNetwork(network.ssid, network.security);
                network.setCapabilities(cachedNwk.getCapabilities());
            }

            networkService.updateThemisResponseFromCache(network);
            if (networkService.isBlackListed(context, network)) {

                network.loadPersonalDirectoryRecord(context);
                network.setThemisRankingStatus(100);
            }
            networkService.getNetworkCollectionOriginal().updateNetwork(network);
        }
    }

    public boolean checkAndNotifyMDSConnection() {
        // Asks the OS which network is active; a mobile type posts MdsConnectedEvent and returns
        // true, anything else returns false. handleCancelConnection calls it after cancelling a
        // key-required attempt.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ntwInfo = cm.getActiveNetworkInfo();
            if (ntwInfo != null) {
                Logger.info(TAG, "currently active NetworkInfo from OS:", ntwInfo);
                String ntwType = OsUtil.getNetworkType(ntwInfo.getType());
                if (NetworkUtil.isMobileType(ntwType)) {
                    handleMdsConnected(ntwType);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMdsConnected() {
        boolean isMdsConnected = MdsUtil.isMdsConnected(context);
        if (isMdsConnected) {
            return true;
        }
        return false;
    }

    public boolean isMdsRoaming() {
        return MdsUtil.isMdsConnected(context) && MdsUtil.isMdsRoaming(context);
    }

    public boolean isConnectedToiPassNetwork() {
        WifiNetwork activeNetwork = getActiveNetwork();
        if (activeNetwork != null) {
            return activeNetwork.supportsAuthentication();
        }
        return false;
    }

    private boolean isConnectedState(ConnectivityState connState) {
        if (connState == ConnectivityState.CONNECTED || connState == ConnectivityState.ONLINE) {
            Logger.debug(TAG, "connected");
            return true;
        }
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks for the valid Device Id; an invalid one is cleared and the registration reset.
     *
     * @return true if user is registered else false
     */
    private boolean checkDsRegistration() {
        // Not registered needs no further checks and returns false.
        if (!DsPrefs.getInstance(context).isDsRegistered()) {
            return false;
        }
        // A registration with an invalid device id is undone, so the next registerDS call
        // registers again.
        if (!DsPrefs.isValidDeviceId(context)) {
            Logger.info(TAG, "Invalid DS device id detected");
            DsPrefs.setPrefDeviceId(context, null);
            DsPrefs.getInstance(context).setDsRegistered(false);
            return false;
        }
        return true;
    }

    public void registerDS() {
        // Registers on a new thread, with the client id from ApplicationPrefs, only when there is
        // no valid registration; it is called on each provisioning callback, mobile connect and
        // Wifi connected event.
        if (!(checkDsRegistration())) {
            try {
                new NamedThread(new Runnable() {
                    public void run() {
                        DSRegistrar dsRegistrar = new DSRegistrar(context);
                        dsRegistrar.register(ApplicationPrefs.getInstance(context).getValidClientId());
                    }
                }).start();
            } catch (Exception e) {
                Logger.error(TAG, "Failed to create iPassThread", e.getMessage());
            }
        }
    }

    @Override
    public String getOwnerName() {
        return null;
    }

    @Override
    public void onWifiNotification(WifiLinkEvent event) {
        // Called by WifiStateMachine; forwarding to message 4 keeps all link handling on the state
        // machine's looper.
        synchronized (ConnectionManager.this) {
            Message msg = Message.obtain(connectionHandler, 4, event);
            connectionHandler.sendMessage(msg);
        }
    }

    public final void printNetworkProperties(ConnectionState connState, WifiNetwork network) {
        if (network == null) {
            Logger.error(TAG, "cannot print network properties - network instance is null");
        } else {
            // The instance hash is logged in hex so separate WifiNetwork objects for the same SSID
            // can be told apart.
            Logger.info(TAG, String.format("state: %s network properties: %s instance=%x", connState,
                    network.toString(), network.hashCode()));
        }
    }

    /**
     * Runs every message on the looper returned by getLooper(), so link events, connect requests
     * and auth results are handled one at a time on that thread.
     */
    private class ConnectionHandler extends Handler {
        ConnectionHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            // Unlisted what-codes fall through the switch and are ignored.
            switch (msg.what) {
                case 4:
                    handleWifiLinkEvent((WifiLinkEvent) msg.obj);
                    break;
                case 5:
                    Logger.info(TAG, "received pre-connect connect request msg");
                    ConnectRequest cRequest = (ConnectRequest) msg.obj;
                    WifiNetwork network = cRequest.network;
                    ConnectTrigger mode = cRequest.connectMode;
                    // A request needs a defined SSID. The credentials provider is rebuilt for each
                    // request, from the SMC credential when the network has one, before the
                    // pre-connect broadcast; an OMProceedConnectEvent or OMIgnoreConnectEvent
                    // later continues or ends the handshake.
                    if (network != null && network.ssidDefined()) {
                        if (network.getSMCCredential() != null)
                            credentialsManager = new CredentialsProvider(context, network.getSMCCredential());
                        else
                            credentialsManager = new CredentialsProvider(context);
                        Logger.info(TAG, "initiating preconnect request for: ", network.ssid);
                        setPreConnectPhase(true);
                        EventCenter.getInstance().broadcast(new OMPreConnectEvent(network, mode));
                    } else {
                        Logger.info(TAG,
                                "not initiating preconnect request as SSID is empty");
                    }
                    break;
                case 6:
                    Logger.info(TAG, "received proceed connect request msg");
                    cRequest = (ConnectRequest) msg.obj;
                    network = cRequest.network;
                    mode = cRequest.connectMode;
                    proceedConnect(mode, network);
                    break;
                case 7:
                    handleAuthResult((AuthNotification) msg.obj);
                    break;
            }
        }

        /**
         * Opens a browser for the active network: the gateway's redirection URL when the network
         * record says the gateway returns one, otherwise the record's local content URL. A missing
         * network, record or result, or a missing or non-http(s) URL, returns without launching.
         */
        private void handleGisNotification(GisAuthNotification gisAuthResult) {
            WifiNetwork activeNw = getActiveNetwork();
            if (activeNw == null) {
                Logger.error(TAG, "no active network to doPostGisSuccessTasks");
                return;
            }

            Uri redirectionUri = null;
            WifiNetworkRecord nwRecord = activeNw.nwRecord;
            if (nwRecord == null) {
                Logger.error(TAG, "network record is null");
                return;
            }

            // The record's gateway flag chooses where the URL comes from; only this branch needs
            // the notification itself.
            if (nwRecord.getGatewayReturnedURLFlag()) {
                if (gisAuthResult == null) {
                    Logger.error(TAG, "no auth result");
                    return;
                }
                String forwardingUrl = gisAuthResult.getRedirectionUrl();
                if (!TextUtil.isNullOrEmpty(forwardingUrl) && isValidRedirectUrl(forwardingUrl)) {
                    Logger.info(TAG, "redirection url is ", forwardingUrl);
                    redirectionUri = Uri.parse(forwardingUrl);
                    if (redirectionUri == null) {
                        Logger.info(TAG, "gateway URI is null");
                        return;
                    }
                } else {
                    Logger.info(TAG, "invalid/missing gateway redirect url");
                    return;
                }
            } else {
                String localContentUrl = activeNw.nwRecord.getLocalContentURL();
                if (!TextUtil.isNullOrEmpty(localContentUrl)
                        && isValidRedirectUrl(localContentUrl)) {
                    Logger.info(TAG, " redirection url is set to  " + localContentUrl);
                    redirectionUri = Uri.parse(localContentUrl);
                    if (redirectionUri == null) {
                        Logger.info(TAG, "local content uri is null");
                        return;
                    }
                } else {
                    Logger.info(TAG, "invalid/missing local content url");
                    return;
                }
            }
            launchBrowser(redirectionUri);

        }

        /**
         * Builds a VIEW intent for the URI and starts it from the stored context.
         */
        private void launchBrowser(Uri redirectionUri) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    redirectionUri);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(browserIntent);
        }

        /**
         * Codes 14407 and 17050 open the browser, 20003 is only logged, and every other code is
         * ignored.
         */
        private void handleGisAuthResult(GisAuthNotification gisAuthResult) {
            if (gisAuthResult == null) {
                Logger.error(TAG, "error in gis auth result");
                return;
            }
            int errorCode = gisAuthResult.getResponseCode();
            switch (errorCode) {
                case 14407: // fall through
                case 17050: {
                    handleGisNotification(gisAuthResult);
                    break;
                }
                case 20003: {
                    Logger.info(TAG, "onGisAuthNotification ", 20003);
                    break;
                }
                default:
                    break;
            }
        }

        private void handleAuthResult(AuthNotification authResult) {
            if (authResult == null) {
                Logger.error(TAG, "error processing auth result");
            }
            if (authResult instanceof GisAuthNotification) {
                handleGisAuthResult((GisAuthNotification) authResult);
            }
        }

        private boolean isValidRedirectUrl(String url) {
            URL uri;
            try {
                uri = new URL(url);
                String protocol = uri.getProtocol();
                if (protocol == null) {
                    Logger.error(TAG, "no protocol");
                    return false;
                }
                if ("http".equals(protocol) || "https".equals(protocol)) {
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e) {
                Logger.error(TAG, "invalid url exception: ", e.getMessage());
                return false;
            }
        }
    }

    /**
     * Sets the AmIOn entries on the payload and records the connection status in the active
     * accumulator.
     *
     * @return : whether event was successfully handled
     *
     */
    private boolean handleWalledGarden(WalledGardenEvent event) {
        // Both payload kinds receive the current AmIOn list from ConfigManager; other payload
        // types skip this step.
        if (event.getPayload() instanceof CaptivePortalEvent) {
            CaptivePortalEvent captivePortalEvent = (CaptivePortalEvent) event.getPayload();

            captivePortalEvent.setAmIOnEntries(ConfigManager.getInstance(context)
                    .getAmIOnList());
        } else if (event.getPayload() instanceof AuthServicesEvent) {
            AuthServicesEvent sccAmIOnFailEvent = (AuthServicesEvent) event.getPayload();
            sccAmIOnFailEvent.setAmIOnEntries(ConfigManager.getInstance(context)
                    .getAmIOnList());
        }

        // The active accumulator is marked with status 0 and code 19113, and the method always
        // returns true, so the machine proceeds into walledGardenState from every source listed in
        // the table.
        AccumulatorGroup activeAccumulator = accumulatorManager.getActiveAccumulator();
        activeAccumulator.addLeafAccumulator(new LeafAccumulator(
                "connectionStatus", "0"));
        activeAccumulator.addLeafAccumulator(new LeafAccumulator(
                "connectionStatusCode", String
                .valueOf(19113)));
        Logger.info(TAG, "current network in associated, posssibly no internet");
        return true;
    }

    /**
     * Sets the state timeout of the service wait state to the payload's retry interval.
     *
     * @param event
     * @return : whether event was successfully handled
     */
    private boolean handleServiceWait(ServiceWaitEvent event) {
        // The cast assumes an AuthServicesEvent payload; its retry interval becomes
        // serviceWaitState's timeout, which initializeTransitionTable does not set.
        AuthServicesEvent authService = (AuthServicesEvent) event.getPayload();
        setStateTimeout(serviceWaitState, authService.getRetryInterval());
        return true;
    }

    private boolean handleWaitForThemisStatus(WaitForThemisStatusEvent event) {
        // Without an authService the event's captcha flag is left as the event sets it.
        if (authService != null) {
            event.setShowCaptcha(authService.enabled);
        }
        return true;
    }

    /**
     * sets the login fields for LoginEvent, for FHIS, FLT1, FLT2, FLT3, PRP1 and GC records
     *
     * @return : whether event was successfully handled
     */
    private boolean handleLogin(LoginEvent event) {
        // Fills the LoginEvent from cached fields, then walks every auth record: FHIS records with
        // a network record add the SSID and BSSID identity, FLT1 and FLT3 add activation URLs,
        // FLT2 adds captcha and flight-info URLs, PRP1 and GC add flight info. Later records
        // overwrite earlier values of the same kind.
        WifiNetwork network = (WifiNetwork) ((LoginDataEvent) event.getPayload()).getNetwork();
        event.setAmIOnList(amIOnList);
        event.setISEELPublicKey(iseelPublicKey);
        event.setISEELAlgorithm(iseelAlgorithm);
        event.setISEELKeyVersion(iseelKeyVersion);
        Credentials credential = getCredentials(network);
        event.setCredentials(credential);

        // The API-based entries depend on authService captured by the last AmIOn test; without it
        // those records add nothing.
        AuthRecordList authLst = network.getAuthRecords();
        if (authLst != null) {
            List<NaiCredentialBuilder> recs = authLst.getAllRecords();
            if (recs != null) {
                for (NaiCredentialBuilder rec : recs) {
                    if (rec.getAuthMethod().equals(AuthMethod.FHIS)) {
                        if (rec.getNwRecord() != null) {
                            WifiIdentity id = new WifiIdentity();
                            id.setBssid(network.getBSSID());
                            id.setSsid(network.getSSID());
                            event.setFhisData(id);
                        }
                    } else if (rec.getAuthMethod().equals(AuthMethod.FLT1) || rec.getAuthMethod().equals(AuthMethod.FLT3)) {
                        if (authService != null) {
                            event.setInflightAuthUrl(authService.getApi(ServiceCategory.ActivateDevice),
                                    authService.getApi(ServiceCategory.ActivationState));
                        }
                    } else if (rec.getAuthMethod().equals(AuthMethod.FLT2)) {
                        if (authService != null) {
                            event.setInflightCaptchaUrl(authService.getApi(ServiceCategory.CaptchaURL),
                                    authService.getApi(ServiceCategory.ValidateCaptchaURL));
                            event.setFlightInfoApi(authService.getApi(ServiceCategory.FlightInformation));
                        }
                    } else if (rec.getAuthMethod().equals(AuthMethod.PRP1) || rec.getAuthMethod().equals(AuthMethod.GC)) {
                        if (authService != null) {
                            event.setFlightInfoApi(authService.getApi(ServiceCategory.FlightInformation));
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * sets scc rest info for logout wispr method
     *
     * @return : whether event was successfully set
     */
    private boolean handleLogoutRequest(LogoutEvent event) {
        // The network is read from the LogOutEvent2 payload; a null network leaves the event
        // unchanged.
        WifiNetwork network = (WifiNetwork) ((LogOutEvent2) event.getPayload()).getNetwork();
        if (network != null) {
            AuthRecordList authLst = network.getAuthRecords();
            if (authLst != null) {
                List<NaiCredentialBuilder> recs = authLst.getAllRecords();
                if (recs != null) {
                    for (NaiCredentialBuilder rec : recs) {
                        // Only FLT3 records with an authService add a logout API; other methods
                        // log out without one.
                        if (rec.getAuthMethod().equals(AuthMethod.FLT3) && authService != null) {
                            event.setLogOutApi(authService.getApi(ServiceCategory.LogOff));
                        }
                    }
                }
            }
        }
        return true;
    }

    private boolean handleLoginSuccess(LoginSuccessEvent event) {
        // Reads the login result code but proceeds with true whatever it is.
        LoginResultEvent result = (LoginResultEvent) event.getPayload();
        int returnCode = result.getLoginResult();

        return true;
    } // method handleLoginSuccess

    /**
     * Attaches the current authService, which may be null, to the failure result.
     */
    private boolean handleLoginFailed(LoginFailedEvent event) {
        ((LoginResultEvent) event.getPayload()).setInflightService(authService);
        return true;
    }

    private boolean handleLogoutComplete(LogoutCompleteEvent event) {
        return true;
    }

    private boolean handleQoeCheck(QoECheckEvent event) {
        return true;
    }

    /**
     * Result handler for testConnectivity; each callback runs under the manager's lock.
     */
    private class AmIOnCallback implements AmIOnChecker.StatusListener {
        @Override
        public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int code) {
            synchronized (ConnectionManager.this) {
                com.sollevel.statemachine.State currState = getCurrentState();
                ConnectTrigger currentConnMode = getConnectMode();

                // CONNECTED tells NetworkTransportHelper the network validated; walled-garden,
                // login-failed and AmIOn-failed states retry the login flow, and
                // wifiConnectedState announces CONNECTIVITY_CHECK_PASSED.
                if (status == AmIOnChecker.ConnectionStatus.CONNECTED) {
                    Logger.info(TAG, "Random internet connectivity result: CONNECTED");
                    evaluate(true);
                    WifiNetwork activeNw = getActiveNetwork();
                    if (currState == walledGardenState || currState == loginFailedState
                            || currState == amIOnFailedState) {
                        retryConnection(getConnectMode());
                    } else if (currState == wifiConnectedState) {
                        broadcastConnection(ConnectionState.CONNECTIVITY_CHECK_PASSED, activeNw,
                                null);
                    }
                } else {
                    WifiNetwork nw = getActiveNetwork();
                    // A failed check on a connected, auto-connect, identified network without an
                    // active session-limit timeout restarts the flow as AUTO_CONN, closing the
                    // open-access session record first for open-access networks.
                    if (isWifiConnected() && isAutoConnecEnabled() && nw != null
                            && nw.isIpassIdentifiedNetwork()
                            && !SessionLimitController.getInstance(context).isTimeoutEnabled()) {
                        Logger.info(TAG,
                                "Retry connection because logout or don't have internet connectivity anymore");
                        if (OaaUtils.isOpenAccess(nw.getCurrentAuthRecord())) {
                            OpenAccessAuthenticator.getInstance(context).collectSessionStopRecord(
                                    nw, getCurrentSessionId(), true);
                        }
                        startRetry(ConnectTrigger.AUTO_CONN);
                    } else {
                        // Otherwise, unless an attempt is underway, the network is marked not
                        // validated and a WalledGardenEvent is posted, which has a transition from
                        // wifiConnectedState to walledGardenState.
                        if (!isWifiConnecting()) {
                            Logger.info(TAG,
                                    "Internet connectivity check failed, will fall to associated state");
                            evaluate(false);
                            WalledGardenEvent captivePortalEvent = new WalledGardenEvent(true,
                                    currentConnMode, nw);
                            captivePortalEvent.setBehindCaptivePortal(isBehindCaptivePortal(status));
                            captivePortalEvent.setAccumulator(accumulatorManager
                                    .getActiveAccumulator());
                            postEvent(captivePortalEvent);
                        } else {
                            Logger.debug(TAG,
                                    "Ignoring AmIOn callback because connection process is underway. CurrentState = ",
                                    currState);
                        }
                    }
                }
            }
        } // method onTestAmIOnCallback
    } // class AmIOnCallback

    /**
     * Message payload that pairs a network with its trigger for messages 5 and 6.
     */
    private class ConnectRequest {
        private WifiNetwork network;

        private ConnectTrigger connectMode;

        ConnectRequest(WifiNetwork net, ConnectTrigger mode) {
            this.network = net;
            this.connectMode = mode;
        }
    }

    /**
     * Disconnects from the active network and records the switch action.
     */
    public void switchNetwork(SwitchAction action) {
        switchNetwork(action, null);
    }

    /**
     * Unlike disconnect(SwitchAction, ...), no logout is attempted: the disconnect request is
     * posted directly.
     */
    public void switchNetwork(SwitchAction action, Object extra) {
        synchronized (ConnectionManager.this) {
            Logger.info(TAG, "switchNetwork called with ", action.toString());

            WifiNetwork activeNetwork = getActiveNetwork();
            if (activeNetwork == null) {
                Logger.error(TAG, "no active network to disconnect");
                return;
            }
            // Only a non-null extra produces the AUTO_DISCONNECT broadcast; without one only the
            // switch record is broadcast.
            if (extra != null) {
                broadcastConnection(ConnectionState.AUTO_DISCONNECT, activeNetwork, extra);
            }
            accumulatorManager.setDisconnectStartTime();
            broadcastRecordConnection(activeNetwork, action, extra);
            // The disconnect start time and switch record are logged before the request is posted,
            // so they precede any teardown events.
            disconnect(activeNetwork);
        }
    }// method switchNetwork()

    @TargetApi(29)
    public void addNetworkSuggestions(List<WifiNetwork> networkSuggestion) {
        // Suggestion outcomes are reported through onSuggestionChangeState when WifiStateMachine
        // calls it.
        wifiManager.addWifiNetworkSuggestions(networkSuggestion);
    }

    /**
     * Order matters: super.start() must run before getLooper() so connectionHandler binds to the state
     * machine's looper; the listeners subscribed afterwards post to connectionHandler and would fail if it
     * were still null.
     */
    private void initialize() {
        Logger.info(TAG, "initialize: ", super.toString());
        // Creates the ConnectionHistoryRecorder singleton early; the returned instance is not
        // kept.
        ConnectionHistoryRecorder.getInstance(context);
        sessionIdManager = new SessionIdManager(context);
        baseSessionId = sessionIdManager.getSessionId();
        // WifiStateMachine gets this manager as its notification listener before start(), and on Q
        // and later also as its suggestion listener.
        wifiManager = new WifiStateMachine(context, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiManager.registerSuggestionChangedListener(this);
        }

        // Starts the base machine; getLooper() is used only after this call.
        super.start();

        connectionHandler = new ConnectionHandler(getLooper());
        credentialsManager = new CredentialsProvider(context);
        appVisibilityMonitor = new ProvisionEventReceiver();
        appVisibilityMonitor.register(this);

        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.subscribe(AppVisibilityEvent.class, appVisibilityListener);
        eventCenter.subscribe(OMConnectivityEvent.class, connectivityListener);
        eventCenter.subscribe(OMLocationEvent.class, locationListener);
        eventCenter.subscribe(OMProceedConnectEvent.class, proceedConnectListener);

        // The suspension state from the constructor decides whether the ignore-connect, login and
        // authenticator listeners subscribe now; onResumeState subscribes them later.
        if (!suspended) {
            eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
            eventCenter.subscribe(OMLoginEvent.class, loginListener);
            eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
        }
    }// method initialize

    @Override
    public void onProvisionCallback(OMProvisionEvent e) {
        // Acts only on a completed, successful provisioning. The first such call per cycle
        // initializes WifiStateMachine and, when not suspended, the lazy SSID and location
        // helpers; every such call reloads AmIOn, auto-connect-directory and ISEEL configuration,
        // attempts DS registration, cleans stale entries, applies the scan lock and dispatches a
        // SessionEvent.
        ProvisionState provisionState = e.getOperationState();
        ProvisionResult provisionResult = e.getResult();
        boolean skipProvision = e.isPersistentWifiScan();

        if (isProvisionCompleted(provisionState, provisionResult)) {
            Logger.info(TAG, "on provisioned mIsInitialized" + initialized);
            // initialized is cleared again by onResumeState, which reopens this one-time setup.
            if (initialized == false) {

                wifiManager.initialize(context, skipProvision, suspended);
                if (!suspended) {
                    lazySsidManager = new LazySsidManager(context);
                    netLocationHelper = new NetLocationHelper(context);
                }
                initialized = true;
            }
            // Replaces the cached AmIOn list that handleLogin passes to each login.
            amIOnList = ConfigManager.getInstance(context)
                    .getAmIOnList();
            forceAutoConnectDir = ConfigManager.getInstance(context).hasForceAutoConnectDir();
            iseelAlgorithm = ConfigManager.getInstance(context)
                    .getISEELAlgorithm();
            iseelKeyVersion = ConfigManager.getInstance(context)
                    .getISEELKeyVersion();
            iseelPublicKey = ConfigManager.getInstance(context)
                    .getISEELPublicKey();
            ConfigManager.getInstance(context).getProfileID();
            registerDS();
            // Cleanup of saved configurations runs on Q and earlier, on its own thread; its
            // exceptions are logged there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                new NamedThread(new Runnable() {
                    public void run() {
                        try {
                            removeiPassEntries();
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception:", e.getMessage());
                        }
                    }
                }, "SMC.CleariPassEntries").start();
            }
            // Applied after forceAutoConnectDir has been reloaded above.
            updateWifiScanLock();
            EventManager.getInstance().dispatchEvent(new SessionEvent(), 4);
        }
    }// method onProvisionEvent

    /**
     * Removes stale open Wifi entries that came from the directory.
     */
    public void removeiPassEntries() {

        // Deletes saved open configurations whose first cached record came from the directory,
        // except the one whose SSID matches the current connection. Example: a directory-sourced
        // open network X is deleted while connected to Y, but kept while connected to X.
        WifiConfiguration network;
        List<WifiConfiguration> availableNetworks = wifiManager.getConfiguredAccessPts();
        IpassNetworkCache cache = IpassNetworkCache.getInstance(context);
        String connectedNetwork = "";
        // With no current or pending connection the comparison SSID stays empty.
        if (wifiManager.isConnectedOrConnecting()) {
            connectedNetwork = wifiManager.getConnectionInfo().getSSID();
        }

        if (availableNetworks != null) {
            Logger.info(TAG, "removing stale Wifi network entries");
            for (int i = 0; i < availableNetworks.size(); i++) {
                network = availableNetworks.get(i);

                // A null configuration ends the whole scan, not just this entry.
                if (network == null) {
                    Logger.info(TAG, "No valid Wifi configuration found");
                    return;
                }

                String networkCapabilities = wifiManager.getWifiConfigurationSecurity(network);
                if (networkCapabilities.equals("Open")) {
                    ArrayList<WifiNetworkRecord> nwFromCache = cache.getNetworkRecord(
                            WifiNetwork.stripSsidQuotes(network.SSID), networkCapabilities);
                    // Only the first cached record for the SSID is checked.
                    if (nwFromCache != null
                            && nwFromCache.get(0).getSource() == WifiNetworkRecord.ProfileSource.DIRECTORY
                            && !nwFromCache.get(0).getSsid().equals(connectedNetwork)) {
                        Logger.info(TAG, String.format("flushing : %s (%d)", network.SSID,
                                network.networkId));
                        wifiManager.delete(network, false);
                    }
                }
            }
        }
    }

    public void onSuspendState() {
        // Undoes the optional subscriptions and helpers set up for the unsuspended state;
        // WifiStateMachine is told as well.
        suspended = true;
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(ignoreConnectListener);
        eventCenter.unsubscribe(loginListener);
        eventCenter.unsubscribe(authenticatorListener);
        // IllegalStateException from unregistering the client-id receiver is logged and does not
        // stop the rest of the suspension.
        try {
            sessionIdManager.unregisterClientIdReceiver();
        } catch (IllegalStateException e) {
            Logger.error(TAG, e.getMessage());
        }
        setPreConnectPhase(false);

        if (netLocationHelper != null) {
            netLocationHelper.unregisterEvents();
            netLocationHelper = null;
        }

        if (lazySsidManager != null) {
            lazySsidManager.unregisterReceiver();
            lazySsidManager = null;
        }
        if (wifiManager != null) {
            wifiManager.onSuspendState();
        }
        Logger.debug(TAG, "Suspended ConnectionManager");
    }

    public void onResumeState() {
        // Subscribes the three optional listeners again and re-registers the client-id receiver.
        suspended = false;
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
        eventCenter.subscribe(OMLoginEvent.class, loginListener);
        eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);

        sessionIdManager.registerClientIdReceiver();
        if (wifiManager != null) {
            wifiManager.onResumeState();
        }
        // Clearing initialized makes the next successful provisioning callback repeat
        // WifiStateMachine.initialize and recreate the helpers dropped on suspend.
        initialized = false;
        Logger.debug(TAG, "Resumed ConnectionManager");
    }

    public void registerConnectionSwitchHandler(ConnectionSwitchListener connSwitchListener) {
        this.connectionSwitchListener = connSwitchListener;
    }

    public void registerQoEHandler(QoeChecker qoeChecker) {
        this.qoeChecker = qoeChecker;
    }

    /**
     * Get the Speed Test Mode.
     *
     * @return the handler's speed test mode, or NONE if no QoE handler is registered
     */
    public PreferenceProfile.SpeedTestMode getSpeedTestMode() {
        // Without a checker the mode is NONE, so no speed test is performed.
        if (qoeChecker != null) {
            return qoeChecker.getSpeedTestMode();
        } else {
            Logger.info(TAG, "Check QoE handler is null, will not perform Test");
            return PreferenceProfile.SpeedTestMode.NONE;
        }
    }

    private boolean handleTestAmIOnEvent(TestAmIOnEvent event) {
        // Records the test start time and captures authService from the payload, then fills
        // auto-redirect, AmIOn timeout and non-portal vicinity policies for the SSID. Any other
        // payload type returns false, so the event does not proceed.
        synchronized (ConnectionManager.this) {
            wifiConnectedTime = new Date();
            if (event.getPayload() instanceof PortalUrlEvent) {
                PortalUrlEvent payload = (PortalUrlEvent) event.getPayload();
                WifiNetwork network = (WifiNetwork) payload.getNetwork();
                authService = payload.getAuthService();
                event.setAutoRedirectEnabled(PolicyManager.getInstance().isAutoRedirectEnabled(
                        network.ssid, GlobalRedirectPolicy.RedirectType.AM_I_ON));
                event.setTimeoutPolicy(
                        PolicyManager.getInstance().getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AM_I_ON));
                event.setNonPortalVicinity(PolicyManager.getInstance().getNonPortalCurationVicinity());

            } else {
                Logger.error(TAG, "invalid event instance");
                return false;
            }
            return true;
        }
    }

    private boolean handleConnectRequest(ConnectRequestEvent event) {
        boolean handled = false;
        // Sets connectMode for app-started sessions and takes connectingNetwork from the payload,
        // marking it CONNECTING; other payload types return false.
        if (event.getPayload() instanceof CredentialsResult) {
            BaseNetworkEvent payload = (CredentialsResult) event.getPayload();
            connectingNetwork = (WifiNetwork) payload.getNetwork();
            connectingNetwork.setConnectionStatus(ConnectionState.CONNECTING);
            this.connectMode = payload.getConnectionMode();
            handled = true;
        } else {
            Logger.error(TAG, "invalid event instance");
        }
        return handled;
    }

    private boolean handleCancelConnection(CancelConnectionEvent event) {
        // Always broadcasts CONNECTION_CANCELLED but proceeds only outside idleState. Example: a
        // key-required network gets error code 0 and no accumulator leaves, then a DISCONNECTED
        // broadcast and an MDS check; any other network records status 0, code 23003 and end
        // times, and is broadcast with 23003.
        com.sollevel.statemachine.State currState = super.getCurrentState();
        boolean proceed = currState != idleState;
        NetworkConnection network = (WifiNetwork) ((DisableNetworkEvent) event.getPayload()).getNetwork();
        boolean keyRequired = network.getConnectionStatus() == ConnectionState.WIFI_KEY_REQUIRED;
        int errorCode = 0;
        AccumulatorGroup activeAccumulator = accumulatorManager.getActiveAccumulator();
        // The key-required status is read before the network is marked cancelled below, since that
        // overwrites it.
        if (network.getConnectionStatus() != ConnectionState.WIFI_KEY_REQUIRED) {
            activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", "0"));
            activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",
                    String.valueOf(23003)));
            activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime",
                    TimeUtil.getCurrentTime()));
            activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                    Long.toString(System.currentTimeMillis())));
            errorCode = 23003;
        }
        network.setConnectionStatus(ConnectionState.CONNECTION_CANCELLED);
        broadcastConnectionEvent(ConnectionState.CONNECTION_CANCELLED, network, errorCode, null);
        if (keyRequired) {
            network.setConnectionStatus(ConnectionState.DISCONNECTED);
            broadcastConnection(ConnectionState.DISCONNECTED, network, null);
            checkAndNotifyMDSConnection();
        }
        return proceed;
    }

    private boolean handleConnectionFailed(ConnectionFailedEvent event) {
        // FailureResult and PreAuthResultEvent payloads need no extra work but still proceed;
        // unrecognized payloads return false.
        BaseNetworkEvent payload = (BaseNetworkEvent) event.getPayload();
        if (payload instanceof FailureResult) {

        } else if (payload instanceof LoginResultEvent) {
            LoginResultEvent loginResultEvent = (LoginResultEvent) payload;
            WifiNetwork network = (WifiNetwork) loginResultEvent.getNetwork();
            int returnCode = loginResultEvent.getLoginResult();
            AuthMethod accessType = loginResultEvent.getAuthMethod();
            if (accessType == AuthMethod.GIS) {
                // && binds tighter than ||: a GIS failure is recorded as DEMOTE when the code is
                // 17105 or 17103 on a USER_CONN attempt, or for any code when the session is
                // neither AUTO_CONN nor USER_CONN. Example: 17103 under AUTO_CONN gives false, so
                // nothing is recorded.
                if ((returnCode == 17105 || returnCode == 17103)
                        && loginResultEvent.getConnectionMode() == ConnectTrigger.USER_CONN || !isClientInitiatedConnection()) {
                    broadcastRecordConnection(network, SwitchAction.DEMOTE, null);
                }
            }
            // onAuthNotification skips these same two codes, so message 7 carries them by this
            // path only.
            if (17100 == returnCode || 17505 == returnCode) {
                Message msg = Message.obtain(connectionHandler, 7, new GisAuthNotification(returnCode));
                connectionHandler.sendMessage(msg);
            }
        } else if (payload instanceof PreAuthResultEvent) {

        } else {
            return false;
        }
        return true;
    }

    private boolean handleWifiConnected(WifiConnectedEvent event) {
        Logger.info(TAG, "onWifiConnected , calling DSRegister");
        registerDS();
        return true;
    }

    private boolean handleWifiTransportRequest(WifiTransportRequestEvent event) {
        Logger.info(TAG, "onWifiTransportRequestEvent");
        return true;
    }

    private boolean handleWifiDisconnecting(WifiDisconnectingEvent event) {
        // Proceeds only when the Wifi layer still reports a connected or connecting link;
        // otherwise the WifiDisconnectingEvent is refused.
        boolean discPending = false;
        if (wifiManager.isConnectedOrConnecting()) {
            discPending = true;
        } else {
            Logger.info(TAG, "no active connection found to disconnect");
        }
        return discPending;
    }

    private boolean handleWifiDisconnected(WifiDisconnectedEvent event) {
        // Clears any armed geofence and stamps the disconnect end time for every payload, but
        // proceeds only with a DisableNetworkEvent payload.
        boolean success = false;
        if (event.getPayload() instanceof DisableNetworkEvent) {
            success = true;
        }
        geofenceNeeded = false;
        accumulatorManager.setDisconnectEndTime();
        return success;
    }

    /**
     * Decides whether a disconnect request is processed in the current state.
     *
     * @param event
     * @return whether the SM should proceed with this event
     */
    private boolean handleDisconnectRequest(DisconnectRequestEvent event) {
        // Example: a disconnect request while only mobile data is up (mdsConnectedState) is
        // refused.
        com.sollevel.statemachine.State currState = super.getCurrentState();
        return (currState != idleState && currState != mdsConnectedState);
    }

    /**
     * Marks the connection for a Wifi POI if needed and logs the acquired IP details.
     *
     * @param event
     * @return whether the SM should proceed with this event
     */
    private boolean handleIpAcquired(IPAcquiredEvent event) {
        boolean success = false;

        WifiNetwork network = (WifiNetwork) ((DhcpResult) event.getPayload()).getNetwork();

        // Create WiFi POI if necessary
        cancelPoiTimer();
        // The mark arms the geofence only for an OS-initiated connection to a different SSID from
        // the one that dropped; a mark for A followed by the OS joining B arms it, while rejoining
        // A does not.
        if (poiMark != null) {
            if (poiMark.shouldMarkConnectionForPoi() && !TextUtil.isNullOrEmpty(poiMark.getSsid())
                    && !poiMark.getSsid().equals(network.getSSID())
                    && getConnectMode() == ConnectTrigger.OS_CONN) {
                Logger.info(TAG, "Will create Wifi POI if this connection is successful");
                geofenceNeeded = true;
            }
        }
        // The mark is consumed whether or not it matched, and its timer was cancelled just before.
        poiMark = null;

        Logger.info(TAG, "RECEIVED_IP: ", wifiManager.getDhcpInfo(), " SSID: ",
                wifiManager.getConnectionInfo().getSSID(), " AccessType: ", getActiveAccessType());

        success = true;
        return success;
    }

    /**
     * Requests a location update and records the connecting network.
     *
     * @param event
     * @return whether the SM should proceed with this event
     */
    private boolean handleLinkConnecting(LinkConnectingEvent event) {
        boolean ret = false;
        Date connectingTime = new Date();
        // lastLocation is cleared before the location request, so getLocation() returns null until
        // the requested update arrives; the pre-auth blacklist flag is reset for the new attempt.
        if (event.getPayload() instanceof WifiPayload) {

            lastLocation = null;
            OMLocationRequestEvent locationReq = new OMLocationRequestEvent(0, 0, true);
            EventCenter.getInstance().broadcast(locationReq);

            WifiPayload payload = (WifiPayload) event.getPayload();
            WifiNetwork network = payload.getWifiNetwork();
            network.setBlackListedInPreAuth(false);
            // connectingNetwork is replaced only when the SSID is defined, so an event with an
            // undefined SSID keeps the previous network.
            if (network.ssidDefined()) {
                connectingNetwork = network;
            }
            ret = true;
        } else {
            Logger.error(TAG, "invalid event instance");
        }
        return ret;
    }

    private boolean handleLinkLocal(LinkLocalEvent event) {
        return true;
    }

    private boolean handleMdsConnectedEvent(MdsConnectedEvent event) {
        Logger.info(TAG, "MDS connected");
        // The MDS connection gets its own request-type accumulator rather than the active Wifi
        // one.
        AccumulatorGroup accum = accumulatorManager
                .getAccumulator(ConnectionAccumulatorHelper.ConnectionRequestType.MDS_CONNECTION_REQUEST);
        event.setAccumulator(accum);
        return true;
    }

    private boolean handlePreAmIon(PreAmIonEvent event) {
        Payload payload = event.getPayload();
        // AuthServicesEvent payloads get the auth-services policy for the network's SSID.
        if (payload != null && payload instanceof AuthServicesEvent) {
            AuthServicesEvent authPayload = (AuthServicesEvent) payload;
            WifiNetwork nw = (WifiNetwork) authPayload.getNetwork();
            authPayload.setAuthServices(PolicyManager.getInstance().getAuthServices(nw.getSSID()));
        }
        // Every PreAmIonEvent gets the current AmIOn configuration, whatever its payload.
        event.setAmIOnConfig(ConfigManager.getInstance(context).getAmIOnList());
        return true;
    }

    /**
     * Sets the credentials for the pre-auth step.
     *
     * @param event
     * @return whether the SM should proceed with this event
     */
    private boolean handlePreAuth(PreAuthEvent event) {
        // Credentials follow the same X8021 selection as getCredentials(WifiNetwork).
        CredentialsAmIOnResultEvent preAuthPayload = (CredentialsAmIOnResultEvent) event
                .getPayload();

        Credentials creds = getCredentials((WifiNetwork) preAuthPayload.getNetwork());
        event.setCredentials(creds);

        return true;
    }

    private boolean handleLinkDisconnected(WifiLinkEvent evt) {
        WifiPayload payload = (WifiPayload) evt.getPayload();
        WifiNetwork network = payload.getWifiNetwork();

        // An authenticating network that drops before reaching wifiConnectedState during an
        // AUTO_CONN session has its saved profile deleted.
        if (network.supportsAuthentication() && !this.isWifiConnected()
                && this.getConnectMode() == ConnectTrigger.AUTO_CONN) {
            Logger.info(
                    TAG,
                    "LinkDisconnectedEvent occurred before successful connection, removing the profile for network ",
                    network.getSSID());
            delete(network, false);
        }

        // A connected AUTO_CONN session on an identified network whose signal is above the
        // configured threshold arms a POI mark for the next connection, cleared after 60 s.
        if (isWifiConnected() && this.getConnectMode() == ConnectTrigger.AUTO_CONN && network.isIpassIdentifiedNetwork()) {
            if (network.getSignalLevel() > context.getResources().getInteger(DimenIds.inherited_geofence_signal_level)) {
                Logger.info(TAG, "Marking next connection for Wifi POI.");
                poiMark = new PoiMark(true, network.getSSID());
                startPoiTimer();
            }
        }

        // Every link loss becomes a WifiDisconnectedEvent carrying the active accumulator; its
        // table entry leads from startState to disconnectDoneState.
        WifiDisconnectedEvent event = new WifiDisconnectedEvent(network, getConnectMode());
        event.setAccumulator(accumulatorManager.getActiveAccumulator());
        super.postEvent(event);
        return true;
    }

    @TargetApi(29)
    public int removeAllWifiSuggestions() {
        return wifiManager.removeAllWifiSuggestions();
    }

    public Date getWifiConnectedTime() {
        return wifiConnectedTime;
    }

    public boolean isAutoConnecEnabled() {
        // Reads from the provider built for the most recent pre-connect request.
        return credentialsManager.isAutoConnectEnabled();
    }

    public void resetPollTime() {
        Logger.info(TAG, "resetPollTime");
        // Only captcha controllers have a poll counter; other access types are left alone.
        AuthController authenticator = AuthenticatorFactory.getAuthenticator(getActiveAccessType(), context);
        if (authenticator != null && authenticator instanceof CaptchaAuthController) {
            ((CaptchaAuthController) authenticator).resetCaptchaPollCounter();
        }
    }

    public void setNetworkTCAcceptance() {
        Logger.info(TAG, "setNetworkTCAcceptance");
        // Only controllers that accept network terms are updated; others are left alone.
        AuthController authenticator = AuthenticatorFactory.getAuthenticator(getActiveAccessType(), context);
        if (authenticator != null && authenticator instanceof NetworkTermsAcceptor) {
            ((NetworkTermsAcceptor) authenticator).setNetworkTCAcceptance();
        }
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        // idleState is the initial state, so getConnectMode() reads UNINITIALIZED until a session
        // starts.
        return idleState;
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    @Override
    protected void createStates() {
        // Creates one instance of every state, each bound to this manager; the fields are compared
        // by identity elsewhere, so each must be created only once.
        startState = new ExitState(this);
        idleState = new IdleState(this);
        connectingState = new ConnectingState(this);
        connectionFailedState = new ConnectionFailedState(this);
        ipAcquiredState = new IPAcquiredState(this);
        testAmIOnState = new AmIOnTestState(this);
        wifiTransportState = new WifiTransportRequestState(this);
        amIOnFailedState = new AmIOnFailedState(this);
        preAuthState = new PreAuthState(this);
        themisStatusState = new WaitForThemisStatusState(this);
        themisProbeState = new ThemisProbingState(this);
        loggingInState = new LoggingInState(this);
        loggedInState = new LoginSuccessState(this);
        qoeCheckState = new QoECheckState(this);
        wifiConnectedState = new WifiConnectedState(this);
        walledGardenState = new WalledGardenState(this);
        linkLocalState = new LinkLocalState(this);
        loggingOutState = new LoggingOutState(this);
        logoutCompleteState = new LogoutDoneState(this);
        loginFailedState = new LoginFailedState(this);
        preAmIonState = new PreAmIonState(this);
        captchaState = new HumanVerifyState(this);
        serviceWaitState = new ServiceWaitState(this);
        networkSuspendedState = new NetworkRequestBlockedState(this);
        wifiForegroundWaitState = new WaitForAppForegroundState(this);
        disconnectingState = new WifiDisconnectingState(this);
        disconnectDoneState = new WifiDisconnectedState(this);
        mdsConnectedState = new MdsConnectedState(this);
        mdsDisconnectingState = new MdsDisconnectedState(this);
        finalState = new FinalState(this);
    }

    @Override
    protected void initializeTransitionTable() {
        // The first four entries use startState as their source state.
        addTransition(ConnectRequestEvent.class, startState, connectingState);
        addTransition(DisconnectRequestEvent.class, startState, disconnectingState);
        addTransition(CancelConnectionEvent.class, startState, disconnectingState);
        addTransition(WifiDisconnectedEvent.class, startState, disconnectDoneState);

        // Link setup: link activity moves idle, MDS-connected and connecting states into
        // connectingState, and an acquired IP leads from idle, MDS-connected or connecting to
        // ipAcquiredState.
        addTransition(LinkConnectingEvent.class, idleState, connectingState);
        addTransition(LinkConnectingEvent.class, mdsConnectedState, connectingState);
        addTransition(ConnectionFailedEvent.class, connectingState, connectionFailedState);
        addTransition(IPAcquiredEvent.class, idleState, ipAcquiredState);
        addTransition(MdsConnectedEvent.class, idleState, mdsConnectedState);
        addTransition(LinkConnectingEvent.class, connectingState, connectingState);
        addTransition(LinkLocalEvent.class, connectingState, linkLocalState);
        addTransition(IPAcquiredEvent.class, mdsConnectedState, ipAcquiredState);
        addTransition(IPAcquiredEvent.class, connectingState, ipAcquiredState);

        // The transport request and app-foreground wait lead into preAmIonState, and a walled
        // garden after logout goes to walledGardenState.
        addTransition(WifiTransportRequestEvent.class, ipAcquiredState, wifiTransportState);
        addTransition(WaitForAppForegroundEvent.class, wifiTransportState, wifiForegroundWaitState);
        addTransition(PreAmIonEvent.class, wifiForegroundWaitState, preAmIonState);
        addTransition(WalledGardenEvent.class, logoutCompleteState, walledGardenState);

        // AmIOn phase: preAmIonState branches to the test, walled garden or suspension, and the
        // failure, suspended and walled-garden states can restart it with PreAmIonEvent.
        addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
        addTransition(AmIOnFailureEvent.class, testAmIOnState, amIOnFailedState);
        addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
        addTransition(PreAmIonEvent.class, wifiTransportState, preAmIonState);
        addTransition(WalledGardenEvent.class, preAmIonState, walledGardenState);
        addTransition(TestAmIOnEvent.class, preAmIonState, testAmIOnState);
        addTransition(NetworkAccessSuspendedEvent.class, preAmIonState, networkSuspendedState);
        addTransition(PreAmIonEvent.class, networkSuspendedState, preAmIonState);
        addTransition(NetworkAccessSuspendedEvent.class, testAmIOnState, networkSuspendedState);
        addTransition(NetworkAccessSuspendedEvent.class, walledGardenState, networkSuspendedState);
        addTransition(TestAmIOnEvent.class, networkSuspendedState, testAmIOnState);
        addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
        addTransition(LinkConnectingEvent.class, amIOnFailedState, connectingState);
        addTransition(WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
        addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);

        // Authentication phase: pre-auth, Themis status, optional captcha, login and success,
        // optional QoE check, then wifiConnectedState; WalledGardenEvent can leave most of these
        // states for walledGardenState.
        addTransition(PreAuthEvent.class, testAmIOnState, preAuthState);
        addTransition(ConnectionFailedEvent.class, preAuthState, connectionFailedState);
        addTransition(WifiConnectedEvent.class, testAmIOnState, wifiConnectedState);
        addTransition(WaitForThemisStatusEvent.class, preAuthState, themisStatusState);
        addTransition(CaptchaLaunchEvent.class, themisStatusState, captchaState);
        addTransition(LoginEvent.class, themisStatusState, loggingInState);
        addTransition(LoginEvent.class, captchaState, loggingInState);
        addTransition(WalledGardenEvent.class, themisStatusState, walledGardenState);
        addTransition(LoginSuccessEvent.class, loggingInState, loggedInState);
        addTransition(ConnectionFailedEvent.class, loggingInState, connectionFailedState);
        addTransition(WifiConnectedEvent.class, loggedInState, wifiConnectedState);
        addTransition(QoECheckEvent.class, loggedInState, qoeCheckState);
        addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
        addTransition(WalledGardenEvent.class, testAmIOnState, walledGardenState);
        addTransition(WalledGardenEvent.class, loggingInState, walledGardenState);
        addTransition(WalledGardenEvent.class, preAuthState, walledGardenState);
        addTransition(WalledGardenEvent.class, connectionFailedState, walledGardenState);
        addTransition(WalledGardenEvent.class, wifiConnectedState, walledGardenState);
        addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
        addTransition(WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
        addTransition(WifiConnectedEvent.class, loginFailedState, wifiConnectedState);

        // A connected session can be retested with PreAmIonEvent or logged out, and logout
        // completion leads to disconnectingState.
        addTransition(PreAmIonEvent.class, wifiConnectedState, preAmIonState);
        addTransition(LogoutEvent.class, wifiConnectedState, loggingOutState);
        addTransition(LogoutCompleteEvent.class, loggingOutState, logoutCompleteState);
        addTransition(WifiDisconnectingEvent.class, logoutCompleteState, disconnectingState);

        // Teardown reaches idleState through DisconnectDoneEvent from the MDS-disconnected,
        // disconnected or connection-failed states.
        addTransition(MdsDisconnectedEvent.class, mdsConnectedState, mdsDisconnectingState);
        addTransition(DisconnectDoneEvent.class, mdsDisconnectingState, idleState);
        addTransition(DisconnectDoneEvent.class, disconnectDoneState, idleState);
        addTransition(DisconnectDoneEvent.class, connectionFailedState, idleState);

        // Themis probing starts from idleState, and a failure or abort returns to idleState.
        addTransition(StartThemisProbeEvent.class, idleState, themisProbeState);
        addTransition(ConnectionFailedEvent.class, themisProbeState, idleState);
        addTransition(AbortThemisProbeEvent.class, themisProbeState, idleState);

        // Login failures from the AmIOn, login and captcha states all end in loginFailedState.
        addTransition(LoginFailedEvent.class, preAmIonState, loginFailedState);
        addTransition(LoginFailedEvent.class, loggingInState, loginFailedState);
        addTransition(LoginFailedEvent.class, captchaState, loginFailedState);

        // Service wait loops back to the AmIOn phase; its timeout is set per event by
        // handleServiceWait.
        addTransition(ServiceWaitEvent.class, preAmIonState, serviceWaitState);
        addTransition(PreAmIonEvent.class, serviceWaitState, preAmIonState);
        addTransition(TestAmIOnEvent.class, serviceWaitState, testAmIOnState);
        // On Lollipop and later, probing can also start while mobile data is connected.
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            addTransition(StartThemisProbeEvent.class, mdsConnectedState, themisProbeState);
        }
        // Timeouts of 4, 10 and 300 for the disconnecting, Themis-status and captcha states are
        // passed as given to setStateTimeout.
        setStateTimeout(disconnectingState, 4);
        setStateTimeout(themisStatusState, 10);
        setStateTimeout(captchaState, 300);

    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Called for each posted event; the boolean result tells the base machine whether to
        // proceed with it, and unlisted classes return false.
        synchronized (ConnectionManager.this) {
            boolean consume = false;
            // Dispatch compares exact classes, so a subclass of a listed event class falls through
            // to the final return.
            Class evtData = event.getClass();
            if (evtData.equals(ConnectRequestEvent.class)) {
                return handleConnectRequest((ConnectRequestEvent) event);
            } else if (evtData.equals(CancelConnectionEvent.class)) {
                return handleCancelConnection((CancelConnectionEvent) event);
            } else if (evtData.equals(LinkConnectingEvent.class)) {
                return handleLinkConnecting((LinkConnectingEvent) event);
            } else if (evtData.equals(ObtainIPAddrEvent.class)) {
                return true;
            } else if (evtData.equals(ConnectionFailedEvent.class)) {
                return handleConnectionFailed((ConnectionFailedEvent) event);
            } else if (evtData.equals(WifiKeyRequiredEvent.class) || evtData.equals(WifiKeyInvalidEvent.class)) {
                return true;
            } else if (evtData.equals(LinkLocalEvent.class)) {
                return handleLinkLocal((LinkLocalEvent) event);
            } else if (evtData.equals(IPAcquiredEvent.class)) {
                return handleIpAcquired((IPAcquiredEvent) event);
            } else if (evtData.equals(WifiTransportRequestEvent.class)) {
                return handleWifiTransportRequest((WifiTransportRequestEvent) event);
            } else if (evtData.equals(TestAmIOnEvent.class)) {
                return handleTestAmIOnEvent((TestAmIOnEvent) event);
            } else if (evtData.equals(AmIOnFailureEvent.class)) {
                return true;
            } else if (evtData.equals(PreAuthEvent.class)) {
                return handlePreAuth((PreAuthEvent) event);
            } else if (evtData.equals(WalledGardenEvent.class)) {
                return handleWalledGarden((WalledGardenEvent) event);
            } else if (evtData.equals(WaitForThemisStatusEvent.class)) {
                return handleWaitForThemisStatus((WaitForThemisStatusEvent) event);
            } else if (evtData.equals(PreAmIonEvent.class)) {
                return handlePreAmIon((PreAmIonEvent) event);
            } else if (evtData.equals(LoginEvent.class)) {
                return handleLogin((LoginEvent) event);
            } else if (evtData.equals(LoginSuccessEvent.class)) {
                return handleLoginSuccess((LoginSuccessEvent) event);
            } else if (evtData.equals(QoECheckEvent.class)) {
                handleQoeCheck((QoECheckEvent) event);
                return true;
            } else if (evtData.equals(LogoutEvent.class)) {
                return handleLogoutRequest((LogoutEvent) event);
            } else if (evtData.equals(LogoutCompleteEvent.class)) {
                return handleLogoutComplete((LogoutCompleteEvent) event);
            } else if (evtData.equals(LinkDisconnectedEvent.class)) {
                return handleLinkDisconnected((WifiLinkEvent) event);
            } else if (evtData.equals(WifiConnectedEvent.class)) {
                return handleWifiConnected((WifiConnectedEvent) event);
            } else if (evtData.equals(WifiDisconnectingEvent.class)) {
                return handleWifiDisconnecting((WifiDisconnectingEvent) event);
            } else if (evtData.equals(WifiDisconnectedEvent.class)) {
                return handleWifiDisconnected((WifiDisconnectedEvent) event);
            } else if (evtData.equals(DisconnectRequestEvent.class)) {
                return handleDisconnectRequest((DisconnectRequestEvent) event);
            } else if (evtData.equals(MdsConnectedEvent.class)) {
                return handleMdsConnectedEvent((MdsConnectedEvent) event);
            } else if (evtData.equals(MdsDisconnectedEvent.class)) {
                return true;
            } else if (evtData.equals(DisconnectDoneEvent.class)) {
                // A finished Wifi disconnect clears the location and resets connectMode, so the
                // next session starts from UNINITIALIZED; disconnects with other payloads leave
                // both unchanged.
                if (event.getPayload() instanceof DisableNetworkEvent
                        && ((DisableNetworkEvent) event.getPayload()).getNetwork() instanceof WifiNetwork) {
                    lastLocation = null;
                    this.connectMode = ConnectTrigger.UNINITIALIZED;
                }
                consume = true;
                return consume;
            } else if (evtData.equals(StartThemisProbeEvent.class)) {
                return true;
            } else if (evtData.equals(AbortThemisProbeEvent.class)) {
                return true;
            } else if (evtData.equals(LoginFailedEvent.class)) {
                return handleLoginFailed((LoginFailedEvent) event);
            } else if (evtData.equals(CaptchaLaunchEvent.class)) {
                return true;
            } else if (evtData.equals(ServiceWaitEvent.class)) {
                // Service wait proceeds only when handleServiceWait succeeds; it always returns
                // true after setting the timeout.
                consume = handleServiceWait((ServiceWaitEvent) event);
            } else if (evtData.equals(NetworkAccessSuspendedEvent.class)
                    || evtData.equals(WaitForAppForegroundEvent.class)) {
                consume = true;
            }
            return consume;
        }
    }

    public void onAuthNotification(AuthNotification authResult) {
        // A null notification is only logged.
        if (authResult != null) {
            int returnCode = authResult.getResponseCode();
            Logger.info(TAG, "received auth response: ", returnCode);

            // Codes 17100 and 17505 are not forwarded here; handleConnectionFailed forwards them.
            if (17100 != returnCode && 17505 != returnCode) {
                Message msg = Message.obtain(connectionHandler, 7, authResult);
                connectionHandler.sendMessage(msg);
            }
        } else {
            Logger.error(TAG, "invalid auth notification");
        }
    }

    public void updateConnectingNetwork(WifiNetwork connNetwork) {
        // Replaces the static field for every user of the manager.
        ConnectionManager.connectingNetwork = connNetwork;
    }

    public boolean isClientInitiatedConnection() {
        // Only AUTO_CONN and USER_CONN count; OS_CONN, THEMIS_PROBE and UNINITIALIZED give false.
        ConnectTrigger mode = getConnectMode();
        return mode == ConnectTrigger.AUTO_CONN
                || mode == ConnectTrigger.USER_CONN ? true : false;
    }

    @TargetApi(29)
    public boolean isSuggestedEAPNetwork(WifiNetwork nw) {
        return wifiManager.isSuggestedEAPNetwork(nw);
    }

    @TargetApi(29)
    public void removeSuggestionEAPNetworks() {
        wifiManager.removeSuggestionEAPNetworks();
    }

    @TargetApi(26)
    public void removePasspointConfiguration(String fqfn) {
        wifiManager.removePasspointConfiguration(fqfn);
    }

    @TargetApi(29)
    public void enableWifiSuggestion(boolean enable) {
        wifiManager.enableWifiSuggestion(enable);
    }

    public final void evaluate(boolean evaluate) {
        // The helper is null-checked before the validation result is passed on.
        NetworkTransportHelper netTransHelper = NetworkTransportHelper.getInstance(context);
        if (netTransHelper != null)
            netTransHelper.evaluate(evaluate);
    }

    @Override
    public void onSuggestionChangeState(boolean result) {
        // Relays WifiStateMachine's suggestion result to the single registered listener, if any.
        if (suggestionChangeListener != null) {
            suggestionChangeListener.onSuggestionChangeState(result);
        }
    }

    /**
     * Holds one listener at a time; a later registration replaces the earlier one.
     */
    public void registerSuggestionChangedListener(SuggestionChangeListener suggestionChangeListener) {
        this.suggestionChangeListener = suggestionChangeListener;
    }

    public final WifiStateMachine getWifiSM() {
        return wifiManager;
    }

    public WifiScanInfo getWifiConnectionInfo() {
        try {
            // Any exception from the Wifi layer is logged and yields null, so callers must handle
            // a null result.
            return wifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    public int getSignalLevel(int rssi) {
        return wifiManager.calculateSignalLevel(rssi, 4);
    }

    public Location getLocation() {
        // Null after a new link starts or a Wifi disconnect until a fresh location event arrives.
        return lastLocation;
    }

    @TargetApi(29)
    public void updateConnected(String bssid) {
        wifiManager.updateConnected(bssid);
    }

    public void onHandleSessionId(WifiNetwork network, ConnectTrigger connectMode) {

        // Advances the base session id unless the current record is X8021 and the session was
        // started by the app. Passpoint networks with a non-empty FQDN advance it without a
        // credential builder, all others with the current auth record.
        ConnectionLog.info("OM.ConnectionManagerSM", "Incrementing BaseSessionID for ", connectMode);
        boolean baseNS = true;
        AuthMethod Am = network.getCurrentAuthRecord() != null ? network.getCurrentAuthRecord().getAuthMethod() : AuthMethod.Unknown;
        // Example: X8021 with USER_CONN keeps the base id, while X8021 with OS_CONN or a non-X8021
        // record advances it; a missing auth record counts as Unknown.
        if(Am == AuthMethod.X8021 && (connectMode != ConnectTrigger.OS_CONN && connectMode != ConnectTrigger.UNINITIALIZED))
            baseNS = false;
        // The FQDN check decides only which argument incrementBaseSessionId receives.
        if(baseNS) {
            String fqdn = network.getPasspointFQDN();
            if(fqdn != null && !fqdn.isEmpty()){
                incrementBaseSessionId(null);
            }else incrementBaseSessionId(network.getCurrentAuthRecord());
        }
    }


    /**
     * Receives the suggestion result relayed by onSuggestionChangeState; registered through
     * registerSuggestionChangedListener.
     */
    public interface SuggestionChangeListener {

        void onSuggestionChangeState(boolean result);
    }

    /**
     * Set through registerConnectionSwitchHandler and called by notifyConnectionSwitch.
     */
    public interface ConnectionSwitchListener {

        void notifyConnectionSwitch();
    }

    /**
     * Carried on record-connection events as the step after a disconnect; proceedConnect and GIS
     * login failures use DEMOTE.
     */
    public enum SwitchAction {
        NONE, PROMOTE, DEMOTE, SUSPEND, DISABLE
    }

    /**
     * NONE is also returned by both QoE checks when no checker is registered.
     */
    public enum QoeResult {
        NONE, ABOVE_THRESHOLD, ABOVE_CELLULAR, LESS_THAN_THRESHOLD, LESS_THAN_CELLULAR
    }

    /**
     * This will perform the QoE check and share the result with connection manager
     *
     */
    public interface QoeChecker {

        QoeResult checkQoEofConnection(SpeedTestStats stats);

        QoeResult checkQoEofConnection(SpeedTestResult SpeedTestResult);

        PreferenceProfile.SpeedTestMode getSpeedTestMode();
    }
}
