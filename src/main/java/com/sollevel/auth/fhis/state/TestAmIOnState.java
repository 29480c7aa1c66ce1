package com.sollevel.auth.fhis.state;

import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.payload.ErrorCodePayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import app.diagnostic.AccumulatorGroup;
import app.http.HttpInterface;
import app.http2.HttpClientFactory;
import app.util.WebProbeInfo;

import java.util.ArrayList;

/**
 * Testing Am I On pages, sending http to the lookup Url until the responsebody matches a response of the Am I On list.
 * 
 */
public class TestAmIOnState extends FhisBaseState {
	/** retry amIon attempt */
	int attemptCount;

	/** looked up Url. */
	private String lookUpUrl;

	/** Am I On list. */
	ArrayList<WebProbeInfo> amIOnList;

	private AccumulatorGroup fhisAccumulator;

	/** log tag and message prefix */
	final String tag;
	final String prefix;

	
	/**
	 * Constructor.
	 * 
	 * @param sm
	 *            state machine reference
	 */
	public TestAmIOnState(StateMachine sm) {
		this("FHISTestAmIOnState: ", sm);
	}

	/**
	 * Constructor.
	 * 
	 * @param prefix
	 *            message tag
	 * @param sm
	 *            state machine reference
	 */
	public TestAmIOnState(String prefix, StateMachine sm) {
		super(prefix, sm);
		this.tag = ownerName;
		this.prefix = prefix;
	}

	/**
	 * Only 22000 is posted with validity "1"; every other result code, including 22100, 22200 and
	 * 22300, is recorded as "0".
	 */
	final void postResult(int result) {
		String valid = result == 22000 ? "1" : "0";
		addAuthenticationResult(result, valid);
		StateMachineEvent resultEvt = new TestAmIOnResultEvt(result);
		resultEvt.setAccumulator(fhisAccumulator);

		super.postEvent(resultEvt);
	}

	final void startAmIOn(int errorCode) {

		ConnectionLog.info(tag, new Object[] {prefix, "startTestAmIOn: errorCode = ", errorCode });

		// Counted before the request is sent, so the first callback already sees attemptCount ==
		// 1; RequestCallback compares against this to stop retrying.
		attemptCount++;

		HttpClientFactory httpFactory = new HttpClientFactory();
		HttpInterface http2 = httpFactory.getApacheInstance("");
		http2.setAllowHtmlRedirect(true);
		http2.setFollowHttpRedirects(true);
		// A fresh client per attempt, following both HTTP and HTML redirects so the final page
		// body is what gets matched.
		http2.sendHttpRequest(this.lookUpUrl, 0, null,
				new RequestCallback(this, errorCode), false, 10);
	}

	@Override
	public void onEnter() {
		super.onEnter();

		// Reset on every entry so a re-entered state gets the full retry budget again.
		attemptCount = 0;
		lookUpUrl = super.getLookUpUrl();
		amIOnList = super.getAmIOnList();
		fhisAccumulator = super.getFhisAccumulator();
		// The entering payload must be an ErrorCodePayload or this cast throws; its code picks
		// which result is posted on a match.
		int errorCode = ((ErrorCodePayload) this.getPayload()).getmErrorCode();
		startAmIOn(errorCode);
	}
}
