/*
 * Runs a hotspot finder screen that shows hotspots in a list, filtered by city, keyword and site
 * type. Searching works in two modes chosen by HotspotUtils.isOnlineMode(): online searches use
 * latitude and longitude, from location detection or geocoding of the typed address, while offline
 * searches look up a city name and search that city. Background helpers (HsfDataLoader,
 * HotspotSearchTask, CurrentLocationDetector, GeocodingTask, CitySearch) each get the shared
 * handler. Results move through the static HotspotDataStore.hotspotList, which releaseSearch fills
 * and startLocationDetection clears. Lifecycle callbacks stop location detection on pause and
 * decide on resume whether to restart it.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.CitySearch;
import com.fendaTro.OpenMobile.hotspot.CurrentLocationDetector;
import com.fendaTro.OpenMobile.hotspot.GeocodingTask;
import com.fendaTro.OpenMobile.hotspot.HotspotDataStore;
import com.fendaTro.OpenMobile.hotspot.HotspotSearchTask;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils;
import com.fendaTro.OpenMobile.hotspot.HsfDataLoader;
import com.sollevel.data.AppConfig;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.AppLog;
import com.sollevel.util.EncUtil;
import com.sollevel.util.StringUtil;

import java.util.Map;

public class HotspotListActivity extends BaseActivity implements FilterFragmentListener, KeywordFragmentListener
{
	private LinearLayout listContainer;
	private LinearLayout searchBar;
	private Button filterButton;
	private Button nearbyButton;
	private EditText cityEditText;
	/**
	 * Each refresh is drawn through the adapter's update(); on a fresh detection the adapter is
	 * updated right after HotspotDataStore.hotspotList is cleared.
	 */
	ListView hotspotListView; // the list to display hotspots
	ListView cityListView;
	private HotspotListAdapter adapter;
	HotspotSearchTask hotspotSearch;
	private HsfDataLoader hsfLoader;

	CurrentLocationDetector locationDetector = null;
	GeocodingTask geocodingTask = null;
	/**
	 * Set in onPause when a location-detection progress dialog was showing, so that onResume
	 * restarts detection once and then clears the flag.
	 */
	private boolean restartDetection = false;
	String latitude = null;
	String longitude = null;

	private TextView noGpsText;
	private ImageView satelliteIcon;
	private TextView noMapText;
	private ImageView worldMapIcon;

	/**
	 * When false, initViews removes the city EditText and the filter button from the search bar
	 * for the life of the activity.
	 */
	private boolean geocoderAvailable = false;
	private boolean isOnline = true;
	/**
	 * Holds the connectivity seen at the last onCreate or onPause; onResume compares it with the
	 * current state to spot a change while in the background.
	 */
	private boolean prevOnline;
	/**
	 * Stays true until the end of the first onResume, which keeps that first call from treating a
	 * connectivity change as a reason to restart detection.
	 */
	private boolean firstResume = true;
	String googleApiKey = null;

	CitySearch cityFinder = null;
	String[] cities;

	/**
	 * A null value means no offline city has been chosen yet; refreshSearch then runs a city
	 * lookup rather than a hotspot search.
	 */
	String city = null; // city name
	private Map<String, Boolean> siteTypeFilter = null;
	String keyword = null;
	String address = "";

	boolean playServicesAvailable = true;
	private boolean mapShown = false;
	Context appContext;
	Context activity;

	/**
	 * Passed to every background task created here, so all of them share this one handler.
	 */
	Handler handler = new HotspotHandler(this);

	private View.OnClickListener nearbyClickListener = new NearbyClickListener(this);
	private View.OnClickListener filterClickListener = new FilterClickListener(this);
	private View.OnClickListener cityEditClickListener = new CityEditClickListener(this);

	private AdapterView.OnItemClickListener hotspotItemClickListener = new HotspotItemClickListener(this);

	private AdapterView.OnItemClickListener cityItemClickListener = new CityItemClickListener(this);

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		appContext = getApplicationContext();
		activity = HotspotListActivity.this;

		setTitle(getString(R.string.option_hotspot_finder));

		// mGeocoderAvailable is used to decide if the city name filter is available in the hotspot
		// finder. if mGeocoderAvailable = false, the city name filter (which contains the filter button
		// and the EditText will be not shown) . check for Geocoder.isPresent is to be done only for
		// versions 9 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			geocoderAvailable = Geocoder.isPresent();
		else
			geocoderAvailable = false;
		
		AppLog.i("OM.HotspotListActivity", "mGeocoderAvailable is: " + geocoderAvailable);
			
		// Must run after geocoderAvailable is set, because initViews uses it to decide whether to
		// remove the city field and filter button; appContext is also needed first, for
		// updateFilterButton.
		initViews();

		playServicesAvailable = HotspotUtils.isGooglePlayServicesAvailable(HotspotListActivity.this);

		isOnline = HotspotUtils.checkInternetConnection(appContext);
		prevOnline = isOnline;

		if(isOnline)
		{
			googleApiKey = AppConfig.getInstance(appContext).getHSFGoogleAPIKey();
			// With an empty configured key the HSF data is loaded through HsfDataLoader, with its
			// progress dialog turned off.
			if (googleApiKey.length() == 0)
			{
				hsfLoader = new HsfDataLoader(HotspotListActivity.this, handler);
				hsfLoader.setShowProgressDialog(false);
				hsfLoader.search();
			}
		}

		Bundle b = this.getIntent().getExtras();
		if(b != null)
		{
			latitude = b.getString("latitude");
			longitude = b.getString("longitude");
			keyword = b.getString("keyword");
			address = b.getString("address");

			// Coordinates and search terms from the extras, as onMap puts them, are shown straight
			// away when online; offline, or with no extras, detection starts again.
			if(isOnline)
			{
				updateHotspotList();
			}
			else
			{
				startLocationDetection();
			}
		}
		else
		{
			startLocationDetection();
		}
	}

	/* called from onCreate */
	private void initViews()
	{
		setContentView(R.layout.hotspot_list);

		listContainer = (LinearLayout) findViewById(R.id.listview_parent);
		searchBar = (LinearLayout) findViewById(R.id.search_bar_id);
		filterButton = (Button) findViewById(R.id.filter_button_id);
		nearbyButton = (Button) findViewById(R.id.nearby_button_id);
		cityEditText = (EditText) findViewById(R.id.city_edittext_id);
		
		// The views are removed from the layout, not just hidden, so later setVisibility calls on
		// searchBar leave them out.
		if(!geocoderAvailable)
		{
			//remove the filter button and the city edit text from view right in the beginning if mGeocoderAvailable = false
			searchBar.removeView(cityEditText);
			searchBar.removeView(filterButton);
		}
		
		updateCityEditText();
		hotspotListView = (ListView) findViewById(R.id.list);
		adapter = new HotspotListAdapter(this, this);
		hotspotListView.setAdapter(adapter);
		cityListView = (ListView) findViewById(R.id.citylist);
		cityListView.setOnItemClickListener(cityItemClickListener);
				
		filterButton.setOnClickListener(filterClickListener);
		updateFilterButton();
		nearbyButton.setOnClickListener(nearbyClickListener);
		cityEditText.setLongClickable(false);
		cityEditText.setOnClickListener(cityEditClickListener);
		hotspotListView.setOnItemClickListener(hotspotItemClickListener);
		noGpsText = (TextView) findViewById(R.id.instruction_no_gps);
		satelliteIcon = (ImageView) findViewById(R.id.satellite);

		noMapText = (TextView) findViewById(R.id.instruction_no_map);
		worldMapIcon = (ImageView) findViewById(R.id.world_map);
	}

	/**
	 * offline flow: searches the offline HSF for the currently selected city
	 * 
	 * online flow: if mLatitude and mLongitude are not null, search online HSF
	 */
	private void searchHotspots(String city)
	{
		siteTypeFilter = UserPreferences.getInstance(appContext).getHSFSiteTypeFilter();

		// The city passed in goes to the task constructor, while the offline search below uses the
		// field this.city; refreshSearch passes null here.
		hotspotSearch = new HotspotSearchTask(this, handler, latitude, longitude, 20.0f, 100, city, siteTypeFilter, keyword);

		if (!isOnlineMode())
		{
			AppLog.d("OM.HotspotListActivity", "Search offline HSF");

			if (this.city != null)
				AppLog.d(1, "OM.HotspotListActivity", "Searched City = " + EncUtil.addEncDelimiter(this.city) + ", keyword = " + EncUtil.addEncDelimiter(keyword));
			else
				AppLog.d(1, "OM.HotspotListActivity", "Current location searching, keyword = " + EncUtil.addEncDelimiter(keyword));

			hotspotSearch.searchOfflineHotspot(this.city);
		}
		else if (latitude != null && longitude != null)
		{
			AppLog.d("OM.HotspotListActivity", "Search online HSF");
			hotspotSearch.search();
		}
	}

	/**
	 * Returns true as soon as any site type maps to false, meaning that type is excluded; e.g.
	 * {a=true, b=false} gives true, while an empty or null map gives false.
	 */
	private boolean hasFilterApplied(Map<String, Boolean> hsfFilterMap)
	{
		if (hsfFilterMap != null)
		{
			boolean anyFilterApplied = false;
			for (String key : hsfFilterMap.keySet())
			{
				if (hsfFilterMap.get(key).booleanValue() == false)
				{
					anyFilterApplied = true;
				}
				else
				{
					// Resetting to false here has no lasting effect, since the loop breaks on the
					// first false value.
					anyFilterApplied = false;
				}
				if (anyFilterApplied == true)
				{
					break;
				}
			}
			return anyFilterApplied;
		}
		return false;
	}

	/**
	 * Replaces the lists and the map and list menu entries with the no-GPS message and satellite
	 * icon.
	 */
	final void showNoGpsView()
	{
		hotspotListView.setVisibility(View.GONE);
		hideMenuItem(MENU_MAP);
		cityListView.setVisibility(View.GONE);
		hideMenuItem(MENU_LIST);

		listContainer.setBackgroundColor(getResources().getColor(R.color.no_gps_bg_color));
		noGpsText.setText(R.string.instruction_no_gps);
		noGpsText.setVisibility(View.VISIBLE);
		satelliteIcon.setVisibility(View.VISIBLE);

		noMapText.setVisibility(View.GONE);
		worldMapIcon.setVisibility(View.GONE);
	}

	/**
	 * Used offline in place of a map: the placeholder is shown and mapShown is set so that Back or
	 * the list menu item returns to the list.
	 */
	private void showNoMapView()
	{
		searchBar.setVisibility(View.GONE);
		hotspotListView.setVisibility(View.GONE);
		cityListView.setVisibility(View.GONE);
		hideMenuItem(MENU_MAP);
		show(MENU_LIST);

		listContainer.setBackgroundColor(getResources().getColor(R.color.no_gps_bg_color));
		noMapText.setText(R.string.instruction_no_map);
		noMapText.setVisibility(View.VISIBLE);
		worldMapIcon.setVisibility(View.VISIBLE);

		noGpsText.setVisibility(View.GONE);
		satelliteIcon.setVisibility(View.GONE);

		mapShown = true;
	}

	/** Make hotspot list and search bar visible */
	final void updateHotspotList()
	{
		AppLog.d("OM.HotspotListActivity", "updateHotspotList()");

		// Restores the list background, since the no-GPS and no-map views change the container
		// colour.
		listContainer.setBackgroundColor(getResources().getColor(R.color.hsf_bg_color));
		hotspotListView.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.VISIBLE);
		noMapText.setVisibility(View.GONE);
		worldMapIcon.setVisibility(View.GONE);
		hideMenuItem(MENU_LIST);

		if (isOnlineMode())
		{
			cityEditText.setHint(getResources().getString(R.string.city_search_hint));
		}
		else
		{
			cityEditText.setHint(getResources().getString(R.string.city_only_hint));
		}

		// Without Play Services the map entry stays hidden; otherwise the list entry is hidden and
		// the map entry shown, as the list is now in view.
		if(playServicesAvailable == false)
		{
			hideMenuItem(MENU_MAP);
			hideMenuItem(MENU_LIST);
		}
		else 
		{
			hideMenuItem(MENU_LIST);
			show(MENU_MAP);
		}
		adapter.update();

		hotspotListView.smoothScrollToPosition(0);
		hotspotListView.invalidateViews();
	}

	/**
	 * Refreshes the data but keeps the scroll position; onResume uses it when nothing needs to be
	 * searched again.
	 */
	final void updateHotspotListWithoutScroll()
	{
		AppLog.d("OM.HotspotListActivity", "updateHotspotListWithoutScroll()");

		adapter.update();
		hotspotListView.invalidateViews();
	}

	/** Initiate auto location detection */
	final void startLocationDetection()
	{
		// Clearing the shared list before updateHotspotList makes the adapter show an empty list
		// while the new location is found.
		if( HotspotDataStore.hotspotList != null )
			HotspotDataStore.hotspotList.clear(); // clear hotspot list before starting a new search
		updateHotspotList();

		// One detector is created and reused for later detections, since onPause only stops and
		// unregisters it.
		if (locationDetector == null)
		{
			AppLog.d("OM.HotspotListActivity", "create a new mHotspotDetectCurrentLocation");
			locationDetector = new CurrentLocationDetector(HotspotListActivity.this, handler);
		}
		locationDetector.detectCurrentLocation();
	}

	private boolean isOnlineMode()
	{		
		return HotspotUtils.isOnlineMode();
	}

	/**
	 * Copies the task's current results into HotspotDataStore so they stay after the task is told
	 * the activity closed; onPause, onStop and onDestroy all call it, so it may run more than
	 * once.
	 */
	private void releaseSearch()
	{
		if (hotspotSearch != null)
		{
			HotspotDataStore.hotspotList = hotspotSearch.getHotspotList();
			hotspotSearch.activityClosed();
		}
	}

	final void showKeywordDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		KeywordDialogFragment keywordDialog = KeywordDialogFragment.newInstance(address, isOnlineMode());
		keywordDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
		keywordDialog.show(fm, "keyword edit");
	}

	final void showFilterDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		FilterDialogFragment filterDialog = new FilterDialogFragment();
		filterDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
		filterDialog.show(fm, "filter edit");
	}

	/**
	 * Decides what to run from mode, address and city: an empty address or the near_default text
	 * means "use my location"; online a typed address is geocoded; offline the city is looked up
	 * first and hotspots are searched only once a city is set.
	 */
	private void refreshSearch()
	{
		noGpsText.setVisibility(View.GONE);
		satelliteIcon.setVisibility(View.GONE);
		noMapText.setVisibility(View.GONE);
		worldMapIcon.setVisibility(View.GONE);

		String nearDefault = getResources().getString(R.string.near_default);

		if(isOnlineMode())
		{
			// The comparison ignores case, so "NEAR ME" and "near me" would both match if that
			// were the near_default string.
			if(address == null || address.trim().length() == 0 || address.equalsIgnoreCase(nearDefault))
			{
				startLocationDetection();
			}
			else
			{
				geocodingTask = new GeocodingTask(activity, handler, address);
				geocodingTask.GeocodingLoction();
			}
		}
		else
		{
			if(address == null || address.trim().length() == 0 || address.equalsIgnoreCase(nearDefault))
			{
				hotspotListView.setVisibility(View.GONE);
				city = null;
				updateHotspotList();
				startLocationDetection();
			}
			else if(city == null) // no city chosen yet: look up matching cities
			{
				hotspotListView.setVisibility(View.GONE);
				// An empty adapter is set at once so the city list does not show stale entries
				// while CitySearch runs.
				cities = new String[0];
				cityListView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, cities));
				cityListView.setVisibility(View.VISIBLE);

				cityFinder = new CitySearch(activity, handler, address);
				cityFinder.searchingCity();
			}
			else
			{
				searchHotspots(null);
			}
		}
	}

	/**
	 * Builds the field text from keyword and address; e.g. keyword "cafe" and address "Paris" give
	 * "cafe@Paris", address alone gives "Paris", and both empty give an empty field.
	 */
	final void updateCityEditText()
	{
		if(cityEditText != null && cityEditText.getVisibility() == View.VISIBLE)
		{
			boolean keywordEmpty = false;
			boolean addrEmpty = false;
			
			keywordEmpty = StringUtil.isNullOrEmpty(keyword);
			addrEmpty = StringUtil.isNullOrEmpty(address);
			
			if( !keywordEmpty && !addrEmpty )
			{
				cityEditText.setText(keyword + "@" + address);
			}
			else if( keywordEmpty && !addrEmpty )
			{
				cityEditText.setText(address);
			}
			else if( !keywordEmpty && addrEmpty )
			{
				cityEditText.setText(keyword);
			}
			else
			{
				cityEditText.setText("");
			}
		}
		
	}

	private void updateFilterButton()
	{
		boolean flag = false;
		
		// Reads the filter from preferences each time, so the icon follows any change saved by the
		// filter dialog.
		Map<String, Boolean> hsfFilterMap =  UserPreferences.getInstance(appContext).getHSFSiteTypeFilter();
		flag = hasFilterApplied(hsfFilterMap);
			
		if(flag)
			filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.filter_icon_on));
		else
			filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.filter_icon_off));
	}

	@Override
	public void onFinishFilterFragmentDialog()
	{
		// Skips the refresh when the activity is closing, so no views are updated and no search
		// started on a screen that is going away.
		if(!((Activity)activity).isFinishing())
		{
			updateFilterButton();
			refreshSearch();
		}
	}
	
	@Override
	public void onFinishKeywordFragmentDialog(String keyword, String location)
	{
		AppLog.i(1, "OM.HotspotListActivity", "keyword: " + EncUtil.addEncDelimiter(keyword) + ", location: " + EncUtil.addEncDelimiter(location));
		
		// Clearing the city makes an offline refresh run a new city lookup for the new location
		// text.
		city = null;
		this.keyword = keyword;
		address = location;
		updateCityEditText();
		// The list is hidden until the new search gives results.
		hotspotListView.setVisibility(View.GONE);
		updateFilterButton();
		refreshSearch();
	}

	@Override
	public void onBackPressed()
	{
		// from map, back to list
		if (mapShown)
		{
			updateHotspotList();
		}
		else
		{
			super.onBackPressed();
		}
		mapShown = false;
	}

	@Override
	protected void onList()
	{
		AppLog.d("OM.HotspotListActivity", "Inside onList()");
		updateHotspotList();
		hideMenuItem(MENU_LIST);
		show(MENU_MAP);

		mapShown = false;
	}

	@Override
	protected void onMap()
	{
		AppLog.d("OM.HotspotListActivity", "Inside onMap()");
		if (isOnlineMode())
		{
			// Passes the current coordinates and search terms; onCreate reads the same four extras
			// when the map sends the user back here.
			Intent i = new Intent(appContext, HotspotMapActivity.class);
			i.putExtra("latitude", latitude);
			i.putExtra("longitude", longitude);
			i.putExtra("keyword", keyword);
			i.putExtra("address", address);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else
		{
			// Offline there is no map, so the placeholder view is shown in this activity instead.
			cityEditText.setFocusable(false);
			showNoMapView();
		}
	}

	@Override
	protected void onDestroy()
	{
		releaseSearch();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		AppLog.d("OM.HotspotListActivity", "onPause()");

		isOnline = HotspotUtils.checkInternetConnection(appContext);
		prevOnline = isOnline;

		// Stops GPS work and drops the location listener while in the background; whether
		// detection was still running is kept in restartDetection.
		if (locationDetector != null) // a location detector has been created
		{
			AppLog.d("OM.HotspotListActivity", "mHotspotDetectCurrentLocation != null");

			if (locationDetector.isCurrentLocationProgressDialogON())
			{
				AppLog.d("OM.HotspotListActivity", "CurrentLocation Progress Dialog is currently running. Cancelling it");
				restartDetection = true; // restart "CurrentLocation Detection upon
											// Pause Cancelled" in onResume()
			}

			locationDetector.dismissDetectingGPSProgressBar();
			locationDetector.stopListeningToLocationUpdates();
			locationDetector.unRegisterLocationListener();
		}

		releaseSearch();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppLog.d("OM.HotspotListActivity", "onResume()");
		
		// Restores the menu to match the view on screen: map entry for the list, list entry for
		// the no-map placeholder.
		if(!mapShown)
		{
			hideMenuItem(MENU_LIST);
			show(MENU_MAP);
		}
		else
		{
			hideMenuItem(MENU_MAP);
			show(MENU_LIST);
		}
		
		updateCityEditText();

		isOnline = HotspotUtils.checkInternetConnection(appContext);
		AppLog.d("OM.HotspotListActivity", "mIsOnline=" + isOnline);
		AppLog.d("OM.HotspotListActivity", "mPrevIsOnline=" + prevOnline);
		// True when connectivity changed between pause and resume, e.g. paused online and resumed
		// offline, which changes the search mode, so detection starts over.
		if (((isOnline && !prevOnline) || (!isOnline && prevOnline)) && !firstResume)
		{
			startLocationDetection();
		}
		else
		{
			// With no change in connectivity the running search is told the activity is back
			// before the restart checks below.
			if (hotspotSearch != null)
				hotspotSearch.activityResumed();

			if (restartDetection)
			{
				// Case 1: User was auto detecting the location and then paused the app.
				// We cancelled the detection when going to the background. We now need to restart auto detection when
				// user resumes
				AppLog.d("OM.HotspotListActivity", "mRestartCurrentLocationDetection = true. Restarting CurrentLocation Detection in onResume()");
				restartDetection = false;
				startLocationDetection();
			}

			else if (locationDetector != null && locationDetector.wasUserRedirectedToSettings())
			{

				// Case 2: User was redirected to android Settings for GPS from this page. We now need to detect the
				// location again.
				AppLog.d("OM.HotspotListActivity", "User was redirected to Settings. Restarting CurrentLocation Detection in onResume()");
				locationDetector.resetUserRedirectedToSettingsFlag(); // reset redirected to settings flag, set to
																		// false
				startLocationDetection();
			}
			else
			{
				// Case 3: None of the above
				AppLog.d("OM.HotspotListActivity", "No need to restart CurrentLocation Detection in onResume()");
				updateHotspotListWithoutScroll();
			}
		}// end else

		// Cleared only after the checks, so the first resume never restarts detection because of
		// connectivity.
		firstResume = false;
	}

	@Override
	protected void onStop()
	{
		// Saves results to HotspotDataStore again before stopping, as onPause does.
		releaseSearch();
		super.onStop();
	}

}
