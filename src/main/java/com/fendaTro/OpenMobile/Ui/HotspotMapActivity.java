/*
 * Shows hotspot search results as markers on a Google Map and reruns the search when the filter,
 * the keyword or address, or the viewed area changes. onCreate reads a start point and an optional
 * selected record from the intent. loadHotspots then fills hotspotRecords from the running search
 * or from the static HotspotDataStore list, draws the markers and moves the camera. Camera changes
 * keep latitude, longitude, currentZoom and searchRadius current, and show the refresh button once
 * the view moves away from the last search's origin or zoom. Dialog callbacks go through
 * searchByLocation to a direct search, current-location detection or geocoding, and all of these
 * share one handler.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.CurrentLocationDetector;
import com.fendaTro.OpenMobile.hotspot.GeocodingTask;
import com.fendaTro.OpenMobile.hotspot.HotspotDataStore;
import com.fendaTro.OpenMobile.hotspot.HotspotInfoWindowAdapter;
import com.fendaTro.OpenMobile.hotspot.HotspotRecord;
import com.fendaTro.OpenMobile.hotspot.HotspotSearchTask;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils;
import com.fendaTro.OpenMobile.hotspot.LastLocationStrings;
import com.fendaTro.OpenMobile.hotspot.OMHotspotSearchTriggeredEvent;
import com.sollevel.data.HotspotFinderSettings;
import com.sollevel.events.EventBus;
import com.sollevel.util.AppLog;
import com.sollevel.util.EncUtil;
import com.sollevel.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * loadHotspots registers this activity with the map as its info window, camera and my-location
 * listener, and it also receives the results of the filter and keyword dialogs.
 */
