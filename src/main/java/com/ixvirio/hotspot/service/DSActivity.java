/*
 * Asks once for a fixed set of Android runtime permissions and reports the outcome to a subclass
 * through two abstract callbacks. ensurePermissions collects every listed permission not yet
 * granted, ORs the matching MY_ bits into a request code and calls requestPermissions. The system
 * answer arrives in onRequestPermissionsResult, which logs it, stores a "permissions-requested"
 * flag in the "hotspot" preferences and calls OnPermissionGranted. Because that flag persists,
 * later ensurePermissions calls skip the request and call OnPermissionAvailableAlready.
 */
package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DSActivity extends Activity {
	private static final String TAG = "DSActivity";
	/**
	 * Taken by ensurePermissions before it builds a request and cleared only at the end of
	 * onRequestPermissionsResult; while it is held, another ensurePermissions call starts no
	 * second request.
	 */
	AtomicBoolean assuring = new AtomicBoolean(false);
	
	/**
	 * Each constant is a distinct power of two, so several can be OR-ed into one request code; for
	 * example, missing coarse location, Wi-Fi state and phone state gives 1 | 16 | 0x400 = 1041.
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
	 * Key in the "hotspot" preferences, written true after the first permission result and read at
	 * the start of ensurePermissions.
	 */
	public static final String PERMISSIONS_REQUESTED = "permissions-requested";
	
	/**
	 * Called after the system answers a request, whether each permission was granted or denied;
	 * the individual results are only logged, not passed on.
	 */
	protected abstract void OnPermissionGranted();
	/**
	 * Called instead of a request: before Android M, while a request is pending, after a stored
	 * earlier result, or when nothing is missing.
	 */
	protected abstract void OnPermissionAvailableAlready();

	@TargetApi(Build.VERSION_CODES.M)
	protected void ensurePermissions() {
		// Releases before API 23 grant permissions at install time, so no runtime request is made.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			OnPermissionAvailableAlready();
		}
		else if (assuring.compareAndSet(false, true)) {

			// A stored result, even one with denials, stops the dialog from being shown again.
			if (getSharedPreferences("hotspot", Context.MODE_PRIVATE).getBoolean(
					PERMISSIONS_REQUESTED, false) == true) {
				OnPermissionAvailableAlready();
				return;
			}
			ArrayList<String> permissions = new ArrayList<String>();
			// Bit mask of the requested permissions, used as the request code
			int perm = 0;
			// Each block below follows one pattern: if the permission is not granted, it may show
			// a rationale toast, then appends the name and ORs its bit into perm.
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
			// The "msisdn" resource decides whether phone state is requested: 999 leaves it out,
			// while any other value, or 0 after a failed lookup, keeps it in.
			int msisdn = 0;
			try {
				msisdn = ResourceHelper.getInteger(this, "msisdn");
			} catch (Exception e) {
				msisdn = 0;
				Hotspot.hotspotLog(TAG, "Bad msisdn resource: " + e.toString());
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

			// The request code handed to the system is the mask itself and comes back as
			// requestCode.
			if (permissions.size()>0) {
				String []permission = (new String[permissions.size()]);
				permissions.toArray(permission );
				Log.d(TAG, permission.toString());

				Hotspot.hotspotLog(TAG, Log.INFO, "requesting permissions "+  perm);
				requestPermissions(
						permission,
						perm  );
			} else {
				// Permission has already been granted
				OnPermissionAvailableAlready();
			}
		} else {
			// Reached while an earlier request is still waiting for its result.
			OnPermissionAvailableAlready();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "requestCode=" + requestCode);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Granted: "+ permissions[i]);
			}
			else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Denied: "+ permissions[i]);
			}
		}
		// commit writes synchronously, so the flag is stored before either callback runs.
		SharedPreferences shplocal = this.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		Editor editor = shplocal.edit();
		editor.putBoolean(PERMISSIONS_REQUESTED, true);
		editor.commit();

		// Runs before assuring is cleared, so an ensurePermissions call made from inside it takes
		// the already-available path.
		OnPermissionGranted();
		assuring.set(false);
	}
}
