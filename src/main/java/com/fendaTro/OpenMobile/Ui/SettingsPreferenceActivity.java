/*
 * Builds the settings screen and turns switch changes into stored preferences, broadcast events or
 * a permission flow. On each resume it rebuilds the whole preference tree from profile and config
 * state, then sets the auto-connect and usage-tracking switches from their sources.
 * onPreferenceChange stores the auto-connect or debug value and broadcasts an
 * OMPreferenceCheckedEvent, or starts the usage-tracking flow. That flow moves between two
 * dialogs, the system usage-access screen (request 101), a runtime phone-state request (request
 * 102) and the app details screen, and comes back through onActivityResult and
 * onRequestPermissionsResult. In debug builds a touch listener counts quick taps in the list's
 * lower-left corner to reveal the debug switch.
 */
package com.fendaTro.OpenMobile.Ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.VpnConfig;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.Logger;
import sdk.usage.tracking.SolleVel;
import sdk.usage.tracking.UsageTrackingState;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.sollevel.events.OMPreferenceCheckedEvent;

public class SettingsPreferenceActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener
{

	private static String 	TAG = "OM.SettingsActivity";
	/**
	 * Static, so the tap count and the last tap time outlive any one instance of the activity;
	 * both go back to 0 after a slow tap or a completed triple tap.
	 */
	private static int				tapCount = 0;
	private static long				lastTapTime = 0;
	/**
	 * The three preference fields are reassigned by their create methods on every rebuild, so they
	 * point at the items on the current screen and stay null when an item was not added.
	 */
	private Preference				autoConnectPreference;
	private Preference				fhisDebugPreference;
	private Preference				usagePreference;

	//--------------------------------------------------------------------------------------------------------
	// Overridden Lifecycle

	/**
	 * Override onResume to refresh the list preference items
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		setTitle(R.string.settings);
		// The unlock listener is installed only in debug builds, so release builds never reveal
		// the debug switch by tapping.
		if(App.isDebugBuild(this))
			installFhisUnlockListener();
		// The screen is rebuilt on every resume so that items depending on config changes appear
		// or disappear; the sync calls must come after it because the rebuild replaces the
		// preference fields they cast and update.
		setPreferenceScreen(buildPreferenceScreen());
		// setChecked in the sync methods updates the switches without calling onPreferenceChange,
		// so syncing does not store values or broadcast events again.
		syncAutoConnectPreference();
		syncUsagePreference();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	//--------------------------------------------------------------------------------------------------------
	// Overridden Implementation 	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		if (preference != null) {
			// The cast relies on every preference that registers this listener being one of the
			// switches created in this class.
			boolean isChecked = (Boolean)newValue;
			Context context = getApplicationContext();
			if( preference.equals(autoConnectPreference) ) 				
			{
				// The value is stored in UserPref before the event is broadcast.
				UserPref.getInstance(getApplicationContext()).setAutoconnect(isChecked);
				OMPreferenceCheckedEvent evnt = new OMPreferenceCheckedEvent(OMPreferenceCheckedEvent.PreferenceType.AUTO_CONNECT, isChecked);
				EventCenter.getInstance().broadcast(evnt);
				Logger.info(TAG,"autoconnect enabled:",isChecked);
			}
			if( preference.equals(fhisDebugPreference) )
			{
				ApplicationPrefs provisionPrefs = ApplicationPrefs.getInstance(context);
				// Turning the switch off also clears the show flag, so the next rebuild leaves the
				// debug switch out and the tap unlock is needed to see it again.
				provisionPrefs.setFhisDebugModeON(isChecked);				
				provisionPrefs.showFhisDebugSetting(isChecked);
				OMPreferenceCheckedEvent evnt = new OMPreferenceCheckedEvent(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE, isChecked);
				EventCenter.getInstance().broadcast(evnt);
			}

			if(preference.equals(usagePreference))
			{
				if(isChecked)
				{
					// Turning tracking on only checks what the tracker still needs and may show a
					// dialog; nothing is stored here.
					handleUsageTrackingState(true, context);
				}
				else
				{
					// Turning tracking off stores nothing and opens the system usage-access screen
					// instead; the switch is reset from the tracker's state when the activity
					// resumes.
					openUsageAccessSettings();
				}
			}
		}
		// Returning true lets the switch show the new value at once, even while a dialog is open;
		// the cancel buttons and the later resume put it back to the tracker's actual state.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 102 is the request code used by requestPhoneStatePermission.
		if(requestCode == 102)
		{
			for(int i = 0 ; i < permissions.length ; ++i)
			{
				if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
				{
					//user has denied the permission and chosen NEVER_ASK again option
					if(grantResults[i] == PackageManager.PERMISSION_DENIED
							&& !App.enableMetrics
							&& !shouldShowPhoneStateRationale())
					{
						// The flag is set before the redirect, so from then on the phone-state
						// dialog's OK button also goes to app settings unless the system reports
						// that a rationale should be shown.
						App.enableMetrics = true;
						openAppSettings(); //redirect the user to app permission settings
						return;
					}
				}
			}
		}
		// Every other outcome, including a grant or a different request code, sets the same flag
		// and refreshes the usage switch.
		App.enableMetrics = true;
		syncUsagePreference();
	}

	//--------------------------------------------------------------------------------------------------------
	// Private Implementation 

	/**
	 * syncUsagePreference will sync the usage selectable permission based on the current usage permission state
	 */
	private void syncUsagePreference() 
	{
		// The usage preference is only created on API 23 and later, so this guard keeps the cast
		// below away from a null field.
		if(isMarshmallowOrLater())
		{
			updateUsageSwitch();
		}
	}

