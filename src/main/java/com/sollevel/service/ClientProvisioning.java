/*
 * Runs one provisioning from the data of the work intent, on the JobIntentService worker thread.
 * It reads the query parameters into a ProvisionConfiguration, starts
 * ProvisionManager.doProvision, and then blocks on a latch until a completion event arrives. The
 * outcome becomes a status code, the silent-provision flag is cleared, and the code is sent as a
 * local broadcast.
 */
package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.activation.ProvisionConfiguration;
import app.activation.ProvisionManager;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.activation.ProvisionManager.ProvisionStatus;
import app.connect.model.ActivationMethod;
import app.events.ProvisionEventReceiver;
import app.profile.ApplicationPrefs;
import app.util.CryptoUtils;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.events.OMProvisionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Silent provisioning from a clientx:// link (job id 10341): provisions in the background and
 * reports the outcome as a local broadcast ACTION_PROVISION_STATUS with EXTRA_PROVISION_STATUS:
 * 0 success, 10 wrong profile id or PIN, 32 no internet connection, 34 another provisioning
 * running, 1 any other failure.
 */
public class ClientProvisioning extends JobIntentService
{
	private static final String TAG = "OM.ClientProvisioning";

	public static final String ACTION_PROVISION_STATUS = "com.sollevel.service.ACTION_PROVISION_STATUS";
	public static final String EXTRA_PROVISION_STATUS = "com.sollevel.service.EXTRA_PROVISION_STATUS";

	/** Longest wait for the provisioning to complete. */
	private static final long TIMEOUT_MINUTES = 5;

	@Override
	protected void onHandleWork(@NonNull Intent intent)
	{
		Uri uri = intent.getData();
		// A work intent without data gets status 1. The flag is still cleared and the result still
		// sent.
		int status = uri == null ? 1 : provision(uri);
		Logger.info(TAG, "provisioning status ", status);
		ApplicationPrefs.getInstance(getApplicationContext()).setDoingSilentProvision(false);
		Intent result = new Intent(ACTION_PROVISION_STATUS);
		result.putExtra(EXTRA_PROVISION_STATUS, status);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
	}

	private int provision(Uri uri)
	{
		String password = uri.getQueryParameter("password");
		// When this parameter is Y and a password is present, the password is URL-decoded and
		// passed through the CryptoUtils decoder, using version 2 when the version parameter is 2.
		// A null result from the decoder ends with status 1.
		if ("Y".equalsIgnoreCase(uri.getQueryParameter("obfuscation")) && !TextUtil.isNullOrEmpty(password))
		{
			String encoded = Uri.decode(password);
			password = "2".equals(uri.getQueryParameter("version")) ? CryptoUtils.unObfuscateDatav2(encoded) : CryptoUtils.unObfuscateData(encoded);
			if (password == null)
			{
				return 1;
			}
		}
		// autologin=n gives the flags (true, false), autologin=Y gives (true, true), and a link
		// without autologin gives (false, false).
		String autoLogin = uri.getQueryParameter("autologin");
		ProvisionConfiguration config = new ProvisionConfiguration(uri.getQueryParameter("prefix"), uri.getQueryParameter("username"),
				uri.getQueryParameter("domain"), password, autoLogin != null, "Y".equalsIgnoreCase(autoLogin));
		String pin = uri.getQueryParameter("pin");

		final CountDownLatch done = new CountDownLatch(1);
		// The result is a one-element array so the callback can write to it. Only a
		// PROVISION_COMPLETED event sets it and releases the latch, and returning from await makes
		// that write visible here.
		final ProvisionResult[] outcome = { ProvisionResult.NONE };
		ProvisionEventReceiver receiver = new ProvisionEventReceiver();
		// The receiver is registered before doProvision, so a completion event raised before that
		// call returns is not missed. The finally block unregisters it on every return path.
		receiver.register(new ProvisionEventReceiver.ProvisionCallback()
		{
			@Override
			public void onProvisionCallback(OMProvisionEvent event)
			{
				if (event.getOperationState() == ProvisionState.PROVISION_COMPLETED)
				{
					outcome[0] = event.getResult();
					done.countDown();
				}
			}
		});
		try
		{
			ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).doProvision(uri.getQueryParameter("pid"),
					pin == null ? "" : pin, "", "Y".equalsIgnoreCase(uri.getQueryParameter("test")), config, true, ActivationMethod.URL_DRIVEN);
			if (status == ProvisionStatus.STATUS_BUSY)
			{
				return 34;
			}
			if (status == ProvisionStatus.STATUS_NOT_POSSIBLE)
			{
				return 32;
			}
			// Any other status, or no completion within TIMEOUT_MINUTES, ends with status 1 and
			// ignores the result.
			if (status != ProvisionStatus.STATUS_PROVISION_IN_PROGRESS || !done.await(TIMEOUT_MINUTES, TimeUnit.MINUTES))
			{
				return 1;
			}
		}
		catch (InterruptedException e)
		{
			return 1;
		}
		finally
		{
			receiver.unregister();
		}

		// Example: INVALID_PIN maps to 10, while NONE or any unlisted result maps to 1.
		switch (outcome[0])
		{
		case SUCCESS:
			return 0;
		case INVALID_PIN:
		case INVALID_PROFILEID:
		case INVALID_PROFILE_MODE:
			return 10;
		case NO_INTERNET_CONNECTION:
			return 32;
		default:
			return 1;
		}
	}
}
