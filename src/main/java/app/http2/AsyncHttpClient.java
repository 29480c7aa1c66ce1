package app.http2;

import android.os.Message;

import app.util.ConnectConfig;
import app.util.Logger;

import app.http.SslHelper;
import app.http.UrlEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

/**
 *  HttpClient to make simple and stream-based REST web service http requests
 *  to most common REST providers.
 */
public class AsyncHttpClient extends HttpClientBase
{

	/**
	 * Log tag, e.g. "OM. AsyncHttpClient".
	 */
	private static final String TAG = "OM. "+ AsyncHttpClient.class.getSimpleName();
	private SslHelper client;
	private final RequestConfig config = new RequestConfig();
	private int requestCount = 0;

	//Tracking the current thread of network connections
	protected ConcurrentHashMap<Integer, WeakReference<android.os.Handler>> pendingRequests =
			new ConcurrentHashMap<Integer, WeakReference<android.os.Handler>>();


	public static enum Method
	{
		GET, POST
	}


	/**
	 * Per-client request settings; the overridden timeout setters write here, not into the base
	 * class fields.
	 */
	private class RequestConfig
	{
		public int readTimeout = 10000; //msec
		public int connectTimeout = 15000; //msec
		public int maxRetries = 2;
		public String charset = "UTF-8";
		private boolean convertToApacheHeaders = false;
	}


	/**
	 * Returns the next valid request-id which can be assigned
	 * to a newly started request. This method is threadsafe to
	 * ensure unique ids.
	 * @return Returns a valid id
	 */

	private synchronized int nextRequestId() {
		// Post-increment: the first id is 0. requestCount stays at the new value and is what
		// execute and sendMessage read later.
		return this.requestCount++;
	}


	/**
	 * Follows redirects by hand so each hop is checked: only http or https targets, at most 5
	 * hops, else SecurityException. Returns the last connection, each earlier one disconnected.
	 */
	private static HttpURLConnection followRedirects(URLConnection conn) throws IOException
	{
		int redirects = 0;
		Map<String, List<String>> requestProperties = conn.getRequestProperties();
		boolean redir;
		do
		{
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setInstanceFollowRedirects(false);

			conn.connect();
			redir = false;
			if (conn instanceof HttpURLConnection)
			{
				int response = ((HttpURLConnection) conn).getResponseCode();
				// only these response codes are followed as redirects
				if (response >= 300 && response <= 307 && response != 306
						&& response != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					URL base = ((HttpURLConnection) conn).getURL();
					String location = ((HttpURLConnection) conn).getHeaderField("Location");
					URL target = null;
					if (location != null)
						target = new URL(base, location);
					// redirect could be on another protocol
					if (target != null && (target.getProtocol().equals("http") || target.getProtocol().equals("https"))
							&& redirects < 5)
					{
						URLConnection next = target.openConnection();
						next.setConnectTimeout(conn.getConnectTimeout());
						next.setReadTimeout(conn.getReadTimeout());
						for (Map.Entry<String, List<String>> entry : requestProperties.entrySet())
							for (String val : entry.getValue())
								next.addRequestProperty(entry.getKey(), val);
						((HttpURLConnection) conn).disconnect();
						conn = next;
						redir = true;
						redirects++;
					}
					else
					{
						// we redirected too often or redirect is
						// cross protocol, be paranoic
						throw new SecurityException("illegal URL redirect");
					}
				}
			}
		} while (redir);
		return (HttpURLConnection) conn;
	}


	/**
	 * With no headers given, a default map holds only the user agent; caller headers get no user
	 * agent added. Params default to an empty set so later code can read them without null checks.
	 */
	protected HttpResponse2 doRequest(Method method, String urlString, HeaderMap headers, RequestParams params)
	{
		// default headers
		if (headers == null)
		{
			headers = new HeaderMap();
			
			headers.addHeader("user-agent",ConnectConfig.appName);
		}

		// if no params are specified we create it, so we have at least an empty list
		if (params == null)
		{
			params = new RequestParams();
		}
		nextRequestId();
		// Passes no handler, so sendMessage posts nothing and the result comes only from the
		// return value.
		RequestTask requestTask = new RequestTask(method, urlString, headers, params, null);
		return requestTask.execute();
	}



