/*
 * Sends one HTTP GET, POST or PUT at a time through an Apache DefaultHttpClient, either on the
 * caller's thread or on a new named thread, and keeps the outcome in instance fields for later
 * reads. A sendHttpRequest overload stores the request description in requestSpec, then
 * executeRequest builds the Apache request from it and the pending headers, runs it, reads the
 * body (unzipping gzip), and maps failures to negative status codes. Callers then read
 * getStatusCode, getResponseData, getResponseHeader and getTargetUri, and async calls are told
 * through the HttpCallback and any inherited response handler. A GET that fails with
 * ClientProtocolException gets one more attempt through a URLConnection-based client from
 * app.http2.
 */
package app.http;

import app.util.TextUtil;
import app.util.ConnectConfig;
import app.util.NamedThread;
import app.util.Logger;
import app.http2.HttpClientBase;
import app.http2.AsyncResponseHandler;
import app.http2.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Implements Runnable so that startRequestThread can hand this instance to a NamedThread whose run
 * executes the stored requestSpec; all per-request results live in fields of this one instance.
 */
public class HttpInterface extends HttpClientBase implements Runnable{
    private static String logTag = "OM.OMHttpClient";
    private static String threadName = "OM.OMHttpClient";
    private static String contentTypeHeader = "Content-Type";
    private static String formContentType = "application/x-www-form-urlencoded";
    private static String acceptEncodingHeader = "Accept-Encoding";
    private static String contentEncodingHeader = "Content-Encoding";


    /**
     * Indexed by the request's method number: 0 GET, 1 POST, 2 HEAD, 3 PUT. executeRequest
     * compares against entries 0, 1 and 3 only, so index 2 reaches the GET branch.
     */
    private static String[] httpMethods = {"GET", "POST", "HEAD", "PUT"};

    /**
     * Filled only when followHtmlRedirect is on, with the scheme, host and port of the host the
     * request ended at; reset to empty at the start of each request.
     */
    private String targetUri;
    /**
     * HTTP status of the last response, or -1, -2, -3 or -4 after a failure, as set in
     * executeRequest's finally block; getMappedStatusCode folds redirect codes into 302.
     */
    private int statusCode;
    private String responseData;
    /**
     * The Apache request built by the latest executeRequest; sendViaUrlConnection copies its
     * headers for the fallback GET.
     */
    HttpUriRequest request;

    private SslHelper sslHelper;
    private String exceptionMessage;

    /**
     * Description of the current request; replaced by every sendHttpRequest call and passed back
     * to the callbacks.
     */
    private HttpRequest requestSpec = null;

    DefaultHttpClient httpClient = null;

