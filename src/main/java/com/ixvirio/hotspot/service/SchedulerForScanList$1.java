package com.ixvirio.hotspot.service;

/**
 * Runnable that forwards each scheduled tick to execute().
 */
class SchedulerForScanList$1 implements Runnable {
	final SchedulerForScanList this$0;

	SchedulerForScanList$1(SchedulerForScanList schedulerforscanlist) {
		this$0 = schedulerforscanlist;
	}

	public void run() {
		this$0.execute();
	}
}
