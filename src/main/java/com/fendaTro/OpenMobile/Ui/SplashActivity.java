/*
 * Shows a full-screen splash while provisioning runs, then opens the networks screen or shows
 * progress or error dialogs. After each resume, onPostResume sends message 0 to TimeoutHandler,
 * which reads the provisioning bundle state. PROCESSING shows progress and FAILED shows an install
 * error; any other state schedules message 1 after 3000 ms, which opens the networks screen if the
 * activity still exists. Provisioning events reaching onProvisionCallback use the same
 * ActivationDialogHelper and open the networks screen on success. Back presses are ignored, and
 * the OK button of the message dialog moves the task to the background.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import app.activation.ProvisionManager;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.dialogs.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.sollevel.events.OMProvisionEvent;

import java.lang.ref.WeakReference;

/**
 * SplashActivity linked to the splash_activity layout, and inherits from BaseActivity
 */
public class SplashActivity extends BaseActivity implements MessageDialogFragment.OkListener
{
	private final static String TAG =  "OM.SplashActivity";
    private SplashActivity.TimeoutHandler timeoutHandler;
    private ActivationDialogHelper loadingFragment;

    @Override
    public void onBackPressed()
    {
        // back is ignored on the splash screen
    }
    
	//--------------------------------------------------------------------------------------------------------------------
	// Overriden Lifecycle
    
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Window features are requested before super.onCreate and setContentView, because Android
		// only accepts requestWindowFeature before the content view is set.
		setFullscreen();
		setNoTitle();
		super.onCreate(savedInstanceState);
		
		// Set the layout view for the Activity
		setContentView(R.layout.splash_activity);
		loadingFragment = new ActivationDialogHelper(getSupportFragmentManager(), this);
		// The handler gets the same helper as the activity, so timer checks and provisioning
		// events drive a single set of dialogs.
		timeoutHandler = new SplashActivity.TimeoutHandler(this, loadingFragment);
	}

	@Override
	protected void onPostResume() 
	{
		super.onPostResume();
		// always send this message in case we are finishing.
		timeoutHandler.sendEmptyMessage(0);
	}

	@Override protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// skip the base class refresh on resume
		refreshAcaOnResume = false;
		super.onResume();
	}

	//--------------------------------------------------------------------------------------------------------------------
	// Overriden Implementation
    
	@Override
    public void onClickOk() 
	{
    	// OK sends the whole task to the background instead of finishing this activity.
    	moveTaskToBack(true);
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent state) 
    {
       ProvisionManager.ProvisionState  provState = state.getOperationState();
       ProvisionManager.ProvisionResult provResult = state.getResult();

       Logger.info(TAG, "state:", provState, "result:", provResult);
       if (provState == ProvisionManager.ProvisionState.DOWNLOADED_RESOURCES) {
           // Resources being downloaded only switches the helper to its progress display; the
           // screen waits for the completion event.
           loadingFragment.showLoadingProgress();
       } 
       else if (provState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) 
       {
           switch (provResult) {
           case SUCCESS:
               // The networks screen is launched only for a successful completion; the three
               // failure results share the install error, and any other result changes nothing
               // here.
               super.launchNetworksActivity();
               break;
           case NO_INTERNET_CONNECTION:
           {
        	   loadingFragment.showNoConnectionMessage(false); 
         	   break;
           }
           case ACTIVATION_ERROR:
           case FAILED:
           case INTERNAL_ERROR:
           {
        	   loadingFragment.showInstallError();
        	   break;
           }
           default:
               break;
           }
       }
       // The base class receives every provisioning event after this class has handled it.
       super.onProvisionCallback(state);
    }

	//--------------------------------------------------------------------------------------------------------------------
	// Hidden Implementation
    
	public void setFullscreen()
	{
		// hide the title, and the status bar except on Amazon devices
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String manufacturer =Build.MANUFACTURER;
		// The null check guards the manufacturer string before the case-insensitive comparison.
		if (manufacturer!=null && !manufacturer.equalsIgnoreCase("AMAZON")){
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setNoTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
    
	 // Use for switching to Activity when Activated
	 private static class TimeoutHandler extends Handler 
	 {
		 /**
		  * A weak reference keeps a pending delayed message from holding a destroyed activity in
		  * memory; if it has been cleared, message 1 does nothing.
		  */
		 private final WeakReference<SplashActivity> activityRef; 
		 private ActivationDialogHelper             loadingFragment;
	 
		 TimeoutHandler(SplashActivity activity, ActivationDialogHelper loadingFragment) 
		 {
			 activityRef = new WeakReference<SplashActivity>(activity);
			 this.loadingFragment = loadingFragment;
		 } 
	 
		 @Override
		 public void handleMessage(Message msg) 
		 {
			 Logger.info(TAG, "timeout elapsed");
			 super.handleMessage(msg);
			 Context ctx = App.getContext();
			 // Message 1 is the delayed message scheduled below; every other message value runs
			 // the state check.
			 if (msg.what == 1) 
			 {
				 Logger.error(TAG,"finishing");
				 if (activityRef.get() != null) {
					 activityRef.get().launchNetworksActivity();
				 }
				 return;
			 }
	    
			 ProvisionManager provMgr = ProvisionManager.getInstance(ctx);
			 Logger.error(TAG,"Status: " + provMgr.getLastProvisionStatus());
			 ProvisionManager.BundleState lastProvisionStatus = provMgr.getBundleState();
     
			 if (lastProvisionStatus == ProvisionManager.BundleState.PROCESSING) {
				 loadingFragment.showLoadingProgress();
			 } else if (lastProvisionStatus == ProvisionManager.BundleState.FAILED) {
				 loadingFragment.showInstallError();
			 } else {
				 // Any state other than PROCESSING or FAILED waits 3000 ms and then opens the
				 // networks screen through message 1.
				 sendEmptyMessageDelayed(1, 3000);
			 }
		 }
	 }

}
