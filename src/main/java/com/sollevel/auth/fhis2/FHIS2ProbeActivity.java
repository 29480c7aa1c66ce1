/*
 * Explores pages from the initial URL by executing generated action sets and checking connectivity
 * between steps. Each distinct page gets a PageState holding its interactable elements and the
 * action sets built from them, and processPage picks the next set under per-set limits. Later page
 * loads first run an AmIOn check with id 1 and only reprocess the HTML if not connected. When no
 * set is left, the current page is reset and the initial page reloaded, or on page 1 AmIOn checks
 * with id 2 decide the outcome. A Wi-Fi validation listener can end the probe early through check
 * id 3.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.connect.model.TransportNetwork;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.net.probe.AmIOnChecker.ConnectionStatus;
import app.util.Logger;

import com.sollevel.auth.fhis2.html.ActionBuilder;
import com.sollevel.auth.fhis2.html.ActionSet;
import com.sollevel.auth.fhis2.html.HtmlQueries;
import com.sollevel.events.OMInternetValidatedEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class FHIS2ProbeActivity extends BaseFhisActivity {

	/**
	 * Listens for the net_validated message
	 * 
	 * 
	 */
	private class InternetValidatedListener extends OMEventReceiver<OMInternetValidatedEvent> {
		@Override
		public void onEvent(OMInternetValidatedEvent event) {
			// Only Wi-Fi validations count, and at most one check runs per 15000 ms;
			// lastValidatedMillis starts at 0, so the first event always passes.
			if (event.getTransportType() == TransportNetwork.TRANSPORT_NETWORK_WIFI) {
				long period = System.currentTimeMillis() - FHIS2ProbeActivity.this.lastValidatedMillis;
				long minInterval = 15000L;
				if (period > minInterval) {
					Logger.info(FHIS2ProbeActivity.this.getTag(), new Object[] { "Received NET_VALIDATED. Checking AmIOn" });
					FHIS2ProbeActivity.this.lastValidatedMillis = System.currentTimeMillis();
					FHIS2ProbeActivity.this.testAmIOn(3);
				}
			}
		}
	}

	private long lastValidatedMillis = 0L;
	private int initialRetries = 0;
	private int amIOnRetries = 0;

	private InternetValidatedListener validatedListener;

	private void subscribeToValidation() {
		this.validatedListener = new InternetValidatedListener();
		EventCenter.getInstance().subscribe(OMInternetValidatedEvent.class, this.validatedListener);
	}

	/**
	 * Runs the first action set of the current page that is still below its maxTimes, in
	 * elementMap iteration order, and returns false once every set is exhausted.
	 */
	private boolean executeNextActionSet() {
		boolean actionsExecuted = false;
		for (Map.Entry<Integer, ActionSet> set : this.pageState.elementMap.entrySet()) {
			ActionSet actionSet = set.getValue();
			if (actionSet.timesExecuted < actionSet.maxTimes) {
				// When a set runs for the first time, counters on all pages numbered above the
				// current one are cleared.
				if (actionSet.timesExecuted == 0)
					resetActionsAfterCurrentPage();
				actionSet.timesExecuted += 1;
				Logger.info(getTag(), new Object[] { "Executing action set ", set.getKey(), ", Total times executed = ",
						Integer.valueOf(actionSet.timesExecuted), ", Actions = ", actionSet.toString() });

				executeProbeActions(actionSet.actions);
				actionsExecuted = true;
				break;
			}
		}

		return actionsExecuted;
	}

	/**
	 * When a page with N action sets appears, every set on a lower-numbered page gets maxTimes
	 * raised by N - 1; for example, N = 3 adds 2 and N = 1 adds nothing.
	 */
	private void adjustPageCounts(int pageNumber, int actionCount) {
		for (Map.Entry<Integer, PageState> entry : this.pageStates.entrySet()) {
			if (entry.getKey() < pageNumber) {
				Collection<ActionSet> actions = entry.getValue().elementMap.values();
				Iterator<ActionSet> it = actions.iterator();
				while (it.hasNext()) {
					ActionSet set = it.next();
					set.maxTimes += actionCount - 1;
				}
			}
		}
	}

	private void resetActionsAfterCurrentPage() {
		for (Map.Entry<Integer, PageState> entry : this.pageStates.entrySet()) {
			if (entry.getKey() > this.pageState.pageId) {
				Collection<ActionSet> actions = entry.getValue().elementMap.values();
				Iterator<ActionSet> it = actions.iterator();
				while (it.hasNext()) {
					ActionSet set = it.next();
					set.timesExecuted = 0;
				}
			}
		}
	}

	/**
	 * On a later page its counters are cleared and the walk restarts from the initial URL; on page
	 * 1 every set is exhausted, so only AmIOn checks with id 2 remain.
	 */
	private void resetActionsAndReload() {
		if (this.pageState.pageId != 1) {
			Collection<ActionSet> actions = this.pageState.elementMap.values();
			Iterator<ActionSet> it = actions.iterator();
			while (it.hasNext()) {
				ActionSet set = it.next();
				set.timesExecuted = 0;
			}

			Logger.info(getTag(), new Object[] { "All actions reset. Loading initial page" });
			loadPage(this.initialUrl);
		} else {
			scheduleAmIOn(2);
		}
	}

	/**
	 * Allows two reloads; after that it only logs, and nothing is notified here.
	 */
	private void retryInitialLoad() {
		if (this.initialRetries < 2) {
			this.initialRetries += 1;
			loadPage(this.initialUrl);
		} else {
			Logger.info(getTag(), new Object[] { "Max initial retries exceeded. Failing probe" });
		}
	}

	private void unsubscribeFromValidation() {
		if (this.validatedListener != null)
			EventCenter.getInstance().unsubscribe(this.validatedListener);
		this.validatedListener = null;
	}

	/**
	 * Sends the AmIOn check to url in 2 seconds
	 */
	private void scheduleAmIOn(final int id) {
		delay(2000);
		testAmIOn(id);
	}

	@Override
	protected String getTag() {
		return "SMC.FHIS2ProbeActivity";
	}

	@Override
	protected void onAbortReceived() {
		unsubscribeFromValidation();
		super.onAbortReceived();
	}

	@Override
	public void onAmIOnComplete(final ConnectionStatus status, int id) {
		// Validation checks with id 3 act only on CONNECTED; any other status is ignored and the
		// probe goes on.
		if (id == 3) {
			Logger.info(getTag(), new Object[] { "NET_VALIDATED AmIOn status = ", status });
			if (status == ConnectionStatus.CONNECTED) {
				Logger.info(getTag(), new Object[] { "Received NET_VALIDATED. Aborting probe" });
				this.executedElements.clear();
				notifyActionsComplete(true, 3, getInfo());
			}
			return;
		}

		Logger.info(getTag(), new Object[] { "AmIOn complete. Status = ", status, " ID = ", Integer.valueOf(id) });
		// Id 1 follows a page load, so not connected means the new page is read and processed; id
		// 2 follows exhausted actions.
		if (status == ConnectionStatus.CONNECTED)
			performConnectedActions();
		else if (id == 1)
			retrieveHTML();
		else if (id == 2)
			if (this.amIOnRetries <= 2) {
				this.amIOnRetries += 1;
				scheduleAmIOn(2);
			} else {
				Logger.info(getTag(), new Object[] { "All actions executed. All AmIOn attempts failed. Probe unsuccessful" });
				performFailedActions(-1);
			}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.initialRetries = 0;
		this.amIOnRetries = 0;
		subscribeToValidation();
		Logger.info(getTag(), new Object[] { "Loading initial page for the first time" });
		loadPage(this.initialUrl);
	}

	@Override
	protected void onDestroy() {
		unsubscribeFromValidation();
		super.onDestroy();
	}

	@Override
	protected void onJSScriptsFinished() {
	}

	@Override
	protected void onPageFinishLoading() {
		// The first load goes straight to processing; later loads check connectivity first with id
		// 1.
		if (this.pageState == null)
			retrieveHTML();
		else
			scheduleAmIOn(1);
	}

	@Override
	protected void performConnectedActions() {
		// 3 when connected before any page was stored, 7 once a page exists.
		int status = 3;
		if (this.pageState != null)
			status = 7;
		notifyActionsComplete(true, status, getInfo());
	}

	@Override
	protected void performFailedActions(int status) {
		// -1, used when all AmIOn attempts failed, is reported as 8.
		notifyActionsComplete(false, status == -1 ? 8 : status, getInfo());
	}

	@Override
	protected void processPage(String html) {
		synchronized (this.pageStates) {
			long t1 = System.currentTimeMillis();
			// Same HTML and elements as the current page means the page reloaded; its
			// executedElements entry is dropped and the next set runs.
			if (this.pageState != null
					&& compareContent(html, this.pageState.html, this.pageState.elements).matched) {
				if (isActivityDead()) {
					return;
				}

				Logger.info(getTag(), new Object[] { "Page reloaded" });
				this.executedElements.remove(Integer.valueOf(this.pageState.pageId));
				if (executeNextActionSet())
					return;
			} else {
				int pageNumber = 1;
				if (this.pageState != null) {
					pageNumber = -1;
					for (Map.Entry<Integer, PageState> entry : this.pageStates.entrySet()) {
						if (compareContent(html, entry.getValue().html, entry.getValue().elements).matched) {
							pageNumber = entry.getKey();
							break;
						}
					}
					// An unmatched page takes the next free number above the current one; for
					// example, current page 2 with pages 1 to 3 stored gives 4.
					if (pageNumber == -1) {
						pageNumber = this.pageState.pageId + 1;
						while (this.pageStates.containsKey(Integer.valueOf(pageNumber)))
							pageNumber++;
						Logger.info(getTag(), new Object[] { "New page found! Page number ", Integer.valueOf(pageNumber) });
					}
				}

				long t2 = System.currentTimeMillis();
				Logger.debug(getTag(), new Object[] { "processPage: Total time = "  + (t2 - t1)});

				if (isActivityDead()) {
					return;
				}
				if (!this.pageStates.containsKey(Integer.valueOf(pageNumber))) {
					LinkedList elements = new LinkedList<>(HtmlQueries.getInteractableElements(html));
					this.pageState = new PageState(pageNumber, html);
					this.pageState.elements.addAll(elements);
					this.pageStates.put(pageNumber, this.pageState);
					LinkedList<ActionSet> actions = ActionBuilder.createActionList(elements);
					if (actions.size() > 0) {
						// Adjusted before the new sets are stored; the new page's own key is not
						// lower than pageNumber, so it is skipped.
						adjustPageCounts(pageNumber, actions.size());
						for (int i = 0; i < actions.size(); i++) {
							this.pageState.elementMap.put(Integer.valueOf(i), actions.get(i));
						}

						if (executeNextActionSet())
							return;
					} else {
						if (pageNumber == 1) {
							// A first page without actions is discarded so that the next load is
							// again treated as page 1; a meta refresh is waited for, and otherwise
							// the initial load is retried.
							this.pageState = null;
							this.pageStates.remove(Integer.valueOf(pageNumber));
							if (HtmlQueries.hasMetaRefresh(html)) {
								Logger.info(getTag(), new Object[] { "meta-refresh URL is present! Waiting.." });
								return;
							}

							Logger.info(getTag(), new Object[] { "Cannot find any elements to work with! Retrying.." });
							retryInitialLoad();
							return;
						}

						Logger.info(getTag(), new Object[] { "Cannot find any actions on this page. Trying to reload original page" });
					}
				} else {
					Logger.info(getTag(),
							new Object[] { "Old page matched! Page = ", Integer.valueOf(pageNumber) });
					// Switches to the stored page and continues its remaining sets.
					this.pageState = this.pageStates.get(Integer.valueOf(pageNumber));
					if (executeNextActionSet())
						return;
				}
			}
			// Reached whenever no action set was started.
			resetActionsAndReload();
		}
	}
}