    private boolean aborted = false;
    /**
     * timedOut and sslError are set in the catch blocks and cleared in the finally block once
     * turned into a status code, so they do not carry over into the next request.
     */
    private boolean timedOut = false;
    private boolean sslError = false;
    private String contentType = formContentType;
    /**
     * Pending extra headers: each request copies them onto the Apache request and removes them, so
     * a header set with setHeader applies to the next request only, while contentType persists.
     */
    private Map<String, String> requestHeaders = new HashMap<String,String>();
    private String acceptEncoding = null;
    private boolean logCookiesEnabled = false;
    private boolean logUrl = true;
    private boolean logPostData = false;
    private boolean logResponseData = true;
    private boolean followHtmlRedirect = false;
    private boolean printStackTraceEnabled = true;
    /**
     * Passed to SslHelper in configureClient; logs the TLS protocol of each completed handshake,
     * showing a placeholder instead of the URL when logUrl is off. Exceptions are caught and
     * logged so they do not escape the handshake callback.
     */
    private HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            try {
                if (null != event) {
                    SSLSession session = event.getSession();
                    String uri = "##hidden##";

                    if (logUrl)
                        uri = requestSpec.getRequestUrl();
                    if (null != session) {
                        String sslProtocol = session.getProtocol();

                        Logger.info(logTag,
                                String.format("Tls protocol version used for url => %s =  %s", uri, sslProtocol));

                    }
                }
            } catch(Exception ex){
                Logger.error(logTag, "Exception ocurred: " + ex.getMessage());
            }
        }
    };
    private HttpCallback callback;
    private String userAgent;
    private String[] allowedHosts;


    /**
     * Fields must be assigned before configureClient, since it reads userAgent for the client
     * parameters and allowedHosts for the SSL setup.
     */
    public HttpInterface(HttpCallback callback, String useragent) {

        this.callback = callback;
        userAgent = useragent;
        allowedHosts = null;

        configureClient();
    }

    public HttpInterface(HttpCallback callback, String useragent, boolean followRedirect) {

        this.callback = callback;
        userAgent = useragent;
        allowedHosts = null;

        configureClient();
    }

    /**
     * allowedhosts is handed to SslHelper.httpClientAllowAllSSL during configureClient; the other
     * constructors pass null.
     */
    public HttpInterface(HttpCallback callback, String useragent, String[] allowedhosts) {

        this.callback = callback;
        userAgent = useragent;
        allowedHosts = allowedhosts;

        configureClient();
    }

    /**
     * Fallback GET used after a ClientProtocolException: builds a HeaderMap with a user-agent of
     * ConnectConfig.appName followed by every header already on request, and sends it through the
     * URLConnection client with Apache-style headers turned on so the response headers can replace
     * headers. Any exception is logged and becomes null, which executeRequest treats as a request
     * that still failed.
     */
    private app.http2.HttpResponse2 sendViaUrlConnection(String requestUrl)
    {
        try {
            app.http2.HttpClientFactory clientFactory = new app.http2.HttpClientFactory();

            app.http2.AsyncHttpClient client = clientFactory.getURLConnectionInstance();

            Header[] headers = request.getAllHeaders();
            app.http2.HeaderMap headerMap = new app.http2.HeaderMap();

            headerMap.addHeader("user-agent", ConnectConfig.appName);

            if(headers != null) {
                for (Header header : headers) {
                    headerMap.addHeader(header.getName(), header.getValue());

                }
            }

            client.setConvertToApacheHeaders(true);
            return client.get(requestUrl, headerMap);
        }
        catch(Exception ex)
        {
            Logger.error(logTag, ex.getMessage());
            if(ex.getCause() != null)
                Logger.error(logTag, ex.getCause());

            return null;
        }
    }

    /**
     * Builds the DefaultHttpClient used by every request of this instance; it runs once, from the
     * constructor.
     */
    private void configureClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        HttpProtocolParams.setVersion(httpParams, org.apache.http.HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // With no Expect: 100-continue handshake, POST and PUT bodies go out with the headers
        // instead of waiting for an interim response.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);

        httpClient = new DefaultHttpClient(httpParams);

        // turn off connection reuse
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        // The SSL setup receives the client, the allowed host list and the handshake listener, so
        // it must run after httpClient is created.
        this.sslHelper = new SslHelper();
        this.sslHelper.httpClientAllowAllSSL(httpClient, allowedHosts, handshakeListener);

        // executionCount counts attempts, so the limit of 3 allows the first attempt plus at most
        // two retries. A dropped response (NoHttpResponseException) is retried for any method, a
        // failed TLS handshake never, and other I/O errors only for requests without a body
        // entity, which here means GET but not POST or PUT.
        HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

            public boolean retryRequest(IOException exception, int executionCount,
                                        HttpContext context) {
                if (executionCount >= 3) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // Retry if the server dropped connection on us
                    return true;
                }
                else if (exception instanceof SSLHandshakeException) {
                    // Do not retry on SSL handshake exception
                    Logger.error(logTag, exception.getMessage());
                    return false;
                }
                org.apache.http.HttpRequest request = (org.apache.http.HttpRequest) context.getAttribute(
                        ExecutionContext.HTTP_REQUEST);
                boolean idempotent = (!(request instanceof HttpEntityEnclosingRequest));
                if (idempotent) {
                    // Retry if the request is considered idempotent
                    return true;
                }
                return false;
            }

        };
        httpClient.setHttpRequestRetryHandler(myRetryHandler);
    }


    /**
     * Reads Content-Encoding from headers, which must already hold the current response's headers;
     * "gzip" matches in any letter case.
     */
    private boolean isGzipResponse() {
        String enc = getResponseHeader(contentEncodingHeader);
        return enc != null && enc.equalsIgnoreCase("gzip");
    }

    private void logCookies() {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                Logger.info(logTag, "cookie: " + cookie.toString());
            }
        }
    }

    /**
     * With stack traces turned on the trace goes into the error line; otherwise the error line
     * holds only the message and the trace is logged at verbose level.
     */
    private void logException(Exception e) {
        Logger.error(logTag, "SendRequest: " + e.getMessage() + (printStackTraceEnabled ? "\n" + Logger.getStackTraceString(e) : ""));
        if (!printStackTraceEnabled) {
            Logger.verbose(logTag, Logger.getStackTraceString(e));
        }
    }

    /**
     * Runs the request in requestSpec: resets the result fields, parses the URL, builds a POST,
     * PUT or GET, executes it on httpClient, stores status, headers and body, and in the finally
     * block maps failures to status codes and notifies the callbacks of async requests. A method
     * index outside 0 to 3 throws at the array lookup before the try block, so neither the status
     * mapping nor the callbacks run.
     */
    private void executeRequest() {

        HttpHost httpHost = null;
        HttpEntity resEntity = null;
        String urlString = null;
        URI url = null;
        Logger.info(logTag, String.format("sendRequest started after %d ms", (System.currentTimeMillis() - requestSpec.getTS())));
        aborted = false;

        String httpMethod = httpMethods[requestSpec.getRequestMethod()];

        exceptionMessage = "";
        targetUri = "";
        responseData = null;

        // set when the request failed; decides the error status code below
        boolean failed = false;
        try {
            urlString = requestSpec.getRequestUrl().trim();
            // A URL that java.net.URI rejects is passed once through UrlEncoder and parsed again;
            // if that also fails, the outer catch records the URISyntaxException and the status
            // becomes -1.
            try {
                if (logUrl)
                    Logger.info(logTag, "requestUrl:" + urlString);


                url = new URI(urlString);
            } catch (URISyntaxException e) {
                Logger.info(logTag, "requestUrl:" + e.getMessage());
                urlString = new UrlEncoder().encodeUrl(urlString);
                Logger.info(logTag, "encoded requestUrl:" + urlString);
                url = new URI(urlString);
            }


            if (httpMethods[1].equals(httpMethod)) {
                HttpPost hp = new HttpPost(url);

                // Content-Type is set before the custom headers, so a "Content-Type" entry added
                // with setHeader replaces it, because setHeader on the request overwrites a header
                // of the same name.
                hp.setHeader(contentTypeHeader, contentType);

                for (Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> kv = it.next();
                    hp.setHeader(kv.getKey(), kv.getValue());
                    it.remove();
                }

                String pd = requestSpec.getPostData();
                if (pd != null) {
                    hp.setEntity(new ByteArrayEntity(pd.getBytes()));

                    if (logPostData)
                        Logger.debug(logTag, "POST data: " + pd);
                }
                request = hp;
            } else if (httpMethods[3].equals(httpMethod)) {
                HttpPut hp = new HttpPut(url);
                hp.setHeader(contentTypeHeader, contentType);
                for (Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> kv = it.next();
                    hp.setHeader(kv.getKey(), kv.getValue());
                    it.remove();
                }
                // A regular file takes precedence over post data; FileEntity sends its bytes with
                // contentType as the entity's content type.
                File f = requestSpec.getFile();
                if (f != null && f.isFile()) {
                    hp.setEntity(new FileEntity(f, contentType));

                    if (logPostData)
                        Logger.debug(logTag, "File uploading using PUT. filename is " + f.getAbsolutePath());
                } else {
                    String pd = requestSpec.getPostData();
                    if (pd != null) {
                        hp.setEntity(new ByteArrayEntity(pd.getBytes()));

                        if (logPostData)
                            Logger.debug(logTag, "PUT data: " + pd);
                    }
                }

                request = hp;
            } else {
                // Reached for method index 0 and 2; only this branch can add Accept-Encoding, and
                // only when acceptEncoding is exactly "gzip".
                HttpGet hp = new HttpGet(url);
                hp.setHeader(contentTypeHeader, contentType);
                for (Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> kv = it.next();
                    hp.setHeader(kv.getKey(), kv.getValue());
                    it.remove();
                }


                if (acceptEncoding != null && acceptEncoding.equals("gzip"))
                    hp.setHeader(acceptEncodingHeader, acceptEncoding);
                request = hp;
            }


            // getPort returns -1 when the URL has no explicit port, which HttpHost treats as the
            // scheme's default port.
            httpHost = new HttpHost(url.getHost(), url.getPort(), url.getScheme());

            if (logUrl)
                Logger.info(logTag, "sendRequest" + " user-agent:" + httpClient.getParams().getParameter("http.useragent") + " " + request.getMethod() + " " + url);

            if (logCookiesEnabled)
                logCookies();

            // Redirects, connect timeout and read timeout come from fields inherited from
            // HttpClientBase and are set on this request's own params; the sendHttpRequest
            // overloads with a timeout convert seconds to milliseconds before this point.
            HttpClientParams.setRedirecting(request.getParams(), followHttpRedirects);
            HttpConnectionParams.setConnectionTimeout(request.getParams(), connectTimeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), readTimeout);

            HttpResponse response = null;
            if (followHtmlRedirect) {
                Logger.info(logTag, "FollowHtmlRedirect is", followHtmlRedirect);

                // A fresh context lets the final target host be read back after httpClient follows
                // redirects; targetUri keeps it only when non-empty.
                HttpContext localcontext = new BasicHttpContext();
                response = httpClient.execute(httpHost, request, localcontext);

                String remoteUri = ((HttpHost) localcontext.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).toURI();
                if (!TextUtil.isNullOrEmpty(remoteUri))
                    targetUri = remoteUri;
            } else {
                response = httpClient.execute(httpHost, request);
            }

            if (response != null) {
                headers = response.getAllHeaders();
                statusCode = response.getStatusLine().getStatusCode();
                resEntity = response.getEntity();
            }else{
                Logger.error("Response is null");
            }


            // For 404 the body is not read, so responseData stays null; any other status is read
            // as UTF-8 text, or through GZIPInputStream when Content-Encoding is gzip.
            if (statusCode != 404) {
                String responseString;
                if (isGzipResponse()) {
                    InputStream is = resEntity.getContent();
                    GZIPInputStream gis = new GZIPInputStream(is);
                    responseString = HttpUtil.convertStreamToString(gis);
                } else {
                    responseString = EntityUtils.toString(resEntity, "UTF-8");
                }
                responseData = responseString;

                if (resEntity != null) {
                    resEntity.consumeContent();
                }
            }

        } catch (URISyntaxException e) {
            exceptionMessage = e.getMessage();
            failed = true;
            Logger.error(logTag, "URISyntaxException in SendRequest: " + e.getMessage());
        } catch (ClientProtocolException e) {
            exceptionMessage = e.getMessage();
            failed = true;
            Logger.error(logTag, "ClientProtocolException in SendRequest: " + e.getMessage());
            if (e.getCause() != null)
                Logger.error(logTag, "ClientProtocolException in SendRequest: " + e.getCause().getMessage());

            // Only a GET gets the URLConnection fallback; on success failed is cleared, so the
            // finally block keeps the fallback's status code and the callbacks see its body and
            // headers.
            if(httpMethods[0].equals(httpMethod))//GET only
            {
                Logger.info(logTag, "Trying alternate connection using URLConnection");
                app.http2.HttpResponse2 response = sendViaUrlConnection(urlString);
                if(response == null) {
                    Logger.info(logTag, "Tried alternate connection using URLConnection, received null response");
                }
                else{
                    Logger.info(logTag,"Received response using URLConnection");
                    failed = false;
                    responseData = response.getResponseBody();
                    statusCode = response.getResponseCode();
                    headers = (Header[]) response.getApacheHeaders();
                }
            }
            else
            {
                Logger.error(logTag, "Yet, No alternate API for HTTP post available");
            }
        } catch (SSLException e) {
            sslError = true;
            failed = true;
            logException(e);
        } catch (IOException e) {
            exceptionMessage = e.getMessage();
            failed = true;
            // An exception whose message is "Read timed out" or "connect timed out" sets timedOut,
            // giving status -3; other I/O failures give -1.
            if(null !=e.getMessage() && e.getMessage().contains("timed out") )
            {
                timedOut = true;
            }
            logException(e);
        } catch (Exception e) {
            exceptionMessage = e.getMessage();
            failed = true;
            logException(e);
        } finally {
            // a body left unread (a 404, or a read that failed) would keep the connection allocated
            EntityUtils.consumeQuietly(resEntity);
            // -2 aborted, -3 timed out, -4 SSL failure, -1 other network error
            if (aborted) {
                aborted = false;
                statusCode = -2;
                Logger.error(logTag, "Http request aborted ");
            }
            else if (failed) {
                Logger.error(logTag, "Encountered exception");
                if (timedOut) {
                    timedOut = false;
                    statusCode = -3;

                } else if (sslError) {
                    sslError = false;
                    statusCode = -4;
                } else {
                    statusCode = -1;
                }
            }
            // Callbacks run only for async requests that were not aborted; a sync caller reads the
            // results itself after executeRequest returns. HttpCallback gets requestSpec, and the
            // inherited handler is reached through onResponsehandler.
            if(statusCode != -2 && requestSpec.getSync() == false)
            {
                if(callback != null)
                    callback.httpInterfaceCallback(requestSpec);
                if(handler != null)
                    super.onResponsehandler(requestSpec);
            }
        }
        String msgEnd = String.format("sendRequest end after %d ms", (System.currentTimeMillis() - requestSpec.getTS()));
        if (logUrl)
            msgEnd += " url=" + url;
        Logger.info(logTag, msgEnd);
    }


    /**
     * Each async request gets a new NamedThread running run, and thus executeRequest, on this
     * instance.
     */
    private void startRequestThread() {
        NamedThread thread = new NamedThread(this, threadName);
        thread.start();
    }

    public void clearCookies() {
        httpClient.getCookieStore().clear();
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Collapses every redirect status into 302: 307 returns 302, while 200 or a failure code such
     * as -3 is returned unchanged.
     */
    public int getMappedStatusCode() {
        switch (statusCode) {
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return 302;
            default:
                return statusCode;
        }
    }

    /**
     * Logs the whole body at info level unless setLogResponseData(false) was called; the value is
     * null after a 404 or a failure with no fallback.
     */
    public String getResponseData() {
        if (logResponseData)
            Logger.info(logTag, "got Http Response Data: " + responseData);
        return responseData;
    }

    /**
     * Case-insensitive match over the current response headers; when a name repeats, the loop
     * keeps the last value, so two Set-Cookie headers yield the second. Returns null without
     * logging when headers is null.
     */
    public String getResponseHeader(String headerName) {
        String retValue = null;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header h = headers[i];
                if (h.getName().compareToIgnoreCase(headerName) == 0)
                    retValue = h.getValue();
            }
            Logger.info(logTag, "got Header" + " " + "name:" + headerName + "value:" + retValue + " end");
        }
        return retValue;
    }

    public int getStatusCode() {
        Logger.info(logTag, "got Http Response Code: " + String.valueOf(statusCode));
        return statusCode;
    }


    public String getTargetUri() {
        return targetUri;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFollowHtmlRedirect() {
        return followHtmlRedirect;
    }

    public void printStackTrace(boolean print) {
        printStackTraceEnabled = print;
    }

    @Override
    public void run() {
        executeRequest();
    }

    /**
     * Always starts a thread, even when the request was built with sync true; in that case
     * executeRequest runs on the new thread but skips the callbacks.
     */
    public void sendHttpRequest(HttpRequest httpRequest) {
        this.requestSpec = httpRequest;
        this.startRequestThread();
    }

    public void sendHttpRequest(String url, int method, String data) {
        sendHttpRequest(url, method, data, 0);
    }

    /**
     * Builds an async request (sync false) and runs it on a new thread; the three-argument
     * overload passes request id 0.
     */
    public void sendHttpRequest(String url, int method, String data, int requestId) {
        Logger.info(logTag, "HttpInterface::sendHttpInterface starting the thread...");
        this.requestSpec = new HttpRequest(1, url, method, data, requestId, false);

        this.startRequestThread();
    }

    /**
     * The handler is stored through the inherited setHandler before the request starts, so
     * executeRequest's finally block can pass the result to it.
     */
    public void sendHttpRequest(String url, int method, String data, AsyncResponseHandler handler) {
        setHandler(handler);
        sendHttpRequest(url, method, data, 0);
    }

    public void sendHttpRequest(String url, int method, String data, AsyncResponseHandler handler, boolean sync, int timeout /* seconds */) {
        setHandler(handler);
        sendHttpRequest(url, method, data, sync, timeout);
    }

    /**
     * timeout is in seconds and sets only the connect timeout, so 30 becomes 30000 ms and the read
     * timeout keeps its inherited value. With sync true the request runs on the calling thread and
     * results are ready when this returns; otherwise they arrive through the callbacks. Returns
     * true after either path.
     */
    public boolean sendHttpRequest(String url, int method, File file, boolean sync, int timeout /* seconds */) {
        setConnectTimeout(timeout * 1000);
        this.requestSpec = new HttpRequest(
                1,
                url,
                method,
                file,
                0,
                sync);

        if (sync) {
            this.executeRequest();
        } else {
            this.startRequestThread();
        }

        return true;
    }

    /**
     * Same flow as the File overload, with data as the body for POST or PUT.
     */
    public boolean sendHttpRequest(String url, int method, String data, boolean sync, int timeout /* seconds */) {
        setConnectTimeout(timeout * 1000);
        this.requestSpec = new HttpRequest(
                1,
                url,
                method,
                data,
                0,
                sync);

        if (sync) {
            this.executeRequest();
        } else {
            this.startRequestThread();
        }

        return true;
    }


    /**
     * Turns on the context-based execution in executeRequest that records the final host in
     * targetUri.
     */
    public void setAllowHtmlRedirect(boolean follow) {
        followHtmlRedirect = follow;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    /**
     * Stored until the next request, which sends it once and removes it.
     */
    public void setHeader(String header, String value) {
        requestHeaders.put(header, value);
    }

    public void setLogPostData(boolean log) {
        logPostData = log;
    }

    public void setLogResponseData(boolean log) {
        logResponseData = log;
    }

    public void setLogUrl(boolean log) {
        logUrl = log;
    }
}
