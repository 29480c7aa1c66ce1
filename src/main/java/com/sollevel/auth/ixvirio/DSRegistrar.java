package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.profile.DsPrefs;

import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DSRegistrar implements ServiceConnection
{
	private static final Object LOCK = new Object(); //Lock to enable synchronization between threads

	private Context context;
	private static String TAG = "OM.DSRegistrar";

	private Bundle registrationData;
	private CountDownLatch dataLatch;

	// Receiver for receiving the result from DS service
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              ConnectionLog.i(TAG, "onReceive: " + intent.getAction());

              // Only the registration-data action sets the bundle and releases the waiting thread.
              // Other actions are logged and ignored.
              if(action.equals("com.fendaTro.intent.DSRegData_Available"))
              {
            	  Bundle data = intent.getExtras();

            	  registrationData = data;

            	  // The bundle is stored before the countdown so that the thread waiting in
            	  // getDSRegData sees it once the latch opens.
            	  signalDataAvailable();
            	  ConnectionLog.i(TAG, "response bundle received");
              }
        }
    };

    public DSRegistrar (Context context)
    {
    	this.context = context;
    }

    /*
     * Interface through which the result of DS registration can be reported back to calling method.
     */
    private class RegistrationCallback implements DSRegistrationHelper.DSRegistrationCallback
    {
    	@Override
    	public void onDSRegistrationCallback(boolean regState)
    	{
    		// The state is stored for both outcomes. The device record is updated only on success.
    		setDSRegistered(regState);

    		//If successfully registered with DS, update the device record with Demeter server.
    		if (regState)
    		{
    	    	DemeterManager demeterManager = DemeterManager.getInstance(context);
    	    	if (demeterManager != null)
    	    	{
    	    		demeterManager.updateDeviceRecord();
    	    	}
    		}
    	}
    }

	/*
	 * Build a mask of the specified string, with 'L' for each lowercase letter and 'X' for any other character,
	 * and return the string appended with that mask.
	 */
	private String maskDialerId(String dialerId)
	{
		StringBuffer strbuf = new StringBuffer(20);
		for (int i=0; i<dialerId.length(); i++)
		{
			if (dialerId.charAt(i) >= 'a' && dialerId.charAt(i)<= 'z')
				strbuf.append('L');
			else
				strbuf.append('X');
		}
		dialerId += strbuf.toString();
		return dialerId;
	}
	/*
	 * Perform the DS Registration
	 *
	 * Return      Status of DS Registration
	 * 			-1 = Already registered, no registration data, or error while attempting to register with IxviRio
	 * 			1 = Registration request sent to IxviRio
	 */
	private int registerWithIxviRio(String emailId, String password)
	{
		int result = -1;

		// If the device is already registered, this returns -1 without fetching data or contacting
		// the server.
		if (!DsPrefs.getInstance(context).isDsRegistered())
		{
			DSRegData regData = getDSRegData(emailId, password);
			if (regData != null)
			{

				DSRegistrationHelper dsRegHelper = new DSRegistrationHelper();
				dsRegHelper.registerCallback(new RegistrationCallback());
				result = dsRegHelper.registerDSUsingAs(context, regData);
			}
			else
			{
				ConnectionLog.e(TAG, "DS Registration data is null, registration cannot proceed!!!");
			}

		}
		return result;
	}
	/*
	 * Register with the DS using uniquely generated email address/key
	 *
	 * Return      true if the registration request was sent, false otherwise
	 */
	private boolean registerAndReport(String emailId, String password)
	{
		boolean regSuccessful;

		// The static lock serializes registration across all instances, so two threads cannot
		// fetch data and post at the same time.
		synchronized (LOCK) {

			ConnectionLog.i(TAG, "registerDSUsingAS called");

			int result = registerWithIxviRio(emailId, password);

			ConnectionLog.i(TAG, "registerDSUsingAS return=", result);

			// Only a result of 1 (request sent) counts as success. A value of -1 covers the
			// already-registered, missing-data and bad-URL cases.
			regSuccessful = (1 == result);
		}
		return regSuccessful;
	}

	/*
	 * Register with the DS system
	 *
	 * Return      true if the registration request was sent, false otherwise
	 */
	public boolean register(String dialerId)
	{
		String password;
		String emailId;

		// Any exception while building credentials or registering is swallowed here and reported
		// as false.
		try
		{
			if(dialerId == null)
			{
				ConnectionLog.e(TAG, "dialerId cannot be null");
				return false;
			}

			emailId  = maskDialerId(dialerId) + "@devices.example";
			password = maskDialerId(dialerId);

			// This check runs against the masked address, so any dialer ID that begins with
			// "00000" is skipped before any registration work starts.
			if (emailId.startsWith("00000"))
			{
				ConnectionLog.e(TAG, "default dialer ID, skipping registration");
				return false;
			}

			return registerAndReport(emailId, password);
		}
		catch(Exception ex)
		{
			//ignore
		}
		return false;
	}

	/*
	 * Store the DS registration state
	 *
	 */
	public void setDSRegistered(boolean regState)
	{
		// DSHelper is told only about a true state, but the preference is always written, so a
		// false state overwrites an earlier true one.
		if (regState)
			DSHelper.getInstance(context).setDsRegistered();

		ConnectionLog.i(TAG, "DSService regState ", regState);
		DsPrefs.getInstance(context).setDsRegistered(regState);
	}

	private void signalDataAvailable()
	{
		ConnectionLog.d(TAG, "Setting Data Available Signal");

		dataLatch.countDown();
	}

	// Wait for Data to become available from Service BroadCast
	private void awaitRegData(long timeout) {
		try {
			ConnectionLog.d(TAG, "Waiting for Regdata Result...");
			dataLatch.await(timeout, TimeUnit.MILLISECONDS);
			ConnectionLog.d(TAG, "Waiting for Regdata Result Done");

		} catch (InterruptedException e) {
			ConnectionLog.e(TAG, e);
		} catch (Exception e) {
			ConnectionLog.e(TAG, e);
		}
	}

	/*
	 * Request the registration data from the DS service and wait for it
	 *
	 */
	public DSRegData getDSRegData(String emailId, String password)
	{
		boolean isDSRegistered = DsPrefs.getInstance(context).isDsRegistered();
		DSRegData regData = null;
		if (!isDSRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fendaTro.intent.DSRegData_Available");
			// The receiver is registered on every call and is never unregistered in this class.
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
					filter);

			// The previous bundle is cleared before the async request, so a timeout leaves this
			// null and no stale data gets used.
			registrationData = null;

			// A fresh single-count latch is needed for each request, because an already-released
			// latch from an earlier call would not block the wait.
			dataLatch = new CountDownLatch(1);
			DSHelper.getInstance(context).retrieveRegDataAsync();

			// This waits at most 5000 ms, and a timeout is not reported. The null check below is
			// the only sign that nothing arrived.
			awaitRegData(5000L);

			if (registrationData != null) {
				String regUUID = registrationData
						.getString("uuid");
				String regSig = registrationData
						.getString("sig");
				String regEncKey = registrationData
						.getString("enckey");
				String regKey = registrationData
						.getString("key");
				String regType = registrationData
						.getString("type");
				String regModel = registrationData
						.getString("model");
				String regCountry = registrationData
						.getString("country");
				String regLocale = registrationData
						.getString("locale");
				regData = new DSRegData(regType, regUUID, regEncKey, regKey,
						regLocale, regModel, regCountry, emailId,
						password, regSig);
				try {

					String uuiddebug = "";
					// The uuid is URL-decoded only for the log line. The encoded value in regData
					// is left as it is.
					if (regData.uuid != null)
						uuiddebug = URLDecoder.decode(regData.uuid, "UTF-8");
					ConnectionLog.i(TAG, "Registration data:uuid=", uuiddebug);
				} catch (UnsupportedEncodingException ex) {
					ConnectionLog.e(TAG, ex.getMessage());
				} catch (Exception ex) {
					//
				}
			}
		}
		return regData;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		ConnectionLog.i(TAG, "service connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		ConnectionLog.i(TAG, "service disconnected");
	}

}
