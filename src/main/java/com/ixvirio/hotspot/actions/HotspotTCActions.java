package com.ixvirio.hotspot.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.HotspotNotificationManager;

/**
 * Singleton that relays terms-and-conditions accept or decline to the hotspot service; doStart
 * must run first, since accept and decline read the context, SSID and callbacks it stores.
 */
public final class HotspotTCActions  {
	
	private final static String TAG = "HotspotTCActions";
	
	private static HotspotTCActions mInstance = new HotspotTCActions();
	private EasyWiFiManager mEasyWiFi = null;
	Context mContext = null;
	private String mSsid = null;
	private String mBssid = null;
	HotspotTCResponses mResponse;
	
	private HotspotTCActions() {
	}

	/**
	 * The intent is limited to this app's package, so only this app's own service receives the
	 * connect request; blacklist is false, so the connection attempt does not blacklist the
	 * network.
	 */
	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG, "Connecting to "+ssid);
		// tell Hotspot Service to attempt a connection
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
		i.setPackage(mContext.getPackageName());
		i.putExtra("ssid", ssid);
		i.putExtra("bssid", bssid);
		i.putExtra("blacklist",false);
		mContext.startService(i);
	}

	/**
	 * Returns the singleton HotspotTCActions instance.
	 * @return HotspotTCActions singleton instance
	 */
	public static HotspotTCActions getInstance() {
		if (mInstance == null) mInstance = new HotspotTCActions();
		return mInstance;
	}

	/**
	 * Accepts EasyWiFi Terms and Conditions.
	 * @return boolean success flag
	 */
	public boolean doAccept() {
		Hotspot.hotspotLog(TAG, "TC acceptance in progress");

		boolean result = false;

		// The do/while(false) gives a single exit: break skips to the return with result still
		// false.
		do {
			// if not yet called doStart,
			if (mContext == null) {
				Hotspot.hotspotLog(TAG, "TC acceptance failed - have you called doStart");
				break;
			}

			// ok accept TC
			result = true;
			
			// kick off a response in easywifi
			if(mEasyWiFi.acceptTC(mSsid, mBssid)) {
				Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
				// then tell hotspot service to login
				Intent i = new Intent("com.ixvirio.hotspot.HotspotService.Login");
				i.setPackage(mContext.getPackageName());
				mContext.startService(i);
			}
			else {
				Hotspot.hotspotLog(TAG, "TC acceptance failure");
			}
			
			// finish activity
			mResponse.onFinishActivity(); 


		} while (false);
		
		return result;
	}

	/**
	 * Declines EasyWiFi Terms and Conditions.
	 * @return boolean success flag
	 */
	public boolean doDecline() {
		boolean result = false;
		do {
			// if not yet initialized,
			if (mContext == null) {
				break;
			}
	
			// True here means the request was sent, not that the network was disabled.
			result = true;

			// disable network
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
			i.setPackage(mContext.getPackageName());
			i.putExtra("ssid", mSsid);
			i.putExtra("bssid", mBssid);
			mContext.startService(i);
			
			// finish activity
			mResponse.onFinishActivity(); 
			
		} while (false);
		
		return result;
	}

	/**
	 * Stores the hotspot details and creates the Easy WiFi manager; once its
	 * service is connected, onCreateContinued() is run.
	 * @param context application context
	 * @param response receiver of the results
	 * @param ssid hotspot ssid
	 * @param bssid hotspot bssid
	 */
	public void doStart(Context context, HotspotTCResponses response, String ssid, String bssid) {
		// These fields are shared by every later call; a second doStart replaces them, and the
		// earlier manager is not closed here.
		mSsid = ssid;
		mBssid = bssid;
		mContext = context;
		mResponse = response;


		// create Easy WiFi manager
		mEasyWiFi = new EasyWiFiManager(context, new EasyWiFiManagerCallbacks() {


			// Runs only after the manager's service binds, so the notification cancel and connect
			// check wait for that.
			@Override
			public void serviceConnected() {
				onCreateContinued();
			}


			@Override
			public void serviceDisconnected() {
			}
			
		});
		
		


	}

	/**
	 * Closes the Easy WiFi manager.
	 */
	public void doStop() {

		// Safe to call before doStart; without a manager nothing is closed.
		do {
			if (mEasyWiFi != null) mEasyWiFi.close();
		} while (false);
	}
	
	public void onCreateContinued() {

		do {
			// tell Android to cancel any notification with this ID.
			
			NotificationManager n = (NotificationManager)
					mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// With no notification manager, the Wi-Fi check and connect are skipped, but onConnect
			// below is still posted.
			if (n == null) {
				break;
			}
			n.cancel(HotspotNotificationManager.TC_NOTIFICATION_ID);
			
			// if we're not yet connected to this hotspot, connect to it
			try {
			    WifiManager wifiManager =
			    		(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			    if (wifiManager != null) {
					// hmm, am I already connected to this network?
					WifiInfo wi = wifiManager.getConnectionInfo();
					SSID cur = new SSID(wi);
					// Compares case-insensitively; a mismatch or a null stored SSID leads to a
					// connect request.
					if (!cur.getString().equalsIgnoreCase(mSsid)) {
						connectTo(mSsid, mBssid); // no, we aren't yet connected 
					}
			    }

				} catch (Exception e) {
					 connectTo(mSsid, mBssid); //	guess we're not yet connected
				}

	
		} while (false);
		
		
		
		// post notification used to broadcast result to UI
		new Handler(Looper.getMainLooper()).post(new Runnable() {

		    // Posted to the main looper so onConnect always runs on the UI thread, whichever
		    // thread bound the service.
		    @Override
		    public void run() {
		        Log.d("UI thread", "I am the UI thread");
		        mResponse.onConnect();
		    }
		});
		
	}
	
}
