/*
 * Singleton front end that picks a location backend and runs its subscription calls on one
 * background thread. The constructor uses the Google Play services backend when available, queuing
 * a connect, and the legacy LocationManager backend otherwise. register either rebroadcasts the
 * backend's stored fix when it is at most two minutes old and no settings prompt is asked for, or
 * it queues a registration. unregister queues removal, while the settings setters and
 * getLastLocation call the backend directly on the caller's thread.
 */
package com.sollevel.osplugin.locationservice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.connect.model.LocationPriority;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.permission.PermissionManager;
import app.permission.PermissionResponseCallback;
import app.util.CoreUtil;
import app.util.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.events.OMLocationEvent;

public class LocationHelper
{
	private static final String TAG = "OM.LocationHelper";

	// retrieve last location if fetched <= LOCATION_RETRIEVAL_THRESHOLD
	private static final long LOCATION_RETRIEVAL_THRESHOLD = 2 * 60 * 1000;

	private BaseLocationService locationService;
	private Context context;
	private PermissionListener permissionListener;

	/**
	 * Shared by every instance and started in the static block, so the thread is running when the
	 * handler field below calls getLooper.
	 */
	private static HandlerThread handlerThread = new HandlerThread("OM.Location_handler");
	private static LocationHelper instance = null;

	static
	{
		try
		{
			handlerThread.start();
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception: ", e.getMessage());
		}
	}

	/**
	 * Message codes: 1 connects the backend, 2 registers updates with a Boolean in obj, and 3
	 * unregisters. Each action's exceptions are logged rather than thrown out of the handler.
	 */
	private Handler handler = new Handler(handlerThread.getLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			int action = msg.what;
			switch (action)
			{
				case 2: // register
					Logger.info(TAG, "register");
					try
					{
						boolean requestLocationEnable = (Boolean) msg.obj;
						locationService.registerUpdates(requestLocationEnable);
					}
					catch (Exception e)
					{
						Logger.error(TAG, e.getMessage());
					}
					break;
				case 3: // unregister
					Logger.info(TAG, "unregister");
					try
					{
						locationService.unregisterUpdates();
					}
					catch (Exception e)
					{
						Logger.error(TAG, e.getMessage());
					}
					break;
				case 1: // connect
					try
					{
						locationService.connect();
					}
					catch (Exception e)
					{
						Logger.error(TAG, e.getMessage());
					}
					break;
				default:
					Logger.error(TAG, "received:", action);
			}
		}
	};

	private LocationHelper(Context context)
	{
		this.context = context;
		if (isPlayServicesAvailable(context))
		{
			locationService = new GooglePlayLocationService(context);
			// Only the Play services backend gets a connect message. It is queued ahead of any
			// later register or unregister, so those run after the connect on the same thread.
			handler.sendEmptyMessage(1);
		}
		else
			locationService = new LegacyLocationService(context);
	}

	private boolean isPlayServicesAvailable(Context context)
	{
		boolean available = true;
		com.google.android.gms.common.GoogleApiAvailability api = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int resCode = api.isGooglePlayServicesAvailable(context);
		if (resCode != ConnectionResult.SUCCESS)
		{
			Logger.info(TAG, "play services not available");
			available = false;
		}
		return available;
	}

	private void publishLocationInfo(String latitude, String longitude, String provider)
	{
		AccumulatorGroup locationInfo = new AccumulatorGroup("locationInfo");
		locationInfo.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
		locationInfo.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
		locationInfo.addLeafAccumulator(new LeafAccumulator("locationSource", provider));

		AccumulatorManager.getInstance().replaceAccumulator("locationInfo", locationInfo);
	}

	/**
	 * Lazily created on the first call; the first context passed is kept, and later contexts are
	 * ignored.
	 */
	public static LocationHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new LocationHelper(context);
		return instance;
	}

	public Location getLastLocation()
	{
		Location location = null;
		try
		{
			location = locationService.getLastLocation();
		}
		catch (Exception e)
		{
			Logger.error(TAG, e.getMessage());
		}
		return location;
	}

	public void register(boolean alwaysUpdate, boolean requestLocationEnable)
	{
		// On Android 6.0+, location permissions are dangerous permissions. Hence,
		// the run time permission is checked first.
		if (PermissionManager.getInstance(context).hasLocationPermission())
		{
			long locationRetrievalTime = locationService.getLocationRetrievalTime();
			// Example: a fix stored 90000 ms ago is within the 120000 ms threshold and is
			// rebroadcast unless requestLocationEnable is true. At 130000 ms, a fresh registration
			// is queued instead.
			if ((System.currentTimeMillis() - locationRetrievalTime) <= LOCATION_RETRIEVAL_THRESHOLD
					&& !requestLocationEnable)
			{
				// These fields are read directly from the backend on the caller's thread, so the
				// event reproduces the stored fix with its original retrieval time.
				String latitude = locationService.latitude;
				String longitude = locationService.longitude;
				String provider = locationService.provider;
				float accuracy = locationService.accuracy;
				long fixTimeNanos = locationService.fixTimeNanos;
				double altitude = locationService.altitude;
				float bearing = locationService.bearing;
				float speed = locationService.speed;

				publishLocationInfo(latitude, longitude, provider);
				String msg = String.format("Sending last known location : "
						+ "Lat:%s, Long:%s, Provider:%s",
						CoreUtil.addEncDelimiter(latitude), CoreUtil.addEncDelimiter(longitude),
						provider);
				Logger.infoFiltered(1, TAG, msg);
				OMLocationEvent locationEvent = new OMLocationEvent(
						latitude, longitude, provider, locationRetrievalTime, accuracy,
						fixTimeNanos, altitude, bearing, speed);
				EventCenter.getInstance().broadcast(locationEvent);
			}
			else
			{
				Message msg = Message.obtain(handler, 2, alwaysUpdate);
				handler.sendMessage(msg);
			}
		}
		else
		{
			// Without permission nothing is registered. A PermissionListener is created once, and
			// its callback calls register(true, false) when fine location is granted.
			if (permissionListener == null)
				permissionListener = new PermissionListener();
		}
	}

	public void requestLocationEnable(ResultCallback<? super LocationSettingsResult> resultCallback)
	{
		locationService.checkLocationSettings(resultCallback);
	}

	public void setFastestInterval(long intervalMs)
	{
		locationService.setFastestInterval(intervalMs);
	}

	public void setInterval(long intervalMs)
	{
		locationService.setInterval(intervalMs);
	}

	/**
	 * The app-level priority enum is converted to a LocationRequest priority constant before it
	 * reaches the backend.
	 */
	public void setPriority(LocationPriority locationPriority)
	{
		int i = LocationUtil.getLocationPriority(locationPriority);
		locationService.setPriority(i);
	}

	public void setSmallestDisplacement(float meters)
	{
		locationService.setSmallDisplacement(meters);
	}

	public void unregister()
	{
		Logger.info(TAG, "unregister");
		// Removal is queued on the handler thread, so it runs after any register message already
		// in the queue.
		handler.sendEmptyMessage(3);
	}

	private class PermissionListener implements PermissionResponseCallback
	{
		@Override
		public void onPermissionResponse(String permission, int response)
		{
			if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
			{
				if (response == PackageManager.PERMISSION_GRANTED)
				{
					register(true, false);
				}
			}

		}
	}
}
