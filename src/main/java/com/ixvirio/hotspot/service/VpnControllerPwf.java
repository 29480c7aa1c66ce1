/*
 * Drives a VPN through a separately installed service reached over a bound AIDL interface, and
 * tracks progress in a three-value VpnState. vpnCreate must run first: it makes the main-looper
 * Handler and binds the service, and on connection the status callback is registered.
 * vpnInitialiseAndRegister or vpnInitialiseAndConnect then request an auth token, and every later
 * step is chained from mCallback: auth success leads to init, init failure to register and back to
 * init. Init success with mConnectThisDevice set opens VpnPermissionContainerActivity, which calls
 * pwfPrepareVPNService and startVpn. Each update is also posted to handleMessage for logging.
 */
package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.List;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.private_wifi.api.IPwfAPIService;
import com.private_wifi.api.IPwfStatusCallback;

/**
 * 
 * Class to handle VPN Service related calls:
 * 
 * <p>
 * endVpnService <br>
 * getHotspotVpnState <br>
 * handleMessage <br>
 * isVpnActive <br>
 * isVpnConnected <br>
 * isVpnReady <br>
 * isVpnServiceRunning <br>
 * loadPasswordPref <br>
 * loadUsernamePref <br>
 * pwfPrepareVPNService <br>
 * setVpnState <br>
 * startVpn <br>
 * vpnConnect <br>
 * vpnCreate <br>
 * vpnDisconnect <br>
 * vpnInit <br>
 * vpnInitialiseAndConnect <br>
 * vpnInitialiseAndRegister <br>
 * vpnRegister <br>
 * 
 * 
 */
public class VpnControllerPwf implements Handler.Callback {

  /**
   * Request code sent to VpnPermissionContainerActivity and checked in its onActivityResult; it
   * shares the value 2 with REGISTRATION_STATE_UPDATE, but the two are used in separate switches.
   */
  public static final int START_VPN = 2;

  /**
   * Update types read from UM_KEY_UPDATE_TYPE in mCallback; they also become Message.what, so
   * handleMessage knows which last state to store.
   */
  private static final int INITIALIZATION_STATE_UPDATE = 1;
  private static final int REGISTRATION_STATE_UPDATE = 2;
  private static final int AUTH_STATE_UPDATE = 3;

  private static final String SAVED_PASSWORD =
      "com.ixvirio.hotspot.VpnControllerPwf.SAVED_PASSWORD";
  private static final String SAVED_USERNAME =
      "com.ixvirio.hotspot.VpnControllerPwf.SAVED_USERNAME";

  static final String TAG = VpnControllerPwf.class.getSimpleName();

  /**
   * Bundle keys of each status update the remote service passes to onReceivedUpdate.
   */
  private static final String UM_KEY_UPDATE_AUTH_TOKEN = "UM_KEY_UPDATE_AUTH_TOKEN";
  private static final String UM_KEY_UPDATE_CODE = "UM_KEY_UPDATE_CODE";
  private static final String UM_KEY_UPDATE_MESSAGE = "UM_KEY_UPDATE_MESSAGE";
  private static final String UM_KEY_UPDATE_STATE = "UM_KEY_UPDATE_STATE";
  private static final String UM_KEY_UPDATE_TYPE = "UM_KEY_UPDATE_TYPE";

  /**
   * Type of a connect or disconnect update; being 0, it is also what Bundle.getInt returns when
   * the type key is absent.
   */
  private static final int VPN_STATE_UPDATE = 0;

  Context mContext = null;
  private VpnState mVpnState = VpnState.INACTIVE;

  /**
   * Null until onServiceConnected and again after onServiceDisconnected; vpnAuth, vpnInit,
   * vpnRegister, startVpn, vpnDisconnect and pwfPrepareVPNService call it directly and need it
   * set.
   */
  IPwfAPIService mPwfService = null;
  /**
   * Set only when a matching service was found and bindService was called, so unbindService knows
   * whether there is a binding to release.
   */
  private boolean mServiceBound = false;
  /**
   * Read from resources in the constructor and sent with every auth, init and register request.
   */
  private String mVpnClientToken = null;
  /**
   * Filled by a successful auth update and passed to init and register, so authentication has to
   * succeed before those requests.
   */
  String mAuthToken = null;
  private String mUsername = null;
  private String mPassword = null;

  /**
   * Created in vpnCreate on the main looper with this as callback; mCallback posts every update to
   * it, so vpnCreate must run before updates arrive.
   */
  Handler mHandler;

