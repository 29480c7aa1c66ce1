/*
 * Runs one background thread that collects analytics events from the EventCenter and routes each
 * one, with the ClientTracker, to the matching analytics helper. initialize stores the context and
 * tracker and then starts the thread, which builds its Handler and subscribes one receiver per
 * event type. Each receiver only posts its event onto this thread's queue. Helpers therefore run
 * one event at a time on the tracker thread, not on the publisher's thread. onEvent picks a helper
 * by event type, and any exception from a helper is logged and that event is dropped.
 */
package app.analytics;

import android.content.Context;

import app.analytics2.AcaAnalyticsHelper;
import app.analytics2.ConnectionAnalyticsHelper;
import app.analytics2.ProfileChangeAnalyticsHelper;
import app.analytics2.ThemisAnalyticsHelper;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

public class TrackerService extends ReceiverEventThread {

	private Context context;
	private ClientTracker tracker;
	/**
	 * Singleton created on the first getInstance call, with no locking around the null check.
	 */
	private static TrackerService instance;

	private TrackerService() {
		super("CoreTrackerService");
	}

	public static TrackerService getInstance() {
		if (instance == null) {
			instance = new TrackerService();
		}
		return instance;
	}

	/**
	 * Start the Client Tracker service
	 *
	 * @param context
	 */
	public void initialize(Context context, ClientTracker trackerObject) {
		// The context and tracker must be set before the thread starts, because the receivers
		// registered during start post events that onEvent handles with these values.
		this.context = context;
		tracker = trackerObject;
		// This resolves to ReceiverEventThread.start: it starts the looper, creates the Handler
		// and then registers the subscribers.
		super.start();
	}

	/**
	 * Handles the received Event
	 */
	@Override
	protected void onEvent(OMEvent e) {

		// just ignore all the null events
		if (e == null) {
			return;
		}

		try {
			// The checks run in order and the first match wins, so an event matching several types
			// goes to the earliest helper listed.
			if ((e instanceof OMConnectionAnalyticsBaseEvent) || (e instanceof OMPreferredNetworksEvent)) {
				ConnectionAnalyticsHelper.getInstance(context, tracker).handleEvent(e);
			} else if(e instanceof OMProfileChangeEvent){
				ProfileChangeAnalyticsHelper.getInstance(context,tracker).handleEvent(e);
			} else if(e instanceof OMAppOptOutEvent){
				// app opt out events are not tracked
			} else if(e instanceof OMClientIDReceivedEvent){
				// Client ID events share the profile-change helper.
				ProfileChangeAnalyticsHelper.getInstance(context,tracker).handleEvent(e);
			} else if (e instanceof OMThemisFindAPResponseEvent || e instanceof OMThemisFalsePositiveResponseEvent
					|| e instanceof OMThemisProbeEvent) {
				ThemisAnalyticsHelper.getInstance(context,tracker).handleEvent(e);
			} else if (e instanceof OMAcaStateChangeEvent) {
				// The ACA helper is obtained with the tracker only, without the context.
				AcaAnalyticsHelper.getInstance(tracker).handleEvent(e);
			}
		} catch (Exception ex) {
			// Catching Exception keeps a failing helper from ending the handler thread; the event
			// that caused it is lost.
			Logger.e(EventHandlerThread.tag , "Failed to send Analytics Tracker data ", ex.getMessage());
		}
	}

