/*
 * Built once on the first getInstance, it loads one ActionStore per origin from the
 * CustomEventActions XML files and subscribes a receiver to activation, pre-connect,
 * connection-result and account-change events. The receiver turns each event into a LifecycleEvent
 * and calls fire, which gathers the matching actions from the stores in array order and hands them
 * as one list to the ActionExecutor. fire and reinit lock on the manager, so a reload never swaps
 * the stores array while fire reads it, and two events are gathered one after the other. reinit
 * only rebuilds the stores; the subscriptions made in the constructor stay.
 */
package com.fendaTro.OpenMobile.eventactions;

import app.connect.model.LifecycleEvent;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
* This class holds the event actions of each {@link ConfigOrigin} and runs them, in the order iPass,
* Partner, Customer, when the app reaches a {@link LifecycleEvent}.
*
*/
public class EventActionsManager
{
	private static final String TAG = "OM.EventActionsMgr";
	private static final FileNameWithExtension ACTIONS_FILE = new FileNameWithExtension("CustomEventActions", "XML");
	private static EventActionsManager instance;

	/**
	 * One executor for all events, so every batch passes through the same queue.
	 */
	private final ActionExecutor executor = new ActionExecutor();
	private ActionStore[] stores;

	private EventActionsManager()
	{
		// Stores are loaded before subscribing, so no event can reach fire while stores is still
		// null.
		loadStores();
		MilestoneReceiver receiver = new MilestoneReceiver();
		EventCenter.getInstance().subscribe(OMActivationEvent.class, receiver);
		EventCenter.getInstance().subscribe(OMPreConnectEvent.class, receiver);
		EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, receiver);
		EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, receiver);
	}

	/**
	 * Turns the program's events into the lifecycle events they stand for.
	 */
	private class MilestoneReceiver extends OMEventReceiver<OMEvent>
	{
		@Override
		public void onEvent(OMEvent event)
		{
			if (event instanceof OMActivationEvent) {
				// Only a successful activation fires OnActivation; a failed one is ignored.
				if (((OMActivationEvent) event).getResult())
					fire(LifecycleEvent.OnActivation);
			} else if (event instanceof OMPreConnectEvent)
				fire(LifecycleEvent.OnPreConnect);
			else if (event instanceof OMAccountChangeEvent)
				fire(LifecycleEvent.OnAccountChanged);
			else if (event instanceof OMConnectionResultEvent) {
				switch (((OMConnectionResultEvent) event).getStatus()) {
				case CONNECTED:			fire(LifecycleEvent.OnConnected); break;
				case DISCONNECTED:		fire(LifecycleEvent.OnDisconnected); break;
				case CONNECTION_FAILED:	fire(LifecycleEvent.OnConnectionFailure); break;
				// Other connection statuses fire nothing.
				default:				break;
				}
			}
		}
	}

	/**
	 * The files are looked up where NotificationsManager looks up the same origin's notifications;
	 * the iPass store reads each of its locations, a later action replacing one of the same name.
	 * The origins share the file name, so a file goes to the first store that finds it.
	 */
	private void loadStores()
	{
		ConfigManager cfgManager = ConfigManager.getInstance(App.getContext());
		// Created on each call, so reinit reads every file again rather than skipping files loaded
		// before.
		Set<File> loaded = new HashSet<File>();
		ActionStore iPass = new ActionStore(ConfigOrigin.iPass, null);
		// The four iPass locations are read in this order, so with the store's replace rule an
		// action in the Custom config overrides one of the same name from the bundle.
		load(iPass, ACTIONS_FILE.searchIgnoringExtnCase(cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmClientConfig, "")), loaded);
		load(iPass, ACTIONS_FILE.searchIgnoringExtnCase(cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmConfig, "")), loaded);
		load(iPass, ACTIONS_FILE.searchIgnoringExtnCase(cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, "")), loaded);
		load(iPass, ACTIONS_FILE.searchIgnoringExtnCase(cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Custom, ConfigManager.ConfigKind.OmConfig, "")), loaded);

		ActionStore partner = new ActionStore(ConfigOrigin.Partner, null);
		// findConfigFile yields a single File or null, so the partner store gets at most one file.
		load(partner, cfgManager.findConfigFile(new ConfigManager.ConfigLocation[] {
				ConfigManager.ConfigLocation.AppProfile_PartnerConfig,
				ConfigManager.ConfigLocation.AppProfile,
				ConfigManager.ConfigLocation.AppBundle_PartnerConfig}, ACTIONS_FILE), loaded);

		ActionStore customer = new ActionStore(ConfigOrigin.Customer, null);
		load(customer, cfgManager.findConfigFile(new ConfigManager.ConfigLocation[] {
				ConfigManager.ConfigLocation.AppProfile_Custom, ConfigManager.ConfigLocation.AppProfile}, ACTIONS_FILE), loaded);

		// The array order is the run order that fire follows.
		stores = new ActionStore[] { iPass, partner, customer };
	}

	private static void load(ActionStore store, File file, Set<File> loaded)
	{
		// Set.add returns false for a file already loaded, so that file is skipped; a null file
		// means nothing was found.
		if (file != null && loaded.add(file))
			store.loadFile(file);
	}

	public static synchronized EventActionsManager getInstance()
	{
		// Created lazily under the class lock, so concurrent callers share one instance and the
		// constructor runs once.
		if (instance == null)
			instance = new EventActionsManager();
		return instance;
	}

	/**
	 * Queues the actions configured for the event; an action scoped Once leaves its store.
	 */
	public synchronized void fire(LifecycleEvent event)
	{
		List<Action> actions = new ArrayList<Action>();
		for (ActionStore store : stores) {
			ArrayList<BaseEventAction> configured = store.getActions(event);
			// A null list means no action is configured for this event in this origin.
			if (configured == null)
				continue;

			// Iterating a copy keeps the loop valid if removeAction changes the store's list for a
			// Once action.
			for (BaseEventAction action : new ArrayList<BaseEventAction>(configured)) {
				actions.add(action);
				// A Once action is still added to this batch, so it runs this time and is removed
				// so it is not queued again.
				if (action.getScope() == EventScope.Once)
					store.removeAction(event, action);
			}
		}
		Logger.info(TAG, event + ": " + actions.size() + " action(s)");
		// An event with no configured actions is logged with 0 and queues nothing.
		if (!actions.isEmpty())
			executor.enqueue(actions);
	}

	/**
	 * Reads the event actions again, as a profile was installed or replaced.
	 */
	public synchronized void reinit()
	{
		loadStores();
	}
}