  /**
   * Decides whether a successful init goes on to vpnConnect: true from vpnInitialiseAndConnect,
   * false from vpnInitialiseAndRegister.
   */
  boolean mConnectThisDevice = false;

  // added for debugging:
  private CharSequence lastInitState = "STATE_NOT_INITIALIZED";
  /**
   * Latest state text per update type, written only by handleMessage on the main thread and logged
   * together.
   */
  private CharSequence lastRegState = "UNDEFINED";
  private CharSequence lastVpnState = "STATE_NOT_INITIALIZED";
  private CharSequence lastAuthState = "UNDEFINED";

  /**
   * On connect the status callback is registered first so replies to the disconnect and to later
   * requests reach mCallback; the disconnect matches mVpnState starting as INACTIVE.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      Hotspot.hotspotLog(TAG, "onServiceConnected  for VPN");
      mPwfService = IPwfAPIService.Stub.asInterface(service);
      try {
        mPwfService.registerStatusCallback(mCallback);
        mPwfService.disconnect();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // Only the interface is dropped; mServiceBound stays true, so endVpnService still unbinds.
      mPwfService = null;
    }

  };

  /**
   * The remote service calls this on a binder thread for every update; it advances the request
   * chain, then hands the state text to the main thread.
   */
  IPwfStatusCallback mCallback = new IPwfStatusCallback.Stub() {

    public void onReceivedUpdate(Bundle update) throws RemoteException {

      int responseType = update.getInt(UM_KEY_UPDATE_TYPE);
      String state = update.getString(UM_KEY_UPDATE_STATE);
      String errorMessage = update.getString(UM_KEY_UPDATE_MESSAGE);
      String errorCode = update.getString(UM_KEY_UPDATE_CODE);
      String authToken = update.getString(UM_KEY_UPDATE_AUTH_TOKEN);

      Hotspot.hotspotLog(TAG, " receiverId = " + responseType + " onReceivedUpdate: state  = "
          + state);

      // Success is matched case-insensitively anywhere in the text, so "Init_Success" counts,
      // while FAILED and STATE_NOT_INITIALIZED below are matched case-sensitively.
      if (state != null && state.toUpperCase().contains("SUCCESS")) {

        String notif_msg;
        switch (responseType) {
          case INITIALIZATION_STATE_UPDATE:
            setVpnState(VpnState.INITIALISED);
            if (mConnectThisDevice) {
              notif_msg = ResourceHelper.getString(mContext, "notif_vpn_connecting");
              HotspotNotificationManager.getInstance().displayVPNProgressNotification(notif_msg);
              vpnConnect();
            }
            break;
          // Registration success returns to init, whose reply then takes the
          // INITIALIZATION_STATE_UPDATE branch above.
          case REGISTRATION_STATE_UPDATE:
            vpnInit();
            break;
          case VPN_STATE_UPDATE:
            setVpnState(VpnState.CONNECTED);
            notif_msg = ResourceHelper.getString(mContext, "notif_vpn_connected");
            HotspotNotificationManager.getInstance().displayVPNProgressNotification(notif_msg);
            // hide the progress notification after a short delay
            HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(HotspotNotificationManager.VPN_PROGRESS_NOTIFICATION_ID, 5000L);
            break;
          case AUTH_STATE_UPDATE:
            // Only whether a token arrived goes into the text that handleMessage later logs.
            state += ", AuthToken = " + (authToken != null ? "<hidden>" : null);
            mAuthToken = authToken;
            vpnInit();
            break;
        }
      } else if (state != null && state.contains("FAILED")) {
        // Every failure leaves the state INACTIVE; only an init failure issues another request, so
        // register and auth failures end the chain.
        state += "\nErrorMessage: " + errorMessage + ", ErrorCode = " + errorCode;
        setVpnState(VpnState.INACTIVE);

        String notif_msg;
        switch (responseType) {
          case INITIALIZATION_STATE_UPDATE:
            // an unregistered device fails initialisation, so register it
            Hotspot
                .hotspotLog(
                    TAG,
                    " INITIALIZATION_STATE_UPDATE failed - proceeding with registering device as this error is expected for an unregisterd device.  Here is detailed info: "
                        + state);
            vpnRegister();
            break;
          case REGISTRATION_STATE_UPDATE:
            Hotspot.hotspotLog(TAG, "Device registration failed: " + state);
            break;
          case VPN_STATE_UPDATE:
            notif_msg = ResourceHelper.getString(mContext, "notif_vpn_connection_failed");
            HotspotNotificationManager.getInstance().displayVPNProgressNotification(notif_msg);
            // hide the progress notification after a short delay
            HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(HotspotNotificationManager.VPN_PROGRESS_NOTIFICATION_ID, 5000L);
            break;
        }
      } else if (state != null && state.contains("STATE_NOT_INITIALIZED")) {
        switch (responseType) {
          case VPN_STATE_UPDATE:
            Hotspot.hotspotLog(TAG, "VPN_STATE_UPDATE:  STATE_NOT_INITIALIZED - setting back to INACTIVE ");
            setVpnState(VpnState.INACTIVE);
            break;
        }
      }
      // Runs for every update, including ones matching no branch, with what set to the update type
      // and obj to the possibly extended state text.
      Message.obtain(mHandler, responseType, state).sendToTarget();
    }

  };

