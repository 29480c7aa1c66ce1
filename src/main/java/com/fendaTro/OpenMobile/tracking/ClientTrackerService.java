/*
 * Background service that bridges application events into analytics. After initialize stores the
 * context and tracker and starts the base class, registerReceivers subscribes one forwarder per
 * event class with EventCenter, and each forwarder only passes its event to postEvent. onEvent
 * sends each event to the analytics helper whose instanceof branch it matches first, and those
 * helpers all share the tracker given here. Exceptions raised by a helper are caught and logged,
 * so one bad event does not escape onEvent.
 */
package com.fendaTro.OpenMobile.tracking;

import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.EventHandlerThread;
import app.analytics.ReceiverEventThread;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.Logger;

import com.fendaTro.OpenMobile.analytics.AccountAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.FalsePositiveAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.AppLaunchAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.TravelPreferenceAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.UiEventAnalytics;
import com.fendaTro.OpenMobile.analytics.UsageAnalytics;
import com.fendaTro.OpenMobile.analytics.WearableAnalytics;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAccountEvent;
import com.sollevel.events.OMActivityEvent;
import com.sollevel.events.OMAppLaunchedEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMGearEvent;
import com.sollevel.events.OMGearNetworkConnectEvent;
import com.sollevel.events.OMGearNetworkNotifyEvent;
import com.sollevel.events.OMGearPairedEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMTakeATourViewedEvent;
import com.sollevel.events.OMTravelPreferenceEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.OMTravelPreferenceRegionDownloadedEvent;
import com.sollevel.events.OMUsageLimitEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUsageLimitSetEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;

public class ClientTrackerService extends ReceiverEventThread 
{
	/**
	 * Single instance shared by all callers; getInstance only constructs it, so context and
	 * analytics stay null until initialize runs.
	 */
	private static ClientTrackerService instance = null;
	private Context context;
	/**
	 * Passed to each helper's getInstance; because each helper keeps the first tracker it sees,
	 * replacing this value later does not reach helpers already created.
	 */
	private ClientTracker analytics;
	
	public static ClientTrackerService getInstance() 
	{
		if(instance==null)
			instance = new ClientTrackerService();
		return instance;
	}
	
	/**
	 * Must run before events are handled: both fields are assigned before start, so any helper
	 * built from onEvent receives them instead of null.
	 */
	public void initialize(Context ctx, ClientTracker ga)
	{
		this.context=ctx;
		this.analytics=ga;
		// called onto the super class 
		super.start();
	}
	
	/**
	 * Private so that instances come only from getInstance; the name string goes to the base class
	 * constructor.
	 */
	private ClientTrackerService() {
         super("ClientTrackerService");
     }
	
