/*
 * Receives a broadcast, logs every extra it carries, and stores the "referrer" string extra
 * through ApplicationPrefs.saveReferrerToken. When the intent has no extras, only a log line is
 * written.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.profile.ApplicationPrefs;
import app.util.Logger;

import java.util.Iterator;

public class ReferrerActivationReceiver extends BroadcastReceiver
{
	/**
	 * Logs each extra as "[key=value]" at verbose level between start and end markers. Nothing is
	 * logged when the intent has no extras.
	 */
	public static void dumpIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();

		if ((null == bundle))
			return;

		Iterator<String> iter = bundle.keySet().iterator();
		Logger.v("OM.ReferrerActivationReceiver", "----- Dumping Intent start ------");
		while (iter.hasNext())
		{
			String key = iter.next();
			Logger.v("OM.ReferrerActivationReceiver", "[" + key + "=" + bundle.get(key) + "]");
		}
		Logger.v("OM.ReferrerActivationReceiver", "----- Dumping Intent end ------");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		dumpIntent(intent);

		ApplicationPrefs clientData = ApplicationPrefs.getInstance(context);
		Bundle b = intent.getExtras();
		if (null != b)
		{
			// Bundle.getString returns null when the key is absent, so a null token is saved in
			// that case.
			String referrerTokenVal = b.getString("referrer");
			Logger.i("OM.ReferrerActivationReceiver", "Referrer Value received");
			Logger.v("OM.ReferrerActivationReceiver", "Referrer Value = ", referrerTokenVal);
			clientData.saveReferrerToken(referrerTokenVal);
		}
		else
			Logger.i("OM.ReferrerActivationReceiver", "Referrer Value not received");
	}

}
