/*
 * Downloads the hotspots inside a north-east/south-west bounding box and stores them for offline
 * use, reporting each stage through an ILSOfflineDownloadCallback. run first refuses the request
 * when 25 locations are already stored or when one with the same centre key exists. It then names
 * the area, either from the given key or from a reverse-geocoded locality, builds
 * mOfflineLocationEntity and starts a bound search with this object as the response callback.
 * onHotspotResponse turns the returned hotspots into entities and writes the location and its
 * hotspots to the database. The entity is state shared by both methods, so the search response
 * must arrive only after run has built it.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSHotspotEntity;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.LSErrorCode;
import com.bramevel.util.Log;
import app.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class OfflineDownloadHandler extends HandlerThread implements ILSHotspotResponseCallback {

    private static final String TAG = "LS.OfflineDownloadHandler";

    /**
     * Estimated storage per hotspot record, in megabytes; a download of 1000 hotspots is recorded
     * with a size of 1000 × 0.00034 = 0.34.
     */
    private static final double HSF_RECORD_SIZE_IN_MB = 0.00034;
    final private double mNorthEastLat;
    final private double mNorthEastLong;
    final private double mSouthWestLat;
    final private double mSouthWestLong;
    final private Context mContext;
    /**
     * Display name for the area; when it is null or empty, run replaces it with a reverse-geocoded
     * locality.
     */
    private String mKey;
    final private ILSOfflineDownloadCallback mCallback;
    final private AppDatabase mAppDatabase;
    /**
     * Built in run, then read in onHotspotResponse, which both saves it and passes it to the
     * callback.
     */
    private LSOfflineLocationEntity mOfflineLocationEntity;

    OfflineDownloadHandler(Context ctx, double northEastLat, double northEastLong, double southWestLat, double southWestLong,
                           String key, ILSOfflineDownloadCallback callback, AppDatabase appDatabase) {
        super(TAG);
        this.mContext = ctx;
        this.mNorthEastLat = northEastLat;
        this.mNorthEastLong = northEastLong;
        this.mSouthWestLat = southWestLat;
        this.mSouthWestLong = southWestLong;
        this.mKey = key;
        this.mCallback = callback;
        this.mAppDatabase = appDatabase;
    }

    /**
     * The centre latitude is the midpoint of the box; with north-east 10.0 and south-west 8.0 it
     * is 9.0.
     */
    private double getLatitude() {
        return (mNorthEastLat + mSouthWestLat) / 2;
    }

    private double getLongitude() {
        return (mNorthEastLong + mSouthWestLong) / 2;
    }

    /**
     * Joins both parts with a comma when each is non-empty, so "A" and "B" give "A, B"; with only
     * a sub-locality it returns that, otherwise it returns the locality as given, which may be
     * null or empty.
     */
    private String normalizeLocalityString(String subLocality, String locality) {
        if (null != subLocality && subLocality.length() > 0 && null != locality && locality.length() > 0)
            return subLocality + ", " + locality;
        else if (null != subLocality && subLocality.length() > 0)
            return subLocality;
        return locality;
    }

    private void notifyCallback(int status, LSOfflineLocationEntity location) {
        if (null != mCallback) {
            mCallback.onDownloadStatus(status, location);
        }
    }

    /**
     * Only the final search outcomes act here; other statuses, such as progress updates, return
     * without notifying. A success whose response is null, is not of type HOTSPOT or holds no
     * hotspots falls through to the same failure notice as HOTSPOT_SEARCH_FAILED.
     */
    @Override
    public void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int errorCode) {
        if (status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
            if (null != response &&
                    response.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT) {
                List<LSHotspot> hotspotList = response.getHotspots();
                int size = hotspotList.size();
                if (size > 0) {
                    mOfflineLocationEntity.setSize(size * HSF_RECORD_SIZE_IN_MB);

                    List<LSHotspotEntity> hotspotEntities = new ArrayList<>();
                    for (LSHotspot hotspot : hotspotList) {
                        // Each hotspot entity carries the location's key, which ties it to the
                        // stored location record.
                        hotspotEntities.add(new LSHotspotEntity(hotspot, mOfflineLocationEntity.getKey()));
                    }
                    // Without a database nothing is written, but the callback below still reports
                    // success.
                    if (null != mAppDatabase) {
                        mAppDatabase.LSOfflineLocationDao().insert(mOfflineLocationEntity);
                        mAppDatabase.LSHotspotDao().insertAll(hotspotEntities);
                    }

                    notifyCallback(LSErrorCode.OFFLINE_DOWNLOAD_SUCCESSFUL, mOfflineLocationEntity);
                    return;
                }
            }
        } else if (status != EnumSearchStatus.HOTSPOT_SEARCH_FAILED) {
            return;
        }
        notifyCallback(LSErrorCode.OFFLINE_DOWNLOAD_FAILED, null);
    }

    /**
     * run is overridden without calling HandlerThread's own run, so the download runs once on this
     * thread when it is started, not through a message loop.
     */
    @Override
    public void run() {

        if (null != mAppDatabase) {
            //Check if this location is already downloaded
            List<LSOfflineLocationEntity> offlineLocations = mAppDatabase.LSOfflineLocationDao().loadLSOfflineLocations();
            if (null != offlineLocations) {
                // At most 25 stored locations are allowed; a request beyond that is refused before
                // any geocoding or network work.
                if (offlineLocations.size() >= 25) {
                    notifyCallback(LSErrorCode.DOWNLOAD_LIMIT_EXCEEDED, null);
                    return;
                }
                for (LSOfflineLocationEntity location : offlineLocations) {
                    // The key is the centre written as "lat:long" with Double.toString, so a
                    // centre of 9.0, 19.0 gives "9.0:19.0". A match needs exactly the same double
                    // values.
                    String key = Double.toString(getLatitude()) + ":" +
                            Double.toString(getLongitude());

                    if (location.getKey().equals(key)) {
                        notifyCallback(LSErrorCode.OFFLINE_LOCATION_ALREADY_AVAILABLE, location);
                        return;
                    }
                }
            }
        }

        List<Address> addresses = null;
        // Reverse geocoding happens only when no name was supplied and a geocoder backend is
        // present; otherwise the name stays as given.
        if (TextUtil.isNullOrEmpty(mKey)) {
            Geocoder coder = new Geocoder(mContext);
            boolean isGeoPresent = Geocoder.isPresent();
            if (isGeoPresent) {
                try {
                    // Asks for a single address at the box centre; an IOException is only logged
                    // and leaves addresses null.
                    addresses = coder.getFromLocation(getLatitude(), getLongitude(), 1);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                if (null != addresses && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String subLocality = address.getSubLocality();
                    mKey = normalizeLocalityString(subLocality, locality);
                } else {
                    notifyCallback(LSErrorCode.UNABLE_TO_DETECT_LOCATION_ERROR_CODE, null);
                }
            }
        }

        mOfflineLocationEntity = new LSOfflineLocationEntity();
        mOfflineLocationEntity.setCenterLat(getLatitude());
        mOfflineLocationEntity.setCenterLong(getLongitude());
        mOfflineLocationEntity.setName(mKey);
        // Radius 30.0 and zero spans are fixed values, whatever the size of the box.
        mOfflineLocationEntity.setRadius(30.0);
        // Uses the same "lat:long" centre format as the duplicate check, so a later download of
        // the same box is recognised.
        mOfflineLocationEntity.setKey(Double.toString(getLatitude()) + ":" +
                Double.toString(getLongitude()));
        mOfflineLocationEntity.setSpanLat(0.0);
        mOfflineLocationEntity.setSpanLong(0.0);
        // The starting notice goes out before the search is issued; the final outcome comes later
        // through onHotspotResponse.
        notifyCallback(LSErrorCode.OFFLINE_DOWNLOAD_STARTING, null);

        LSCore.getHotspotFinder().initiateBoundSearch(mNorthEastLat, mNorthEastLong,
                mSouthWestLat, mSouthWestLong, this, 5000);
    }
}