public class HotspotMapActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener, FilterFragmentListener,
        KeywordFragmentListener {
    private static final String CLASS_TAG = "OM.HotspotMapActivity";
    private final static String SAVED_KEYWORD = "keyword";
    private final static String SAVED_ADDRESS = "address";
    private final static String SEARCH_MODE_FILTER = "refresh_filter";

    /**
     * Zoom for the fallback camera when the hotspot bounds cannot be fitted, and the starting
     * value of currentZoom.
     */
    private final float defaultZoom = 13;
    private Context appContext;
    Context activityContext;
    private LinearLayout searchBar;
    private EditText cityEditText;
    private Button filterButton;
    Button refreshButton;
    
    GoogleMap map = null;

    /**
     * Center of the last search, parsed from latitude and longitude in search(); onCameraChange
     * measures how far the camera has moved from it.
     */
    private double originLatitude;
    private double originLongitude;
    /**
     * Zoom at the last search; any difference from currentZoom makes onCameraChange show the
     * refresh button.
     */
    private float lastSearchZoom;
    /**
     * Get hotspot map center and mark the location from Hotspot list
     */
    String latitude = null;
    String longitude = null;
    /**
     * Record passed in the intent; its coordinates replace the intent's latitude and longitude,
     * and addMarkers draws a blue marker for it when the other markers' bounds do not contain it.
     * It is cleared before leaving for the list or detail screens.
     */
    HotspotRecord selectedRecord;
    /**
     * Search radius.
     */
    private float searchRadius;

    GeocodingTask geocodingTask = null;
    /**
     * False before Gingerbread or when Geocoder.isPresent() returns false; onCreate then removes
     * the city field and hides the filter button.
     */
    private boolean geocoderAvailable = false;

    // The key is POP_ID, value is HotspotRecord
    private Map<String, HotspotRecord> hotspotRecords = new LinkedHashMap<String, HotspotRecord>();
    /**
     * Current search; loadHotspots prefers its list over the stored one, and saveHotspotList
     * copies its list into HotspotDataStore.
     */
    HotspotSearchTask hotspotSearch;
    /**
     * The value "refresh" makes loadHotspots keep the user's zoom and only add markers; any other
     * value, such as "refresh_filter", fits the camera to the results. onResume resets it to
     * empty.
     */
    String searchMode = "";
    /**
     * Used in refresh
     */
    private float currentZoom = defaultZoom; // map Zoom level
    /**
     * Map size in pixels from computeMapSize, used as the viewport when fitting the camera to the
     * marker bounds.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Read from settings on create and before each search; this map from site type to enabled flag
     * is passed only to the non-refresh search.
     */
    private Map<String, Boolean> siteTypeFilter = null; // hotspot filter type
    private boolean offlineDataOn ; // hotspot offline data

    /**
     * Search term sent to the non-refresh search and joined with address for the search field
     * text.
     */
    String keyword = null;

    /**
     *  Current Location related.
     */
    CurrentLocationDetector currentLocationDetector = null;

    /**
     * Location text that picks the path in searchByLocation: null searches around the map center,
     * the near_default text or a blank string detects the current location, and any other text is
     * geocoded.
     */
    String address;

    // Handler for retrieving hot spot list from Hotspot backend search
    Handler handler = new SearchHandler(this);

    /**
     * Click listeners are built once with this activity and attached in onCreate to the filter
     * button, the refresh button and the city field.
     */
    private android.view.View.OnClickListener filterClickListener = new FilterClickListener2(this);

    private android.view.View.OnClickListener refreshClickListener = new RefreshClickListener(this);

    private android.view.View.OnClickListener cityClickListener = new CityClickListener(this);

    /**
     * Adds a marker for each hotspot (at most about 50) and returns the bounds that contain them.
     */
    private LatLngBounds.Builder addMarkers(GoogleMap map) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng latLngGlobal;
        // The map is cleared first, so each call redraws every marker from hotspotRecords in
        // insertion order.
        map.clear();
        int limit = 0;
        for (HotspotRecord record : hotspotRecords.values()) {
            LatLng latLng = new LatLng(record.getmLatitude(), record.getmLongitude());
            // add marker
            // if it is origin point , mark it as blue.
            if (record.getmLatitude() == Double.parseDouble(latitude)
                    && record.getmLongitude() == Double.parseDouble(longitude)) {
                // When latitude came from String.valueOf of a double, as onCreate and
                // onCameraChange set it, it parses back to the same value, so the record at that
                // point matches exactly and gets hue 240. latitude and longitude must be non-null
                // whenever records exist, or the parsing throws. The snippet carries the POP ID,
                // which onInfoWindowClick uses as the key.
                map.addMarker(new MarkerOptions().position(latLng).title(record.getmMapSearchName())
                        .snippet(record.getmPopID()).icon(BitmapDescriptorFactory.defaultMarker(240F)));
            } else {
                map.addMarker(new MarkerOptions().position(latLng).title(record.getmMapSearchName())
                        .snippet(record.getmPopID()));
            }
            bounds.include(latLng);
            // The count is checked after the marker is added, so the loop stops after the 51st
            // record; limit stays 0 only when hotspotRecords is empty.
            if (++limit > 50) {
                break;
            }
        }
        // When the selected point already lies inside the bounds, no extra marker is added for it.
        if (selectedRecord != null) {
            latLngGlobal = new LatLng(selectedRecord.getmLatitude(), selectedRecord.getmLongitude());
            LatLngBounds.Builder globalBounds = bounds;
            // With no records the builder has no points, so the selected point is included and
            // marked directly without building the bounds.
            if (limit == 0 || !globalBounds.build().contains(latLngGlobal)) {
                bounds.include(latLngGlobal);
                map.addMarker(new MarkerOptions().position(latLngGlobal)
                        .title(selectedRecord.getmMapSearchName()).snippet(selectedRecord.getmPopID())
                        .icon(BitmapDescriptorFactory.defaultMarker(240F)));
            }
        }
        return bounds;
    }

    /**
     * Rebuilds hotspotRecords, redraws the map and registers this activity as the map's listener
     * each time it runs. It is called from onCreate only after map has been checked for null, and
     * it needs that map.
     */
    final void loadHotspots() {
        hotspotRecords.clear();
        updateSearchText();

        // User may changes the activity before hotspot search completed
        if (hotspotSearch != null && hotspotSearch.getHotspotList() != null) {
            // The live search's list comes first, then the list that saveHotspotList put into
            // HotspotDataStore, so a recreated activity can redraw without searching again.
            for (int i = 0; i < hotspotSearch.getHotspotList().size(); i++) {
                HotspotRecord record = (HotspotRecord) hotspotSearch.getHotspotList().get(i);
                // The records are keyed by POP ID, so duplicate IDs leave one entry holding the
                // last record with that ID.
                hotspotRecords.put(record.getmPopID(), record);
            }
        } else if (HotspotDataStore.mHotspotList != null) {
            for (int i = 0; i < HotspotDataStore.mHotspotList.size(); i++) {
                HotspotRecord record = HotspotDataStore.mHotspotList.get(i);
                hotspotRecords.put(record.getmPopID(), record);
            }
        } else {
            AppLog.e(CLASS_TAG, "Both mHotspotSearchListingHandler and HotspotDataStore.mHotspotList are null!");
        }

        // For example, searchByLocation sets "refresh_filter", which does not equal "refresh", so
        // filter and keyword searches take this bounds-fitting path.
        if (!searchMode.equalsIgnoreCase("refresh")) {
            LatLngBounds.Builder boundsBuilder = addMarkers(map);
        	
            computeMapSize();
            CameraUpdate cu = null;
            try
            {
               // The bounds get 20 pixels of padding. build() throws when no point was included,
               // that is when there are no records and no selected record; that case and any other
               // exception fall back to centering on latitude and longitude at defaultZoom.
               cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapWidth, mapHeight, 20);
               map.animateCamera(cu);
            }
            catch(Exception ex)
            {
               ex.printStackTrace();
               
               try 
               {
                  // Null or unparsable coordinates show the map_failed toast and finish the
                  // activity.
                  cu = CameraUpdateFactory.newLatLng(new LatLng(Float.parseFloat(latitude),Float.parseFloat(longitude)));
               }
               catch (NumberFormatException e) 
               {
                  e.printStackTrace();
                  AppLog.e(CLASS_TAG, "NumberFormatException: Message = " + e.getMessage());
                  new ToastMaker().makeText(activityContext, getResources().getString(R.string.map_failed),
                        Toast.LENGTH_SHORT).show();
                  finish();
               }
               catch (NullPointerException e) 
               {
                  e.printStackTrace();
                  AppLog.e(CLASS_TAG, "NullPointerException: Message = " + e.getMessage());
                  new ToastMaker().makeText(activityContext, getResources().getString(R.string.map_failed),
                        Toast.LENGTH_SHORT).show();
                  finish();
               }
               

               // The move and the zoom are separate updates: the camera jumps to the point first
               // and then animates to defaultZoom.
               CameraUpdate zoom = CameraUpdateFactory.zoomTo(defaultZoom);
               
               try 
               {
                  map.moveCamera(cu);
               }
               catch (NullPointerException e) 
               {
                  e.printStackTrace();
                  AppLog.e(CLASS_TAG, "cameraUpdate NullPointerException: Message = " + e.getMessage());
                  new ToastMaker().makeText(activityContext, getResources().getString(R.string.map_failed),
                        Toast.LENGTH_SHORT).show();
                  finish();
               }
        	    
               map.animateCamera(zoom);
            }

        } else {
            // The refresh path keeps currentZoom from onCameraChange and adds every record without
            // the cap, the origin colouring or the map.clear() that addMarkers applies.
            CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(Float.parseFloat(latitude),
                    Float.parseFloat(longitude)));

            CameraUpdate zoom = CameraUpdateFactory.zoomTo(currentZoom);
            map.moveCamera(cu);
            map.animateCamera(zoom);
            for (HotspotRecord record : hotspotRecords.values()) {
                LatLng latLng = new LatLng(record.getmLatitude(), record.getmLongitude());
                map.addMarker(new MarkerOptions().position(latLng).title(record.getmMapSearchName())
                        .snippet(record.getmPopID()));
            }
        }

        // The adapter gets the same hotspotRecords map that was just loaded, and the listeners are
        // registered again on every load.
        map.setInfoWindowAdapter(new HotspotInfoWindowAdapter(getLayoutInflater(), hotspotRecords));
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraChangeListener(this);
        map.setMyLocationEnabled(true);
        map.setOnMyLocationChangeListener(this);

    }

    /**
     * Hotspot search.
     * 
     * @param mode
     *            the search mode
     */
    private void search(String mode)
    {
        // Without a center there is nothing to search around, so the method returns without
        // starting a search.
        if(latitude == null || longitude == null)
        {
            return;
        }
        // This snapshot of origin and zoom lets onCameraChange decide when to show the refresh
        // button.
        originLatitude = Double.parseDouble(latitude);
        originLongitude = Double.parseDouble(longitude);
        lastSearchZoom = currentZoom;

        siteTypeFilter = HotspotFinderSettings.getInstance(appContext).getHSFSiteTypeFilter();
        if (mode.equalsIgnoreCase("refresh")) 
        {
            // The refresh search uses the searchRadius that onCameraChange derived from the
            // visible region (0 until the first camera change), and it takes no siteTypeFilter or
            // keyword; this activity is passed as both of its first two arguments.
            hotspotSearch = new RefreshHotspotSearch(this, this, handler, latitude, longitude, searchRadius, 100, 1, mode);
            hotspotSearch.search();
        } 
        else 
        {
            // Other modes pass the fixed values 20 and 50, together with the filter map and the
            // keyword.
            hotspotSearch = new HotspotSearchTask(this, handler, latitude, longitude, 20, 50, mode,
                    siteTypeFilter, keyword);
            hotspotSearch.search();
        }
    }

    /**
     * A filter counts as active when any site type maps to false, meaning it is switched off; a
     * null map, or one where every value is true, gives false. For example, {A=true, B=false}
     * returns true at key B.
     */
    private boolean hasActiveFilter(Map<String, Boolean> siteTypeFilter) {
        boolean hasActiveFilter = false;
        if (siteTypeFilter != null) {
            for (String key : siteTypeFilter.keySet()) {
                hasActiveFilter = !siteTypeFilter.get(key);
                if (hasActiveFilter)
                    break;
            }
            return hasActiveFilter;
        }
        return hasActiveFilter;
    }

    /**
     * Computes the map size from the screen size minus the action bar and footer.
     */
    private void computeMapSize() {
        // Example: an hdpi screen has density 1.5 and densityDpi DENSITY_HIGH, so actionBarHeight
        // = (int)(50*1.5+0.5) = 75 and mapFooter = 38. On a 480x800 display this gives mapWidth
        // 480 and mapHeight 800-75-38 = 687. The footer values are subtracted as given, without
        // scaling by density.
        final float scale = getResources().getDisplayMetrics().density;
        int actionBarHeight = (int) (50 * scale + 0.5f); // 50DP
        int mapFooter = 0;
        // Densities other than low and high, including xhdpi, fall through to the default of 25.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                mapFooter = 38;// dp
                break;
            case DisplayMetrics.DENSITY_LOW:
                mapFooter = 19;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            default:
                mapFooter = 25;
                break;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        mapWidth = screenWidth;
        mapHeight = screenHeight - actionBarHeight - mapFooter;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle inSavedInstance) {

        super.onCreate(inSavedInstance);
        appContext = getApplicationContext();
        activityContext = this;
        setTitle(getString(R.string.option_hotspot_finder));
        siteTypeFilter = HotspotFinderSettings.getInstance(appContext).getHSFSiteTypeFilter();
        // Without Google Play services the method returns before setContentView, leaving the views
        // and the map null; updateSearchText and saveHotspotList check for null, so they do
        // nothing in this state.
        if (!HotspotUtils.isGooglePlayServicesAvailable(activityContext)) {
            return;
        }

        geocoderAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? Geocoder.isPresent() : false;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            latitude = bundle.getString("latitude");
            longitude = bundle.getString("longitude");
            keyword = bundle.getString(SAVED_KEYWORD);
            address = bundle.getString(SAVED_ADDRESS);
        }

        // A record in the intent overrides the latitude and longitude extras, so the search
        // centers on that hotspot.
        selectedRecord = getIntent().getParcelableExtra("hotspot_record");
        if(selectedRecord != null)
        {
           latitude = String.valueOf(selectedRecord.getmLatitude());
           longitude = String.valueOf(selectedRecord.getmLongitude());
        }
        setContentView(R.layout.hotspot_map);
        searchBar = (LinearLayout) findViewById(R.id.search_bar_id);
        cityEditText = (EditText) findViewById(R.id.city_edittext_id);
        filterButton = (Button) findViewById(R.id.filter_button_id);

        // The city field is taken out of the bar, and the filter button is made INVISIBLE rather
        // than GONE, so it still takes up its space.
        if (!geocoderAvailable) {
            searchBar.removeView(cityEditText);
            filterButton.setVisibility(View.INVISIBLE);
        }

        if (cityEditText.getVisibility() == View.VISIBLE && address != null) {
            cityEditText.setText(address);
        }

        filterButton.setOnClickListener(filterClickListener);
        updateFilterIcon();

        refreshButton = (Button) findViewById(R.id.refresh_button_id);
        refreshButton.setOnClickListener(refreshClickListener);
        // The button stays hidden until onCameraChange sees the view move away from the last
        // search.
        refreshButton.setVisibility(View.GONE);

        // Long-press is turned off, so the field only reacts to taps through cityClickListener.
        cityEditText.setLongClickable(false);
        cityEditText.setOnClickListener(cityClickListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = mapFragment.getMap();

        // A null map ends the activity before loadHotspots, which needs the map.
        if (map == null) {
            AppLog.e(CLASS_TAG,"Cannot instance a map, finish the activity!");
            finish();
            return;
        }
        loadHotspots();
    }

    @Override
    protected void onDestroy() {
        // Saves the list as onPause and onStop do, so the last search's results survive the
        // activity being destroyed.
        saveHotspotList();
        super.onDestroy();
    }

    /**
     * If the hotspot filter is changed, the map is re-search hotspot based on
     * the current map center.
     */
    @Override
    public void onFinishFilterFragmentDialog() {
        /*
         * offline hotspot is selected?
         */
        offlineDataOn = HotspotFinderSettings.getInstance(appContext).isHotspotOfflineDataOn();
        // With offline data on, no map search runs. The list activity starts with the current
        // center, keyword and address, and FLAG_ACTIVITY_CLEAR_TOP reuses a list activity already
        // in the task and finishes the activities above it.
        if(offlineDataOn)
        {
            if(selectedRecord != null)
            {
                selectedRecord = null;
            }
            Intent intent = new Intent(appContext, HotspotListActivity.class);
            intent.putExtra("latitude", latitude);// send latitude
            intent.putExtra("longitude", longitude);// send longitude
            intent.putExtra(SAVED_KEYWORD, keyword);
            intent.putExtra(SAVED_ADDRESS, address);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            // Dialog results can arrive while the activity is finishing; no search is started
            // then.
            if(!((Activity) activityContext).isFinishing())
            {
                updateFilterIcon();
                searchByLocation();
            }
        }
    }

    /**
     * When keyword search start, map is reloading and re-search hotspot with
     * new keyword.
     */
    @Override
    public void onFinishKeywordFragmentDialog(String keyword, String address) {
        // The address goes through EncUtil.addEncDelimiter before logging, as the coordinates do
        // in the other log calls.
        AppLog.i(1, CLASS_TAG, new Object[] { "keyword: " + keyword + ", location: " + EncUtil.addEncDelimiter(address) });
        this.keyword = keyword;
        this.address = address;
        updateSearchText();
        // Broadcast that a hotspot search was triggered.
        try
        {
           // A failure to build or broadcast the event is only logged, so the search below still
           // runs.
           OMHotspotSearchTriggeredEvent event = new OMHotspotSearchTriggeredEvent(this.address, this.latitude, this.longitude, HotspotUtils.isOnlineMode());
           EventBus.getInstance().broadcast(event);
        }
        catch(Exception ex)
        {
           AppLog.e(CLASS_TAG, ex.getMessage());
        }
        updateFilterIcon();
        searchByLocation();
    }

    /**
     * Create a detail activity for the selected hotspot.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if(selectedRecord != null )
            selectedRecord = null;
        // The snippet set when drawing markers holds the POP ID, the key of hotspotRecords. A
        // marker whose record is not in the map, such as a selected record outside the current
        // results, only logs a message.
        HotspotRecord record = hotspotRecords.get(marker.getSnippet());
        if (record != null) {
            // Pass the last known location along with the record
            LastLocationStrings lastLocation = HotspotUtils.getLastLocationStrings();
            Intent intent = new Intent(appContext, HotspotDetailActivity.class);
            intent.putExtra("hotspot_record", record);// send hotspot record
            intent.putExtra("latitude", lastLocation.getLat());// send latitude
            intent.putExtra("longitude", lastLocation.getLng());// send longitude
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            AppLog.i(CLASS_TAG, "Hotspot Record not found");
        }
    }

    @Override
    protected void onList() {

        AppLog.d(CLASS_TAG, "Inside onList()");
        // Clearing the selection before leaving means later redraws in this instance no longer add
        // its blue marker.
        if(selectedRecord != null)
        {
            selectedRecord = null;
        }
        Intent intent = new Intent(appContext, HotspotListActivity.class);
        intent.putExtra("latitude", latitude);// send latitude
        intent.putExtra("longitude", longitude);// send longitude
        intent.putExtra(SAVED_KEYWORD, keyword);
        intent.putExtra(SAVED_ADDRESS, address);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        AppLog.d(1, CLASS_TAG, new Object[] { String.format(
                "onCameraChange lat: %s, lon: %s, zoom: %f, tilt: %f",
                EncUtil.addEncDelimiter(String.valueOf(position.target.latitude)),
                EncUtil.addEncDelimiter(String.valueOf(position.target.longitude)), position.zoom, position.tilt) });
        // The center strings are updated on every camera move, so later searches, list screens and
        // the offline switch use the area the user is looking at.
        latitude = String.valueOf(position.target.latitude);
        longitude = String.valueOf(position.target.longitude);
        currentZoom = position.zoom;

        // Calculate search distance
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        // searchRadius is the HotspotUtils.calDistance result from the camera target to the point
        // visibleRegion.c, and only the refresh search uses it.
        searchRadius = (float) HotspotUtils.calDistance(position.target.latitude, position.target.longitude,
                visibleRegion.c.latitude, visibleRegion.c.longitude);
        // Show the refresh button when the zoom or the center moved since the last search
        if (lastSearchZoom != currentZoom) {
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            // When the zoom matches the last search, the button appears once the center is at
            // least 0.3 away from the origin, in calDistance's units. Nothing in this method hides
            // the button again.
            double distance = HotspotUtils.calDistance(position.target.latitude, position.target.longitude,
                    originLatitude, originLongitude);
            if (distance >= 0.3) {
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // This only logs the new position; the map's own my-location layer is turned on in
        // loadHotspots.
        AppLog.d(1, CLASS_TAG, new Object[] { String.format("%s: %s : %s", "onMyLocationChange",
                EncUtil.addEncDelimiter(String.valueOf(location.getLatitude())),
                EncUtil.addEncDelimiter(String.valueOf(location.getLongitude()))) });
    }

    /**
     * Stops current location detection and saves the hotspot list when onPause.
     */
    @Override
    protected void onPause()
    {
        AppLog.d(CLASS_TAG,"onPause()");
        // The progress bar is dismissed and the updates and listener are removed whether or not
        // the dialog was showing, since the check below only logs. The detector object is kept and
        // detectCurrentLocation reuses it.
        if(currentLocationDetector != null)
        {
           AppLog.d(CLASS_TAG,"mHotspotDetectCurrentLocation != null");
           if (currentLocationDetector.isCurrentLocationProgressDialogON()) {
              AppLog.d(CLASS_TAG,"CurrentLocation Progress Dialog is currently running. Cancelling it");
           }

           currentLocationDetector.dismissDetectingGPSProgressBar();
           currentLocationDetector.stopListeningToLocationUpdates();
           currentLocationDetector.unRegisterLocationListener();
        }
        saveHotspotList();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clearing searchMode makes the next loadHotspots fit the camera to the results instead of
        // keeping the current zoom.
        searchMode = "";
        updateSearchText();
        show(MENU_LIST);
    }

    private void saveHotspotList()
    {
        // Nothing is saved before the first search. Because onPause, onStop and onDestroy all call
        // this, it can copy the list and call activityClosed several times for one search.
        if (hotspotSearch != null) 
        {
            HotspotDataStore.mHotspotList = hotspotSearch.getHotspotList();
            hotspotSearch.activityClosed();
        }
    }

    /**
     * Open keyword dialog.
     */
    final void showKeywordDialog()
    {
        android.support.v4.app.FragmentManager fm = this.getSupportFragmentManager();
        // The current address fills in the dialog; this activity, as a KeywordFragmentListener,
        // receives the keyword and address in onFinishKeywordFragmentDialog.
        KeywordDialogFragment dialog = KeywordDialogFragment.newInstance(address, true);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
        dialog.show(fm, "keyword edit");
    }

    /**
     * Open filter dialog.
     */
    final void showFilterDialog()
    {
        android.support.v4.app.FragmentManager fm = this.getSupportFragmentManager();
        FilterDialogFragment dialog = new FilterDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
        dialog.show(fm, "filter edit");
    }

    /**
     * Search hotspot in current location.
     */
    private void searchByLocation() {
        // A null address searches around the current map center in "refresh_filter" mode.
        if (address == null) {
            searchMode = SEARCH_MODE_FILTER;
            search(searchMode);
        } else if ((address.equalsIgnoreCase(getResources().getString(R.string.near_default))
                || address.trim().length() == 0)) {
                // The near_default text or a blank address means the user's own position.
                detectCurrentLocation();
        } else {
            // Any other text is geocoded; the task gets the same handler as the searches and the
            // location detector.
            geocodingTask = new GeocodingTask(activityContext, handler, address);
            geocodingTask.GeocodingLoction();
        }
    }

    /**
     * Start detect current location.
     */
    private void detectCurrentLocation() {
        // Created once and reused; onPause stops it without discarding it.
        if (currentLocationDetector == null) {
            AppLog.d(CLASS_TAG, new Object[] { "create a new mHotspotDetectCurrentLocation" });
            currentLocationDetector = new CurrentLocationDetector(this, handler);
        }
        currentLocationDetector.detectCurrentLocation();
    }

    final void updateSearchText()
    {
        // Does nothing before the layout is set or while the field is hidden. Example: keyword
        // "cafe" with address "Lyon" gives "cafe@Lyon", a keyword alone gives "cafe", and both
        // empty clears the field.
        if (cityEditText != null && cityEditText.getVisibility() == View.VISIBLE) {
            boolean isKeywordNullOrEmpty = StringUtil.isNullOrEmpty(keyword);
            boolean isAddressNullOrEmpty = StringUtil.isNullOrEmpty(address);

            if (isKeywordNullOrEmpty == false && isAddressNullOrEmpty == false)
            {
                cityEditText.setText((keyword + "@" + address));
            }
            else if (isKeywordNullOrEmpty == true && isAddressNullOrEmpty == false)
            {
                cityEditText.setText(address);
            }
            else if (isKeywordNullOrEmpty == false && isAddressNullOrEmpty == true)
            {
                cityEditText.setText(keyword);
            }
            else
            {
                cityEditText.setText("");
            }
        }
    }

    /**
     * Update Filter icon based on filter status
     */
    private void updateFilterIcon()
    {
        // The filter is read fresh from settings rather than from the siteTypeFilter field, so the
        // icon matches the latest saved choice.
        boolean hasFilter = hasActiveFilter(HotspotFinderSettings.getInstance(appContext).getHSFSiteTypeFilter());
        if (hasFilter)
        {
            filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapfilter_icon_on));
        }
        else
        {
            filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapfilter_icon_off));
        }
    }

    @Override
    protected void onStop() 
    {
       // Saves the list here too, so the results are stored even if the activity stops without a
       // later onDestroy.
       saveHotspotList();
       super.onStop();
    }
}