  public VpnControllerPwf(Context context) {
    mContext = context;
    mVpnClientToken = ResourceHelper.getString(mContext, "vpn_client_token");
  }

  /**
   * The interface name is used as the action and the first match is bound through an explicit
   * component, which the platform requires for binding services; with no match nothing is bound
   * and mServiceBound stays false.
   */
  private void bindService() {
    Intent intent = new Intent(IPwfAPIService.class.getName());
    List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
    if (services == null || services.isEmpty()) {
      Hotspot.hotspotLog(TAG, "WARNING: no service found for " + IPwfAPIService.class.getName());
      return;
    }
    ResolveInfo info = services.get(0);
    intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
    mServiceBound = true;
    mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * 
   * @return String
   */
  private String getMacAddr() {
    WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    return wifiInfo.getMacAddress();
  }

  /**
   * Launches the activity that displays the VPN permission prompt.
   * 
   * @param requestcode
   */
  private void prepareStartProfile(int requestcode) {
    // NEW_TASK lets a non-Activity context start the prompt; the other flags give it a fresh task
    // kept out of recents.
    Intent i = new Intent(mContext, VpnPermissionContainerActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    i.putExtra("requestCode", requestcode);
    mContext.startActivity(i);
  }

  /**
   * Stores the credentials in shared preferences in plain text.
   */
  private void saveCredentialPrefs() {
    final SharedPreferences sharedPrefs =
        mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    sharedPrefsEditor.putString(SAVED_USERNAME, mUsername);
    sharedPrefsEditor.putString(SAVED_PASSWORD, mPassword);
    // commit writes synchronously, so the values are stored when this returns; a null field
    // removes its key.
    sharedPrefsEditor.commit();
  }

  private void unbindService() {
    // Nothing to release when no service was found to bind.
    if (mServiceBound) {
      mServiceBound = false;
      mContext.unbindService(mConnection);
    }
  }

  /**
   * First link of the chain; the reply arrives in mCallback as an AUTH_STATE_UPDATE.
   */
  private void vpnAuth() {
    try {
      mPwfService.requestAuthToken(mVpnClientToken, mUsername, mPassword);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Connecting needs the user's VPN permission, so this only opens the permission activity, which
   * later calls startVpn.
   */
  final void vpnConnect() {
    prepareStartProfile(START_VPN);
  }

  /**
   * Reply arrives as an INITIALIZATION_STATE_UPDATE; a failure there makes mCallback call
   * vpnRegister.
   */
  final void vpnInit() {
    try {
      mPwfService.init(mVpnClientToken, mUsername, mAuthToken, getMacAddr());
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reply arrives as a REGISTRATION_STATE_UPDATE; success leads to vpnInit again.
   */
  final void vpnRegister() {
    try {
      mPwfService.registerDevice(mVpnClientToken, mUsername, mAuthToken, getMacAddr(),
          Build.MODEL);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void clearVpnState() {
    mVpnState = VpnState.INACTIVE;
  }

  /**
   * Disconnects while the interface is still bound, then drops the binding.
   */
  public void endVpnService() {
    if (isVpnConnected()) {
      vpnDisconnect();
    }
    unbindService();
  }

  /**
   * 
   * @return VpnState
   */
  public VpnState getHotspotVpnState() {
    return mVpnState;
  }

  /**
   * Debugging statements for VPN state
   * 
   * @param msg
   * @return boolean
   */
  public boolean handleMessage(Message msg) {
    // msg.obj is the state String from mCallback; an unknown type stores nothing but all four
    // values are still logged.
    if (msg.what == VPN_STATE_UPDATE) {
      lastVpnState = (CharSequence) msg.obj;
    } else if (msg.what == INITIALIZATION_STATE_UPDATE) {
      lastInitState = (CharSequence) msg.obj;
    } else if (msg.what == REGISTRATION_STATE_UPDATE) {
      lastRegState = (CharSequence) msg.obj;
    } else if (msg.what == AUTH_STATE_UPDATE) {
      lastAuthState = (CharSequence) msg.obj;
    }

    Hotspot.hotspotLog(TAG, "VPN: lastVpnState = " + lastVpnState + "\nVPN: lastInitState = "
        + lastInitState + "\nVPN: lastRegState = " + lastRegState + "\nVPN: lastAuthState = "
        + lastAuthState);
    return true;
  }


  public boolean isVpnActive() {
    if (mVpnState != VpnState.INACTIVE) {
      return true;
    }
    return false;
  }

  public boolean isVpnConnected() {
    if (mVpnState == VpnState.CONNECTED) {
      return true;
    }
    return false;
  }

  public boolean isVpnReady() {
    if (mVpnState == VpnState.INITIALISED) {
      return true;
    }
    return false;
  }

  public Boolean isVpnServiceRunning() {
    return (mPwfService != null ? Boolean.valueOf(true) : Boolean.valueOf(false));
  }

  public String loadPasswordPref() {
    final SharedPreferences sharedPrefs =
        mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    return sharedPrefs.getString(SAVED_PASSWORD, null);
  }

  public String loadUsernamePref() {
    final SharedPreferences sharedPrefs =
        mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    return sharedPrefs.getString(SAVED_USERNAME, null);
  }

  /**
   * Intended for use by the VpnPermissionContainerActivity
   * 
   * @see com.ixvirio.hotspot.service.VpnPermissionContainerActivity
   * @return Intent
   * @throws RemoteException
   */
  public Intent pwfPrepareVPNService() throws RemoteException {
    // A null result is read by the activity as permission already granted.
    return mPwfService.prepareVPNService();
  }

  /**
   * @param s
   */
  public void setVpnState(VpnState s) {
    mVpnState = s;
    Hotspot.hotspotLog(TAG, "VPN: mVpnState = " + mVpnState);
  }

  public void startVpn() {
    try {
      // Reply arrives as a VPN_STATE_UPDATE, whose success sets CONNECTED.
      mPwfService.connect();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void vpnCreate() {
    // The Handler must exist before binding, since the callback registered on connect posts to it.
    mHandler = new Handler(Looper.getMainLooper(), this);
    bindService();
  }

  public void vpnDisconnect() {
    // The state becomes INACTIVE only if the remote call did not throw.
    if (mVpnState == VpnState.CONNECTED) {
      try {
        mPwfService.disconnect();
        setVpnState(VpnState.INACTIVE);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Authenticates with the stored credentials and connects this device once initialised.
   * 
   * @see com.ixvirio.hotspot.service.VpnState
   */
  public void vpnInitialiseAndConnect() {
    // Credentials are reread from preferences on each call, so they are the ones last saved by
    // vpnInitialiseAndRegister.
    if (mVpnState != VpnState.CONNECTED) {
      mUsername = loadUsernamePref();
      mPassword = loadPasswordPref();
      if (mPwfService == null || mUsername == null || mPassword == null) {
        Hotspot
            .hotspotLog(TAG,
                "WARNING: vpnInitialiseAndConnect  mPwfService OR mUsername OR mPassword  is null");
        Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect mUsername = " + mUsername);
        Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect mPassword = "
            + (mPassword != null ? "<hidden>" : null));
      } else {
        Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect  mUsername = " + mUsername
            + ",  mPassword = <hidden>");
        // Set before auth so the init reply that follows goes on to vpnConnect.
        mConnectThisDevice = true;
        vpnAuth();
      }
    }
  }

  /**
   * Authenticates with the given credentials and stores them, without connecting.
   * 
   * @param username
   * @param password
   */
  public void vpnInitialiseAndRegister(String username, String password) {
    mUsername = username;
    mPassword = password;
    mConnectThisDevice = false;
    Hotspot.hotspotLog(TAG, "VPN: vpnInitialiseAndRegister  mUsername = " + mUsername
        + ", password = " + (mPassword != null ? "<hidden>" : null));
    // Credentials are saved right after the auth request, before its reply arrives; nothing is
    // saved when no service is bound.
    if (mPwfService != null) {
      vpnAuth();
      saveCredentialPrefs();
    } else {
      Hotspot
          .hotspotLog(
              TAG,
              "WARNING: vpnInitialiseAndRegister  mPwfService is null.  Is the PrivateWiFi apk installed on your device?");
    }
  }
}
