/*
 * A first-in, first-out queue of messages shared between threads. Enqueue appends a message and
 * wakes one waiter; dequeue takes the head, waiting on the list's monitor while the list is empty.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

/**
 * Simple message queue; access is synchronized on the underlying list.
 */
public class HotspotMQueue {
	
	private static final String TAG = "HotspotMQueue";

	ArrayList<HotspotMQueueMsg> mQueue;

	public HotspotMQueue() {
		mQueue = new ArrayList<HotspotMQueueMsg>();
	}

	public HotspotMQueueMsg dequeue(long waittime) {
		HotspotMQueueMsg msg = null;
		synchronized (mQueue) {
			if (mQueue.size() < 1) {
				try {
					// Passing -1 waits with no limit, as does 0 under Object.wait. The wait
					// happens only once, so a timeout, spurious wakeup or interrupt leaves null as
					// the result.
					if (waittime == -1) {
						mQueue.wait();
					} else {
						mQueue.wait(waittime);
					}
				} catch (InterruptedException ex) {
					Hotspot.hotspotLog(TAG, "msgDequeue: interrupted... " + ex);
					return msg;
				}
			}
			if (mQueue.size() > 0) {
				msg = mQueue.get(0);
				mQueue.remove(0);
			}
		}
		Hotspot.hotspotLog(TAG, "Dequeued message " + msg);
		return msg;
	}

	public void enqueue(HotspotMQueueMsg msg) {
		synchronized (mQueue) {
			mQueue.add(msg);
			mQueue.notify();	
		}
	}

	public static class HotspotMQueueMsg {
		int what;
		Object obj;
		int arg1;
		@Override
		public String toString() {
			return "... what=" + what + " obj=" + obj + " " + arg1;
		}
	}
}
