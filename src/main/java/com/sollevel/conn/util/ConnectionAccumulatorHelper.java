/*
 * Builds and tracks the diagnostic accumulator tree for one connection attempt: a ConnectionInfo
 * group that holds a connectionFlow subgroup and a NetworkInfo subgroup with user, device, network
 * and auth details. One shared instance, created on the first getInstance call, holds the active
 * ConnectionInfo group and mirrors every change of it into the AccumulatorManager under the
 * ConnectionInfo key. Callers obtain a group through getAccumulator, fill it with
 * setConnectionInfo, make it active through the state callbacks and stamp disconnect times on it.
 * The active group is serialized through the manager on onIdleState or onMdsExitState, or just
 * before getAccumulator replaces it.
 */
package com.sollevel.conn.util;

import android.content.Context;

import app.util.CoreUtil;
import app.util.SignalUtil;
import app.util.TextUtil;
import app.util.TimeUtil;
import app.wifi.WifiNetwork;
import app.wifi.WifiScanInfo;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.diagnostic.LeafAccumulator;
import app.network.ConnectionManager;
import app.connect.model.ConnectTrigger;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Locale;

public class ConnectionAccumulatorHelper
{
    /**
     * Created lazily by getInstance; later calls ignore their Context argument and return this
     * same object.
     */
    private static ConnectionAccumulatorHelper instance;
    /**
     * The ConnectionInfo group currently being written. It is assigned only through
     * setActiveAccumulator, which also updates the manager's entry, and it stays null until the
     * first such call.
     */
    private AccumulatorGroup activeAccumulator;
    private AccumulatorManager accumulatorManager  = AccumulatorManager.getInstance();
    /**
     * The Context of the first getInstance caller, used for serializing and for looking up the
     * ConnectionManager.
     */
    private Context context;

    /**
     * Kinds of connection request; getAccumulator creates a group only for AMION_RETRY,
     * AMION_DEFERRED and MDS_CONNECTION_REQUEST.
     */
    public enum ConnectionRequestType {
        INHERITED_CONNECTION,
        CONNECTION_REQUEST,
        AMION_RETRY,
        MDS_CONNECTION_REQUEST,
        AMION_DEFERRED
    };

    private ConnectionAccumulatorHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the protocol from the network record's EAP config, or an empty string when the
     * record or its EAP config is null.
     */
    private String getEapProtocol(WifiNetwork network)
    {
        String protocol = "";
        WifiNetworkRecord nwRecord = network.nwRecord;
        if (nwRecord != null && nwRecord.getEapConfig() != null)
            protocol = network.nwRecord.getEapConfig().getProtocol();
        return protocol;
    }

    /**
     * Writes authMethod into both groups and accessProcedure into the network group only, both
     * taken from the network record. For EAP networks both values are overridden: an EAP network
     * with protocol X gives authMethod 8021x and accessProcedure X. The record must be non-null,
     * which setConnectionInfo checks before calling.
     */
    public void updateAuthMethodInfo(WifiNetwork network, AccumulatorGroup connectionFlowGroup, AccumulatorGroup networkGroup)
    {
        String accessProcedure = TextUtil.null2Empty(network.nwRecord.getAccessProcedure());
        String authMethod = TextUtil.null2Empty(network.nwRecord.getAuthMethod());
        if (network.supportsEap())
        {
            accessProcedure = getEapProtocol(network);
            authMethod = "8021x";
        }
        // An empty value is skipped, so an existing entry is kept rather than cleared. Otherwise
        // the old entry is removed first so the key appears once, and one leaf object is shared by
        // both groups.
        if (!TextUtil.isNullOrEmpty(authMethod))
        {
            networkGroup.removeAccumulator("authMethod");
            connectionFlowGroup.removeAccumulator("authMethod");
            LeafAccumulator eAuthMethod = new LeafAccumulator("authMethod", authMethod);
            networkGroup.addLeafAccumulator(eAuthMethod);
            connectionFlowGroup.addLeafAccumulator(eAuthMethod);
        }
        if (!TextUtil.isNullOrEmpty(accessProcedure))
        {
            networkGroup.removeAccumulator("accessProcedure");
            LeafAccumulator eAccessProcedure = new LeafAccumulator("accessProcedure", accessProcedure);
            networkGroup.addLeafAccumulator(eAccessProcedure);
        }
    }

    /**
     * Serializes whichever group is active at call time, so it has to run before
     * setActiveAccumulator replaces that group.
     */
    private void persistAccumulator()
    {
        accumulatorManager.serializeAccumulator(context, activeAccumulator);
    }

