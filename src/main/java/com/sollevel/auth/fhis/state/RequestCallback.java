/*
 * Handles one AmIOn probe response for TestAmIOnState. A body containing any expected response
 * from amIOnList posts a success code. A mismatch or an error either schedules another probe after
 * 3000 ms or posts a final code. attemptCount is shared state that startAmIOn increments for every
 * request, so mismatch retries and error retries draw on one counter.
 */
package com.sollevel.auth.fhis.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import app.http2.AsyncResponseHandler;
import app.http2.HttpResponse2;
import app.util.WebProbeInfo;

class RequestCallback extends AsyncResponseHandler {

	final TestAmIOnState	state;
	final int				errorCode;

	RequestCallback(final TestAmIOnState state, int errorCode) {
		this.state = state;
 
		this.errorCode = errorCode;
	}

	@Override
	public void onSuccess(HttpResponse2 response) {
		ConnectionLog.debug(this.state.tag, this.state.prefix, "AmIon success");

		String responseBody = response.getResponseBody();
		// With a null list nothing is posted and no retry is scheduled, so the
		// state waits for some other event. A null body is handled as a mismatch.
		if (this.state.amIOnList != null) {
			for (int i = 0; i < this.state.amIOnList.size(); i++) {
				WebProbeInfo info = this.state.amIOnList.get(i);
				if (responseBody != null && responseBody.contains(info.getResponse())) {
					// The error code carried by the request picks the success code: -1 gives
					// 22000, 22101 gives 22100, 22201 gives 22200 and 22301 gives 22300.
					if (errorCode == -1)
					{
						this.state.postResult(22000);
						ConnectionLog.info(this.state.tag,
								new Object[] {this.state.prefix, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22000});
							
						
					} else	if (errorCode == 22101)
					{
						this.state.postResult(22100);
						ConnectionLog.info(this.state.tag,
								new Object[] {this.state.prefix, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22100});
					} else if (errorCode == 22201)
					{
						this.state.postResult(22200);
						ConnectionLog.info(this.state.tag,
								new Object[] {this.state.prefix, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22200});
					} else if (errorCode == 22301)
					{
						this.state.postResult(22300);
						ConnectionLog.info(this.state.tag,
								new Object[] {this.state.prefix, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22300});
					}
						return;
				}
			}

			ConnectionLog.debug(this.state.tag, this.state.prefix, "onSuccess - responsebody do not match retry");
			// attemptCount already counts the current request, so six requests in total are
			// allowed on mismatch; the final code is 22005 for -1, and any other code is posted
			// unchanged.
			if (this.state.attemptCount >= 6) {
				if (errorCode == -1)
				{
					this.state.postResult(22005);
				}
				else {
					this.state.postResult(errorCode);
				}

			} else
				postDelayed(new RetryOnMismatch(this), 3*1000L);

		}
	}

	
	@Override
	public void onError(HttpResponse2 response) {
		// Errors stop after two requests; for example, one mismatch retry followed by an error
		// already has attemptCount 2, so it posts the final code at once.
		if (this.state.attemptCount >= 2) {
			ConnectionLog.debug(this.state.tag, this.state.prefix, "AmIon fail");
			// send message
			if (errorCode == -1)
			{
				this.state.postResult(22005);
			}
			else {
				this.state.postResult(errorCode);
			}
		} else {
			// Schedule a retry..

			postDelayed(new RetryOnError(this), 3*1000L);
		}
	}
}
