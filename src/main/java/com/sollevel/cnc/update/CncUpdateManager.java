/*
 * Tracks CNC update jobs for the "profile-update" and "directory-update" commands and ties each
 * one to a provisioning run. CncJobEventListener takes job_available events: the first job gets an
 * IN_PROGRESS report and starts provisioning, and a job that arrives while an update is running is
 * parked in pendingJob. ProvisionCallbackListener waits for a non-startup PROVISION_COMPLETED
 * event, sends the COMPLETED report and clears the shared flags. It then rebroadcasts any parked
 * job as job_available, so that job goes back through the listener and starts the next update.
 * Both listeners read and write updateJob, pendingJob, updateStarted and provisionPending.
 */
package com.sollevel.cnc.update;

import android.content.Context;

import app.activation.ProvisionManager;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.activation.ProvisionManager.ProvisionStatus;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events.ProvisionEventReceiver.ProvisionCallback;
import app.connect.model.TaskStatus;
import app.util.TextUtil;

import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.LookUpResult;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.cnc.CncLog;

public class CncUpdateManager
{
	/**
	 * Used to reach the ProvisionManager and CncMediator singletons.
	 */
	private Context context;
	/**
	 * Set by startUpdate and cleared on provisioning completion; while true, incoming update jobs
	 * are deferred instead of started.
	 */
	private boolean updateStarted;
	private CncJob updateJob;
	/**
	 * Holds one deferred job only; a later arrival overwrites an earlier one.
	 */
	private CncJob pendingJob;
	/**
	 * Gates ProvisionCallbackListener so only completions that follow an update start, or the
	 * up-to-date intent sent for job_not_available, finish the job.
	 */
	private boolean provisionPending;
	
	public CncUpdateManager(Context context)
	{
		this.context = context;
		// Each instance subscribes its own pair of listeners when it is constructed.
		EventCenter.getInstance().subscribe(OMCncJobEvent.class, new CncJobEventListener());	
		new ProvisionCallbackListener().register();
	}
	
	/**
	 * A scheduled update goes through doUpdate and a user-initiated one through doUpdateImmediate;
	 * both paths then mark the update as started and awaiting a provisioning result.
	 */
	private void startUpdate(boolean isScheduledUpdate)
	{
		if(isScheduledUpdate)
			ProvisionManager.getInstance(context).doUpdate();
		else
			ProvisionManager.getInstance(context).doUpdateImmediate();
		updateStarted = true;
		provisionPending = true;		
	}
	
	private LookUpResult lookUpJob(String command, boolean isWifiAvailable)
	{
		return CncMediator.getInstance(context).performJobLookUp(command, isWifiAvailable);
	}
	
	/*
	 * Reports the outcome of a provisioning run that was started for an update job
	 * and releases a pending update job afterwards.
	 * */
	private class ProvisionCallbackListener implements ProvisionCallback
    {
		ProvisionEventReceiver registry;
		public ProvisionCallbackListener(){
			this.registry = new ProvisionEventReceiver();
		}
        private void register()
        {
            registry.register(this);
        }
		
		@Override
		public void onProvisionCallback(OMProvisionEvent evt) {
			synchronized (this) {
				ProvisionState operationState = evt.getOperationState();
				ProvisionResult operationResult = evt.getResult();
				boolean isStartUpNotificationEnabled = evt.isStartUp();
				// Startup notifications and events that arrive with no active update job are
				// ignored.
				if(updateJob != null && !isStartUpNotificationEnabled && provisionPending)
				{	
					boolean success = false;
					// States other than PROVISION_COMPLETED leave the job open, so a later
					// completed event can still close it.
					if(operationState == ProvisionState.PROVISION_COMPLETED)
					{
						// SUCCESS and PROFILE_UP_TO_DATE count as success; any other result is
						// still reported as COMPLETED, but with success false.
						switch(operationResult)
						{
							case SUCCESS:
							case PROFILE_UP_TO_DATE:
								success = true;
								break;
							default:
								success = false;
						}
						
						// Send Job Report
						JobReporter.sendJobReport(updateJob.getJobId(), TaskStatus.COMPLETED, success, operationResult.toString());
						
						// The state is cleared before the parked job is rebroadcast, so when the
						// listener handles it updateStarted is false and a new update starts
						// instead of the job being parked again.
						updateJob = null;
						provisionPending = false;
						updateStarted = false;
						
						//Send pending update job event
						if(pendingJob != null)
						{
							OMCncJobEvent jobEvent = new OMCncJobEvent(pendingJob, OMCncJobEvent.CncJobEventType.job_available);
							EventCenter.getInstance().broadcast(jobEvent);
							pendingJob = null;
						}
					}
				}
			}
		}
    }

	private class CncJobEventListener extends OMEventReceiver<OMCncJobEvent> 
	{
		@Override
		public void onEvent(OMCncJobEvent event)
		{
			synchronized (this)
			{
				// Null events are dropped.
				if(event != null)
				{
					switch(event.getType())
					{
						case job_available:								
							// Commands other than these two are ignored.
							if(event.getJob().getCommand().equals("profile-update") || 
									event.getJob().getCommand().equals("directory-update"))
							{
								CncLog.i("SMC.CncUpdateMgr", "Update job received for command", event.getJob().getCommand());
								
								if(!updateStarted)
								{
									updateJob = event.getJob();
									if(updateJob != null)
									{
										// Send Job Report
										JobReporter.sendJobReport(updateJob.getJobId(), TaskStatus.IN_PROGRESS, false, "");
										String lookupCmd = event.getLookUpCommand();
										// Only the lookup command "user-initiated-update" selects
										// an immediate update; a null, empty or other value
										// selects a scheduled one.
										if(!TextUtil.isNullOrEmpty(lookupCmd) && lookupCmd.equals("user-initiated-update"))
											startUpdate(false);
										else
											startUpdate(true);	
									}						
								}
								else
									pendingJob = event.getJob();
							}
							break;
							
						// When a user-initiated lookup finds no job, a
						// completed/PROFILE_UP_TO_DATE provisioning intent is sent so listeners
						// see the profile as current.
						case job_not_available:
							if(event.getLookUpCommand().equals("user-initiated-update"))
							{
								provisionPending = true;
								ProvisionManager.getInstance(context).sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.PROFILE_UP_TO_DATE);
							}
							break;
					
						default:
							break;
					}
                }
            }
        }
    }
       
    /**
     * Looks up a job with Wi-Fi assumed available. A found job is stored as updateJob and gives
     * UPDATE_IS_AVAILABLE. A lookup still running gives STATUS_UPDATE_IN_PROGRESS. A null result,
     * or no job with no lookup running, gives STATUS_NOT_POSSIBLE.
     */
    public ProvisionStatus doUpdateImmediate()
	{
		final LookUpResult jobLookUp = lookUpJob("user-initiated-update", true);
		if(jobLookUp != null)
		{
			if(jobLookUp.getLookUpJob() != null)
			{
				// Fetch the job and start an immediate update 
				updateJob = jobLookUp.getLookUpJob();
				if(updateJob != null)
					return ProvisionStatus.UPDATE_IS_AVAILABLE;
			}
			else if(jobLookUp.isLooking())
				return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS; 
		}
		return ProvisionStatus.STATUS_NOT_POSSIBLE;
	}
	
	/**
	 * Returns null when no update job is held.
	 */
	public CncJob getUpdateJob() 
	{
        return updateJob;
    }
}
