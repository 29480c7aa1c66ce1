/*
 * Wraps a single process-wide hotspot engine. The constructor initializes the engine once,
 * creating and saving a device ID when none is stored, and the other methods forward login,
 * logout, terms acceptance, location, DNS and log-upload calls to it. The engine, context, model,
 * locale and device ID are static, so every instance shares them, and mSyncObj serializes
 * initialization. Location events from the event center update per-instance coordinates that
 * hotspotLocationUpdate sends later. Most "Encoded" getters URL-encode a value and return null
 * when that fails.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.DsPrefs;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.PluginInitializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class OMDSHotspot implements NonObfuscateable
{

	/**
	 * Copies each non-null location event into this instance's fields. Every construction
	 * subscribes a new handler, so each instance keeps its own last location.
	 */
	private class LocationEventHandler extends OMEventReceiver<OMLocationEvent>
	{
		@Override
		public void onEvent(OMLocationEvent aEvent)
		{
			if (aEvent != null)
			{
				latitude = aEvent.getLat();
				longitude = aEvent.getLong();
				altitude = aEvent.getAltitude();
				accuracy = aEvent.getAccuracy();
			}
		}
	}

	public static class HotspotLogger
	{
		public static void e(String tag, String msg)
		{
			log(Log.ERROR, tag, msg);
		}

		public static void i(String tag, String msg)
		{
			log(Log.INFO, tag, msg);
		}

		/**
		 * Writes to the platform log with "@" and the current millisecond time appended to the
		 * tag, then passes the plain tag and message to the engine's log. It is synchronized so
		 * concurrent calls do not interleave between the two sinks.
		 */
		public static synchronized void log(int level, String tag, String message)
		{
			android.util.Log.println(level, tag + "@" + System.currentTimeMillis(), message);
			Hotspot.hotspotLog(tag, message);
		}
	}

	/**
	 * Fetched lazily by isGPSProviderEnabled and cached for all instances; if the plugin returns
	 * none, it stays null and GPS counts as off.
	 */
	static LocationManager locationManager;

	/**
	 * Result codes. Within this class, the methods return only DS_CONNECT_OK, DS_CONNECT_ERROR and
	 * DS_LOGOUT_OK, and DS_CONNECT_REG_COMPLETE is passed to the engine as a registration value.
	 */
	public static final int DS_CONNECT_OK = 50;
	public static final int DS_CONNECT_OK_NOTICE = 51;
	public static final int DS_CONNECT_OK_NO_LOGIN = 52;
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
	public static final int DS_CONNECT_NOTICE = 54;
	public static final int DS_CONNECT_REG_COMPLETE = 150;
	public static final int DS_CONNECT_REG_PENDING = 151;
	public static final int DS_CONNECT_NO_CREDENTIALS = 102;
	public static final int DS_CONNECT_NEED_USERNAME = 103;
	public static final int DS_CONNECT_NEED_PASSWORD = 104;
	public static final int DS_CONNECT_NEED_BOTH = 105;
	public static final int DS_CONNECT_LOGIN_FAILED = 100;
	public static final int DS_CONNECT_REG_ERROR = 152;
	public static final int DS_CONNECT_REG_UNKNOWN = 153;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
	public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
	public static final int DS_ACCOUNT_EXISTS = 0;
	public static final int DS_ACCOUNT_DOES_NOT_EXIST = 419;
	public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
	public static final int DS_LOGOUT_OK = 20;
	public static final int DS_CONNECT_ERROR = 255;
	public static final int DS_CONNECT_LOGIN_STARTED = 90;
	/**
	 * Static guard on engine creation. It is set only after the engine constructor succeeds,
	 * cleared on failure, and reset by reinitHotspot to force a rebuild.
	 */
	private static boolean hotspotInitialized = false;

	private static Context context;
	public String mLicenseStripped;
	public static Hotspot mDSHotspot;
	public static String mModel;
	public static String mLocaleStr;
	public String mCountryCode;
	public static final String mLicence = "YOUR-IXVIRIO-LICENSE-KEY";
	/**
	 * Empty until a location event arrives. hotspotLocationUpdate sends real coordinates only when
	 * both strings are non-empty and GPS is enabled.
	 */
	private String latitude = "";
	private String longitude = "";
	private Double altitude;
	private float accuracy;

	public static String deviceId;
	public static Object mSyncObj = new Object();

	public OMDSHotspot(Context aContext)
	{
		HotspotInit(aContext);
	}

	private void HotspotInit(Context aContext)
	{
		// Locks on the shared object so that concurrent constructors cannot both see the flag as
		// false and build two engines.
		synchronized (mSyncObj)
		{
			context = aContext;
			Hotspot.initLogging(aContext);

			// Context, locale, model and country code are refreshed on every call, even when the
			// engine already exists.
			mLicenseStripped = mLicence.replaceAll("-", "");
			Locale l = Locale.getDefault();
			mLocaleStr = (l != null) ? l.toString() : null;
			mModel = android.os.Build.MODEL;
			mCountryCode = l.getCountry();
			if (!hotspotInitialized)
			{
				String domain = "hs1.example";
				String sslCertDomain = "hs1.example";
				String serverCertDomain = "hs2.example";
				String logUploadDomain = "hs3.example";

				try
				{
					// Reuses the stored device ID. When none is stored, the registration flag is
					// cleared, and a new ID is generated and saved.
					deviceId = DsPrefs.getPrefDeviceId(context);
					if (deviceId == null)
					{
						Log.i("OM.DS.OMDSHotspot", "Device id is null so generating it");
						DsPrefs.getInstance(context).setDsRegistered(false);
						deviceId = DeviceIdentifier.getSecuredDeviceId(context);
						DsPrefs.setPrefDeviceId(context, deviceId);
					}
				}
				catch (Exception e)
				{
					app.util.Logger.e("OM.DS.OMDSHotspot", e.getMessage());
				}
				// Without a device ID, no engine is created and the flag stays false, so a later
				// constructor or reinitHotspot tries again.
				if (deviceId == null)
				{
					hotspotInitialized = false;
					HotspotLogger.e("OM.DS.OMDSHotspot", "Cannot proceed: no deviceId");
				}
				else
				{
					try
					{
						Logger.i("OM.DS.OMDSHotspot", "Deviceid :", deviceId);

						Hotspot.DeviceIdentifiers d = new Hotspot.DeviceIdentifiers();
						d.operatorName = null;
						d.deviceId = deviceId;

						// Joins the scheme and four domains with '|', giving
						// "https|hs1.example|hs1.example|hs2.example|hs3.example".
						String security = "https|" + domain + "|" + sslCertDomain + "|" + serverCertDomain + "|" + logUploadDomain;

						Hotspot.CoreConfiguration coreConfiguration = new Hotspot.CoreConfiguration();
						coreConfiguration.logUploadMode = 1;
						coreConfiguration.maxGreyShade = 14;

						mDSHotspot = new Hotspot(aContext, mLicence, d, coreConfiguration, security, false);
						hotspotInitialized = true;

						HotspotLogger.i("OM.DS.OMDSHotspot", "License: " + mLicence + " " + "deviceId: " + deviceId);

					}
					catch (Exception e)
					{
						hotspotInitialized = false;
						android.util.Log.e("OM.DS.OMDSHotspot", e.getMessage());
						Logger.e("OM.DS.OMDSHotspot", e.getMessage());
					}
				}
			}
			else
			{
				HotspotLogger.e("OM.DS.OMDSHotspot", "Hotspot is already initialized");
			}
		}

		// This runs outside the lock on every call, so each constructor or reinit adds another
		// location subscriber.
		EventCenter.getInstance().subscribe(OMLocationEvent.class, new LocationEventHandler());
	}

	private boolean hotspotEasywifiNetworkEnable()
	{
		return mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);
	}

	public static void hotspotLog(String tag, String str)
	{
		HotspotLogger.i(tag, str);
	}

	/**
	 * Prints the full stack trace into a string and logs it as one info message prefixed with
	 * "Trace: ".
	 */
	public static void hotspotLogStackTrace(String tag, Exception ex)
	{
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		hotspotLog(tag, "Trace: " + writer.toString());
	}

	public static void hotspotLogStackTrace(String tag, Throwable throwable)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		hotspotLog(tag, "Trace: " + sw.toString());
	}

	private void hotspotSetRegistration(int aRegistration)
	{
		mDSHotspot.hotspotSetRegistration(context, aRegistration);
	}

	private static boolean isGPSProviderEnabled(Context aContext)
	{
		if (locationManager == null)
		{
			locationManager = PluginInitializer.getInstance(aContext).getLocationManagerInstance();
		}
		return (locationManager != null) ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;

	}

	/**
	 * Accepts the terms for the SSID's raw bytes and BSSID, logs only on success, and returns the
	 * engine's result unchanged.
	 */
	public boolean _acceptTC(SSID ssid)
	{
		boolean success = hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());
		if (success)
		{
			hotspotLog("OM.DS.OMDSHotspot", "acceptTC succeeded");
		}

		return success;
	}

	public boolean hotspotAcceptTC(byte[] bytes, String string)
	{
		return mDSHotspot.hotspotAcceptTC(bytes, string);
	}

	public String hotspotCountryCode()
	{
		return mCountryCode;
	}

	public String hotspotCountryCodeEncoded()
	{
		String str = null;
		try
		{
			// URLEncoder turns spaces into '+'; a null country code throws, and the method then
			// returns null.
			str = URLEncoder.encode(mCountryCode, "UTF-8");
		}
		catch (Exception e)
		{
			str = null;
		}
		return str;
	}

	/**
	 * Returns DS_LOGOUT_OK only when both the engine disconnect and the session-ended report
	 * finish without throwing; any exception gives DS_CONNECT_ERROR.
	 */
	public int hotspotDisconnect()
	{
		int res = DS_CONNECT_ERROR;
		try
		{
			mDSHotspot.hotspotDisconnect(false);
			new HotspotSessionReporter(context, true).sessionEnded();
			res = DS_LOGOUT_OK;
		}
		catch (Exception e)
		{
			android.util.Log.e("OM.DS.OMDSHotspot", e.getMessage());
			res = DS_CONNECT_ERROR;
		}

		return res;
	}

	public String hotspotEncKeyStr()
	{
		return mDSHotspot.hotspotKeyStr();
	}

	public String hotspotEncKeyStrEncoded()
	{
		String str = null;
		try
		{
			str = hotspotEncKeyStr();
			// Removes newlines before URL-encoding; a null key throws at this step, and the method
			// then returns null.
			str = str.replaceAll("\n", "");
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
		}

		return str;
	}

	public long hotspotGetSequence()
	{
		return mDSHotspot.hotspotGetSequence();
	}

	public String hotspotGetSig()
	{
		return mDSHotspot.hotspotGetSig();
	}

	public String hotspotGetTC(byte[] bytes, String string)
	{
		return mDSHotspot.hotspotGetTC(bytes, string);
	}

	public String hotspotKeyStrEncoded()
	{
		return null;
	}

	public String hotspotLocaleEncoded()
	{
		String str = null;
		try
		{
			str = mLocaleStr;
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			str = null;
		}

		return str;
	}

	public void hotspotLocationUpdate()
	{
		// Each call runs on a new named thread so the caller is not blocked. Any exception,
		// including a latitude that does not parse as a double, is logged and dropped.
		NamedThread hotspotThread = new NamedThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{

					WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wm != null)
					{
						WifiInfo info = wm.getConnectionInfo();
						// Real coordinates are sent only when GPS is enabled and both strings are
						// non-empty; otherwise fixed constant values go out with the current SSID.
						if (isGPSProviderEnabled(context) && !TextUtil.isNullOrEmpty(latitude) && !TextUtil.isNullOrEmpty(longitude))
						{
							mDSHotspot.hotspotLocationUpdate(Double.parseDouble(latitude), Double.parseDouble(longitude), altitude, accuracy, null,
									new SSID(info), null);
							Logger.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: latitude, longitude, altitude and SSID");
						}
						else
						{
							mDSHotspot.hotspotLocationUpdate(100.0, 1000.0, -10000000d, 0.0f, null, new SSID(info), null);
							Logger.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: Latitude, longitude and altitude not found");
						}
					}
					else
					{
						Logger.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: SSID not available");
					}

				}
				catch (Exception ex)
				{
					Logger.e("OM.DS.OMDSHotspot", "Exception:", ex.getMessage());
				}
			}

		}, "SMC.UpdateDSLocation");
		hotspotThread.start();
	}

	/**
	 * Returns DS_CONNECT_ERROR when there is no connection info or the SSID or BSSID is null.
	 * DS_CONNECT_OK means only that the engine login call returned without throwing.
	 */
	public int hotspotLogin(WifiManager wifiManager)
	{
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null)
		{
			HotspotLogger.e("OM.DS.OMDSHotspot", "hotspotLogin: getConnectionInfo returned null");
			return DS_CONNECT_ERROR;
		}

		if ((wifiInfo.getSSID() == null) || (wifiInfo.getBSSID() == null))
		{
			hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
			return DS_CONNECT_ERROR;
		}

		HotspotLogger.i("OM.DS.OMDSHotspot", "Calling hotspotLogin");

		SSID ssid = new SSID(wifiInfo);
		CoreUtils.stripBssid(wifiInfo.getBSSID());
		mDSHotspot.hotspotLogin(wifiInfo);
		hotspotLog("OMDSHotspot Hotpotlogin called for ", "SSID=<" + ssid.getString() + ">");
		return DS_CONNECT_OK;
	}

	public String hotspotModelEncoded()
	{
		String str = null;
		try
		{
			str = mModel;
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			str = null;

		}

		return str;
	}

	public String hotspotPlainKeyStr()
	{
		return null;
	}

	public void hotspotSetDSRegistered()
	{
		hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);

	}

	public boolean hotspotSetDnsServers(List<InetAddress> addrs)
	{
		return mDSHotspot.hotspotSetDnsServers(addrs);
	}

	/**
	 * Returns the engine signature as it is, without encoding, or null if fetching it throws.
	 */
	public String hotspotSigEncoded()
	{
		String str = null;
		try
		{
			str = hotspotGetSig();
		}
		catch (Exception e)
		{
			str = null;
		}

		return str;
	}

	public String hotspotTypeStr()
	{
		return mLicenseStripped;
	}

	public String hotspotTypeStrEncoded()
	{
		String str = null;
		try
		{
			str = mLicenseStripped;
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			str = null;
		}

		return str;
	}

	/**
	 * Exceptions from the upload are swallowed, so callers get no failure signal.
	 */
	public void hotspotUploadLogs()
	{
		try
		{
			mDSHotspot.hotspotUploadLogs();
		}
		catch (Exception e)
		{

		}
	}

	public String hotspotUuid()
	{
		return mDSHotspot.hotspotUuid();
	}

	public String hotspotUuidEncoded()
	{
		String str = null;
		try
		{
			str = hotspotUuid();
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			str = null;
		}

		return str;
	}

	/**
	 * Before Lollipop the 64-bit ABI list does not exist, so the method returns false. Otherwise
	 * any listed ABI containing "64", such as arm64-v8a, gives true.
	 */
	public boolean is64Bit()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			for (String abi : Build.SUPPORTED_64_BIT_ABIS)
			{
				if (abi.contains("64"))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isHotSpotInitialized()
	{
		return hotspotInitialized;
	}

	/**
	 * Clears the flag outside the lock and reruns initialization. That builds a new engine,
	 * replaces the static context and adds another location subscriber.
	 */
	public void reinitHotspot(Context context)
	{
		hotspotInitialized = false;
		HotspotInit(context);

	}

}
