/*
 * Tracks whether the device's network traffic is busy by sampling the total receive and transmit
 * byte counters over fixed intervals while the screen is on. Constructing a monitor subscribes a
 * screen listener to EventCenter. A screen-on event starts one background MonitorTask on the
 * thread pool executor, and a screen-off event cancels that task and clears the flag. The task and
 * the listener both write activeInUse, which isActiveInterfaceInUse reads. The flag stays false
 * until a screen-on event arrives and the first interval has finished.
 */
package app.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.events.OMScreenEvent;

public class ActiveInterfaceMonitor {
    private final static String TAG = "ActiveInterfaceMonitorUtil";

    private final long rxThreshold;
    private final long txThreshold;
    private final long intervalMillis;
    /**
     * Written by MonitorTask after each interval and reset to false on screen off, so a read
     * returns the verdict of the last completed interval.
     */
    private boolean activeInUse;
    private MonitorTask monitorTask;

    public ActiveInterfaceMonitor(long rxThreshold, long txThreshold, long intervalMillis) {
        activeInUse = false;
        this.rxThreshold = rxThreshold;
        this.txThreshold = txThreshold;
        this.intervalMillis = intervalMillis;
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventListener());
    }

    public boolean isActiveInterfaceInUse() {
        return activeInUse;
    }

    /**
     * Loops until cancelled: it records the counters, waits one interval, then compares the byte
     * deltas against the thresholds.
     */
    class MonitorTask extends AsyncTask<Object, Object, Boolean> {
        // byte thresholds per interval and the interval length
        private final long rxThreshold, txThreshold, waitMillis;
        // traffic counters at the start of the current interval
        private long lastRxBytes = 0, lastTxBytes = 0;

        MonitorTask(long rxThreshold, long txThreshold, long wait) {
            this.rxThreshold = rxThreshold;
            this.txThreshold = txThreshold;
            waitMillis = wait;
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            while (!isCancelled()) {
                // A fresh baseline is taken on every pass, so traffic that happens between passes,
                // such as during logging, is not counted.
                lastRxBytes = TrafficStats.getTotalRxBytes();
                lastTxBytes = TrafficStats.getTotalTxBytes();
                synchronized (this) {

                    try {
                        // wait(waitMillis) requires this object's monitor, which is why the block
                        // synchronizes on the task. cancel(true) interrupts the thread, ending the
                        // wait early with InterruptedException, and isCancelled then ends the
                        // loop. Example: with thresholds 1000/1000 and 1500 bytes received in an
                        // interval, the flag becomes true, because either direction alone is
                        // enough.
                        wait(waitMillis);
                        long rxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
                        long txBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;
                        if (rxBytes >= rxThreshold || txBytes >= txThreshold) {
                            activeInUse = true;
                        } else {
                            Logger.debug(TAG, new Object[]{"current interface rxBytes =", Long
                                    .toString(rxBytes), " txBytes =", Long.toString(txBytes)});
                            activeInUse = false;
                        }

                    } catch (InterruptedException e) {
                        Logger.e(TAG, "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }
            return activeInUse;
        }
    }

    private class ScreenEventListener extends OMEventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent evt) {
            if (evt != null) {
                if (evt.isScreenOn()) {

                    // turn on the active interface monitor
                    if (monitorTask == null) {
                        monitorTask = new MonitorTask(rxThreshold, txThreshold, intervalMillis);
                        monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A second screen-on while a task exists only logs, so at most one task
                        // runs per monitor.
                        Logger.info(TAG, new Object[]{"MonitorActiveInterfaceTask is alredy running"});
                    }
                } else {
                    if (monitorTask != null) {
                        // stop the active interface monitor
                        monitorTask.cancel(true);
                        // Clearing the reference lets the next screen-on create a new task, since
                        // an AsyncTask instance can run only once.
                        monitorTask = null;
                    }
                    activeInUse = false;
                }
            }
        }
    }

}
