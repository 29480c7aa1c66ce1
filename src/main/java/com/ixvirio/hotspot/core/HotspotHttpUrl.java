/*
 * Performs one HTTP GET or POST per call and returns a four-slot string array: status code, body
 * text, final URL and the last Location header. httpTransaction resets per-call state, then under
 * a lock hands off to httpGet or httpPost, which open the request through openHttpConnection and
 * turn the stream into the array with readStream or failedStream. openHttpConnection opens and
 * configures the connection, sends it through connect, and follows redirects itself by calling
 * itself with the resolved Location. Connection, status code, redirect target and redirect count
 * are instance fields shared by these methods, so one instance serves one transaction at a time.
 */
package com.ixvirio.hotspot.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import android.util.Log;

/**
 * HTTP client that can replace the certificate check per connection and keeps extra headers for
 * alive checks between calls.
 */
@SuppressWarnings("deprecation")
public class HotspotHttpUrl implements IHotspotHttp, Closeable {

	final static String TAG = "HotspotHttpUrl";
	/**
	 * Redirects are followed while the count is at most 10; the count starts at 0, so up to 11
	 * redirects are followed, and the next redirect response gives a null stream.
	 */
	final private static int REDIRECT_MAX_COUNT = 10;

	/**
	 * Trust manager used when the caller asks to ignore certificate errors.
	 */
	private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		// Logs each certificate in the chain and then the given fingerprint string, each line
		// prefixed with msg.
		private void displayCert(final String msg, final X509Certificate[] cert, final String fp) {
			for (final X509Certificate element : cert) {
				Hotspot.hotspotLog(TAG, msg + element.toString());
			}
			Hotspot.hotspotLog(TAG, msg + fp);
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
			Hotspot.hotspotLog(TAG, "checkClientTrusted: accepting all (ignore SSL errors mode)");
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
			// Returns without throwing, so every server chain is accepted by connections that use
			// this manager.
			Hotspot.hotspotLog(TAG, "checkServerTrusted: accepting all (ignore SSL errors mode)");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	} };

	/**
	 * Header/value pairs added to GET requests only when the caller's headers include a non-empty
	 * X-DS-ALIVE; they persist across transactions until clearAliveCheckHeaders.
	 */
	private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();

	/**
	 * Reset at the start of each transaction and replaced only when getResponseCode returns, so
	 * 999 in slot 0 means no status line was read.
	 */
	private final int default_http_response = 999;
	private static SSLSocketFactory sDefaultSocketFactory;
	private HttpURLConnection mConnection = null;
	private int mResCode = default_http_response;
	private String mRedirectLocation = null;
	private String mUrl = null;
	private int mRedirectCount = 0;

	/**
	 * Lock that serializes get and post on this instance, because they share mConnection,
	 * mResCode, mRedirectLocation and mRedirectCount.
	 */
	protected final Object mOneTransactionAtATime = new Object();

	public HotspotHttpUrl() {
		super();

		// The static cache is filled once per process by the first instance, before any
		// per-connection factory is installed; verifyCertificates restores it later.
		if (sDefaultSocketFactory == null) {
			sDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			Hotspot.hotspotLog(TAG, "Caching default socket factory object: " + sDefaultSocketFactory);
		}
	}

	private String getResponseText(final InputStream is) {
		try {
			return httpGetResponseText(is);
		}
		catch (final Throwable e) {
		}
		return "";
	}

	/**
	 * Prefers the URL of the current connection, which after redirects is the last one opened;
	 * falls back to the requested mUrl when the connection is null or its URL is empty.
	 */
	private String getUrlString() {
		String url = null;

		try {
			url = mConnection.getURL().toString();
		}
		catch (final Throwable e) {
			url = mUrl;
		}

		return url == null || url.length() < 1 ? mUrl : url;
	}

	@Override
	public void addAliveCheckHeader(final String header, final String value) {
		final String[] str = { header, value };
		mAliveCheckHeaders.add(str);
	}

	/**
	 * headers and values are parallel arrays, so values must be at least as long as headers.
	 */
	void addHeaders(final boolean post, final String[] headers, final String[] values) {

		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				mConnection.setRequestProperty(headers[i], values[i]);
			}
		}

		// Set after the caller's headers, so it replaces any User-Agent the caller passed.
		mConnection.setRequestProperty("User-Agent", Hotspot.userAgent());

		final String alive = mConnection.getRequestProperty("X-DS-ALIVE");

		// Alive-check headers are added only to GETs, and only when the caller set X-DS-ALIVE to a
		// non-empty value.
		if (!post && alive != null && alive.length() > 0) {

			if (mAliveCheckHeaders.size() > 0) {
				for (final String[] element : mAliveCheckHeaders) {
					mConnection.setRequestProperty(element[0], element[1]);
				}
			}

			final Map<String, List<String>> props = mConnection.getRequestProperties();
			String sep;
			for (final String key : props.keySet()) {
				sep = ":";
				final StringBuilder sb = new StringBuilder(key);
				for (final String v : props.get(key)) {
					sb.append(sep);
					sep = ",";
					sb.append(v);
				}
			}
		}
	}

	/**
	 * Writes the body as UTF-8; a failure is only logged, so connect still goes on to read a
	 * response code.
	 */
	protected void addPostData(final String postData) {
		OutputStream os = null;
		try {
			os = mConnection.getOutputStream();
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();
		}
		catch (final Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in addPostData: " + e.toString());
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
			}
			catch (final Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addPostData (finally): " + e.toString());
			}
		}
	}

	@Override
	public void clearAliveCheckHeaders() {
		mAliveCheckHeaders.clear();
	}

	@Override
	public void close() {
		disconnect(true);
	}

	protected void connect(final boolean post, final boolean ignoreCertErrors, final String[] headers,
			final String[] values, final String postData) throws IOException {
		// Read timeout 15 s, connect timeout 10 s.
		mConnection.setReadTimeout(15000);
		mConnection.setConnectTimeout(10000);

		// Automatic redirects are turned off so openHttpConnection can follow them itself, count
		// them and keep Location in mRedirectLocation.
		mConnection.setInstanceFollowRedirects(false);

		mConnection.setRequestMethod(post == true ? "POST" : "GET");

		addHeaders(post, headers, values);

		// The socket factory must be chosen before the connection opens, which addPostData may
		// already do through getOutputStream.
		if (mConnection instanceof HttpsURLConnection) {
			if (ignoreCertErrors == true) {
				ignoreAllCertificates();
			} else {
				verifyCertificates();
			}
		}

		mConnection.setDoInput(true);
		// Must come before addPostData, since getOutputStream needs output enabled.
		mConnection.setDoOutput(post);

		if (post) {
			addPostData(postData);
		}

		mConnection.connect();

		mResCode = mConnection.getResponseCode();
	}

	/**
	 * Only disconnects when really is true, so callers can keep the connection open by passing
	 * false.
	 */
	protected void disconnect(final boolean really) {
		if (really && mConnection != null) {
			mConnection.disconnect();
		}
	}

	/**
	 * Same layout as readStream with an empty body; slot 3 stays null when no Location header was
	 * seen.
	 */
	protected String[] failedStream() {
		final String[] str = new String[4];

		str[0] = Integer.toString(mResCode);
		str[1] = "";
		str[2] = getUrlString();

		if (mRedirectLocation != null) {
			str[3] = mRedirectLocation;
		}

		return str;
	}

	protected String[] httpGet(final String location, final boolean checkRedirect, final boolean disconnect,
			final boolean ignoreCertErrors, final String[] headers, final String[] values) {
		InputStream is = null;

		try {

			is = openHttpConnection(location, false, checkRedirect, ignoreCertErrors, headers, values, null);
			// A null stream covers non-200 codes, redirects stopped by the limit or a missing
			// Location, and failures caught inside openHttpConnection.
			if (is != null) {
				return readStream(is);
			}
			Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
			return failedStream();

		}
		catch (final Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in httpGet: " + e.toString());
			return failedStream();
		}
		finally {
			try {
				// Runs on every exit path, after the result array is already built.
				disconnect(disconnect);

				if (is != null) {
					is.close();
				}
			}
			catch (final IOException e) {
				Hotspot.hotspotLog(TAG, "Exception in httpGet (finally): " + e.toString());
			}
		}
	}

	protected String httpGetResponseText(final InputStream is) {

		try {
			// Uses the platform default charset; lines are rejoined with '\n', so CRLF becomes LF
			// and a non-empty body always ends in a newline.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			final StringBuilder sb = new StringBuilder();
			String line = null;

			try {

				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}

			}
			catch (final Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in httpGetResponseText (inner): " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
				// On a read failure the error text is returned in place of the body rather than
				// thrown.
				return "Exception #1 " + e.toString();
			}

			return sb.toString();
		}
		catch (final Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in httpGetResponseText (outer): " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG, e);
			return "httpGetResponseText failed: " + e.toString();
		}
	}

	protected String[] httpPost(final String location, final boolean checkRedirect, final boolean disconnect,
			final boolean ignoreCertErrors, final String[] headers, final String[] values, final String postData) {
		InputStream is = null;

		try {
			is = openHttpConnection(location, true, checkRedirect, ignoreCertErrors, headers, values, postData);
			if (is != null) {
				return readStream(is);
			}
			Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
			return failedStream();

		}
		catch (final Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in httpPost: " + e.toString());
			return failedStream();
		}
		finally {
			try {
				disconnect(disconnect);

				if (is != null) {
					is.close();
				}
			}
			catch (final IOException e) {
			}
		}
	}

	/**
	 * Performs a GET, or a POST when post data is given.
	 * 
	 * @param url
	 *            the location url string
	 * @param followRedirect
	 *            boolean to follow redirects
	 * @param disconnect
	 *            boolean to disconnect connection or not
	 * @param ignoreCertErrors
	 *            boolean to ignore certification errors or not
	 * @param headers
	 *            array of headers to add to connection
	 * @param values
	 *            array of values to associate with headers
	 * @param postValues
	 *            data to be posted
	 * @return a String array containing response code, text etc. Details see
	 *         {@link #readStream readStream} function
	 */
	@Override
	public String[] httpTransaction(final String url, final boolean followRedirect, final boolean disconnect,
			final boolean ignoreCertErrors, final String[] headers, final String[] values, final String postValues) {

		// The code is reset to the 999 sentinel and the redirect count to zero so nothing from the
		// previous transaction leaks into this one.
		mUrl = url;
		mRedirectCount = 0;
		mResCode = default_http_response;

		synchronized (mOneTransactionAtATime) {
			// A null postValues selects GET; any other value, even an empty string, selects POST.
			if (postValues == null) {
				return httpGet(url, followRedirect, disconnect, ignoreCertErrors, headers, values);
			}
			return httpPost( //
					url, //
					followRedirect, //
					disconnect, //
					ignoreCertErrors, //
					headers, //
					values, //
					postValues //
					);
		}
	}

	/**
	 * Installs a TLS context built on trustAllCerts on this connection only; on any failure it
	 * logs and the connection keeps its current factory.
	 */
	protected void ignoreAllCertificates() {

		String err = "No Such Algorithm Exception in ignoreAllCertificates";
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());

			if (mConnection instanceof HttpsURLConnection) {
				((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
			}

			return;
		}
		catch (final KeyManagementException e) {
			err = "Key Management Exception in ignoreAllCertificates";
		}
		catch (final NoSuchAlgorithmException e) {
		}
		catch (final Exception e) {
			err = "Exception in ignoreAllCertificates: " + e.toString();
		}

		Hotspot.hotspotLog(TAG, err);
	}

	protected boolean openConnection(final String url) {
		if (url == null || url.length() < 7) {
			return false;
		}
		try {

			try {
				mConnection = (HttpURLConnection) new URL(url).openConnection();
			}
			catch (final IOException e) {
				Hotspot.hotspotLog(TAG, "I/O Exception opening connection to " + url);

				try {
					// A MalformedURLException is an IOException, so an unparsable URL gets one
					// retry after sanitize.
					mConnection = (HttpURLConnection) new URL(sanitize(url)).openConnection();
				}
				catch (final IOException e1) {
					Hotspot.hotspotLog(TAG, "I/O Exception opening connection to sanitized URL: " + sanitize(url));
					return false;
				}
			}

			mConnection.setAllowUserInteraction(false);

			return true;
		}
		catch (final Exception e) {
			// Reached for example when the URL's scheme does not open an HttpURLConnection and the
			// cast fails.
			Hotspot.hotspotLog(TAG, "Exception in openConnection for " + url + " => " + e.toString());
		}

		return false;
	}

	protected InputStream openHttpConnection( //
			final String url, //
			final boolean post, //
			final boolean checkRedirect, //
			final boolean ignoreCertErrors, //
			final String[] headers, //
			final String[] values, //
			final String postData) //
	{
		InputStream is = null;

		try {

			if (!openConnection(url)) {
				return null;
			}

			connect(post, ignoreCertErrors, headers, values, postData);

			// Read for every status, so slot 3 of the result carries the Location even when the
			// redirect is not followed.
			mRedirectLocation = mConnection.getHeaderField("Location");

			switch (mResCode) {

			case HttpURLConnection.HTTP_OK:
				is = mConnection.getInputStream();
				break;

			/** Follow redirects on the following response codes only */
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_SEE_OTHER:
			// 307 has no named constant in HttpURLConnection, so it is written as a number.
			case 307:
				// With redirect checking off, the redirect response body itself is returned.
				if (!checkRedirect) {
					is = mConnection.getInputStream();
					break;
				}

				if (mRedirectLocation == null || mRedirectCount > REDIRECT_MAX_COUNT) {
					return is;
				}

				Hotspot.hotspotLog(TAG, Log.DEBUG, "Redirecting to " + mRedirectLocation + " count " + mRedirectCount);

				mRedirectCount++;

				// The Location is resolved against the current URL, so relative paths work; every
				// follow-up request is a GET with no body and redirect checking on.
				return openHttpConnection(new URL(mConnection.getURL(), mRedirectLocation).toString(), false, true,
						ignoreCertErrors, headers, values, null);
			default:
				// Other codes leave the stream null, so the caller returns failedStream with this
				// code and an empty body.
				Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get input stream - mResCode:" + mResCode);
				break;
			}

		}
		catch (final Throwable e) {
			Hotspot.hotspotLog(TAG, "Throwable in openHttpConnection: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG, e);
		}

		return is;
	}

	/**
	 * Slots: 0 status code, 1 body text, 2 final URL from getUrlString, 3 Location header or null.
	 */
	protected String[] readStream(final InputStream is) {
		final String[] str = new String[4];

		str[0] = Integer.toString(mResCode);
		str[1] = getResponseText(is);
		str[2] = getUrlString();

		if (mRedirectLocation != null) {
			str[3] = mRedirectLocation;
		}

		return str;
	}

	/**
	 * Example: "a b#%zz" becomes "a%20b%23%25zz", and "%2g" becomes "%252g" through the last rule,
	 * while a valid escape such as "%20" is kept.
	 */
	protected String sanitize(final String url) {
		/*
		 * Escapes spaces and '#', turns backslashes into slashes and escapes
		 * '%' signs that do not start a valid percent-encoding.
		 */
		final String sanitized = url
				.replace(" ", "%20")
				.replace("\\", "/")
				.replace("#", "%23")
				.replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1")
				.replaceAll("%[^0-9A-Fa-f]", "%25")
				.replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");

		Hotspot.hotspotLog(TAG, "Sanitized URL: " + sanitized);

		return sanitized;
	}

	/**
	 * Changes the process-wide default factory to the one cached in the constructor, not this
	 * connection's factory.
	 */
	protected void verifyCertificates() {
		if (sDefaultSocketFactory != null) {
			Hotspot.hotspotLog(TAG, "Switching to default SSL socket factory");
			HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultSocketFactory);
		} else {
			Hotspot.hotspotLog(TAG, "Default SSL socket factory is NULL");
		}
	}
}
