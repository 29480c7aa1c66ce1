package com.bramevel.hotspotfinder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.bramevel.ILSHotspotFinder;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.LSErrorCode;
import com.bramevel.hotspotfinder.constants.EnumSiteType;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.location.LSLocationListener;
import com.bramevel.permission.ILSPermissionRequestCallback;
import com.bramevel.permission.ILSPermissionResponseCallback;
import com.bramevel.util.Log;
import com.bramevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LS Hotspot Finder, contains APIs that helps to get hotspot information based on Lat, Long or current GPS location.
 * <br/>
 * If Application wants to access current location, then it need to pass permission callback
 * and once user grants permission, application will receive permission response
 * <br/>
 * Lets say if user grants permission while running the app, and performs PerformQuery based on Current Location
 * query, then system would initiate Location request, if Current location is known, then query would be initiated on
 * remote server, and response if found would be sent to register callback.
 * <br/>
 */

public final class LSHotspotFinder extends iPassHandlerThread implements ILSHotspotFinder, LSLocationListener, ILSPermissionResponseCallback {

    /**
     * Tag passed to the logger and used as the name of this handler thread.
     */
    private static final String TAG = "iPass.LocationServices.HotspotFinder";

    /**
     * Time in milliseconds to wait for a location fix before pending requests fail: 30 * 1000 =
     * 30000 ms.
     */
    private static final int LOCATION_TIMEOUT = 30 * 1000;

    /**
     * Guards mRequestList, which public methods fill on the caller's thread and event handlers
     * drain on this thread.
     */
    private static final Object mSyncLock = new Object();
    /**
     * Guards mLocationTimer separately, so the timer can be started or stopped without holding the
     * request list lock.
     */
    private static final Object mTimerLock = new Object();

    private final String API_KEY;

    private final LSLocationHelper mLocationHelper;
    private ILSPermissionRequestCallback mPermissionRequestCallback;
    private String mDefaultHSFHostname, mCompanyId;
    private Context mContext;
    private String mNearbySearchEndPoint, mClusterSearchEndPoint;
    /**
     * Requests waiting for a location, permission or timeout result. An entry is removed once its
     * result is delivered, except where the code keeps it in the list.
     */
    private List<HotspotRequestWrapper> mRequestList;
    private DatabaseCreator mDatabaseCreator;
    private Timer mLocationTimer;

    /**
     * Constructor of LSHotspotFinder class.
     *
     * @param context        Context
     * @param apiKey         apiKey
     * @param customerId     customerId
     * @param locationHelper LS Location Helper
     */

    public LSHotspotFinder(Context context, String apiKey, String customerId, LSLocationHelper locationHelper) {

        // The database is created and the thread started in the constructor, so events posted
        // right after construction have a running thread and an existing database.
        super(TAG);

        API_KEY = apiKey;
        mCompanyId = customerId;

        mContext = context;

        mLocationHelper = locationHelper;
        mRequestList = new ArrayList<>();
        mDatabaseCreator = new DatabaseCreator(mContext);
        mDatabaseCreator.createDb();
        start();

    }

