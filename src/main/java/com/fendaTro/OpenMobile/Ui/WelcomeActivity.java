/*
 * Shows the first-run welcome screen, which offers to activate an account now or later. Activate
 * opens ActivationActivity. Activate-later first checks the last provisioning status; if nothing
 * is running, it shows a confirm dialog through AlertDialogHelper, with this activity as the
 * dialog listener. Confirming calls onClickOk, which switches the dialog to a message and runs
 * DatabaseTask on the ProvisionManager. The task reports back through onTaskComplete, which
 * dismisses the dialog and then either opens the networks screen or shows an error. The
 * progressDialog field is shared by these callbacks and is cleared in onPause.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.activation.ProfileUtil;
import app.activation.ProvisionManager;
import app.profile.ApplicationPrefs;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

public class WelcomeActivity extends BaseActivity implements OnClickListener, AlertDialogHelper.DialogListener,
		TaskCallback<Boolean> {

	private static final String TAG = "OM.WelcomeActivity";

	private Button activateButton;
	private Button activateLaterButton;
	private TextView welcomeMessageView;
	private TextView activateLaterTextView;
	private TextView urlTextView;
	/**
	 * Created in showActivationProgress and reused by onClickOk and onClickCancel; onPause and
	 * onTaskComplete dismiss it and set it to null, so those two button callbacks rely on
	 * showActivationProgress having run first.
	 */
	AlertDialogHelper progressDialog;
	/**
	 * Read by the link's click listener when the link is clicked, not when the listener is
	 * created.
	 */
	String helpLinkUrl;

	/* Flag to indicate if the task should be sent to back when on back pressed */
	private boolean taskToBack = true;

	private void showActivationProgress() {

		progressDialog = new AlertDialogHelper(this, this);
		progressDialog.showDialog(getString(R.string.entity_name),
				String.format(getResources().getString(R.string.activation_notification), getResources()
						.getString(R.string.entity_name)), true);
	}

	@Override
	public void onClick(View v) {

		// Both buttons share this listener, so the clicked view is matched against each stored
		// button.
		if (v.equals(activateButton)) {
			Logger.ui(TAG, "activate");
			Intent showActivationActivity = new Intent(this, ActivationActivity.class);
			startActivity(showActivationActivity);

		} else if (v.equals(activateLaterButton)) {
			Logger.ui(TAG, "activate later");
			ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());
			ProvisionManager.ProvisionStatus provStatus = provisionManager.getLastProvisionStatus();

			// Either in-progress status blocks a second default activation; the user gets a notice
			// instead of the confirm dialog.
			if (provStatus == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS
					|| provStatus == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {

				Logger.i(TAG, "Provisioning operation is in progress");
				new AlertDialog.Builder(this).setMessage(R.string.client_configure_msg)
						.setTitle(getResources().getString(R.string.client_configure_state))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Closes this screen and then sends the whole task to the
								// background, so the user returns to wherever they came from.
								finish();
								// Minimize the application
								moveTaskToBack(true);
							}
						}).show();

				// Returns early so that showActivationProgress does not open a second dialog on
				// top of the notice.
				return;
			}

			showActivationProgress();
		}
	}

	@Override
	public void onClickCancel() {

		progressDialog.dismiss();
	}

	@Override
	public void onClickOk() {

		ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());
		// The same helper is reused, replacing the confirm dialog with a configuring message while
		// the task runs.
		progressDialog.showMessageDialog(getString(R.string.client_configure_state),
				getString(R.string.client_configure_msg));
		// DatabaseTask gets this activity as its TaskCallback, so its Boolean result arrives in
		// onTaskComplete.
		new DatabaseTask(this).execute(provisionManager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isBranded = App.isBranded();

		if (!isBranded) {
			Logger.i(TAG, "is an ipass openmobile app");
		}
		setContentView(R.layout.welcome_activity);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null, so the hide call is guarded.
		if (actionBar != null)
			actionBar.hide();

		Intent intent = getIntent();

		if (null != intent) {
			// When the extra is absent the value stays true, which is the same as the field
			// default.
			taskToBack = intent.getBooleanExtra("task_to_back", true);
		}

		TextView activateText = (TextView) findViewById(R.id.activateText);
		urlTextView = (TextView) findViewById(R.id.urlText);

		// The help link appears only in an unbranded build that has the resource flag set.
		// Otherwise the text is replaced and the link is set to GONE, so it takes no layout space.
		if (!isBranded && getResources().getBoolean(R.bool.enable_activation_help_link)) {
			helpLinkUrl = getApplicationContext().getResources().getString(R.string.activation_help_link_url);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(helpLinkUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			};
			urlTextView.setOnClickListener(listener);
		} else {
			activateText.setText(R.string.activate_account_message);
			urlTextView.setVisibility(View.GONE);
		}

		activateButton = (Button) findViewById(R.id.activateLabel);
		activateLaterButton = (Button) findViewById(R.id.activateLaterLabel);
		welcomeMessageView = (TextView) findViewById(R.id.welcome_message);
		activateLaterTextView = (TextView) findViewById(R.id.activateLaterText);

		Boolean profilePresent = ProfileUtil.isNonEmptyProfilePresent(getApplicationContext());
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
		boolean isDefaultAppVersion = prefs.isDefaultBundle();

		// With the default bundle, activate-later is wired up. Without one and with no non-empty
		// profile, the button, divider and caption are removed from their parents. In every other
		// case the button stays but gets no listener.
		if (isDefaultAppVersion) {

			activateLaterButton.setOnClickListener(this);

		} else if (profilePresent == false) {

			Logger.i(TAG, "Default view not shown");
			((ViewGroup) activateLaterButton.getParent()).removeView(activateLaterButton);

			ImageView divideLine = (ImageView) findViewById(R.id.divider_line);
			((ViewGroup) divideLine.getParent()).removeView(divideLine);

			// This local shadows the field, which still refers to the same view, so the setText on
			// the field further down lands on a view that has been detached.
			TextView activateLaterTextView = (TextView) findViewById(R.id.activateLaterText);
			((ViewGroup) activateLaterTextView.getParent()).removeView(activateLaterTextView);
		}

		activateButton.setOnClickListener(this);

		TextView welcomeTitle = (TextView) findViewById(R.id.welcome_title);
		String welcomeTitleStr = String.format(getResources().getString(R.string.welcome_title), getResources()
				.getString(R.string.entity_name));

		welcomeTitle.setText(welcomeTitleStr);

		String welcomeMsg = String.format(getResources().getString(R.string.welcome_message), getResources()
				.getString(R.string.entity_name));

		welcomeMessageView.setText(welcomeMsg);

		String activateLaterMsg = String.format(getResources().getString(R.string.activate_later_message),
				getResources().getString(R.string.entity_name));

		activateLaterTextView.setText(activateLaterMsg);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key minimizes the task only when taskToBack is set; either way the event still
		// goes on to super.
		if (taskToBack && keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.i(TAG, "moveTaskToBack returned ", moveTaskToBack(true));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The dialog is dismissed when the screen is left, and the field is nulled so that
		// onTaskComplete skips it later.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
		int appActState = appPrefs.getAppActivatedState();

		// A stored activated state of 2 makes this screen close itself on every resume.
		if (appActState == 2) {
			Logger.i(TAG, "finish()");
			finish();
		}
	}

	@Override
	public void onTaskComplete(Boolean success) {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// On success this screen is finished first and then the networks screen is started through
		// BaseActivity; on failure a corrupt-package alert whose OK finishes and minimizes.
		if (success) {
			finish();
			launchNetworksActivity();
		} else {
			String errMsg = getString(R.string.client_package_corrupt);
			new AlertDialog.Builder(this)
					.setMessage(errMsg)
					.setTitle(getResources().getString(R.string.default_activation_err_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							// Minimize the application
							moveTaskToBack(true);
						}
					}).show();
		}
	}
}
