/*
 * Shows the details of one hotspot passed in by intent, and, when Google Play services are
 * available and the finder is online, enriches the screen through a chain of asynchronous queries
 * whose results come back as messages to UiHandler. A basic place search runs first; its success
 * supplies the place id for the details query and starts the street view and static map image
 * tasks, and the details result then starts up to MAX_PHOTOS photo tasks feeding the pager.
 * updateDisplay fills the text views from the hotspot record and from the shared
 * HotspotDataStore.placeDetails, which the handler and click listeners also read. Lifecycle
 * callbacks pause, resume and cancel the running queries and tasks, and click listeners open
 * directions, the dialer, a report page or a street view screen.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendaTro.OpenMobile.BuildConfig;
import com.fendaTro.OpenMobile.CirclePageIndicator;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.HotspotDataStore;
import com.fendaTro.OpenMobile.hotspot.HotspotRecord;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils;
import com.fendaTro.OpenMobile.hotspot.HsfDataLoader;
import com.fendaTro.OpenMobile.hotspot.OpenHours;
import com.fendaTro.OpenMobile.hotspot.PlaceDetails;
import com.sollevel.data.ConnectionSettings;
import com.sollevel.data.UserSettings;
import com.sollevel.util.AppLog;
import com.sollevel.util.LogUtils;
import com.sollevel.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * HotspotDetailActivity handles the display of the detailed information
 * of a given hotspot location.
 */
@SuppressLint("NewApi")
public class HotspotDetailActivity extends BaseActivity {
    /**
     * Tag passed to every AppLog call here, and read by UiHandler through its activity reference.
     */
    private final String logTag = "OM.HotspotDetailActivity";

    // Hotspot record for a given SSID
    HotspotRecord hotspot = null;
    /**
     * Coordinates read as strings from the intent and only logged in onCreate; the queries use the
     * hotspot record's own coordinates instead.
     */
    String latitude = null;
    String longitude = null;

    private TextView siteNameView;
    private TextView openCloseView;
    private TextView websiteView;
    private ImageView streetViewImage;
    /**
     * UiHandler and updateDisplay reach the street view image through this reference, which is set
     * in onCreate before any query is started.
     */
    WeakReference<ImageView> streetViewImageRef;
    private FrameLayout callLayout;
    private TextView addressView;
    Button directionButton;
    Button callButton;
    Button reportButton;

    private boolean useKmUnit = true;
    private int photoHeight;
    private int photoWidth;

    private int streetViewHeight;
    /**
     * Bitmaps appended by UiHandler in the order the photo tasks finish, not the order of the
     * photo references; the pager adapter is notified after each one.
     */
    List<Bitmap> photoBitmaps;
    /**
     * Holds the tasks of the current photo batch; startPhotoQueries clears it before each batch.
     */
    List<PhotoTask> photoTasks;
    /**
     * Each of these three tasks is created once in onCreate and run through executePhotoTask; an
     * AsyncTask instance can run only once, so a second execute of the same instance throws
     * IllegalStateException, which executePhotoTask turns into a false result.
     */
    PhotoTask streetViewTask;
    PhotoTask noStreetViewTask;
    PhotoTask staticMapTask;
    /**
     * Number of photos requested in the current batch, the reference count capped at MAX_PHOTOS.
     */
    int photoCount;
    /**
     * Each timer is built with QUERY_TIMEOUT for both of its first two arguments and with one of
     * the index constants below naming the request it covers.
     */
    TimeoutTimer photoTimer;
    TimeoutTimer streetViewTimer;
    TimeoutTimer noStreetViewTimer ;
    TimeoutTimer staticMapTimer;

    FrameLayout emptyStreetViewLayout;
    private FrameLayout directionLayout;
    private ImageView emptyStreetViewImage;
    WeakReference<ImageView> emptyStreetViewImageRef;
    private ImageView emptyStreetViewBackground;
    private WeakReference<ImageView> emptyStreetViewBackgroundRef;
    // paging indicator
    CirclePageIndicator pageIndicator ;

    /**
     * Upper bound on photo tasks per place: with 8 references only the first 5 are fetched, with 3
     * references all 3.
     */
    private final int MAX_PHOTOS = 5 ;
    /**
     * The index constants match the second argument given to each PhotoTask (0 for photos, 1, 2
     * and 3 for the single-image tasks) and the last argument of the matching TimeoutTimer.
     */
    private final int STREET_VIEW_INDEX = 1;
    private final int NO_STREET_VIEW_INDEX = 2;
    private final int STATIC_MAP_INDEX = 3;
    private final int PHOTO_INDEX = 0;
    /**
     * Passed unchanged as both of the first two TimeoutTimer arguments for every query.
     */
    private final int QUERY_TIMEOUT = 20000;

