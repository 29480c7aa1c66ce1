/*
 * Lazily creates one helper that owns a background HandlerThread and uses IntentHelper to register
 * Wi-Fi broadcast receivers, each for a single WifiManager action. Every register method first
 * asks IntentHelper.isRegistered and returns early if the receiver is reported as already
 * registered, so repeat calls do not add it again. Otherwise it builds a one-action IntentFilter
 * and passes the shared handler, so the receiver can be dispatched on the background looper rather
 * than the main thread.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.util.Logger;

/** 
 * Intent helper class for platform specific intents and it's registration.
 */
class SystemIntentHelper extends IntentHelper{
  
  /**
   * Handler bound to the looper of thread and shared by every registration below. It is set once,
   * in the constructor.
   */
  private Handler handler = null;
  private HandlerThread thread = null;
  
  private static String TAG    = "OM.WifiIntentHelper";
  
  private static SystemIntentHelper instance;
  
  /**
   * The thread and the handler both exist before the instance is handed out, so no registration
   * can pass a null handler.
   */
  private SystemIntentHelper() {
      startThread();
  }
  
  /**
   * start() must come before getLooper(), because HandlerThread returns no looper for a thread
   * that is not alive yet. Once started, getLooper waits until the looper is prepared.
   */
  private void startThread() {
      thread = new HandlerThread("OM.Wifi_BroadcastReceiver");
      thread.start();
      Looper looper = thread.getLooper();
      handler = new Handler(looper);
  }
  
  /**
   * Creates the helper, and with it the background thread, on the first call. Later calls return
   * that same object.
   */
  public static SystemIntentHelper getInstance () {
      if (instance == null)
          instance = new SystemIntentHelper();
      return instance;
  }
  
  /**
   * Skips receivers already known to IntentHelper. The filter matches only
   * NETWORK_STATE_CHANGED_ACTION.
   */
  void registerNetworkChangeReceiver(Context context, WifiStateReceiver wifiStateReceiver) {
      if (IntentHelper.isRegistered(wifiStateReceiver)) {
          Logger.d(TAG, "network change intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, wifiStateReceiver, 
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), handler);
  }

  void registerRssiReceiver(Context context, WifiConnectionReceiver rssiStateReceiver) {
      if (IntentHelper.isRegistered(rssiStateReceiver)) {
          Logger.d(TAG, "RSSI intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, rssiStateReceiver, 
                new IntentFilter(WifiManager.RSSI_CHANGED_ACTION), handler);
  }

  void registerScanResultReceiver(Context context, WifiScanReceiver wifiScanReceiver) {
      if (IntentHelper.isRegistered(wifiScanReceiver)) {
          Logger.i(TAG, "scan result intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, wifiScanReceiver, 
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), handler);
  }

  void registerSupplicantConnectionReceiver(Context context, WifiRssiReceiver wifiRssiReceiver) {
      if (IntentHelper.isRegistered(wifiRssiReceiver)) {
          Logger.d(TAG, "supplicant connection intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, wifiRssiReceiver, 
                new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION), handler);
  }

  void registerSupplicantStateReceiver(Context context, WifiP2pReceiver wifiSupplicantReceiver) {
      if (IntentHelper.isRegistered(wifiSupplicantReceiver)) {
          Logger.d(TAG, "supplicant state intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, wifiSupplicantReceiver, 
                new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION), handler);
  }

  void registerWifiStateReceiver(Context context, WifiSupplicantReceiver wifiSupplicantReceiver) {
      if (IntentHelper.isRegistered(wifiSupplicantReceiver)) {
          Logger.d(TAG, "wifi state change intent already registered");
          return;
      }
      IntentHelper.registerReceiverWithHandler(context, wifiSupplicantReceiver, 
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), handler);
  }
}
