/*
 * Shows one hotspot's icon, name and address with a set of problem checkboxes and a free-text
 * field, then sends the user's report as JSON. onCreate requires the "hotspot_record", "latitude"
 * and "longitude" intent extras and finishes at once if any is missing. Checkbox clicks update
 * checkedStates and hasSelection, and the text watcher updates feedbackEntered. Both then call
 * updateSubmitButton, which enables Submit only while at least one of the two is true. On submit,
 * buildReportJson turns the current UI state into a one-element JSON array, which is uploaded when
 * online or passed to saveHotspotRating otherwise, and the activity returns RESULT_OK.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.hotspot.HotspotManager;
import com.fendaTro.OpenMobile.hotspot.HotspotRecord;
import com.sollevel.data.ClientDataManager;
import com.sollevel.util.AppLog;
import com.sollevel.util.LogUtil;
import com.sollevel.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to create the Hotspot Report UI.
 */

public class HotspotReportActivity extends BaseActivity {

    /**
     * Log tag for every log call in this class, including the static listener classes, which read
     * it through their activity reference.
     */
    private final String logTag = "OM.HotspotReportActivity";
    private Context appContext;
    Context activityContext;

    // For the Hotspot Report UI
    private TextView addressView;
    private TextView siteNameView;
    private ImageView siteIcon;

    /**
     * labelViews, checkBoxes and checkedStates all have length problemCount, the length of the
     * hotspot_problems string array. Slot i belongs to the views with ids label(i+1) and
     * check(i+1).
     */
    private TextView[] labelViews;
    private CheckBox[] checkBoxes;
    private String[] problemLabels;
    private int problemCount;
    private HotspotRecord hotspotRecord = null;

    /**
     * True while at least one checkedStates entry is true. It is recomputed after every checkbox
     * click.
     */
    private boolean hasSelection = false;
    /**
     * Set by FeedbackTextWatcher to true whenever the feedback field is not empty.
     */
    boolean feedbackEntered = false;

    EditText feedbackField;
    Button submitButton;

    /**
     * Store the latitude and longitude strings passed in the intent
     */
    private String latitude;
    private String longitude;

    boolean[] checkedStates;
    /**
     * Maps a checkbox index to the key written into the report's ProblemType array. Keys exist
     * only for indices 0 to 3.
     */
    private static Map<Integer, String> problemKeys = new HashMap<Integer, String>();

    /**
     * UID string for the HotspotRecord
     */
    private String uid;

