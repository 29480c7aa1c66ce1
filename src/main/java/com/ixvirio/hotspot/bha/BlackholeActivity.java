package com.ixvirio.hotspot.bha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * This is where the UI Activity for Blackhole Avoidance is implemented.
 */
public class BlackholeActivity extends Activity {

	/** TAG **/
	static final String TAG = BlackholeActivity.class.getCanonicalName();
	/** Static alert dialog instance**/
	private static AlertDialog mAlert = null;
	/** Currently shown instance of this Activity **/
	public static Activity thisActivity = null;

	/**
	 * Bitmapped integer flags for allowing BH Activity to communicate state.
	 */
	int mResultFlags = Blackhole.NOTIFICATION_RESULT_NONE;
	/** Checkbox private instance variable **/
	boolean mCheckBoxChecked = false;

	/** private SSID instance variable **/
	private SSID mCurrentSSID = null;

	/**
	 * This static method that lets anyone else kill the Blackhole dialog (e.g.
	 * for events outside the realm)
	 */
	public static void clearBlackholeDialog() {
		// The activity is finished only if it is shown and not already closing; the dialog is
		// dismissed only in that case too.
		if (thisActivity != null && !thisActivity.isFinishing()) {
			thisActivity.finish();

			if (mAlert != null) {
				mAlert.dismiss();
				Hotspot.hotspotLog(TAG,"clearBlackHoleDialog: dismissing alert ");
			}
		}

	}

	/**
	 * Helper function that handles the process of ending the Activity and
	 * notifying the blackhole avoidance state machine of results or choice that
	 * have come back from the modal alert dialog
	 */
	final void finishUp() {

		// Dismiss dialog
		if (mAlert != null) {
			mAlert.dismiss();
		}

		// Let's tell people what happened in the end
		Intent intent = new Intent(Blackhole.NOTIFICATION_RESULT);
		intent.setPackage(this.getPackageName());
		intent.putExtra(Blackhole.NOTIFICATION_EXTRA, mResultFlags);
		// Sent as a local broadcast through the support library, so only receivers in this process
		// get it.
		LocalBroadcastManager.getInstance(BlackholeActivity.this).sendBroadcast(intent);

		// Each exit path checks isFinishing before calling here, so the result is broadcast at
		// most once per instance.
		this.finish();
	}

	/**
	 * Populate and show notification message to user in the form of an Alert.
	 */
	private void showBHMessage() {

		AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);

		// Fill in the title variable or string
		String msg = ResourceHelper.getString(this, "blackhole_message_title") + "\n"
				+ mCurrentSSID.toString();

		// Create custom title TextView with custom icon for SSID
		TextView titleTV = new TextView(this);
		titleTV.setText(msg);
		titleTV.setTextSize(20.0f);
		titleTV.setTypeface(null, Typeface.BOLD);
		titleTV.setPadding(10, 10, 5, 10);

