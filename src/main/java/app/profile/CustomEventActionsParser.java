/*
 * Turns a CustomEventActions XML document into listener calls, one per Action element, each tagged
 * with the lifecycle event of its enclosing Event. State carries across tag events. An Event start
 * sets triggerPhase, an Action start builds a fresh Bundle from its attributes, child action tags
 * add fields and set the action type, and the Action end passes all three to the ActionListener.
 * It also records whether the first-launch event holds an action with one particular name.
 */
package app.profile;

import android.os.Bundle;

import app.connect.model.ConnectionAction;
import app.connect.model.LifecycleEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomEventActionsParser extends XmlParserBase {

	private final String[] eventsPath = new String[] { "CustomEventActions", "Events", "Event" };
	private final String[] actionPath = new String[] { "CustomEventActions", "Events", "Event",
			"Actions", "Action" };
	private final String[] notifyActionPath = new String[] { "CustomEventActions", "Events",
			"Event", "Actions", "Action", "NotifyAction" };
	private final String[] connectActionPath = new String[] { "CustomEventActions", "Events",
			"Event", "Actions", "Action", "ConnectAction" };
	private final String[] deactivateActionPath = new String[] { "CustomEventActions", "Events",
			"Event", "Actions", "Action", "DeactivateAction" };
	private final String[] disconnectActionPath = new String[] { "CustomEventActions", "Events",
			"Event", "Actions", "Action", "DisconnectAction" };
	private final String[] updateActionPath = new String[] { "CustomEventActions", "Events",
			"Event", "Actions", "Action", "UpdateAction" };

	/**
	 * Set at each Event start and used by every following Action until the next Event.
	 */
	private LifecycleEvent triggerPhase;
	/**
	 * Replaced at each Action start, so each listener call gets its own Bundle.
	 */
	private Bundle actionParams;
	private boolean firstLaunchActionFound = false;
	private ConnectionAction currentActionType = ConnectionAction.DoNothing;
	private ActionListener listener;

	public interface ActionListener {
		public void add(LifecycleEvent triggerPhase, ConnectionAction actionname, Bundle actionParams);
	}

	public CustomEventActionsParser(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Converts a (String) attribute value into a boolean value.
	 */
	private boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		// Matching ignores case, so "TRUE" and "True" both give true; any other text, or null,
		// gives false.
		return (value.compareToIgnoreCase("true") == 0) ? true : false;
	}

	/**
	 * Missing description and name attributes are stored as null strings, while scope is only put
	 * when present.
	 */
	private void readEventParams(XmlPullParser parser) {
		actionParams = new Bundle();

		actionParams.putString("Description", parser.getAttributeValue(null, "description"));
		final String isSynchrnous = parser.getAttributeValue(null, "synchronous");
		actionParams.putBoolean("IsSynchronous", parseBoolean(isSynchrnous));
		final String actionId = parser.getAttributeValue(null, "name");
		actionParams.putString("name", actionId);

		final String lifeCycle = parser.getAttributeValue(null, "scope");
		if (lifeCycle != null) {
			actionParams.putString("scope", lifeCycle);

		}

		// Relies on triggerPhase already being set, because an Event start comes before its
		// Actions.
		if (triggerPhase == LifecycleEvent.OnAppFirstLaunch) {
			if ((actionId != null) && actionId.equals("iPass.TermsAndConditions")) {
				firstLaunchActionFound = true;
			}
		}
	}

	public boolean hasFirstLaunchAction() {
		return firstLaunchActionFound;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG: {
			if (isCurrentPath(eventsPath)) {
				final String phase = parser.getAttributeValue(null, "name");
				// Enum.valueOf throws IllegalArgumentException for a name with no matching
				// LifecycleEvent constant, and NullPointerException when the attribute is absent.
				triggerPhase = LifecycleEvent.valueOf(phase);
			} else if (isCurrentPath(actionPath)) {
				readEventParams(parser);
				// Reset so that an Action with no recognised child element is reported as
				// DoNothing.
				currentActionType = ConnectionAction.DoNothing;
			} else if (isCurrentPath(notifyActionPath)) {
				actionParams.putString("NotificationId",
						parser.getAttributeValue(null, "id"));
			} else if (isCurrentPath(connectActionPath)) {
				actionParams.putString("ssid", parser.getAttributeValue(null, "networkname"));
			}
		}
			break;
		// The action type is set at the child's end tag, before the parent Action ends; if an
		// Action holds several child actions, the last one to end wins.
		case XmlPullParser.END_TAG: {
			if (isCurrentPath(notifyActionPath)) {
				currentActionType = ConnectionAction.NotifyAction;
			} else if (isCurrentPath(connectActionPath)) {
				currentActionType = ConnectionAction.ConnectAction;
			} else if (isCurrentPath(disconnectActionPath)) {
				currentActionType = ConnectionAction.DisconnectAction;
			} else if (isCurrentPath(deactivateActionPath)) {
				currentActionType = ConnectionAction.DeactivateAction;
			} else if (isCurrentPath(updateActionPath)) {
				currentActionType = ConnectionAction.UpdateAction;
			} else if (isCurrentPath(actionPath)) {
				// Hands the listener the event, type and parameters gathered since this Action
				// started.
				listener.add(triggerPhase, currentActionType, actionParams);
			}
		}
			break;
		}

		return true;
	}

}
