/*
 * Thread that runs the given Runnable; used for the scan worker.
 */
package com.sollevel.conn.sdk;

class WorkerThread extends Thread {

    WorkerThread(Runnable runnable) {
        super(runnable);
    }
}
