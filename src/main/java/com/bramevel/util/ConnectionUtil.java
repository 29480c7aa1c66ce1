/*
 * Reports whether the device has a usable network. A Wi-Fi link counts when it is fully associated
 * and has an IP address, and any other active non-Wi-Fi network also counts.
 */
package com.bramevel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectionUtil
{

	public static boolean isConnected(Context context)
	{
		// Wi-Fi is checked first, and the other-network check runs only when Wi-Fi does not
		// qualify.
		return isWifiConnected(context) || isMdsConnected(context);
	}

	private static boolean isMdsConnected(Context context)
	{
		// connected through any active network other than Wi-Fi
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// A null active network means nothing is up, and an active Wi-Fi network is left to
			// the Wi-Fi check.
			if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
				return true;
		}
		return false;
	}

	private static boolean isWifiConnected(Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled())
		{
			return false;
		}

		WifiInfo connectionInfo = wm.getConnectionInfo();
		String networkName = null;
		if (connectionInfo != null)
			networkName = connectionInfo.getSSID();
		// Requires a non-empty SSID, a nonzero IP address and a supplicant state of ASSOCIATED or
		// COMPLETED; any other state, such as SCANNING, gives false.
		boolean connectedToRightAP = connectionInfo != null && connectionInfo.getSSID() != null && connectionInfo.getSSID().length() > 0
				&& connectionInfo.getSSID().equals(networkName) && connectionInfo.getIpAddress() != 0
				&& (connectionInfo.getSupplicantState() == SupplicantState.ASSOCIATED || connectionInfo.getSupplicantState() == SupplicantState.COMPLETED);
		return connectedToRightAP;
	}
}
