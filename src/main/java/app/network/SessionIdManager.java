/*
 * Builds and caches the session identifier sent with connection attempts: a two-character literal
 * prefix followed by the stored client id and an encoded dialer counter kept in the default shared
 * preferences. The constructor builds a first id with no credential builder and registers a local
 * broadcast receiver, and when the client-id action arrives the id is rebuilt with the new client
 * id. resolveSessionId may advance the counter before building, while rebuildSessionId and
 * updateClientId rebuild without advancing it. Each build also resets the clientId and
 * encodedCounter fields that the getters return.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.util.CounterEncoder;
import app.util.TextUtil;

import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.jsonlog.connection.ConnectionLog;

/*
    This class helps maintain a session id through the lifetime of connect/disconnect operations.
 */
class SessionIdManager {


    private String clientId;
    private String encodedCounter;
    private String sessionId;

    /**
     * Static, so all instances share the context last passed to a constructor, and the receiver
     * and helpers all use it.
     */
    private static Context appContext;
    /**
     * Shared by all instances: once any instance has registered, another instance's
     * registerClientIdReceiver does nothing until unregisterClientIdReceiver clears the flag.
     */
    private static boolean registered = false;

    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                ConnectionLog.info("OM.SessionIdMgr", "no action specified in the intent");
                return;
            }
            ConnectionLog.info("OM.SessionIdMgr", "Received intent " + action);
            if (action.equals("com.fendaTro.OpenMobile.ClientIDReceived")) {
                // registerDS runs on the connection manager first, then the id is rebuilt with no
                // credential builder so the new client id from application prefs is used.
                ConnectionManager basePref = ConnectionManager.getInstance(appContext);
                basePref.registerDS();
                updateClientId();
            }
        }
    };


    SessionIdManager(Context context) {
        appContext = context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        this.sessionId = buildSessionId(appContext, settings, null);

        registerClientIdReceiver();
    }

    private String encodeDialerCounter(SharedPreferences settings) {
        long dialerCount = settings.getLong("dialerCounter", 0);
        return CounterEncoder.getEncodedCounter(dialerCount, 3);
    }


    private boolean appendDynPwdSessionId(NaiCredentialBuilder nbuilder, StringBuilder builder) {
        boolean rval = false;
        if ((nbuilder != null) && (nbuilder.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd)) {
            // Uses the user's session identifier prefix when set, otherwise the literal 0D; with
            // client id AB, no stored prefix and encoded counter E the result is 0DAB followed by
            // E.
            String prefix = !TextUtil.isNullOrEmpty(UserPref.getInstance(
                    appContext).getSessionIdentifierPrefix()) ? UserPref.getInstance(
                    appContext).getSessionIdentifierPrefix() : "0D";
            builder.append(prefix + clientId + encodedCounter);
            rval = true;
        }
        return rval;
    }

    private boolean appendIseelSessionId(Context context, NaiCredentialBuilder nbuilder, StringBuilder builder) {
        boolean rval = false;
        if ((nbuilder != null) && nbuilder.canDoISEELAuth(context)) {
            // Key version, algorithm, client id and encoded counter are joined with no separators.
            builder.append(ConfigManager.getInstance(context).getISEELKeyVersion()
                    + ConfigManager.getInstance(context).getISEELAlgorithm() + clientId + encodedCounter);
            rval = true;
        }
        return rval;
    }

    private boolean appendUsidSessionId(NaiCredentialBuilder nbuilder, StringBuilder builder) {
        boolean rval = false;
        if ((nbuilder != null) && nbuilder.getNetworkUSIDEnabled() == false) {
            builder.append("0Q" + clientId + encodedCounter);
            rval = true;
        }
        return rval;
    }

    private String createSessionId(NaiCredentialBuilder nbuilder) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        int activatedState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
        // Only activation states 2 and 3 advance the counter; in other states the new id reuses
        // the current count.
        if ((activatedState == 2) || (activatedState == 3)) {
            incrementDialerCounter(settings);
        }
        return buildSessionId(appContext, settings, nbuilder);
    }

    private void incrementDialerCounter(SharedPreferences settings) {
        long dialerCount = settings.getLong("dialerCounter", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("dialerCounter", (dialerCount + 1));
        // commit writes synchronously, so the following buildSessionId reads the new value; a
        // stored 5 becomes 6 and the id is built from 6.
        editor.commit();
    }

    private String buildSessionId(Context context, SharedPreferences settings, NaiCredentialBuilder nbuilder) {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

        // These fields are set first because the append helpers read them instead of taking them
        // as arguments.
        clientId = prefs.getClientID();
        encodedCounter = encodeDialerCounter(settings);
        String sid = "0U" + clientId + encodedCounter;
        StringBuilder sessionIdString = new StringBuilder();

        // if getNetworkUSIDEnabled() is false, then we need to send Q:dialerId
        if (appendDynPwdSessionId(nbuilder, sessionIdString) ||
                appendIseelSessionId(context, nbuilder, sessionIdString) ||
                appendUsidSessionId(nbuilder, sessionIdString)) {

            sid = sessionIdString.toString();

        } else if (nbuilder == null) {
            String sessionIdentifierPrefix = UserPref.getInstance(appContext).getSessionIdentifierPrefix();
            if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)) {
                sessionIdString.append(sessionIdentifierPrefix);
                sessionIdString.append(clientId + encodedCounter);
                sid = sessionIdString.toString();
            } else {
                if (UserPref.getInstance(context).canDoDynamicPasswordAuth())
                    sid = "0D" + clientId + encodedCounter;
            }
        }
        return sid;
    }

    String getSessionId() {
        return this.sessionId;
    }


    String getEncodedCounter() {
        return this.encodedCounter;
    }

    String getClientId() {
        return this.clientId;
    }

    /**
     * Neither advances the counter nor consults a credential builder; it always gives 0X plus the
     * current client id and encoded counter.
     */
    String refreshSessionId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);

        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
        clientId = prefs.getClientID();
        encodedCounter = encodeDialerCounter(settings);

        String sid = "0X" + clientId + encodedCounter;
        this.sessionId = sid;
        return sessionId;
    }

    /**
     * Shares the instance lock with rebuildSessionId so two builds do not interleave writes to the
     * shared fields.
     */
    synchronized String resolveSessionId(NaiCredentialBuilder nbuilder) {
        sessionId = createSessionId(nbuilder);
        ConnectionLog.info("OM.SessionIdMgr", "SessionId: ", sessionId);

        return sessionId;
    }

    void registerClientIdReceiver() {
        if (!registered) {
            ConnectionLog.info("OM.SessionIdMgr", "registering for client id intent");

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.fendaTro.OpenMobile.ClientIDReceived");

            LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, iFilter);
            registered = true;
        }
    }

    /**
     * The flag is cleared even when nothing was registered, and only this instance's receiver is
     * removed.
     */
    void unregisterClientIdReceiver() {
        if (registered) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(clientIdReceiver);
        }
        registered = false;
    }

    /**
     * Rebuilds with the given builder and context without advancing the counter, so repeated calls
     * give the same id until the counter or client id changes.
     */
    synchronized String rebuildSessionId(Context context, NaiCredentialBuilder nbuilder) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        sessionId = buildSessionId(context, settings, nbuilder);
        return sessionId;
    }

    public void updateClientId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);

        sessionId = buildSessionId(appContext, settings, null);
        ConnectionLog.info("OM.SessionIdMgr", "Updated client id...");
    }
}
