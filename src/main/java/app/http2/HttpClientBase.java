/*
 * Holds connection settings shared by subclasses and, for subclasses that also implement
 * HttpInterface, turns their status code, body and headers into an HttpResponse2 and delivers it
 * to the registered handler. onResponsehandler builds the result through getHttpResponse while
 * holding the instance lock. postResult then sends message type 1 for codes 0 to 399, or type 2
 * otherwise, and clears the handler. A second call therefore delivers nothing until setHandler
 * installs a new handler.
 */
package app.http2;

import android.os.Message;

import app.http.HttpInterface;
import app.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class HttpClientBase
{
	protected boolean followHttpRedirects = false;
	protected int connectTimeout = 20000;
	protected int readTimeout = 20000;
	protected Header[] headers;
	protected AsyncResponseHandler handler;


	private void postResult(int handlerExecuteType, HttpResponse2 result)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage();
			msg.what = handlerExecuteType;
			// arg1 is -1 rather than a request id, because these results are not tracked per
			// request.
			msg.arg1 = -1;
			msg.obj = result;
			handler.sendMessage(msg);
			// Clearing the handler means each registered handler receives at most one result.
			handler = null;
		}
	}

	/**
	 * A header with the same name as an earlier one replaces it, so only the last value for each
	 * name is kept. The map is set on the response again after each header.
	 */
	private void applyHeaders(Header[] headers, HttpResponse2 response)
	{
		if (headers != null)
		{
			Map<String,List<String>> headerFields = new HashMap<>();
			for (int i=0; i<headers.length; i++)
			{
				Header header = headers[i];
				if (header != null)
				{
					String key = header.getName();
					String value = header.getValue();					
					ArrayList<String> vals = new ArrayList<>();
					vals.add(value);
					headerFields.put(key, vals);
					response.setHeaderFields(headerFields);
				}
			}
		}
	}


	private void fillResponse(int statusCode, String responseData, HttpResponse2 response)
	{
		if (response != null)
		{
			response.setResponseCode(statusCode);
			response.setResponseBody(responseData);
		}
	}


	/**
	 * Returns null when this object is not an HttpInterface.
	 */
	public HttpResponse2 getHttpResponse(HttpRequest request)
	{
		HttpResponse2 result = null;
		// only subclasses implementing HttpInterface provide the response data
		if   (this instanceof HttpInterface)
		{
			HttpInterface connInf = (HttpInterface) this;
			int statusCode = connInf.getMappedStatusCode();
			String responseData = connInf.getResponseData();
			result = new HttpResponse2(request.getRequestUrl());
			// For example, a 302 is filled in and gets the stored headers, while a 404 gets a
			// throwable built from the exception message and no headers.
			if (statusCode >=0 && statusCode < 400)
			{
				fillResponse(statusCode, responseData, result);
				applyHeaders(headers, result);
			}
			else
			{
				fillResponse(statusCode, responseData, result);
				Exception ne = new Exception(connInf.getExceptionMessage());
				result.setThrowable(ne);
			}

			if (connInf.isFollowHtmlRedirect())
			{
				result.recordStatusText(connInf.getTargetUri());
			}
		}
		return result;
	}


	protected void onResponsehandler(HttpRequest request)
	{
		synchronized (this)
		{
			if (handler != null && this instanceof HttpInterface)
			{
				HttpResponse2 result = getHttpResponse(request);
				int statusCode = result.getResponseCode();
				if (statusCode >=0 && statusCode < 400)
					postResult(1, result);
				else
					// report the failure to the handler
					postResult(2, result);
			}
		}
	}


	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}


	public void setFollowHttpRedirects(boolean followHttpRedirects)
	{
		this.followHttpRedirects = followHttpRedirects;
	}

	/**
	 * A null handler is ignored, so the previous handler stays registered.
	 */
	protected void setHandler(AsyncResponseHandler responseHandler)
	{
		if (responseHandler != null)
			this.handler = responseHandler;
	}


	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
}
