/*
 * Re-sends the AmIOn probe with the same error code after a request error.
 */
package com.sollevel.auth.fhis.state;

class RetryOnError implements Runnable {

    final RequestCallback cb;

    RetryOnError(RequestCallback cb) {
        this.cb = cb;
    }

    @Override
    public void run() {
        cb.state.startAmIOn(cb.errorCode);
    }
}
