/*
 * Routes a device-activate job to whichever screen handler started activation, and reports the
 * job's progress and outcome. Each activateThrough method stores its handler and an
 * ActivationSource. It then either dispatches a job found at once, or tells the handler whether a
 * lookup is still running. Jobs that show up later arrive as OMCncJobEvents and go through the
 * same dispatch, using the last stored source. A completed provisioning event sends the final job
 * report and clears the source. The constructor subscribes to both event streams, and uninitialize
 * releases them.
 */
package com.fendaTro.OpenMobile.activation;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.events2.EventCenter;
import app.connect.model.TaskStatus;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events.ProvisionEventReceiver.ProvisionCallback;
import app.profile.ApplicationPrefs;

import com.fendaTro.OpenMobile.Ui.ActivationActivity.ProfilePinActivationHandler;
import com.fendaTro.OpenMobile.Ui.ActivationBrowser.ReferrerCodeActivationHandler;
import com.fendaTro.OpenMobile.Ui.WelcomeActivityEx.WebWizActivationHandler;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.LookUpResult;
import com.sollevel.cnc.job.DeviceActivateJob;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMProvisionEvent;

public class ActivationManager implements ProvisionCallback
{
	private Context context;
	/**
	 * Delivers provisioning events to onProvisionCallback once the constructor registers this
	 * object.
	 */
	private ProvisionEventReceiver provisionMonitor = new ProvisionEventReceiver();
	private ProfilePinActivationHandler profilePinHandler;
	private ReferrerCodeActivationHandler referrerHandler;
	private CncJobEventListener jobListener = new CncJobEventListener();
	private WebWizActivationHandler welcomeHandler;
	/**
	 * Records which entry point asked for activation. It is null before the first activate call
	 * and after a completed provisioning event; while it is null, both job callbacks return
	 * without messaging any handler.
	 */
	private ActivationSource activationSource;
	/**
	 * Set by both activateThroughUriData overloads and left in place by later calls to other
	 * activate methods.
	 */
	private Uri uriData;
	/**
	 * Set only by activateThroughReferrerCode; nothing here resets it to false.
	 */
	private boolean referral;
	
	private enum ActivationSource
	{
		URI,
		REFERRER,
		WEBWIZARD,
		PROFILE_PIN,
		URI_PROFILE_PIN
	}
	
	/**
	 * Narrows the shared job event stream to device-activate jobs. An available job is cast to
	 * DeviceActivateJob and dispatched, and a lookup that found nothing for that command becomes a
	 * not-available message.
	 */
	private class CncJobEventListener extends OMEventReceiver<OMCncJobEvent>
	{

