/*
 * Drives client activation. It collects a profile ID, PIN and email from edit boxes or from an
 * incoming activation URI, passes them to ProvisionManager, and turns the returned status and
 * later OMProvisionEvent callbacks into dialogs through ActivationDialogHelper. onCreate builds
 * the views, the handler and the ActivationManager. onResume then chooses one path: the terms
 * screen, URI-driven activation, moving on when already activated, or replaying a pending status.
 * If the app is not yet activated, ActivationManager is asked first, and the handler's message 3
 * feeds its stored URI back into handleActivationUri. provisionSource, set by each entry path,
 * picks dialog variants and decides what a dialog's OK does.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.activation.ProvisionConfiguration;
import app.activation.ProvisionManager;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.activation.ProvisionManager.ProvisionStatus;
import app.connect.model.ActivationMethod;
import app.events2.BatteryEvent;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.TypedEventListener;
import app.net.mds.MdsUtil;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.util.CoreUtil;
import app.util.CryptoUtils;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.WorkEnqueuer;
import com.fendaTro.OpenMobile.activation.ActivationManager;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.Ui.dialogs.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialogs.InvalidPinDialogFragment;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.service.ClientProvisioning;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * Serves as its own click, touch and text listener and as the callback for the dialog fragments
 * and DatabaseTask, so all UI state lives in the fields below.
 */
public class ActivationActivity extends BaseActivity implements View.OnClickListener, InvalidPinDialogFragment.InvalidPinListener, MessageDialogFragment.OkListener, View.OnTouchListener, TaskCallback<Boolean>, TextWatcher
{
	/**
	 * Filled from the edit boxes by readProfileId or from a URI's pid parameter. It is never null
	 * after handleActivationUri, which maps a missing parameter to an empty string.
	 */
	private String profileId = "";
	private String pin = "";
	private String email = "";
	/**
	 * Set once URI provisioning has been started. While it stays set, a later onResume without URI
	 * data re-shows ProvisionManager's last status instead of a blank form.
	 */
	private boolean provisionPendingFlag = false;
	private Button okButton;
	private Button cancelButton;
	private TextView profileidView;
	private TextView pinView;
	private TextView emailView;
	private ActivationManager activator;                                                                                                   
	private ProfilePinActivationHandler handler;
	/**
	 * Set when ProvisionManager answered STATUS_BUSY. onClickOk with USER_DRIVEN acts only while
	 * it is set and then clears it.
	 */
	private boolean provisionBusy;      
    private TextView messageView;
    private ActivationDialogHelper view;
    private LinearLayout mainLayout;
	/**
	 * Set after DatabaseTask reports failure, so the next dialog OK in DEFAULT_ACTIVATE mode exits
	 * instead of retrying the task.
	 */
	private boolean packageCorrupt;
	/**
	 * True only while the last handled URI used the clientx scheme. It selects StartActivity in
	 * openNextScreen and makes onSaveInstanceState mark the instance for finishing.
	 */
	private boolean isProvisionMode = false;
	private boolean isRegistered;
	/**
	 * Read from the replace_profile extra in onResume. When set, an OMReplaceProfileEvent is
	 * broadcast on completion (COMPLETE) or on cancel (ABORTED).
	 */
	boolean replaceProfile = false;
	
	/**
	 * Last state and result seen in onProvisionCallback, written under the activity's lock.
	 */
	private ProvisionResult lastResult = ProvisionResult.NONE;	
	private ProvisionState lastState = ProvisionState.NONE;
	
	private TypedEventListener<BatteryEvent> eventListener = null;
	
    /**
     * Static, so the hidden tap counter and its timestamp persist across instances of this
     * activity until reset.
     */
    private static long lastTapTime;
    private static int tapCount;
    private static Context appContext;
    
    public final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    
    private ActivationMethod provisionSource = ActivationMethod.NONE;
    
    
	/**
	 * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
	 * Each case does nothing if the activity has already been collected.
	 */
	public static class ProfilePinActivationHandler extends Handler
	{
		private final WeakReference<ActivationActivity> activityRef;
		private ProfilePinActivationHandler(ActivationActivity activity) 
		{
			activityRef = new WeakReference<ActivationActivity>(activity);
		}