    /**
     * Checks whether particular permission(Location) is given or not, and requests it through the callback if not
     *
     * @param context  Context
     * @param callback permission request callback
     * @return true if the location permission is granted
     */
    private boolean checkPermission(Context context, ILSPermissionRequestCallback callback) {

        // Only fine location is checked and requested. Coarse location alone counts as not
        // granted.
        boolean isLocationGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (isLocationGranted) {
            return true;
        } else {
            if (callback != null) {
                // The request result comes back later through onPermissionResponse on this object,
                // which posts a PermissionUpdateEvent.
                callback.onPermissionRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LSHotspotFinder.this);
            }

            return false;
        }

    }

    /**
     * To initiate hotspot finder request, below parameters are necessary
     *
     * @param radius           Radius of search
     * @param limit            Limit of Records to be received
     * @param enumSiteType     EnumSiteType
     * @param enumMediaType    EnumMediaType
     * @return NearbyOnlineRequest
     */

    private NearbyOnlineRequest createNearbyHotspotRequest(float radius, int limit, EnumSiteType enumSiteType, EnumMediaType enumMediaType) {

        NearbyOnlineRequest request = new NearbyOnlineRequest();
        request.setUrl(mDefaultHSFHostname);
        request.setEndPoint(mNearbySearchEndPoint);

        Log.i(TAG, "Perform nearby hotspot request:", request.getUrl() + request.getEndPoint());

        request.setApiKey(API_KEY);
        request.setCustomerId(mCompanyId);

        // Limit is kept in 1..5000. Zero, negative or larger values become 5000, so a limit of 0
        // asks for the maximum, not for none.
        if (limit <= 0 || limit > 5000) {
            limit = 5000;
        }

        // Radius is kept in (0, 30]. Zero, negative or larger values become 30.
        if (radius <= 0 || radius > 30) {
            radius = 30;
        }

        request.setRadius(radius);
        request.setLimit(limit);

        if (enumSiteType != null) {
            request.setSiteType(enumSiteType.toString());
        }

        if (enumMediaType != null) {
            request.setMediaType(enumMediaType.toString());
        }

        return request;
    }

    /**
     * To initiate Online Cluster Query, Following parameters are necessary
     *
     * @param latBegin  latBegin
     * @param longBegin longBegin
     * @param latEnd    latEnd
     * @param longEnd   longEnd
     * @return OnlineClusterRequest
     */

    private OnlineClusterRequest createOnlineClusterRequest(double latBegin, double longBegin, double latEnd, double longEnd) {

        OnlineClusterRequest request = new OnlineClusterRequest();
        request.setUrl(mDefaultHSFHostname);

        request.setEndPoint(mClusterSearchEndPoint);

        request.setApiKey(API_KEY);
        request.setCustomerId(mCompanyId);

        Log.i(TAG, "Perform online cluster request:", request.getUrl() + request.getEndPoint());

        // The begin point is stored as north-east and the end point as south-west. Callers must
        // pass the corners in that order.
        request.setNorthEastLat(latBegin);
        request.setNorthEastLong(longBegin);
        request.setSouthWestLat(latEnd);
        request.setSouthWestLong(longEnd);

        return request;
    }

    /**
     * Find radius of miles between mid of END Location to BEGIN Location,
     * to perform nearby query, radius and mid location of TWO geo-points is required
     *
     * @param latBegin  latBegin
     * @param longBegin longBegin
     * @param latEnd    latEnd
     * @param longEnd   longEnd
     * @return float
     */

    private float findRadius(double latBegin, double longBegin, double latEnd, double longEnd) {

        Location beginLocation = new Location("");
        beginLocation.setLatitude(latEnd);
        beginLocation.setLongitude(longEnd);

        Location endLocation = new Location("");
        endLocation.setLatitude(latBegin);
        endLocation.setLongitude(longBegin);

        // Half the distance between the corners, converted from metres to miles by dividing by
        // 1603.34. For example, corners 10000 m apart give 10000 / 2 / 1603.34 ≈ 3.12 miles.
        return (float) (beginLocation.distanceTo(endLocation) / 2 / 1603.34);
    }

    /**
     * To find mid location of TWO geo-points
     *
     * @param begin begin
     * @param end   end
     * @return double
     */

    private double getCenter(double begin, double end) {
        // Arithmetic mean of two values of the same axis (two latitudes or two longitudes), not of
        // a latitude and a longitude. For example, latitudes 10 and 20 give 15.
        return (begin + end) / 2;
    }

    /**
     * Notifies the callback, starts the location timeout and registers for location updates
     *
     * @param iLSHotspotResponseCallback iLSHotspotResponseCallback
     */

    private void initiateLocationRequest(ILSHotspotResponseCallback iLSHotspotResponseCallback) {
        // The timer is started before the listener is registered, so a fix arriving immediately
        // still finds a timer to cancel.
        iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.INITIATING_LOCATION_REQUEST, null, 0);
        startLocationTimer();
        mLocationHelper.registerListener(true, LSHotspotFinder.this);
    }

    /**
     * To perform download operation saving in DB
     *
     * @param initiateDownloadEvent download event
     */

    private void onDownloadEvent(InitiateDownloadEvent initiateDownloadEvent) {

        OfflineDownloadHandler offlineDownloadHandler = new OfflineDownloadHandler(mContext, initiateDownloadEvent.mNorthEastLat, initiateDownloadEvent.mNorthEastLong,
                initiateDownloadEvent.mSouthWestLat, initiateDownloadEvent.mSouthWestLong, initiateDownloadEvent.mKey, initiateDownloadEvent.mCallback, mDatabaseCreator.getDatabase());
        offlineDownloadHandler.start();
    }

    /**
     * To initiate hotspot search operation
     *
     * @param initiateSearchEvent search event
     */

    private void onInitiateSearchEvent(InitiateSearchEvent initiateSearchEvent) {

        BaseHotspotRequest baseHotspotRequest = initiateSearchEvent.mBaseHotspotRequest;

        if (baseHotspotRequest != null) {

            HandlerThread handlerThread;

            // Each search runs on its own new HandlerThread, so this thread is never blocked by
            // network work. Any other request type is dropped without a callback.
            if (baseHotspotRequest instanceof OnlineHotspotRequest) {
                handlerThread = new OnlineHotspotSearchHandler(mContext, (OnlineHotspotRequest) baseHotspotRequest, initiateSearchEvent.mResponseCallback);
            } else if (baseHotspotRequest instanceof OnlineClusterRequest) {
                handlerThread = new OnlineClusterSearchHandler(mContext, (OnlineClusterRequest) baseHotspotRequest, initiateSearchEvent.mResponseCallback);
            } else {
                return;
            }

            handlerThread.start();

        } else {

            ILSHotspotResponseCallback iLSHotspotResponseCallback = initiateSearchEvent.mResponseCallback;
            if (iLSHotspotResponseCallback != null) {
                // A null request is reported as failure code 105.
                iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.INVALID_REQUEST_ERROR_CODE);
            }

        }

    }

    /**
     * Location timeout would return Location Request failed message, if registered callback is not NULL
     *
     * @param event timeout event
     */

    private void onLocationTimeoutEvent(LocationTimeoutEvent event) {

        // A timeout fails every pending request with code 102 and empties the list, even entries
        // queued after the location request began.
        synchronized (mSyncLock) {
            for (Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator(); iterator.hasNext(); ) {
                HotspotRequestWrapper requestWrapper = iterator.next();
                ILSHotspotResponseCallback iLSHotspotResponseCallback = requestWrapper.mResponseCallback;
                if (iLSHotspotResponseCallback != null) {
                    iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNABLE_TO_DETECT_LOCATION_ERROR_CODE);
                }
                iterator.remove();
            }
        }

    }

    /**
     * This method will perform nearby hotspot request, if LOCATION is found
     *
     * @param updateEvent location update event
     */


    private void onLocationUpdateEvent(LocationUpdateEvent updateEvent) {

        // One location update serves every pending request. The timer is stopped first so a
        // timeout cannot also fire for requests handled here.
        Location location = updateEvent.mLocation;
        stopLocationTimer();

        synchronized (mSyncLock) {
            for (Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator(); iterator.hasNext(); ) {
                HotspotRequestWrapper requestWrapper = iterator.next();
                ILSHotspotResponseCallback iLSHotspotResponseCallback = requestWrapper.mResponseCallback;
                if (iLSHotspotResponseCallback != null) {

                    if (location != null) {

                        iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_FOUND, null, 0);

                        BaseHotspotRequest baseHotspotRequest = requestWrapper.mBaseHotspotRequest;
                        // Only online hotspot requests are sent on after a fix. Other request
                        // types are removed from the list without a search or a failure result.
                        if (baseHotspotRequest != null) {

                            if (baseHotspotRequest instanceof OnlineHotspotRequest) {
                                updateRequest((OnlineHotspotRequest) baseHotspotRequest, location);
                                postEvent(new InitiateSearchEvent(baseHotspotRequest, iLSHotspotResponseCallback));
                            }
                        }

                    } else {
                        iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNABLE_TO_DETECT_LOCATION_ERROR_CODE);
                    }
                }

                // Every entry is removed whatever its outcome, including entries with a null
                // callback.
                iterator.remove();

            }
        }

    }

    private void onOfflineSearchEvent(InitiateOfflineSearch initiateOfflineSearch) {
        //Require to execute offline search based on the parameters
        OfflineSearchHandler offlineHotspotSearchHandler = new OfflineSearchHandler(initiateOfflineSearch.mOfflineRequest, initiateOfflineSearch.mCallback, mDatabaseCreator.getDatabase());
        offlineHotspotSearchHandler.start();
    }

    /**
     * Based on the permission status, method would initiate/process location request
     *
     * @param updateEvent permission update event
     */

    private void onPermissionUpdateEvent(PermissionUpdateEvent updateEvent) {

        // When permission is granted, entries stay in the list for the coming location update.
        // Each one calls initiateLocationRequest, restarting the timer and registering the
        // listener again.
        synchronized (mSyncLock) {
            for (Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator(); iterator.hasNext(); ) {
                HotspotRequestWrapper requestWrapper = iterator.next();
                ILSHotspotResponseCallback iLSHotspotResponseCallback = requestWrapper.mResponseCallback;
                if (iLSHotspotResponseCallback != null) {
                    if (updateEvent.mIsPermissionGranted) {
                        iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_PERMISSION_OBTAINED, null, 0);
                        initiateLocationRequest(iLSHotspotResponseCallback);
                    } else {
                        iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.LOCATION_PERMISSION_NOT_AVAILABLE_ERROR_CODE);
                        // Entries with a null callback are never removed here, so they wait for a
                        // later location or timeout event.
                        iterator.remove();
                    }
                }

            }
        }

    }

    /**
     * This method will check Permission of Location access, if it is not available, it will request
     * permission and return failed message, if location is available. it will initiate location request
     *
     * @param requestEvent location request event
     */

    private void onRequestLocationEvent(RequestLocationEvent requestEvent) {

        // Checked once per event. If not granted, this may also trigger a permission request
        // through the callback.
        boolean isPermissionAvailable = checkPermission(mContext, mPermissionRequestCallback);

        synchronized (mSyncLock) {
            for (Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator(); iterator.hasNext(); ) {
                HotspotRequestWrapper requestWrapper = iterator.next();
                ILSHotspotResponseCallback iLSHotspotResponseCallback = requestWrapper.mResponseCallback;
                if (iLSHotspotResponseCallback != null) {

                    if (isPermissionAvailable) {
                        initiateLocationRequest(iLSHotspotResponseCallback);
                    } else {
                        // With a request callback, entries stay pending until the permission
                        // response arrives. Without one, nothing can grant permission, so they
                        // fail with code 101.
                        if (mPermissionRequestCallback != null) {
                            iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_PERMISSION_NOT_AVAILABLE, null, 0);
                        } else {
                            iLSHotspotResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.LOCATION_PERMISSION_NOT_AVAILABLE_ERROR_CODE);
                            iterator.remove();
                        }
                    }

                }

            }
        }

    }

    /**
     * Posts a location request event to the Handler Thread
     */

    private void requestLocation() {
        postEvent(new RequestLocationEvent());
    }

    /**
     * Start Location Request Timer, which will send LocationTimeoutEvent, after mentioned LOCATION_TIMEOUT duration
     */

    private void startLocationTimer() {

        try {
            // Any earlier timer is cancelled first, so only one timeout is pending at a time.
            stopLocationTimer();

            synchronized (mTimerLock) {
                mLocationTimer = new Timer();
                mLocationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts an event. Failing the requests happens on
                        // this handler thread.
                        postEvent(new LocationTimeoutEvent());
                    }
                }, LOCATION_TIMEOUT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop Location Request Timer, which will stop LocationTimeoutEvent, while receiving latitude, longitude parameter
     */

    private void stopLocationTimer() {

        try {

            synchronized (mTimerLock) {

                if (mLocationTimer != null) {
                    mLocationTimer.cancel();
                    mLocationTimer.purge();
                    mLocationTimer = null;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Update Hotspot request, which would be used for further processing
     *
     * @param request  request
     * @param location location
     * @return OnlineHotspotRequest
     */

    private OnlineHotspotRequest updateRequest(OnlineHotspotRequest request, Location location) {

        if (request != null && location != null) {
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
        }

        return request;
    }

    /**
     * Delete Offline Location Entity with full offline location name
     *
     * @param offlineLocation offline location name
     */
    @Override
    public boolean deleteOfflineLocationEntity(String offlineLocation) {
        // Returns false only when no database is available. The delete itself runs on the caller's
        // thread.
        if (mDatabaseCreator.getDatabase() != null) {
            mDatabaseCreator.getDatabase().LSOfflineLocationDao().deleteLSOfflineLocationEntity(offlineLocation);
            return true;
        }
        return false;
    }

    /**
     * Download offline locations within the given bounds
     *
     * @param neLat     neLat
     * @param neLong    neLong
     * @param swLat     swLat
     * @param swLong    swLong
     * @param key       key
     * @param callback  callback
     */
    @Override
    public void downloadOfflineLocations(double neLat, double neLong, double swLat, double swLong, String key, ILSOfflineDownloadCallback callback) {

        // Runs on this handler thread, which then starts a separate download thread.
        postEvent(new InitiateDownloadEvent(neLat, neLong, swLat, swLong, key, callback));

    }

    /**
     * Get Offline Locations of stored data
     *
     * @return List<LSOfflineLocationEntity>
     */
    @Override
    public List<LSOfflineLocationEntity> getSavedOfflineLocations() {
        // Returns an empty list, not null, when no database is available.
        List<LSOfflineLocationEntity> listOfflineLocationEntity = new ArrayList<>();
        AppDatabase database = mDatabaseCreator.getDatabase();
        if (database != null) {
            listOfflineLocationEntity = database.LSOfflineLocationDao().loadLSOfflineLocations();
        }
        return listOfflineLocationEntity;
    }

    /**
     * initiateBoundSearch, calculates radius, latitude midpoint and longitude midpoint, sort of which acts like nearby search by latitude and longitude
     *
     * @param neLat     neLat
     * @param neLong    neLong
     * @param swLat     swLat
     * @param swLong    swLong
     * @param callback  callback
     * @param limit     limit
     */

    @Override
    public void initiateBoundSearch(double neLat, double neLong, double swLat, double swLong, ILSHotspotResponseCallback callback, int limit) {
        // Bound search skips permission and GPS: the box centre is fed in as a location update.
        NearbyOnlineRequest request = createNearbyHotspotRequest(findRadius(neLat, neLong, swLat, swLong), limit > 5000 ? 5000 : limit, null, null);

        synchronized (mSyncLock) {
            mRequestList.add(new HotspotRequestWrapper(request, callback));
        }
        // Centre of the box, for example latitudes 40 and 42 give 41. The centre is not adjusted
        // for boxes crossing the ±180 longitude line.
        Location location = new Location("");
        location.setLatitude(getCenter(neLat, swLat));
        location.setLongitude(getCenter(neLong, swLong));

        postEvent(new LocationUpdateEvent(location));
    }

    /**
     * onEvent, posted to Handler Thread
     *
     * @param abstractEvent event
     */

    @Override
    protected void onEvent(final AbstractEvent abstractEvent) {

        if (abstractEvent instanceof RequestLocationEvent) {
            onRequestLocationEvent((RequestLocationEvent) abstractEvent);
        } else if (abstractEvent instanceof LocationUpdateEvent) {
            onLocationUpdateEvent((LocationUpdateEvent) abstractEvent);
        } else if (abstractEvent instanceof PermissionUpdateEvent) {
            onPermissionUpdateEvent((PermissionUpdateEvent) abstractEvent);
        } else if (abstractEvent instanceof LocationTimeoutEvent) {
            onLocationTimeoutEvent((LocationTimeoutEvent) abstractEvent);
        } else if (abstractEvent instanceof InitiateSearchEvent) {
            onInitiateSearchEvent((InitiateSearchEvent) abstractEvent);
        } else if (abstractEvent instanceof InitiateDownloadEvent) {
            onDownloadEvent((InitiateDownloadEvent) abstractEvent);
        } else if (abstractEvent instanceof InitiateOfflineSearch) {
            onOfflineSearchEvent((InitiateOfflineSearch) abstractEvent);
        }

    }

    /**
     * If the listeners has received any location updates
     *
     * @param location location
     */


    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            postEvent(new LocationUpdateEvent(location));
        }

    }

    /**
     * Posts permission to Handler Thread
     *
     * @param isGranted whether the permission was granted
     */
    @Override
    public void onPermissionResponse(boolean isGranted) {
        postEvent(new PermissionUpdateEvent(isGranted));
    }

    /**
     * Returns Cluster, contains latitude and longitude coordinates
     *
     * @param latBegin           latBegin
     * @param longBegin          longBegin
     * @param latEnd             latEnd
     * @param longEnd            longEnd
     * @param enumSearchCallback callback
     */

    @Override
    public void performClusterQuery(double latBegin, double longBegin, double latEnd, double longEnd, ILSHotspotResponseCallback enumSearchCallback) {

        OnlineClusterRequest request = createOnlineClusterRequest(latBegin, longBegin, latEnd, longEnd);
        postEvent(new InitiateSearchEvent(request, enumSearchCallback));
    }

    /**
     * Returns hotspot information, based on below parameters
     *
     * @param radius             radius
     * @param limit              limit
     * @param siteType           siteType
     * @param mediaType          mediaType
     * @param enumSearchCallback callback
     */

    @Override
    public void performNearbyOnlineQuery(int radius, int limit, EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback enumSearchCallback) {

        // The request is queued before the location request is posted, so onRequestLocationEvent
        // finds it in the list.
        NearbyOnlineRequest request = createNearbyHotspotRequest(radius, limit > 5000 ? 5000 : limit, siteType, mediaType);

        synchronized (mSyncLock) {
            mRequestList.add(new HotspotRequestWrapper(request, enumSearchCallback));
        }

        requestLocation();
    }

    /**
     * perform Nearby Query by latitude and longitude
     *
     * @param latitude           latitude
     * @param longitude          longitude
     * @param radius             radius
     * @param limit              limit
     * @param siteType           siteType
     * @param mediaType          mediaType
     * @param enumSearchCallback callback
     */
    @Override
    public void performNearbyQueryByLocation(double latitude, double longitude, int radius, int limit, EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback enumSearchCallback) {

        //Radius is fixed at 30, the radius parameter is not used
        NearbyOnlineRequest request = createNearbyHotspotRequest(30, limit > 5000 ? 5000 : limit, siteType, mediaType);

        //Add into pending list
        synchronized (mSyncLock) {
            // Queued before the synthetic location event is posted, so onLocationUpdateEvent sends
            // it. Any other pending requests are also served with this location.
            mRequestList.add(new HotspotRequestWrapper(request, enumSearchCallback));
        }

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        postEvent(new LocationUpdateEvent(location));

    }

    @Override
    public void performOfflineQueryByLocation(double lat, double lng, int radius, int limit, EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback callback) {
        // The offline path applies no radius or limit clamping.
        OfflineNearbyRequest request = new OfflineNearbyRequest(lat, lng, radius, mediaType, siteType, limit);
        postEvent(new InitiateOfflineSearch(request, callback));
    }

    /**
     * To search offline db entries by name
     *
     * @param searchName search name
     * @param callback   callback
     */
    @Override
    public void searchOfflineDb(String searchName, ILSHotspotResponseCallback callback) {
        OfflineQueryRequest request = new OfflineQueryRequest(searchName);
        postEvent(new InitiateOfflineSearch(request, callback));
    }

    /**
     * To set companyId
     *
     * @param companyId Company Id
     */

    public void setCompanyId(String companyId) {
        this.mCompanyId = companyId;
    }

    /**
     * Set permission call back to obtain location, based on permission status, initiation of location request is based on.
     *
     * @param permissionRequestCallback permission request callback
     */
    public void setPermissionRequestCallback(ILSPermissionRequestCallback permissionRequestCallback) {
        this.mPermissionRequestCallback = permissionRequestCallback;

        //Check if permission is already available

        checkPermission(mContext, mPermissionRequestCallback);

    }

    /**
     * Methods assigns Default Hostname, Nearby Search EndPoint and Cluster Search Endpoint to fields.
     *
     * @param host                   Default Hostname
     * @param nearbySearchEndPoint   nearbySearchEndPoint
     * @param clusterSearchEndpoint  clusterSearchEndpoint
     */

    public void setUrlData(String host, String nearbySearchEndPoint, String clusterSearchEndpoint) {

        Log.i(TAG, String.format("Hotspot URL Info : Host = %s, Cluster endpoint = %s, Nearby Search endpoint = %s", host, clusterSearchEndpoint, nearbySearchEndPoint));

        this.mDefaultHSFHostname = host;
        this.mNearbySearchEndPoint = nearbySearchEndPoint;
        this.mClusterSearchEndPoint = clusterSearchEndpoint;
    }

    /**
     * Update Offline Location Name
     * @param offlineExistingLocation existing location name
     * @param offlineNewLocation      new location name
     */
    @Override
    public boolean updateOfflineLocationName(String offlineExistingLocation, String offlineNewLocation) {
        if (mDatabaseCreator.getDatabase() != null){
            mDatabaseCreator.getDatabase().LSOfflineLocationDao().updateLocationName(offlineExistingLocation, offlineNewLocation);
            return true;
        }
        return false;
    }

    /**
     * Fires, when a permission response is received
     */

    private class PermissionUpdateEvent extends AbstractEvent {

        private final boolean mIsPermissionGranted;

        PermissionUpdateEvent(boolean isPermissionGranted) {
            super("PermissionUpdateEvent");
            this.mIsPermissionGranted = isPermissionGranted;
        }
    }

    /**
     * Fires, if LOCATION NOT FOUND
     */

    private class LocationTimeoutEvent extends AbstractEvent {

        LocationTimeoutEvent() {
            super("LocationTimeoutEvent");
        }
    }

    /**
     * Fires, if LOCATION found
     */

    private class LocationUpdateEvent extends AbstractEvent {
        private final Location mLocation;

        LocationUpdateEvent(Location location) {
            super("LocationUpdateEvent");
            mLocation = location;
        }
    }


    /**
     * Fires, request the location, handled in onEvent
     */

    private class RequestLocationEvent extends AbstractEvent {
        RequestLocationEvent() {
            super("RequestLocationEvent");
        }
    }

    /**
     * Fires, Hotspot Finder Response callback and request, fired when location request already available for use
     */

    private class InitiateSearchEvent extends AbstractEvent {
        private final BaseHotspotRequest mBaseHotspotRequest;
        private final ILSHotspotResponseCallback mResponseCallback;

        InitiateSearchEvent(BaseHotspotRequest request, ILSHotspotResponseCallback responseCallback) {
            super("InitiateSearchEvent");
            mBaseHotspotRequest = request;
            mResponseCallback = responseCallback;
        }
    }

    /**
     * Fires, LS Offline Download Callback, which indicates Latitude and Longitude request
     */
    private class InitiateDownloadEvent extends AbstractEvent {

        private final ILSOfflineDownloadCallback mCallback;
        private final double mSouthWestLat, mSouthWestLong, mNorthEastLat, mNorthEastLong;
        private final String mKey;

        InitiateDownloadEvent(double neLat, double neLong, double swLat, double swLong, String key, ILSOfflineDownloadCallback callback) {
            super("InitiateDownloadEvent");

            mNorthEastLat = neLat;
            mNorthEastLong = neLong;

            mSouthWestLat = swLat;
            mSouthWestLong = swLong;

            mKey = key;
            mCallback = callback;
        }
    }

    /**
     * Pairs a pending hotspot request with its response callback
     */

    private class HotspotRequestWrapper {
        private final BaseHotspotRequest mBaseHotspotRequest;
        private final ILSHotspotResponseCallback mResponseCallback;

        private HotspotRequestWrapper(BaseHotspotRequest baseHotspotRequest, ILSHotspotResponseCallback responseCallback) {
            mBaseHotspotRequest = baseHotspotRequest;
            mResponseCallback = responseCallback;
        }
    }

    /**
     * Fires, perform offline search
     */
    private class InitiateOfflineSearch extends AbstractEvent{
        private final OfflineRequest mOfflineRequest;
        private final ILSHotspotResponseCallback mCallback;

        InitiateOfflineSearch(OfflineRequest request, ILSHotspotResponseCallback callback) {
            super("InitiateOfflineSearch");
            mOfflineRequest = request;
            mCallback = callback;
        }

    }

}