    /**
     * UiHandler shows the searching text on a basic-search progress message only while this is
     * zero or less.
     */
    int searchState = 0;
    /**
     * Street view and static map results set this back to null; onResume fills it from a cached
     * file or starts a query for it.
     */
    Bitmap noStreetViewBitmap = null;
    /**
     * Set when street view is reported unavailable and cleared once the no-street-view bitmap has
     * been shown.
     */
    boolean pendingNoStreetView = false;

    // used for all Google Places Detail related query
    private DetailQuery detailQuery;
    /**
     * Photo progress indicator; shown at 50 when a photo task starts and switched to indeterminate
     * on a photo progress message.
     */
    ProgressBar progressBar;

    /**
     * Kept so onPause, onStop and onDestroy can tell the queries the activity closed and onResume
     * can resume them.
     */
    private BasicInfoQuery basicInfoQuery;
    private PhotoQuery photoQuery;
    private StreetViewQuery streetViewQuery; // for streetview, and no street view
    private StaticMapQuery staticMapQuery;

    HsfDataLoader hsfDataLoader;

    private ImageView siteIconView;
    private WeakReference<ImageView> siteIconViewRef;
    private TextView ssidView;
    private TextView distanceView;

    /**
     * Both set at the start of onCreate; activityContext is used to check Play services and to
     * launch the route map.
     */
    Context appContext;
    Context activityContext;

    /**
     * Pager of place photos; hidden whenever there are no photo references or the place details
     * are not usable.
     */
    ViewPager photoPager;
    private PagerAdapter pagerAdapter;

    /**
     * Cleared in onCreate when Play services are missing; together with online mode it decides
     * whether any network query runs.
     */
    private boolean playServicesAvailable = true;

    /**
     * This class handles GP detail and photos related messages. It uses weak reference
     * to avoid be hold when activity is destroyed.
     */
    private static class UiHandler extends Handler {
        /**
         * Weak so a message still queued after the activity is gone is dropped instead of keeping
         * the activity alive.
         */
        WeakReference<HotspotDetailActivity> mActivity;
        public UiHandler(HotspotDetailActivity activity) {
            mActivity = new WeakReference<HotspotDetailActivity>(activity);
        }

