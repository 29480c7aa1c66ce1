/*
 * Hosts the system VPN permission prompt for VpnControllerPwf and starts the VPN once permission
 * is granted. onCreate takes a fast path when the controller's prepare intent is already null;
 * otherwise onResume, only while the screen is on and unlocked, launches the prompt with
 * startActivityForResult. onActivityResult starts the VPN on OK, rechecks on cancel, and always
 * finishes. mDisplayed and mResultCode let onStop detect a prompt that was shown but never
 * answered.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.WindowManager;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * 
 * Activity container for VPN Service permission prompt.
 * 
 */
public class VpnPermissionContainerActivity extends Activity {

  private static final String TAG = "VpnPermissionContainerActivity";
  /**
   * Marks that no result has arrived; it differs from every activity result code, such as
   * RESULT_OK (-1) and RESULT_CANCELED (0).
   */
  private static final int RESULTCODE_NULL = Integer.MIN_VALUE;

  /**
   * True once the prompt intent has been launched.
   */
  private boolean mDisplayed;
  private BroadcastReceiver mReceiver;
  private int mResultCode;

  /**
   * Starts with no prompt displayed and no result received.
   */
  public VpnPermissionContainerActivity() {
    mDisplayed = false;
    mResultCode = RESULTCODE_NULL;
  }

  /**
   * Determine if the current device appears to be unlocked and active.
   * 
   * @param context
   * @return true if the screen is on and the keyguard is not locked, false otherwise. If any of
   *         the system service calls fail an exception is caught and this will fail safe and
   *         return false
   */
  protected static boolean doDisplay(Context context) {
    boolean ok = false;
    try {
      final KeyguardManager manager =
          (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      final boolean isKeyguardActive = manager.inKeyguardRestrictedInputMode();
      final boolean isKeyguardLocked = manager.isKeyguardLocked();
      manager.isKeyguardSecure();
      final PowerManager pw =
          (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      final boolean isScreenOn = pw.isScreenOn();
      // For example, screen on, keyguard unlocked and input not restricted give true; the screen
      // off alone gives false.
      ok = isScreenOn && !isKeyguardLocked && !isKeyguardActive;
    } catch (Exception e) {
      // service call failed - fail safe
      Hotspot.hotspotLog(TAG, "VPN: doDisplay() - not able to poll keyguard and power management services.");
      e.printStackTrace();
      ok = false;
    }
    return ok;
  }

  /**
   * Prepares the Intent for the A PF Permission Prompt
   * 
   * @param requestCode
   * @throws RemoteException
   */
  private void preparePermissionDialog(int requestCode) throws RemoteException {

    HotspotService hotspotService = HotspotService.getInstance();

    if (hotspotService != null) {
      // A failing remote call throws to onResume's catch; with no HotspotService instance nothing
      // happens and nothing here finishes the activity.
      Intent intent = hotspotService.getVpnPwfController().pwfPrepareVPNService();

      if (intent == null) {
        Hotspot
            .hotspotLog(TAG,
                "VPN: preparePermissionDialog - ALREADY accepted permission activity ");
        // permission has already been granted
        onActivityResult(requestCode, Activity.RESULT_OK, null);
      } else {
        Hotspot.hotspotLog(TAG,
            "VPN: preparePermissionDialog - launching permission activity with request code =  "
                + requestCode);
        // flag up that request can be launched so that an activity result can
        // be expected on cancel.
        mDisplayed = true;
        startActivityForResult(intent, requestCode);
      }
    }
  }

  /**
   * Result callback for VpnControllerPwf#pwfPrepareVPNService()
   * 
   * @see {@link com.ixvirio.hotspot.service.VpnControllerPwf#pwfPrepareVPNService}
   *      <p>
   *      The start profile request is called from this activity after clicking 'OK' on the
   *      permission prompt. A valid return from the VpnControllerPwf#vpnConnect requires a VPN
   *      permission prompt.
   * @param requestCode
   * @param resultCode
   * @param data
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Recorded first so onStop can see that a result came back, even a cancel.
    mResultCode = resultCode;
    switch (requestCode) {
      case VpnControllerPwf.START_VPN:
        if (resultCode == Activity.RESULT_OK) {
          Hotspot.hotspotLog(TAG,
              "VPN: onActivityResult permission activity - RESULT_OK starting VPN ");

          if (HotspotService.getInstance() != null)
            HotspotService.getInstance().getVpnPwfController().startVpn();
        } else if (resultCode == Activity.RESULT_CANCELED) {

          Hotspot
              .hotspotLog(TAG,
                  "VPN: onActivityResult permission activity - NOT RESULT_OK - retrying check  ");

          try {

            // On cancel the prepare intent is requested again; a null now means permission exists
            // after all, so the VPN starts.
            HotspotService hotspotService = HotspotService.getInstance();
            if (hotspotService != null) {
              if (hotspotService.getVpnPwfController().isVpnServiceRunning()) {
                Intent intent = hotspotService.getVpnPwfController().pwfPrepareVPNService();
                if (intent == null) {
                  // permission has already been granted
                  Hotspot.hotspotLog(TAG,
                      "VPN: permission intent is now null (accepted) - starting VPN...  ");
                  hotspotService.getVpnPwfController().startVpn();
                } else {
                  Hotspot.hotspotLog(TAG,
                      "VPN: onActivityResult permission activity - RESULT_CANCELED and subsequent pwfPrepareVPNService() returns non-null result -- did user explicitly decline VPN Ts&Cs? Intent: " + intent.toString());
                  // Otherwise permission is still missing and notification 108 is cancelled with
                  // no delay.
                  HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(
                      108, 0L);
                }

              } else {
                Hotspot.hotspotLog(TAG, 
                    "VPN: onActivityResult permission activity - VPN service is not running ... why?");
              }
            }


          } catch (RemoteException e) {
            e.printStackTrace();
          }
        } else {
          Hotspot.hotspotLog(TAG,
              "VPN: onActivityResult permission activity - result was neither OK nor CANCELLED  ");
        }
        break;
      default:
        Hotspot.hotspotLog(TAG,
            "VPN: onActivityResult permission activity unknown requestCode: " + requestCode);
    }
    // Every path, including unknown request codes and a RemoteException, ends the activity.
    finish();
  }

  /**
   * Preparation steps before user interaction.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      HotspotService hotspotService = HotspotService.getInstance();
      if (hotspotService != null) {
        VpnControllerPwf pwfController = hotspotService.getVpnPwfController();
        Intent intent = pwfController.pwfPrepareVPNService();
        // When no prompt is needed the VPN starts and the activity finishes without showing
        // anything; the receiver below is still registered and released in onDestroy.
        if (intent == null) {
          // fast path
          pwfController.startVpn();
          finish();
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    // Listen for screen on/off and user present events.
    final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    mReceiver = new ScreenReceiver();
    registerReceiver(mReceiver, filter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Nulling after unregistering stops a second unregister of the same receiver.
    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
      mReceiver = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Display view
   */
  @Override
  public void onResume() {
    super.onResume();
    // While locked or with the screen off nothing is shown, and the prompt waits for a later
    // onResume that passes the check.
    if (doDisplay(this)) {
      // appear above keyguard
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
          WindowManager.LayoutParams.FLAG_FULLSCREEN
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      try {
        preparePermissionDialog(VpnControllerPwf.START_VPN);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Hide the notification if the prompt was shown but no result was received.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Both are needed: a prompt was launched and onActivityResult never recorded a code.
    if (mDisplayed && mResultCode == RESULTCODE_NULL) {
      HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(
          108, 0L);
    }
  }

}
