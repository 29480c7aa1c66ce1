package com.sollevel.conn.states;

import android.location.Location;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.net.mds.MdsNetwork;
import app.net.state.ConnectivityFlags;
import app.network.ConnectionManager;
import app.network.NetworkConnection;
import app.network.NetworkTransportHelper;
import app.network.result.BaseNetworkEvent;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.profile.WifiNetworkRecord;
import app.util.DozeUtil;
import app.util.Logger;
import app.wifi.WifiNetwork;
import app.wifi.WifiStateMachine;

import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.conn.database.ConnectionDatabase;
import com.sollevel.conn.database.entity.AmIonHistoryRecord;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.locationservice.geohash.Geohash;
import com.sollevel.statemachine.State;

import java.util.List;

/**
 * Base class for connection states; it holds the manager as ConnectionManager so subclasses can
 * use connection-specific calls the generic State does not expose.
 */
public abstract class ConnectionState extends State {

    ConnectionManager connectionManager;

    /**
     * Log tag of the connection states; it is the state's owner name.
     */
    protected final String logTag;

    public ConnectionState(String name, ConnectionManager manager) {
        super(name, manager);
        connectionManager = manager;
        logTag = ownerName;
    }

    /**
     * Helper function to convert coordinates to geohash string
     *
     * @param loc1 - first location object
     * @param loc2 - second location object
     * @return geohash strings based on lat and long of given location objects
     */
    private String[] getGeoHashes(Location loc1, Location loc2) {
        // Empty strings are the default, so a null location, or a failure while hashing, still
        // yields a two-element array and callers can index both slots.
        String location1 = "";
        String location2 = "";
        try {
            if (loc1 != null) {
                // Precision 6 gives a six-character geohash; both locations use the same precision
                // so their hashes compare cell for cell.
                location1 = Geohash.getGeoHashString(loc1.getLatitude(), loc1.getLongitude(), 6);
            }
            if (loc2 != null) {
                location2 = Geohash.getGeoHashString(loc2.getLatitude(), loc2.getLongitude(), 6);
            }
        } catch (Exception ex) {
            ConnectionLog.e(ownerName, ex.getMessage());
        }
        return new String[]{location1, location2};
    }

    private void logNetworkProperties() {
        try {
            Object payload = getPayload();
            // Only network events carry a network to describe; other payload types are logged as
            // wrong and otherwise ignored.
            if (payload instanceof BaseNetworkEvent) {
                BaseNetworkEvent networkEvent = (BaseNetworkEvent) getPayload();
                NetworkConnection network = networkEvent.getNetwork();
                if (network instanceof WifiNetwork) {
                    WifiNetwork wifi = (WifiNetwork) network;
                    ConnectionLog.i(ownerName, "Network properties : ", wifi.getLogString());
                } else if (network instanceof MdsNetwork) {
                    MdsNetwork mds = (MdsNetwork)network;
                    ConnectionLog.i(ownerName, "Mobile network properties : ", mds.toString());
                }
            } else {
                ConnectionLog.i(ownerName, "Wrong payload type");
            }
        } catch (Exception e) {
            // Logging must never break a state transition, so all errors here are caught and
            // logged.
            ConnectionLog.e(ownerName, "error while printing network properties");
            ConnectionLog.e(ownerName, e.getMessage());
        }
    }    @Override
    public void onEnter() {
        super.onEnter();
        logNetworkProperties();
    }

    static protected final void recordConnectionEvent(final WifiNetwork currentNetwork, final ConnectionManager.SwitchAction action) {
        OMRecordConnectionEvent recordConnectionEvent = new OMRecordConnectionEvent(currentNetwork, action, null);
        EventCenter.getInstance().broadcast(recordConnectionEvent);
    }


