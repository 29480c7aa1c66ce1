/*
 * Shows the offline hotspot download screen, where the user picks a home country and the regions
 * to fetch, then starts, pauses, resumes or updates the download through HotspotManager. The
 * download state is stored in settings as an OfflineDownloadStatus ordinal. onResume, the download
 * callbacks and the low-memory callback all read it into the shared static currentStatus and call
 * updateButtonState, which sets the button label, the progress bars and whether the region rows
 * are enabled. onResume subscribes two event-bus subscribers and takes a snapshot of the home
 * country and region selection, and onPause unsubscribes them. On back press the current settings
 * are compared with that snapshot, and a change event is broadcast only when something differs.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.CountryListUtils;
import com.fendaTro.OpenMobile.hotspot.HotspotDataStore;
import com.fendaTro.OpenMobile.hotspot.HotspotErrorType;
import com.fendaTro.OpenMobile.hotspot.HotspotManager;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils;
import com.fendaTro.OpenMobile.hotspot.OMHotspotOfflineDBStatusEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotOfflineDBUpdateStatusEvent;
import com.fendaTro.OpenMobile.hotspot.OfflineDownloadListener;
import com.fendaTro.OpenMobile.hotspot.OfflineDownloadStatus;
import com.sollevel.data.AppPreferences;
import com.sollevel.eventbus.EventBus;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.PreferenceType;
import com.sollevel.util.AppLog;
import com.sollevel.util.CountryUtils;
import com.sollevel.util.HotspotRegion;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HotspotDownloadActivity
extends BaseActivity
implements OfflineDownloadListener, CompoundButton.OnCheckedChangeListener,
HomeCountryDialogListener {
    HotspotManager					hotspotManager;
    private Context activityContext;
    String homeCountryCode;
    String[] regionNames;
    
    /**
     * Network errors are posted to this handler as messages rather than handled inline; the dialog
     * shown by onMemoryLow also receives it.
     */
    protected Handler handler = new DownloadHandler(this);
    private Button downloadButton;
    private ImageButton arrowButton;
    private ListView regionsListView;
    ProgressBar 				extractProgressBar;
    ProgressBar 				updateProgressBar;
    private TextView homeCountryText;
    private SwitchCompat offlineDataSwitch;
    private ScrollView scrollView;
    private OfflineDbUpdateSubscriber dbUpdateStatusSubscriber;
    private OfflineDbStatusSubscriber dbStatusSubscriber;
    private RegionAdapter adapter;
    /**
     * Holds one model per HotspotRegion value, in enum order, so index i of this list must match
     * HotspotRegion.values()[i].
     */
    private List <RegionModel> regionModels = null;
    /**
     * Region name to selected flag, loaded from settings in onResume; hasSelectedRegion and
     * regionSelectionChanged both unbox its values.
     */
    LinkedHashMap<String, Boolean> selectedRegions = null;
    AppPreferences settings = AppPreferences.getInstance(App.getContext());
    /**
     * Set from the "launch_from_filter" extra; the first time a finished download is seen, offline
     * data is switched on and the flag is cleared, so this happens once per launch.
     */
    private boolean launchedFromFilter = false;
    /**
     * Stored the opposite way round from the switch: the switch is checked when offline data is
     * off.
     */
    private boolean offlineDataOn = false;
    /**
     * Home country as it was when onResume ran, before any empty-value fallback; onBackPressed
     * compares against it.
     */
    private String savedHomeCountryCode;
    private Context appContext;
    /**
     * Independent copy of selectedRegions made in onResume, so later edits to the live map do not
     * change the baseline.
     */
    private LinkedHashMap<String, Boolean> originalSelectedRegions = null;
    
    @Override
    public void onBackPressed() {
        
        // Reloads both values from settings, because the dialog and region switches save there;
        // the fields may be stale by now.
        homeCountryCode = settings.getTravelPreferenceHomeCountry();
        selectedRegions = settings.getRegionsTravelPreferenceSelected();
        
        boolean countryChanged = homeCountryChanged();
        
        if (countryChanged || regionSelectionChanged()) {
            
            // The home-country event fires only for a country change, but the combined event below
            // fires for a country change, a region change, or both.
            if (countryChanged)
                hotspotManager.sendHomeCountryChangedEvent(homeCountryCode);
            
            // Despite the variable name, this holds the English country name, and that name is
            // what the event carries.
            String code = CountryUtils.getCountryNameInEnglishFromCode(homeCountryCode);

            OMTravelPreferenceHomeCountryRegionsSelectedEvent event = new OMTravelPreferenceHomeCountryRegionsSelectedEvent(
                    code, selectedRegions);
            EventBus.getInstance().broadcast(event);
        }  
        super.onBackPressed();
    }
    
    /**
     * Linear search over the enum, returning the ordinal of the value whose name() exactly equals
     * regionName, or -1 if there is none; matching is case-sensitive.
     */
    private int indexOfRegion(String regionName) {
        int index=-1;
        for(int i=0;i< HotspotRegion.values().length;i++){
            if( HotspotRegion.values()[i].name().equals(regionName)){
                index=i;
                break;
            }
        }
        return index;
    }

    /**
     * Indexes regionModels by enum position, so it relies on fillRegionModelList having built
     * exactly one model per region; it then refreshes the list so the rows redraw.
     */
    private void setRegionsEnabled(boolean enabled) {
        for (int i=0;i< HotspotRegion.values().length;i++) {
            regionModels.get(i).setmEnableSwitch(enabled);
        }
        updateDownloadList();
    }

    /**
     * Static, so the value is shared by every instance of this activity and outlives a single
     * instance.
     */
    static OfflineDownloadStatus currentStatus;

    final void showUpdateResult() {
        // The stored int is used directly as an ordinal, so it must lie in 0..values().length-1 or
        // the array lookup throws.
        int value = settings.getOfflineDLStatus();
        currentStatus = OfflineDownloadStatus.values()[value];
        updateButtonState();
        // Success or failure of an update is judged only by whether HotspotManager still lists any
        // failed regions.
        if (HotspotManager.failedRegions.size() > 0) {
            String msg = activityContext.getResources().getString(R.string.update_failed);
            ToastMaker toastMaker = new ToastMaker();
            toastMaker.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            String msg = activityContext.getResources().getString(R.string.update_success);
            ToastMaker toastMaker = new ToastMaker();
            toastMaker.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    final void deleteRegion(String region) {
        hotspotManager.checkDelete(region);
    }

    final void startDownload() {
        hotspotManager.checkDownload();
    }

    private void saveHomeCountry(String countryCode) {

        // An empty or null code is ignored, and settings are written only when the code differs
        // from the stored one.
        if (StringUtils.isNullOrEmpty(countryCode) == true)
            return;

        if (countryCode.equals(settings.getTravelPreferenceHomeCountry()) == false) {
            settings.setTravelPreferenceHomeCountry(countryCode);
        }
    }

    final void stopDownload() {
        hotspotManager.stopDownloadHotspots(appContext);
    }

    /**
     * Maps each download state to the button text, the button's enabled flag, the region rows'
     * enabled flag and the visible progress bar. For example, DOWNLOADING shows "pause" with the
     * rows locked, and PAUSING shows "resume". The extract and update bars are set to a fixed 50
     * rather than real progress.
     */
    final void updateButtonState() {

        switch (currentStatus) {
        case PRE_DOWNLOAD:
            downloadButton.setText(getResources().getString(R.string.offline_download));

            // Before the first download the button is usable only when at least one region is
            // ticked.
            if (hasSelectedRegion())
            {
                downloadButton.setEnabled(true);
            }
            else
            {
                downloadButton.setEnabled(false);
            }    

            setRegionsEnabled(true);
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        case DOWNLOADING:
            downloadButton.setText(getResources().getString(R.string.offline_pause));
            downloadButton.setEnabled(true);

            setRegionsEnabled(false);
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        case PAUSING:
            downloadButton.setText(getResources().getString(R.string.offline_resume));
            downloadButton.setEnabled(true);

            setRegionsEnabled(false);
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        case EXTRACTING:
            downloadButton.setText(getResources().getString(R.string.offline_update));
            downloadButton.setEnabled(false);

            setRegionsEnabled(false);
            extractProgressBar.setProgress(50);
            extractProgressBar.setVisibility(View.VISIBLE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        case DOWNLOAD_DONE:
            downloadButton.setText(getResources().getString(R.string.offline_update));
            downloadButton.setEnabled(true);
            setRegionsEnabled(true);
            // A finished download reached from the filter screen turns offline data on here as
            // well as in onResume, whichever sees DOWNLOAD_DONE first.
            if (launchedFromFilter) {
                settings.setHotspotOfflineDataOn(true);
                launchedFromFilter= false;
            }
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        case UPDATING:
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setProgress(50);
            updateProgressBar.setVisibility(View.VISIBLE);
            downloadButton.setText(getResources().getString(R.string.offline_update));
            downloadButton.setEnabled(false);
            setRegionsEnabled(false);
            break;
        case UPDATE_DONE:
            downloadButton.setText(getResources().getString(R.string.offline_update));
            downloadButton.setEnabled(true);
            setRegionsEnabled(true);
            extractProgressBar.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        // setChecked fires onCheckedChanged when the checked state actually changes, which writes
        // the same value back to settings and broadcasts the preference event.
        offlineDataOn = settings.isHotspotOfflineDataOn();      
        offlineDataSwitch.setChecked(!offlineDataOn);
    }

    final boolean hasSelectedRegion() {
        // Returns at the first true value; an empty map gives false, and a null value would fail
        // when unboxed.
        for (String regionName : selectedRegions.keySet()) {
            if (selectedRegions.get(regionName)) {
                return true;
            }
        }
        return false;
    }

    final boolean checkNetwork() {
        if (!HotspotUtils.checkInternetConnection(appContext)) {
            sendNetworkErrorMessage();
            return false;
        }
        return true;
    }

    private void sendNetworkErrorMessage() {
        Message message = new Message();
        // The error type is sent as its ordinal in what, with 1000 in arg1, for the handler to
        // interpret.
        message.what = HotspotErrorType.NETWORK_ERROR_TYPE.ordinal();
        message.arg1 = 1000;
        handler.sendMessage(message);
    }
    
    private boolean homeCountryChanged() {
        // Uses equals on the current code, so homeCountryCode must not be null here.
        return !(homeCountryCode.equals(savedHomeCountryCode));
    }
    private boolean regionSelectionChanged() {

        // Only keys in the current map are checked, and the first key whose value differs from the
        // onResume snapshot returns true.
        for (String regionName : selectedRegions.keySet()) {
            if (selectedRegions.get(regionName) != originalSelectedRegions.get(regionName)) {
                return true;
            }
        }
        return false;
    }
    
    final void showHomeCountryDialog() {
        FragmentManager fm = getSupportFragmentManager();
        HomeCountryDialogFragment homeCountryDialogFragment = new HomeCountryDialogFragment();
        homeCountryDialogFragment.show(fm, "home country");
    }
    
    /**** Method for Setting the Height of the ListView dynamically.
     **** Hack to fix the issue of not showing all the items of the ListView
     **** when placed inside a ScrollView  ****/
    public static void setListViewHeight(ListView listView) {
        RegionAdapter listAdapter =(RegionAdapter) listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // Starts from the list's own top and bottom padding plus two fixed extra paddings from
        // HotspotUtils, then adds each row's height.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom() + HotspotUtils.getPaddingSize() + HotspotUtils.getExtraPaddingSize();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is inflated and measured with an unspecified spec (measure(0, 0)), giving
            // its natural height rather than a height limited by the parent.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        // Adds one divider between each pair of rows. For example, 5 rows of 80px with a 2px
        // divider and 30px of total padding give 30 + 400 + 2*4 = 438px.
        params.height = totalHeight + (dividerHeight * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
    
    protected void fillRegionModelList() {

        // Builds the models in enum order with index i, which setRegionsEnabled and the adapter
        // rely on.
        for (int i = 0; i < HotspotRegion.values().length; i++) {
            RegionModel model = new RegionModel(this, HotspotRegion.values()[i].name());
            model.setmIndex(i);
            // Looks up every region in HotspotDataStore.regionStatusMap, so the map must already
            // hold an entry for each region when onCreate runs, or this throws.
            HotspotDataStore.regionStatusMap.get(HotspotRegion.values()[i].name()).getmDownloadedPercentage();
            model.setmEnableSwitch(true);
            regionModels.add(model); 

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
        case R.id.travel_preference_offline_data_off_switch:
            if(isChecked){
                AppLog.d("OM.HotspotDownloadActivity","switch_offline is checked");
                 // A checked switch means offline data is off, hence the inverted assignment.
                 offlineDataOn = false;
            } else {
                AppLog.d("OM.HotspotDownloadActivity","switch_offline is unchecked");
               offlineDataOn = true;
            }
                settings.setHotspotOfflineDataOn(offlineDataOn);
                
                OMPreferenceCheckedEvent event = new OMPreferenceCheckedEvent(
                        PreferenceType.HOTSPOT_ONLINE_MODE, isChecked);
                EventBus.getInstance().broadcast(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        activityContext = this;
        this.setTitle(getString(R.string.travel_preference_title));
        // The models must exist before setDisplay hands them to the adapter at the end of
        // onCreate.
        regionModels = new ArrayList<RegionModel>(); 
        hotspotManager = HotspotManager.getInstance(getApplicationContext());

        regionNames = appContext.getResources().getStringArray(R.array.offline_hsf_regions);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra reads as false.
            launchedFromFilter = extras.getBoolean("launch_from_filter");
        }

        fillRegionModelList();

        // Views can be looked up only after the layout is set, so everything below depends on this
        // line.
        setContentView(R.layout.travel_preference);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        // Keeps the screen at the top even though the list height is later enlarged inside the
        // scroll view.
        scrollView.smoothScrollTo(0, 0);
        regionsListView = (ListView)findViewById(R.id.regions_listview);
        
        downloadButton = (Button)findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(downloadClickListener);
        
        extractProgressBar = (ProgressBar)findViewById(R.id.progressbar_extract);
        
        updateProgressBar = (ProgressBar)findViewById(R.id.progressbar_update);      
        homeCountryText = (TextView) findViewById(R.id.home_country);
        arrowButton = (ImageButton) findViewById(R.id.btn_arrow);
        arrowButton.setOnClickListener(arrowClickListener);

        offlineDataSwitch =  (SwitchCompat) findViewById(R.id.travel_preference_offline_data_off_switch);

        offlineDataSwitch.setOnCheckedChangeListener(this);
        
        // Created once here, but subscribed only in onResume and unsubscribed in onPause.
        dbUpdateStatusSubscriber = new OfflineDbUpdateSubscriber(this);
        dbStatusSubscriber = new OfflineDbStatusSubscriber(this);
        // Must run last, after regionsListView and regionModels both exist.
        setDisplay();
    }

    @Override
    protected void onDestroy() {
        AppLog.d("OM.HotspotDownloadActivity","onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDownloadFinish() {
        // Reloads the stored state because the manager, not this activity, advances it.
        int  value = settings.getOfflineDLStatus();
        currentStatus = OfflineDownloadStatus.values()[value];
        updateButtonState();
    }

    @Override
    public void onExtractFinish(List<String> result) {
        int value = settings.getOfflineDLStatus();
        currentStatus = OfflineDownloadStatus.values()[value];
        updateButtonState();
        // During an update the outcome is reported by showUpdateResult, so toasts here cover only
        // the download path. A non-empty result list means failure, and success is announced only
        // when at least one region was selected.
        if (currentStatus != OfflineDownloadStatus.UPDATING) {
            if (result.size() > 0) {
                String msg = activityContext.getResources().getString(R.string.download_failed);
                ToastMaker toastMaker = new ToastMaker();
                toastMaker.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
            } else {
                if(hasSelectedRegion() == true)
                {
                    String msg = activityContext.getResources().getString(R.string.download_success);
                    ToastMaker toastMaker = new ToastMaker();
                    toastMaker.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onFinishHomeCountryFragmentDialog(String countryName) {
        AppLog.d("OM.HotspotDownloadActivity", "onFinishHomeCountryFragmentDialog:", countryName );
        if (StringUtils.isNullOrEmpty(countryName) == false) {
            homeCountryText.setText(countryName);
        }
        homeCountryCode = CountryUtils.getCountryCodeFromLocalized(countryName);
        AppLog.i("OM.HotspotDownloadActivity", "setTravelPreferenceHomeCountry:  mHomeCountryCode =",
                homeCountryCode);

        saveHomeCountry(homeCountryCode);
    }

    @Override
    public void onHomeCountryFragmentDialogVisible(boolean isVisible) {
    }

    @Override
    public void onMemoryLow() {
        // Shows the dialog first and then refreshes from the stored state, which the manager is
        // expected to have changed after stopping.
        HotspotUtils.displayNoRecordDialog(activityContext, handler, "",
                getResources().getString(R.string.no_enough_memory));
        int value = settings.getOfflineDLStatus();
        currentStatus = OfflineDownloadStatus.values()[value];
        updateButtonState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.d("OM.HotspotDownloadActivity","onPause()");
        // Paired with the subscriptions in onResume, so events arrive only while the screen is in
        // the foreground.
        EventBus.getInstance().unsubscribe(dbUpdateStatusSubscriber);
        EventBus.getInstance().unsubscribe(dbStatusSubscriber);
        // Persists the region status map that onResume reloads from settings.
        HotspotManager.saveOfflineRegionStatusMap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Gives the manager this activity as its current context for callbacks.
        hotspotManager.updateContext(this);
        AppLog.d("OM.HotspotDownloadActivity","onResume()");
        EventBus.getInstance().subscribe(OMHotspotOfflineDBUpdateStatusEvent.class, dbUpdateStatusSubscriber);
        EventBus.getInstance().subscribe(OMHotspotOfflineDBStatusEvent.class, dbStatusSubscriber);

        int value = settings.getOfflineDLStatus();
        currentStatus = OfflineDownloadStatus.values()[value];
        selectedRegions = settings.getRegionsTravelPreferenceSelected();
        // Snapshot taken on every resume, so the back-press comparison covers only changes made
        // since the last resume.
        originalSelectedRegions = new LinkedHashMap<String, Boolean>(selectedRegions); 
        // Replaces the shared status map with one decoded from the saved settings string.
        HotspotDataStore.regionStatusMap = HotspotManager.getOfflineRegionStatusMap(settings.getOfflineRegionsStatus());

        // For these three states the switch is synced here. The launched-from-filter rule is also
        // applied, so opening the screen after a finished download turns offline data on.
        if (currentStatus == OfflineDownloadStatus.DOWNLOAD_DONE || currentStatus == OfflineDownloadStatus.UPDATING
                || currentStatus == OfflineDownloadStatus.UPDATE_DONE) {
            if (launchedFromFilter) {
                settings.setHotspotOfflineDataOn(true);
                launchedFromFilter = false;
            }

            offlineDataOn = settings.isHotspotOfflineDataOn();
            offlineDataSwitch.setChecked(!offlineDataOn);
        }

        homeCountryCode = settings.getTravelPreferenceHomeCountry();
        // Captured before the fallback below, so an empty stored country later counts as a change
        // if the fallback fills one in.
        savedHomeCountryCode = homeCountryCode;

        if (StringUtils.isNullOrEmpty(homeCountryCode)) {
            // If no home country was saved, the manager's detected country is used and saved.
            homeCountryCode = hotspotManager.getHomeCountry();
            AppLog.i("OM.HotspotDownloadActivity", "setTravelPreferenceHomeCountry:  mHomeCountryCode =",
                    homeCountryCode);
            saveHomeCountry(homeCountryCode);
        }

        // The lookup list is the localized country names with a "none" entry appended. Codes not
        // found there fall back to the default label.
        String[] countryNames = CountryListUtils.addElement(getResources()
                .getStringArray(R.array.home_countries_list), getResources().getString(R.string.none_country));
        String countryNameInLocalized = CountryUtils.getCountryNameInLocalizedFromCode(countryNames, homeCountryCode);

        if (StringUtils.isNullOrEmpty(countryNameInLocalized)) {
            countryNameInLocalized = App
                    .getContext()
                    .getResources()
                    .getString(R.string.travel_preference_home_country_default);
        }
        homeCountryText.setText(countryNameInLocalized);

        // Refreshes the rows before measuring, so setListViewHeight sees the current row contents.
        updateDownloadList();
		setListViewHeight(regionsListView);
        // Runs last because it needs currentStatus and selectedRegions, both loaded above.
        updateButtonState();

    }
    protected void setDisplay() {
        adapter = new RegionAdapter(
                this,
                this, 
                regionModels
                );

        regionsListView.setAdapter(adapter);
    }

    protected void updateDownloadList() {   
        // Refreshes the adapter's data, then invalidateViews redraws the visible rows with it.
        adapter.update();
        regionsListView.invalidateViews();
    }
    
    //on-click listener for arrow button - launches home-country fragment
    private View.OnClickListener arrowClickListener = new View.OnClickListener () {

        public void onClick(View arg0) {
            showHomeCountryDialog();
        }

    };  
    
    //on-click listener for download button - initiates download/update process
    private View.OnClickListener downloadClickListener = new View.OnClickListener () {

        public void onClick(View arg0) {

            switch (currentStatus) {
            case PRE_DOWNLOAD:
            // Execution continues into the UPDATE_DONE case because there is no break here.
            case UPDATE_DONE:
                // Starting or restarting a download is allowed only with a network connection;
                // otherwise checkNetwork posts the error message.
                if (checkNetwork()) {
                    startDownload();
                }
                break;
            // A finished download behaves like PRE_DOWNLOAD: the click starts a fresh
            // check-and-download run.
            case DOWNLOAD_DONE:
                if (checkNetwork()) {
                    startDownload();
                }
                break;
            case DOWNLOADING:
                stopDownload();
                break;
            case PAUSING:
                // Resuming skips the network check that the other start paths perform.
                startDownload();
                break;
            // Clicks during extraction or update do nothing, and updateButtonState disables the
            // button in these states anyway.
            case EXTRACTING:
                break;
            case UPDATING:
                break;
            default:
                break;
            }

        }
    };
}