	@SuppressLint("NewApi")
	private void updateUsageSwitch()
	{
		// Only ENABLED checks the switch; any state that still needs a permission leaves it
		// unchecked.
		boolean isChecked = (SolleVel.getUsageTracker().getUsageTrackingState(getApplicationContext())  == UsageTrackingState.ENABLED);
		((SwitchPreference)usagePreference).setChecked(isChecked);
	}

	/**
	 * isMarshmallowOrLater check if the version is Marshmallow or later
	 * @return true , if its Marshmallow or later version, else false
	 */
	private boolean isMarshmallowOrLater()
	{
		return (DeviceIdentifier.getAndroidSdkVersion() >= 23);
	}

	private boolean canShowAutoConnect(){
		ConfigManager config = ConfigManager.getInstance(getApplicationContext());
		boolean showAAC = config.showAutoConnect();
		boolean savePasswordAllowed = config.getRememberPassword();
		Logger.info(TAG,"showAutoConnect:",showAAC,"savePasswordAllowed",savePasswordAllowed);
		// Both config flags must be true; for example, auto-connect shown but saving passwords off
		// hides the item.
		return (showAAC && savePasswordAllowed);
	}

	private void showPhoneStatePermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPreferenceActivity.this);
		builder.setMessage(String.format(getString(R.string.phone_state_permission_required), getString(R.string.entity_name)));
		builder.setPositiveButton(getString(R.string.OK),  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The runtime request is used when the app targets an API level above 23 and
				// either the flag is still false or a rationale should be shown; in every other
				// case the user is sent to the app details screen to grant the permission there.
				if(CoreUtil.getTargetVersion(getApplicationContext()) > Build.VERSION_CODES.M
						&& (!App.enableMetrics
						|| shouldShowPhoneStateRationale()))
				{
					requestPhoneStatePermission();
				}
				else
				{
					// redirect the user to app permission settings
					openAppSettings();
				}	
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				// Cancelling resyncs the switch, undoing the checked state that onPreferenceChange
				// allowed.
				syncUsagePreference();
			}
		});
		// With cancel-on-outside disabled, the dialog closes only through one of its two buttons,
		// and each leads to a resync or a redirect.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	private boolean shouldShowPhoneStateRationale()
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(SettingsPreferenceActivity.this, Manifest.permission.READ_PHONE_STATE);
	}

	private void showUsagePermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPreferenceActivity.this);
		builder.setMessage(String.format(getString(R.string.usage_permission_required), getString(R.string.entity_name)));
		builder.setPositiveButton(getString(R.string.OK),  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				openUsageAccessSettings();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				syncUsagePreference();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * createXXX retrieves the string resources for the specific preference item from resources
	 * @return Preference
	 */
	// Return preference item for the account settings.
	//
	private Preference createAccountPreference()
	{
		// Tapping the item launches AccountActivity in this app through the intent set on the
		// preference.
		Preference account = new IntentPreference(this);
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setPackage(this.getPackageName());
		launchIntent.setClass( this, AccountActivity.class);
		account.setIntent(launchIntent);

		account.setTitle(R.string.account_settings);
		Resources rsrc = this.getResources();
		String summary = getSummary(rsrc.getString(R.string.account_preference_description), rsrc.getString(R.string.entity_name));
		account.setSummary(summary);
		return account;
	}

	@SuppressLint("NewApi")
	private Preference createAutoConnectPreference()
	{
		// Return preference item for the auto connect settings.
		autoConnectPreference = new SwitchNotificationPreference(this);
		// The key identifies this switch; its checked state is set from config by
		// updateAutoConnectSwitch, not from the key.
		autoConnectPreference.setKey("autoconnect_preference");
		autoConnectPreference.setTitle(R.string.settings_network_autoconnect);

		Resources rsrc = this.getResources();
		String summary = getSummary(rsrc.getString(R.string.settings_network_autoconnect_summary), rsrc.getString(R.string.entity_name));
		autoConnectPreference.setSummary(summary);
		autoConnectPreference.setOnPreferenceChangeListener(this);
		return autoConnectPreference;
	}

	private Preference createConnectionPreference()
	{
		Preference conn_pref = new IntentPreference(this);
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setPackage(this.getPackageName());
		launchIntent.setClass( this, ConnectionPreferenceActivity.class);
		conn_pref.setIntent(launchIntent);

		conn_pref.setTitle(R.string.conn_pref);
		conn_pref.setSummary(this.getResources().getString(R.string.settings_network_conn_pref_summary));
		return conn_pref;
	}

	@SuppressLint("NewApi")
	private Preference createFhisDebugPreference()
	{	
		// The debug switch has no key, and its initial state comes from ApplicationPrefs at build
		// time; it is only ever set to checked here.
		fhisDebugPreference = new SwitchNotificationPreference(this);
		fhisDebugPreference.setTitle(R.string.settings_fhisdebug_title);

		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(App.getContext());
		if(appPrefs.isFhisDebugModeON())
			((SwitchPreference)fhisDebugPreference).setChecked(true);

		Resources rsrc = this.getResources();
		String summary = getSummary(rsrc.getString(R.string.settings_fhisdebug_summary), rsrc.getString(R.string.entity_name));
		fhisDebugPreference.setSummary(summary);
		fhisDebugPreference.setOnPreferenceChangeListener(this);
		return  fhisDebugPreference;
	}
	
	private Preference createVpnPreference()
	{
		Preference vpn = new IntentPreference(this);
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setPackage(this.getPackageName());
		launchIntent.setClass( this, VpnSettingsActivity.class);
		vpn.setIntent(launchIntent);

		vpn.setTitle(R.string.vpn_pref);
		Resources rsrc = this.getResources();
		String summary = getSummary(rsrc.getString(R.string.vpn_settings_pref_summary), rsrc.getString(R.string.entity_name));
		vpn.setSummary(summary);
		return vpn;
	}

	/**
	 * buildPreferenceScreen constructs the preference screen to display the items
	 * @return the preference screen
	 */
	@SuppressLint("NewApi")
	private PreferenceScreen buildPreferenceScreen() 
	{
		PreferenceScreen root 		= getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory network 	= new PreferenceCategory(this);
		network.setTitle(R.string.settings_category_network);
		root.addPreference(network);

		// The account item appears only when the activated state equals 2 and the credentials were
		// not auto-assigned.
		int appActivatedState = ApplicationPrefs.getInstance(App.getContext()).getAppActivatedState();
		boolean activated = (appActivatedState == 2);
		boolean isAutoAssigned = UserPref.getInstance(App.getContext()).isAutoAssignedCredentials();

		if(activated && !isAutoAssigned)
			root.addPreference( createAccountPreference() );

		root.addPreference( createConnectionPreference() );
		// Only enable Auto Connect if needed for this entity and if the client allows saving credentials
		if( canShowAutoConnect() )
			root.addPreference( createAutoConnectPreference() );

		ApplicationPrefs prov_prefs = ApplicationPrefs.getInstance(App.getContext());	
		// The debug switch is added only once its show flag is set, either by the tap unlock or by
		// turning debug mode on.
		if(prov_prefs.showFhisDebugSettings())
			root.addPreference( createFhisDebugPreference() );

		Preference intentPreference = new IntentPreference(this);
		String title = getString(R.string.settings_network_notifications);
		String summary = getSummary(getString(R.string.notifications_summary), getString(R.string.entity_name));
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setPackage(this.getPackageName());
		launchIntent.setClass( this, NotificationPreferenceActivity.class);
		intentPreference.setIntent(launchIntent);
		// The item added for notifications comes from createIntentPreference, built from the
		// title, summary and launch intent above.
		intentPreference = createIntentPreference(title, summary, launchIntent);
		root.addPreference(intentPreference);

		VpnConfig vpnConfig = ConfigManager.getInstance(this.getApplicationContext()).getVpnConfig();
		// The VPN item needs both a config object and its feature flag; a null config hides it.
		if(vpnConfig != null && vpnConfig.isFeatureEnabled())
		{
			root.addPreference( createVpnPreference() );
		}

		if(isMarshmallowOrLater())
		{
			// The usage switch is added without a checked state; syncUsagePreference sets it after
			// the build.
			root.addPreference(createUsagePreference());
		}
		return root;
	}

	@SuppressLint("NewApi")
	private Preference createUsagePreference()
	{
		usagePreference = new SwitchNotificationPreference(this);
		usagePreference.setKey("usage_pref");
		usagePreference.setTitle(getString(R.string.enable_accurate_usage_tracking));
		usagePreference.setOnPreferenceChangeListener(this);
		return usagePreference;
	}

	/**
	 * openAppSettings() opens this application's settings screen
	 */
	private void openAppSettings()
	{
		Intent appSettingsIntent = new Intent();
		appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI points the app details screen at this application.
		appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(appSettingsIntent);
	}


	@TargetApi(21)
	private void openUsageAccessSettings()
	{
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		// 101 is matched in onActivityResult when the user comes back from the usage-access
		// screen.
		startActivityForResult(intent, 101);
	}

	/**
	 * handleUsageTrackingState will handle the usage sdk tracking state for permission required and to update the UI accordingly
	 * @param shouldShowPermissionDialog if true, will show the user the permission dialog for accurate usage tracking
	 * @param context the current context
	 */
	private void handleUsageTrackingState(boolean shouldShowPermissionDialog, Context context){
		// Missing usage access shows its dialog only when asked to, while a missing phone-state
		// permission always shows its dialog; other states do nothing. When the user returns from
		// the usage-access screen without granting access, the call passes false, so the usage
		// dialog is not shown again at once.
		switch (SolleVel.getUsageTracker().getUsageTrackingState(context)) {
			case USAGE_PERMISSION_REQUIRED:
				if(shouldShowPermissionDialog)
					showUsagePermissionDialog();
				break;
			case PHONE_STATE_PERMISSION_REQUIRED:
				showPhoneStatePermissionDialog();
				break;
			default:
				break;
		}
	}

	private void requestPhoneStatePermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 102);
	}

	private void syncAutoConnectPreference() 
	{
		// The same check that decided whether the item was built guards the cast, so a hidden
		// auto-connect item is never touched.
		if( canShowAutoConnect() )
		{
			updateAutoConnectSwitch();
		}
	}

	@SuppressLint("NewApi")
	private void updateAutoConnectSwitch(){
		// The switch reflects ConfigManager's auto-connect value.
		boolean isChecked = ConfigManager.getInstance(getApplicationContext()).isAutoConnect();
		((SwitchPreference)autoConnectPreference).setChecked(isChecked);
	}

	// Three quick taps in the lower left corner of the list unlock the fhis debug setting
	private void installFhisUnlockListener() 
	{	
		getListView().setOnTouchListener(new View.OnTouchListener() 
		{						
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				ApplicationPrefs prov_prefs = ApplicationPrefs.getInstance(App.getContext());
				// Once the debug setting is visible the listener removes itself and consumes this
				// event.
				if(prov_prefs.showFhisDebugSettings()){
					//removing listener as fhis debug setting is already shown
					getListView().setOnTouchListener(null);
					return true;
				}

				int list_width = getListView().getWidth();
				int list_height = getListView().getHeight();
				final double triple_tap_factor_x = .30;  //must be <= 1
				final double triple_tap_factor_y = .90;
				// The hot zone is the left 30% and bottom 10% of the list; for a 1000 by 2000
				// pixel list that is x below 300 and y above 1800.
				if(event.getX() < list_width * triple_tap_factor_x && event.getY() > list_height * triple_tap_factor_y)
				{
					long eventTime;
					// Only releases raise the count, but the timing checks below run for every
					// event inside the zone.
					if(event.getAction() == MotionEvent.ACTION_UP)
						tapCount += 1;
					if(tapCount == 1)
						lastTapTime = event.getDownTime();
					else if (tapCount >= 2 )
					{
						eventTime = event.getDownTime();
						long diffTap = eventTime - lastTapTime;
						Logger.info(TAG, "Time Diff:" + String.valueOf(diffTap));
						// For example, presses at 0, 300 and 600 ms reach a count of 3 on the
						// third release; a press 500 ms or more after the previous one resets the
						// count to 0, and its release then counts as a new first tap.
						if(diffTap >= 500)
						{
							tapCount = 0; //reset
							Logger.info(TAG, "reset back");
						}
						else
							lastTapTime = eventTime;
					}

					if(tapCount == 3)
					{
						tapCount = 0;
						prov_prefs.showFhisDebugSetting(true);
						getListView().setOnTouchListener(null); //removing listener
						// Rebuilding at once makes the debug switch appear without leaving the
						// screen.
						setPreferenceScreen(buildPreferenceScreen());
					}
				}
				// Returning false lets the list still handle the touch for scrolling and item
				// clicks.
				return false;
			}
		});
	}

	/*
	 * sync the usage permission based on user interaction to enable accurate usage tracking
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Check if returning from the Usage access settings page. Only available for API level 21+
		if(requestCode == 101)
		{
			// Passing false keeps the usage dialog from reopening right after the user leaves the
			// usage-access screen; the switch itself is refreshed by the onResume that follows.
			handleUsageTrackingState(false, getApplicationContext());
		}
	}
}