    /**
     * Helper method to create and broadcast connection state events
     * except connection result events
     */
    void broadcastEvent(app.connect.model.ConnectionState status, NetworkConnection network, int connectionStatusCode,
                        Object obj) {
        ConnectTrigger mode = connectionManager.getConnectMode();
        // A null network throws only when the log level is 2; at any other level the event is
        // still broadcast with a null network.
        if (network == null) {
            if (Logger.getLogLevel() == 2)
                throw new NullPointerException(" network is null while broadcasting: " + status);
        } else network.setConnectionStatus(status);

        OMConnectionEvent omConnectionEvent =
                new OMConnectionEvent(status, network, mode, connectionStatusCode,
                        getAccumulator(), connectionManager.getCurrentSessionId(),
                        connectionManager.getBaseSessionId(), obj);

        // Plain state events go out on the main thread, while result events below use the ordinary
        // broadcast.
        EventCenter.getInstance().broadcastOnMainThread(omConnectionEvent);
    }


    ConnectivityFlags buildCaptivePortalCapabilities(boolean hasCaptivePortal) {
        ConnectivityFlags capabilities = new ConnectivityFlags();
        capabilities.setCaptivePortalCapability(hasCaptivePortal);
        return capabilities;
    }

    /**
     * Method to create and broadcast connection state event
     *
     * @param status - connection state event
     * @param network - WifiNetwork object
     */
    protected final void broadcastConnectionEvent(app.connect.model.ConnectionState status, NetworkConnection network) {
        // Status code 0 and a null result are the defaults for the short overloads.
        broadcastEvent(status, network, 0, null);
    }

    /**
     * Method to create and broadcast connection state and error codes
     *
     * @param status - connection state event
     * @param network - WifiNetwork object
     * @param connectionStatusCode - error code enum
     */
    protected final void broadcastConnectionEvent(app.connect.model.ConnectionState status, NetworkConnection network, int connectionStatusCode) {
        broadcastEvent(status, network, connectionStatusCode, null);
    }

    protected final void broadcastConnectionEvent(app.connect.model.ConnectionState status, NetworkConnection network, int connectionStatusCode,
                                            Object result) {
        broadcastEvent(status, network, connectionStatusCode, result);
    }

    /**
     * Method to create and broadcast connection result events
     * includes state, error code, network type, accumulator group
     *
     * @param status - connection state event
     * @param network - WifiNetwork object
     * @param connectionStatusCode - error code enum
     */
    protected final void broadcastConnectionResultEvent(app.connect.model.ConnectionState status,
                                                        NetworkConnection network, int connectionStatusCode) {
        broadcastResultEvent(status, network, connectionStatusCode, null);
    }

    /**
     * Method to broadcast lowest level credential capture states
     * @param network - current network
     * @param NAIPrefix - System generated temp Prefix used to page the FM
     * @param shownCCHITransparentDialog - indicates wether or not User saw the transparent FOR YOUR INFORMATION dialog
     */
    protected final void broadcastISeelAuthEvent(String network, String NAIPrefix, boolean shownCCHITransparentDialog) {
        OMISEELAuthEvent iseelAuthEvent = new OMISEELAuthEvent(network, NAIPrefix, shownCCHITransparentDialog);
        EventCenter.getInstance().broadcast(iseelAuthEvent);
    }

    /**
     * Helper method to create and broadcast connection result event
     */

    void broadcastResultEvent(app.connect.model.ConnectionState status, NetworkConnection network,
                              int connectionStatusCode, Object result) {
        ConnectTrigger mode = connectionManager.getConnectMode();

        OMConnectionResultEvent omConnectionResultEvent =
                new OMConnectionResultEvent(status, network, mode,
                        connectionStatusCode, getAccumulator(),
                        connectionManager.getCurrentSessionId(), connectionManager.getBaseSessionId(), result);

        // Result events carry the same session ids and accumulator as state events, but they are
        // delivered through broadcast, not on the main thread.
        EventCenter.getInstance().broadcast(omConnectionResultEvent);
    }

