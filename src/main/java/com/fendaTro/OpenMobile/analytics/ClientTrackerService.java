/*
 * Collects app events for analytics: it registers a subscriber object for each of many event types
 * on the shared EventBus and a service listener on the EventCenter, then routes each OMEvent it
 * receives to one handler singleton chosen by the event's type. The service is a single instance,
 * and initialize must run before events are handled, because it supplies the Context and DataStore
 * that every handler is fetched with and then starts the service. Handler failures are caught and
 * logged, so one bad event does not stop later ones.
 */
package com.fendaTro.OpenMobile.analytics;

import android.content.Context;

import com.fendaTro.OpenMobile.analytics.handlers.AccountHandler;
import com.fendaTro.OpenMobile.analytics.handlers.AppLaunchHandler;
import com.fendaTro.OpenMobile.analytics.handlers.FalsePositiveHandler;
import com.fendaTro.OpenMobile.analytics.handlers.GearHandler;
import com.fendaTro.OpenMobile.analytics.handlers.HotspotHandler;
import com.fendaTro.OpenMobile.analytics.handlers.SpeedTestHandler;
import com.fendaTro.OpenMobile.analytics.handlers.TravelPreferenceHandler;
import com.fendaTro.OpenMobile.analytics.handlers.UiEventHandler;
import com.fendaTro.OpenMobile.analytics.handlers.UsageLimitHandler;
import com.fendaTro.OpenMobile.hotspot.OMCachedHotspotsEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotFeedbackEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotFilterCheckedEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotInteractionEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotOfflineDBStatusEvent;
import com.fendaTro.OpenMobile.hotspot.OMHotspotSearchTriggeredEvent;
import com.sollevel.eventbus.EventBus;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.eventbus.EventListener;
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
import com.sollevel.events.OMSpeedTestRankEvent;
import com.sollevel.events.OMSpeedTestServersEvent;
import com.sollevel.events.OMSpeedTestStartedEvent;
import com.sollevel.events.OMTakeATourViewedEvent;
import com.sollevel.events.OMTravelPreferenceEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.OMTravelPreferenceRegionDownloadedEvent;
import com.sollevel.events.OMUsageLimitEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUsageLimitSetEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.events.ServiceEvent;
import com.sollevel.service.DataStore;
import com.sollevel.service.EventService;
import com.sollevel.util.AppLog;
import com.speedtest.lib.core.result.SpeedTestStats;

/**
 * This class is intended to register with all other services for event updates,
 * it defines no new features and added only to listen to events
 * 
 */

public class ClientTrackerService extends EventService{
	
	/**
	 * Carries a speed test result (the stats plus a success flag) as an OMEvent; being a
	 * non-static inner class, it can only be created through a ClientTrackerService instance.
	 */
	public class SpeedTestEvent extends OMEvent {
		private SpeedTestStats  stats;
		private boolean succeeded;
		
		public boolean getIsSucceeded() {
			return succeeded;
		}

		public SpeedTestStats getStats() {
			return stats;
		}

		public SpeedTestEvent(SpeedTestStats aStats, boolean aIsSucceeded)
		{
			stats = aStats;
			succeeded = aIsSucceeded;
		}
	}

	/**
	 * Passed to every handler's getInstance; null until initialize has run.
	 */
	private DataStore dataStore;

	/**
	 * The one shared instance, created on the first getInstance call.
	 */
	private static ClientTrackerService instance;

	/**
	 * Only the account, hotspot and UI handlers receive this; null until initialize has run.
	 */
	private Context context;

	/**
	 * Private so that instances come only from getInstance; the name passed up is the service's
	 * name in EventService.
	 */
	private ClientTrackerService()
	{
		super("ClientTrackerService");
	}

	
	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static ClientTrackerService getInstance()
	{
		if (instance == null)
			instance = new ClientTrackerService();
		return instance;
	}

	/**
	 * Both fields are stored before super.start(), so that events dispatched once the service
	 * starts already see a non-null context and data store.
	 */
	public void initialize(Context context, DataStore dataStore)
	{
		this.context = context;
		this.dataStore = dataStore;
		super.start();
	}