		// 1: provisioning started, 2: provisioning failed, 3: continue with the uri data
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			ActivationActivity act = activityRef.get();
			switch(msg.what)
			{
			case 2:
				if (act != null)
				{
					act.view.showInstallError();
				}
				break;
			case 1:
				if (act != null)
				{
					act.view.showLoadingProgress();
				}
				break;
			case 3:
				if (act != null)
				{
					// Passes whatever URI the ActivationManager stored to handleActivationUri. A
					// null URI there means provisioning from the edit boxes.
					act.handleActivationUri(act.activator.getUriData());
				}
				break;
			default:
				//do nothing
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Kept in a static field, so helpers and singletons here get the application context
		// rather than this activity.
		appContext = this.getApplicationContext();
		
		this.show(128);
		this.show(64);
		
		// A restore carrying finish_activity comes only from onSaveInstanceState in provision
		// mode, so such an instance closes right away. In that case view, handler and activator
		// are never created.
		if (savedInstanceState != null)
		{
	        if (savedInstanceState.getBoolean("finish_activity"))
	        {
	        	Logger.info("OM.ActivationActivity", "RESTORED FROM SAVED INSTANCE: Finishing it");
	        	finish();
	        	return;
	        }
		}
		
		view = new ActivationDialogHelper(getSupportFragmentManager(), appContext);
		initViews();
		
	    // Any BatteryEvent closes this screen, and the listener is detached in onDestroy.
	    eventListener = new TypedEventListener<BatteryEvent>(BatteryEvent.class)
	    {
			@Override
			public void onEvent(final BatteryEvent evt)
			{
				Logger.debug("OM.ActivationActivity", "finish()");
				ActivationActivity.this.finish();
			}
	     };
		EventManager.getInstance().attachListener(eventListener);
		
		handler = new ProfilePinActivationHandler(this);
		activator = new ActivationManager(this);
		
	}
	
	/**
	 * checks if user needs to accept terms and conditions before this activity is allowed to continue
	 * @return	true if this is 1st launch AND
	 * 			SILENT MODE is NOT indicated in the intent, false otherwise.
	 */
	private boolean needTermsAndConditionsAcceptance()
	{
		// With no intent data, isSilentMode returns false, so only the first-launch check decides.
		return !isSilentMode(getIntent().getData()) && App.isFirstLaunch();
	}
	