    static {
        // Index i is reported when checkedStates[i] is set, which onCheckboxClicked does for the
        // view with id check(i+1).
        problemKeys.put(0, "no_hotspot_here");
        problemKeys.put(1, "hotspot_not_working");
        problemKeys.put(2, "wrong_address");
        problemKeys.put(3, "wrong_network_name");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(logTag, "Inside onCreate()");

        appContext = getApplicationContext();
        activityContext = this;

        Intent intent = getIntent();
        // Without an intent there is no record to show, so the screen closes before any layout is
        // set.
        if (intent == null) {
            AppLog.e(logTag, "intent is null");
            finish();
        } else {
            hotspotRecord = intent.getParcelableExtra("hotspot_record");
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");

            // All three extras are needed: the record fills the header, and the coordinates are
            // parsed into the report later.
            if (hotspotRecord == null || latitude == null || longitude == null) {
                AppLog.e(logTag, "one of the intent extras is null");
                finish();
            } else {
                // Each value is passed through LogUtil.addEncDelimiter before it is logged.
                AppLog.i(1, logTag, "Get the intent with HotspotRecord: "
                        + LogUtil.addEncDelimiter(hotspotRecord.toString()) + ", mLat = " + LogUtil.addEncDelimiter(latitude)
                        + ", mLng = " + LogUtil.addEncDelimiter(longitude));
                setTitle(getString(R.string.hotspot_report_title));
                problemLabels = appContext.getResources().getStringArray(R.array.hotspot_problems);
                problemCount = problemLabels.length;
                // The layout must be set before any findViewById call below, or those lookups
                // would find nothing.
                setContentView(R.layout.hotspot_report);
                // initiate the feedback ui
                siteIcon = (ImageView) findViewById(R.id.siteIcon);
                siteNameView = (TextView) findViewById(R.id.siteName);
                addressView = (TextView) findViewById(R.id.address);
                submitButton = (Button) findViewById(R.id.submit_button_id);

                // For each of the feedback options, there are a label and a checkbox view.
                labelViews = new TextView[problemCount];
                checkBoxes = new CheckBox[problemCount];
                checkedStates = new boolean[problemCount];
                // Creates placeholder views and clears every checked state. The next loop replaces
                // the placeholders with the views from the layout.
                for (int i = 0; i < problemCount; i++) {
                    labelViews[i] = new TextView(this);
                    checkBoxes[i] = new CheckBox(this);
                    checkedStates[i] = false;
                }
                // Populate the views and fetch their resource IDs
                for (int i = 0; i < problemCount; i++) {
                    // Ids are resolved by name, so for i = 0 the lookups are "label1" and
                    // "check1". getIdentifier returns 0 when the layout defines no such id.
                    String labelName = "label" + (i + 1);
                    String checkName = "check" + (i + 1);
                    int labelResId = getResources().getIdentifier(labelName, "id", getPackageName()); // fetch the res id
                                                                                                      // for each label
                                                                                                      // view
                    int checkResId = getResources().getIdentifier(checkName, "id", getPackageName()); // fetch the res id
                                                                                                       // for each
                                                                                                       // checkbox
                                                                                                       // view
                    // set the views
                    labelViews[i] = (TextView) findViewById(labelResId);
                    checkBoxes[i] = (CheckBox) findViewById(checkResId);
                }
                siteIcon.setBackgroundResource(hotspotRecord.getmImageResource());
                siteNameView.setText(hotspotRecord.getmSiteName());
                // Joins four record fields with ", ", giving a single line such as "A, B, C, D".
                String fullAddress = hotspotRecord.getmSiteAddress() + ", " + hotspotRecord.getmCity() + ", "
                        + hotspotRecord.getmState() + ", " + hotspotRecord.getmCountry();
                addressView.setText(fullAddress);
                // A null uid makes buildReportJson send a full snapshot of the record instead of
                // the UID.
                uid = hotspotRecord.getmUID();

                Resources systemResources = getResources();
                // Looks up the framework's btn_check_holo_light drawable by name in the "android"
                // package, through the system Resources. It is then applied to each checkbox.
                int BuiltIn_checkBox_Holo_Light = systemResources.getSystem().getIdentifier("btn_check_holo_light",
                        "drawable", "android");

                for (int j = 0; j < problemLabels.length; j++) {
                    labelViews[j].setText(problemLabels[j]);
                    checkBoxes[j].setButtonDrawable(BuiltIn_checkBox_Holo_Light);
                }

                // free-text feedback
                feedbackField = (EditText) findViewById(R.id.other_feedback_id);
                // Keeps feedbackEntered in step with the text so the Submit button reacts while
                // the user types.
                feedbackField.addTextChangedListener(feedbackWatcher);

                submitButton.setOnClickListener(submitClickListener);
                // Nothing is checked or typed yet, so this first call leaves Submit disabled with
                // light text.
                updateSubmitButton();
            }
        }
    }

    private View.OnClickListener submitClickListener = new SubmitClickListener(this);

    /**
     * Static nested class holding only a WeakReference, so the listener does not keep the activity
     * strongly reachable. onClick does nothing once the activity has been collected.
     */
    private static class SubmitClickListener implements View.OnClickListener {
        WeakReference<HotspotReportActivity> reportActivity;

        SubmitClickListener(HotspotReportActivity activity) {
            reportActivity = new WeakReference<HotspotReportActivity>(activity);
        }

