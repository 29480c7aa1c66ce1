/*
 * Marks the MdsNetwork connection as up. onEnter has ConnectionAccumulatorHelper record the state,
 * then fills this state's accumulator with user, client and mobile network fields. It sets
 * connection status 1 with code 14407, broadcasts CONNECTED plus an ONLINE connectivity event for
 * "mobile", and, above LOLLIPOP, marks probing as eligible. onExit clears the probe flag under the
 * same version test and notifies the helper before the base exit runs.
 */
package com.sollevel.conn.states;

import android.os.Build;

import app.connect.model.ConnectivityState;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.net.mds.MdsNetwork;
import app.network.login.AuthNetworkEvent;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.util.DeviceIdentifier;
import app.util.TextUtil;

import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;

public class MdsConnectedState extends ConnectionState
{
    public MdsConnectedState(ConnectionManager connectionManager)
    {
        super(MdsConnectedState.class.getSimpleName(), connectionManager);
    }

    private void broadcastProbeEligible(boolean eligible)
    {
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(eligible));
    }

    /**
     * The user id is the user name joined to the domain with "@" when the domain is non-empty; for
     * example, user "u1" and domain "d1" give "u1@d1". The status fields are fixed at "1" and
     * "14407", matching the setConnectionStatus call in onEnter. The country, operator, type and
     * roaming fields are read from the network.
     */
    private void addConnectionAccumulators(MdsNetwork network)
    {
        UserPref up = UserPref.getInstance(super.appContext);
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(super.appContext);
        String userName = up.getUserName();
        String domain = up.getDomain();

        if (domain.length() > 0) {
            userName = userName + "@" + domain;
        }

        AccumulatorGroup accumulator = this.accumulator;
        accumulator.addLeafAccumulator(new LeafAccumulator("userId", userName));
        accumulator.addLeafAccumulator(new LeafAccumulator("clientId", applicationPrefs.getClientID()));
        accumulator.addLeafAccumulator(new LeafAccumulator("timestamp", up.getClientIDTimestamp()));
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", "1"));
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(14407)));

        accumulator.addLeafAccumulator(new LeafAccumulator("country", network.getNetworkCountryIso()));
        accumulator.addLeafAccumulator(new LeafAccumulator("networkId", network.getSimOperator()));
        accumulator.addLeafAccumulator(new LeafAccumulator("networkName", network.getSimOperatorName()));
        accumulator.addLeafAccumulator(new LeafAccumulator("networkType", TextUtil.networkType2String(network.getMdsNetworkType())));
        accumulator.addLeafAccumulator(new LeafAccumulator("roamingIndicator", Boolean.toString(network.isRoaming())));
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        AuthNetworkEvent payload = (AuthNetworkEvent)getPayload();
        MdsNetwork network = payload != null ? (MdsNetwork) payload.getNetwork() : null;

        ConnectionAccumulatorHelper.getInstance(appContext).onMdsConnectedState(getAccumulator());
        addConnectionAccumulators(network);
        super.setConnectionStatus(1, 14407);
        
        // need to know if Mobile network is online/offline
        broadcastConnectionEvent(app.connect.model.ConnectionState.CONNECTED, network);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.ONLINE, "mobile"));
        // Probe eligibility is broadcast only when the SDK level is above LOLLIPOP. onExit uses
        // the same test, so each true broadcast is paired with a false one.
        if (DeviceIdentifier.getAndroidSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            broadcastProbeEligible(true);
        }
    }

    @Override
    public void onExit()
    {
        // The probe flag is cleared and the helper notified before super.onExit, the reverse of
        // the order in onEnter.
        if (DeviceIdentifier.getAndroidSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            broadcastProbeEligible(false);
        }
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsExitState();
        super.onExit();
    }

}