    private void addConnectionModeAccumulators(ConnectTrigger mode, AccumulatorGroup connectionInfo, AccumulatorGroup connectionFlow)
    {
        // Any trigger other than USER_CONN or AUTO_CONN is recorded as other.
        String modeString = "other";
        switch (mode)
        {
            case USER_CONN:
                modeString = "user";
                break;
            case AUTO_CONN:
                modeString = "auto";
                break;
        }

        // The same mode string is written under both connectReason and source, and each leaf
        // object is shared by both groups.
        LeafAccumulator eConnectReason = new LeafAccumulator("connectReason", modeString);
        connectionInfo.addLeafAccumulator(eConnectReason);
        connectionFlow.addLeafAccumulator(eConnectReason);

        eConnectReason = new LeafAccumulator("source", modeString);
        connectionInfo.addLeafAccumulator(eConnectReason);
        connectionFlow.addLeafAccumulator(eConnectReason);
    }

    public static ConnectionAccumulatorHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ConnectionAccumulatorHelper(context);
        }
        return instance;
    }

    /**
     * Either group may be null and is then skipped.
     */
    public void addSessionId(AccumulatorGroup connectionInfo, AccumulatorGroup connectionFlow, String sessionId)
    {
        if (connectionInfo != null)
            connectionInfo.addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));
        if (connectionFlow != null)
            connectionFlow.addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));
    }

    /**
     * Retrieve the connection info accumulator for the given request type; null for other request types.
     */
    public AccumulatorGroup getAccumulator(ConnectionRequestType connectionRequestType)
    {
        ConnectionLog.info(ConnectionAccumulatorHelper.class.getSimpleName(),
                "Creating accumulator for ", connectionRequestType);
        AccumulatorGroup connectionInfoAccGrp = null;

        // For the retry and deferred types, the current active group is serialized first. A fresh
        // ConnectionInfo group then replaces it here and in the manager, so the earlier attempt's
        // data is written out before it is replaced.
        if (connectionRequestType == ConnectionRequestType.AMION_RETRY ||
                connectionRequestType == ConnectionRequestType.AMION_DEFERRED)
        {
            persistAccumulator();
            setActiveAccumulator(new AccumulatorGroup("ConnectionInfo"));
            connectionInfoAccGrp = activeAccumulator;
        }
        else if (connectionRequestType == ConnectionRequestType.MDS_CONNECTION_REQUEST)
        {
            // MDS requests get a fresh group that is not made active here; the caller can activate
            // it through onMdsConnectedState.
            connectionInfoAccGrp = new AccumulatorGroup("ConnectionInfo");
        }

        return connectionInfoAccGrp;
    }

    public AccumulatorGroup getActiveAccumulator()
    {
        return activeAccumulator;
    }

    /**
     * Make the given connection accumulator the active one.
     */
    public void onConnectingState(AccumulatorGroup connectionInfo)
    {
        setActiveAccumulator(connectionInfo);
    }

    /**
     * Write the connection info accumulator.
     */
    public void onIdleState()
    {
        persistAccumulator();
    }

    public void onMdsConnectedState(AccumulatorGroup connectionInfo)
    {
        setActiveAccumulator(connectionInfo);
    }

    /**
     * Persist the active accumulator.
     */
    public void onMdsExitState()
    {
        persistAccumulator();
    }

    /**
     * Replace the active accumulator and the connection info accumulator held by the accumulator manager.
     */
    public void setActiveAccumulator(AccumulatorGroup activeAccumulator)
    {
        this.activeAccumulator = activeAccumulator;
        // Keeps the manager's ConnectionInfo entry pointing at the same object, so leaves added
        // later through either reference show up in both.
        accumulatorManager.replaceAccumulator("ConnectionInfo", activeAccumulator);
    }

    /**
     * Set connection attributes to the accumulator.
     * @param connectNetwork selected network for connection
     */
    public void setConnectionInfo(WifiNetwork connectNetwork, ConnectTrigger connectMode, Context context,
                                  AccumulatorGroup connectionInfo, String sessionId)
    {

        String id, userName, domain, clientId;
        UserPref userPref = UserPref.getInstance(context);
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(context);
        userName = userPref.getUserName();
        domain = userPref.getDomain();
        clientId = applicationPrefs.getClientID();

        // userId is user@domain when a domain is set, else the bare user name; for example, user
        // jo with domain corp gives jo@corp. The domain must not be null here.
        id = userName;
        if (domain.length() > 0)
            id += "@" + domain;

        // connectionFlow is nested inside ConnectionInfo and receives shared copies of the key
        // leaves added below.
        AccumulatorGroup connectionFlow = new AccumulatorGroup("connectionFlow");
        connectionInfo.addAccumulator(connectionFlow);

        connectionInfo.addLeafAccumulator(new LeafAccumulator("DeviceTime", TimeUtil.getCurrentDeviceTime()));
        connectionInfo.addLeafAccumulator(new LeafAccumulator("ConnectionStartTime", TimeUtil.getCurrentTime()));
        connectionInfo.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", Long.toString(System.currentTimeMillis())));

        // The session id is recorded only for triggers other than OS_CONN and UNINITIALIZED, and
        // only when it is non-empty; a null connectMode also passes this test.
        if (connectMode != ConnectTrigger.OS_CONN && connectMode != ConnectTrigger.UNINITIALIZED && !TextUtil.isNullOrEmpty(sessionId))
            addSessionId(connectionInfo, connectionFlow, sessionId);

        // With an empty user name and no domain, the id falls back to the client id; for example,
        // client 42 gives cid-42.
        if (TextUtil.isNullOrEmpty(id))
            id = String.format("cid-%s", clientId);

        connectionInfo.addLeafAccumulator(new LeafAccumulator("sdkVersion", CoreUtil.getSDKVersion()));
        connectionInfo.addLeafAccumulator(new LeafAccumulator("userId", id));
        connectionInfo.addLeafAccumulator(new LeafAccumulator("clientId", clientId));
        connectionInfo.addLeafAccumulator(new LeafAccumulator("timestamp", userPref.getClientIDTimestamp()));

        if (connectMode != null)
            connectionInfo.addLeafAccumulator(new LeafAccumulator("Mode", connectMode.toString()));

        AccumulatorGroup networkInfoAccum = new AccumulatorGroup("NetworkInfo");
        ConnectionManager connManager = ConnectionManager.getInstance(this.context);
        WifiScanInfo wifiInfo = connManager.getWifiConnectionInfo();
        // The client MAC comes from the current Wi-Fi info and is lowercased with an English
        // locale. It stays null when there is no info or no MAC.
        String clientMac = (wifiInfo == null || wifiInfo.getMacAddress() == null) ? null : wifiInfo.getMacAddress().toLowerCase(Locale.ENGLISH);
        networkInfoAccum.addLeafAccumulator(new LeafAccumulator("clientMacAddress", clientMac));

        LeafAccumulator directoryId = new LeafAccumulator("directoryId", connectNetwork.getDirID());
        networkInfoAccum.addLeafAccumulator(directoryId);
        connectionFlow.addLeafAccumulator(directoryId);

        LeafAccumulator ssidAccumulator = new LeafAccumulator("ssid", connectNetwork.ssid);
        networkInfoAccum.addLeafAccumulator(ssidAccumulator);
        connectionFlow.addLeafAccumulator(ssidAccumulator);

        // The same lowercased BSSID is stored as accessPointMacAddress in NetworkInfo and as bssid
        // in connectionFlow, in two separate leaves.
        String bssid = connectNetwork.bssid != null ? connectNetwork.bssid.toLowerCase(Locale.ENGLISH) : null;
        networkInfoAccum.addLeafAccumulator(new LeafAccumulator("accessPointMacAddress", bssid));
        connectionFlow.addLeafAccumulator(new LeafAccumulator("bssid", bssid));

        // Networks the record identifies use the record's security mode; the others convert the
        // Android security value through WifiNetwork's conversion helper.
        String encrType = connectNetwork.isIpassIdentifiedNetwork()? connectNetwork.nwRecord.getSecurityMode() :
                WifiNetwork.android2ipassWifiEncryption(connectNetwork.security);
        networkInfoAccum.addLeafAccumulator(new LeafAccumulator("securityMode", encrType));
        // signalLevel is stored raw and also as a percentage converted by SignalUtil.
        networkInfoAccum.addLeafAccumulator(new LeafAccumulator("signalStrength",
                String.valueOf(connectNetwork.signalLevel)));
        networkInfoAccum.addLeafAccumulator(new LeafAccumulator("signalPercentage",
                String.valueOf(SignalUtil.convertWifiDbmToPercentage(connectNetwork.signalLevel))));

        // Auth details are added only when a record exists and the network is not exclusive.
        if (connectNetwork.nwRecord != null && !connectNetwork.isExclusive())
            updateAuthMethodInfo(connectNetwork, connectionFlow, networkInfoAccum);

        // NetworkInfo is attached once it is filled, and the mode leaves are added last.
        connectionInfo.addAccumulator(networkInfoAccum);
        if (connectMode != null)
            addConnectionModeAccumulators(connectMode, connectionInfo, connectionFlow);
    }

    /**
     * Stamps the disconnect end time and millis on the active group. If setDisconnectStartTime was
     * not called, it first adds a start time equal to now. The active group must already be set.
     */
    public void setDisconnectEndTime()
    {
        // Add the disconnect start time when the active accumulator has none yet.
        if (TextUtil.isNullOrEmpty(activeAccumulator.getValue("DisconnectStartTime")))
            activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime",
                    TimeUtil.getCurrentTime()));

        activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectEndTime",
                TimeUtil.getCurrentTime()));
        activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectEndTimeMillis",
                Long.toString(System.currentTimeMillis())));
    }

    /**
     * Records the disconnect start on the active group; setDisconnectEndTime keeps it when it is
     * present.
     */
    public void setDisconnectStartTime()
    {
        activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime",
                TimeUtil.getCurrentTime()));
    }
}
