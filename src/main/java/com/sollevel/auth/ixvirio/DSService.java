/*
 * Android service that drives hotspot login through an OMDSHotspot object. It dispatches on the
 * action of each start intent to log in, accept terms and conditions, mark registration done,
 * retrieve registration data or flush the diagnostic log. onCreate must run first, because it
 * builds the hotspot, handler, connection list and network receiver that the other methods use. A
 * login starts a TaskThread running LoginTask, and doHotspotLogin starts the auth timer whose
 * timeout is posted to messageHandler. Outcomes reach the app as broadcast intents carrying
 * integer status codes.
 */
package com.sollevel.auth.ixvirio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimer;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.conn.model.ConnectionEntry;
import com.sollevel.data.DsRegistrationStore;
import com.sollevel.log.diag.DiagLog;
import com.sollevel.util.LoginWatchdog;
import com.sollevel.util.TaskThread;

import java.util.ArrayList;
import java.util.List;

/**The Class DSService. */
public class DSService extends Service implements AuthTimeoutListener 
{
	/**
	 * Static so the timeout callback can post through it; onCreate replaces it and wires it to
	 * DsMessageCallback.
	 */
	static Handler messageHandler; // for post back from the thread
	private TaskThread loginThread;
	OMDSHotspot hotspot;
	Context context;
	private DsNetworkReceiver receiver;
	/**
	 * doHotspotLogin clears this flag before logging in, and nothing in this class sets it true.
	 */
	public  static boolean loginInProgress = false;
	/**
	 * Incremented on each TestAmIOn call to give each thread a distinct name; doHotspotLogin
	 * resets it to 0, so names repeat after a login.
	 */
	public static int threadCounter = 0;
	static List<ConnectionEntry> connectionList;

	/**
	 * Constructor
	 */
	public DSService()
	{

	}
	/**
	 * Static and independent of service state, needing only a Context; for example, the third call
	 * after a reset starts a thread named DSAmIOnThread3.
	 */
	public static void TestAmIOn(Context mContext)
	{
		threadCounter++;
		String threadName = "DSAmIOnThread"+Integer.toString(threadCounter);
		DiagLog.d("Starting thread=",threadName);
		TaskThread thread = new TaskThread(new TestAmIOnTask(mContext),threadName);
		thread.start();
	}
	
