/*
 * Computes when a failed call may be retried: startBackOff takes either the default interval or a
 * doubling one limited by setMaxBackOffTimeFor5XXSeries, adds random seconds of jitter to
 * lastCallTime, and stores the result, which isBackOffActive compares with the clock. Each
 * instance subscribes an inner listener on construction and unsubscribes it in uninitialize; when
 * enabled, a completed connection clears the schedule and the threshold counter.
 */
package app.backoff;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.connect.model.ConnectionState;
import app.util.Logger;

import com.sollevel.events.OMConnectionProgressEvent;

import java.security.SecureRandom;

public class BackOff {
	//Log tag.
	private static final String LOG_TAG = "OM.Backoff";
	
	/**
	 * Resets the general back off when a connection is made while
	 * reset on network switch is enabled and back off has started.
	 *
	 */

	private class NetworkSwitchListener extends OMEventReceiver<OMConnectionProgressEvent> {

		@Override
		public void onEvent(OMConnectionProgressEvent eventObject) {

			// Only a CONNECTED status counts, and only while resetOnNetworkSwitch is on and
			// startBackOff has run since the last resetBackOff.
			if(eventObject != null && eventObject.getStatus() == ConnectionState.CONNECTED && resetOnNetworkSwitch && backoffStarted){
					Logger.info(LOG_TAG, "Network is switched. Resetting general back off");
					// Retry count and last interval are kept, so later exponential backoffs
					// continue the doubling sequence.
					nextCallTimeMs = 0;
					thresholdCount=0;
			}
		}
	}

	public enum BackOffUnit{HOURS, MINUTES};
	
	private boolean backoffStarted;
	private SecureRandom random;
	private int maxBackOffMin = 8;
	private int defaultBackOffMin = 5;
	private double lastBackOffMin = 0;
	private int exponentialRetryCount = 0;
	private long nextCallTimeMs = 0;
	private int thresholdCount = 0;
	private long lastCallTime;
	private BackOffUnit backOffUnit = BackOffUnit.MINUTES;
	private NetworkSwitchListener networkSwitchListener;
	private boolean resetOnNetworkSwitch;

	public BackOff() {
		initialize();
	}
	
	public BackOff(long nextCallTimeMs, long lastBackoffMin, long retryCount){
		initialize();
		
		//valid persisted backoff, copy it
		if(nextCallTimeMs > 0){
			this.nextCallTimeMs=nextCallTimeMs;
			this.lastBackOffMin=lastBackoffMin;
			this.exponentialRetryCount=(int) retryCount;
		}
	}
	
	/**
	 * With a cap of 8 minutes, retry counts 0 to 3 give 1, 2, 4 and 8 minutes; after that 8 is
	 * returned and the count stops rising. In HOURS mode each step is scaled by 60, so the first
	 * is 60 minutes.
	 */
	private double nextExponentialBackOff() {
		double backoff = lastBackOffMin;
		if(lastBackOffMin < maxBackOffMin) {
			backoff = Math.pow(2, exponentialRetryCount);
			exponentialRetryCount++;
		
			if(backOffUnit == BackOffUnit.HOURS) {
				backoff *= 60; //Convert hours to minutes
			}
		}
	
		return backoff;
	}
	
	private void initialize(){
		random = new SecureRandom();
		networkSwitchListener = new NetworkSwitchListener();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, networkSwitchListener );

	}

	public int getExponentialRetryCount() {
		return exponentialRetryCount;
	}

	public long getLastExponentialBackOffMin() { return Double.valueOf(lastBackOffMin).longValue(); }
	public long getNextCallTimeMs() { return nextCallTimeMs; }
	public boolean isBackOffActive() { return nextCallTimeMs >= System.currentTimeMillis(); }
	public boolean isBackoffStarted(){return backoffStarted;}
	
	/**
	 * Counts calls: with count 3 the first three calls return false and every later call returns
	 * true until the counter is cleared.
	 */
	public boolean isThresholdReached(int count) {
		if(thresholdCount < count) {
			thresholdCount++;
			return false;
		}
		return true;
	}
	
	public void resetBackOff() {
		nextCallTimeMs = 0;
		exponentialRetryCount = 0;
		thresholdCount = 0;
		lastBackOffMin = 0;
		backoffStarted = false;

	}

	/**
	 * backoff is reset automatically on network switch. Use this method to enable or disable this feature.
	 * @param reset set to true to reset backoff on network switch automatically.
	 */
	public void resetOnNetworkSwitch(boolean reset){
		this.resetOnNetworkSwitch=reset;
	}

	public void setBackOffIntervalDefaultInMin(int defMinutes) {
		defaultBackOffMin = defMinutes;
	}
	
	public void setLastCallTime(long lastCallTime) {
		this.lastCallTime = lastCallTime;
	}
	
	public void setMaxBackOffTimeFor5XXSeries(int maxBackOffItem, BackOffUnit unit) {
		maxBackOffMin = (unit == BackOffUnit.HOURS) ? (maxBackOffItem * 60) : maxBackOffItem;
		backOffUnit = unit;
	}

	public void startBackOff(boolean exponential) {
		backoffStarted=true;//Yes I started back off for now (may be overriding existing, may be scheduling for first time)
		double backOffMinutes = defaultBackOffMin;
		if(exponential) {
			backOffMinutes = nextExponentialBackOff();
			this.lastBackOffMin = backOffMinutes;
		}
		
		// The cast truncates fractional minutes before scaling, and jitter adds 0 to 29 whole
		// seconds: 4 minutes plus 10 seconds after a call at T gives T + 250000 ms.
		long callNextTimeInMs = (long)backOffMinutes * 60 * 1000 + (random.nextInt(30) * 1000) + lastCallTime;
				
		nextCallTimeMs = callNextTimeInMs;
		Logger.info(LOG_TAG, "Retrying after = ", (callNextTimeInMs - System.currentTimeMillis()) / (double)60000 + " minutes");
	}
	
	/**
	 * Counterpart of initialize; afterwards connection events no longer reset this instance.
	 */
	public void uninitialize() {
		EventCenter.getInstance().unsubscribe(networkSwitchListener);
	}
}
