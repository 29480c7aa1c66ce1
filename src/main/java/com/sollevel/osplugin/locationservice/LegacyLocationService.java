/*
 * Supplies device location through the platform LocationManager, used when Google Play services is
 * not available. registerUpdates subscribes this object to network and GPS updates. Each fix
 * arrives in onLocationChanged, which copies it into the inherited fields, publishes latitude,
 * longitude and source to the diagnostic accumulators and broadcasts an OMLocationEvent. Unless
 * the update type is ALWAYS, it then unsubscribes. getLastLocation reads a cached fix without
 * subscribing.
 */
package com.sollevel.osplugin.locationservice;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.util.CoreUtil;
import app.util.Logger;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.events.OMLocationEvent;

class LegacyLocationService extends BaseLocationService implements LocationListener
{
	private static final String TAG = "OM.LegacyLocationService";

	public LegacyLocationService(Context context)
	{
		super(context);
	}

	/**
	 * Asks for the best enabled provider with no power or accuracy requirement. Because
	 * enabledOnly is true, the result is null when no provider is enabled, and getLastLocation
	 * treats that as no location.
	 */
	public String getBestProvider()
	{
		// get location using LocationManager.getBestProvider
		Criteria locationCriteria = new Criteria();
		locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		locationCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		String provider = locationManager.getBestProvider(locationCriteria, true);
		Logger.info(TAG, "getBestProvider() = " + provider);
		return provider;
	}

	@Override
	public Location getLastLocation()
	{
		String provider = getBestProvider();
		Location location = null;
		if (provider != null)
		{
			try
			{
				// Any exception here, such as a missing location permission, is logged, and null
				// is returned instead of propagating.
				location = locationManager.getLastKnownLocation(provider);
				return location;
			}
			catch (Exception e)
			{
				Logger.info(TAG, "getLastLocation " + e.getMessage());
				return location;
			}
		}
		return location;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Stamped with wall-clock time; LocationHelper.register compares it with its two-minute
		// threshold to decide whether to reuse the stored fix.
		locationRetrievalTime = System.currentTimeMillis();
		getLat(location);
		getLong(location);
		getProvider(location);
		setAccuracy(location);
		getElapsedRealTimeNanos(location);
		getAltitude(location);
		getBearing(location);
		getSpeed(location);

		// The calls above must run first, because the accumulators and the event read the
		// latitude, longitude, provider and other fields they fill.
		publishLocationInfo();
		OMLocationEvent locationEvent = new OMLocationEvent(latitude, longitude, provider,
				locationRetrievalTime, accuracy, fixTimeNanos, altitude, bearing, speed);
		EventCenter.getInstance().broadcast(locationEvent);
		Logger.infoFiltered(1, TAG, "onLocationChanged, Latitude:",
				CoreUtil.addEncDelimiter(latitude), ", Longitude: ",
				CoreUtil.addEncDelimiter(longitude), ", mProvider: ", provider);
		// Unless updates are always wanted, the subscription ends after the first fix, so a
		// registration yields a single update.
		if (updateType != UpdateType.ALWAYS)
			unregisterUpdates();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void registerUpdates(boolean requestLocationEnable)
	{
		// An ALWAYS mode is kept once set; any other mode is derived again from the argument.
		if (updateType != UpdateType.ALWAYS)
		{
			setUpdateType(requestLocationEnable);
		}
		try
		{
			Logger.info(TAG, "registerUpdates.");
			// Register the listener with the Location Manager to receive
			// location
			// updates
			try
			{
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						intervalMs, smallestDisplacement, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					intervalMs, smallestDisplacement, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterUpdates()
	{
		try
		{
			locationManager.removeUpdates(this);
			Logger.info(TAG, "removeUpdates.");
		}
		catch (Exception e)
		{
			Logger.error(TAG, e.getMessage());
		}
	}

	@Override
	void checkLocationSettings(ResultCallback<? super LocationSettingsResult> resultCallback)
	{
		//No-op
	}

	private void publishLocationInfo()
	{
		AccumulatorGroup locationInfo = new AccumulatorGroup("locationInfo");
		locationInfo.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
		locationInfo.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
		locationInfo.addLeafAccumulator(new LeafAccumulator("locationSource", provider));

		AccumulatorManager.getInstance().replaceAccumulator("locationInfo", locationInfo);
	}

}
