package com.ixvirio.hotspot.service;

/**
 * Runnable that forwards each scheduled tick to execute().
 */
class SchedulerForRadioControl$1 implements Runnable {
	final SchedulerForRadioControl this$0;

	SchedulerForRadioControl$1(SchedulerForRadioControl schedulerforradiocontrol) {
		this$0 = schedulerforradiocontrol;
	}

	public void run() {
		this$0.execute();
	}
}
