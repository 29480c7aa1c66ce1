/*
 * Scans the connection manager's current network list and asks it to connect to the first match,
 * then reports success whatever the outcome.
 */
package com.fendaTro.OpenMobile.eventactions;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.NetworkState;
import app.autoconnect.selector.WifiNetwork;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;

/** 
 * This action connects to the configured network (networkname), or without one to the first
 * network of the app's directories in range.
 *
 */
final class ConnectAction extends BaseEventAction
{
	private final String ssid;

	ConnectAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous, String ssid)
	{
		super(name, scope, store, synchronous);
		this.ssid = ssid;
	}

	@Override
	public boolean execute(ActionCallback callback)
	{
		ConnectionManager manager = ConnectionManager.getInstance(App.getContext());
		NetworkState networks = manager.getNetworks();
		if (networks != null && networks.getNetworkList() != null) {
			for (WifiNetwork network : networks.getNetworkList()) {
				// With no ssid, the first network flagged isIpassNetwork wins; with one, the match
				// is an exact, case-sensitive SSID comparison. Only the first match is connected.
				if (ssid == null ? network.isIpassNetwork() : ssid.equals(network.getSsid())) {
					manager.connect(network);
					return true;
				}
			}
		}
		Logger.info("OMEventActionMgr.ConnectAction", "no network in range for " + ssid);
		// True is returned even when nothing matched, after logging the ssid, which is null when
		// none was configured.
		return true;
	}
}