		// Scale Easy WiFi icon to 80%
		Drawable d = getResources().getDrawable(
				ResourceHelper.getId(getApplicationContext(), "easywifi"));
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Scales the icon to 80%; e.g. a 100x60 bitmap becomes 80x48.
		int h = (int) ((double) b.getHeight() * .8);
		int w = (int) ((double) b.getWidth() * 0.8);
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, w, h, true);

		titleTV.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
				getResources(), bitmapResized), null, null, null);
		/*
		 * this is a bit of code for calculating how much space we need to put
		 * in the compound drawable padding so that the EasyWiFi icon will line
		 * up with the hotspot logo above
		 */
		titleTV.setCompoundDrawablePadding(b.getWidth() + 10 - w);

		alert_builder.setCustomTitle(titleTV);
		alert_builder.setCancelable(true);

		// Assemble the content view - not required formally, but does an
		// allow us control over the appearance of buttons
		LayoutInflater inflater = getLayoutInflater();
		View alert_view = inflater.inflate(ResourceHelper.getId(HotspotService.getInstance(),
				"hotspot_black_hole_dialog"), null);
		alert_builder.setView(alert_view);

		// hook the Remember my choice checkbox
		int resId = ResourceHelper.getId(getApplicationContext(),
				"hotspot_blackHoleCheckBox");
		Hotspot.hotspotLog(TAG,Log.INFO, "hotspot_blackHoleCheckBox=" + resId);
		final CheckBox mCheckBox = (CheckBox) alert_view.findViewById(resId);

		// Make sure the checkbox is aligned with the rest of the dialog
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		double scale = 1.0;
		if (metrics != null) {
			scale = metrics.density;
		}
		Hotspot.hotspotLog(TAG,Log.INFO, "scale=" + scale);
		// 17dp in pixels, rounded; at density 2.0 this is 34.
		int xPad = (int) (scale * 17 + 0.5f);
		mCheckBox.setPadding(xPad + mCheckBox.getPaddingLeft(),
				mCheckBox.getPaddingTop(), mCheckBox.getPaddingRight(),
				mCheckBox.getPaddingBottom());

		// Listen for Checkbox action
		mCheckBoxChecked = false;
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The assignment records the checked state, and the same state picks which branch
				// runs.
				if ((mCheckBoxChecked = mCheckBox.isChecked())) {
					mResultFlags |= Blackhole.NOTIFICATION_RESULT_REMEMBER;
				} else {
					// XOR clears the bit only because it was set on the previous check; the
					// listener toggles each click, so set and clear alternate.
					mResultFlags ^= Blackhole.NOTIFICATION_RESULT_REMEMBER;
				}
				Hotspot.hotspotLog(TAG,String.format("User Tapped Remember Choice, Enabled = %b",
						mCheckBoxChecked));
			}
		});

		// Add a listener to the ignore button.
		Button btn = (Button) alert_view.findViewById(ResourceHelper.getId(
				getApplicationContext(), "hotspot_buttonLater"));

		// Make sure this is black on older versions
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			btn.setTextColor(Color.BLACK);
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Hotspot.hotspotLog(TAG,
						"User option in black hole dialog - Ignore");
				// Flags accumulate; if remember was checked, the result is REMEMBER|IGNORE.
				mResultFlags |= Blackhole.NOTIFICATION_RESULT_IGNORE;

				// We do get multiple calls here
				if (!isFinishing())
					finishUp();

			}
		});

		// Add a listener to the forget button
		btn = (Button) alert_view.findViewById(ResourceHelper.getId(getApplicationContext(),
				"hotspot_buttonForgetHotspot"));

		// Make sure this is black on older versions
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			btn.setTextColor(Color.BLACK);
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Hotspot.hotspotLog(TAG,
						"User option in black hole dialog - Forget Hotspot");
				mResultFlags |= Blackhole.NOTIFICATION_RESULT_DISCONNECT;

				if (!isFinishing())
					finishUp();

			}
		});

		// Treat the back key as a dismissal of the dialog
		alert_builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed so it ends the activity through finishUp with the current
				// flags, never a bare cancel.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!isFinishing())
						finishUp();
					return true;
				}

				return false;
			}
		});

		// If the dialog can't be shown, the activity still finishes and sends the flags gathered
		// so far.
		try {
			mAlert = alert_builder.create();
			mAlert.setCanceledOnTouchOutside(false);
			Hotspot.hotspotLog(TAG,String.format("Displaying BHA dialog"));
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,"Exception displaying dialog: " + e.toString());
			if (!isFinishing())
				finishUp();

		}

	}

	/**
	 * Launch the Dialog.
	 *
	 * @param context
	 *            application context instance
	 * @param ssid
	 *            the SSID to show
	 */
	public static void showBlackholeDialog(Context context, String ssid) {

		Intent intent = new Intent(context, BlackholeActivity.class);
		// Starts in a new task excluded from recents, so the dialog can be launched from a service
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ssid", ssid);
		context.startActivity(intent);
	}

	/**
	 * Asks the service to put up the blackhole notification.
	 */
	private void showNotification() {
		if (mCurrentSSID != null) {

			Intent i = new Intent(Blackhole.SERVICE_BLACK_HOLE_NOTIFY_STATE);
			i.setPackage(this.getPackageName());
			i.putExtra("displayed", false);
			i.putExtra("ssid", mCurrentSSID.getString());

			startService(i);
		}
	}

	/*
	 * @see android.app.Activity#onCreate(Bundle)
	 * Reads the SSID from the intent and shows the dialog
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The constructor always returns an object, so the else branch below never runs, even when
		// the extra is missing.
		mCurrentSSID = new SSID(intent.getStringExtra("ssid"));

		if (mCurrentSSID != null) {
			Hotspot.hotspotLog(TAG,"onCreate - mCurrentSSID = "
					+ mCurrentSSID.toString());
			showBHMessage();
			// Set after showing, so clearBlackholeDialog can close the activity.
			thisActivity = this;
		} else {
			Hotspot.hotspotLog(TAG,"WARNING: no SSID passed to BHA dialogue ");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the foreground counts as a result, so the state machine is never left waiting
		// for the dialog.
		if (!isFinishing())
			finishUp();

	}

	/**
	 * If the user has left the app via the home button, finish up as if the
	 * dialog had been dismissed.
	 */

	@Override
	public void onUserLeaveHint() {

		if (!isFinishing())
			finishUp();

	}

}
