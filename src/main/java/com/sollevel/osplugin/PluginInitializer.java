/*
 * Sets up the plugin's OS hooks once per process as a singleton. Building it starts a one-shot
 * location request, creates the device receivers, registers the connectivity and device-state
 * receivers through DeviceIntentHelper, and subscribes a handler for location-request events. Wifi
 * receivers are handled separately: registerWifiIntents creates any missing receiver and registers
 * it through SystemIntentHelper, unregisterWifiIntents removes them through IntentHelper, and both
 * record the outcome in wifiIntentsRegistered. System service managers are fetched lazily and
 * cached in static fields shared by all callers.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.locationservice.LocationHelper;
import com.sollevel.osplugin.locationservice.LocationProviderReceiver;

public class PluginInitializer
{
    /**
     * Fetches the connectivity service from the context given on the first call and caches it in a
     * static field, so later calls return the cached manager whatever context they pass.
     */
    ConnectivityManager getConnectivityManager(Context context)
    {
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Reflects the last registerWifiIntents or unregisterWifiIntents call that ran to its end
     * without throwing.
     */
    public boolean areWifiIntentsRegistered()
    {
        return wifiIntentsRegistered;
    }

    /**
     * Each wifi register method creates its receiver only once, so registering again after
     * unregistering hands the same object back to the helper.
     */
    void registerWifiStateReceiver()
    {
        if (wifiStateReceiver == null)
        {
            wifiStateReceiver = new WifiStateReceiver();
        }
        systemIntentHelper.registerNetworkChangeReceiver(context, wifiStateReceiver);
    }

    void registerWifiConnectionReceiver()
    {
        if (wifiConnectionReceiver == null)
        {
            wifiConnectionReceiver = new WifiConnectionReceiver();
        }
        systemIntentHelper.registerRssiReceiver(context, wifiConnectionReceiver);
    }

    void registerWifiRssiReceiver()
    {
        if (wifiRssiReceiver == null)
        {
            wifiRssiReceiver = new WifiRssiReceiver();
        }
        systemIntentHelper.registerSupplicantConnectionReceiver(context, wifiRssiReceiver);
    }

    /**
     * The result may be null; the error is logged, and because the field stays null a later call
     * asks the service again.
     */
    public LocationManager getLocationManagerInstance()
    {
        if (locationManager == null)
        {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                Logger.e(TAG, "LocationManager service doesnt exist");
        }

        return locationManager;
    }

    public WifiManager getWifiManagerInstance()
    {
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                Logger.e(TAG, "wifi service doesnt exist");
        }
        return wifiManager;
    }

    void registerWifiP2pReceiver()
    {
        if (wifiP2pReceiver == null)
        {
            wifiP2pReceiver = new WifiP2pReceiver();
        }
        systemIntentHelper.registerSupplicantStateReceiver(context, wifiP2pReceiver);
    }

    void registerWifiScanReceiver()
    {
        if (wifiScanReceiver == null)
        {
            wifiScanReceiver = new WifiScanReceiver();
        }
        systemIntentHelper.registerScanResultReceiver(context, wifiScanReceiver);
    }

    void registerWifiSupplicantReceiver()
    {
        if (wifiSupplicantReceiver == null)
        {
            wifiSupplicantReceiver = new WifiSupplicantReceiver();
        }
        systemIntentHelper.registerWifiStateReceiver(context, wifiSupplicantReceiver);
    }

    /**
     * Registers all wifi event receivers with the OS.
     */
    public void registerWifiIntents()
    {
        Logger.i(TAG, "registering for wifi events");
        // An exception from any step skips the remaining registrations and leaves
        // wifiIntentsRegistered unchanged, while receivers registered before it stay registered.
        try
        {
            registerWifiSupplicantReceiver();
            registerWifiScanReceiver();
            registerWifiStateReceiver();
            registerWifiConnectionReceiver();
            registerWifiRssiReceiver();
            registerWifiP2pReceiver();
            wifiIntentsRegistered = true;
        } catch (Exception ex)
        {
            Logger.e(TAG, "Exception:" , ex.getMessage());
        }
    }

    /**
     * Unregisters the wifi event receivers from the OS.
     */
    public void unregisterWifiIntents()
    {
        Logger.i(TAG, "unregistering from wifi events");
        // If any unregister call throws, the later ones are skipped and the flag keeps its
        // previous value.
        try
        {
            IntentHelper.unregisterReceiver(context, wifiStateReceiver);
            IntentHelper.unregisterReceiver(context, wifiRssiReceiver);
            IntentHelper.unregisterReceiver(context, wifiP2pReceiver);
            IntentHelper.unregisterReceiver(context, wifiSupplicantReceiver);
            IntentHelper.unregisterReceiver(context, wifiConnectionReceiver);
            wifiIntentsRegistered = false;

        } catch (Exception ex)
        {
            Logger.e(TAG, "Exception:", ex.getMessage());
        }
    }

    /**
     * Singleton instance of PluginInitializer
     *
     * @param context Context of the app
     * @return PluginInitializer object
     */
    public static PluginInitializer getInstance(Context context)
    {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (instance == null)
            instance = new PluginInitializer(context);
        return instance;
    }

    /**
     * The constructor already creates the receiver, so the null check matters only if the field is
     * cleared.
     */
    private void registerConnectivityReceiver()
    {
        if (connectivityReceiver == null)
        {
            // Registered for connectivity from system intent.
            connectivityReceiver = new ConnectivityReceiver();
        }
        deviceIntentHelper.registerConnectivityIntent(context, connectivityReceiver);
    }

    /**
     * The subscription routes every OMLocationRequestEvent from the event center to the handler.
     */
    private void subscribeLocationRequests(Context context)
    {
        if (locationRequestHandler == null)
        {
            locationRequestHandler = new LocationRequestHandler(context);
        }
        EventCenter.getInstance().subscribe(OMLocationRequestEvent.class, locationRequestHandler);
    }

    /**
     * DeviceIntentHelper skips any receiver already recorded as registered, so calling this again
     * does not register a receiver twice.
     */
    private void registerStateReceivers()
    {
        deviceIntentHelper.registerScreenIntent(context, screenReceiver);
        deviceIntentHelper.registerUserIntent(context, userReceiver);
        deviceIntentHelper.registerLocaleIntent(context, localeReceiver);
        deviceIntentHelper.registerShutdownIntent(context, shutdownReceiver);
        deviceIntentHelper.registerBatteryIntent(context, batteryReceiver);
        deviceIntentHelper.registerLocationIntent(context, locationReceiver);
    }

    // constructor is private for singleton pattern
    private PluginInitializer(Context context)
    {
        // context must be set first, because every registration below passes it to the OS.
        this.context = context;
        systemIntentHelper = SystemIntentHelper.getInstance();
        deviceIntentHelper = DeviceIntentHelper.getInstance();
        // start with one-shot location updates
        LocationHelper.getInstance(context).register(true, false);
        // All receivers must exist before the registration calls below, since IntentHelper logs
        // and skips a null receiver.
        connectivityReceiver = new ConnectivityReceiver();
        screenReceiver = new ScreenReceiver();
        userReceiver = new UserReceiver();
        localeReceiver = new LocaleReceiver();
        shutdownReceiver = new ShutdownReceiver();
        locationRequestHandler = new LocationRequestHandler(context);
        batteryReceiver = new BatteryReceiver(false);
        locationReceiver = new LocationProviderReceiver();

        // If the OS delivers an initial sticky connectivity broadcast on registration,
        // ConnectivityReceiver handles it and publishes the current state.
        registerConnectivityReceiver();
        registerStateReceivers();
        subscribeLocationRequests(context);
    }

    private ConnectivityReceiver connectivityReceiver = null;
    private Context context;
    private ScreenReceiver screenReceiver = null;
    private ShutdownReceiver shutdownReceiver = null;
    private LocaleReceiver localeReceiver = null;
    private UserReceiver userReceiver = null;
    private WifiSupplicantReceiver wifiSupplicantReceiver = null;
    private WifiStateReceiver wifiStateReceiver = null;
    private WifiScanReceiver wifiScanReceiver = null;
    private WifiP2pReceiver wifiP2pReceiver = null;
    private WifiRssiReceiver wifiRssiReceiver = null;
    private WifiConnectionReceiver wifiConnectionReceiver = null;
    private BatteryReceiver batteryReceiver = null;
    private LocationRequestHandler locationRequestHandler;
    /**
     * These static managers outlive the instance and are fetched with the context of whichever
     * caller first asks.
     */
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;
    private static LocationManager locationManager;
    private LocationProviderReceiver locationReceiver = null;
    private static PluginInitializer instance = null;
    /**
     * Changed only by the wifi register and unregister methods, and only after all of their steps
     * succeed.
     */
    private boolean wifiIntentsRegistered = false;

    private SystemIntentHelper systemIntentHelper;
    private DeviceIntentHelper deviceIntentHelper;
    private static String TAG = "OM.Initializer";

}
