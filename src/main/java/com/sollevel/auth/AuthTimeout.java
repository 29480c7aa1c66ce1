package com.sollevel.auth;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the class to start and stop Auth Timeout.
 *
 */
public class AuthTimeout {

	private AuthTimeoutListener listener;
	private Timer timer;
	private int timeoutSeconds = 0;

	/**
	 * Constructs the auth timeout object.
	 *
	 */
	public AuthTimeout(AuthTimeoutListener listener, int authTimeout) {
		this.listener = listener;
		this.timeoutSeconds = authTimeout;
	}

	/**
	 * Schedules the time out timer to go off in defined timeout seconds.
	 */
	public void start() {

		// Calling start twice without stop leaves the first timer running, and stop cancels only
		// the latest one.
		timer = new Timer();

		timer.schedule(new TimerTask() {
			public void run() {
				//when the timer goes off, notify that Auth has timed out.
				ConnectionLog.error("OM.AuthTimeout", "<Auth timeout signalled!!!>");
				// Runs on the Timer's own thread, not the caller's.
				listener.onAuthTimeout();
			}
		}, timeoutSeconds * 1000);

		ConnectionLog.info("OM.AuthTimeout", new Object[]{"<Authentication timeout started>"});
	}

	/**
	 * Cancels the time out based on the datamember.
	 */
	public void stop() {

		if (timer == null) {
			ConnectionLog.info("OM.AuthTimeout", new Object[]{"<Authentication timeout stop ignored -timer not set>"});
			return;
		}

		timer.cancel();
		timer = null;
		ConnectionLog.info("OM.AuthTimeout", new Object[]{"<Authentication timeout stopped>"});
	}
}
