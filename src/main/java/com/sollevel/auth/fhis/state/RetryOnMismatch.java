/*
 * Re-sends the AmIOn probe with the same error code after a response mismatch.
 */
package com.sollevel.auth.fhis.state;

class RetryOnMismatch implements Runnable {

	final RequestCallback	cb;

	RetryOnMismatch(RequestCallback cb) {
		this.cb = cb;
	}

	@Override
	public void run() {
		this.cb.state.startAmIOn(this.cb.errorCode);
	}
}