	/**
	 * Marks the hotspot as registered with DS.
	 * @param intent
	 * @return 1 on success, -1 if the hotspot is not initialized
	 */
	private int setDsRegistered(Intent intent)
	{
		int result = 1;
		// 153 is the same not-initialized code that login and acceptNetworkTc broadcast.
		if(hotspot == null)
		{

			DiagLog.e("OM.DS.DSService","SetDSRegistered: _dsHotspot not initialized, set tc aborted");
			broadcastLoginStatus(153);
			result = -1;
		}
		else
		{
			hotspot.hotspotSetDSRegisted();
			DiagLog.i("OM.DS.DSService","HotspotRegistration set to Registered");
		}
		return result;
	}
	/**
	 * Authentication timeout timer
	 */
	private AuthTimer authTimer;
	/**
	 * Broadcast the login status together with the network's terms and conditions
	 */
	private void broadcastLoginStatusWithTc(int status) {
		/*Need to stop auth timer here */
		stopAuthenticationTimer();

		// The auth timer is already stopped at this point even if nothing is broadcast: null
		// connection info or a null TC returns without sending anything.
		WifiManager mWmgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = mWmgr.getConnectionInfo();
		if (wInfo != null)
		{
			SSID ssid = new SSID(wInfo);
			DiagLog.i("OM.DS.DSService","Getting TC for SSID=",wInfo.getSSID()," and bssid=",wInfo.getBSSID() );
			String tc = _getTC(ssid);
			if(tc != null)
				DiagLog.i("OM.DS.DSService","TC =",tc );
			else
				return;
			Intent intent = new Intent();
			// Same action and results extra as broadcastLoginStatus, plus the TC text under
			// tcmessage.
			intent.setAction("com.fendaTro.intent.DSLoginStatus");
			intent.putExtra("results", status);
			intent.putExtra("tcmessage", tc);
			context.sendBroadcast(intent);
		}
	}
	/**
	 * Broadcast the sequence number
	 */
	private void broadcastSequenceNo(long seqNo) {
		Intent intent = new Intent();
		intent.setAction("com.fendaTro.intent.DS.sequence_no");
		intent.putExtra("sequence", seqNo);
		context.sendBroadcast(intent);
	}
	/**
	 * Broadcast the regdata that has been retrieved
	 */
	private void broadcastRegData(Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction("com.fendaTro.intent.DSRegData_Available");
		// Restricted to this app's package, unlike the login-status broadcasts, which set no
		// package.
		intent.setPackage(context.getPackageName());
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * Register using the DS API; not supported.
	 * @return always 0
	 */
	private int registerUsingDs(Intent intent)
	{
		DiagLog.e("OM.DS.DSService", "register using DS API not supported. Use Activation Server API instead.");
		
		return 0;
	}

	/**
	 * Broadcast the login status for task completion
	 */
	private void broadcastLoginStatus(int status) {
		Intent intent = new Intent();
		intent.setAction("com.fendaTro.intent.DSLoginStatus");
		intent.putExtra("results", status);
		context.sendBroadcast(intent);
	}


	/**
	 * Attempt a logout
	 * @return
	 */
	private int logout() 
	{
		// Performs no logout; it always returns 50, which isSuccessCode accepts.
		return 50;
	}

	/**
	 * 50 through 53 count as success; every other status, including the 100, 151, 153 and 255 used
	 * here for failures, does not.
	 */
	final boolean isSuccessCode(int statusCode)
	{
		switch(statusCode)
		{
		case 50:
		case 52:
		case 53:
		case 51:
			return true;
		default:
			return false;
		}
	}

	private int acceptNetworkTc()
	{
		try
		{
			if(hotspot == null)
			{

				DiagLog.e("OM.DS.DSService","_dsHotspot not initialized, set tc aborted");
				broadcastLoginStatus(153);
				return 153;
			}
			// Continues only when DS is registered or this is the first connection; otherwise 151
			// is broadcast and returned.
			if(!DsRegistrationStore.getInstance(context).isDsRegistered() && !DsRegistrationStore.getInstance(context).isDsFirstConnection())
			{
				DiagLog.e("OM.DS.DSService","DSService registration pending, setNetworkTCAccepted aborted");
				broadcastLoginStatus(151);
				return 151;
			}

			WifiManager mWmgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = mWmgr.getConnectionInfo();
			if (wInfo != null)
			{
				SSID ssid = new SSID(wInfo);
				DiagLog.i("OM.DS.DSService","accepting TC for SSID=",wInfo.getSSID()," and bssid=",wInfo.getBSSID() );
				// On success a new login attempt starts and reports its own status; on failure 100
				// is broadcast.
				boolean isTcAccpeted = hotspot._acceptTC(ssid);
				if(isTcAccpeted)
				{
					DiagLog.i("OM.DS.DSService","accepting TC Succeeded, calling Login Again.");
					login();
				} 
				else
				{
					DiagLog.e("OM.DS.DSService","accepting TC Failed!!");
					broadcastLoginStatus(100);
				}
			}
		}
		catch(Exception ex)
		{
			DiagLog.e("OM.DS.DSService" , ex.getMessage());
		}
		// 50 is returned on every path past the early checks, including a failed accept or an
		// exception, so the real outcome travels only in broadcasts.
		return 50;
	}

	/**
	 * Attempt a login
	 * @return the int
	 */
	private int login() 
	{
		int result = 153;
		if(hotspot == null)
		{

			DiagLog.e("OM.DS.DSService","_dsHotspot not initialized, login aborted");
			broadcastLoginStatus(153);
			result = 153;
		}
		else if(!DsRegistrationStore.getInstance(context).isDsRegistered() && !DsRegistrationStore.getInstance(context).isDsFirstConnection())
		{
			DiagLog.e("OM.DS.DSService","DSService registration pending, login aborted");
			broadcastLoginStatus(151);
			result = 151;
		}
		else if (loginThread != null && loginThread.isAlive()) 
		{
			DiagLog.e("OM.DS.DSService","DSService thread in use, login aborted");
			result = 255;
		}
		else 
		{
			// 50 here means the thread has started, not that the login succeeded.
			loginThread = new TaskThread(new LoginTask(this));
			loginThread.start();
			result = 50;
		}
		return result;
	}

	/**
	 * Logs in to the hotspot; runs on the login thread.
	 * @return the login status, -1 on failure
	 */
	final int doHotspotLogin()
	{
		int status = -1; // failed
		try
		{
			DiagLog.d("OM.DS.DSService","doHotspotLogin entry");
			// Get the reference to wifi manager and do management of network
			WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			loginInProgress = false;
			// The timer starts only when DS is registered, and a new LoginWatchdog is started for
			// each attempt.
			startAuthenticationTimer();
			LoginWatchdog watchdog = new LoginWatchdog();
			watchdog.start();
			threadCounter = 0;
			// Runs on the login thread until hotspotLogin returns; any exception leaves status at
			// -1.
			status = hotspot.hotspotLogin(wmgr);
			DiagLog.d("OM.DS.DSService","doHotspotLogin Exit");
			}
		catch (Exception ex)
		{
			DiagLog.e("OM.DS.DSService", ex);
		}
		 return status;
	}

	/**
	 * Retrieve the DS registration data using the DS API and broadcast it
	 */
    
	final void retrieveRegData()
    {
        DiagLog.i("OM.DS.DSService", "retrieveRegData called");
        hotspot.reinitHotspot(context);
        if(hotspot == null)
        {
        	DiagLog.e("OM.DS.DSService", "retrieveRegData: DS library was not initialized");
        }
        else
        {
    		if(hotspot.is64Bit())
	        {
				DiagLog.i("OM.DS.DSService", "retrieving DS registration data on 64bit device.");
	        }
	        // Each value is read from the hotspot and stored in the bundle under a short fixed
	        // key.
	        String uuid = hotspot.hotspotUuidEncoded();
	        String sig = hotspot.hotspotSigEncoded();
	        String encKey = hotspot.hotspotEncKeyStrEncoded();
	        String key = hotspot.hotspotKeyStrEncoded();
	        String type = hotspot.hotspotTypeStrEncoded();
	        String model = hotspot.hotspotModelEncoded();
	        String countryCode = hotspot.hotspotCountryCodeEncoded();
	        String locale = hotspot.hotspotLocaleEncoded();
	        Bundle bundle = new Bundle();
	        bundle.putString("uuid", uuid);
	        bundle.putString("sig", sig);
	        bundle.putString("enckey", encKey);
	        bundle.putString("key", key);
	        bundle.putString("type", type);
	        bundle.putString("model", model);
	        bundle.putString("country", countryCode);
	        bundle.putString("locale", locale);
	        broadcastRegData(bundle);
	        DiagLog.i("OM.DS.DSService", "retrieveRegData Done");
        }
    }
	
	public String _getTC(SSID ssid)
	{

		// Passes the raw SSID bytes and the BSSID; a null result makes broadcastLoginStatusWithTc
		// return without broadcasting.
		String TCMessage = hotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
		DiagLog.i("OM.DS.DSService","TCMessage=",TCMessage);
		return TCMessage;
	}
	

	@Override
	public void onAuthTimeout()
	{
		DiagLog.i("OM.DS.DSService","DS AuthenticationTimeout triggered");
		Message msg = new Message();
		// These values are what DsMessageCallback receives for a timeout, and messageHandler
		// exists only after onCreate.
		msg.what = 3;
		msg.arg1 = 18101;
		messageHandler.sendMessage(msg);
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null makes this a start-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onCreate() 
	{
		DiagLog.i("OM.DS.DSService", "onCreate");
		super.onCreate();
		context = getApplicationContext();
		hotspot = new OMDSHotspot(context);
		messageHandler = new Handler(new DsMessageCallback(this));
		connectionList = new ArrayList<ConnectionEntry>();
		receiver = new DsNetworkReceiver(this);
		receiver.register();
	}

	@Override
	public void onDestroy() 
	{	
		DiagLog.i("OM.DS.DSService", "onDestroy");
		if (receiver != null)
		{
			// Pairs with the register call in onCreate, and the field is nulled so a second
			// onDestroy does not unregister again.
			receiver.unregister();
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		String messageId;
		// A null intent is logged as "null intent", which matches no action below, so nothing more
		// happens.
		if(intent == null)
			messageId = "null intent";
		else
			messageId = intent.getAction();
		DiagLog.i("OM.DS.DSService", "onStart: " + messageId);
		
		if(messageId == null)
		{
			// intent without an action
			DiagLog.i("OM.DS.DSService", "device scape service is not started");
			// An intent with no action reports 255 without attempting anything.
			broadcastLoginStatus(255);
		}
		else if (messageId.equals("com.fendaTro.intent.DSLogin"))
		{
			login();
		}
		else if(messageId.equals("com.fendaTro.intent.DSLogout"))
		{
			logout();
		}
		else if(messageId.equals("com.fendaTro.intent.DSRegister_UsingDS"))
		{
			registerUsingDs(intent);
		}
		else if(messageId.equals("com.fendaTro.intent.DSRegister_Done"))
		{
			setDsRegistered(intent);
		}
		else if(messageId.equals("com.fendaTro.intent.DSFlushLog"))
		{
			DiagLog.flush();
		}
		else if(messageId.equals("com.fendaTro.intent.DSRegData_Retrieve"))
		{
			// Registration data is gathered on a separate thread, and RegDataRetrieveTask is given
			// this service.
			TaskThread regdataThread = new TaskThread(new RegDataRetrieveTask(this));
			regdataThread.start();
		}
		else if(messageId.equals("com.fendaTro.intent.DS.NetworkTC_Accepted"))
		{
			acceptNetworkTc();
		}
	}
	
	/**
	 * Start authentication timer
	 */
	protected void startAuthenticationTimer()
	{
		// The timer runs only once DS is registered, so logins made on a first connection have no
		// timeout.
		if(!DsRegistrationStore.getInstance(context).isDsRegistered())
		{
			DiagLog.i("OM.DS.DSService","not starting auth timeout as DS is not yet registered");
		}
		else
		{
			// Any earlier timer is stopped first so at most one is live; 40 is passed to AuthTimer
			// together with this service as the listener.
			if(authTimer != null)
			{
				authTimer.stop();
				authTimer = null;
			}
			authTimer = new AuthTimer(this,40);
			authTimer.start();
		}
	}
	
	/**
	 * Stop the authentication timer
	 */
	protected void stopAuthenticationTimer()
	{
		// Uses the same registration check as the start path, so it acts only when a timer could
		// have been started.
		if(!DsRegistrationStore.getInstance(context).isDsRegistered())
		{
			DiagLog.i("OM.DS.DSService","auth timeout timer stop not required as DS is not yet registered");
		}
		else if(authTimer != null)
		{
			authTimer.stop();
			authTimer = null;
			DiagLog.i("OM.DS.DSService","stopped authetication timeout timer");
		}
	}
}