        @Override
        public void onClick(View v) {
            HotspotReportActivity activity = reportActivity.get();
            if (activity == null) {
                return;
            }

            AppLog.d(activity.logTag, "submitClickListener.onClick()");
            // The report is built from the current checkboxes and text before deciding how to send
            // it.
            String hotspotRating = activity.buildReportJson();
            HotspotManager hotspotMgr = HotspotManager.getInstance(activity.appContext);

            // When HotspotManager.getInstance returns null, nothing is sent, but the activity
            // still returns RESULT_OK and finishes.
            if (hotspotMgr != null) {
                if (hotspotMgr.isConnectedToInternet()) {
                    hotspotMgr.uploadHotspotRating(hotspotRating);
                } else {
                    hotspotMgr.saveHotspotRating(hotspotRating);
                }
            }
            // Return RESULT_OK to the caller and close this screen.
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    private TextWatcher feedbackWatcher = new FeedbackTextWatcher(this);

    /**
     * Only afterTextChanged acts: it decides from the whole current text whether feedback counts
     * as entered.
     */
    private static class FeedbackTextWatcher implements TextWatcher {
        WeakReference<HotspotReportActivity> reportActivity;

        FeedbackTextWatcher(HotspotReportActivity activity) {
            reportActivity = new WeakReference<HotspotReportActivity>(activity);
        }

        @Override
        public void afterTextChanged(Editable s) {
            HotspotReportActivity activity = reportActivity.get();
            if (activity == null) {
                return;
            }
            if (StringUtil.isNullOrEmpty(s.toString())) {
                activity.feedbackEntered = false;
            } else {
                activity.feedbackEntered = true;
            }
            AppLog.d(activity.logTag, "input text: " + s);
            activity.updateSubmitButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Unused */
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { /* Unused */
        }
    }

    private View.OnFocusChangeListener focusListener = new FeedbackFocusListener(this);

    /**
     * Hides the soft keyboard when the view it is attached to loses focus. It holds only a weak
     * reference to the activity.
     */
    private static class FeedbackFocusListener implements View.OnFocusChangeListener {
        WeakReference<HotspotReportActivity> reportActivity;

        FeedbackFocusListener(HotspotReportActivity activity) {
            reportActivity = new WeakReference<HotspotReportActivity>(activity);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            HotspotReportActivity activity = reportActivity.get();
            if (activity == null) {
                return;
            }
            if (!hasFocus) {
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }

    private View.OnClickListener reportClickListener = new HotspotReportClickListener(this);

    /**
     * Single place that sets the Submit button's state: enabled with dark text when a box is
     * checked or text is entered, otherwise disabled with light text.
     */
    final void updateSubmitButton() {
        if (hasSelection || feedbackEntered) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(getResources().getColor(R.color.hsf_dark_txt_color));
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(getResources().getColor(R.color.hsf_light_txt_color));
        }
    }

    /**
     * Builds the hotspot report as a JSON array string.
     *
     * @return the report JSON
     */
    final String buildReportJson() {
        // Produces an array with one report object. Example: boxes 0 and 2 checked and text
        // "slow\nno signal " give ProblemType ["no_hotspot_here","wrong_address"] and Feedback
        // "slow.no signal". If a JSONException occurs, the object is never added and "[]" is
        // returned. Float.parseFloat throws NumberFormatException for a non-numeric coordinate,
        // and that exception is not caught here.
        JSONArray parentJArray = new JSONArray();
        JSONArray problemJArr = new JSONArray();

        JSONObject multiEvent = new JSONObject();
        String userFeedBackMsg = feedbackField.getText().toString();
        // Newlines become periods before trimming, so the feedback is sent as a single line.
        userFeedBackMsg = userFeedBackMsg.replace("\n", ".");
        userFeedBackMsg = userFeedBackMsg.trim();

        // 1. get check box data
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i]) {
                problemJArr.put(problemKeys.get(i));
            }
        }

        ClientDataManager clientData = ClientDataManager.getInstance(App.getContext());
        String metaDialerId = clientData.getClientID();

        try {
            // With no UID, the server gets " " as the UID plus a snapshot of the record's fields
            // built by buildSnapshot.
            if (uid == null) {
                // no UID exists for the record, so the snapshot part has to be built.
                multiEvent.put("UID", " ");
                multiEvent.put("Snapshot", buildSnapshot());
            } else {
                multiEvent.put("UID", uid);
            }

            multiEvent.put("MetaDialerID", metaDialerId);
            multiEvent.put("ProblemType", problemJArr);
            multiEvent.put("Feedback", userFeedBackMsg);

            multiEvent.put("Platform", "Android");
            // Coordinates are the intent's latitude and longitude strings, parsed as floats. They
            // are not the record's own coordinates.
            multiEvent.put("Latitude", Float.parseFloat(latitude));
            multiEvent.put("Longitude", Float.parseFloat(longitude));

            multiEvent.put("InProcess", false);

            // A new random UUID is generated on every call, so two builds of the same report carry
            // different UUIDs.
            multiEvent.put("UUID", UUID.randomUUID().toString());
            parentJArray.put(multiEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d(logTag, "parentJArray.toString() = " + parentJArray.toString());
        return parentJArray.toString();
    }

    /**
     * Copies the record's location and site fields into one object. It is used only when the
     * record has no UID. On a JSONException, the fields added before the failure are kept.
     */
    private JSONObject buildSnapshot() {
        JSONObject snapshot = new JSONObject();

        try {
            snapshot.put("SSID", hotspotRecord.getmSsid());
            snapshot.put("Latitude", hotspotRecord.getmLatitude());
            snapshot.put("Longitude", hotspotRecord.getmLongitude());
            snapshot.put("Region", hotspotRecord.getmRegion());
            snapshot.put("Country", hotspotRecord.getmCountry());
            snapshot.put("State", hotspotRecord.getmState());
            snapshot.put("City", hotspotRecord.getmCity());
            snapshot.put("SiteAddress", hotspotRecord.getmSiteAddress());
            snapshot.put("SiteName", hotspotRecord.getmSiteName());
            snapshot.put("SiteType", hotspotRecord.getmSiteType());
            snapshot.put("MediaAccessType", hotspotRecord.getmMediaAccessType());
            snapshot.put("ProviderName", hotspotRecord.getmProviderName());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return snapshot;
    }

    /**
     * Updates the checked state for the clicked problem checkbox.
     *
     * @param view the clicked checkbox
     */
    public void onCheckboxClicked(View view) {
        // Maps the clicked view's id check1 to check4 onto checkedStates index 0 to 3. Any other
        // id leaves the states unchanged but still recomputes the button state.
        boolean isChecked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.check1:
                if (isChecked) {
                    AppLog.d(logTag, "checkbox 1 is checked");
                    checkedStates[0] = true;
                } else {
                    AppLog.d(logTag, "checkbox 1 is unchecked");
                    checkedStates[0] = false;
                }
                break;
            case R.id.check2:
                if (isChecked) {
                    AppLog.d(logTag, "checkbox 2 is checked");
                    checkedStates[1] = true;
                } else {
                    AppLog.d(logTag, "checkbox 2 is unchecked");
                    checkedStates[1] = false;
                }
                break;
            case R.id.check3:
                if (isChecked) {
                    AppLog.d(logTag, "checkbox 3 is checked");
                    checkedStates[2] = true;
                } else {
                    AppLog.d(logTag, "checkbox 3 is unchecked");
                    checkedStates[2] = false;
                }
                break;
            case R.id.check4:
                if (isChecked) {
                    AppLog.d(logTag, "checkbox 4 is checked");
                    checkedStates[3] = true;
                } else {
                    AppLog.d(logTag, "checkbox 4 is unchecked");
                    checkedStates[3] = false;
                }
                break;
        }

        // Starts each pass from false and stops at the first checked entry, so hasSelection ends
        // false only when no box is checked.
        for (int i = 0; i < checkedStates.length; i++) {
            hasSelection = false;
            if (checkedStates[i]) {
                hasSelection = true;
                break;
            }
        }
        updateSubmitButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the Submit button's background to btn_up each time the screen comes to the front.
        submitButton.setBackgroundResource(R.drawable.btn_up);
    }
}
