/*
 * Runs a PRP1 login as a state machine that moves from Idle to Lookup to Login to WebviewDisplay.
 * login() posts a lookup event carrying the candidate configs. LookupState then picks one config
 * in this order: by an airline code fetched over HTTP, by regexes matched on PRP1LoginActivity's
 * first page, or by the first wildcard config. It then posts a login event. The activity and the
 * states talk only through EventCenter broadcasts of the nested WebviewStatusEvent,
 * WebviewDisplayEvent and LookupResultEvent classes. Each login outcome becomes a
 * PRPLoginDoneEvent, which onEvent turns into a PRPAuthNotification broadcast. Credentials and the
 * accumulator are read from fields when events are built, so values set after login() do not reach
 * events already posted.
 */
package com.sollevel.auth.prp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.ResourceIds;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.http2.ResponseCallback;
import app.passpoint.policy.ProviderConfig;
import app.profile.WifiNetworkRecord;
import app.util.TimeUtil;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.ProbeResult;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PRP1 authentication controller. This is responsible for bringing up the
 * PRP1LoginActivity that performs the user login for PRP1 based ssids.
 *
 */
public class PRP1Authenticator extends StateMachine implements AuthController
{
    /**
     * Timeout applied to WebviewDisplayState in initializeTransitionTable; when it fires,
     * onTimeout fails the login with 28012.
     */
    static final int STATE_TIMEOUT = 300;

    static final String TAG = "PRP1Authenticator";

    // States
    private IdleState initialState;
    private ExitState finalState;
    private WebviewDisplayState webviewDisplayState;
    private LoginState loginState;
    private LookupState lookupState;

    /**
     * Set from the PRPLookupRequest in login() and copied into the login payload by onLogin.
     */
    private String ssid;

    /**
     * Stored by setUserCreds and copied into each LoginPayload by onLogin, from where LoginState
     * passes them to the activity as intent extras.
     */
    private String username;
    private String password;

    /**
     * Supplied by setAccumulator and attached to every state machine event posted here;
     * recordConnectionStatus also adds its status leaves to it.
     */
    private AccumulatorGroup accumulator;

    /**
     * Broadcast by PRP1LoginActivity with the final login outcome; whichever WebviewBaseState is
     * subscribed receives it through its StatusSubscriber.
     */
    static class WebviewStatusEvent extends OMEvent {
        private final boolean success;
        private final int statusCode;

        WebviewStatusEvent(boolean success, int statusCode, ProbeResult result) {
            this.success = success;
            this.statusCode = statusCode;
        }
    }

    /**
     * Sent with display state 1 by PRP1LoginActivity once its page scripts finish; LoginState
     * converts it into the PRPWebviewDisplayEvent that moves the machine to WebviewDisplayState.
     */
    static class WebviewDisplayEvent extends OMEvent {
        private final int displayState;

        WebviewDisplayEvent(int displayState) {
            this.displayState = displayState;
        }
    }

    /**
     * Result of the regex lookup in PRP1LoginActivity: the first configured regex found on the
     * page, or null when none matched, which LookupState treats as a fallback to the wildcard
     * config.
     */
    static class LookupResultEvent extends OMEvent {
        private final String matchedRegex;

        LookupResultEvent(String matchedRegex) {
            this.matchedRegex = matchedRegex;
        }
    }

    /**
     * Carried by PRPLookupEvent into LookupState, which reads it back through getPayload(); when
     * lookupInfo or its url is null no airline code fetch happens.
     */
    private static class LookupPayload extends Payload {
        private final List<WifiNetworkRecord.PrpAuthConfig> configs;
        private final ProviderConfig.ApiInfo lookupInfo;

        private LookupPayload(List<WifiNetworkRecord.PrpAuthConfig> configs, ProviderConfig.ApiInfo lookupInfo) {
            this.configs = configs;
            this.lookupInfo = lookupInfo;
        }
    }

