package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.util.Logger;

import java.util.HashMap;

class IntentHelper
{

    /**
     * Checks if a given BroadcastReceiver is registered.
     *
     * @param receiver OsEventReceiver whose intent registration needs to be checked.
     * @return true if the receiver is registered
     */
    static boolean isRegistered(OsEventReceiver receiver)
    {
        // Returns true only for a receiver whose entry is present and true.
        if (receiver != null && registeredReceivers != null && registeredReceivers.containsKey(receiver))
            return registeredReceivers.get(receiver).booleanValue();
        else
            return false;
    }

    /**
     * Registers an intent with the given receiver.
     *
     * @param context       context of the broadcast receiver
     * @param receiver      OsEventReceiver which needs to be registered
     * @param intentFilters IntentFilter which needs to be registered
     */
    static void registerReceiver(Context context, OsEventReceiver receiver, IntentFilter intentFilters)
    {
        // A null context is not checked and would throw at the register call.
        if (receiver == null || intentFilters == null)
        {
            Logger.e(TAG, "invalid parameter");
            return;
        }

        // For a sticky action, the return value is the last broadcast; it is only logged here.
        Intent intent = context.registerReceiver(receiver, intentFilters);
        // The receiver is recorded after the call to the platform, so if registration throws,
        // nothing is recorded.
        registeredReceivers.put(receiver, true);

        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
                Logger.d(TAG, action + " is sticky");
        }
    }

    /**
     * Registers an intent with the given receiver.
     *
     * @param context       context of the broadcast receiver
     * @param receiver      OsEventReceiver which needs to be registered
     * @param intentFilters IntentFilter which needs to be registered
     * @param handler       Handler to be used
     */
    static void registerReceiverWithHandler(Context context, OsEventReceiver receiver, IntentFilter intentFilters, Handler handler)
    {
        if (receiver == null || intentFilters == null)
        {
            Logger.e(TAG, "invalid parameter");
            return;
        }

        // The handler picks the thread that runs onReceive; the null permission means no sender
        // permission is required.
        Intent intent = context.registerReceiver(receiver, intentFilters, null, handler);
        registeredReceivers.put(receiver, true);

        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
                Logger.d(TAG, action + " is sticky");
        }
    }

    /**
     * Unregisters the BroadcastReceiver from the context.
     *
     * @param context  context of the broadcast receiver
     * @param receiver OsEventReceiver which needs to be unregistered
     */
    static void unregisterReceiver(Context context, OsEventReceiver receiver)
    {
        if (context == null || registeredReceivers == null)
            return; // no context or nothing to unregister

        // The context throws if the receiver was never registered, so the map entry is removed
        // only after the call succeeds.
        context.unregisterReceiver(receiver);
        if (registeredReceivers.containsKey(receiver))
            registeredReceivers.remove(receiver);
    }

    /**
     * This static map is shared by both helper subclasses, so a receiver counts as registered no
     * matter which helper registered it.
     */
    private static HashMap<OsEventReceiver, Boolean> registeredReceivers = new HashMap<OsEventReceiver, Boolean>();
    private static String TAG = "OM.IntentHelper";
}
