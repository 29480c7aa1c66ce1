package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.util.Logger;

import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.locationservice.LocationProviderReceiver;

class DeviceIntentHelper extends IntentHelper
{
    /**
     * Private so the shared instance comes only from getInstance.
     */
    private DeviceIntentHelper()
    {
    }

    /**
     * Singleton instance of this class
     *
     * @return DeviceIntentHelper object
     */
    public static DeviceIntentHelper getInstance()
    {
        // Lazy creation without locking; two threads calling at the same time could each create an
        // instance.
        if (instance == null)
            instance = new DeviceIntentHelper();
        return instance;
    }

    /**
     * Register for battery update intent from the OS.
     *
     * @param context  Context of the receiver
     * @param receiver BroadcastReceiver for battery
     */
    void registerBatteryIntent(final Context context, final BatteryReceiver receiver)
    {
        // The IntentHelper registry is checked so a receiver is never registered twice with the
        // context.
        if (isRegistered(receiver))
            Logger.i(TAG, "Battery intent already registered");
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Battery changes and power-save mode changes share one receiver.
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * Registers the connectivity broadcast receiver
     *
     * @param context  Context of the receiver
     * @param receiver broadcast receiver for connectivity update intent.
     */
    void registerConnectivityIntent(final Context context, final ConnectivityReceiver receiver)
    {
        // Skips registration if the receiver is already recorded; the log text mentions screen,
        // but this is the connectivity receiver.
        if (isRegistered(receiver))
            Logger.i(TAG, "screen intent already registered");
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * Register a locale change intent.
     *
     * @param context  Context of the receiver
     * @param receiver broadcast receiver for locale intent
     */
    void registerLocaleIntent(final Context context, final LocaleReceiver receiver)
    {
        if (isRegistered(receiver))
            Logger.i(TAG, "locale intent already registered");
        else
        {
            // A single-action filter is enough for locale changes.
            registerReceiver(context, receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
    }

    /**
     * Registers the location updates from the OS.
     *
     * @param context  Context of the receiver
     * @param receiver BroadcastReceiver for location updates
     */
    void registerLocationIntent(final Context context, final LocationProviderReceiver receiver)
    {
        if (isRegistered(receiver))
            Logger.i(TAG, "Location Provider intent already registered");
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * Register for screen change intents from the OS.
     *
     * @param context  Context of the receiver
     * @param receiver BroadcastReceiver for screen
     */
    void registerScreenIntent(final Context context, final ScreenReceiver receiver)
    {
        if (isRegistered(receiver))
            Logger.i(TAG, "screen intent already registered");
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            // Screen on and screen off both go to the same receiver.
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * Register for shut down intent from the OS.
     *
     * @param context  Context of the receiver
     * @param receiver BroadcastReceiver for shutdown
     */
    void registerShutdownIntent(final Context context, final ShutdownReceiver receiver)
    {
        if (isRegistered(receiver))
            Logger.i(TAG, "shutdown intent already registered");
        else
        {
            registerReceiver(context, receiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }
    }

    /**
     * Register for user update intents from the OS.
     *
     * @param context  Context of the receiver
     * @param receiver BroadcastReceiver for user updates
     */
    void registerUserIntent(final Context context, final UserReceiver receiver)
    {
        if (isRegistered(receiver))
            Logger.i(TAG, "user intent already registered");
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            // User background and foreground switches both go to the same receiver.
            intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
            intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * This class logs under its own name; IntentHelper's TAG is private to it.
     */
    private static String TAG = "OM.DeviceIntentHelper";
    private static DeviceIntentHelper instance = null;
}