	/**
	 * Each subscription ties one event class to its forwarder. To report a new event type, a
	 * forwarder must be subscribed here and a branch must also be added in onEvent.
	 */
	@Override
	protected void registerReceivers() {
		
		EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeForwarder());
		EventCenter.getInstance().subscribe(OMActivityEvent.class, new ActivityForwarder());
		EventCenter.getInstance().subscribe(OMAppLaunchedEvent.class, new AppLaunchedForwarder());
		EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, new AuthCheckedForwarder());
		EventCenter.getInstance().subscribe(OMButtonTappedEvent.class, new ButtonTappedForwarder());
		EventCenter.getInstance().subscribe(OMDomainATUsernameEvent.class, new DomainATUsernameForwarder());
		EventCenter.getInstance().subscribe(OMFalsePositiveActionEvent.class, new FalsePositiveForwarder());
		EventCenter.getInstance().subscribe(OMManualNetworkChangeEvent.class, new ManualNetworkChangeForwarder());
		EventCenter.getInstance().subscribe(OMPreferenceCheckedEvent.class, new PreferenceCheckedForwarder());
		EventCenter.getInstance().subscribe(OMTakeATourViewedEvent.class, new TakeATourForwarder());
		EventCenter.getInstance().subscribe(OMUsageLimitReachedEvent.class, new UsageLimitReachedForwarder());
		EventCenter.getInstance().subscribe(OMUsageLimitSetEvent.class, new UsageLimitSetForwarder());
		EventCenter.getInstance().subscribe(OMVisibleWifiNetworksEvent.class, new VisibleWifiForwarder());
		EventCenter.getInstance().subscribe(OMGearPairedEvent.class, new GearPairedForwarder());
		EventCenter.getInstance().subscribe(OMGearNetworkNotifyEvent.class, new GearNetworkNotifyForwarder());
		EventCenter.getInstance().subscribe(OMGearNetworkConnectEvent.class, new GearNetworkConnectForwarder());
		EventCenter.getInstance().subscribe(OMTravelPreferenceHomeCountryRegionsSelectedEvent.class, new TravelHomeCountryForwarder());
		EventCenter.getInstance().subscribe(OMTravelPreferenceRegionDownloadedEvent.class, new TravelRegionDownloadedForwarder());
		
	}
	
	
	
	/**
	 * Null events are dropped. Branches are tested in order and the first match wins, so
	 * false-positive and app-launch events are checked before the grouped account, UI,
	 * usage-limit, travel-preference and gear tests. An event matching none of them is ignored
	 * without a log.
	 */
	@Override
	protected void onEvent(OMEvent event) 
	{
		if(event==null)
			return;
		
		try
		{
			if (event instanceof OMFalsePositiveActionEvent) {
				FalsePositiveAnalyticsHelper.getInstance(analytics).handleEvent(event);
			} else if (event instanceof OMAppLaunchedEvent) {
				AppLaunchAnalyticsHelper.getInstance(analytics).handleEvent(event);
			} else if (event instanceof OMAccountEvent) {
				// One of two helpers given the context; AccountAnalyticsHelper uses it to read the
				// stored auth-check result.
				AccountAnalyticsHelper.getInstance(context,analytics).handleEvent(event);
			} else if (event instanceof OMTakeATourViewedEvent
					|| event instanceof OMButtonTappedEvent
					|| event instanceof OMPreferenceCheckedEvent
					|| event instanceof OMActivityEvent 
					|| event instanceof OMVisibleWifiNetworksEvent) {
				UiEventAnalytics.getInstance(context,analytics).handleEvent(event);
			} else if (event instanceof OMUsageLimitEvent) {
				UsageAnalytics.getInstance(analytics).handleEvent(event);
			} else if (event instanceof OMTravelPreferenceEvent) {
				TravelPreferenceAnalyticsHelper.getInstance(analytics).handleEvent(event);
			} else if (event instanceof OMGearEvent) {
				WearableAnalytics.getInstance(analytics).handleEvent(event);
			}
		}
		catch(Exception e)
		{
			// Only the message is logged, under the shared event-thread tag; the stack trace is
			// not kept.
			Logger.error(EventHandlerThread.tag,e.getMessage());
		}

		
	}
	
	 /**
	  * Forwarders do no analytics work themselves: each only hands its event to the enclosing
	  * service's postEvent, which keeps subscription separate from the dispatch in onEvent.
	  */
	 private class AccountChangeForwarder extends OMEventReceiver<OMAccountChangeEvent> {
		    @Override
		    public void onEvent(OMAccountChangeEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }

		}

	 private class ActivityForwarder extends OMEventReceiver<OMActivityEvent> {
		    @Override
		    public void onEvent(OMActivityEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 
	 /**
	  * App-launch events have their own branch in onEvent and go to AppLaunchAnalyticsHelper.
	  */
	 private class AppLaunchedForwarder extends OMEventReceiver<OMAppLaunchedEvent> {
		    @Override
		    public void onEvent(OMAppLaunchedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 
	 /**
	  * Auth-check results go to AccountAnalyticsHelper when they pass the OMAccountEvent test, and
	  * there they become the credential-state custom dimension.
	  */
	 private class AuthCheckedForwarder extends OMEventReceiver<OMAuthCheckedEvent> {
		    @Override
		    public void onEvent(OMAuthCheckedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 
	 private class PreferenceCheckedForwarder extends OMEventReceiver<OMPreferenceCheckedEvent> {
		    @Override
		    public void onEvent(OMPreferenceCheckedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class ButtonTappedForwarder extends OMEventReceiver<OMButtonTappedEvent> {
		    @Override
		    public void onEvent(OMButtonTappedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 /**
	  * Delivered to AccountAnalyticsHelper only if it passes the OMAccountEvent test in onEvent;
	  * there it sends a fixed warning event.
	  */
	 private class DomainATUsernameForwarder extends OMEventReceiver<OMDomainATUsernameEvent> {
		    @Override
		    public void onEvent(OMDomainATUsernameEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 /**
	  * Matched first in onEvent, before any grouped branch.
	  */
	 private class FalsePositiveForwarder extends OMEventReceiver<OMFalsePositiveActionEvent> {
		    @Override
		    public void onEvent(OMFalsePositiveActionEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class ManualNetworkChangeForwarder extends OMEventReceiver<OMManualNetworkChangeEvent> {
		    @Override
		    public void onEvent(OMManualNetworkChangeEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class TakeATourForwarder extends OMEventReceiver<OMTakeATourViewedEvent> {
		    @Override
		    public void onEvent(OMTakeATourViewedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class UsageLimitReachedForwarder extends OMEventReceiver<OMUsageLimitReachedEvent> {
		    @Override
		    public void onEvent(OMUsageLimitReachedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 
	 private class UsageLimitSetForwarder extends OMEventReceiver<OMUsageLimitSetEvent> {
		    @Override
		    public void onEvent(OMUsageLimitSetEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 /**
	  * Visible Wi-Fi network events are grouped with the UI events in onEvent and go to
	  * UiEventAnalytics.
	  */
	 private class VisibleWifiForwarder extends OMEventReceiver<OMVisibleWifiNetworksEvent> {
		    @Override
		    public void onEvent(OMVisibleWifiNetworksEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 /**
	  * The two travel forwarders carry the only two event types TravelPreferenceAnalyticsHelper
	  * handles, once those events pass the OMTravelPreferenceEvent branch in onEvent.
	  */
	 private class TravelHomeCountryForwarder extends OMEventReceiver<OMTravelPreferenceHomeCountryRegionsSelectedEvent> {
		    @Override
		    public void onEvent(OMTravelPreferenceHomeCountryRegionsSelectedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class TravelRegionDownloadedForwarder extends OMEventReceiver<OMTravelPreferenceRegionDownloadedEvent> {
		    @Override
		    public void onEvent(OMTravelPreferenceRegionDownloadedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 /**
	  * Gear events are handled only if they pass the OMGearEvent branch, the last one tested in
	  * onEvent, which hands them to WearableAnalytics.
	  */
	 private class GearPairedForwarder extends OMEventReceiver<OMGearPairedEvent> {
		    @Override
		    public void onEvent(OMGearPairedEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class GearNetworkNotifyForwarder extends OMEventReceiver<OMGearNetworkNotifyEvent> {
		    @Override
		    public void onEvent(OMGearNetworkNotifyEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
	 private class GearNetworkConnectForwarder extends OMEventReceiver<OMGearNetworkConnectEvent> {
		    @Override
		    public void onEvent(OMGearNetworkConnectEvent event) {
		        ClientTrackerService.this.postEvent(event);
		    }
		}
}