	/**
	 * puts a view in the layout with destination fields needing input from the user
	 * and buttons.
	 * the profile ID and email fields are prefilled with the current values.
	 */
	private void initViews()
	{
		setContentView(R.layout.client_auth_activity);
		
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		mainLayout.setOnTouchListener(this);
		
		okButton = (Button)findViewById(R.id.btnOk);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		profileidView = (TextView)findViewById(R.id.profileid_edit);
		profileidView.setText(profileId);
		pinView = (TextView)findViewById(R.id.pin_edit);
		emailView = (TextView)findViewById(R.id.email_edit);
		messageView = (TextView)findViewById(R.id.client_message);
		emailView.setText(email);
		if (App.isBranded())
		{
			messageView.setText(R.string.branded_client_auth_message_);
		}
		else
		{
			messageView.setText(R.string.client_auth_message);
			emailView.addTextChangedListener(this);
		}
		// The button starts disabled when no profile ID is prefilled. onTextChanged keeps it in
		// step as the user types.
		okButton.setEnabled(profileId.length() > 0);
		profileidView.addTextChangedListener(this);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	private boolean isValidEmail(String email)
	{
	    return emailPattern.matcher(email).matches();
	}
	
	@Override
	protected void onResume()
	{
		// Cleared before super.onResume(), so it is already false when the base implementation
		// runs.
		refreshAcaOnResume = false;
		super.onResume();
		Logger.debug("OM.ActivationActivity", "wifi connected?", ConnectionUtil2.isWiFiConnected());
		
		if (needTermsAndConditionsAcceptance())
		{
			launchStartActivity();
			return; //we will delay the rest of this method activity until the user has accepted terms and conditions.
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// A profile_id extra prefills the ID box and moves focus to the PIN box, ready for the
			// user to type.
			String pid = intent.getStringExtra("profile_id");
			if (!TextUtil.isNullOrEmpty(pid))
			{
				profileidView.setText(pid);
				pinView.requestFocus();
			}
		}

		if ((intent != null) && (intent.getData() != null))
		{
			Uri data = intent.getData();
			// Set before any dialog is shown, so dialogs for this attempt use their URL variants.
			provisionSource = ActivationMethod.URL_DRIVEN;
			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
            boolean isAppStateActivated = (appPrefs.getAppActivatedState() == 2);
			// The notice is shown only for state 2 outside provision mode, and the flow still goes
			// on to process the URI.
			if (isAppStateActivated && !isProvisionMode)
			{
				view.showAlreadyActivated();
			}
			
			// States 2 and 3 skip the ActivationManager and handle the URI here at once. Otherwise
			// the manager runs first and returns to handleActivationUri through handler message 3.
			if (isAlreadyActivated())
			{
				handleActivationUri(data);
			}
			else
			{
				// Delegate ActivationManager through url data
				activator.activateThroughUriData(handler, data);
			}
			
			intent.setData(null);	// prevents activation again when the activity is resumed again (eg. via home screen)
			return;
		} 
		else
		{
			// With no URI, the finish extra defaults to true, so a launch without extras on an app
			// already in state 2 moves straight to the next screen.
			boolean finish = true;
			if (intent != null)
			{
				finish = intent.getBooleanExtra("finish", true);
				replaceProfile = intent.getBooleanExtra("replace_profile", false);
			}
			if (finish && (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2))	//Client was activated previously.
			{
				provisionPendingFlag = false;
				openNextScreen();
			}
			else if (provisionPendingFlag)
			{
				// Returning to the screen during URI provisioning re-shows the matching dialog
				// from ProvisionManager's last recorded status.
				handleProvisionStatus(ProvisionManager.getInstance(appContext).getLastProvisionStatus());
			}
		}
	}
	
	/**
	 * States 2 and 3 count as activated. Any other value, including the initial one, means the
	 * ActivationManager must be consulted first.
	 */
	private boolean isAlreadyActivated()
	{
		int activationStatus = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
		if (activationStatus == 2 || activationStatus == 3)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * reads pid from the profileid edit box
	 */
	private String readProfileId()
	{
		profileId = profileidView.getText().toString();
		// Also stores the ID in UserPref as a side effect, so each provisioning attempt saves what
		// the user typed.
		UserPref.getInstance(appContext).setProfileID(profileId);
		return profileId;
	}
		
	/*
	 * Decodes the pin taken from the url and starts provisioning with the prefilled pid and pin.
	 */
	private void activateFromPrefill()
	{
		try
		{
			// If decoding throws, the error is logged and the PIN is used as it was received.
			pin=URLDecoder.decode(pin,"UTF-16");
		}
		catch(Exception e)
		{
			Logger.error("OM.ActivationActivity", "PIN URL decoding error: "+ e.toString());
		}
		// Provisioning starts only when a pid was present, so a link without pid does nothing
		// beyond this check.
		if(profileId != null && profileId.length() > 0)
		{
			profileidView.setText(profileId);
			pinView.setText(pin);
			startProvision(ActivationMethod.EMAIL);
		}		
	}
	
	/**
	 * reads pin from the pin edit box
	 */
	private String readPin()
	{
		pin = pinView.getText().toString();
		return pin;
	}
	
	/**
	 * reads email from the email edit box
	 */
	private String readEmail()
	{
		email = emailView.getText().toString();
		// As with the profile ID, the email typed in is saved to UserPref every time provisioning
		// reads it.
		UserPref.getInstance(appContext).setEmail(email);
		
		return email;
	}
	
	@Override
	public void onTaskComplete(Boolean result)
	{
		// Called with DatabaseTask's result, started from onClickOk in DEFAULT_ACTIVATE mode.
		if (result)
		{
			// database re-initialization was successful 
			openNextScreen();
		}
		else
		{
			view.showCorruptPackage();
			packageCorrupt = true;
		}
	}
	
	@Override
	public void onClickOk()
	{
		// The same dialog OK means different things depending on how activation was entered.
		// DEFAULT_ACTIVATE comes from onClickActivateLater, USER_DRIVEN from the OK button, and
		// URL_DRIVEN or NONE falls into default.
		switch (provisionSource)
		{
			case DEFAULT_ACTIVATE:
				if (!packageCorrupt)
				{
					view.showLoadingProgress();
					DatabaseTask dbTask = new DatabaseTask(this);
					ProvisionManager prov = ProvisionManager.getInstance(getApplicationContext());
					dbTask.execute(prov);
				}
				else
				{
					finish();
					moveTaskToBack(true);
				}
				break;
			case USER_DRIVEN:
				// With USER_DRIVEN, OK only backgrounds the app while ProvisionManager reported
				// busy. Otherwise the dialog closes and the screen stays.
				if(provisionBusy)
				{
					Logger.info("OM.ActivationActivity", "Provision in progress.Exiting");
					moveTaskToBack(true);
					provisionBusy = false;
				}
				break;
			default:
				Logger.info("OM.ActivationActivity", "Activation link failed. Exiting");
				finish();
				moveTaskToBack(true);
				break;	
		}
	}

	@Override
	public void onClickActivateLater()
	{
		view.showActivateLaterMessage();
		// Makes the next dialog OK run the database task through onClickOk.
		provisionSource = ActivationMethod.DEFAULT_ACTIVATE;
	}

	@Override
	public void onClickTryAgain()
	{
		// Do nothing
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent, so the following onResume reads the new link's data and
		// extras.
		setIntent(intent);
	}
	
	/**
	 * activates from the given uri, or starts provisioning from the edit boxes if uri is null
	 */
	private void handleActivationUri(Uri uri)
	{
		if (uri != null)
		{
			String scheme=uri.getScheme();
			// Only the clientx scheme, in any case, goes through ProvisionManager with the full
			// parameter set. Other schemes read just pid and pin and go through
			// activateFromPrefill.
			isProvisionMode = "clientx".equalsIgnoreCase(scheme);
			Logger.info("OM.ActivationActivity", "scheme is: ", scheme, " mIsProvision is: ", Boolean.toString(isProvisionMode));
			if (isProvisionMode)
			{
				if (isSilentMode(uri))
				{
					// In silent mode the work goes to the ClientProvisioning service through
					// WorkEnqueuer, and the UI is sent to the background, so no dialogs follow
					// here.
					ApplicationPrefs.getInstance(appContext).setDoingSilentProvision(true);
					startClientProvisioning(uri);
					// send the app to the background
					moveTaskToBack(true);
				}
				else
				{
					provisionFromUri(uri);
					// Set after provisionFromUri returns, so onResume re-shows the last status
					// when the user comes back to this screen.
					provisionPendingFlag = true;
				}
			}
			else
			{
				profileId=uri.getQueryParameter("pid");
				pin=uri.getQueryParameter("pin");
				
				if(profileId==null)
					profileId="";
				if(pin==null)
					pin="";
				activateFromPrefill();

			}
		}
		else
		{
			startProvision(ActivationMethod.PIN_PROFILEID);
			if(replaceProfile)
			{
				// Broadcast right after startProvision returns, whatever status it produced.
				EventCenter.getInstance().broadcast(new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceProfileState.COMPLETE));
			}
		}
	}
	
	private boolean startClientProvisioning(Uri uri)
	{
		boolean accepted = false;
		if (uri != null)
		{
//			Client provision url can be either "clientx://.com?pid=...." or "clientx://?pid=...." , so unify the provision url
			String url = uri.toString().replace(".com?", "?"); 
			Intent intent  = new Intent(appContext, ClientProvisioning.class);
			intent.setData(Uri.parse(url));
			// provisionPendingFlag is set here as well, so a later onResume shows
			// ProvisionManager's last status.
			WorkEnqueuer.enqueueWork(appContext, 10341, intent);
			Logger.info("OM.ActivationActivity", "enqueued Provisioning service");
			provisionPendingFlag = true;
			accepted = true ;
		}
		else
		{
			Logger.error("OM.ActivationActivity", "data is null");
		}
		return accepted;
	}
	
	/**
	 * extracts silent mode value from the uri
	 * @param uri	uri which will be processed for "silentmode"
	 * @return		true if uri!=null, uri contains "silentmode" query parameter
	 * 				AND this parameter'a value==Y, false otherwise
	 */
	private boolean isSilentMode(Uri uri)
	{
		// The match ignores case, so silentmode=y also counts. Any other value, or no parameter,
		// means false.
		boolean silentMode = false;
		
		if (uri!=null)
		{
			String silentModeStr = uri.getQueryParameter("silentmode");
			//NPE is not possible in the following statement.
			//the statement will be completely skipped if silentModeStr==null
			silentMode = (silentModeStr != null)
						&& silentModeStr.equalsIgnoreCase("Y");
		}
		
		return silentMode;
	}
	
	private void provisionFromUri(Uri uri)
	{
		if (uri != null)
		{
			//Show loading progress dialog while provisioning and return
			ProvisionStatus provStatus;
			String pid = uri.getQueryParameter("pid");
			Logger.info("OM.ActivationActivity", "pid is:" + pid);
			
			String pin = uri.getQueryParameter("pin");
			Logger.d(1, "OM.ActivationActivity", "pin is:" + CoreUtil.addEncDelimiter(pin));
			
			String isTest = uri.getQueryParameter("test");
			String username = uri.getQueryParameter("username");
			String password = uri.getQueryParameter("password");
			String domain = uri.getQueryParameter("domain");
			String prefix = uri.getQueryParameter("prefix");
			String autoLogin = uri.getQueryParameter("autologin");
			String obfuscate = uri.getQueryParameter("obfuscation");
			String version = uri.getQueryParameter("version");
			// When the flag is Y and a password is present, the password is URI-decoded and passed
			// to CryptoUtils, using the v2 routine only when version is exactly "2". A null result
			// rejects the link with an invalid-parameter dialog.
			boolean obfuscationFlag = (obfuscate != null && obfuscate.equalsIgnoreCase("Y"));
			// Despite its name, this marks the link as rejected; once set, doProvision is skipped.
			boolean isProvisionAlreadyBusy = false;
			
			if (obfuscationFlag && (!TextUtil.isNullOrEmpty(password)))
			{
				String encodedPassword = Uri.decode(password);
				if (!TextUtil.isNullOrEmpty(version) && version.equals("2"))
				{
					password = CryptoUtils.unObfuscateDatav2(encodedPassword);
				}
				else
				{
					password = CryptoUtils.unObfuscateData(encodedPassword);
				}
				if (password == null)
				{
					Logger.info("OM.ActivationActivity", "invalid parameter");
					view.showInvalidParamError();
					isProvisionAlreadyBusy = true;
				}
			}
			
			// autologin and test, when given, must be Y or N
			if ((autoLogin != null 
					&& !(autoLogin.equalsIgnoreCase("Y")
						 || autoLogin.equalsIgnoreCase("N"))
				)
				|| (!TextUtil.isNullOrEmpty(pid)
					&& (isTest != null )
					&& !(isTest.equalsIgnoreCase("Y")
						 || isTest.equalsIgnoreCase("N"))
				)
			) 
			{
			    view.showInvalidParamError();
			    isProvisionAlreadyBusy = true;
			}
			
			if(!isProvisionAlreadyBusy)
			{                    
				ProvisionConfiguration config;
				// The first flag means autologin was given at all, the second that it was Y. So no
				// parameter gives (false,false), N gives (true,false) and Y gives (true,true).
				config=new ProvisionConfiguration(prefix, username, domain, password, (autoLogin==null)?false:true, (autoLogin==null)?false:(autoLogin.equalsIgnoreCase("Y")?true:false));
			    // A missing pin is sent as "", the email is always empty, and test mode is on only
			    // for test=Y. Any status other than the three checked below changes no UI here;
			    // later progress arrives through onProvisionCallback.
			    provStatus=ProvisionManager.getInstance(getApplicationContext()).doProvision(pid, (pin==null)?"":pin, "", (isTest==null)?false:(isTest.equalsIgnoreCase("Y")?true:false), config, true, ActivationMethod.URL_DRIVEN);
			    
			    if(provStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
		        {
		            view.showProvisionProgress();	            
		        }
		        else if(provStatus == ProvisionStatus.STATUS_BUSY)
		        {
		        	provisionBusy = true;
		        	view.showProvisionBusy();
		        }
		        else if(provStatus==ProvisionStatus.STATUS_NOT_POSSIBLE)
		        {
		            view.showNoConnectionMessage(false);
		        }
			}
		}
	}
	
	/**
	 * Starts provisioning with the values from the edit boxes
	 */
	private void startProvision(ActivationMethod source)
	{
        // Reads the three edit boxes, saving the profile ID and email to UserPref, and uses
        // App.isTestMode() rather than a URI flag. No ProvisionConfiguration is passed.
        ProvisionStatus provStatus;
        provStatus=ProvisionManager.getInstance(getApplicationContext()).doProvision(readProfileId(), 
        		readPin(), readEmail(), App.isTestMode(), null, false, source);
        if(provStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
        {
            view.showProvisionProgress();	            
        }
        else if(provStatus == ProvisionStatus.STATUS_BUSY)
        {
        	provisionBusy = true;
        	view.showProvisionBusy();
        }
        else if(provStatus==ProvisionStatus.STATUS_NOT_POSSIBLE)
        {
            view.showNoConnectionMessage(false);
        }
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode,
									final Intent returnData)
	{
		super.onActivityResult(requestCode, resultCode, returnData);
		
		Logger.info("OM.ActivationActivity", "onActivityResult");
		switch (requestCode)
		{
		// Request code 11 closes this screen. Any other code is ignored.
		case 11:
			finish();
			break;
		default:
			// Do nothing
		}
	}
	
	@Override
	protected void onDestroy()
	{
	    EventManager.getInstance().detachListener(eventListener);
		// activator is null when onCreate returned early on the finish_activity path, which is why
		// it is checked here.
		if (activator != null)
		{
			activator.uninitialize();
		}
    	super.onDestroy();
	}
	
	@Override
    protected void onPause()
    {
        super.onPause();
    }
	
	private void openNextScreen()
	{
		// finish() comes first, and CLEAR_TOP is added so the next screen replaces this one rather
		// than stacking above it.
		finish();
		Intent nextIntent;
		if (isProvisionMode)
		{
			nextIntent = new Intent(getApplicationContext(), StartActivity.class);
		}
		else
		{
			nextIntent = new Intent(getApplicationContext(), NetworksActivity.class);
		}
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nextIntent.putExtra("IS_REGISTERED", isRegistered);	
		startActivity(nextIntent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnOk:
				Logger.ui("OM.ActivationActivity", "ok");
				
				// OK proceeds only with Wi-Fi or an MDS connection. Branded builds skip the email
				// check; others must pass emailPattern first.
				if (WifiUtil.getsInstance(getApplicationContext()).isConnected() || MdsUtil.isMdsConnected(getApplicationContext()))
				{
					if (!App.isBranded())
					{
						//For OEM, PID is used as PIN and email is null.
						if (!isValidEmail(emailView.getText().toString()))
						{
							ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
							boolean isAppStateActivated = (appPrefs.getAppActivatedState() == 2);
							// Email retry is offered only on the default bundle and only while the
							// app is not in state 2.
							boolean isEmailRetryAllowed = (appPrefs.isDefaultBundle() && !isAppStateActivated);
							view.showInvalidEmailError(isEmailRetryAllowed);
						}
						else
						{
							provisionSource = ActivationMethod.USER_DRIVEN;
							if(isAlreadyActivated())
							{
								handleActivationUri(null);
							}
							else
							{
								activator.activateThroughProfilePin(handler);
							}
						}
					}
					else
					{
						provisionSource = ActivationMethod.USER_DRIVEN;
						if(isAlreadyActivated())
						{
							handleActivationUri(null);
						}
						else
						{
							activator.activateThroughProfilePin(handler);
						}
					}
					break;
				}
				else
				{
					// With no break after this call, control falls into the cancel case: an
					// OMReplaceProfileEvent ABORTED is broadcast if replaceProfile is set, and the
					// activity finishes.
					showNoInternetMessage();
				}
				// without a connection, continue as cancel
			case R.id.btnCancel:
				Logger.ui("OM.ActivationActivity", "cancel");
				if(replaceProfile)
				{
					EventCenter.getInstance().broadcast(new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceProfileState.ABORTED));
				}
				finish();
				break;
		}
	}

	/**
	 * The URL variant of the message is used only when the current attempt came from a link.
	 */
	private void showNoInternetMessage()
	{
		boolean isUrlDriven;
		
		if (provisionSource == ActivationMethod.URL_DRIVEN)
		{
			isUrlDriven = true;
		}
		else
		{
			isUrlDriven = false;
		}
		view.showNoConnectionMessage(isUrlDriven);
	}
	
	/**
	 * refreshes 'Ok' button status
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		Logger.debug("LOG", "On Text changed");

		// For example, with ID "p1" and an empty email box that is visible, OK stays disabled on
		// unbranded builds but is enabled on branded ones. A hidden email box counts as filled.
		boolean isPidFilled = !TextUtil.isNullOrEmpty(profileidView.getText().toString());
		boolean isEmailFilled = true;
		
		if (emailView.getVisibility() == View.VISIBLE)
		{
			isEmailFilled = !TextUtil.isNullOrEmpty(emailView.getText().toString());
		}

		if (App.isBranded())
		{
			okButton.setEnabled(isPidFilled);
		}
		else
		{
			okButton.setEnabled(isPidFilled && isEmailFilled);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// do nothing
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// do nothing
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only provision-mode instances are marked, so onCreate closes them on restore instead of
		// rebuilding the form.
		if (isProvisionMode && outState != null)
		{
		    Logger.info("OM.ActivationActivity", "onSaveInstanceState: setting FINISH_ACTIVITY true");
			outState.putBoolean("finish_activity", true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		// Every touch on the main layout is consumed, and once test mode is on the tap check is
		// skipped.
		if (App.isTestMode())
		{
			return true;
		}
		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();

		// three quick taps in the lower left corner enable test mode
		if (ev.getX() < (.30 * width) && ev.getY() > (.90 * height))
		{
			// Check for the key up so  code will not be executed for finger down event
			// we don't want to count the number of touches, we care about full 'click'
			if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				tapCount++;
			}
			if (tapCount == 1)
			{
				// set the time when the first touch up happen
				lastTapTime = ev.getDownTime();
			}
			else if (tapCount >= 2)
			{
				// lastTapTime briefly holds the gap rather than a time. A gap of 500 ms or more
				// resets the count; otherwise it is set back to the current down time.
				lastTapTime = ev.getDownTime() - lastTapTime;
				Logger.info("OM.ActivationActivity", "Time Diff:" + String.valueOf(lastTapTime));
				if (lastTapTime >= 500)
				{
					tapCount = 0;
					Logger.info("OM.ActivationActivity", "reset back");
				}
				else
				{
					lastTapTime = ev.getDownTime();
				}
			}
            if(tapCount == 3)
            {
            	UserPref.getInstance(getApplicationContext()).setTestProfileMode(true);
                Toast.makeText(this, "test  enabled", Toast.LENGTH_SHORT).show();
                tapCount = 0;
                App.setTestMode(true);
            }
		}
		return true;
		
	}
	
    //Updates the UI according to the provision status.
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
    	// Runs under the activity's lock, so the stored state and result stay paired. Only
    	// PROVISION_COMPLETED and DOWNLOADED_RESOURCES change the UI, and super is always called
    	// last.
    	synchronized (this)
		{
			lastState = event.getOperationState();
			lastResult = event.getResult();
			Logger.info("OM.ActivationActivity", "state:",lastState,"result:",lastResult);
			if (lastState == ProvisionState.PROVISION_COMPLETED)
			{
					boolean isUrlDriven;
					
					if (provisionSource == ActivationMethod.URL_DRIVEN)
					{
						isUrlDriven = true;
					}
					else
					{
						isUrlDriven = false;
					}
					switch (lastResult)
					{
						case SUCCESS:
							openNextScreen();
							break;
						case SERVER_ERROR:
							view.showServerError();
							break;
						case INVALID_PROFILE_MODE:
						case INVALID_PROFILEID:
						case INVALID_PIN:
							// In provision mode, bad credentials are reported as bad link
							// parameters. Otherwise the link or manual variant is chosen, and
							// manual retry is allowed only on the default bundle outside state 2.
							if (isProvisionMode)
							{
								view.showInvalidParamError();
							}
							else
							{
								if (isUrlDriven)
								{
									view.showInvalidPinAlertForUrlActivation();
								}
								else
								{
									ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
									boolean pinRetryAllowed = (appPrefs.isDefaultBundle() && (appPrefs.getAppActivatedState() != 2));
									view.showInvalidProfilePinError(pinRetryAllowed);
	
								}
							}
							break;
						case NO_INTERNET_CONNECTION:
							view.showNoConnectionMessage(isUrlDriven);
							break;
						default:
							view.showInstallError();
							
					}
			}
			else if(lastState == ProvisionState.DOWNLOADED_RESOURCES)
			{
				view.showLoadingProgress();
			}
				
			super.onProvisionCallback(event);
		}
    }
    
    /**
     * handles status of provisioning, updates UI accordingly
     * @param provisionStatus
     */
    private void handleProvisionStatus(ProvisionStatus provisionStatus)
    {
    	// Maps a status recorded earlier by ProvisionManager to the same dialogs used for live
    	// callbacks. Statuses not listed are only logged.
    	boolean isUrlDriven;
		
		if (provisionSource == ActivationMethod.URL_DRIVEN)
		{
			isUrlDriven = true;
		}
		else
		{
			isUrlDriven = false;
		}
		switch (provisionStatus)
    	{
	    	case STATUS_PROVISION_IN_PROGRESS:
	    		view.showProvisionProgress();
	    		break;
	    	case STATUS_CONFIGURATION_IN_PROGRESS:
	    		view.showLoadingProgress();
	    		break;
	    	case STATUS_INVALID_PROFILE:
	    	case STATUS_INVALID_PIN:
	    	case STATUS_INVALID_PROFILE_MODE:
	    		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
	    		boolean isAppStateActivated = (appPrefs.getAppActivatedState() == 2);
	    		// Retry is offered only on the default bundle while the app is not in state 2. The
	    		// flag is used only in the manual (non-URL) branch.
	    		boolean pinRetryAllowed = (appPrefs.isDefaultBundle() && !isAppStateActivated);
	    		if (isUrlDriven)
	    		{
	    			view.showInvalidPinAlertForUrlActivation();
	    		}
	    		else
	    		{
	    			view.showInvalidProfilePinError(pinRetryAllowed);
	    		}
	    		
	    		break;
			case STATUS_NOT_POSSIBLE:
				view.showNoConnectionMessage(isUrlDriven);
				break;
			case STATUS_SERVER_ERROR:
				view.showServerError();
				break;
			case STATUS_ACTIVATION_ERROR:
			case STATUS_PROVISION_FAILED:
			case STATUS_INTERNAL_ERROR:
				view.showInstallError();
				break;
			default:
				Logger.info("OM.ActivationActivity", provisionStatus.toString());
				break;
			}
    }
    
    private void launchStartActivity()
    {
		Intent termsIntent = new Intent(this, StartActivity.class);
		// REORDER_TO_FRONT reuses an existing StartActivity. Together with
		// RETURN_TO_PREV_ACTIVITY, this lets the user come back here, where the next onResume runs
		// the remaining steps once terms no longer block it.
		termsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		termsIntent.putExtra("RETURN_TO_PREV_ACTIVITY", true);
		startActivity(termsIntent);		
	}
    
}
