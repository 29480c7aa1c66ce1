package app.http2;

import android.os.Handler;
import android.os.Message;

/**
 * Used to intercept and handle the responses from requests made using
 * {@link AsyncHttpClient}. The {@link #onSuccess(HttpResponse2)} method is
 * invoked when requests complete successfully. The onError(Response) method is
 * invoked when the request fails due to either a network or server error.
 */

public abstract class AsyncResponseHandler extends Handler
{
	protected AsyncHttpClient client;

	/**
	 * Success callback
	 *
	 * @param response
	 *            The response object associated with the result of the async
	 *            method.
	 */
	public abstract void onSuccess(HttpResponse2 response);


	/**
	 * Error callback
	 *
	 * @param response
	 *            The response object associated with the result of the async
	 *            method.
	 */
	public abstract void onError(HttpResponse2 response);


	/**
	 * Runs when the asynchronous task starts execution.
	 */
	public void onStart(HttpResponse2 response){}

	/**
	 * Cancel callback
	 *
	 * @param response
	 *            The response object associated with the result of the async
	 *            method.
	 */
	public void onCancel(HttpResponse2 response){}

	/**
	 * Retry callback. onRetry is called before the request is repeated
	 * after a failed attempt.
	 *
	 * @param response
	 *            The response object associated with the result of the async
	 *            method.
	 */
	public void onRetry(HttpResponse2 response){}


	/**
	 * Message codes: 1 success, 2 error, 3 cancel, 4 retry, 5 start. Only the final outcomes 1 to
	 * 3 drop the request id from the client's pending map; retry and start leave it pending.
	 * Unknown codes are ignored.
	 */
	@Override
	public void handleMessage(Message message)
	{
		//clean the request id from pending queue
		final int id = message.arg1;
		switch (message.what)
		{
			case 1	: 	//success
						// The client may be unset, so the pending map is only touched when it
						// exists; the containsKey check makes a missing id a no-op.
						if (client!=null && client.pendingRequests.containsKey(id)) 
							client.pendingRequests.remove(id);
						onSuccess((HttpResponse2) message.obj);
						break;
			case 2	: 	//Exception or Error with code >= 400
						if (client!=null && client.pendingRequests.containsKey(id))	
							client.pendingRequests.remove(id);
						onError((HttpResponse2) message.obj);
						break;
			case 3	: 	if (client!=null && client.pendingRequests.containsKey(id)) 
							client.pendingRequests.remove(id);
						onCancel((HttpResponse2) message.obj);
						break;				
			case 4	: onRetry((HttpResponse2) message.obj);
						break;
			case 5	: onStart((HttpResponse2) message.obj);
						break;						
		}
	}
}