    /**
     * Only networks that support authentication and were blacklisted during pre-auth get flagged;
     * all others are left unchanged.
     */
    public void evaluatePossibleFalsePositive(WifiNetwork wifiNetwork) {
        // if preauth fails, then it might be false positive
        if (!wifiNetwork.supportsAuthentication())
            return;

        if (wifiNetwork.isBlackListedInPreAuth()) {
            wifiNetwork.setSendFalsePositiveRecord(true);
            // Records the location class and the reason code as leaf accumulators on this state's
            // accumulator.
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    public void execute(Runnable command) {
        connectionManager.execute(command);
    }

    protected final NetworkTransportHelper getNetworkTransportHelper() {
        return NetworkTransportHelper.getInstance(appContext);
    }
    /**
     * Convenience method to get WifiStateMachine instance.
     *
     * @return WifiStateMachine instance
     */
    protected final WifiStateMachine getWifiSM() {
        return connectionManager.getWifiSM();
    }
    /**
     * Convenience method to get CONNECTION FLOW accumulator group.
     *
     * @param accumulatorGroup connection accumulator
     * @return connection flow accumulator
     */
    AccumulatorGroup getConnectionFlowAccumulator(AccumulatorGroup accumulatorGroup) {
        return accumulatorGroup.getAccumulator("connectionFlow");
    }

    /**
     * business logic on setting auth expiry time based on auth type and status code
     *
     * @param authMethod  type of auth method: DS,FHIS2, GIS ..
     * @param actionCode  returned from amion api
     * @param currentTime time of amion api call
     * @return expiry time value
     */
    long getAuthExpiry(AuthMethod authMethod, int actionCode, long currentTime) {
        // Zero means "no expiry", and callers use it to skip storing a history record.
        long expiry = 0;
        // One day in milliseconds is 86,400,000, which fits in an int, but the result is assigned
        // to a long so it can be multiplied by 90 days.
        long daysToMS = 24 * 60 * 60 * 1000;

        switch (authMethod) {
            case GC:
            case GIS:
            case CG:
            case FLT2:
                // Codes at or above 900000 count as success for this group and get the short
                // three-day window; for example, a call at t=0 expires at 259,200,000 ms.
                if (actionCode == 17050 || actionCode == 14407 || actionCode >= 900000) {
                    expiry = currentTime + (3 * daysToMS);
                }
                break;
            case FLT1:
            case FLT3:
                if (actionCode == 26050 || actionCode == 26000 || actionCode >= 900000) {
                    expiry = currentTime + (3 * daysToMS);
                }
                break;
            case DS:
                // DS has no catch-all range of 900000 or above; only the listed codes produce an
                // expiry.
                if (actionCode == 18052 || actionCode == 18100) {
                    expiry = currentTime + (90 * daysToMS);
                } else if (actionCode == 18050) {
                    expiry = currentTime + (30 * daysToMS);
                }
                break;
            case FHIS2:
                if (actionCode == 27052 || actionCode == 27001  || actionCode == 27515 || actionCode ==27100 || actionCode ==27101) {
                    expiry = currentTime + (90 * daysToMS);
                } else if (actionCode == 27050 || actionCode == 27051 || actionCode == 27056 || actionCode >= 900000) {
                    expiry = currentTime + (30 * daysToMS);
                }
                break;
            // Any auth method not listed never gets an expiry, so no login history is saved for
            // it.
            default:
                expiry = 0L;
        }
        return expiry;
    }

    /**
     * method to check wether a particular wifi network record has a particular auth method
     *
     * @param wifiNetwork the wifi network for which need to check the auth method
     * @param authMethod  the particular auth method that need to be checked
     * @return true if the wifiNetwork has the authMethod
     */
    boolean hasAuthMethod(WifiNetwork wifiNetwork, AuthMethod authMethod) {
        // A null record list, an empty list, or null entries all give false rather than throwing.
        AuthRecordList authRecordList = wifiNetwork.getAuthRecords();
        if (authRecordList != null) {
            List<NaiCredentialBuilder> naiList = authRecordList.getAllRecords();
            if (naiList != null && naiList.size() > 0)
                for (NaiCredentialBuilder builder : naiList) {
                    if (builder != null && builder.getAuthMethod() == authMethod)
                        return true;
                }
        }
        return false;
    }

    /**
     * routine to asynchronously record the location logged in and corresponding auth and expiry time
     * in the local db.
     *
     * @param loc1        field to record location
     * @param loc2        field to record location
     * @param authMethod  for which authentication the entry is made
     * @param actionCode  action code if recorded from a amion response
     * @param sessionId   the connection session id
     */
    void saveLoginHistoryAsync(final Location loc1, final Location loc2, final AuthMethod authMethod,
                               final int actionCode, final String sessionId) {
        // A raw thread keeps the database work off the caller's thread; nothing waits for it or
        // sees its failures.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Expiry is computed from the time the thread runs, not from the time of the call.
                long expiry = getAuthExpiry(authMethod, actionCode, System.currentTimeMillis());
                ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(appContext);
                if (expiry != 0) {
                    // The arguments are passed swapped, so loc2's hash is stored in the first slot
                    // and loc1's in the second.
                    String[] geoHashes = getGeoHashes(loc2, loc1);
                    AmIonHistoryRecord record = new AmIonHistoryRecord(sessionId,
                            NetworkUtil.getAccessProcedure(authMethod), System.currentTimeMillis(),
                            expiry, actionCode, geoHashes[0], geoHashes[1]);
                    ConnectionLog.i(ownerName, "LoginHistory = ", record);
                    connectionDatabase.getDb().getLoginHistoryDao().insertHistory(record);
                }
                // Maintenance runs even when no record was inserted.
                connectionDatabase.performMaintenance();
            }
        }).start();
    }

    /**
     * helper method to determine wether device is dozing
     *
     * @return true is device is dozing
     */

    boolean isDeviceDozing() {
        return DozeUtil.isDozing(appContext);
    }

    /**
     * helper method to determine wether service status api is configured
     *
     * @return true is status api present
     */

    boolean hasServiceStatusApi(ProviderConfig config) {
        // True only when a config exists and it defines a ServiceStatus API.
        return (config != null && (config.getApi(ServiceCategory.ServiceStatus) != null) );
    }

    /**
     * helper method to determine wether device is in standby mode
     *
     * @return true if device is in standby mode
     */

    boolean isDeviceStandBy() {
        return DozeUtil.isStandByMode(appContext);
    }

    /**
     * Builds authentication accumulator object
     *
     * @param builder      NaiCredentialBuilder object
     * @param nai          NAI string
     * @return AccumulatorGroup object
     */
    AccumulatorGroup buildAuthenticationAccumulator(NaiCredentialBuilder builder, String nai, String sessionId) {
        /** record the authentication accumulators */
        AccumulatorGroup accumulatorGroup = getAccumulator();
        AccumulatorGroup authAccumulator = accumulatorGroup.getAccumulator("Authentication");
        // One Authentication group is shared per accumulator; it is created the first time and
        // reused afterwards.
        if (authAccumulator == null) {
            authAccumulator = new AccumulatorGroup("Authentication");
            accumulatorGroup.addAccumulator(authAccumulator);

        }

        // With no builder, entries are filed under Other.
        AuthMethod authMethod = AuthMethod.Other;
        if (builder != null) {
            authMethod = builder.getAuthMethod();
        }
        // A new per-method group is added on every call, so repeated logins with the same method
        // produce sibling groups rather than overwriting.
        AccumulatorGroup byMethodAccumulator = new AccumulatorGroup(authMethod.toString());
        authAccumulator.addAccumulator(byMethodAccumulator);

        byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis",
                Long.toString(System.currentTimeMillis())));
        byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("NAIString", nai));

        if (builder != null)
            byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("directoryId", builder.getDirId()));

        byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));


        if ((builder != null) && (builder.getNwRecord() != null)) {
            String authType = builder.getNwRecord().getAuthMethod();
            String accessProcedure = builder.getNwRecord().getAccessProcedure();

            // If the authMethod is X8021 then use the X8021 protocol as auth type
            // e.g. PEAP/TTLS-MS-CHAP-V2
            if (authMethod == AuthMethod.X8021) {
                WifiNetworkRecord.EapConfig eapConfig = builder.getNwRecord().getEapConfig();
                authType = authMethod.toString();
                if (eapConfig != null) {
                    accessProcedure = eapConfig.getProtocol();
                }
            }
            byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("accessProcedure", accessProcedure));
            byMethodAccumulator.addLeafAccumulator(new LeafAccumulator("authMethod", authType));
        }

        return byMethodAccumulator;
    }

    /**
     * Builds login accumulator object
     *
     * @param builder      NaiCredentialBuilder object
     * @return AccumulatorGroup object
     */
    AccumulatorGroup buildLoginAccumulator(NaiCredentialBuilder builder, String sessionId) {
        /** record the login accumulators */
        AccumulatorGroup accumulator = getAccumulator();
        AccumulatorGroup connFlowAcc = getConnectionFlowAccumulator(accumulator);

        // Returns null when there is no connectionFlow group, and nothing is recorded.
        if (connFlowAcc != null) {
            AccumulatorGroup loginAccumulator = new AccumulatorGroup("login");
            connFlowAcc.addAccumulator(loginAccumulator);
            loginAccumulator.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));

            String authType = null;
            if ((builder != null) && (builder.getNwRecord() != null)) {
                authType = builder.getNwRecord().getAuthMethod();
            }

            // The record's auth method is stored under the key accessProcedure; it is null when
            // there is no builder or no record.
            loginAccumulator.addLeafAccumulator(new LeafAccumulator("accessProcedure", authType));
            return loginAccumulator;
        }
        return null;
    }
    /**
     * Convenience method to set CONNECTION_STATUS and CONNECTION_STATUS_CODE in current accumulator group,
     * also places it appropriately in the CONNECTION_FLOW accumulator.
     * <p/>
     * To be used only by states that use accumulator groups.
     *
     * @param connectionStatus     connectionStatus
     * @param connectionStatusCode connectionStatusCode
     */
    protected void setConnectionStatus(int connectionStatus, int connectionStatusCode) {
        setConnectionStatus(super.getAccumulator(), connectionStatus, connectionStatusCode);
    }

    protected void setConnectionStatus(AccumulatorGroup accumulatorGroup, int connectionStatus, int connectionStatusCode) {
        if (accumulatorGroup != null) {
            LeafAccumulator connectionStatusLeaf = new LeafAccumulator("connectionStatus", Integer.toString(connectionStatus));
            // Update replaces existing values, so the latest status always wins in the group
            // itself.
            accumulatorGroup.updateLeafAccumulator(connectionStatusLeaf);

            LeafAccumulator connectionStatusCodeLeaf = new LeafAccumulator("connectionStatusCode", Integer.toString(connectionStatusCode));
            accumulatorGroup.updateLeafAccumulator(connectionStatusCodeLeaf);

            AccumulatorGroup connectionFlowAcc = getConnectionFlowAccumulator(accumulatorGroup);

            if (connectionFlowAcc != null) {
                // In connectionFlow the code is appended, not replaced, which keeps a trail of
                // every status code set.
                connectionFlowAcc.addLeafAccumulator(connectionStatusCodeLeaf);
            }

        }
    }


    /**
     * Convenience method to set the possible false positive error codes
     *
     * @param locClass falsePositiveErrorCode(L1), false positive reason code(FLT1, FHC2, etc)
     */
    protected void setPossibleFalsePositiveCode(int locClass, int reasonCode) {
        super.addLeafAccumulator(new LeafAccumulator("locClass", Integer.toString(locClass)));
        super.addLeafAccumulator(new LeafAccumulator("conn_fp_reasoncode", Integer.toString(reasonCode)));
    }
}
