/*
 * Gives FragmentActivity subclasses the same one-time permission request, with OnPermissionGranted
 * and OnPermissionAvailableAlready left abstract. ensurePermissions passes three guards in order
 * (API level, the assuring flag, the stored preference), then gathers every listed permission not
 * yet granted, ORs their bits into a request code and calls requestPermissions. The answer lands
 * in onRequestPermissionsResult, which logs it, records the flag in the "hotspot" preferences and
 * calls OnPermissionGranted before releasing assuring. Within one app, the file name and key match
 * DSActivity, so an answer through either base class suppresses later requests from both.
 */
package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Same flow as DSActivity, but on the FragmentActivity base class. Here every early exit comes before the flag
 * is held or releases it.
 */
public abstract class DSFragmentActivity extends FragmentActivity {
	private static final String TAG = "DSFragmentActivity";
	/**
	 * Set once the API-level check passes, and cleared after onRequestPermissionsResult has called
	 * OnPermissionGranted.
	 */
	AtomicBoolean assuring = new AtomicBoolean(false);
	
	/**
	 * Power-of-two bits OR-ed into the request code; with every listed permission missing,
	 * including phone state, the code is 1+2+4+8+16+32+256+512+1024 = 1855.
	 */
	public static final int MY_ACCESS_COARSE_LOCATION = 1;
	public static final int MY_ACCESS_FINE_LOCATION = 2;
	public static final int MY_ACCESS_NETWORK_STATE = 4;
	public static final int MY_BROADCAST_STICKY = 8;
	public static final int MY_ACCESS_WIFI_STATE = 16;
	public static final int MY_CHANGE_WIFI_STATE = 32;
	public static final int MY_INTERNET = 256;
	public static final int MY_RECEIVE_BOOT_COMPLETED = 512;
	public static final int MY_READ_PHONE_STATE = 0x400;
	public static final int MY_CHANGE_NETWORK_STATE = 0x2000;
	/**
	 * Private here, but it holds the same string as DSActivity's public key, so both classes read
	 * and write one entry.
	 */
	private static final String PERMISSIONS_REQUESTED = "permissions-requested";
	
	protected abstract void OnPermissionGranted();
	protected abstract void OnPermissionAvailableAlready();

	@TargetApi(Build.VERSION_CODES.M)
	protected void ensurePermissions() {
		// Below API 23 permissions are granted at install time, so there is nothing to request at
		// runtime.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			OnPermissionAvailableAlready();
			return;
		}
		// Only the caller that flips the flag from false to true continues; any overlapping call
		// is told permissions are already available.
		if ((assuring.compareAndSet(false, true)) == false) {
			OnPermissionAvailableAlready();
			return;
		}
		// An answer stored on any earlier run, even one with denials, stops the dialog from being
		// shown again.
		if (getSharedPreferences("hotspot", Context.MODE_PRIVATE).getBoolean(
				PERMISSIONS_REQUESTED, false)==true) {
			OnPermissionAvailableAlready();
			return;
		}
		ArrayList<String> permissions = new ArrayList<String>();
		// Bit mask of the requested permissions, used as the request code
		int perm = 0;
		// Each block below checks one permission: when it is ungranted, it may show a rationale
		// toast, then appends the name and ORs the bit; with only fine location and Wi-Fi change
		// missing, the list holds those two names and perm is 2 | 32 = 34.
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			perm |= MY_ACCESS_COARSE_LOCATION;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			perm |= MY_ACCESS_FINE_LOCATION;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.ACCESS_NETWORK_STATE)) {
				Toast.makeText(this, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
			perm |= MY_ACCESS_NETWORK_STATE;
		}
		if (checkSelfPermission(Manifest.permission.BROADCAST_STICKY)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.BROADCAST_STICKY)) {
				Toast.makeText(this, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.BROADCAST_STICKY);
			perm |= MY_BROADCAST_STICKY;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.ACCESS_WIFI_STATE)) {
				Toast.makeText(this, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			perm |= MY_ACCESS_WIFI_STATE;
		}
		if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.CHANGE_WIFI_STATE)) {
				Toast.makeText(this, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
			perm |= MY_CHANGE_WIFI_STATE;
		}
		if (checkSelfPermission(Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.INTERNET)) {
				Toast.makeText(this, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.INTERNET);
			perm |= MY_INTERNET;
		}
		if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
			perm |= MY_RECEIVE_BOOT_COMPLETED;
		}
		// A resource value of 999 leaves READ_PHONE_STATE out; a failed lookup is logged and falls
		// back to 0, which keeps it in.
		int msisdn = 0;
		try {
			msisdn = ResourceHelper.getInteger(this, "msisdn");
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "msisdn resource bad: " + e.toString());
			msisdn =0;
		}
		if (msisdn != 999 && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					Manifest.permission.READ_PHONE_STATE)) {
				Toast.makeText(this, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.READ_PHONE_STATE);
			perm |= MY_READ_PHONE_STATE;
		}
		// An empty list means everything is already granted, so the callback fires at once instead
		// of waiting for a system result.
		if (permissions.size()>0) {
			String []permission = (new String[permissions.size()]);
			permissions.toArray(permission );
			Log.d(TAG, permission.toString());

			Hotspot.hotspotLog(TAG, Log.INFO, "requesting permissions: "+  perm);
			requestPermissions(
					permission,
					perm  );
		} else {
			// Permission has already been granted
			OnPermissionAvailableAlready();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// requestCode is the bit mask built in ensurePermissions, so the logged value shows which
		// permissions were asked for.
		Hotspot.hotspotLog(TAG, Log.DEBUG, "requestCode=" + requestCode);

		// grantResults is read by the same index as permissions, so it needs at least as many
		// entries.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Granted: "+ permissions[i]);
			}
			else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Denied: "+ permissions[i]);
			}
		}

		// Written whatever the individual answers were, so the next ensurePermissions call returns
		// early at the preference check.
		SharedPreferences shplocal = this.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		Editor editor = shplocal.edit();
		editor.putBoolean(PERMISSIONS_REQUESTED, true);
		editor.commit();
		// Called even when every permission was denied; assuring is released only afterwards, so
		// an ensurePermissions call from inside this callback goes to
		// OnPermissionAvailableAlready.
		OnPermissionGranted();
		assuring.set(false);
	}
}