    /**
     * config and bringToFront are fixed when LookupState picks a config; ssid, username and
     * password stay null until onLogin fills them, and launchLoginActivity then sends them to the
     * activity as extras.
     */
    private static class LoginPayload extends Payload {
        private final FHISConfig config;
        private final boolean bringToFront;

        private String ssid;
        private String username;
        private String password;

        private LoginPayload(FHISConfig config, boolean bringToFront) {
            this.config = config;
            this.bringToFront = bringToFront;
        }
    }

    private static class WebviewDisplayPayload extends Payload {
        private WebviewDisplayPayload(int displayState) {}
    }

    /**
     * onLoginDone builds the PRPAuthNotification from statusCode alone.
     */
    private static class LoginDonePayload extends Payload {
        private final int statusCode;

        private LoginDonePayload(boolean success, int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * Moves the machine from Idle to Lookup; built by login() from a PRPLookupRequest.
     */
    private static class PRPLookupEvent extends StateMachineEvent {
        PRPLookupEvent(List<WifiNetworkRecord.PrpAuthConfig> configs, ProviderConfig.ApiInfo lookupInfo) {
            super("PRPLookupEvent");
            payload = new LookupPayload(configs, lookupInfo);
        }
    }

    /**
     * Moves the machine from Lookup to Login; onEvent also intercepts it to fill the payload's
     * credentials.
     */
    private static class PRPLoginEvent extends StateMachineEvent {
        private PRPLoginEvent(FHISConfig config, boolean bringToFront) {
            super("PRPLoginEvent");
            payload = new LoginPayload(config, bringToFront);
        }
    }

    /**
     * Moves the machine from Login to WebviewDisplay; posted by LoginState when the activity
     * reports its display event.
     */
    private static class PRPWebviewDisplayEvent extends StateMachineEvent {
        PRPWebviewDisplayEvent(int displayState) {
            super("PRPWebviewDisplayEvent");
            payload = new WebviewDisplayPayload(displayState);
        }
    }

    /**
     * Posted for each login outcome: a webview status, the display state timeout, or no usable
     * config. It has no transition table entry and is handled in onEvent, which broadcasts the
     * status code.
     */
    private static class PRPLoginDoneEvent extends StateMachineEvent {
        PRPLoginDoneEvent(boolean success, int statusCode) {
            super("PRPLoginDoneEvent");
            payload = new LoginDonePayload(success, statusCode);
        }
    }

    // States

    private static class IdleState extends com.sollevel.statemachine.State
    {
        public IdleState( StateMachine owner )
        {
            super( "IdleState", owner );
        }
    }

    private static class ExitState extends com.sollevel.statemachine.State
    {
        public ExitState( StateMachine owner )
        {
            super( "ExitState", owner );
        }
    }

    /**
     * Shared base for states that listen for webview events from PRP1LoginActivity. The
     * subscriptions last from onEnter until reset, or in LoginState until it is left.
     */
    private static abstract class WebviewBaseState extends com.sollevel.statemachine.State {
        /**
         * Non-null only while subscribed; each subscribe method drops any previous subscriber
         * first, so re-entering a state never registers twice.
         */
        private StatusSubscriber statusSubscriber;
        private DisplaySubscriber displaySubscriber;

        WebviewBaseState(String name, StateMachine owner) {
            super(name, owner);
        }

        abstract void onWebviewStatus(WebviewStatusEvent event);
        abstract void onWebviewDisplay(WebviewDisplayEvent event);

        void subscribeStatus() {
            unsubscribeStatus();
            statusSubscriber = new StatusSubscriber();
            EventCenter.getInstance().subscribe(WebviewStatusEvent.class, statusSubscriber);
        }

        void unsubscribeStatus() {
            if (statusSubscriber != null) {
                EventCenter.getInstance().unsubscribe(statusSubscriber);
            }
            statusSubscriber = null;
        }

        void subscribeDisplay() {
            unsubscribeDisplay();
            displaySubscriber = new DisplaySubscriber();
            EventCenter.getInstance().subscribe(WebviewDisplayEvent.class, displaySubscriber);
        }

        void unsubscribeDisplay() {
            if (displaySubscriber != null) {
                EventCenter.getInstance().unsubscribe(displaySubscriber);
            }
            displaySubscriber = null;
        }

        /**
         * Adds the outcome to the shared accumulator. The status code is written twice, as
         * connectionStatusCode and as sqmFhisErrorCode. The end time is written both as a
         * formatted string and as epoch milliseconds. Callers here pass "1" or "0" as
         * connectedStr.
         */
        void recordConnectionStatus(String connectedStr, int statusCode)
        {
            ConnectionLog.i(ownerName, "SQM_CODE: ", statusCode);
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(statusCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectedStr));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(statusCode)));
        }

