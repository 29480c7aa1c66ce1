package com.ixvirio.hotspot.bha;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import com.ixvirio.hotspot.core.SSID;

public class HiddenSnippets {
	private static String TAG="HiddenSnippets";

	/**
	 * Helper method to get the current SSID the wireless code is connected to.
	 * 
	 * @param context
	 *            The current Activity context.
	 * @return Current SSID or null if the Wi-Fi service is not available.
	 */
	public static SSID getCurrentSSID(Context context) {
		SSID ssid = null;

		Object wifiService = context.getSystemService(Context.WIFI_SERVICE);
		if (wifiService != null) {
			WifiManager wm = (WifiManager) wifiService;
			WifiInfo wi = wm.getConnectionInfo();
			// Only the Wi-Fi service being absent gives null; when there is no connection the SSID
			// is still built from whatever connection info is returned.
			ssid = new SSID(wi);
		}
		return ssid;
	}
	
	public static WifiManager getWifiManager(Context context) {
		Object wmService = context.getSystemService(Context.WIFI_SERVICE);
		WifiManager wm = null;
		if (wmService != null) {
			wm = (WifiManager) wmService;
		}
	  return wm;  
	}
	  
	/**
		 * Is airplane mode active?
		 * 
		 * @param context
		 *            Current context.
		 * @return Returns true if airplane mode is currently on. Settings.Global
		 *         is looked up by reflection; if that fails the deprecated
		 *         Settings.System value is used. This method never throws an
		 *         exception, the worst case result is that airplane mode is not active.
		 */
		@SuppressWarnings("deprecation")
		public static boolean isAirplaneMode(Context context) {
			int airplaneModeOn;
			try {
				// Settings.Global is looked up by name so this class loads on platforms that lack
				// it; any failure falls back to Settings.System.
				Class<?> settingsGlobalClass = Class.forName("android.provider.Settings$Global");
				String airplaneModeName = (String)settingsGlobalClass.getDeclaredField("AIRPLANE_MODE_ON").get(null);
				Method getIntMethod = settingsGlobalClass.getDeclaredMethod("getInt", ContentResolver.class, String.class);
				airplaneModeOn = ((Integer)getIntMethod.invoke(null, context.getContentResolver(), airplaneModeName)).intValue();
			}
			catch (Exception e) {
				try {
					airplaneModeOn = Settings.System.getInt(
							context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				}
				catch (Exception e1) {
					// Any failure in the fallback too counts as airplane mode off.
					airplaneModeOn = 0;
				}
			}
			return airplaneModeOn != 0;
		}
		
	
	
	public static boolean isWifiConnected(Context context)
	{
		/* This function will return true if the manager is currently associated with a Wifi station, 
		false otherwise. */
		Log.i(TAG,"isWifiConnected ");
		Object conService =
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bConnected = false;
		Log.i(TAG,"isWifiConnected object retreived");
		if (conService != null) {
			Log.i(TAG,"isWifiConnected object not null");
			ConnectivityManager cM =(ConnectivityManager) conService;
			Log.i(TAG,"isWifiConnected cast complete");
		// This call is not null-checked; if it returns null the call below throws and the result
		// is not false.
		NetworkInfo mWifi = cM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Log.i(TAG,"isWifiConnected mWifi read");
		   bConnected = mWifi.isConnected();
		  
		}
		else
			Log.e(TAG,"error!");
			
		return bConnected;
	}

}
