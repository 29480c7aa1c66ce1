/*
 * Keeps one periodic background job alive while the client is resumed, and turns each delivered
 * event into a connectivity test. Creating the single instance subscribes the inner listener on
 * the EventCenter and schedules the job at once. onSuspendState cancels the job and onResumeState
 * schedules it again, both under the same job id. The listener calls testConnectivity on the
 * connection manager that was passed at creation.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import app.autoconnect.selector.WifiConnectionManager;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.OMConnectivityCheckEvent;

/**
 * Smart-connect controller of the connection manager: while the client is resumed it has
 * ConnectivityCheckService run periodically, and each run's OMConnectivityCheckEvent makes the
 * connection manager test the connectivity.
 */
public class SmcController
{
	private static final String TAG = "SMC.SmcController";

	/** Job id of the periodic connectivity check. */
	private static final int CONNECTIVITY_CHECK_JOB_ID = 10343;

	/** Interval of the connectivity check; the shortest one the job scheduler allows. */
	private static final long CONNECTIVITY_CHECK_INTERVAL_MS = 15 * 60 * 1000L;

	private static SmcController instance;
	private final Context context;
	private final WifiConnectionManager connectionManager;
	private final ConnectivityCheckListener checkListener = new ConnectivityCheckListener();

	private SmcController(Context context, WifiConnectionManager connectionManager)
	{
		this.context = context;
		this.connectionManager = connectionManager;
		// Subscribing here registers the listener once for the life of the singleton; suspend and
		// resume change only the job, never the subscription.
		EventCenter.getInstance().subscribe(OMConnectivityCheckEvent.class, checkListener);
		scheduleConnectivityCheck();
	}

	/**
	 * Only the first call uses its arguments; later calls get the existing instance even when they
	 * pass another context or connection manager. The method is synchronized, so two threads
	 * racing on the first call still make a single controller.
	 */
	public static synchronized SmcController getInstance(Context context, WifiConnectionManager connectionManager)
	{
		if (instance == null)
		{
			instance = new SmcController(context, connectionManager);
		}
		return instance;
	}

	/**
	 * Scheduling with an id that is already pending replaces that job, so repeated resumes leave
	 * one periodic check, not several.
	 */
	public void onResumeState()
	{
		scheduleConnectivityCheck();
	}

	/**
	 * The event subscription stays in place after cancelling, so an OMConnectivityCheckEvent
	 * posted while suspended still triggers a test.
	 */
	public void onSuspendState()
	{
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler != null)
		{
			scheduler.cancel(CONNECTIVITY_CHECK_JOB_ID);
		}
	}

	private void scheduleConnectivityCheck()
	{
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler == null)
		{
			// Without a scheduler nothing is scheduled, and no periodic check runs until a later
			// resume finds one.
			Logger.error(TAG, "no job scheduler");
			return;
		}
		// The job requires a network of any type, so the scheduler holds back runs while the
		// device has none.
		JobInfo job = new JobInfo.Builder(CONNECTIVITY_CHECK_JOB_ID, new ComponentName(context, ConnectivityCheckService.class))
				.setPeriodic(CONNECTIVITY_CHECK_INTERVAL_MS).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
		scheduler.schedule(job);
	}

	/**
	 * This is an inner (non-static) class, so onEvent can reach the controller's
	 * connectionManager; checkListener keeps the subscribed object referenced.
	 */
	private class ConnectivityCheckListener extends OMEventReceiver<OMConnectivityCheckEvent>
	{
		@Override
		public void onEvent(OMConnectivityCheckEvent event)
		{
			Logger.info(TAG, "connectivity check");
			connectionManager.testConnectivity();
		}
	}
}
