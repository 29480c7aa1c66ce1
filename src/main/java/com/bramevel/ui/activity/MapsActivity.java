/*
 * Runs a nearby-hotspot search whenever the screen resumes or connectivity changes. It uses the
 * online finder query when connected and the offline query otherwise, around the finder's last fix
 * or else the system's last known location. Results come back through a callback that moves to the
 * UI thread. There showResult drops failures, shows a no-record text for an empty answer, or fills
 * the list fragment and remembers the search location. Tapping a listed hotspot opens a directions
 * URL built from that remembered location.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.ui.R;
import com.bramevel.ui.adapter.RecyclerViewAdapter;
import com.bramevel.ui.fragments.UpperFragment;
import com.bramevel.util.Log;

/**
 * The hotspot finder screen: searches the hotspots near the device's last location, online when
 * connected and in the saved offline areas otherwise, and lists them. The map itself is drawn by
 * Google Maps, which is the host's part.
 */
public class MapsActivity extends BaseActivity implements RecyclerViewAdapter.ILocationInfoHandler {
    private static final String TAG = "MapsActivity";
    /**
     * Both constants go unchanged to the online and the offline query, so changing one affects
     * both searches.
     */
    private static final int SEARCH_RADIUS = 50;
    private static final int MAX_RECORDS = 50;

    private UpperFragment listFragment;
    /** The location the listed hotspots were searched around. */
    private Location listLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);
        setHomeAsUp(true);
        setTitleColor();
        // The fragment reports taps to this activity's onShowLocationInformation. commitNow
        // attaches it at once, before onResume's search can use it.
        listFragment = new UpperFragment();
        listFragment.setContext(this);
        listFragment.setGetDirectionListener(this);
        getFragmentManager().beginTransaction().replace(R.id.hotspot_list_container, listFragment).commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection state is read once, so the report flush and the choice of search agree.
        boolean connected = isConnected();
        if (connected) {
            // Hotspot reports made while offline wait on disk until a connection comes.
            new HotspotReportHelper(this).checkOfflineSavedFeedBack();
        }
        searchNearby(connected);
    }

    /** Whether the device has a connection, so that the online search can run. */
    protected boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as disconnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Searches again, online or offline, when the connection comes or goes. */
    protected void onConnectivityChanged(boolean connected) {
        searchNearby(connected);
    }

    private void searchNearby(boolean online) {
        final Location location = getLastLocation();
        // Without any location the search is skipped and the list keeps its current content.
        if (location == null) {
            Log.i(TAG, "no location yet: no hotspot search");
            return;
        }
        ILSHotspotResponseCallback callback = new ILSHotspotResponseCallback() {
            @Override
            public void onHotspotResponse(final EnumSearchStatus status, final LSHotspotResponse response, int errorCode) {
                // The fragment is only touched on the UI thread. The location captured above, not
                // a later fix, goes with the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(status, response, location);
                    }
                });
            }
        };
        if (online) {
            LSCore.getHotspotFinder().performNearbyQueryByLocation(location.getLatitude(), location.getLongitude(),
                    SEARCH_RADIUS, MAX_RECORDS, null, null, callback);
        } else {
            // The network-error text is set before the offline query runs; a later empty answer
            // replaces it with the no-record text.
            listFragment.setOfflineMsg(getString(R.string.ls_network_error_message));
            LSCore.getHotspotFinder().performOfflineQueryByLocation(location.getLatitude(), location.getLongitude(),
                    SEARCH_RADIUS, MAX_RECORDS, null, null, callback);
        }
    }

    /** The finder's last fix, else the system's last known one. */
    private Location getLastLocation() {
        Location location = LSCore.getLocationHelper().getLastLocation();
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The system fallback runs only when the finder has no fix: the network provider first,
        // then GPS. Without location permission the SecurityException is logged and null is
        // returned.
        if (location == null && manager != null) {
            try {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (SecurityException e) {
                Log.i(TAG, "no location permission: " + e.getMessage());
            }
        }
        return location;
    }

    private void showResult(EnumSearchStatus status, LSHotspotResponse response, Location location) {
        // Any status other than the two successes is dropped without touching the list, and so is
        // any result that arrives while the screen is finishing.
        if (isFinishing() || (status != EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS
                && status != EnumSearchStatus.OFFLINE_SEARCH_SUCCESS)) {
            return;
        }
        // An empty or missing answer sets the size to zero but leaves listLocation at the last
        // filled list's location.
        if (response == null || response.getHotspots() == null || response.getHotspots().isEmpty()) {
            listFragment.setOfflineMsg(getString(R.string.ls_no_record));
            listFragment.updateSize(0);
            return;
        }
        // listLocation changes only together with a filled list, so directions start from where
        // the shown hotspots were searched.
        listLocation = location;
        listFragment.updateDataSet(response.getHotspots(), location);
        listFragment.updateSize(response.getHotspots().size());
    }

    /** A tapped hotspot opens the route to it from the location the list was searched around. */
    @Override
    public void onShowLocationInformation(LSHotspot hotspot) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HotspotUtils.getDirectionUrl(listLocation, hotspot))));
    }
}
