package com.ixvirio.hotspot.service;

import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForPeriodicLogin {

	private final String TAG = "SchedulerForPeriodicLogin";
	private static final int MAX_PREFERRED_LIST_SIZE = 100;

	private ScheduledExecutorService scheduler;
	ScheduledFuture mFutureTask;
	int mFrequency;

	/**
	 * With false, no scheduler is created, so a later reset throws unless start() is called first.
	 */
	public  SchedulerForPeriodicLogin(boolean val) {
		if(!val)stop();
		else start();

	}

	// execute: runs on every scheduler tick and triggers a periodic hotspot login
	public void execute(){

		new Date();

		Hotspot.hotspotLog(TAG, "called execute for SchedulerForPeriodicLogin");

        // Nothing is done when CVN is disabled or in passive mode; the task still runs on every
        // tick.
        if (((HotspotService.getInstance().cvnDisabled()) || (HotspotService.getInstance().passiveMode()))) {
            return;
        }

        try {
            Hotspot.hotspotLog(TAG,"Periodic Login"); 
            HotspotService.getInstance().getContext();
            HotspotService.getInstance().mDoingPeriodicAliveCheck  = true;
            HotspotService.getInstance().setHotspotLogin("Periodic Login");
        }
        catch (Throwable t)
		{
			Hotspot.hotspotLog(TAG,"Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG,t);
		}


	}

	/**
	 * Times are in milliseconds. With asap the first run is after 1000 ms, otherwise after one
	 * full period.
	 */
	public void reset(int frequency, boolean asap) {

		mFrequency = frequency;

		Log.d(TAG,"reset(frequency=" + frequency);
		stop();
		final Runnable r = new Runnable() {
			public void run() { execute();}
		};

		// This is the how you submit the thread to be executed with the scheduler
		mFutureTask =scheduler.scheduleAtFixedRate(r,asap?1000:frequency, frequency, TimeUnit.MILLISECONDS);


	}

	// Sets up a scheduled executor thread with only one thread
	public void start()  {
		scheduler =  Executors.newScheduledThreadPool(1);
	}


	// Stops the future task, must be called each time to set up a new task
	public void stop() {
		if (mFutureTask != null) {
			mFutureTask.cancel(true);
		}
	}

}