	@Override
	protected void onEvent(OMEvent event){
		// A null event is dropped before any instanceof test.
		if (event == null)
			return;
		try{
		// Only the first matching branch runs, so an event matching two tests goes to the earlier
		// handler; for example, an OMActivityEvent reaches UiEventHandler only if it is not also
		// an OMAccountEvent or OMHotspotEvent. An event matching no branch is ignored.
		if(event instanceof OMFalsePositiveActionEvent)
			FalsePositiveHandler.getInstance(dataStore).handleEvent(event);
		else if (event instanceof OMAppLaunchedEvent)
			AppLaunchHandler.getInstance(dataStore).handleEvent(event);
		else if (event instanceof OMAccountEvent)
			AccountHandler.getInstance(context,dataStore).handleEvent(event);
		else if (event instanceof OMHotspotEvent || (event instanceof OMCachedHotspotsEvent)  )
			HotspotHandler.getInstance(context, dataStore).handleEvent(event);
		else if (event instanceof OMTakeATourViewedEvent || event instanceof OMButtonTappedEvent ||
				event instanceof OMPreferenceCheckedEvent || event instanceof OMActivityEvent ||
				event instanceof OMVisibleWifiNetworksEvent)
			UiEventHandler.getInstance(context, dataStore).handleEvent(event);
		else if( event instanceof OMSpeedTestStartedEvent  || event instanceof OMSpeedTestRankEvent || event instanceof OMSpeedTestServersEvent)
			SpeedTestHandler.getInstance(dataStore).handleEvent(event);
		else if( event instanceof OMUsageLimitEvent)
			UsageLimitHandler.getInstance(dataStore).handleEvent(event);
		else if( event instanceof OMTravelPreferenceEvent)
			TravelPreferenceHandler.getInstance(dataStore).handleEvent(event);
		else if( event instanceof OMGearEvent)
			GearHandler.getInstance(dataStore).handleEvent(event);
		
		}catch(Exception e){
			// Logs only the exception message under the inherited tag, and onEvent returns
			// normally, so later events are still processed.
			AppLog.e(tag, e.getMessage());
		}
	}
	@Override
	protected void registerReceivers()
	{
		// Each subscriber is built with this service and bound to a single event class, giving 27
		// subscriptions in total; the bus is told nothing about the handler routing in onEvent.
		EventBus.getInstance().subscribe(OMAccountChangeEvent.class,new AccountChangeSubscriber(this));
		EventBus.getInstance().subscribe(OMActivityEvent.class,new ActivitySubscriber(this));
		EventBus.getInstance().subscribe(OMAppLaunchedEvent.class,new AppLaunchedSubscriber(this));
		EventBus.getInstance().subscribe(OMAuthCheckedEvent.class,new AuthCheckedSubscriber(this));
		EventBus.getInstance().subscribe(OMButtonTappedEvent.class,new ButtonTappedSubscriber(this));
		EventBus.getInstance().subscribe(OMCachedHotspotsEvent.class,new CachedHotspotsSubscriber(this));
		EventBus.getInstance().subscribe(OMDomainATUsernameEvent.class, new DomainATUsernameSubscriber(this));
		EventBus.getInstance().subscribe(OMFalsePositiveActionEvent.class,new FalsePositiveSubscriber(this));
		EventBus.getInstance().subscribe(OMHotspotFeedbackEvent.class,new HotspotFeedbackSubscriber(this));
		EventBus.getInstance().subscribe(OMHotspotFilterCheckedEvent.class,new HotspotFilterCheckedSubscriber(this));
		EventBus.getInstance().subscribe(OMHotspotInteractionEvent.class, new HotspotInteractionSubscriber(this));
		EventBus.getInstance().subscribe(OMHotspotOfflineDBStatusEvent.class, new HotspotOfflineDBStatusSubscriber(this));
		EventBus.getInstance().subscribe(OMHotspotSearchTriggeredEvent.class,new HotspotSearchTriggeredSubscriber(this));
		EventBus.getInstance().subscribe(OMManualNetworkChangeEvent.class, new ManualNetworkChangeSubscriber(this));
		EventBus.getInstance().subscribe(OMPreferenceCheckedEvent.class,new PreferenceCheckedSubscriber(this));
		EventBus.getInstance().subscribe(OMSpeedTestRankEvent.class, new SpeedTestRankSubscriber(this));
		EventBus.getInstance().subscribe(OMSpeedTestServersEvent.class, new SpeedTestServersSubscriber(this));
		EventBus.getInstance().subscribe(OMSpeedTestStartedEvent.class, new SpeedTestStartedSubscriber(this));
		EventBus.getInstance().subscribe(OMTakeATourViewedEvent.class,new TakeATourViewedSubscriber(this));
		EventBus.getInstance().subscribe(OMUsageLimitReachedEvent.class,new UsageLimitReachedSubscriber(this));
		EventBus.getInstance().subscribe(OMUsageLimitSetEvent.class,new UsageLimitSetSubscriber(this));
		EventBus.getInstance().subscribe(OMVisibleWifiNetworksEvent.class,new VisibleWifiNetworksSubscriber(this));
		EventBus.getInstance().subscribe(OMGearPairedEvent.class, new GearPairedSubscriber(this));
		EventBus.getInstance().subscribe(OMGearNetworkNotifyEvent.class, new GearNetworkNotifySubscriber(this));
		EventBus.getInstance().subscribe(OMGearNetworkConnectEvent.class, new GearNetworkConnectSubscriber(this));
		EventBus.getInstance().subscribe(OMTravelPreferenceHomeCountryRegionsSelectedEvent.class, new TravelPreferenceRegionsSubscriber(this));
		EventBus.getInstance().subscribe(OMTravelPreferenceRegionDownloadedEvent.class, new TravelPreferenceRegionDownloadedSubscriber(this));

		// Registering with the EventCenter is a separate channel from the EventBus, and it takes
		// the ServiceEvent listener field below.
		EventCenter.getInstance().attachListener(eventListener);
	}

	/**
	 * Created with each instance, scoped to ServiceEvent, and attached only when registerReceivers
	 * runs.
	 */
	EventListener<ServiceEvent> eventListener = new ServiceEventListener(this, ServiceEvent.class); 

}