		@Override
		public void onEvent(OMCncJobEvent event)
		{
			// Locks the listener itself, so overlapping events are handled one at a time.
			synchronized (this)
			{
				if (event != null)
				{
					switch (event.getType())
					{
						case job_available:
							if (event.getJob().getCommand().equals("device-activate"))
							{
								DeviceActivateJob job = (DeviceActivateJob) event.getJob();
								onJobAvailable(job);
							}
							break;
						case job_not_available:
							if (event.getLookUpCommand().equals("device-activate"))
							{
								onJobNotAvailable();
							}
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	public ActivationManager(Context context)
	{
		this.context = context;
		// we want to know as soon as an activation job can be found
		EventCenter.getInstance().subscribe(OMCncJobEvent.class, jobListener);
		provisionMonitor.register(this);
		
	}
	
	public void uninitialize()
	{
		provisionMonitor.unregister();
		EventCenter.getInstance().unsubscribe(jobListener);
	}
	
	private boolean isActivationJobRunning()
	{
		// Passes true here, where findActivationJob passes false, and reads only isLooking, which
		// tells whether a lookup for the command is still under way.
		LookUpResult info = CncMediator.getInstance(context).performJobLookUp("device-activate", true); 
		return info.isLooking();
	}
	
	private void onJobAvailable(DeviceActivateJob job)
	{
		if (job == null || activationSource == null)
			return;

		Handler target;
		// URI and REFERRER share the referrer handler, and both profile-pin sources share the
		// profile-pin handler.
		switch (activationSource)
		{
			case URI:
			case REFERRER:
				target = referrerHandler;
				break;
			case WEBWIZARD:
				target = welcomeHandler;
				break;
			case URI_PROFILE_PIN:
			case PROFILE_PIN:
				target = profilePinHandler;
				break;
			default:
				return;
		}
			
		reportJobAndDispatch(job, target);
	}
	
	/**
	 * Sends each source its "no job" code: 2 to the referrer and profile-pin handlers and 5 to the
	 * welcome handler. These are the same codes the activate methods send when no lookup is
	 * running.
	 */
	private void onJobNotAvailable()
	{
		if (activationSource == null)
			return;

		switch (activationSource)
		{
			case URI:
			case REFERRER:
				referrerHandler.sendEmptyMessage(2);
				break;
			case WEBWIZARD:
				welcomeHandler.sendEmptyMessage(5);
				break;
			case URI_PROFILE_PIN:
			case PROFILE_PIN:
				profilePinHandler.sendEmptyMessage(2);
				break;
		}
	}
	
	private DeviceActivateJob findActivationJob()
	{
		LookUpResult result = CncMediator.getInstance(context).performJobLookUp("device-activate", false);
		if (result.getLookUpJob() != null)
		{
			return (DeviceActivateJob) result.getLookUpJob();
		}

		return null;
	}

	/**
	 * Sets the message code by handler type: 2 for the welcome handler and 3 for the other two.
	 * The message goes to the stored field of that type, which callers have already set to the
	 * same object. The IN_PROGRESS report is sent before the type check.
	 */
	private void reportJobAndDispatch(DeviceActivateJob job, Object target)
	{
		Message msg = new Message();
		msg.obj = job;

		JobReporter.sendJobReport(job.getJobId(), TaskStatus.IN_PROGRESS, false, "");
		
		Handler handler;
		if (target instanceof WebWizActivationHandler)
		{
			msg.what = 2;
			handler = welcomeHandler;
		}
		else if (target instanceof ReferrerCodeActivationHandler)
		{
			msg.what = 3;
			handler = referrerHandler;
		}
		else if (target instanceof ProfilePinActivationHandler)
		{
			msg.what = 3;
			handler = profilePinHandler;
		}
		else
		{
			return;
		}
		
		handler.sendMessage(msg);
	}

	/**
	 * Sends the welcome handler code 2 with a job, 4 while a lookup runs, or 5 when there is none.
	 * The other handlers use 3, 1 and 2 for the same cases.
	 */
	public void activateThroughEmail(WebWizActivationHandler handler)
	{
		welcomeHandler = handler;
		activationSource = ActivationSource.WEBWIZARD;
		DeviceActivateJob job = findActivationJob();
		// A job found now is dispatched at once. Otherwise isActivationJobRunning decides between
		// waiting and not available, and a job found later arrives through jobListener.
		if (job != null)
		{
			reportJobAndDispatch(job, welcomeHandler);
		}
		else
		{
			if (isActivationJobRunning())
			{
				// job lookup is in progress
				welcomeHandler.sendEmptyMessage(4);
			}
			else
			{
				welcomeHandler.sendEmptyMessage(5);
			}
		}
	}

	/**
	 * Same flow as activateThroughEmail, with profile-pin codes: 1 while a lookup runs and 2 when
	 * there is none.
	 */
	public void activateThroughProfilePin(ProfilePinActivationHandler handler)
	{
		profilePinHandler = handler;
		activationSource = ActivationSource.PROFILE_PIN;
		DeviceActivateJob job = findActivationJob();
		if (job != null)
		{
			reportJobAndDispatch(job, profilePinHandler);
		}
		else
		{
			if (isActivationJobRunning())
			{
				// job lookup is in progress
				profilePinHandler.sendEmptyMessage(1);
			}
			else
			{
				profilePinHandler.sendEmptyMessage(2);
			}
		}
	}

	public void activateThroughReferrerCode(ReferrerCodeActivationHandler handler)
	{
		referrerHandler = handler;
		activationSource = ActivationSource.REFERRER; 
		// Read back through isIsReferral.
		referral = true;
		
		DeviceActivateJob job = findActivationJob();
		if (job != null)
		{
			reportJobAndDispatch(job, referrerHandler);
		}
		else
		{
			if (isActivationJobRunning())
			{
				// job lookup is in progress
				referrerHandler.sendEmptyMessage(1);
			}
			else
			{
				referrerHandler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Also stores the URI for getUriData. The URI source still routes later job events to the
	 * referrer handler.
	 */
	public void activateThroughUriData(ReferrerCodeActivationHandler handler, Uri data)
	{
		referrerHandler = handler;
		activationSource = ActivationSource.URI;
		uriData = data;		

		DeviceActivateJob job = findActivationJob();
		if (job != null)
		{
			reportJobAndDispatch(job, referrerHandler);
		}
		else
		{
			if (isActivationJobRunning())
			{
				// job lookup is in progress
				referrerHandler.sendEmptyMessage(1);
			}
			else
			{
				referrerHandler.sendEmptyMessage(2);
			}
		}
	}

	public void activateThroughUriData(ProfilePinActivationHandler handler, Uri data)
	{
		profilePinHandler = handler;
		uriData = data;
		// URI_PROFILE_PIN routes later job events to the profile-pin handler, as PROFILE_PIN does.
		activationSource = ActivationSource.URI_PROFILE_PIN;
		DeviceActivateJob job = findActivationJob();
		if (job != null)
		{
			reportJobAndDispatch(job, profilePinHandler);
		}
		else
		{
			if (isActivationJobRunning())
			{
				// job lookup is in progress
				profilePinHandler.sendEmptyMessage(1);
			}
			else
			{
				profilePinHandler.sendEmptyMessage(2);
			}
		}
	}

	public Uri getUriData()
	{
		return uriData;
	}

	public boolean isIsReferral()
	{
		return referral;
	}

	/**
	 * Reports the final outcome only when a device-activate job is found and the state is
	 * PROVISION_COMPLETED. SUCCESS is reported only when the app's activated state reads 2. The
	 * three error results send a failed completion with the result's string form as the message,
	 * and any other result sends no report.
	 */
	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{
		ProvisionState opState = event.getOperationState();
		ProvisionResult result = event.getResult();
		DeviceActivateJob job = findActivationJob();
		if (job != null)
		{
			if (opState == ProvisionState.PROVISION_COMPLETED)
			{
				switch (result)
				{
				case SUCCESS:
					if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2)
					{
						JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, true, "");
					}
					break;
				
				case ACTIVATION_ERROR:
				case FAILED:
				case INTERNAL_ERROR:
					JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, false, result.toString());
				break;
				}
				// Clears the source whatever the result, so later job events are dropped until an
				// activate method runs again.
				activationSource = null;
			}
		}
	}
}
