/*
 * Holds the event actions read from configuration files for one ConfigOrigin, grouped by lifecycle
 * event. loadFile parses XML through CustomEventActionsParser, and each parsed entry becomes a
 * BaseEventAction via EventActionFactory that replaces any action of the same name already under
 * that event. Callers then read per-event lists with getActions and drop entries with
 * removeAction.
 */
package com.fendaTro.OpenMobile.eventactions;

import android.os.Bundle;

import app.connect.model.ConnectionAction;
import app.connect.model.LifecycleEvent;
import app.profile.CustomEventActionsParser;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
* This class is used to store all actions from a specific {@link ConfigOrigin}. It provides APIs
* to retrieve the actions for a given {@link LifecycleEvent} and to remove an action.
*
*/
class ActionStore
{
	private final ConfigOrigin source;
	/**
	 * A list exists only for events that received at least one parsed entry, and it may be empty.
	 */
	private Map<LifecycleEvent, ArrayList<BaseEventAction>> actionsByEvent = null;
	
	/**
	 * Starts with an empty map; nothing is read until loadFile is called.
	 */
	ActionStore(ConfigOrigin source, String filePath)
	{
		this.source = source;
		this.actionsByEvent = new HashMap<LifecycleEvent, ArrayList<BaseEventAction>>();
	}

	private void closeStream(InputStream stream)
	{
		if (stream != null) {
			try { 
				stream.close();
			} catch (IOException e) {
				Logger.error("OM.EventActionsStore", "IOException: ", e.getMessage());
			}
		}		
	}

	private void parseFile(File eventActionFile) throws FileNotFoundException
	{
		CustomEventActionsParser parser = new CustomEventActionsParser(new CustomEventActionsParser.ActionListener() {

			@Override
			public void add(LifecycleEvent event, ConnectionAction action, Bundle params) {
				ArrayList<BaseEventAction> actions;
				if (!actionsByEvent.containsKey(event)) {
					actions = new ArrayList<BaseEventAction>();
					actionsByEvent.put(event, actions);
				} else
					actions = actionsByEvent.get(event);
			
				BaseEventAction eventAction = EventActionFactory.create(source, action, params);
				if (eventAction != null) {
					// remove any configured action for the same event with the same name
					removeNamed(event,  eventAction.getName());
				
					actions.add(eventAction);
				}
			}
		});			

		// The FileNotFoundException from opening propagates to loadFile, but anything thrown while
		// reading is logged here, so a partly parsed file still counts as loaded.
		FileInputStream stream = new FileInputStream(eventActionFile);
		try {
			parser.readXML(stream);
			
			// Remove the default first launch action if the configuration does not define one
			if (ConfigOrigin.iPass == source && !parser.hasFirstLaunchAction()) {
				removeNamed(LifecycleEvent.OnAppFirstLaunch, "iPass.TermsAndConditions");
				
				Logger.info("OM.EventActionsStore", "Removed Acme first launch event action as it not found in omconfig");
			}
		} catch (Exception e) {
			Logger.error("OM.EventActionsStore", "Exception:", e.getMessage());
		} finally {
			closeStream(stream);
		}
	}

	/**
	 * Removes every action under the event whose name equals actionName; an event with no list is
	 * left alone.
	 */
	private void removeNamed(LifecycleEvent event, String actionName)
	{
		final ArrayList<BaseEventAction> actions = actionsByEvent.get(event);
		if (actions == null)
			return;
		
		Iterator<BaseEventAction> iterator = actions.iterator();
		while (iterator.hasNext()) {
			if (actionName.equals(iterator.next().getName()))
				iterator.remove();
		}		
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect this store; null when the event
	 * has no list.
	 */
	ArrayList<BaseEventAction> getActions(LifecycleEvent event)
	{
		return actionsByEvent.containsKey(event)
			? actionsByEvent.get(event)
			: null;
	}

	ConfigOrigin getSource() { return source; }
	
	/**
	 * True when the file exists and could be opened, false for null, missing or unopenable files;
	 * repeated calls add to actions already loaded, with same-named actions replaced.
	 */
	boolean loadFile(File eventActionFile)
	{
		try {
			if (eventActionFile != null && eventActionFile.exists()) {
				parseFile(eventActionFile);
				return true;
			}
		} catch (FileNotFoundException e) {
			Logger.info("OM.EventActionsStore", "Exception occurred while reading file..." + e.getMessage());
		} catch (Exception e) {
			Logger.info("OM.EventActionsStore", "Exception occurred while reading file...");
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Uses ArrayList.remove(Object), so only the first equal element goes; unknown events are
	 * ignored.
	 */
	void removeAction(LifecycleEvent event, BaseEventAction action)
	{
		if (actionsByEvent.containsKey(event))
			actionsByEvent.get(event).remove(action);
	}
}