	/**
	 * Activation, update-network, replace-profile and pre-connect events are posted too, but
	 * onEvent sends them on only if they match one of its instanceof checks. Otherwise nothing is
	 * tracked for them.
	 */
	@Override
	protected void registerReceivers() {
		//this is to receive activation events
		EventCenter.getInstance().subscribe(OMActivationEvent.class, new ActivationSubscriber());
		//this is to receive app opt out events
		EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, new AppOptOutSubscriber());
		// This subscriber posts nothing, so captcha events never reach onEvent.
		EventCenter.getInstance().subscribe(OMConnectionCaptchaEvent.class, new CaptchaSubscriber());
		EventCenter.getInstance().subscribe(OMPreConnectEvent.class, new PreConnectSubscriber());
		// Preferred-network events are routed to the connection analytics helper in onEvent.
		EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksSubscriber());
		//this is to receive update network events
		EventCenter.getInstance().subscribe(OMUpdateNetworkEvent.class, new UpdateNetworkSubscriber());
		//this is to manage replace profile events
		EventCenter.getInstance().subscribe(OMReplaceProfileEvent.class, new ReplaceProfileSubscriber());
		//this is to manage client id events
		EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class, new ClientIdSubscriber());
		//Start handling ACA events
		EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateSubscriber());
		EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new FindApSubscriber());
		EventCenter.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, new FalsePositiveSubscriber());
		EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new ProbeSubscriber());
	}

	/**
	 * Start handling activation events
	 *
	 */

	private class ActivationSubscriber extends OMEventReceiver<OMActivationEvent> {

		@Override
		public void onEvent(OMActivationEvent e) {
			// This runs on the publisher's thread and only enqueues the event. If the Handler does
			// not exist yet, the event is dropped and an error is logged.
			postEvent(e);
		}
	}

	/**
	 * Start handling app opt out events
	 *
	 */

	private class AppOptOutSubscriber extends OMEventReceiver<OMAppOptOutEvent> {

		@Override
		public void onEvent(OMAppOptOutEvent e) {
			postEvent(e);
		}
	}

	/**
	 * Start handling update network event.
	 *
	 */

	private class UpdateNetworkSubscriber extends OMEventReceiver<OMUpdateNetworkEvent> {

		@Override
		public void onEvent(OMUpdateNetworkEvent e) {
			postEvent(e);
		}
	}

	/**
	 * Start handling replace profile event.
	 *
	 */

	private class ReplaceProfileSubscriber extends OMEventReceiver<OMReplaceProfileEvent> {

		@Override
		public void onEvent(OMReplaceProfileEvent e) {
			postEvent(e);
		}
	}

	/**
	 * Receives captcha events without forwarding them.
	 *
	 */

	private class CaptchaSubscriber extends OMEventReceiver<OMConnectionCaptchaEvent> {

		@Override
		public void onEvent(OMConnectionCaptchaEvent e) {
			// captcha events are not tracked
		}

	}

	/**
	 * Start handling pre-connect events
	 *
	 */
	private class PreConnectSubscriber extends OMEventReceiver<OMPreConnectEvent> {

		@Override
		public void onEvent(OMPreConnectEvent e) {
			postEvent(e);
		}

	}

	/**
	 * Forwards preferred-network events to the tracker thread.
	 */
	private class PreferredNetworksSubscriber extends OMEventReceiver<OMPreferredNetworksEvent> {

		@Override
		public void onEvent(OMPreferredNetworksEvent e) {
			postEvent(e);
		}

	}

	private class ClientIdSubscriber extends OMEventReceiver<OMClientIDReceivedEvent> {

		@Override
		public void onEvent(OMClientIDReceivedEvent e) {
			postEvent(e);
		}

	}

	/**
	 * Forwards ACA state changes, which onEvent hands to the ACA helper.
	 */
	private class AcaStateSubscriber extends OMEventReceiver<OMAcaStateChangeEvent> {

		@Override
		public void onEvent(OMAcaStateChangeEvent e) {
			postEvent(e);
		}

	}
	
	/**
	 * The three Themis subscribers below all feed the Themis helper through onEvent.
	 */
	private class FindApSubscriber extends OMEventReceiver<OMThemisFindAPResponseEvent> {

		@Override
		public void onEvent(OMThemisFindAPResponseEvent e) {
			postEvent(e);
		}

	}

	private class FalsePositiveSubscriber extends OMEventReceiver<OMThemisFalsePositiveResponseEvent> {

		@Override
		public void onEvent(OMThemisFalsePositiveResponseEvent e) {
			postEvent(e);
		}

	}
	
	private class ProbeSubscriber extends OMEventReceiver<OMThemisProbeEvent> {

		@Override
		public void onEvent(OMThemisProbeEvent e) {
			postEvent(e);
		}

	}
}
