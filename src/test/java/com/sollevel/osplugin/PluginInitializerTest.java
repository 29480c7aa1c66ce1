/*
 * Sends platform broadcasts for screen, locale, shutdown, location providers, battery, power-save,
 * connectivity and Wi-Fi, and checks that each one comes back out of EventCenter as the matching
 * app event. Receivers subscribed through record add every event to one shared list. Then, after
 * each broadcast, await idles the main looper and searches that list until an event of the wanted
 * class shows up.
 */
package com.sollevel.osplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import app.connect.model.SupplicantStatus;
import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.ixvirio.hotspot.service.HotspotAgent;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationProviderChangedEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginInitializerTest {

    /**
     * Written by EventCenter receivers and read by await, so both sides synchronize on the list
     * itself.
     */
    private final List<OMEvent> received = new ArrayList<>();

    private void record(Class<? extends OMEvent> eventClass) {
        EventCenter.getInstance().subscribe(eventClass, new OMEventReceiver<OMEvent>() {
            @Override
            public void onEvent(OMEvent event) {
                synchronized (received) {
                    received.add(event);
                }
            }
        });
    }

    /**
     * Makes up to 250 rounds, each one idling the main looper, scanning and then sleeping 20 ms,
     * so it gives up after about 5 seconds. It returns the first matching event in the list,
     * including one left over from an earlier broadcast.
     */
    private <T extends OMEvent> T await(Class<T> eventClass) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                for (OMEvent event : received) {
                    if (eventClass.isInstance(event)) {
                        return eventClass.cast(event);
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + eventClass.getSimpleName());
    }

    @Test
    public void osBroadcastsBecomeAppEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's hotspot agent gets the same broadcasts and needs its native library
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Only the hotspot agent is unregistered, so the receivers under test still get every
            // broadcast.
            if (wrapper.getBroadcastReceiver() instanceof HotspotAgent) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        // EventCenter is initialized before any subscription is made.
        EventCenter.getInstance().initialize(app);
        Class<?>[] events = {OMScreenEvent.class, OMLocaleEvent.class, OMShutdownEvent.class,
                OMLocationProviderChangedEvent.class, OMBatteryStatusEvent.class, OMConnectivityEvent.class,
                OMWiFiStateChangeEvent.class, OMWiFiRssiEvent.class, OMWiFiSupplicantStateEvent.class,
                OMWiFiScanResultEvent.class};
        for (Class<?> eventClass : events) {
            // asSubclass fails at once if an entry in the array is not an OMEvent class.
            record(eventClass.asSubclass(OMEvent.class));
        }
        // Clearing the singleton makes getInstance build a new initializer for this test's
        // application, so that registerWifiIntents really registers here and is not skipped
        // because an older instance already did it.
        ReflectionHelpers.setStaticField(PluginInitializer.class, "instance", null);
        PluginInitializer.getInstance(app).registerWifiIntents();
        assertTrue(PluginInitializer.getInstance(app).areWifiIntentsRegistered());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // ACTION_SCREEN_OFF turns into a screen event whose isScreenOn is false.
        assertFalse(await(OMScreenEvent.class).isScreenOn());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        await(OMLocaleEvent.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        await(OMShutdownEvent.class);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        await(OMLocationProviderChangedEvent.class);

        // Level 45 on a scale of 50 is 45 / 50 × 100 = 90 percent, which is the value checked
        // below. Temperature and voltage pass through as they are.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        OMBatteryStatusEvent battery = await(OMBatteryStatusEvent.class);
        assertTrue(battery.isCharging());
        assertEquals(90.0f, battery.getBatteryPercent(), 0.01f);
        assertEquals(250, battery.getTemperature());
        assertEquals(4100, battery.getVoltageLevel());
        // Cleared because await would otherwise return the battery event from above, whose
        // power-save flag was not set.
        received.clear();
        // The shadow PowerManager must report power-save mode before the broadcast, since the
        // event reads the flag at that moment.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertTrue(await(OMBatteryStatusEvent.class).isPowerSaveModeEnabled());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With Robolectric's default connectivity state, the connectivity event names the network
        // type "mobile".
        assertEquals("mobile", await(OMConnectivityEvent.class).getNetworkType());

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, await(OMWiFiStateChangeEvent.class).getCurrentWiFiState());
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -58));
        assertEquals(-58, await(OMWiFiRssiEvent.class).getRssi());
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        assertEquals(SupplicantStatus.COMPLETED, await(OMWiFiSupplicantStateEvent.class).getSupplicantState());
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        // The scan event reads its list from WifiManager, so the shadow's scan results are set
        // before the broadcast.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(cafe));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("Cafe", await(OMWiFiScanResultEvent.class).getNetworkScanList().get(0).SSID);
    }
}
