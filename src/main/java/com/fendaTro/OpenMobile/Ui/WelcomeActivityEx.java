/*
 * Runs the alternate welcome screen. An intro video and an auto-rotating text pager sit above
 * buttons for activation by code, activation by email, later activation with the default bundle,
 * and the privacy policy. Email activation checks local connectivity first and then runs an
 * AmIOnChecker test. That test's callback posts codes to WebWizActivationHandler, which dismisses
 * the connecting dialog and then starts ActivationManager, opens the activation browser or shows
 * an error. The activationState field records which alert is showing, so the shared onClickOk
 * knows what to do. Default activation loads the bundle on a background thread, and its result
 * returns through onProvisionCallback.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.activation.ProvisionManager;
import app.net.mds.MdsUtil;
import app.net.probe.AmIOnChecker;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.util.Logger;
import app.util.NamedThread;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.dialogs.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.FontLoader;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.view.ConnectingDialog;
import com.fendaTro.OpenMobile.Ui.view.NonSwipeableCirclePageIndicator;
import com.fendaTro.OpenMobile.Ui.view.NonSwipeableViewPager;
import com.fendaTro.OpenMobile.Ui.view.ResizedVideoView;
import com.fendaTro.OpenMobile.activation.ActivationManager;
import com.fendaTro.OpenMobile.support.ImprintPrivacyData;
import com.sollevel.cnc.job.DeviceActivateJob;
import com.sollevel.events.OMProvisionEvent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivityEx extends BaseActivity implements OnClickListener, MessageDialogFragment.OkListener,
		AmIOnChecker.StatusListener {

	private static final String TAG = "OM.WelcomeActivityEx";

	private NonSwipeableViewPager viewPager;
	private NonSwipeableCirclePageIndicator pageIndicator;
	private Button activateCodeButton;
	private RobotoButtonView activateLaterButton;
	private RobotoButtonView activateEmailButton;
	private RobotoButtonView privacyPolicyButton;
	private String[] infoTexts;
	private TextPagerAdapter pagerAdapter;
	/**
	 * The next pager index for advancePage; it moves between 0 and infoTexts.length.
	 */
	private int currentPage = 0;
	private ResizedVideoView videoView;
	/**
	 * A new Timer is created in startPageRotation on each resume and cancelled in onPause, because
	 * a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer pageTimer = null;
	/**
	 * Direction of the pager rotation; it flips at either end in advancePage.
	 */
	private boolean pagingForward = true;
	private DialogHelper alertDialogHelper;
	private AmIOnChecker connectionTester;
	private WebWizActivationHandler activationHandler;
	private ConnectingDialog connectingDialog;
	/**
	 * Passed as the second argument to testConnection.
	 */
	private static final int TP_PERMISSION_FLOW = 2;
	// to store the information of which error message is displayed currently on ok click in different situations
	private ActivationState activationState;
	/**
	 * Created only by activateThroughEmail, which is why onDestroy uninitializes it only when it
	 * is non-null.
	 */
	private ActivationManager activationManager;

	// Flag to indicate if the task should be sent to back when on back pressed
	private boolean taskToBack = true;

	/**
	 * In onClickOk, LOADING and INVALID_PACKAGE fall into the default branch, which finishes the
	 * screen and minimizes the task; CNC_ERROR and NO_INTERNET leave the screen open.
	 */
	private static enum ActivationState {
		LOADING,
		INVALID_PACKAGE,
		DEFAULT_ACTIVATE,
		NO_INTERNET,
		CNC_ERROR,
		ROOTED_DEVICE,
	}

	@Override
	public void onClick(View v) {

		boolean isConnected = isConnected();

		if (v.equals(activateCodeButton)) {
			Logger.ui(TAG, "activate");
			launchCodeValidationActivity();
		} else if (v.equals(activateLaterButton)) {
			Logger.ui(TAG, "activate later");

			ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());

			ProvisionManager.ProvisionStatus provStatus = provisionManager.getLastProvisionStatus();

			// Sets LOADING before showing the in-progress notice, so pressing OK on it closes and
			// minimizes the app.
			if (provStatus == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS
					|| provStatus == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {

				Logger.i(TAG, "Provisioning operation is in progress");
				activationState = ActivationState.LOADING;
				showProvisionInProgress();
				return;
			}
			// showActivateDefaultMessage sets DEFAULT_ACTIVATE, so OK on that alert starts the
			// bundle load.
			showActivateDefaultMessage();
		} else if (v.equals(activateEmailButton)) {
			testConnectionAndActivate();
		} else if (v.equals(privacyPolicyButton)) {
			Intent privacyPolicyIntent;

			// Display Imprint Data Privacy Activity if its file is present, otherwise display Legal Activity
			if (ImprintPrivacyData.isDataPrivacyFilePresent()) {
				// Display Imprint Data Privacy Activity
				privacyPolicyIntent = new Intent(this, ImprintDataPrivacyActivity.class);
				privacyPolicyIntent.putExtra("Pageview", 2);
			} else {
				// Display Legal Policy Activity
				privacyPolicyIntent = new Intent(this, LegalActivity.class);
				privacyPolicyIntent.putExtra("Pageview", 1);
			}
			startActivity(privacyPolicyIntent);
		}
	}

	@Override
	public void onClickOk() {
		// One OK callback serves every alert; activationState tells it which alert was confirmed.
		switch (activationState) {
			case DEFAULT_ACTIVATE:
				String title = getString(R.string.client_configure_state);
				String messageString = getString(R.string.client_configure_msg);
				// The progress message stays up while the bundle loads; onProvisionCallback then
				// launches networks or replaces it with an error.
				alertDialogHelper.showProgressMessage(title, messageString, false);
				loadBundleInBackground();
				break;
			case ROOTED_DEVICE:
				// Sends the user to the home screen and closes this screen, rather than just
				// minimizing the task.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
				finish();
				break;
			case CNC_ERROR:
			case NO_INTERNET:
				// the user may retry, so stay on this screen
				break;
			default:
				finish();
				moveTaskToBack(true);
				break;
		}
	}

	private void testConnectionAndActivate() {
		// Checks the local link first; a full reachability test is made only when MDS or Wi-Fi
		// reports a connection.
		boolean isConnected = isConnected();
		if (!isConnected) {
			showNoInternetMessage();
			return;
		} else {
			if (!isFinishing()) {
				// The dialog is not shown while finishing, because its window would be invalid.
				// WebWizActivationHandler dismisses it when the result arrives.
				connectingDialog.show();
			}
			// The callback is registered before the test starts so the result cannot be missed;
			// onTestAmIOnCallback removes it again.
			connectionTester.registerCallback(this);
			connectionTester.testConnection(getApplicationContext(), TP_PERMISSION_FLOW);
		}

	}

	/**
	 * Restarts from page 0 going forward. The Timer fires first after 500 ms and then every 4000
	 * ms on its own thread, so each tick hops to the UI thread through runOnUiThread before it
	 * touches the pager.
	 */
	private void startPageRotation() {

		currentPage = 0;
		pagingForward = true;
		pageTimer = new Timer();
		pageTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WelcomeActivityEx.this.advancePage();

					}
				});

			}
		}, 500, 4000);
	}

	private boolean isConnected() {

		// This is only a local check; either an MDS connection or a Wi-Fi connection counts as
		// connected.
		if (MdsUtil.isMdsConnected(getApplicationContext())
				|| WifiUtil.getsInstance(getApplicationContext()).isConnected()) {
			Logger.i(TAG, "connected!");
			return true;
		} else
			return false;
	}

	/**
	 * A static nested class has no hidden reference to the activity, so queued messages alone do
	 * not hold the screen in memory.
	 */
	public static class WebWizActivationHandler extends Handler {

		/*
		 * Weakly ref the owner to prevent leaks.
		 */
		private final WeakReference<WelcomeActivityEx> activityRef;

		private WebWizActivationHandler(WelcomeActivityEx activity) {
			this.activityRef = new WeakReference<WelcomeActivityEx>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// If the activity has already been collected, the message is dropped without any
			// further handling.
			WelcomeActivityEx activity = this.activityRef.get();

			if (activity != null) {
				// A failure while dismissing is only logged, so the message is still dispatched
				// below.
				try {
					Dialog active = activity.connectingDialog;
						if (null != active && active.isShowing()) {
							active.dismiss();
						}
				}catch (Exception ex) {
					Logger.i(TAG, "Exception: ", ex.getMessage());
				}
			} else
				return;

			// Codes 1 and 3 come from onTestAmIOnCallback; this handler is also passed to
			// ActivationManager.activateThroughEmail. Code 2 expects a DeviceActivateJob in
			// msg.obj. Any code other than 1 to 5 only dismisses the dialog.
			switch (msg.what) {
				case 1:
					if (activity != null) {
						Logger.i(TAG, "launching wizard");
						activity.activateThroughEmail();
					}
					break;
				case 2:
					if (activity != null) {
						Logger.i(TAG, "launching wizard");
						activity.launchActivationBrowser(((DeviceActivateJob) msg.obj).getWebWizardActivationUrl());
					}
					break;
				case 3:
					if (activity != null) {
						Logger.e(TAG, "no connection");
						activity.showNoInternetMessage();
					}
					break;
				case 4:
					if (activity != null) {
						Logger.i(TAG, "Cnc hello in progress");
						activity.showConnectingDialog();
					}
					break;

				case 5:
					if (activity != null) {
						activity.showCncErrorMessage();
					}
					break;
			}
		}
	}

	// event handler for provisioning operation updates
	@Override
	public void onProvisionCallback(OMProvisionEvent event) {

		ProvisionManager.ProvisionState state = event.getOperationState();
		ProvisionManager.ProvisionResult result = event.getResult();

		// Only a completed operation is acted on; any result other than SUCCESS sets
		// INVALID_PACKAGE, so the error's OK finishes and minimizes.
		if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
			switch (result) {
				case SUCCESS:
					super.launchNetworksActivity();
					break;

				default:
					activationState = ActivationState.INVALID_PACKAGE;
					showDefaultErrorMessage();
					break;
			}
		}

		// The event is forwarded to BaseActivity after this screen's own handling.
		super.onProvisionCallback(event);
	}

	private final void launchActivationBrowser(String webWizardUrl) {
		Intent activationIntent = new Intent(this, ActivationBrowser.class);
		activationIntent.putExtra("ACTIVATION_URL", webWizardUrl);
		activationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(activationIntent);
	}

	private void loadBundleInBackground() {
		// loadFromBundle runs off the UI thread on a thread named "OM.loadBundle"; its outcome
		// arrives as a provision event.
		Thread thread = new NamedThread(new Runnable() {

			@Override
			public void run() {
				ProvisionManager.getInstance(WelcomeActivityEx.this.getApplicationContext()).loadFromBundle();
			}
		}, "OM.loadBundle");

		thread.start();
	}

	private void playIntroVideo() {

		int resID = R.raw.ipass_summary_video;
		// Builds an android.resource URI from the package name and the raw resource id so the
		// video plays from inside the app.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resID);

		videoView.setVideoURI(uri);
		videoView.start();
		// The listener makes the clip loop once it has been prepared, so the video repeats for as
		// long as the screen is shown.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				mp.setLooping(true);

			}
		});
	}

	private void launchCodeValidationActivity() {
		Intent codeValidationIntent = new Intent(this, ActivationCodeVerificationActivity.class);
		codeValidationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(codeValidationIntent);
	}

	/**
	 * Sets the view's measured size and also fixes the surface buffer size, so both agree.
	 */
	private void setVideoSize(int width, int height) {
		videoView.setDimensions(width, height);
		videoView.getHolder().setFixedSize(width, height);
	}

	@SuppressLint("NewApi")
	private void sizeVideoToScreen() {

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		Logger.d(TAG, "width=", width, ", height=", height);
		// Leaves 50 px below the video; a 1080x1920 screen, for example, gives a 1080x1870 video.
		setVideoSize(width, height - 50);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_ex_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		Intent intent = getIntent();

		if (null != intent) {
			taskToBack = intent.getBooleanExtra("task_to_back", true);
		}
		alertDialogHelper = new DialogHelper(getSupportFragmentManager());

		activateCodeButton = (RobotoButtonView) findViewById(R.id.btn_activateCode);
		activateLaterButton = (RobotoButtonView) findViewById(R.id.btn_activate_later);
		activateEmailButton = (RobotoButtonView) findViewById(R.id.btn_activateEmail);
		privacyPolicyButton = (RobotoButtonView) findViewById(R.id.btn_privacyPolicy);
		videoView = (ResizedVideoView) findViewById(R.id.video_viewer);
		sizeVideoToScreen();
		infoTexts = getResources().getStringArray(R.array.welcome_infos);

		viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new TextPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		pageIndicator = (NonSwipeableCirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setFillColor(getResources().getColor(R.color.pager_txt_color));

		activateCodeButton.setOnClickListener(this);
		activateEmailButton.setOnClickListener(this);
		activateLaterButton.setOnClickListener(this);
		privacyPolicyButton.setOnClickListener(this);
		// The handler, connection tester and dialog are created once here and reused on every
		// email-activation attempt.
		activationHandler = new WebWizActivationHandler(this);
		connectionTester = new AmIOnChecker();
		connectingDialog = new ConnectingDialog(this);
	}

	@Override
	protected void onDestroy() {
		if (activationManager != null) {
			activationManager.uninitialize();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (taskToBack && keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.i(TAG, "moveTaskToBack returned ", moveTaskToBack(true));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The video is played only in unbranded builds, so it is stopped only in those builds.
		if (!App.isBranded())
			videoView.stopPlayback();

		// Rotation restarts from the first page on the next resume.
		viewPager.setCurrentItem(0);
		pageTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!App.isBranded()) {
			playIntroVideo();
		} else {
			videoView.setVisibility(View.INVISIBLE);
		}

		startPageRotation();

		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(App.getContext());

		int appActiveState = appPrefs.getAppActivatedState();

		// A stored activated state of 2 or 3 moves straight to the networks screen, clears the
		// silent-provision flag and finishes; the page rotation has already been started by this
		// point.
		if (appActiveState == 2
				|| appActiveState == 3) {

			launchNetworksActivity();

			if (appPrefs.getDoingSilentProvision())
				appPrefs.setDoingSilentProvision(false);

			Logger.i(TAG, "finish()");
			finish();
		}
	}

	@Override
	// Call back function to receive the result of Connectivity testing.
	public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus result, int errorCode) {

		// The result is turned into a handler message: 1 for connected and 3 otherwise. The
		// handler then does the UI work on the thread where it was created in onCreate.
		if (result == AmIOnChecker.ConnectionStatus.CONNECTED) {
			activationHandler.sendEmptyMessage(1);
		} else {
			activationHandler.sendEmptyMessage(3);
		}
		// The listener is removed after each result, so the next attempt registers it again.
		connectionTester.unregistercallback();

	}

	/**
	 * Creates one TextView per entry in infoTexts as the pager asks for it and removes it on
	 * destroy; isViewFromObject matches a view to its page by identity.
	 */
	private class TextPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((TextView) object);
		}

		@Override
		public int getCount() {
			return infoTexts.length;
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Context context = App.getContext();

			TextView messageView = new TextView(context);
			Typeface typeface = FontLoader.obtaintTypeface(context, 4);

			messageView.setTypeface(typeface);
			messageView.setText(infoTexts[position]);
			messageView.setTextColor(getResources().getColor(R.color.pager_txt_color));
			// The plain float overload of setTextSize uses scaled pixels, so the 18 follows the
			// user's font scale.
			messageView.setTextSize(18);
			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			((ViewPager) container).addView(messageView, 0);

			return messageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((TextView) object);
		}

	}

	private void showConnectingDialog() {

		if (!isFinishing()) {
			connectingDialog.show();
		}
	}

	private void advancePage() {

		// With 3 texts, successive ticks show items 0,1,2, then 2,1,0, then 0,1,... Each end item
		// shows twice, because the direction flips before the index moves.
		if (currentPage == infoTexts.length) {
			pagingForward = false;
		} else if (currentPage == 0)
			pagingForward = true;

		if (pagingForward)
			viewPager.setCurrentItem(currentPage++, true);
		else
			viewPager.setCurrentItem(--currentPage, true);

	}

	private final void activateThroughEmail() {
		activationManager = new ActivationManager(this);
		// The handler is passed in so that results come back as messages to
		// WebWizActivationHandler.
		activationManager.activateThroughEmail(activationHandler);
	}

	public void showActivateDefaultMessage() {
		// Recorded before the alert is shown so that onClickOk starts the default bundle load.
		activationState = ActivationState.DEFAULT_ACTIVATE;

		String title = getString(R.string.entity_name);
		String messageString = String.format(
				getResources().getString(R.string.activation_notification),
				getResources().getString(R.string.entity_name));

		alertDialogHelper.showOkAlert(title, messageString, false, MessageDialogFragment.MessageLevel.INFO);
	}

	public void showCncErrorMessage() {
		// With CNC_ERROR recorded, OK just closes the alert and the user can retry from this
		// screen.
		activationState = ActivationState.CNC_ERROR;

		String title = getString(R.string.default_activation_err_title);
		String messageString = getString(R.string.ins_error_msg);

		alertDialogHelper.showOkAlert(title, messageString, true, MessageDialogFragment.MessageLevel.ERROR);
	}

	public void showNoInternetMessage() {
		// Posted as code 3 or shown directly when there is no local link; OK keeps the screen
		// open.
		activationState = ActivationState.NO_INTERNET;

		String title = getString(R.string.client_conn_error);
		String messageString = getString(R.string.conn_error_msg);

		alertDialogHelper.showOkAlert(title, messageString, true, MessageDialogFragment.MessageLevel.ERROR);
	}

	public void showProvisionInProgress() {
		// This method leaves activationState unchanged; onClick sets LOADING before calling it.
		String messageString = getString(R.string.client_configure_msg);
		String title = getString(R.string.client_configure_state);

		alertDialogHelper.showOkAlert(messageString, title, false, MessageDialogFragment.MessageLevel.INFO);
	}

	public void showDefaultErrorMessage() {
		// This method leaves activationState unchanged; onProvisionCallback sets INVALID_PACKAGE
		// before calling it.
		String title = getString(R.string.default_activation_err_title);
		String messageString = getString(R.string.client_package_corrupt);

		alertDialogHelper.showOkAlert(title, messageString, false, MessageDialogFragment.MessageLevel.ERROR);
	}

}
