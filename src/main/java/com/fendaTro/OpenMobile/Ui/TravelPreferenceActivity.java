/*
 * Travel preference screen. It lists one row per Region constant, offers a switch for offline
 * hotspot data, shows the home country with a picker dialog, and has a button that opens
 * NetworksActivity. onCreate builds the region models and attaches the adapter. onResume reloads
 * saved state (selected regions, offline region status map, switch, first-launch flag, home
 * country), refreshes the rows, resizes the list and may reopen the country dialog. The
 * first-launch flag is written back in onBackPressed, onStop and onDestroy. onPause saves the
 * offline region status map.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.CountryListUtils;
import com.fendaTro.OpenMobile.hotspot.HotspotManager;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils;
import com.fendaTro.OpenMobile.hotspot.OfflineRegionCache;
import com.sollevel.data.UserPreferences;
import com.sollevel.eventbus.EventBus;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.PreferenceType;
import com.sollevel.util.AppLog;
import com.sollevel.util.CountryUtil;
import com.sollevel.util.Region;
import com.sollevel.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TravelPreferenceActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, HomeCountryDialogListener
{
	
	private Context		appContext;
	String[]			regionNames;
	private ListView	regionsList;
	private Button		downloadButton;
	/**
	 * Read from UserPreferences on each onResume. The back, stop and destroy handlers use it to
	 * decide whether to write the first-launch flag.
	 */
	boolean firstLaunch;
	private ScrollView	scrollView;
	HotspotManager		hotspotManager;
	private RegionListAdapter regionAdapter;
	/**
	 * A list of the present data model. Used for list view
	 */
	private List<RegionModel>	regionModels				= null;
	/**
	 * Regions and whether they are selected, keyed by the region name.
	 */
    LinkedHashMap<String, Boolean> selectedRegions         = null;

	UserPreferences		settings			= UserPreferences.getInstance(App.getContext());

	/**
	 * Set only in onBackPressed. onDestroy writes the first-launch flag as true when this is set
	 * and false otherwise.
	 */
	private boolean finishedFirstLaunch         = false;

	/**
	 * Stored as the inverse of the switch, whose checked state means offline data is off.
	 */
	private boolean						offlineDataOn				= false;
	private SwitchCompat				offlineSwitch;

	/*
	 * Views for home country
	 */
	private TextView	homeCountryView;
	private ImageButton	arrowButton;
	/**
	 * Reported by the dialog through onHomeCountryFragmentDialogVisible, so onResume does not open
	 * a second dialog over a visible one.
	 */
	private boolean		dialogVisible = false;
	/*
	 * Home country dialog fragment
	 */
	private boolean showHomeCountryDialog;
	
	/**
	 * Home country code.
	 */
	String 				mHomeCountryCode;
	
	/**
	 * Gives the list a fixed height tall enough for every row, so it does not scroll inside
	 * itself. Each row is measured with measure(0, 0), which is an unspecified measure spec.
	 * Example: 3 rows of 100 px, padding 10 + 10, divider 2 px and an extra padding p give 20 + p
	 * + 300 + 2 × 2.
	 */
	private static void setListViewHeight(ListView listView)
	{
		RegionListAdapter listAdapter = (RegionListAdapter) listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom()
				+ HotspotUtils.getPaddingSize();
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem instanceof ViewGroup)
			{
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		params.height = height;
		listView.setLayoutParams(params);
	}

	/**
	 * Save selected propagated home country code
	 */
	private void saveHomeCountry(String homeCountryCode)
	{
		// check already saved.
		if (!StringUtil.isNullOrEmpty(homeCountryCode) && !homeCountryCode.equals(settings.getTravelPreferenceHomeCountry()))
		{
			settings.setTravelPreferenceHomeCountry(homeCountryCode);
		}
	}
	
	final void launchNetworksActivity()
	{
		AppLog.i("OM.TravelPreferenceActivity", "launch networks activity");
		// CLEAR_TOP makes an existing NetworksActivity in the task come to the front, and the
		// activities above it are removed.
		Intent netIntent = new Intent(this, NetworksActivity.class);
		netIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		netIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(netIntent);
	}
	  
    final void showHomeCountryDialog()
	{
		
		// The flag is saved before the dialog opens. As long as it stays true, onResume opens the
		// dialog again unless it is already visible.
		showHomeCountryDialog = true;
		settings.setShowTravelPreferenceHomeCountryFragmentDialog(showHomeCountryDialog);
		
		FragmentManager fm = getSupportFragmentManager();
		HomeCountryDialogFragment disclaimerDialog = new HomeCountryDialogFragment();
		disclaimerDialog.show(fm, "home country");
	}

    protected void fillRegionModelList()
    {
        // Appends one model per Region constant, with its position as the index. regionModels must
        // already exist, and a second call would add duplicate rows.
        for (int i = 0; i < Region.values().length; i++) 
        {
        	RegionModel model = new RegionModel(this, Region.values()[i].name());
            model.setmIndex(i);
            regionModels.add(model);
        }
    }

	@Override
	public void onBackPressed()
	{
		// Leaving with Back during the first launch marks it as finished. onDestroy then keeps the
		// flag true.
		if (firstLaunch)
		{
			UserPreferences.getInstance(App.getContext()).setTravelPreferenceFirstLaunchOnStop(true);
			finishedFirstLaunch = true;
		}
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int id = buttonView.getId();
		switch (id)
		{
		case R.id.travel_preference_offline_data_off_switch:
			// The switch means "offline data off", so checked stores offlineDataOn = false. The
			// event carries isChecked under HOTSPOT_ONLINE_MODE, so true there means online mode.
			if (isChecked == true)
			{
				AppLog.d("OM.TravelPreferenceActivity", "switch_offline is checked");
				offlineDataOn = false;
			}
			else
			{
				AppLog.d("OM.TravelPreferenceActivity", "switch_offline is unchecked");
				offlineDataOn = true;
			}
			settings.setHotspotOfflineDataOn(offlineDataOn);
			// Broadcast out that the checkbox is pushed
			OMPreferenceCheckedEvent event = new OMPreferenceCheckedEvent(PreferenceType.HOTSPOT_ONLINE_MODE, isChecked);
			EventBus.getInstance().broadcast(event);
			
			break;
		}
	}
	
	private View.OnClickListener downloadClickListener = new DownloadClickListener(this);
	
	private static class DownloadClickListener implements View.OnClickListener
	{
		WeakReference<TravelPreferenceActivity> travelPreferenceActivity;
		
		public DownloadClickListener(TravelPreferenceActivity travelPreferenceActivity)
		{
			this.travelPreferenceActivity = new WeakReference<TravelPreferenceActivity>(travelPreferenceActivity);
		}
		
		@Override
		public void onClick(View arg0)
		{
			TravelPreferenceActivity activity = travelPreferenceActivity.get();
			if (activity == null)
				return;
			
			AppLog.d("OM.TravelPreferenceActivity", "downloadClickListener.onClick()");
			
			activity.launchNetworksActivity();
		}
	};


	/**
	 * create the layout with the update result on UI
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();
		regionModels = new ArrayList<RegionModel>();

        setTitle(getString(R.string.travel_preference_title));

		// Obtained with the application context. onResume later passes this activity to it through
		// updateContext.
		hotspotManager = HotspotManager.getInstance(this.getApplicationContext());

		regionNames = appContext.getResources().getStringArray(R.array.offline_hsf_regions);
       
        // Must run before setDisplay, because the adapter is built on regionModels.
        fillRegionModelList();

		setContentView(R.layout.travel_preference);
		regionsList = (ListView) findViewById(R.id.regions_listview);
		downloadButton = (Button) findViewById(R.id.btn_download);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		scrollView.smoothScrollTo(0, 0);
		downloadButton.setOnClickListener(downloadClickListener);
		homeCountryView = (TextView) findViewById(R.id.home_country);
		arrowButton = (ImageButton) findViewById(R.id.btn_arrow);
		arrowButton.setOnClickListener(arrowClickListener);

		offlineSwitch = (SwitchCompat) findViewById(R.id.travel_preference_offline_data_off_switch);
		offlineSwitch.setOnCheckedChangeListener(this);

		// the actual displaying methods of this activity
		setDisplay();
	}

	@Override
	protected void onDestroy()
	{
		AppLog.d("OM.TravelPreferenceActivity", "onDestroy()");
		super.onDestroy();
		// Runs after onStop, which already wrote true. Unless Back was pressed, the flag is
		// overwritten with false here.
		if (firstLaunch)
		{
			if (finishedFirstLaunch)
			{
				UserPreferences.getInstance(App.getContext()).setTravelPreferenceFirstLaunchOnStop(true);
			}
			else
			{
				UserPreferences.getInstance(App.getContext()).setTravelPreferenceFirstLaunchOnStop(false);
			}
		}
	}
	
	/*
	 * Called when the home country dialog finishes with the selected country name.
	 */
	@Override
	public void onFinishHomeCountryFragmentDialog(String homeCountryName)
	{
		AppLog.d("OM.TravelPreferenceActivity", "onFinishHomeCountryFragmentDialog:", homeCountryName);
		
		showHomeCountryDialog = false;
		settings.setShowTravelPreferenceHomeCountryFragmentDialog(showHomeCountryDialog);
		
		if (!StringUtil.isNullOrEmpty(homeCountryName))
		{
			homeCountryView.setText(homeCountryName);
		}
		// The localized name is converted back to a code. saveHomeCountry ignores a null or empty
		// result.
		mHomeCountryCode = CountryUtil.getCountryCodeFromLocalized(homeCountryName);
		AppLog.i("OM.TravelPreferenceActivity", "setTravelPreferenceHomeCountry:  mHomeCountryCode =", mHomeCountryCode);
		saveHomeCountry(mHomeCountryCode);
	}


	/**
	 * By setting this variable, the home country dialog will not be shown again in onResume while it is already visible.
	 */
	@Override
	public void onHomeCountryFragmentDialogVisible(boolean isVisible)
	{
		dialogVisible = isVisible;
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		AppLog.i("OM.TravelPreferenceActivity", "onPause()");
		// Saves the offline region status map each time the screen leaves the foreground. onResume
		// loads it back into OfflineRegionCache.
		HotspotManager.saveOfflineRegionStatusMap();
	}

	@Override
	protected void onResume()
	{
		paused = false;
		super.onResume();

		hotspotManager.updateContext(this);
		AppLog.i("OM.TravelPreferenceActivity", "onResume()");

		// Saved state is reloaded on every resume, so changes made on other screens are picked up.
		selectedRegions = settings.getRegionsTravelPreferenceSelected();

		OfflineRegionCache.regionStatusMap = HotspotManager.getOfflineRegionStatusMap
				(settings.getOfflineRegionsStatus());

		offlineDataOn = settings.isHotspotOfflineDataOn();
		// CompoundButton calls onCheckedChanged when this changes the state. That writes the same
		// value back and broadcasts the event again.
		offlineSwitch.setChecked(!offlineDataOn);

		firstLaunch = UserPreferences.getInstance(App.getContext()).isTravelPreferenceFirstLaunch();
		if (firstLaunch)
		{
			downloadButton.setText(getResources().getString(R.string.travel_preference_continue));
		}

		/*
		 * Display home country
		 */
		/*
		 * Check if the home country is saved already; if not, use
		 * the one from the hotspot manager.
		 */
		mHomeCountryCode = settings.getTravelPreferenceHomeCountry();
		// With no saved code, the hotspot manager's home country is used and saved, so later
		// resumes find it in settings.
		if (StringUtil.isNullOrEmpty(mHomeCountryCode))
		{
			mHomeCountryCode = hotspotManager.getHomeCountry();
			AppLog.i("OM.TravelPreferenceActivity", "setTravelPreferenceHomeCountry:  mHomeCountryCode =", mHomeCountryCode);
			saveHomeCountry(mHomeCountryCode);
		}
		/*
		 * localizedCountryList: the home country list with the "none" entry added
		 */
		String[] localizedCountryList = CountryListUtils.addElement(getResources().getStringArray(R.array.home_countries_list), getResources().getString(R.string.none_country));
		String homeCountryName = CountryUtil.getCountryNameInLocalizedFromCode(localizedCountryList, mHomeCountryCode);
		if (StringUtil.isNullOrEmpty(homeCountryName))
		{
			homeCountryName = App.getContext().getResources().getString(R.string.travel_preference_home_country_default);
		}
		homeCountryView.setText(homeCountryName);

		// The adapter is refreshed before the height is measured, because setListViewHeight sums
		// the current rows.
		updateDownloadList();
		setListViewHeight(regionsList);

		showHomeCountryDialog = settings.showTravelPreferenceHomeCountryFragmentDialog();
		
		// Reopens the country dialog after a pause or recreation while it is still flagged as
		// pending, but not while it is already visible.
		if (showHomeCountryDialog && !dialogVisible)
		{
			showHomeCountryDialog();
		}
	}
	
	private View.OnClickListener arrowClickListener = new ArrowClickListener(this);
	
	private static class ArrowClickListener implements View.OnClickListener
	{
		WeakReference<TravelPreferenceActivity> travelPreferenceActivity;
		
		public ArrowClickListener(TravelPreferenceActivity travelPreferenceActivity)
		{
			this.travelPreferenceActivity = new WeakReference<TravelPreferenceActivity>(travelPreferenceActivity);
		}
		
		@Override
		public void onClick(View v)
		{
			TravelPreferenceActivity activity = travelPreferenceActivity.get();
			if (activity == null)
			{
				return;
			}
			
			AppLog.d("OM.TravelPreferenceActivity", "onClick");			
            activity.showHomeCountryDialog();
		}
		
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		AppLog.i("OM.TravelPreferenceActivity", "onStop()");
		if (firstLaunch)
		{
			UserPreferences.getInstance(App.getContext()).setTravelPreferenceFirstLaunchOnStop(true);
		}
	}
	
	/**
	 * Attach the region adapter to the list view.
	 */
	protected void setDisplay()
	{
		// The adapter holds the regionModels list itself. updateDownloadList later refreshes it
		// through update.
		regionAdapter = new RegionListAdapter(this, this, regionModels);
		regionsList.setAdapter(regionAdapter);
	}
	
	protected void updateDownloadList()
	{
	   // After the adapter update, invalidateViews redraws every visible row with the new data.
	   regionAdapter.update();
 
       regionsList.invalidateViews();
	}

}
