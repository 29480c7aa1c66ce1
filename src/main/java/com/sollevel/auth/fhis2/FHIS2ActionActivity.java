/*
 * Steps through the configured actions one page at a time. Each loaded page is mapped to a page
 * number by comparing its HTML with stored page snapshots, and the first unexecuted action
 * configured for that number is executed. A FHIS2ActionsCompleteEvent is broadcast once no action
 * remains, on connection or on failure. pageState and pageStates hold the snapshots shared with
 * the base class.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.events2.EventCenter;
import app.util.Logger;

import java.util.Map;

public class FHIS2ActionActivity extends BaseFhisActivity {

	/**
	 * Returns the first action in config order for this page whose executed flag is still false,
	 * or null when there is none.
	 */
	private FHISConfig.Actions findActionForPage(int pageNumber) {
		for (FHISConfig.Actions action : this.config.actions) {
			if (action.pageNumber == pageNumber && action.executed == false) {
				return action;
			}
		}

		return null;
	}

	/**
	 * Broadcast an event with the action completion status
	 */
	private void broadcastCompletion(final int status) {
		EventCenter.getInstance().broadcast(new FHIS2Authenticator.FHIS2ActionsCompleteEvent(status, getInfo()));
	}

	/**
	 * Matching is tried only when a current page exists. Otherwise, or with no match, the number
	 * is 1 for the first page or the current pageId plus one; for example, current page 2 with no
	 * match gives 3. Only a number not yet stored gets a new snapshot that becomes pageState, and
	 * a matched stored number leaves pageState unchanged.
	 */
	protected int getCurrentPageNumber(final String html) {
		int currentNumber = -1;
		synchronized (this.pageStates) {
			if (this.pageState != null) {
				for (Map.Entry<Integer, PageState> entry : this.pageStates.entrySet()) {
					if (compareContent(html, entry.getValue().html, null).matched) {
						currentNumber = entry.getKey();
						break;
					}
				}
			}
			if (currentNumber == -1)
				currentNumber = (this.pageState == null ? 1 : this.pageState.pageId + 1);

			if (!this.pageStates.containsKey(currentNumber)) {
				this.pageState = new PageState(currentNumber, html);
				this.pageStates.put(currentNumber, this.pageState);
			}
		}
		return currentNumber;
	}

	@Override
	protected String getTag() {
		return "SMC.FHIS2ActionActivity";
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Logger.info(getTag(), new Object[] { "Loading initial page for the first time" });
		loadPage(this.initialUrl);
	}

	@Override
	protected void onJSScriptsFinished() {
	}

	@Override
	protected void onPageFinishLoading() {
		retrieveHTML();
	}

	@Override
	protected void performConnectedActions() {
		// 3 means connected before any page was processed; otherwise the code is 1 for an ID key
		// type and 2 for any other type.
		int errorCode = 3;
		if (this.pageState == null)
			Logger.info(getTag(), new Object[] { "Connected before executing actions!" });
		else {
			Logger.info(getTag(), new Object[] { String.format("Connection success with %s config",
					new Object[] { this.config.keyType.toString().toLowerCase() }) });
			errorCode = this.config.keyType != FHISConfig.FhisConfigKeyType.ID ? 2 : 1;
		}

		broadcastCompletion(errorCode);
	}

	@Override
	protected void performFailedActions(int status) {
		broadcastCompletion(status);
	}

	@Override
	protected void processPage(final String html) {
		int pageNumber = getCurrentPageNumber(html);
		FHISConfig.Actions actions = findActionForPage(pageNumber);
		Logger.info(getTag(),
				new Object[] { String.format("Action for page %d = %s", new Object[] { Integer.valueOf(pageNumber),
						actions != null ? actions.toString() : "" }) });
		if (actions != null)
			executeActions(actions);
		else {
			Logger.info(getTag(), new Object[] { "No further actions left to be executed" });
			// 9 for an ID key type, 10 otherwise.
			broadcastCompletion(this.config.keyType == FHISConfig.FhisConfigKeyType.ID ? 9 : 10);
		}
	}
}
