/*
 * Runs a network speed test and shows its progress and results. SpeedTest reports each stage to
 * onNotify as a SpeedTestStats object with a state string, and every handler posts its UI work to
 * the main-thread handler 100 ms later. That work moves the data-rate gauge, the progress bar and
 * the latency, packet-loss, download and upload readings. After the upload stage the gauge is
 * swapped for the connection-quality view, and 3 seconds later the quality verdict, the
 * application icons and the dial hand are set. Completion and failure events are kept in
 * receivedEvents with lastEvent, so that onResume can replay them on a later resume while
 * testRunning is still set. A test starts from the dialog's positive button when the activity is
 * launched with the quality-test action, or from the start button; pressing that button while a
 * test runs cancels the test and closes the activity.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.events2.EventCenter;
import app.profile.ProfilerParser.ApplicationType;
import app.speedtest.SpeedTest;
import app.speedtest.SpeedTestStats;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.FontLoader;
import com.fendaTro.OpenMobile.Ui.view.GaugeView;
import com.fendaTro.OpenMobile.Ui.view.ProgressBarEx;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.metrics.ConnectionQualityEvaluator;
import com.fendaTro.OpenMobile.metrics.DataRateDisplay;
import com.fendaTro.OpenMobile.metrics.RateConverter;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMButtonTappedEvent.ButtonType;

import java.util.ArrayList;
import java.util.Locale;

public class SpeedTestActivity extends BaseActivity implements SpeedTest.ResultCallback, View.OnClickListener, DialogInterface.OnClickListener
{
    private static String TAG = "OM.SpeedTestActivity";

    /**
     * Set by startSpeedTest and cleared when the upload or connection stage ends. It decides
     * whether the start button cancels or restarts, whether latency updates are shown, and whether
     * onResume replays events.
     */
    private boolean testRunning = false;

    private ConnectionQualityEvaluator qualityChecker;
    private SpeedTest speedTester;
    /**
     * Guard flags for startDownloadPhase and startUploadPhase, so each phase's one-time UI switch
     * runs once per test. startSpeedTest clears both, and CONNECTION_TEST_FAILED reads
     * downloadStarted to tell a failure during the transfer stages from an unreachable server.
     */
    private boolean downloadStarted;
    private boolean uploadStarted;
    /**
     * Set by showConnectionDialog when neither a mobile nor a Wi-Fi connection is found, so that
     * the dialog leaves out its start button.
     */
    private boolean noInternet = false;
    private LinearLayout noConnectionLayout;
    private LinearLayout speedTestLayout;
    private TextView noConnectionText;
    private TextView statusText;
    private TextView qualityLabelText;
    private TextView qualityValueText;
    private TextView latencyText;
    private TextView packetLossText;
    private TextView downloadText;
    private TextView uploadText;
    private ImageView downloadImage;
    private ImageView latencyImage;
    private ImageView uploadImage;
    private Button startButton;
    private GaugeView gaugeView;
    private ViewSwitcher gaugeSwitcher;
    private ViewSwitcher progressSwitcher;
    private FrameLayout connectionQualityFrame;
    private ProgressBarEx progressBar;
    private FrameLayout latencyProgressFrame;
    private Handler uiHandler;
    /**
     * State strings of the completion and failure events received during the current test, in
     * arrival order, for onResume to replay. startSpeedTest clears it.
     */
    private final ArrayList<String> receivedEvents = new ArrayList<String>();
    /**
     * Dial-hand angle chosen by the last applyQualities call, or 0 when no application quality
     * matched. resetQualityIndicators rotates the hand starting from this angle.
     */
    private int dialAngle;
    /**
     * Stats of the most recent completion event; the download and upload completions overwrite the
     * latency one. startSpeedTest sets it back to null.
     */
    private SpeedTestStats lastEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        setTitle(getString(R.string.speedtest));
        speedTestLayout = (LinearLayout) findViewById(R.id.speed_test_layout);
        statusText = (TextView) findViewById(R.id.text_status);
        qualityValueText = (TextView) findViewById(R.id.text_quality_value);
        qualityLabelText = (TextView) findViewById(R.id.text_quality);
        gaugeView = (GaugeView) findViewById(R.id.gauge_view_datarate);
        connectionQualityFrame = (FrameLayout) findViewById(R.id.guage_view_connection_quality);
        startButton = (Button) findViewById(R.id.button_speedTest);
        latencyText = (TextView) findViewById(R.id.text_metric_latency);
        packetLossText = (TextView) findViewById(R.id.text_metric_packet_loss);
        downloadText = (TextView) findViewById(R.id.text_metric_download);
        uploadText = (TextView) findViewById(R.id.text_metric_upload);
        downloadImage = (ImageView) findViewById(R.id.image_download);
        latencyImage = (ImageView) findViewById(R.id.image_latency);
        uploadImage = (ImageView) findViewById(R.id.image_upload);
        noConnectionLayout = (LinearLayout) findViewById(R.id.no_connection_layout);
        noConnectionText = (TextView) findViewById(R.id.text_no_connection);
        latencyProgressFrame = (FrameLayout) findViewById(R.id.progress_latency_test);
        progressBar = (ProgressBarEx) findViewById(R.id.progressBarEx);
        Drawable indicator = getResources().getDrawable(R.drawable.progress_indicator);
        // Widens the indicator's bounds by 5 pixels beyond its intrinsic width; the height stays
        // intrinsic.
        indicator.setBounds(new Rect(0, 0, indicator.getIntrinsicWidth()+5, indicator.getIntrinsicHeight()));
        progressBar.setProgressIndicator(indicator);

        gaugeSwitcher = (ViewSwitcher) findViewById(R.id.switcher_guage);
        gaugeSwitcher.setOnClickListener(this);
        progressSwitcher = (ViewSwitcher) findViewById(R.id.switcher_progress_bar);
        startButton.setOnClickListener(this);
        // Starts the gauge at zero so that no stale rate shows before the first statistics arrive.
        gaugeView.setTargetDataRate(0);
        Typeface rl = FontLoader.obtaintTypeface(this, 2);
        latencyText.setTypeface(rl);
        downloadText.setTypeface(rl);
        uploadText.setTypeface(rl);
        packetLossText.setTypeface(rl);
        qualityChecker = new ConnectionQualityEvaluator(getApplicationContext());
        speedTester = new SpeedTest(getApplicationContext(), true);
        // Handler bound to the main looper, so the runnables posted from onNotify touch views on
        // the UI thread whatever thread calls onNotify. resetUi cancels everything queued here.
        uiHandler = new Handler(getMainLooper());
    }


    @Override
    public void onNotify(final SpeedTestStats result)
    {
        final String state = result.getState();
        if (state.equals("com.fendaTro.OpenMobile.LATENCY_UPDATE"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Latency updates that arrive after the test has stopped leave the latency
                    // reading unchanged.
                    if (testRunning)
                    {
                        hideView(latencyImage);
                        float latencyMs = result.getLatencyUpdate();
                        setMetricText(latencyText, TextUtil.getDecimalString(latencyMs), "ms");
                    }
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"))
        {
            Logger.info(TAG, "received latency test complete");
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    lastEvent = result;
                    receivedEvents.add(state);
                    showLatencyResult(result);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_STARTED"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideView(downloadImage);
                    setStatusText(R.string.speedtest_download_test_status);
                    showProgressBarView();
                    // Resets the gauge and the progress bar so that the download stage starts from
                    // zero rather than from the latency stage's display.
                    gaugeView.setTargetDataRate(0);
                    setProgressBarValue(0);
                    gaugeView.setFocus(true);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.DOWNLOAD_STATISTICS"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    double downloadRate = result.getDownloadRate();
                    // Passing false updates the progress bar and shows the rate in the inactive
                    // metric color.
                    updateDownloadProgress(downloadText, downloadRate, result.getDownloadProgress(), false);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED"))
        {
            Logger.info(TAG, "received download test complete");
            lastEvent = result;
            receivedEvents.add(state);
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    double downloadRate = result.getAverageDownloadRate();
                    // A final call: it shows the average rate in the active color and leaves the
                    // progress bar at its last value.
                    updateDownloadProgress(downloadText, downloadRate, result.getDownloadProgress(), true);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_STARTED"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideView(uploadImage);
                    setStatusText(R.string.speedtest_upload_test_status);
                    showProgressBarView();
                    gaugeView.setTargetDataRate(0);
                    setProgressBarValue(0);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.UPLOAD_STATISTICS"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    double uploadRate = result.getUploadRate();
                    updateUploadProgress(uploadText, uploadRate, result.getUploadProgress(), false);
                }
            }, 100);
        }
        else if (state.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"))
        {
            Logger.info(TAG, "received upload test complete");
            lastEvent = result;
            receivedEvents.add(state);
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideView(progressBar);
                    double uploadRate = result.getAverageUploadRate();
                    updateUploadProgress(uploadText, uploadRate, result.getUploadProgress(), true);
                    onAllTestsComplete(result);
                    // Cleared here, after onAllTestsComplete has also cleared it, so the start
                    // button acts as a restart from now on.
                    testRunning = false;
                }
            }, 100);
        }else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideView(progressBar);
                    receivedEvents.add(state);
                    testRunning = false;
                    if (downloadStarted)
                    {
                        startUploadPhase();
                        setStatusText(R.string.speedtest_completed_status);
                        startButton.setText(R.string.speedtest_restart);
                        uploadText.setText("\n\n---");
                    }
                    else
                    {
                        showNoConnection(R.string.speedtest_unreachable_server);
                    }
                }
            }, 100);
        }
    }


    private void hideView(final View view)
    {
        if (view != null)
        {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the image 540 pixels to the right over 3 seconds and repeats without end; only
     * hideLatencyProgress stops it, by clearing the animation.
     */
    private void startSlideRight(ImageView imageView)
    {
        TranslateAnimation slideAnimation = new TranslateAnimation(0, 540.0f, 0, 0);

        slideAnimation.setDuration(3000);
        slideAnimation.setRepeatCount(slideAnimation.INFINITE);
        slideAnimation.setFillAfter(true);
        imageView.startAnimation(slideAnimation);
    }

    private void startSlideLeft(ImageView imageView)
    {
        TranslateAnimation slideAnimation = new TranslateAnimation(0, -540.0f, 0, 0);

        slideAnimation.setDuration(3000);
        slideAnimation.setRepeatCount(slideAnimation.INFINITE);
        slideAnimation.setFillAfter(true);
        imageView.startAnimation(slideAnimation);
    }

@Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_speedTest)
        {
            OMButtonTappedEvent event;
            if (testRunning)
            {
                event = new OMButtonTappedEvent(ButtonType.SPEED_TEST_CANCEL);
                Logger.info(TAG, "Cancelling the test in progress");
                speedTester.cancel();
                finish();
            }
            else
            {
                event = new OMButtonTappedEvent(ButtonType.SPEED_TEST_RESTART);
                resetUi();
                showLatencyProgress();
                startSpeedTest();
            }
            EventCenter.getInstance().broadcast(event);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (i == DialogInterface.BUTTON_NEGATIVE)
        {
            Logger.info(TAG, "canceled the task");
            finish();
        }
        else if (i == DialogInterface.BUTTON_POSITIVE)
        {
            Logger.info(TAG, "started quality test ");
            OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonType.SPEED_TEST_START);
            EventCenter.getInstance().broadcast(event);
            startSpeedTest();
        }
    }

    // Returns true only when every application quality is supported
    private boolean applyQualities(final SpeedTestStats result)
    {
        dialAngle = 0;
        int angle=0;
        boolean qualityFound=false;
        boolean allQualities=true;
        ApplicationType highestQuality = ApplicationType.NONE;
        if(qualityChecker.hasQuality(ApplicationType.VIDEO, result))
        {
            highestQuality = ApplicationType.VIDEO;
            qualityFound=true;
            findViewById(R.id.image_video).setSelected(true);
            TextView t = (TextView) findViewById(R.id.text_video);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            setQualityColor(t, true);
            angle=140;
        }
        else
        {
            allQualities=false;
        }
        if(qualityChecker.hasQuality(ApplicationType.VOICE, result))
        {
            if(!qualityFound)
            {
                angle=100;
                qualityFound=true;
                highestQuality = ApplicationType.VOICE;
            }
            findViewById(R.id.image_voice).setSelected(true);
            TextView t = (TextView) findViewById(R.id.text_voice);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            setQualityColor(t, true);
        }
        else
        {
            allQualities=false;
        }
        if(qualityChecker.hasQuality(ApplicationType.WEBBROWSING,result))
        {
            if(!qualityFound)
            {
                angle=20;
                qualityFound=true;
                highestQuality = ApplicationType.WEBBROWSING;
            }
            findViewById(R.id.image_web).setSelected(true);
            TextView t = (TextView) findViewById(R.id.text_web);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            setQualityColor(t, true);
        }
        else
        {
            allQualities=false;
        }
        if(qualityChecker.hasQuality(ApplicationType.EMAIL,result))
        {
            if(!qualityFound)
            {
                angle=320;
                highestQuality = ApplicationType.EMAIL;
            }
            findViewById(R.id.image_email).setSelected(true);
            TextView t = (TextView) findViewById(R.id.text_email);
            t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setQualityColor(t, true);
        }
        else
        {
            allQualities=false;
        }
        // An angle of 0 means that no type matched: dialAngle stays 0 and the hand is not turned.
        if(angle!=0)
        {
            dialAngle=angle;
            turn(0,angle);
        }

        return allQualities;
    }

    private void setQualityColor(TextView t, boolean active)
    {
        // With a null view nothing is changed. Otherwise the color is the active or the disabled
        // quality color, depending on active.
        int color = getResources().getColor(R.color.quality_color_text_disabled);
        if (t != null)
        {
            if (active)
            {
                color = getResources().getColor(R.color.quality_color_text_active);
            }
            t.setTextColor(color);
        }
    }

    private void onAllTestsComplete(final SpeedTestStats result)
    {
        Logger.info(TAG, "onTasksComplete");
        testRunning = false;
        statusText.setText(R.string.speedtest_completed_status);
        gaugeView.setFocus(false);
        showConnectionView();
        // The quality verdict appears 3 seconds after the tests end. resetUi clears it and cancels
        // the posted runnable, so a restart within that window does not receive this result.
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int colorCode = -1;
                boolean qualityFound = applyQualities(result);
                String quality = qualityChecker.getQualityString(result);
                // The evaluator's verdict string is matched without regard to case. "Excellent" is
                // shown only when every application quality is supported and is otherwise lowered
                // to good. A string that matches none of the four keeps its own text and colorCode
                // -1, which as an ARGB int is opaque white.
                if (quality.equalsIgnoreCase("Excellent"))
                {
                    if (qualityFound)
                    {
                        quality = getString(R.string.excellent);
                        colorCode = getResources().getColor(R.color.quality_color_excellent);
                    }
                    else
                    {
                        quality = getString(R.string.good);
                        colorCode = getResources().getColor(R.color.quality_color_good);
                    }
                }
                else if (quality.equalsIgnoreCase("Good"))
                {
                    quality = getString(R.string.good);
                    colorCode = getResources().getColor(R.color.quality_color_good);
                }
                else if (quality.equalsIgnoreCase("Fair"))
                {
                    quality = getString(R.string.fair);
                    colorCode = getResources().getColor(R.color.quality_color_fair);
                }
                else if (quality.equalsIgnoreCase("Poor"))
                {
                    quality = getString(R.string.poor);
                    colorCode = getResources().getColor(R.color.quality_color_poor);
                }

                // The localized verdict is upper-cased with English locale rules, whatever the
                // device's locale.
                qualityValueText.setText(quality.toUpperCase(Locale.ENGLISH));
                qualityLabelText.setText(R.string.speedtest_quality);
                colorQualityText(qualityValueText, quality, colorCode);
                startButton.setText(R.string.speedtest_restart);
            }
        }, 3000);
    }

    /**
     * Runs once per test; startSpeedTest clears downloadStarted. Later statistics callbacks only
     * update values.
     */
    private void startDownloadPhase()
    {
        if(!downloadStarted)
        {
            showProgressBarView();
            gaugeView.setFocus(true);
            if (downloadImage != null && downloadImage.isShown())
            {
                hideView(downloadImage);
            }
            setStatusText(R.string.speedtest_download_test_status);
            downloadStarted = true;
        }
    }

    private void startUploadPhase()
    {
        if(!uploadStarted)
        {
            showProgressBarView();
            gaugeView.setFocus(true);
            if (uploadImage != null && uploadImage.isShown())
            {
                hideView(uploadImage);
            }
            setStatusText(R.string.speedtest_upload_test_status);
            uploadStarted = true;
        }
    }

    private void resetUi()
    {
        // Drops every runnable still queued on the handler, including the delayed quality verdict
        // and pending rate updates from the previous run, so they cannot paint over the reset
        // views.
        uiHandler.removeCallbacksAndMessages(null);
        gaugeView.setTargetDataRate(0);
        resetQualityIndicators();
        statusText.setText(R.string.speedtest_init_status);
        latencyImage.setVisibility(View.VISIBLE);
        downloadImage.setVisibility(View.VISIBLE);
        uploadImage.setVisibility(View.VISIBLE);
        resetMetricColors();
        downloadText.setText("");
        uploadText.setText("");
        latencyText.setText("");
        packetLossText.setText("");
        showGaugeView();
        showProgressBarView();
        qualityValueText.setText("");
    }

    private void resetQualityIndicators()
    {
        findViewById(R.id.image_video).setSelected(false);
        findViewById(R.id.image_voice).setSelected(false);
        findViewById(R.id.image_web).setSelected(false);
        findViewById(R.id.image_email).setSelected(false);
        TextView videoText = (TextView) findViewById(R.id.text_video);
        TextView voiceText = (TextView) findViewById(R.id.text_voice);
        TextView webText = (TextView) findViewById(R.id.text_web);
        TextView emailText = (TextView) findViewById(R.id.text_email);
        setQualityColor(videoText, false);
        setQualityColor(voiceText, false);
        setQualityColor(webText, false);
        setQualityColor(emailText, false);
        // Rotates the dial hand from its last position to its resting angle. For example, with
        // dialAngle 140 it turns from 170 to 330, because turn adds 30 to the end angle.
        turn(dialAngle+30,300);
    }

    private void resetMetricColors()
    {
        setMetricColor(latencyText, false);
        setMetricColor(downloadText, false);
        setMetricColor(uploadText, false);
    }

    private void showRate(TextView rateView, double rate, boolean calculateAverage)
    {
        RateConverter.RateValue value = RateConverter.convert(rate);
        gaugeView.setTargetDataRate(value.kbps);
        DataRateDisplay display = new DataRateDisplay(value);
        String dr = TextUtil.getDecimalString(display.getDataRate());
        String dru = display.getUnit();
        setMetricText(rateView, dr, dru);
        rateView.setText(new StringBuilder(dr).append("\n").append(dru).toString());
        Spannable span = new SpannableString(rateView.getText());
		span.setSpan(new RelativeSizeSpan(1.6f), 0, dr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		rateView.setText(span);
        // A final (average) rate is shown in the active color; live rates use the normal metric
        // color.
        setMetricColor(rateView, calculateAverage);
    }

    private void setProgressBarValue(int progress)
    {
        if (progressBar != null)
        {
            progressBar.setProgress(progress);
        }
    }

    private void setMetricText(TextView view, String value, String unit)
    {
        view.setText(new StringBuilder(value).append("\n").append(unit).toString());
        Spannable span = new SpannableString(view.getText());
		span.setSpan(new RelativeSizeSpan(1.8f), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		view.setText(span);
    }

    private void setMetricColor(TextView textView,boolean setActiveColor)
    {
        int color = getResources().getColor(R.color.spt_color_text_metrics);
        if(setActiveColor)
        {
            color = getResources().getColor(R.color.spt_text_metrics_active);
        }

        textView.setTextColor(color);
        // Re-enables the view whichever color is chosen.
        textView.setEnabled(true);
    }

    private void colorQualityText(TextView textView,String string, int colorCode)
    {
        textView.setTextColor(colorCode);
    }

    private void setStatusText(int stringResId)
    {
        if (statusText != null)
        {
            statusText.setText(stringResId);
        }
    }

    private void showNoConnection(int stringResId)
    {
        speedTestLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        noConnectionText.setText(stringResId);
    }

    private void startSpeedTest()
    {
        downloadStarted=false;
        uploadStarted=false;
        receivedEvents.clear();
        lastEvent = null;
        testRunning=true;
        statusText.setText(R.string.speedtest_latency_test_status);
        speedTester.startTest(this);
        // From here until the test ends, the button's onClick handler treats a tap as a cancel.
        startButton.setText(R.string.Cancel); // Change to Cancel
        showGaugeView();
        gaugeView.setFocus(false);
        showLatencyProgress();
    }


    private void showLatencyProgress()
    {

        showLatencyView();
        if (progressSwitcher.getCurrentView() == latencyProgressFrame)
        {
            ImageView left = (ImageView) progressSwitcher.findViewById(R.id.image_left_slide_progress);
            ImageView right = (ImageView) progressSwitcher.findViewById(R.id.image_right_slide_progress);
            startSlideRight(left);
            startSlideLeft(right);
        }
    }

    private void hideLatencyProgress()
    {
        if (progressSwitcher.getCurrentView() == latencyProgressFrame)
        {
            ImageView left = (ImageView) progressSwitcher.findViewById(R.id.image_left_slide_progress);
            ImageView right = (ImageView) progressSwitcher.findViewById(R.id.image_right_slide_progress);
            left.clearAnimation();
            right.clearAnimation();
        }
        // GONE removes the latency frame from the layout even if the switcher still shows it.
        latencyProgressFrame.setVisibility(View.GONE);
    }
    private void showProgressBarView()
    {
        if(progressSwitcher != null && progressSwitcher.getNextView() == progressBar)
        {
            progressSwitcher.showNext();
        }
    }

    private void showGaugeView()
    {
        if(gaugeSwitcher != null && gaugeSwitcher.getNextView() == gaugeView)
        {
            gaugeSwitcher.showNext();
        }
    }

    private void showLatencyView()
    {
        if(progressSwitcher != null && progressSwitcher.getNextView() == latencyProgressFrame)
        {
            progressSwitcher.showNext();
        }
    }

    private void showConnectionView()
    {
        if(gaugeSwitcher != null && gaugeSwitcher.getNextView() == connectionQualityFrame)
        {
            gaugeSwitcher.showNext();
        }
    }

    private void updateDownloadProgress(TextView text, double downloadRate, int downloadProgress, boolean complete)
    {
        startDownloadPhase();
        if (!complete)
        {
            setProgressBarValue(downloadProgress);
        }
        showRate(text, downloadRate, complete);
    }

    private void showLatencyResult(final SpeedTestStats result)
    {
        hideView(latencyImage);
        float latencyMs = result.getAverageRttTime();
        int packetLossPercent = result.getPacketLossPercentage();
        hideLatencyProgress();
        setMetricText(latencyText, TextUtil.getDecimalString(latencyMs), "ms");
        setMetricColor(latencyText, true);
        setMetricText(packetLossText, Integer.toString(packetLossPercent), "%");
        setMetricColor(packetLossText, true);
    }

    private void updateUploadProgress(TextView text, double uploadRate, int progress, boolean complete)
    {
        startUploadPhase();
        if (!complete)
        {
            setProgressBarValue(progress);
        }
        showRate(text, uploadRate, complete);
    }

    @Override
    public void onBackPressed()
    {
        if (testRunning)
        {
            if (speedTester != null)
            {
                speedTester.cancel();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Intent intent=getIntent();
        if(intent != null)
        {
            String action = intent.getAction();
            if((action != null) && (action.equals(ConnectionQualityEvaluator.CONNECTION_QUALITY_TEST_ACTION)))
            {
                showConnectionDialog();
            }
            setIntent(null);
        }
        else if(testRunning)
        {
            // Each replayed entry reads its figures from lastEvent, which holds the stats of the
            // most recent completion event, not of each one in turn.
            for (int i = 0; i < receivedEvents.size(); i++)
            {
                String event = receivedEvents.get(i);
                if (event.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"))
                {
                    showLatencyResult(lastEvent);
                }
                else if (event.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED"))
                {
                    double dataRate = lastEvent.getAverageDownloadRate();
                    int progress = lastEvent.getDownloadProgress();
                    updateDownloadProgress(downloadText, dataRate, progress, true);
                }
                else if (event.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"))
                {
                    if (uploadImage != null)
                    {
                        hideView(uploadImage);
                    }
                    double dataRate = lastEvent.getAverageUploadRate();
                    int progress = lastEvent.getUploadProgress();
                    updateUploadProgress(uploadText, dataRate, progress, true);
                    onAllTestsComplete(lastEvent);
                    hideView(progressBar);
                }
                else if (event.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
                {
                    if (downloadStarted)
                    {
                        startUploadPhase();
                        setStatusText(R.string.speedtest_completed_status);
                        startButton.setText(R.string.speedtest_restart);
                        uploadText.setText("\n\n---");
                    }
                    else
                    {
                        showNoConnection(R.string.speedtest_unreachable_server);
                    }
                }
            }
        }
    }
    private void showConnectionDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        noInternet = false;
        int message;
        if (ConnectionUtil2.isMobileConnected())
        {
            alert.setTitle(R.string.speedtest_cellular);
            message = R.string.speedtest_notify_cellular;
        }
        else if (ConnectionUtil2.isWiFiConnected())
        {
            alert.setTitle(R.string.speedtest);
            message = R.string.speedtest_notify;
        }
        else
        {
            alert.setTitle(R.string.speedtest);
            message = R.string.no_internet_speedtest;
            noInternet = true;
        }
        alert.setMessage(message);
        AlertDialog alertDialog = alert.create();
        String title = getString(R.string.cancel);
        if (alertDialog != null)
        {
            if (!noInternet)
            {
                String start = getString(R.string.speedtest_start);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, start, this);
            }
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, title, this);
            // Not cancelable, so the user must press a button; back or tapping outside cannot
            // dismiss the dialog without a choice.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }



    public void turn(int startAngle,int endAngle)
    {
        endAngle = (endAngle + 30) % 360;
        RotateAnimation ra = new RotateAnimation(startAngle, endAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(1 * 1000);
        ra.setFillEnabled(true);
        ra.setFillAfter(true);
        ImageView dialHand=(ImageView) findViewById(R.id.image_dialhand);
        dialHand.startAnimation(ra);
    }

}
