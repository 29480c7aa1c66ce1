/*
 * Reacts to provisioning events once init subscribes a handler on the event center. When
 * provisioning completes successfully, it flushes the bitmap cache unless the event came from
 * startup. It then reloads the VPN configuration and starts or stops the VPN manager, based on the
 * config's feature flag and the stored activation state. init must run before events arrive, since
 * the handler reads the stored context.
 */
package com.fendaTro.OpenMobile.support;

import android.content.Context;

import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.VpnConfig;

import com.fendaTro.OpenMobile.Ui.BitmapCache;
import com.fendaTro.OpenMobile.net.vpn.VpnManager;
import com.sollevel.events.OMProvisionEvent;

public class ProvisionManager {
	
	private static ProvisionManager instance;
	private Context appContext;

	private ProvisionManager() {}

	public static ProvisionManager getInstance(){
		if(instance == null) {
			instance = new ProvisionManager();
		}

		return instance;
	}

	public void init(Context  context) {
		this.appContext = context;

		EventCenter.getInstance().subscribe(OMProvisionEvent.class, new ProvisionEventHandler());
	}

	private class ProvisionEventHandler extends OMEventReceiver<OMProvisionEvent>{

		@Override
		public void onEvent(OMProvisionEvent event) {
			ProvisionState state = event.getOperationState();
			ProvisionResult result = event.getResult();

			if (state == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS) {
				if (!event.isStartUp()) {
					BitmapCache.getInstance().flush();
				}

				// Reload before reading so the VPN config reflects the just-completed
				// provisioning.
				ConfigManager.getInstance(appContext).loadVpnConfig();
				VpnConfig vpnConfig = ConfigManager.getInstance(appContext).getVpnConfig();

				// With no VPN config or no VPN manager, the VPN state is left untouched.
				if (vpnConfig != null) {
					VpnManager vpnManager = VpnManager.getInstance();
					int activateState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
					if (vpnManager != null) {
						// init VPN if enabled and the app is not in activated state 3.
						if (vpnConfig.isFeatureEnabled() && activateState != 3) {
							vpnManager.initialize(appContext);
						} else {
							vpnManager.uninitialize();
						}
					}
				}
			}
		}

	}

}
