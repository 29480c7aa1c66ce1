package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen state broadcasts and shows the VPN permission activity
 * when it should be displayed.
 */
class ScreenReceiver extends BroadcastReceiver {
	/**
	 * Runs on every broadcast it is registered for; NEW_TASK is required because the context is
	 * not an Activity, and SINGLE_TOP avoids stacking duplicate instances.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		
		if (VpnPermissionContainerActivity.doDisplay(context)) {
			Intent i = new Intent(context, VpnPermissionContainerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		}
	}

}
