package com.ixvirio.hotspot.service;

import android.location.Location;

public class HotspotLocator$BoundingBox {
	public double mSouth;
	public double mWest;
	public double mNorth;
	public double mEast;

	public HotspotLocator$BoundingBox() {
	  mSouth = 0;
	  mWest  = 0;
	  mNorth = 0;
	  mEast  = 0;
	}

	public HotspotLocator$BoundingBox(double north, double south, double east, double west) {
	  mNorth = north;
	  mSouth = south;
	  mEast  = east;
	  mWest = west;
	}

	public String toString() { return "south="+mSouth+" west="+mWest+" north="+mNorth+" east="+mEast; }
	/**
	 * A box is treated as empty only when both its north and south are exactly 0, so a real box on
	 * the equator with zero height also counts as empty.
	 */
	public boolean isEmpty() { return ((this.mSouth == 0) && (this.mNorth == 0)); }
	public boolean contains(HotspotConnectionHistory$HotspotLocation loc) { return contains(loc.mLatitude, loc.mLongitude); }
	public boolean overlaps(HotspotLocator$BoundingBox other) { return overlaps(this, other); }
	public boolean contains(Location loc) { 
	  return contains(loc.getLatitude(), loc.getLongitude());
	}
	public boolean contains(double lat, double lon) { 
	  // Edges are inclusive. Latitude is never wrapped.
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
	public static boolean overlaps(HotspotLocator$BoundingBox aBox, HotspotLocator$BoundingBox bBox) {
	  double aWest = aBox.mWest;
	  double aNorth = aBox.mNorth;
	  double aEast = aBox.mEast;
	  double aSouth = aBox.mSouth;
	  double bWest = bBox.mWest;
	  double bNorth = bBox.mNorth;
	  double bEast = bBox.mEast;
	  double bSouth = bBox.mSouth;
	  // These compare doubled centre distances with the summed widths, which avoids halving. Boxes
	  // that cross 180° are not handled here.
	  double ax = Math.abs((aWest + aEast) - bWest - bEast);
	  double ay = Math.abs((aNorth + aSouth) - bNorth - bSouth);
	  return ((ax <= (aEast - aWest + bEast - bWest)) && (ay <= (aNorth - aSouth + bNorth - bSouth)));
	}
}
