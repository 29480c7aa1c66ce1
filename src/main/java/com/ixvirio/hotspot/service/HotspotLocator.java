/*
 * Tracks device location through Android's LocationManager and filters a list of known hotspot
 * locations down to those near the device. Callers pick providers with the request*Updates
 * methods; with no listener supplied, fixes arrive in onLocationChanged, which records the latest
 * network or GPS fix, can stop updates after the first fix, and passes each fix with the bounded
 * hotspot list to registered receivers, dropping any that return false. Nearness is judged against
 * the newest last-known fix from any provider, used only if recent and accurate enough, through
 * latitude/longitude boxes. Setters, requests, fix handling and receiver-list changes synchronize
 * on mLock.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HotspotLocator implements LocationListener {
  private static final String TAG = "HotspotLocator";
  private static final String ANY_LOCATION_PROVIDER = "ANY_LOCATION_PROVIDER";

  private static final double FEET_PER_METER = 3.28084; 
  private static long TWO_MINUTES = 1000L * 60L * 2L;

  private LocationManager mLocMgr;
  private List<HotspotConnectionHistory.HotspotLocation> mHotspotLocations;
  private ArrayList<HotspotLocator.HotspotLocationUpdateReceiver> mLocationUpdateReceiver;
  private String mLastProvider;
  private Location mLastNetworkLocation;
  private Location mLastGpsLocation;
  private long mLastTimestamp;
  private Context mAppCtx;
  /**
   * Fixes older than this many milliseconds count as expired in locationIsExpired.
   */
  private long mMaxLocationLifetime = 300 * 1000; // 5 minutes
  /**
   * locationIsAccurate accepts fixes whose reported accuracy radius is at most this many meters.
   */
  private double mMaxAcceptableLocationAccuracy = 1608.0; // meters
  /**
   * 1320 feet, about 402.3 meters; added to the fix's own accuracy when boundedLocations builds
   * its search box.
   */
  private double mBoundingBoxRadius = HotspotLocator.feetToMeters(1320);
  private Object mLock = new Object();
  /**
   * Set from !keepUpdating on each request; when true, onLocationChanged unregisters this listener
   * after the first fix.
   */
  private boolean mCancelUpdatesAfterSuccess;
  /**
   * Substituted when a request passes -1 for the distance; the delay below is substituted the same
   * way.
   */
  private float mMinDistanceForUpdates = 0; // meters
  private long mMinTimeBtwUpdates = 10 * 1000; // 10 seconds

  public static double metersToFeet(double meters) { return meters*FEET_PER_METER; }
  public static double feetToMeters(double feet) { return feet/FEET_PER_METER; }

  /**
   * A null current best always loses; a fix more than two minutes newer wins and more than two
   * minutes older loses regardless of accuracy. Otherwise a more accurate fix wins, a newer one at
   * equal or better accuracy wins, and a newer one from the same provider wins unless worse by
   * more than 200 m. Example: 60 s newer, accuracy 150 against 20 gives delta 130, so true if same
   * provider, false otherwise.
   */
  public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      return true;
    }
    long timeDelta = location.getTime() - currentBestLocation.getTime();

    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) { 
      return false;
    }

    // The int cast truncates toward zero: accuracies 20.7 and 20.2 give 0, counted as equally
    // accurate.
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  public HotspotLocator(Context appCtx) {
    mAppCtx = appCtx;
    if (mAppCtx != null) {
      mLocMgr = (LocationManager)mAppCtx.getSystemService(Context.LOCATION_SERVICE);
    }
    mHotspotLocations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
    mLocationUpdateReceiver = new ArrayList<HotspotLocator.HotspotLocationUpdateReceiver>();
  }

  /**
   * Calculate a bounding box centered on lat,lng of radius r and aTol accuracy.
   */
  public static HotspotLocator.BoundingBox calculateBoundingBox(double lat, double lng, double aTolInMeters, double rInMeters) {
    // Treats the earth as a sphere of radius 6371 km; the latitude half-span is radius/6371
    // radians, and the longitude half-span is divided by cos(lat) because meridians converge.
    // Example: accuracy 0 and radius 6371 m give about 0.0573 degrees north and south, and at
    // latitude 60 (cos 0.5) about 0.1146 degrees east and west. Results are not wrapped into
    // -180..180.
    HotspotLocator.BoundingBox bb = new HotspotLocator.BoundingBox();
    double radiusKms = (aTolInMeters + rInMeters)/1000.0;
    double radiusEarthKms = 6371.0;
    bb.mWest =  lng - Math.toDegrees(radiusKms/radiusEarthKms/Math.cos(Math.toRadians(lat)));
    bb.mSouth =  lat - Math.toDegrees(radiusKms/radiusEarthKms);
    bb.mNorth =  Math.toDegrees(radiusKms/radiusEarthKms) + lat;
    bb.mEast =  Math.toDegrees(radiusKms/radiusEarthKms/Math.cos(Math.toRadians(lat))) + lng;
    return bb;
  }

  public static HotspotLocator.BoundingBox calculateBoundingBox(Location loc, double rInMeters) {
    // The fix's reported accuracy serves as the tolerance added to the radius.
    return calculateBoundingBox(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), rInMeters);
  }

  public static HotspotLocator.BoundingBox calculateBoundingBox(HotspotConnectionHistory.HotspotLocation loc, double rInMeters) {
    return calculateBoundingBox(loc.mLatitude, loc.mLongitude, loc.mAccuracy, rInMeters);
  }

  public void addUpdateReceiver(HotspotLocator.HotspotLocationUpdateReceiver ur) {
    // Null and already-registered receivers are ignored, so each receiver is notified once per
    // fix.
    synchronized(mLock) {
      if ((ur != null) && (!mLocationUpdateReceiver.contains(ur))) {
        // TODO: check for memory leaks
        mLocationUpdateReceiver.add(ur);
      }
    }
  }

  /**
   * Returns an empty list when no acceptable cached fix exists; otherwise keeps hotspot locations
   * whose point lies in a box around the newest fix of half-size fix accuracy plus
   * mBoundingBoxRadius.
   */
  public List<HotspotConnectionHistory.HotspotLocation> boundedLocations() {
    List<HotspotConnectionHistory.HotspotLocation> boundedLocs = new ArrayList<HotspotConnectionHistory.HotspotLocation>();

    if (validLocationCached()) {
      Location loc = getLastKnownBestLocation();
      if (loc != null) {
        HotspotLocator.BoundingBox bb = calculateBoundingBox(loc, mBoundingBoxRadius);
        for (HotspotConnectionHistory.HotspotLocation hsLoc : mHotspotLocations) {
          if (bb.contains(hsLoc)) {
            boundedLocs.add(hsLoc);
          }
        }
      }
    }
    return boundedLocs;
  }

  /**
   * Instead of testing points, gives each hotspot its own box of its stored accuracy plus aTol and
   * keeps those overlapping the fix's box, so a hotspot whose point lies just outside can still
   * match.
   */
  public List<HotspotConnectionHistory.HotspotLocation> boundedLocationsUsingOverlappingBoxes(double aTol) {
    List<HotspotConnectionHistory.HotspotLocation> boundedLocs = new ArrayList<HotspotConnectionHistory.HotspotLocation>();

    if (validLocationCached()) {
      Location loc = getLastKnownBestLocation();
      if (loc != null) {

        HotspotLocator.BoundingBox locBB = calculateBoundingBox(loc, mBoundingBoxRadius);
        for (HotspotConnectionHistory.HotspotLocation hsLoc : mHotspotLocations) {
          HotspotLocator.BoundingBox hotspotLocBB = calculateBoundingBox(hsLoc, aTol);

          if (locBB.overlaps(hotspotLocBB)) {
            boundedLocs.add(hsLoc);
          }
        }
      }
    }
    return boundedLocs;
  }

  public void cancelUpdates() {
    if (mLocMgr != null) {
      mLocMgr.removeUpdates(this);
    }
  }

  @Override
  protected void finalize() { 
    cancelUpdates();
  }

  /**
   * Picks by timestamp only, not accuracy, over every provider's last-known fix. Requires mLocMgr,
   * which exists only when the constructor got a non-null context.
   */
  public Location getLastKnownBestLocation() {
    Location bestLocation = null;
    for (String provider : mLocMgr.getAllProviders()) {
      Location loc = mLocMgr.getLastKnownLocation(provider);
      if (loc != null) {
        if (bestLocation == null) {
          bestLocation = loc;
        } else if (loc.getTime() > bestLocation.getTime()) {
          bestLocation = loc;
        }
      }
    }
    return bestLocation;
  }

  public Location getLastKnownGPSLocation() {
    return mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  }

  public Location getLastKnownPassiveLocation() {
    return mLocMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
  }

  /**
   * Get last location acquired by this object.
   */
  public Location getLastLocation() {
    // Only fixes delivered to onLocationChanged count; a last fix from any provider other than
    // network or GPS yields null.
    Location result = null;
    if (mLastProvider != null) {
      if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
        result = mLastNetworkLocation;
      } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
        result = mLastGpsLocation;
      }
    }
    return result;
  }

  public long getLastTimestamp() { return mLastTimestamp; }

  public boolean locationAcceptable(Location l) {
    return (!locationIsExpired(l) && locationIsAccurate(l));
  }

  public boolean locationIsAccurate(Location l) {
    return (l.getAccuracy() <= mMaxAcceptableLocationAccuracy);
  }

  public boolean locationIsExpired(Location l) {
    Date d = new Date();
    // With the default 300000 ms lifetime, a fix from six minutes ago is expired and one from four
    // minutes ago is not.
    return (l.getTime() + mMaxLocationLifetime < d.getTime());
  }

  @Override
  public void onLocationChanged(Location loc) {
    Hotspot.hotspotLog(TAG, "HotspotLocator:onLocationChanged: @ "+new java.util.Date(loc.getTime())+" , provider: " +loc.getProvider()+" , accuracy: " +loc.getAccuracy());
    // Receivers are called while mLock is held; their location list comes from the newest
    // last-known fix, not necessarily loc, and is recomputed for each receiver.
    synchronized(mLock) {
      mLastProvider = loc.getProvider();
      mLastTimestamp = loc.getTime();
      if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
        mLastNetworkLocation = loc;
      } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
        mLastGpsLocation = loc;
      }
      if (mCancelUpdatesAfterSuccess) {
        // Stops only this object's registration; listeners supplied to a request are left
        // registered.
        mLocMgr.removeUpdates(this);
      }

      // The loop runs over a copy, so a receiver may add or remove receivers from its callback.
      List<HotspotLocator.HotspotLocationUpdateReceiver> removeInterested = new ArrayList<HotspotLocator.HotspotLocationUpdateReceiver>();
      for (HotspotLocator.HotspotLocationUpdateReceiver ur : new ArrayList<HotspotLocator.HotspotLocationUpdateReceiver>(mLocationUpdateReceiver)) {
        // notify all receivers. receivers that return false are
        // removed from the update list
        if (!ur.receivedHotspotLocationUpdate(this, loc, boundedLocations())) {
          removeInterested.add(ur);
        }
      }
      for (HotspotLocator.HotspotLocationUpdateReceiver ur : removeInterested) {
        mLocationUpdateReceiver.remove(ur);
      }
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
    Hotspot.hotspotLog(TAG, "onProviderDisabled: provider = " +provider);
  }

  @Override
  public void onProviderEnabled(String provider) {
    Hotspot.hotspotLog(TAG, "onProviderEnabled: provider = " +provider);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Hotspot.hotspotLog(TAG, "onStatusChanged: provider = " +provider+ " status = "+status);
  }

  public void removeAllUpdateReceiver() {
    synchronized(mLock) {
      mLocationUpdateReceiver.clear();
    }
  }

  public void removeUpdateReceiver(HotspotLocator.HotspotLocationUpdateReceiver ur) {
    synchronized(mLock) {
      if ((ur != null) && mLocationUpdateReceiver.contains(ur)) {
        // TODO: check for memory leaks
        mLocationUpdateReceiver.remove(ur);
      }
    }
  }

  public boolean requestAnyProviderUpdates(boolean keepUpdating, android.location.LocationListener lis, android.os.Looper looper) {
    return requestLocationProviderUpdates(keepUpdating, ANY_LOCATION_PROVIDER, lis, -1.0f, -1, looper);
  }

  public boolean requestGPSUpdates(boolean keepUpdating, android.location.LocationListener lis, android.os.Looper looper) {
    return requestLocationProviderUpdates(keepUpdating, LocationManager.GPS_PROVIDER, lis, -1.0f, -1, looper);
  }

  /**
   * Only enabled providers are requested; an unrecognised provider name or disabled providers
   * leave both flags false, so nothing is registered and false is returned.
   */
  public boolean requestLocationProviderUpdates(boolean keepUpdating, String locationProvider, android.location.LocationListener lis, float minSheduledMeters, long minDelayMsecs, android.os.Looper looper) {
    synchronized (mLock) {
      if (mLocMgr == null) {
        return false;
      }
      boolean requestGpsUpdates = false;
      boolean requestNetworkUpdates = false;

      // which location providers should be asked for an update?
      if (locationProvider.equals(ANY_LOCATION_PROVIDER)) {
        if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          requestGpsUpdates = true;
        }
        if (mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          requestNetworkUpdates = true;
        }
      } else if (locationProvider.equals(LocationManager.GPS_PROVIDER)) {
        if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          requestGpsUpdates = true;
        }
      } else if (locationProvider.equals(LocationManager.NETWORK_PROVIDER)) {
        if (mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          requestNetworkUpdates = true;
        }
      }

      android.location.LocationListener ll = lis;
      android.os.Looper lo = looper;
      // With no listener given, this object listens and its earlier registrations are removed
      // first, so repeated calls replace rather than stack; a supplied listener is added without
      // removing anything.
      if (lis == null) {
        ll = this;
        mLocMgr.removeUpdates(this);
      }
      // -1 selects the configured defaults, 0 m and 10000 ms unless changed by the setters.
      if (minSheduledMeters == -1) {
        minSheduledMeters = mMinDistanceForUpdates;
      }
      if (minDelayMsecs == -1) {
        minDelayMsecs = mMinTimeBtwUpdates;
      }
      if (requestGpsUpdates) {
        mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, minDelayMsecs, minSheduledMeters, ll, lo);
      }
      if (requestNetworkUpdates) {
        mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minDelayMsecs, minSheduledMeters, ll, lo);
      }
      // Set even when nothing was requested or an external listener was used, though only this
      // object's onLocationChanged reads it.
      mCancelUpdatesAfterSuccess = !keepUpdating;
      return requestGpsUpdates || requestNetworkUpdates;
    }
  }

  public boolean requestNetworkUpdates(boolean keepUpdating, android.location.LocationListener lis, android.os.Looper looper) {
    return requestLocationProviderUpdates(keepUpdating, LocationManager.NETWORK_PROVIDER, lis, -1.0f, -1, looper);
  }

  public void setBoundingBoxRadius(double bbr) {
    synchronized (mLock) {
      mBoundingBoxRadius = bbr;
    }
  }

  public void setHotspotLocations(List<HotspotConnectionHistory.HotspotLocation> hsLocs) {
    synchronized(mLock) {
      // A null list becomes an empty one so boundedLocations can always iterate; a non-null list
      // is stored by reference.
      if (hsLocs == null) {
        mHotspotLocations = new ArrayList<HotspotConnectionHistory.HotspotLocation>(); 
      } else {
        mHotspotLocations = hsLocs;
      }
    }
  }

  public void setMaxAcceptableLocationAccuracy(double acc) {
    synchronized(mLock) {
      mMaxAcceptableLocationAccuracy = acc;
    }
  }

  public void setMaxLocationLifetime(long mMaxLife) {
    synchronized(mLock) {
      mMaxLocationLifetime = mMaxLife;
    }
  }

  public void setMinDistanceBtwLocationUpdates(float minDistanceForUpdates) {
    synchronized (mLock) {
      this.mMinDistanceForUpdates = minDistanceForUpdates;
    }
  }

  public void setMinTimeBtwLocationUpdates(long minTimeBtwUpdates) {
    synchronized (mLock) {
      this.mMinTimeBtwUpdates = minTimeBtwUpdates;
    }
  }

  /**
   * Check last location acquired by any provider for validity.
   */
  public boolean validLocationCached() {
    // True only when the newest last-known fix is both within mMaxLocationLifetime and within
    // mMaxAcceptableLocationAccuracy.
    Location lastLoc = getLastKnownBestLocation();
    if (lastLoc != null) {
      return locationAcceptable(lastLoc);
    }
    return false;
  }

    // Receivers returning false are dropped from the locator's update list.
    public interface HotspotLocationUpdateReceiver {
    	/**
    	 * Called under the locator's lock once per fix.
    	 */
    	boolean receivedHotspotLocationUpdate(HotspotLocator locator, Location newLocation, List<HotspotConnectionHistory.HotspotLocation> locations);
    }

    /**
     * Edges in degrees; contains treats east below west as a box crossing the 180-degree meridian.
     */
    public static class BoundingBox {
    	public double mSouth;
    	public double mWest;
    	public double mNorth;
    	public double mEast;

    	public BoundingBox() {
    	  mSouth = 0;
    	  mWest  = 0;
    	  mNorth = 0;
    	  mEast  = 0;
    	}

    	public BoundingBox(double north, double south, double east, double west) {
    	  mNorth = north;
    	  mSouth = south;
    	  mEast  = east;
    	  mWest = west;
    	}

    	public String toString() { return "south="+mSouth+" west="+mWest+" north="+mNorth+" east="+mEast; }
    	/**
    	 * Only latitude is checked, so a box with both south and north at zero reports empty
    	 * whatever its longitudes.
    	 */
    	public boolean isEmpty() { return ((this.mSouth == 0) && (this.mNorth == 0)); }
    	public boolean contains(HotspotConnectionHistory.HotspotLocation loc) { return contains(loc.mLatitude, loc.mLongitude); }
    	public boolean overlaps(BoundingBox other) { return overlaps(this, other); }
    	public boolean contains(Location loc) { 
    	  return contains(loc.getLatitude(), loc.getLongitude());
    	}
    	/**
    	 * Edges are inclusive. Example crossing case: west 179, east -179 accepts 179.5 through
    	 * the west test and -179.5 through the east test, but rejects 0.
    	 */
    	public boolean contains(double lat, double lon) { 
    	  if ((mNorth >= lat) && (lat >= mSouth)) {
    	    boolean eastGreater = mEast >= mWest;

    	    // bounding box does not cross 180 degrees 
    	    if (eastGreater) {
    	      return ((mWest <= lon) && (lon <= mEast));
    	    } 

    	    // bounding box crosses 180 degrees...
    	    // look to the left of 180
    	    if (mWest <= lon) {
    	      return true;
    	    }
    	    // look to the right of -180
    	    return (lon <= mEast);
    	  }
    	  return false;
    	}
    	/**
    	 * Treats both boxes as plain intervals: they overlap when twice the distance between
    	 * centres is no more than the sum of widths, per axis, so touching edges count. Example:
    	 * longitudes 0..2 and 3..5 give ax = |2 - 8| = 6 against widths 2 + 2 = 4, so no overlap.
    	 */
    	public static boolean overlaps(BoundingBox aBox, BoundingBox bBox) {
    	  double aWest = aBox.mWest;
    	  double aNorth = aBox.mNorth;
    	  double aEast = aBox.mEast;
    	  double aSouth = aBox.mSouth;
    	  double bWest = bBox.mWest;
    	  double bNorth = bBox.mNorth;
    	  double bEast = bBox.mEast;
    	  double bSouth = bBox.mSouth;
    	  double ax = Math.abs((aWest + aEast) - bWest - bEast);
    	  double ay = Math.abs((aNorth + aSouth) - bNorth - bSouth);
    	  return ((ax <= (aEast - aWest + bEast - bWest)) && (ay <= (aNorth - aSouth + bNorth - bSouth)));
    	}
    }
}
