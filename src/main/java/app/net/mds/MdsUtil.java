/*
 * Static helpers that classify the device's mobile data connection. One maps the telephony network
 * type code to its radio technology name, and another groups the same codes into 2G, 3G and 4G.
 * Two more query ConnectivityManager's active network, one for any non-Wi-Fi use and one for
 * roaming. Every method reads the system services again on each call, and the class keeps no state
 * beyond its log tag.
 */
package app.net.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.permission.PermissionManager;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class MdsUtil
{
    private static String TAG = "OM.MdsUtil";

	/**
	 * Returns the technology name, or "Unknown" for any code not listed. It returns lowercase
	 * "unknown" when there is no telephony manager or the telephony permission is missing, so
	 * callers that compare strings see two distinct fallback values.
	 */
	public static String getDetailedNetworkClass(Context ctx)
	{
		String networkClass;

		TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(tmgr != null && PermissionManager.getInstance(ctx).hasTelephonyPermission())
		{
			switch (tmgr.getNetworkType())
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkClass = "1xRTT";
					break;

				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkClass = "CDMA";
					break;

				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkClass = "EDGE";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkClass = "EVDO_0";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networkClass = "EVDO_A";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					networkClass = "EVDO_B";
					break;

				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkClass = "GPRS";
					break;

				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkClass = "HSDPA";
					break;

				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkClass = "HSPA";
					break;

				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkClass = "HSUPA";
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkClass = "UMTS";
					break;

				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkClass = "EHRPD";
					break;

				case TelephonyManager.NETWORK_TYPE_HSPAP:
					networkClass = "HSPAP";
					break;

				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkClass = "IDEN";
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
					networkClass = "LTE";
					break;

				default:
					networkClass = "Unknown";
			}
		}
		else
		{
			networkClass = "unknown";
		}

		return networkClass;
	}
	
	/**
	 * Groups the codes into generations. For example, NETWORK_TYPE_HSPAP gives "4G" here but
	 * "HSPAP" from getDetailedNetworkClass. Without telephony permission the result is "Unknown",
	 * and the network type is neither read nor logged.
	 */
	public static String getNetworkClass (Context ctx)
	{
		TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkClass = "Unknown";

		if(PermissionManager.getInstance(ctx).hasTelephonyPermission())
		{
            int networkType = tmgr.getNetworkType();

            ConnectionLog.info(TAG, "Network Type: ", networkType);
            switch (networkType)
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkClass = "2G";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkClass = "3G";
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					networkClass = "4G";
					break;

				default:
					networkClass = "Unknown";
					break;
			}
		}
		return networkClass;
	}
	
	/**
	 * Returns true for any active network whose type is not Wi-Fi, so a non-mobile link such as
	 * Ethernet also counts. Returns false when there is no connectivity manager or no active
	 * network.
	 */
	public static boolean isMdsConnected(Context ctx)
	{
		boolean result = false;
		
		ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cmgr != null)
		{
			NetworkInfo ni = cmgr.getActiveNetworkInfo();
			if (ni != null)
			{
				ConnectionLog.info(TAG, "active network:", ni);

				int type = ni.getType();
				if (type != ConnectivityManager.TYPE_WIFI)
				{
					// any active network other than Wi-Fi
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reports the roaming flag of whichever network is active, including Wi-Fi. Returns false when
	 * there is no active network.
	 */
	public static boolean isMdsRoaming(Context ctx)
	{
		boolean result = false;
		
		ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cmgr != null)
		{
			NetworkInfo ni = cmgr.getActiveNetworkInfo();
			if (ni != null)
				result = ni.isRoaming();
		}
		
		return result;
	}
}