        /**
         * Wraps the outcome in a PRPLoginDoneEvent tagged with the accumulator and posts it; the
         * machine's onLoginDone then reports it.
         */
        void postLoginDone(boolean success, int statusCode) {
            StateMachineEvent loginDoneEvent = new PRPLoginDoneEvent(success, statusCode);
            loginDoneEvent.setAccumulator(accumulator);
            super.postEvent(loginDoneEvent);
        }

        /**
         * Subscribes to both event types on entry, so the state reacts to whatever the activity
         * broadcasts while it is current.
         */
        @Override
        public void onEnter() {
            super.onEnter();
            subscribeDisplay();
            subscribeStatus();
        }

        /**
         * Drops both subscriptions; LoginState calls this before subscribing again on entry.
         */
        public void reset() {
            unsubscribeStatus();
            unsubscribeDisplay();
            statusSubscriber = null;
            displaySubscriber = null;
        }

        /**
         * Both receivers forward to the enclosing state's abstract handlers, so each subclass
         * decides what a display or status event means for it.
         */
        private class DisplaySubscriber extends OMEventReceiver<WebviewDisplayEvent> {
            @Override
            public void onEvent(WebviewDisplayEvent event) {
                onWebviewDisplay(event);
            }
        }

        private class StatusSubscriber extends OMEventReceiver<WebviewStatusEvent> {
            @Override
            public void onEvent(WebviewStatusEvent event) {
                onWebviewStatus(event);
            }
        }
    }

    // Picks the PRP config to log in with: by airline code, then by regex, then the wildcard.
    private static class LookupState extends com.sollevel.statemachine.State {

        /**
         * Handles the activity's regex lookup result. The matching config is cloned before use.
         * For example, with regex uids "a" and "b" plus a wildcard, a page matching "b" selects
         * the "b" config, while a null match selects the wildcard. Both branches pass bringToFront
         * true, so launchLoginActivity reorders the already running lookup activity to the front
         * instead of clearing it.
         */
        private class LookupResultSubscriber extends OMEventReceiver<LookupResultEvent> {
            @Override
            public void onEvent(LookupResultEvent event) {
                LookupPayload payload = (LookupPayload) getPayload();
                WifiNetworkRecord.PrpAuthConfig matched = null;

                // Find the regex config that matched the page
                if (event.matchedRegex != null) {
                    for (WifiNetworkRecord.PrpAuthConfig config : payload.configs) {
                        if (config.getUidType().equals("regex") &&
                                config.getUid().equals(event.matchedRegex)) {
                            matched = config.clone();
                            break;
                        }
                    }
                }

                if (matched != null) {
                    loginWithConfig(matched, true);
                } else {
                    loginWildcard(payload.configs, true);
                }
            }
        }

        /**
         * Non-null only while a regex lookup is pending; cleared on onEnter and onExit so a late
         * result from an earlier visit is not handled.
         */
        private LookupResultSubscriber lookupResultSubscriber;

        LookupState(StateMachine owner) {
            super("PRPLookupState", owner);
        }

        private void subscribeLookupResult() {
            unsubscribeLookupResult();
            lookupResultSubscriber = new LookupResultSubscriber();
            EventCenter.getInstance().subscribe(LookupResultEvent.class, lookupResultSubscriber);
        }

        private void unsubscribeLookupResult() {
            if (lookupResultSubscriber != null) {
                EventCenter.getInstance().unsubscribe(lookupResultSubscriber);
            }
            lookupResultSubscriber = null;
        }

        /**
         * Parses the config's blob as a PRP FHISConfig and posts PRPLoginEvent, which the
         * transition table maps from Lookup to Login.
         */
        private void loginWithConfig(WifiNetworkRecord.PrpAuthConfig cfg, boolean bringToFront) {
            FHISConfig config = FHISConfig.parseJson(-1L, cfg.getBlob(), FHISConfig.FhisConfigKeyType.PRP);

            StateMachineEvent event = new PRPLoginEvent(config, bringToFront);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        /**
         * Only the first wildcard config is used. When none exists the login fails with 28001.
         */
        private void loginWildcard(List<WifiNetworkRecord.PrpAuthConfig> configs, boolean bringToFront) {
            // Use the first config marked as wildcard. If there is none, fail the login.
            boolean attempted = false;
            for (WifiNetworkRecord.PrpAuthConfig config : configs) {
                if (config.isWildcard()) {
                    loginWithConfig(config, bringToFront);
                    attempted = true;
                    break;
                }
            }

            // This failure is posted without recordConnectionStatus, so no status leaves are added
            // to the accumulator in this case.
            if (!attempted) {
                ConnectionLog.i("PRPLookupState", "No valid PRP configuration present. Failing");
                StateMachineEvent loginDoneEvent = new PRPLoginDoneEvent(false, 28001);
                loginDoneEvent.setAccumulator(accumulator);
                super.postEvent(loginDoneEvent);
            }
        }

        /**
         * Only regex-type uids are collected. For example, uid types [airline_code, regex "x",
         * wildcard] yield ["x"], so the activity is launched. With no regex configs, the wildcard
         * path runs with bringToFront false, since no login activity has been started yet.
         */
        private void startRegexLookup(List<WifiNetworkRecord.PrpAuthConfig> configs) {
            // Let the login activity search the page source for the configured regexes.
            // If no regexes match, use the wildcard
            List<String> regexes = new ArrayList<>();
            for (WifiNetworkRecord.PrpAuthConfig config : configs) {
                if (config.getUidType().equals("regex")) {
                    regexes.add(config.getUid());
                }
            }

            // The subscription is made before the activity starts, so a result broadcast as soon
            // as the first page loads is not missed.
            if (regexes.size() > 0) {
                // Subscribe to results. We may resolve to a config or wildcard.
                subscribeLookupResult();

                Bundle extras = new Bundle();
                // The "lookup" action makes the activity run matchRegexes on its first page
                // instead of performing a login.
                extras.putString("action", "lookup");
                extras.putString("initialUrl", appContext.getString(ResourceIds.am_i_on_url));
                extras.putStringArrayList("regexes", new ArrayList<>(regexes));

                Intent loginIntent = new Intent(appContext, PRP1LoginActivity.class);
                loginIntent.putExtras(extras);
                // CLEAR_TOP closes any activities above an existing PRP1LoginActivity in the task
                // instead of stacking another copy on top.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                appContext.startActivity(loginIntent);
            } else {
                // No regexes to match. Try the wildcard.
                loginWildcard(configs, false);
            }
        }

        /**
         * Only airline_code configs are compared with the fetched code. A null code, from a failed
         * request or a missing JSON field, matches nothing and falls through to the regex lookup.
         * bringToFront is false because no login activity has been started on this path.
         */
        private void onAirlineCodeResolved(String airlineCode) {
            // Try to match the airline code
            LookupPayload payload = (LookupPayload) getPayload();

            WifiNetworkRecord.PrpAuthConfig matched = null;
            for (WifiNetworkRecord.PrpAuthConfig config : payload.configs) {
                if (config.getUidType().equals("airline_code")) {
                    if (airlineCode != null && config.getUid().equals(airlineCode)) {
                        matched = config;
                        break;
                    }
                }
            }

            if (matched != null) {
                // airline code matched
                loginWithConfig(matched, false);
                return;
            }

            // No airline code matched, fall through to regexes.
            startRegexLookup(payload.configs);
        }

        /**
         * Holds the state weakly so a pending HTTP request does not keep it alive; if it is gone
         * when the response arrives, the result is dropped and no login event is posted.
         */
        private class AirlineCodeCallback implements ResponseCallback {
            private final WeakReference<LookupState> lookupRef;

            private AirlineCodeCallback(LookupState owner) {
                lookupRef = new WeakReference<>(owner);
            }

            /**
             * Redirects are followed, and this object is the async callback, so the response
             * arrives in onResponse.
             */
            private void fetchAirlineCode(String url, String userAgent) {
                IpassHttpClient.IpassHttpClientBuilder clientBuilder = HttpClientFactory.getIpassHttpClientBuilder();
                clientBuilder.setConnectionTimeout(60);
                clientBuilder.setReadTimeout(60);
                clientBuilder.setFollowRedirects(true);
                IpassHttpClient client = clientBuilder.createIpassHttpClient();
                client.getAsync(url, userAgent, null, this);
            }

            @Override
            public void onResponse(HttpResponse2 httpResponse2) {
                // Stays null unless the request succeeded and the body parses down to
                // Response.flightInfo.airlineCode; a parse error is only logged. Either way
                // onAirlineCodeResolved runs, so the lookup continues while the state is still
                // reachable.
                String airlineCode = null;
                if (httpResponse2.isSuccess()) {
                    String responseBody = httpResponse2.getResponseBody();
                    // Try to fetch the airline code
                    if (responseBody != null) {
                        try {
                            airlineCode = new JSONObject(responseBody).getJSONObject("Response").getJSONObject("flightInfo").getString("airlineCode");
                        } catch (JSONException ex) {
                            ConnectionLog.e("PRPLookupState", ex.getMessage());
                        }
                    }
                }

                if (lookupRef.get() != null) {
                    lookupRef.get().onAirlineCodeResolved(airlineCode);
                }
            }
        }

        @Override
        public void onEnter() {
            super.onEnter();

            // Clears any subscriber left from an earlier visit before choosing the lookup path.
            unsubscribeLookupResult();

            LookupPayload payload = (LookupPayload) getPayload();
            List<WifiNetworkRecord.PrpAuthConfig> configs = payload.configs;

            // The airline fetch happens only when lookupInfo has a url and at least one config has
            // uid type airline_code; otherwise the regex lookup starts directly. For example, a
            // null lookupInfo with an airline_code config still goes straight to regexes.
            boolean shouldGetAirline = false;
            if (payload.lookupInfo != null && payload.lookupInfo.url != null) {
                for (WifiNetworkRecord.PrpAuthConfig config : configs) {
                    if (config.getUidType().equals("airline_code")) {
                        // If we have to get the airline_code, then fetch it first
                        shouldGetAirline = true;
                        break;
                    }
                }
            }

            if (shouldGetAirline) {
                // Fetch airline info
                new AirlineCodeCallback(this).fetchAirlineCode(payload.lookupInfo.url, payload.lookupInfo.userAgent);
            } else {
                startRegexLookup(configs);
            }
        }

        /**
         * Leaving the state stops listening for lookup results, so a late result does not post
         * another login.
         */
        @Override
        public void onExit() {
            super.onExit();
            unsubscribeLookupResult();
        }
    }

    /**
     * Launches the login webview with the chosen config and credentials, then waits. A display
     * event moves the machine to WebviewDisplayState, while a status event ends the login
     * directly.
     */
    private static class LoginState extends WebviewBaseState {
        /**
         * Copied from the payload when the activity is launched; cleared by reset.
         */
        private FHISConfig config;

        LoginState(StateMachine owner) {
            super("PRPLoginState", owner);
        }

        private void launchLoginActivity() {
            LoginPayload payload = (LoginPayload) getPayload();
            config = payload.config;

            Bundle extras = new Bundle();
            extras.putParcelable("config", config);
            extras.putString("ssid", payload.ssid);
            extras.putString("un", payload.username);
            extras.putString("pwd", payload.password);
            extras.putString("action", "login");
            extras.putString("initialUrl", appContext.getString(ResourceIds.am_i_on_url));

            Intent loginIntent = new Intent(appContext, PRP1LoginActivity.class);
            loginIntent.putExtras(extras);

            // When bringToFront is true, the running lookup activity is reordered to the front and
            // reused; otherwise CLEAR_TOP is used, as when no lookup activity was launched first.
            int flags = payload.bringToFront ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            loginIntent.setFlags(flags);
            appContext.startActivity(loginIntent);
        }

        @Override
        void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLog.i("PRPLoginState", String.format("Received result : %s with %d status code", event.success, event.statusCode));
            // The status is recorded before the done event is posted, so the accumulator already
            // holds it when the event is handled.
            recordConnectionStatus(event.success ? "1" : "0", event.statusCode);
            postLoginDone(event.success, event.statusCode);
        }

        @Override
        void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLog.i("PRPLoginState", "Received display event : ", event.displayState);

            // Re-posted as a state machine event because only PRPWebviewDisplayEvent is in the
            // transition table; this is what moves the machine from Login to WebviewDisplay.
            StateMachineEvent displayEvent = new PRPWebviewDisplayEvent(event.displayState);
            displayEvent.setAccumulator(accumulator);
            super.postEvent(displayEvent);
        }

        /**
         * reset runs first so stale subscriptions and config from a previous visit are dropped.
         * super.onEnter then subscribes before the activity starts, so no early broadcast is
         * missed.
         */
        @Override
        public void onEnter() {
            reset(); // reset initial state
            super.onEnter();
            launchLoginActivity();
        }

        @Override
        public void reset() {
            super.reset();
            config = null;
        }

        /**
         * Unsubscribing on exit hands the webview events over to WebviewDisplayState, which
         * subscribes again in its own onEnter.
         */
        @Override
        public void onExit() {
            super.onExit();
            unsubscribeStatus();
            unsubscribeDisplay();
        }
    }

    /**
     * Reached once the login page is shown. It waits for the final status from the activity,
     * bounded by STATE_TIMEOUT, and display events here are only logged.
     */
    private static class WebviewDisplayState extends WebviewBaseState {
        WebviewDisplayState(StateMachine owner) {
            super("PRPWebviewDisplayState", owner);
        }

        @Override
        void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLog.i("PRPWebviewDisplayState", String.format("Received result : %s with %d status code", event.success, event.statusCode));
            recordConnectionStatus(event.success ? "1" : "0", event.statusCode);
            postLoginDone(event.success, event.statusCode);
        }

        @Override
        void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLog.i("PRPWebviewDisplayState", "received display event");
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        /**
         * When the state's timeout fires, the login fails with 28012, which is recorded and
         * reported like any other status.
         */
        @Override
        public void onTimeout() {
            super.onTimeout();

            // Timeout! Post a failure to connect manager...
            recordConnectionStatus("0", 28012);
            StateMachineEvent loginDoneEvent = new PRPLoginDoneEvent(false, 28012);
            loginDoneEvent.setAccumulator(accumulator);
            super.postEvent(loginDoneEvent);
        }
    }

    /**
     * PRP1Authenticator Constructor.
     *
     */
    public PRP1Authenticator( Context context )
    {
        super(context, TAG, TAG);
    }

    /**
     * Builds all five states; initializeTransitionTable then links them.
     */
    @Override
    protected void createStates() {
        initialState = new IdleState(this);
        finalState = new ExitState(this);
        lookupState = new LookupState(this);
        loginState = new LoginState(this);
        webviewDisplayState = new WebviewDisplayState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return initialState;
    }

    @Override
    public String getOwnerName() {
        return TAG;
    }

    /**
     * Starts the state machine, which begins in the state returned by getInitialState.
     */
    @Override
    public void initialize() {
        super.start();
    }

    /**
     * Three transitions exist: Idle to Lookup on PRPLookupEvent, Lookup to Login on PRPLoginEvent,
     * and Login to WebviewDisplay on PRPWebviewDisplayEvent. Outcomes are posted as
     * PRPLoginDoneEvent and reported by onEvent.
     */
    @Override
    protected void initializeTransitionTable() {
        addTransition(PRPLookupEvent.class, initialState, lookupState);
        addTransition(PRPLoginEvent.class, lookupState, loginState);
        addTransition(PRPWebviewDisplayEvent.class, loginState, webviewDisplayState);
        setStateTimeout(webviewDisplayState, STATE_TIMEOUT);
    }

    /**
     * Only a PRPLookupRequest starts a login; anything else, including null, is logged and
     * ignored. The request's accumulator field is passed as the lookup API info.
     */
    @Override
    public void login(AuthResult authResult) {
        if (authResult != null && (authResult instanceof PRPLookupRequest)) {
            PRPLookupRequest req = (PRPLookupRequest) authResult;

            this.ssid = req.ssid;

            StateMachineEvent lookupEvent = new PRPLookupEvent(req.configs, req.accumulator);
            lookupEvent.setAccumulator(accumulator);
            super.postEvent(lookupEvent);
        } else {
            ConnectionLog.e(TAG, "Cannot perform login. Login info not of proper type");
        }
    }

    @Override
    public void logoff(String reason) {
    }

    /**
     * Broadcasts to EventCenter subscribers of OMAuthenticatorEvent; onLoginDone uses it to report
     * each login outcome.
     */
    public void notifyConnectionManager(AuthNotification notificationData) {
        OMAuthenticatorEvent event = new OMAuthenticatorEvent(notificationData);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Called for events posted to the machine: login events get their credentials filled, and done
     * events are reported. All other events return true unchanged.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        if (event instanceof PRPLoginEvent) {
            return onLogin((PRPLoginEvent) event);
        } else if (event instanceof PRPLoginDoneEvent) {
            return onLoginDone((PRPLoginDoneEvent) event);
        }
        return true;
    }

    @Override
    public void setAccumulator(AccumulatorGroup accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean isAllowed) {
    }

    @Override
    public void setAuthRetryEnabled(boolean isRetryEnabled) {
    }

    @Override
    public void setAuthTimeout(int authTimeout) {
        // authTimeout NOOP
    }

    @Override
    public void setConnectionFlowAccumulator(AccumulatorGroup accumulator) {
    }

    @Override
    public void setSessionId(String sessionId) {
        // Do nothing
    }

    @Override
    public void setTLSProtocols(String[] tlsProtocols) {
    }

    @Override
    public void setUserCreds(String username, String password, boolean forSysCfgOnly) {
        this.username = username;
        this.password = password;
    }

    /**
     * The abort intent is broadcast first, so a running login activity is stopped before the
     * machine shuts down.
     */
    @Override
    public void uninitialize() {
        ConnectionLog.i(TAG, "Shutting down..");


        // Stop any current fhis activities
        Intent endExistingIntent = new Intent("com.smcore.auth.fhis.ABORT_FHIS2");
        appContext.sendBroadcast(endExistingIntent);

        super.shutdown();
    }

    /**
     * Fills the payload in place from the authenticator's fields. launchLoginActivity reads the
     * same payload object, so these values reach the activity only if this runs before LoginState
     * is entered.
     */
    private boolean onLogin(PRPLoginEvent event) {
        LoginPayload payload = (LoginPayload) event.getPayload();
        // Update the payload with current config
        payload.username = username;
        payload.ssid = ssid;
        payload.password = password;
        return true;
    }

    /**
     * Each PRPLoginDoneEvent ends here as a PRPAuthNotification carrying its status code, for
     * example 28001 when no config was usable or 28012 on timeout.
     */
    private boolean onLoginDone(PRPLoginDoneEvent event) {
        LoginDonePayload payload = (LoginDonePayload) event.getPayload();
        notifyConnectionManager(new PRPAuthNotification(payload.statusCode));
        return true;
    }
}
