/*
 * Measures elapsed time with System.nanoTime, which is independent of the wall clock, and reports
 * it in whole seconds.
 */
package app.util;

import java.util.concurrent.TimeUnit;

public class ElapsedTimer {

    //NOTE: Timer just utilizes Java SE's System.nanoTime().

    private boolean running;
    private long startNanos;
    private long stopNanos;
    private long elapsedNanos;

    synchronized public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    synchronized public void stop() {
        stopNanos = System.nanoTime();
        running = false;
    }

    public long getElapsedTimeSecs() {
        // While running, time is measured up to now; after stop, up to the stop moment. The result
        // is truncated, so 1.9 seconds reports 1.
        long timeNanos = running ? System.nanoTime() : stopNanos;
        elapsedNanos = timeNanos - startNanos;

        return TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
    }
}
