/*
 * Probes whether the device has real internet access by fetching a configured URL and classifying
 * the reply as connected, walled garden or disconnected. testConnection picks the URL, either from
 * the configured probe list in turn or from a single fallback URL, and then sends an asynchronous
 * GET through the transport network's socket factory. ResponseHandler receives the result, updates
 * the shared lastStatus, and passes it with the caller's request id to the registered listener.
 * With no listener registered, the status is still computed but is not delivered.
 */
package app.net.probe;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.ResponseCallback;
import app.http2.IpassHttpClient.IpassHttpClientBuilder;
import app.network.NetworkTransportHelper;
import app.profile.ConfigManager;
import app.util.AppConfig;
import app.util.ConnectConfig;
import app.util.WebProbeInfo;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;

import javax.net.SocketFactory;

public class AmIOnChecker {
	public enum ConnectionStatus
	{
		UNKNOWN,
		CONNECTED,
		DISCONNECTED,
		WALLED_GARDEN,			
	}
	
	public interface StatusListener
	{		
		void onTestAmIOnCallback(ConnectionStatus status, int reqId);
	}
	
	private StatusListener callback;
	private ConnectionStatus lastStatus;
	/**
	 * When set to anything other than UNKNOWN, this value replaces every result, success or
	 * failure, and a warning is logged. It starts as UNKNOWN.
	 */
	private ConnectionStatus forcedStatus;
	private WebProbeInfo currentEntry;
	/**
	 * Cursor into the probe list. It only ever increases and is reduced modulo the list size when
	 * used. With 3 probes, successive tests use entries 0, 1, 2, 0 and so on.
	 */
	private int nextEntryIndex;
	/**
	 * Selects the expected body text. When true it is the current probe entry's response; when
	 * false, because the list was empty, it is the app-wide text from AppConfig.
	 */
	private boolean useRemoteResponse;
	
	public AmIOnChecker()
	{
		lastStatus = ConnectionStatus.UNKNOWN;
		forcedStatus = ConnectionStatus.UNKNOWN;
		nextEntryIndex = 0;
		useRemoteResponse = true;		
	}
	
	private class ResponseHandler implements ResponseCallback
	{		
		@Override
		public void onResponse(HttpResponse2 response)
		{
			if (response.isSuccess())
				handleSuccess(response);
			else
				handleFailure(response);
		}
		
		private void handleSuccess(HttpResponse2 response)
		{
			int requestId = response.getRequestId();
			int statusCode = response.getResponseCode();
			String responseBody = response.getResponseBody();
			
			if (forcedStatus != ConnectionStatus.UNKNOWN)
			{
				ConnectionLog.warn("SMC.TestAmIOn", "TEST_MODE: override with " + forcedStatus);
				lastStatus = forcedStatus;
			}
			else if (statusCode == 200)
			{
				// A 200 counts as connected only if the body contains the expected text. For
				// example, a portal that serves its own login page with a 200 is classified as
				// WALLED_GARDEN.
				String expectedResponse = useRemoteResponse ? currentEntry.getResponse() : AppConfig.getAmIOnResponse();
				if (responseBody != null && responseBody.contains(expectedResponse))
					lastStatus = ConnectionStatus.CONNECTED;
				else
					lastStatus = ConnectionStatus.WALLED_GARDEN;
			}
			else if (statusCode > 0)
			{
				lastStatus = ConnectionStatus.WALLED_GARDEN; // any other response code is treated as WALLED_GARDEN
			}
			else
			{
				// A zero or negative status code on an otherwise successful response is treated as
				// no connection.
				lastStatus = ConnectionStatus.DISCONNECTED;
			}
			
			notifyCallback(requestId);
		}
		
		private void handleFailure(HttpResponse2 response)
		{
			if (forcedStatus != ConnectionStatus.UNKNOWN)
			{
				ConnectionLog.warn("SMC.TestAmIOn", "TEST_MODE: override with " + forcedStatus);
				lastStatus = forcedStatus;
			}
			else
			{
				lastStatus = ConnectionStatus.DISCONNECTED;
			}
			
			notifyCallback(response.getRequestId());
		}
		
		private void notifyCallback(int requestId)
		{
			if (callback != null)
				callback.onTestAmIOnCallback(lastStatus, requestId);
		}
		
		/**
		 * Builds a new client for each request and uses the same timeout for both connecting and
		 * reading. This handler is the callback, so each request gets its own handler, while all
		 * handlers share the outer status fields.
		 */
		private void sendRequest(int requestId, String url, String userAgent, SocketFactory sf, int timeout, boolean followRedirect)
		{
			IpassHttpClientBuilder builder = HttpClientFactory.getIpassHttpClientBuilder();
			builder.setFollowRedirects(followRedirect);
			builder.setSocketFactory(sf);
			builder.setConnectionTimeout(timeout);
			builder.setReadTimeout(timeout);
	        builder.createUnsafeIpassHttpClient().getAsync(requestId, url, userAgent, this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SocketFactory getTransportSocketFactory(Context ctx)
	{
        NetworkTransportHelper helper = NetworkTransportHelper.getInstance(ctx);
        Network network = helper.getTransportNetwork();
        return (network != null) ? network.getSocketFactory() : null;
	}
	
	private void startRequest(Context ctx, String url, String appName, int requestId, int timeout, boolean followRedirect)
	{
		SocketFactory sf = getTransportSocketFactory(ctx);
        ResponseHandler httpHandler = new ResponseHandler();
        httpHandler.sendRequest(requestId, url, appName, sf, timeout, followRedirect);
	}
	
	public void registerCallback(StatusListener listener)
	{
		callback = listener;
	}
	
	public void testConnection(Context ctx, int reqId)
	{
		// The default timeout is 20, and the next overload turns off redirect following.
		testConnection(ctx, reqId, 20); // 20 = default timeout
	}
	
	public void testConnection(Context ctx, int reqId, int timeout)
	{
		testConnection(ctx, reqId, timeout, false);
	}
	
	public void testConnection(Context ctx, int reqId, int timeout, boolean followRedirect)
	{
		long now = System.currentTimeMillis();
		String url;
		
		ArrayList<WebProbeInfo> webProbes = ConfigManager.getInstance(ctx).getAmIOnList();
		if (webProbes.size() > 0)
		{
			// Post-increment means the first call uses entry 0 and then advances the cursor.
			currentEntry = webProbes.get((nextEntryIndex++) % webProbes.size());
			url = currentEntry.getUrl();
			useRemoteResponse = true;
		}
		else
		{
			useRemoteResponse = false;
			url = ConfigManager.getInstance(ctx).getAmIOnUrl();
		}
				
		startRequest(ctx, url, ConnectConfig.appName, reqId, timeout, followRedirect);
	}
	
	public void unregistercallback()
	{
		callback = null;
	}
}
