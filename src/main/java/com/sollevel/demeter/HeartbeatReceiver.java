/*
 * Reacts to each broadcast it is registered for by publishing two events on the shared
 * EventCenter: first a forced location update request, then a heartbeat record event. It holds no
 * state, so every delivery produces the same pair of events.
 */
package com.sollevel.demeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;

public class HeartbeatReceiver extends BroadcastReceiver {
	
	private static String logTag = "HeartbeatRecordService";
	
	private void broadcastHeartbeat() {
		OMHeartBeatRecordEvent heartbeatRecord = new OMHeartBeatRecordEvent();
		EventCenter.getInstance().broadcast(heartbeatRecord);
	}
	
	private void requestLocationUpdate() {
		OMLocationRequestEvent locationRequest = new OMLocationRequestEvent(0, 0, true);
		locationRequest.setForceUpdate(true);
		EventCenter.getInstance().broadcast(locationRequest);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(logTag, "onReceive..");
		requestLocationUpdate();
		broadcastHeartbeat();
	}

}