	/**
	 * Manages the process for executing the request.
	 *
	 */
	class RequestTask {

		private boolean cancelled = false;
		private int retryCount = 0;
		private final Method method;
		private String url;
		private final HeaderMap headers;
		private final RequestParams requestParams;
		private HttpResponse2 response;
		private AsyncResponseHandler handler;


		/**
		 * Constructor.
		 */
		protected RequestTask(Method method, String url, HeaderMap headers, RequestParams requestParams, AsyncResponseHandler responseHandler) {
			this.method = method;
			this.url = url;
			this.headers = headers;
			this.requestParams = requestParams;
			this.response = null;
			this.handler = responseHandler;
		}

		private void applyResponseHeaders(HttpURLConnection connection, Map<String, List<String>> headerFields) 
		{
			Set<String> keys = headerFields.keySet();
			BasicHeader headers[] = null;
			if (keys!=null && keys.size()>0)
			{
				headers = new BasicHeader[keys.size()];
				int i=0;
				for (String key : keys) {
					if (key!=null)
					{
						String value = connection.getHeaderField(key);
						headers[i] = new BasicHeader(key,value);
						i++;
					}
				}
				headers = Arrays.copyOf(headers, i);
			}
			if (headers !=null) response.setApacheHeaders(headers);
		}

		
		/**
		 * Opens a connection, posts/gets the data and returns the result.
		 */
		private HttpResponse2 execute() {
			InputStream in = null;
			// Rebuilt on every call, including retries, so a retry starts with a fresh response
			// object.
			response = new HttpResponse2(requestCount, method, url);
			HttpURLConnection urlConnection = null;
			try
			{
				// further parameters for a GET request, the url already holds them on a retry
				if (method==Method.GET && !requestParams.urlParams.isEmpty() && retryCount == 0)
				{
					url += "?" + requestParams.getParamString();
				}
				
				// further parameters for a POST request
				if (method==Method.POST)
				{
					// addHeader runs again on each retry, so POST headers may be added more than
					// once.
					headers.addHeader("Accept-Charset", config.charset);
					if (requestParams.hasMultipartParams())
					{
						Multipart multipart = requestParams.getMultipart();
						headers.addHeader("Content-Type", multipart.getContentType());
					}
					else
					{
						headers.addHeader("Content-Type",
								"application/x-www-form-urlencoded;charset="+config.charset);
					}
				}
				// Cancellation is checked at several points so work stops before connecting,
				// before sending and before reading.
				if (cancelled)
				{
					sendCancel();
					return this.response;
				}

				// encode the url if it isn't a valid URI
				String requestUrl = null;
				try
				{
					requestUrl=url.trim();
					Logger.info(TAG, "requestUrl:"+requestUrl);
					// The URI is built only to test the syntax; on failure the URL is encoded
					// instead.
					@SuppressWarnings("unused")
					URI uri = new URI(requestUrl);
				}
				catch (URISyntaxException exc)
				{
					Logger.info(TAG, "requestUrl:"+exc.getMessage());
					requestUrl = new UrlEncoder().encodeUrl(requestUrl);
					Logger.info(TAG, "encoded requestUrl:"+requestUrl);
				}
				
				// open the url connection
				urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();

				// ssl helper, default certificate and hostname checks stay active
				AsyncHttpClient.this.client = new SslHelper();
				sendStart();

				if (method==Method.GET) urlConnection.setRequestMethod("GET");
				else
				if (method==Method.POST)
				{
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
				    urlConnection.setUseCaches(false);
				}
				urlConnection.setAllowUserInteraction(false);

				urlConnection.setReadTimeout(config.readTimeout);
				urlConnection.setConnectTimeout(config.connectTimeout);
				
				// set header fields
		        for (Map.Entry<String, List<String>> entry : headers.getHeaders().entrySet()) 
		        {
		            for (String val : entry.getValue()) 
		            {
		               urlConnection.addRequestProperty(entry.getKey(), val);
		            }
		        }
				if (cancelled)
				{
					try
					{
						urlConnection.disconnect();
					}
					catch (Exception ignored)
					{
					}
					sendCancel();
					return this.response;
				}
		        
				// record the request headers
				Map<String, List<String>> requestHeaders = urlConnection.getRequestProperties();
				response.recordHeaders(requestHeaders);
				
				// send body for a POST
				if (method==Method.POST)
				{
					if (requestParams.hasMultipartParams())
					{
						Multipart mp = requestParams.getMultipart();
						in = mp.getContent();
					}
					else
					{
						in = new ByteArrayInputStream(requestParams.getParamString().getBytes());
					}
					copyStream(urlConnection.getOutputStream(), in);
				}
				
				// take data
				else
				{
					if (followHttpRedirects)
					{
						urlConnection = followRedirects(urlConnection);
					}
					else
					{
						urlConnection.connect();
					}
				}
				if (cancelled)
				{
					try
					{
						urlConnection.disconnect();
					}
					catch (Exception e)
					{
						Logger.error(TAG, "Exception:", e.getMessage());
					}
					sendCancel();
					return this.response;
				}
				
				// check and record the response
				response.readBody(in);
				String contentEncoding = urlConnection.getContentEncoding();
				response.recordErrorText(contentEncoding);
				int length = urlConnection.getContentLength();
				response.setRetryCount(length);
				String contentType = urlConnection.getContentType();
				response.recordRedirectUrl(contentType);
				long date = urlConnection.getDate();
				response.setStartTime(date);
				long expiration = urlConnection.getExpiration();
				response.setEndTime(expiration);
				Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
				response.setHeaderFields(headerFields);
				if (config.convertToApacheHeaders) applyResponseHeaders(urlConnection, headerFields);
				
				
				long ifModifiedSince = urlConnection.getIfModifiedSince();
				response.setDuration(ifModifiedSince);
				long lastModified = urlConnection.getLastModified();
				response.setContentLength(lastModified);
				int responseCode = urlConnection.getResponseCode();
				response.setResponseCode(responseCode);
				String responseMessage = urlConnection.getResponseMessage();
				response.setResponseMessage(responseMessage);
				
				// get error or response
				if (responseCode >=0 && responseCode < 400)
				{
					// the body comes from the connection's own stream, the last hop's when redirects are followed
					String responseBody = readStream( urlConnection.getInputStream() );
					response.setResponseBody(responseBody);					
				}
				else
				{
					// On 400 and above the body is read from the error stream and the response
					// message becomes the throwable.
					String responseBody = readStream(urlConnection.getErrorStream());
					response.setResponseBody(responseBody);
					Exception ne = new Exception(response.getResponseMessage());
					response.setThrowable(ne);
				}
			}
			catch (IOException ioe)
			{
				Logger.error(TAG, "IOException in SendRequest: " + ioe.getMessage() + "\n" + Logger.getStackTraceString(ioe));
				Logger.error(TAG, ioe.getCause());
				// A reset connection is matched by message text and reported as an error
				// without a retry.
				if (ioe.getMessage()!=null &&
				   (ioe.getMessage().contains("The connection was reset") ||
				    ioe.getMessage().contains("Connection reset by peer")))
				{      
					// a reset connection is reported as an error
					String responseBody = ioe.getMessage();
					response.setResponseBody(responseBody);
					response.setThrowable(ioe);
					sendError();
				}
				else
				if (retryCount < config.maxRetries)
				{
					retryCount++;
					// let listeners know the request will be repeated
					sendRetry();
					// Retries recurse into execute on the same task; its return value is ignored
					// because it updates this.response, which the outer call returns. maxRetries 2
					// allows three attempts in all.
					execute();
				}
				else
				{
					String responseBody = ioe.getMessage();
					response.setResponseBody(responseBody);
					response.setThrowable(ioe);
					sendError();
				}
			}
			catch (Exception e)
			{
				Logger.error(TAG, e.getMessage());
				String responseBody = e.getMessage();
				response.setResponseBody(responseBody);
				response.setThrowable(e);
				sendError();
			}
			finally
			{
				// Runs on every path, including after a nested retry already disconnected its own
				// connection.
				if (urlConnection != null) urlConnection.disconnect();
			}
			return this.response;
		}