        /**
         * Runs on the looper the handler was created on, so each case may touch the activity's
         * views directly; every case first needs the activity to still be reachable.
         */
        @Override
        public void handleMessage(Message msg) {
            HotspotDetailActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Details are read from the shared HotspotDataStore.placeDetails rather than
                    // from the message, so the store must already hold the new details when this
                    // message arrives.
                    case MessageUtils.HSF_GP_PLACE_DETAILS_SUCCESS:
                    	if (BuildConfig.DEBUG) {
                    		AppLog.d(activity.logTag, "Photo query START");
                    	}

                        List<String> photoReferenceList = HotspotDataStore.placeDetails.getmPhotoReferenceList();
                        activity.startPhotoQueries(photoReferenceList);
                        activity.updateDisplay();
                        break;
                    // Each successful photo grows the list by one and refreshes the pager and its
                    // indicator, so pages appear one at a time as tasks finish.
                    case MessageUtils.HSF_GP_PHOTO_SUCCESS:
                        AppLog.i(activity.logTag, "Got photo!!");
                        if (msg.obj != null) {
                        	PhotoTask photoTask = (PhotoTask) msg.obj;
                        	if (BuildConfig.DEBUG) {
                        		AppLog.i(activity.logTag, "Add this bitmap into complete photo List");
                        	}
                            activity.photoBitmaps.add(photoTask.getPhotoBitmap());
                        	if (BuildConfig.DEBUG) {
                                AppLog.i(activity.logTag, "The current photoBitmaps size is: "
                                    + activity.photoBitmaps.size());
                        	}

                            // update view pager
                            activity.pagerAdapter.notifyDataSetChanged();

                            activity.pageIndicator.notifyDataSetChanged();

                        } else {
                            AppLog.i(activity.logTag, "The returned photo is null!!");
                        }

                        break;
                    // A failed photo is only logged; the pager keeps whatever photos already
                    // arrived.
                    case MessageUtils.HSF_GP_PHOTO_FAILED:
                        AppLog.i(activity.logTag, "Don't get the photo due to failure");
                        if (BuildConfig.DEBUG && msg.obj != null) {
                            // information about the failure exception
                            Exception exp = (Exception) msg.obj;
                            AppLog.i(activity.logTag, "the failure exception is: "
                                + exp.getStackTrace().toString());
                        }

                        break;
                    // The basic search returns the matched record, whose place id drives the
                    // details query; street view and static map start here too because both need
                    // the hotspot's coordinates.
                    case MessageUtils.HSF_GP_SEARCH_BASIC_SUCCESS:
                        activity.hotspot = (HotspotRecord) msg.obj;
                        AppLog.d(activity.logTag,
                            "onCreate: Get the intent with HotspotRecord: "
                                + LogUtils.addEncDelimiter(activity.hotspot.toString()));

                        activity.startDetailQuery(activity.hotspot.getmPlaceId());
                        activity.startStreetViewQuery();
                        activity.startStaticMapQuery();
                        break;
                    // With a hotspot already known the details query still runs on its place id;
                    // otherwise the record is taken from the message, or, failing that, from
                    // HotspotDataStore's selected hotspot, and no details query is started on that
                    // branch.
                    case MessageUtils.HSF_GP_SEARCH_BASIC_FAILED:
                        AppLog.w(activity.logTag, "Basic info search failed!");
                        if (activity.hotspot != null) {
                            activity.startDetailQuery(activity.hotspot.getmPlaceId());
                        } else {
                            activity.hotspot = (HotspotRecord) msg.obj;
                            if (activity.hotspot != null) {
                                AppLog.i(activity.logTag,
                                    "activity hotspot is null, msg object contains hostspotRecord: "
                                        + activity.hotspot);
                            } else {
                                AppLog.i(activity.logTag, "activity hotspot object is null!!");
                                activity.hotspot = (HotspotRecord) HotspotDataStore.getSelectedHotspot();
                            }
                        }

                        break;
                    // The pager is hidden only if no photo has arrived yet, so photos already
                    // shown stay visible.
                    case MessageUtils.HSF_GP_SEARCH_DETAIL_FAILED:
                        AppLog.w(activity.logTag, "GPPlaceDetails search failed!");
                        if (activity.photoBitmaps != null && activity.photoBitmaps.size() == 0) {
                            activity.photoPager.setVisibility(View.GONE);
                            activity.pageIndicator.setVisibility(View.GONE);
                        }
                        break;
                    // Switches the bar to indeterminate, replacing the fixed 50 set when the task
                    // was started.
                    case MessageUtils.HSF_GP_PHOTO_PROGRESS:
                        AppLog.i(activity.logTag, "Msg: HSF_GP_PHOTO_PROGRESS");
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.progressBar.setIndeterminate(true);
                        break;
                    case MessageUtils.HSF_GP_STREETVIEW_PROGRESS:
                        AppLog.i(activity.logTag, "Msg: HSF_GP_STREETVIEW_PROGRESS");
                        break;
                    // Only records that a no-street-view image is awaited; the image itself
                    // arrives with the no-street-view update message.
                    case MessageUtils.HSF_GP_STREETVIEW_UNAVAILABLE:
                        AppLog.i(activity.logTag, "Msg: HSF_GP_STREETVIEW_UNAVAILABLE");
                        activity.pendingNoStreetView = true;
                        break;
                    case MessageUtils.HSF_GP_STREETVIEW_AVAILABLE:
                        AppLog.i(activity.logTag, "Msg: HSF_GP_STREETVIEW_AVAILABLE");
                        break;
                    case MessageUtils.HSF_GP_SEARCH_BASIC_PROGRESS:
                        // A positive searchState leaves the site name unchanged; otherwise the
                        // name is replaced with a waiting text until updateDisplay sets it.
                        if (activity.searchState > 0) {
                        } else {
                            activity.siteNameView.setText("Searching, please wait...");
                        }
                        break;
                    case MessageUtils.HSF_GP_SEARCH_DETAIL_PROGRESS:
                        AppLog.i(activity.logTag, "Msg: Web fetching from the Google place detail query.");
                        break;
                    // The no-street-view bitmap is kept in the field and shown in the street view
                    // slot, and the pending flag is cleared.
                    case MessageUtils.HSF_GP_NOSV_UPDATE:
                        AppLog.i(activity.logTag, "Got NoStreetView bitmap!");
                        if (msg.obj != null) {
                        	PhotoTask photoTask = (PhotoTask) msg.obj;
                            activity.noStreetViewBitmap = photoTask.getPhotoBitmap();
                            if (BuildConfig.DEBUG) {
                            	 AppLog.i(activity.logTag, "got noStreetView bitmap: "
                                     + activity.noStreetViewBitmap.getByteCount());
                            }
                            activity.streetViewImageRef.get().setImageBitmap(activity.noStreetViewBitmap);
                            activity.pendingNoStreetView = false;
                        } else {
                            AppLog.i(activity.logTag, "The returned no Streetview photo is null!!");
                        }
                        break;
                    // Street view and static map results both draw into the same street view
                    // image, so whichever result arrives last is the one shown.
                    case MessageUtils.HSF_GP_SV_UPDATE:
                        AppLog.i(activity.logTag, "Got StreetView bitmap!");
                        if (msg.obj != null) {
                            AppLog.i(activity.logTag, "got streetView background successfully!");

                            // Clears the no-street-view bitmap so it is not treated as the current
                            // image once a real one is shown.
                            activity.noStreetViewBitmap = null;
                            PhotoTask photoTask = (PhotoTask) msg.obj;
                            activity.streetViewImageRef.get().setImageBitmap(photoTask.getPhotoBitmap());
                        } else {
                            AppLog.i(activity.logTag, "The returned StreetView photo is null!!");
                        }
                        break;
                    case MessageUtils.HSF_GP_SM_UPDATE:
                        AppLog.i(activity.logTag, "Got Static Map bitmap!");
                        if (msg.obj != null) {
                            AppLog.i(activity.logTag, "got Static Map successfully!");
                            activity.noStreetViewBitmap = null;
                            PhotoTask photoTask = (PhotoTask) msg.obj;
                            activity.streetViewImageRef.get().setImageBitmap(photoTask.getPhotoBitmap());

                        } else {
                            AppLog.i(activity.logTag, "The returned Static map is null!!");
                        }
                        break;
                    // Any other message code is only logged as an error.
                    default:
                        AppLog.e(activity.logTag, "Msg " + msg.what + " not implemented yet");
                }
            }
        }
    }

    /**
     * Created during construction, so it uses the looper of the thread that constructs the
     * activity and passes this activity to the handler's weak reference.
     */
    Handler uihandler = new UiHandler(this);

    /**
     * Cancels a task only while it is pending or running; null and finished tasks are skipped, and
     * any exception from the status check or cancel is logged instead of thrown.
     */
    private void cancelTask(AsyncTask task) {
        try {
            if (task != null && (task.getStatus() == AsyncTask.Status.PENDING
                    || task.getStatus() == AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        } catch (Exception e) {
            AppLog.e(logTag, e.getMessage());
        }
    }

    /**
     * Start Google Places Details query.
     *
     */
    private void startDetailQuery(String placeId) {
        AppLog.d(logTag, "start GPDetail query.");
        // The query takes this activity twice, as context and as owner, plus the handler that
        // receives its progress, success and failure messages; the instance is kept for pause and
        // resume.
        detailQuery = new DetailQuery(this, this, uihandler, placeId);
        detailQuery.search();
    }

    /**
     * Start one PhotoTask per photo reference, at most MAX_PHOTOS of them.
     *
     * @param photoReferenceList
     */
    private void startPhotoQueries(List<String> photoReferenceList) {
        AppLog.d(logTag, "start GPPhoto query.");
        // Clearing first keeps tasks from an earlier details result out of the new batch.
        photoTasks.clear();
        // With no references there is nothing to page through, so the pager and indicator are
        // hidden and no timer is started.
        if (photoReferenceList == null || photoReferenceList.size() == 0 ){
            AppLog.i(logTag, "photoReference list is zero, display the default photo.");
            photoPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            return;
        }
        // Caps the batch: 7 references give 5 photo tasks, 2 references give 2.
        photoCount = photoReferenceList.size() >= MAX_PHOTOS ? MAX_PHOTOS : photoReferenceList.size();
        AppLog.i(logTag, "The total number of photos is: " + photoCount);

        // One timer covers the whole photo batch, not each photo task.
        photoTimer = new TimeoutTimer(this, QUERY_TIMEOUT, QUERY_TIMEOUT, PHOTO_INDEX);
        photoTimer.start();
        for (int i=0; i<photoCount; i++) {
            // PhotoQuery is used here only to build the request URL from the computed photo size
            // and the reference; the download itself is done by the PhotoTask.
            photoQuery = new PhotoQuery(this, this, uihandler, String.valueOf(photoHeight),
                String.valueOf(photoWidth), photoReferenceList.get(i));
            String urlStr = photoQuery.getUrlString();
            // Every photo task gets PHOTO_INDEX's value, so the handler treats all of their
            // results the same way.
            PhotoTask task = new PhotoTask(this, 0);
            photoTasks.add(task);
            // The progress bar is shown only when a task actually started; an empty URL or an
            // execute failure leaves it untouched.
            boolean execute = executePhotoTask(task,urlStr);

            if (execute) {
                progressBar.setProgress(50);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Whether the hotspot finder is in online mode.
     */
    private boolean isOnlineMode() {
        return HotspotUtils.isOnlineMode();
    }

    /**
     * Execute PhotoTask with the given url.
     *
     * @param task
     * @param urlStr
     */
    @SuppressLint("NewApi")
    private boolean executePhotoTask(PhotoTask task, String urlStr) {
        // Returns true only when a non-empty URL was handed to the task without an
        // IllegalStateException.
        boolean taskExecuted = true;
        if (urlStr != null && urlStr.length() > 0) {
            try {
                // From Honeycomb on, the thread pool executor lets the photo, street view and
                // static map tasks download in parallel; older versions use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlStr);
                } else {
                    task.execute(urlStr);
                }
            } catch (IllegalStateException e) {
                // An AsyncTask that is already running or finished throws IllegalStateException on
                // execute; that case is reported as not executed.
                e.printStackTrace();
                taskExecuted = false;
            }
        } else {
            // A null or empty URL never starts the task.
            taskExecuted = false;
        }

        return taskExecuted;
    }

    /**
     * Calculate photo width and height based on screen size.
     *
     */
    private void computeImageSize() {
        // Display.getWidth and getHeight give the current display size in pixels, which is fixed
        // once here in onCreate.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        photoWidth = width;
        // Photos and street view both get a fifth of the screen height at full width: a 1080 by
        // 1920 screen gives 1080 by 384.
        photoHeight = (int) (height * 0.2);
        streetViewHeight = (int) (height * 0.2);

        AppLog.i(logTag, "ImageSize: " + "width = " + photoWidth + ", photo height = " + photoHeight
            + ", streetView height = " + streetViewHeight);
    }

    /**
     * The click listener for Get Direction button
     */
    private View.OnClickListener directionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // String.valueOf keeps a null hotspot or null place details loggable as the text null.
            AppLog.i(logTag, "local direction: the selected hotspot is: " + LogUtils.addEncDelimiter(String.valueOf(hotspot)));
            AppLog.i(logTag, "local direction: google place object: " + LogUtils.addEncDelimiter(String.valueOf(HotspotDataStore.placeDetails)));

            // Directions need only the hotspot record, not the place details; the pressed drawable
            // is reset to btn_up in onResume.
            if (hotspot != null) {
                directionButton.setBackgroundResource(R.drawable.btn_down);
                HsfOfboardingHeplers.launchMapForRoute(activityContext, hotspot);
            } else {
                AppLog.e(logTag, "Missing Google Place details!");
            }
        }
    };

    /**
     * The click listener for Call button
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The phone number comes from the shared place details, so without them the button
            // only logs.
            if (HotspotDataStore.placeDetails != null) {
                callButton.setBackgroundResource(R.drawable.btn_down);
                String tel = HotspotDataStore.placeDetails.getmPhone();
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                startActivity(intent);
            } else {
                AppLog.e(logTag, "Missing Google Place details!");
            }
        }
    };

    /**
     * The click listener for report incorrect location button
     */
    private View.OnClickListener reportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the button pressed, then opens the fixed report address in a viewer chosen by
            // the system.
            reportButton.setBackgroundResource(R.drawable.btn_down);
            // launch open in browser
            String url = HotspotUtils.REPORT_LOCATION_URL;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    };

    /**
     * The click listener for Street View Button
     */
    private View.OnClickListener streetViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The destination string is built from the place details and handed to ViewStreetMap
            // together with the place name.
            if (HotspotDataStore.placeDetails != null) {
                String url = HotspotUtils.getGooglePlaceLocation(HotspotDataStore.placeDetails);
                Intent i = new Intent(getApplicationContext(), ViewStreetMap.class);
                i.putExtra(LocalDirectionActivity.DEST_LOCATION, url);
                i.putExtra(HotspotUtils.HOTSPOT_INFO,
                    HotspotDataStore.placeDetails.getmName());
                startActivity(i);
            } else {
                AppLog.e(logTag, "Missing Google Place details!");
            }
        }
    };

    /**
     * Update UI based on Google Details query results.
     *
     */
    @SuppressLint("NewApi")
    final void updateDisplay() {
        // Safe to call before any query result: without a hotspot the first block is skipped, and
        // without usable details only the hotspot fields are shown.
        AppLog.d(logTag, "setDisplay");
        if (hotspot != null) {
            setTitle(hotspot.getmSiteName());
            // set logo site icon
            siteIconViewRef.get().setBackgroundResource(hotspot.getmImageResource());
            String ssid = String.format(getResources().getString(R.string.network_ssid),hotspot.getmSsid());
            ssidView.setText(ssid);

            // set distance
            useKmUnit = UserSettings.getInstance(getApplicationContext()).isHotspotDistanceKMUnit();
            // The unit is read from user settings on every call, so a changed setting takes effect
            // on the next refresh.
            distanceView.setText(HotspotUtils.getDistanceString(hotspot.getmDistance(), useKmUnit));
            siteNameView.setText(hotspot.getmSiteName());
            // Parts are joined with commas as stored, so a missing part appears as the text null:
            // a site address, city, state and country give one line.
            String address = hotspot.getmSiteAddress() + ", " + hotspot.getmCity() + ", "
                + hotspot.getmState() + ", " + hotspot.getmCountry();

            addressView.setText(address);
        }

        // Place details are applied only when their status is OK, compared without regard to case,
        // and a hotspot is known.
        PlaceDetails gpDetails = HotspotDataStore.placeDetails;
        if ((gpDetails != null) && (gpDetails.getmStatus() != null)
            && gpDetails.getmStatus().equalsIgnoreCase("OK")) {
            if (hotspot != null) {
                // The open flag is a string; only true, in any case, counts as open, and any other
                // non-empty value shows Closed in red.
                String isOpenNow = gpDetails.getmIsOpenNow();
                String openTimeDisplay = null;
                if (!StringUtils.isNullOrEmpty(isOpenNow)) {
                    if (isOpenNow.equalsIgnoreCase("true")) {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar numbers days from Sunday as 1, so subtracting one gives the map
                        // key: on a Wednesday DAY_OF_WEEK is 4 and the key looked up is 3.
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        Map<String, OpenHours> openHoursMap = gpDetails.getmOpenHoursMap();
                        if (openHoursMap.containsKey(String.valueOf(dayOfWeek - 1))) {
                            OpenHours openHoursObj = openHoursMap.get(String.valueOf(dayOfWeek - 1));
                            openTimeDisplay = "Open today: " + openHoursObj.openTime + "-"
                                + openHoursObj.closeTime;
                        } else {
                            AppLog.i(logTag, "GP showing Open Now, but no open hours are provided.");

                            // Open now but with no hours for today still shows that the place is
                            // open, without times.
                            openTimeDisplay = "Open today";

                        }
                    } else {
                        openTimeDisplay = "Closed";
                        openCloseView.setTextColor(getResources().getColor(
                            R.color.closed_red));
                    }

                    openCloseView.setText(openTimeDisplay);
                    openCloseView.setVisibility(View.VISIBLE);
                }

                // show the callButton only if a phone number is available and calls are possible
                if (!StringUtils.isNullOrEmpty(gpDetails.getmPhone()) && canCall()) {
                    // The call row appears only with a phone number and when the connection
                    // settings are not Wi-Fi only; otherwise it stays as laid out.
                    callLayout.setVisibility(View.VISIBLE);
                }

                // The website line is shown only when the details carry a website.
                if (!StringUtils.isNullOrEmpty(gpDetails.getmWebsite())) {
                    websiteView.setText(gpDetails.getmWebsite());
                    websiteView.setVisibility(View.VISIBLE);
                }
            }
        }

        // When the details are missing or not OK but a hotspot is known, no photos can arrive, so
        // the pager and indicator are hidden.
        if (((gpDetails != null) && (gpDetails.getmStatus() != null) && gpDetails
            .getmStatus().equalsIgnoreCase("OK")) == false && hotspot != null) {
            photoPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the empty camera icon and the placeholder background colour into the empty street view
     * slot.
     */
    final void showEmptyPhoto() {
        // display emptyPhoto
        emptyStreetViewImageRef.get().setImageResource(R.drawable.icon_empty_camera);
        emptyStreetViewBackgroundRef.get().setBackgroundColor(getResources().getColor(R.color.hsf_empty_holder_bg_color));
    }

    /**
     * Refresh the photo pager and its page indicator.
     *
     */
    final void refreshPhotos() {

        // The adapter is notified before the pager is shown and redrawn, and the indicator last so
        // it counts the updated pages.
        pagerAdapter.notifyDataSetChanged();
        photoPager.invalidate();
        photoPager.setVisibility(View.VISIBLE);
        pageIndicator.setVisibility(View.VISIBLE);
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Calls are offered only when the connection settings are not Wi-Fi only.
     */
    private boolean canCall() {
        return !ConnectionSettings.getInstance(getApplicationContext()).isWiFiOnly();
    }

    /**
     * GPPlaceSearch for the selected hotspot location.
     * The basic information is needed in order to query GPPlaceDetails.
     */
    private void startBasicQuery() {
        // Keywords and coordinates both come from the hotspot, so hotspot must be set before this
        // is called; onCreate calls it only after reading the intent.
        AppLog.d(logTag, "start GPBasic query.");
        String keywords = buildSearchQuery();
        // These locals hide the latitude and longitude fields; the query uses the record's numeric
        // coordinates converted to strings.
        double latitude = hotspot.getmLatitude();
        double longitude = hotspot.getmLongitude();
        basicInfoQuery =  new BasicInfoQuery(this, this, uihandler,
                String.valueOf(latitude), String.valueOf(longitude), keywords);
            basicInfoQuery.search();
    }

    /**
     * Calling GPStreetView with Url
     */
    final void startStreetViewQuery() {
        AppLog.d(logTag, "start GPStreetView query.");
        // Sized to the street view height and full photo width; the preallocated streetViewTask
        // performs the download, with the query only supplying the URL.
        streetViewQuery = new StreetViewQuery(this, this, uihandler, String.valueOf(hotspot.getmLatitude()),
            String.valueOf(hotspot.getmLongitude()), String.valueOf(streetViewHeight),
            String.valueOf(photoWidth));
        String urlStr = streetViewQuery.getUrlString();
        // The timer is started before the task, so it runs even if executePhotoTask returns false.
        streetViewTimer = new TimeoutTimer(this, QUERY_TIMEOUT, QUERY_TIMEOUT, STREET_VIEW_INDEX);
        streetViewTimer.start();
        executePhotoTask(streetViewTask, urlStr);
    }

    /**
     * Calling GPStreetView with Url, always using a fixed position,
     * to retrieve the no street view image.
     */
    private void startNoStreetViewQuery() {
        // Uses fixed coordinates instead of the hotspot's, so the image fetched does not depend on
        // the hotspot shown.
        AppLog.d(logTag, "start NoStreetView query.");
        // Coordinates: Latitude: 42.293564° N Longitude: 30.146484° W
        streetViewQuery = new StreetViewQuery(this, this, uihandler, "42.293564", "-30.146484",
            String.valueOf(streetViewHeight), String.valueOf(photoWidth));
        // The URL size matches the street view query, so either image fits the same slot.
        String urlStr = streetViewQuery.getUrlString();
        noStreetViewTimer = new TimeoutTimer(this, QUERY_TIMEOUT, QUERY_TIMEOUT, NO_STREET_VIEW_INDEX);
        noStreetViewTimer.start();
        // Runs the single noStreetViewTask instance; its result arrives as a no-street-view update
        // message.
        executePhotoTask(noStreetViewTask, urlStr);
    }

    /**
     * Calling GPStaticMap with Url
     *
     */
    final void startStaticMapQuery() {
        // The static map uses the same size and coordinates as the street view and draws into the
        // same image view.
        AppLog.d(logTag, "start StaticMap query.");
        staticMapQuery = new StaticMapQuery(this, this, uihandler, String.valueOf(hotspot.getmLatitude()),
            String.valueOf(hotspot.getmLongitude()), String.valueOf(streetViewHeight),
            String.valueOf(photoWidth));
        String urlStr = staticMapQuery.getUrlString();
        staticMapTimer = new TimeoutTimer(this, QUERY_TIMEOUT, QUERY_TIMEOUT, STATIC_MAP_INDEX);
        staticMapTimer.start();
        // Runs the preallocated staticMapTask; its result arrives as a static map update message.
        executePhotoTask(staticMapTask, urlStr);
    }

    /**
     * Builds the search keywords from the hotspot's map search name and site address.
     *
     * @return the search keywords
     */
    private String buildSearchQuery() {
        // Joins name and address with one space: a search name Cafe and address 1 Main St give
        // Cafe 1 Main St; a null part is appended as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(hotspot.getmMapSearchName()).append(" ");
        sb.append(hotspot.getmSiteAddress());
        return sb.toString();
    }

    /**
     * Cancels the three single-image tasks; the per-photo tasks in photoTasks are not cancelled
     * here.
     */
    private void cancelTasks() {
        cancelTask(staticMapTask);
        cancelTask(streetViewTask);
        cancelTask(noStreetViewTask);
    }

    /**
     * Notify the basic and detail queries that the activity is closed.
     */
    private void stopQueries() {
        // The basic and detail queries are told the activity closed; onResume resumes each of
        // them that exists.
        if (basicInfoQuery != null) {
            // Queries that were never created are skipped; onResume calls activityResumed on the
            // same instances.
            basicInfoQuery.activityClosed();

        }

        if (detailQuery != null) {
            detailQuery.activityClosed();
        }
    }

    /**
     * Builds the task list and image sizes before the layout, wires views and listeners, reads the
     * hotspot from the intent, and only then starts the first query, which needs all of them.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        AppLog.d(logTag, "Inside onCreate()");
        // Both contexts are set before anything that uses them, including the Play services check
        // and the click listeners.
        appContext = getApplicationContext();
        activityContext = this;

        setTitle(getString(R.string.option_hotspot_finder));

        // The list and the single-image tasks must exist before any query can report back through
        // the handler.
        photoBitmaps = new ArrayList<Bitmap>();
        photoTasks = new ArrayList<PhotoTask>();
        streetViewTask = new PhotoTask(this, 1);
        noStreetViewTask = new PhotoTask(this, 2);
        staticMapTask = new PhotoTask(this, 3);
        // Sizes are computed before any query is built, since every image URL uses them.
        computeImageSize();
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.hotspot_detail);

        // The result, together with online mode, is checked twice below: once for the street view
        // views and once for starting the query chain.
        if (!HotspotUtils.isGooglePlayServicesAvailable(activityContext)) {
            playServicesAvailable = false;
        }

        photoPager = (ViewPager) findViewById(R.id.view_pager);
        // The pager and adapter both take this activity; the indicator is bound to the pager so it
        // follows its pages.
        photoPager.setOnTouchListener(new PagerTouchListener(this));
        pagerAdapter = new PhotoPagerAdapter(this);
        photoPager.setAdapter(pagerAdapter);
        photoPager.setVisibility(View.VISIBLE);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(photoPager);

        // Each view that UiHandler or updateDisplay touches through a weak reference gets its
        // reference here, right after lookup.
        emptyStreetViewLayout = (FrameLayout) findViewById(R.id.empty_streetview_layout);
        emptyStreetViewImage = (ImageView) findViewById(R.id.empty_streetview_image);
        emptyStreetViewImageRef = new WeakReference<ImageView>(emptyStreetViewImage);
        directionLayout = (FrameLayout) findViewById(R.id.direction_layout);
        emptyStreetViewBackground = (ImageView) findViewById(R.id.empty_streetview_background);
        emptyStreetViewBackgroundRef = new WeakReference<ImageView>(emptyStreetViewBackground);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_photo);

        siteIconView = (ImageView) findViewById(R.id.siteIcon);
        siteIconViewRef = new WeakReference<ImageView>(siteIconView);
        ssidView = (TextView) findViewById(R.id.ssid);
        distanceView = (TextView) findViewById(R.id.distance);

        siteNameView = (TextView) findViewById(R.id.siteName);
        openCloseView = (TextView) findViewById(R.id.open_close);
        websiteView = (TextView) findViewById(R.id.website);
        streetViewImage = (ImageView) findViewById(R.id.street_view);
        streetViewImageRef = new WeakReference<ImageView>(streetViewImage);
        addressView = (TextView) findViewById(R.id.address);
        directionButton = (Button) findViewById(R.id.direction);
        callButton = (Button) findViewById(R.id.call);
        reportButton = (Button) findViewById(R.id.report);
        callLayout =(FrameLayout) findViewById(R.id.call_framelayout);

        // Direction, call and report buttons are wired in both modes; the street view click only
        // when its views stay visible.
        directionButton.setOnClickListener(directionListener);
        callButton.setOnClickListener(callListener);
        reportButton.setOnClickListener(reportListener);
        // Without Play services or online mode, the direction row and both street view views are
        // hidden, since no street view or map image will be fetched.
        if (playServicesAvailable && isOnlineMode()) {
            streetViewImage.setClickable(true);
            streetViewImage.setOnClickListener(streetViewListener);
            emptyStreetViewBackground.setOnClickListener(streetViewListener);

        } else {

            directionLayout.setVisibility(View.GONE);
            streetViewImage.setVisibility(View.GONE);
            emptyStreetViewLayout.setVisibility(View.GONE);
        }

        // Get the hotspot object from the given intent
        Intent intent = getIntent();
        // The record arrives as a parcelable under hotspot_record and the coordinates as strings
        // under latitude and longitude.
        if (intent != null) {
            hotspot = intent.getParcelableExtra("hotspot_record");
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");
            AppLog.i(1, logTag,
                "Get the intent with HotspotRecord: " + LogUtils.addEncDelimiter(hotspot.toString()));
            AppLog.i(1, logTag, "The initial searched lat is: " + LogUtils.addEncDelimiter(latitude)
                + ", lon is: " + LogUtils.addEncDelimiter(longitude));

        }

        // Online with Play services, the basic query starts the message chain that ends in
        // updateDisplay; otherwise the screen is filled once from the intent data alone.
        if (playServicesAvailable && isOnlineMode()) {
            // query basic information to retrieve placeId
            startBasicQuery();
        } else {
            updateDisplay();
        }
    }

    @Override
    protected void onDestroy() {
    
    	// Tasks are cancelled and queries told the activity closed before super.onDestroy and the
    	// drawable cleanup.
    	cancelTasks();
    	
        // stop queries
        stopQueries();
        super.onDestroy();
        // Unbinds drawables from the root detail view after the superclass has finished
        // destroying.
        unbindDrawables(findViewById(R.id.detailview_parent));

        // Call Garbage Collection
        System.gc();

     }

    @Override
    protected void onPause() {

        // Only the queries are told the activity closed on pause; running image tasks continue.
        super.onPause();
        // pause queries
        stopQueries();
    }

    @Override
    protected void onResume() {

        // Resumes only queries already created, the same instances stopQueries paused.
        super.onResume();
        // resume queries
        if (basicInfoQuery != null) {
            basicInfoQuery.activityResumed();
        }
        if (detailQuery != null) {
            detailQuery.activityResumed();
        }

       // update action bar buttons background after reopen hsf
        if (directionButton != null) {
            // Resets the pressed drawables the click listeners set, so the buttons look unpressed
            // after returning to this screen.
            directionButton.setBackgroundResource(R.drawable.btn_up);
        }
        if (callButton != null) {
            callButton.setBackgroundResource(R.drawable.btn_up);
        }
        if (reportButton != null) {
            reportButton.setBackgroundResource(R.drawable.btn_up);
        }

        // In online mode the no-street-view image is first read from a cached file; the network
        // query runs only when that file yields no bitmap.
        if (isOnlineMode()) {
            noStreetViewBitmap = HotspotUtils.getNoStreetviewImageFromFile(appContext, "Temp", "noStreetviewImage.png");
            // A missing or unreadable file means the query is started, once per resume until a
            // bitmap is obtained.
            if (noStreetViewBitmap == null) {
                startNoStreetViewQuery();
                AppLog.i(logTag, "search for no StreetView image, this should hanppen only once");
            }
        }
    }

    @Override
    protected void onStop() {
    	
    	// Stopping cancels the single-image tasks and closes the queries; onResume later resumes
    	// the same queries.
    	cancelTasks();
    	
        stopQueries();
        super.onStop();
     }
}
