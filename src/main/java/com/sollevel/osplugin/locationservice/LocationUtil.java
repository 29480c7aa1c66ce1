/*
 * Static helpers for location: provider and permission checks, great-circle distance, conversion
 * of the app's priority enum, and a test of whether a device location lies within a radius of a
 * geohash-encoded point. The provider checks share one lazily fetched LocationManager.
 * isWithinVicinity decodes the geohash and measures the distance with distFrom.
 */
package com.sollevel.osplugin.locationservice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.connect.model.LocationPriority;
import app.util.DeviceIdentifier;
import app.util.TextUtil;

import com.google.android.gms.location.LocationRequest;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.PluginInitializer;
import com.sollevel.osplugin.locationservice.geohash.GeoPoint;
import com.sollevel.osplugin.locationservice.geohash.Geohash;

public class LocationUtil
{
	/**
	 * Fetched from PluginInitializer on first use and cached. While the fetch yields null, each
	 * check retries it and reports the provider as disabled.
	 */
	private static LocationManager locationManager;

	private static boolean isGpsProviderEnabled(Context context)
	{
		if (locationManager == null)
			locationManager = PluginInitializer.getInstance(context).getLocationManagerInstance();
		return locationManager == null ? false : locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private static boolean isNetworkProviderEnabled(Context context)
	{
		if (locationManager == null)
			locationManager = PluginInitializer.getInstance(context).getLocationManagerInstance();
		return locationManager == null ? false : locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Returns distance in meters between 2 locations.
	 *
	 * @param lat1
	 *            latitude of first location
	 * @param lon1
	 *            longitude of first location
	 * @param lat2
	 *            latitude of second location
	 * @param lon2
	 *            longitude of second location
	 * @return distance in meters
	 */
	public static double distFrom(double lat1, double lon1, double lat2, double lon2)
	{
		// Haversine formula with the WGS84 equatorial radius. Example: two points one degree of
		// latitude apart on the same meridian give dLat = 0.01745 rad, then c = 0.01745, which is
		// about 111319 m.
		double earthRadius = 6378137; // meters
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lon2 - lon1);
		double sindLat = Math.sin(dLat / 2);
		double sindLng = Math.sin(dLng / 2);
		double a = Math.pow(sindLat, 2)
				+ Math.pow(sindLng, 2) * Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;
		return dist;
	}

	public static int getLocationPriority(LocationPriority priority)
	{
		int locationPriority;
		// Any value other than the two named ones maps to PRIORITY_NO_POWER, and a null priority
		// throws from the switch.
		switch (priority)
		{
			case PRIORITY_BALANCED_POWER_ACCURACY:
				locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
				break;
			case PRIORITY_HIGH_ACCURACY:
				locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
				break;
			default:
				locationPriority = LocationRequest.PRIORITY_NO_POWER;
				break;
		}
		return locationPriority;
	}

	public static boolean isAnyProviderEnabled(Context context)
	{
		// Short-circuits, so the network provider is checked only when GPS is disabled.
		return isGpsProviderEnabled(context) || isNetworkProviderEnabled(context);
	}

	public static boolean isBackgroundLocationPermissionApproved(Context context)
	{
		// Background location is a separate permission only from API 29; below that it is reported
		// as granted.
		if (DeviceIdentifier.getAndroidSdkVersion() < 29)
		{
			return true;
		}
		int response = androidx.core.content.ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		return (response == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean isLocationPermissionApproved(Context context)
	{
		return isPermissionAccessFineLocationApproved(context) && isBackgroundLocationPermissionApproved(context);
	}

	public static boolean isPermissionAccessFineLocationApproved(Context context)
	{
		// Runtime permissions start at API 23, and earlier versions grant them at install, so true
		// is returned.
		if (DeviceIdentifier.getAndroidSdkVersion() < 23)
		{
			return true;
		}
		int response = androidx.core.content.ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);
		return (response == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean isWithinVicinity(Location clientLocation, String hotspotGeohash, double settingsVicinityValue, double defaultVicinityValue)
	{
		double vicinityInMeters;
		// -1 means no configured value, so the default is used. For example, settings -1 and
		// default 100 give a 100 m radius.
		if (settingsVicinityValue != -1)
		{
			vicinityInMeters = settingsVicinityValue;
		}
		else
			vicinityInMeters = defaultVicinityValue;

		// A missing location or an empty geohash counts as outside the vicinity.
		if (clientLocation == null || TextUtil.isNullOrEmpty(hotspotGeohash))
		{
			return false;
		}
		double distance;

		try
		{
			Geohash hotspotlocations = Geohash.fromGeohashString(hotspotGeohash);
			GeoPoint hotGeoPoint = hotspotlocations.getPoint();

			distance = distFrom(clientLocation.getLatitude(), clientLocation.getLongitude(), hotGeoPoint.getLatitude(), hotGeoPoint.getLongitude());

			// A distance equal to the radius still counts as inside. Any decode or measuring
			// exception is logged and treated as outside.
			if (distance > vicinityInMeters)
			{
				return false;
			}

		}
		catch (Exception e)
		{
			ConnectionLog.error("SMC.LocationUtil", e.getMessage());
			return false;
		}

		return true;
	}
}