		/*
		 * Message to all actual listeners : Cancel Event
		 */
		private void sendCancel()
		{
			sendMessage(3);
		}


		/*
		 * Message to all actual listeners : Error Event
		 */
		private void sendError()
		{
			sendMessage(2);
		}

		
		/*
		 * Message to all actual listeners : Send sourced message from the current thread to all listeners
		 */
		private void sendMessage(int handlerExecuteType)
		{
			if (handler != null)
			{
				final Message msg = handler.obtainMessage();
				msg.what = handlerExecuteType;
				// arg1 carries the client's current requestCount, which a later request can have
				// changed.
				msg.arg1 = requestCount;
				msg.obj = response;
				handler.sendMessage(msg);
			}
		}


		/*
		 * Message to all actual listeners : Retry Event
		 */
		private void sendRetry()
		{
			sendMessage(4);
		}


		/*
		 * Message to all actual listeners : Start Request
		 */
		private void sendStart()
		{
			sendMessage(5);
		}


		
		/**
		 * Reads the contents of the provided {@link InputStream} and
		 * returns it as a String. Will throw an error if the stream is
		 * not readable.
		 */

		private String readStream(InputStream source) throws IOException
		{
			 // Reads all of source into memory until EOF or cancel; a cancel returns only the
			 // bytes read so far. Bytes are decoded with the platform charset. Both streams are
			 // closed even on a partial read.
			 BufferedInputStream bufferedInStream = new BufferedInputStream(source);
			 ByteArrayBuffer baf = new ByteArrayBuffer(50);
		     int read = 0;
		     int bufSize = 8192;
		     byte[] buffer = new byte[bufSize];
		     
		     // read data
		     while (true)
		     {
		    	if (cancelled) break;
		        read = bufferedInStream.read(buffer);
		        if (read == -1)        break;
		        baf.append(buffer, 0, read);
		     }
		     
		     // close streams
		     try { 
		    	 bufferedInStream.close(); 
		     } catch (IOException e) {
				Logger.error(TAG,"IOException: " , e.getMessage());
		     }
		     try {
		    	 source.close(); 
		     } catch (IOException e) {
				Logger.error(TAG,"IOException: " , e.getMessage());
		     }
		     return new String(baf.toByteArray());
		}

				
		/**
		 * Copies an {@link InputStream} from the source to the dest-stream.
		 *
		 * @param dest
		 *            ouput-Stream will be flushed and closed at the end.
		 * @param source
		 *            input-Stream will be closed at the end.
		 * @throws IOException
		 *             Will be thrown if reading or writing fails.
		 */
		private void copyStream(OutputStream dest, InputStream source) throws IOException
		{
			BufferedInputStream bin = new BufferedInputStream(source);
			int read;
		    int bufSize = 8192;
		    byte[] buffer = new byte[bufSize];
		    // read data
		    while (true)
		    {
		        if (cancelled) break;
		        read = bin.read(buffer);
		        if (read == -1) break;
		        dest.write(buffer, 0, read);
		     }
			if (!cancelled) dest.flush();
			
			// close streams
		    try { 
		    	dest.close(); 
		    } catch (IOException e) {
				Logger.error(TAG,"IOException: " , e.getMessage());
		    }
		    try { 
		    	bin.close(); 
		    } catch (IOException e) {
				Logger.error(TAG,"IOException: " , e.getMessage());
		    }
		    try { 
		    	source.close(); 
		    } catch (IOException e) {
				Logger.error(TAG,"IOException: " , e.getMessage());
		    }
		}

	}


	public HttpResponse2 get(String url, HeaderMap headers)
	{
		return doRequest(Method.GET, url, headers, null);
	}


	@Override
	public void setConnectTimeout(int connectTimeout)
	{
		this.config.connectTimeout = connectTimeout;
	}


	public void setConvertToApacheHeaders(boolean convertToApacheHeaders)
	{
		this.config.convertToApacheHeaders = convertToApacheHeaders;
	}


	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.config.readTimeout = readTimeout;
	}
}
