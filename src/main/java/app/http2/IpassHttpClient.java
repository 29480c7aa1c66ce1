/*
 * Wraps OkHttp to send GET and POST requests, either blocking and returning an HttpResponse2, or
 * queued and handing the HttpResponse2 to a ResponseCallback. Settings come from
 * IpassHttpClientBuilder and go into one OkHttp client builder made in the constructor. Every
 * request builds a fresh OkHttpClient from it, optionally evicts pooled connections, and then runs
 * the call. Each public method first runs prepareRequest, which sets the URL, numeric tag and
 * headers and turns an IllegalArgumentException into an error response instead of a call.
 * buildResponse then converts the OkHttp result, reading the id back from the tag.
 */
package app.http2;

import app.util.Logger;
import app.util.TextUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the most recent listener; each async call keeps the listener it was started with.
 */
public class IpassHttpClient {
  /**
   * Set by each async call before its request is prepared. prepareRequest also sends validation
   * errors here, so a sync call with a bad URL notifies whichever listener the last async call
   * stored.
   */
  private ResponseCallback listener;
  private final OkHttpClient.Builder clientBuilder;
  /**
   * Replaced by a newly built client on every request and kept so evictIdleConnections can reach
   * its pool.
   */
  private OkHttpClient client;
  private final boolean logRequest;
  private final boolean logResponse;
  /**
   * When true, all idle pooled connections are dropped before each request is sent.
   */
  private final boolean closeConnectionPool;
  
  private IpassHttpClient(SocketFactory sf, boolean redirect, String[] protocols, boolean verifyChain, int connectionTimeout, int readTimeout, boolean aLogRequest, boolean aLogResponse, boolean aCloseConnectionPool) {
    this.logRequest = aLogRequest;
    this.logResponse = aLogResponse;
    this.closeConnectionPool = aCloseConnectionPool;
    // verifyChain picks between the default builder and createTrustAllBuilder, which also checks
    // the chain and host name but is the only one given the TLS protocols.
    this.clientBuilder = verifyChain ? OkHttpUtil.getInstance().createClientBuilder(sf) : OkHttpUtil.getInstance().createTrustAllBuilder(null, sf, protocols);
    // Timeouts are in seconds, so the builder default of 20 means 20 seconds to connect and 20
    // seconds for each read.
    this.clientBuilder.connectTimeout(connectionTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS).followRedirects(redirect);
  }

  
  /**
   * Keeps only the exception's message in a new Throwable, so its type, cause and stack are lost.
   * The request id stays at the constructor default of 0.
   */
  private HttpResponse2 createErrorResponse(String url, Exception ex) {
    HttpResponse2 response = new HttpResponse2(url);
    response.setThrowable(new Throwable(ex.getMessage()));
    return response;
  }


  
  /**
   * response is null when the call failed before any reply (onFailure, or an IOException from
   * execute). The code then stays at -1 and headers and body stay null, while ex is set so
   * isSuccess is false. When a reply exists, headers.toMultimap groups repeated header names into
   * lists.
   */
  private HttpResponse2 buildResponse(String url, Call call, Response response, Exception ex) {
    HttpResponse2 httpResponse = new HttpResponse2(url);
    httpResponse.setRequestId(getRequestTag(call)); 
    if (response != null) {
      httpResponse.setResponseCode(response.code());
      Headers headers = response.headers();
      if (headers != null)
        httpResponse.setHeaderFields(headers.toMultimap()); 
      // Reading the body consumes and closes it, so this Response's body can be read only once.
      httpResponse.setResponseBody(readBodyString(response));
    } 
    if (ex != null)
      httpResponse.setThrowable(new Throwable(ex.getMessage())); 
    logResponse(httpResponse);
    return httpResponse;
  }


  
  /**
   * Fills builder in place; the returned PreparedRequest carries only the validity flag and, on
   * failure, the error response. OkHttp's builder throws IllegalArgumentException for a URL it
   * cannot parse and for header names or values it rejects, and either one stops the request here.
   */
  private PreparedRequest prepareRequest(int requestId, String url, String userAgent, HeaderMap headers, Request.Builder builder) {
    HttpResponse2 errorResponse = null;
    boolean valid = true;
    try {
      builder.url(url);
      // -1 means no id: no tag is set, and getRequestTag later reads -1 back.
      if (requestId != -1)
        builder.tag(Integer.valueOf(requestId)); 
      Headers.Builder headersBuilder = new Headers.Builder();
      if (!TextUtil.isNullOrEmpty(userAgent))
        headersBuilder.add("User-Agent", userAgent); 
      if (headers != null) {
        Map<String, List<String>> headerMap = headers.getHeaders();
        Set<Map.Entry<String, List<String>>> entrySet = headerMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
          List<String> list = entry.getValue();
          // Each value becomes its own header line: Accept with [a, b] adds two Accept headers
          // rather than one joined value.
          for (String element : list)
            headersBuilder.add(entry.getKey(), element); 
        } 
      } 
      builder.headers(headersBuilder.build());
    } catch (IllegalArgumentException ex) {
      errorResponse = createErrorResponse(url, ex);
      // The listener is told about the failure here. Async callers then return without running the
      // call, while sync callers return this same error response.
      if (this.listener != null)
        this.listener.onResponse(errorResponse); 
      Logger.error("SMC.iPassHttpClient", ex.getMessage());
      valid = false;
    } 
    return new PreparedRequest(builder, errorResponse, valid);
  }


  
  /**
   * Runs the request on OkHttp's dispatcher threads, and the result reaches the listener through
   * EnqueueCallback.
   */
  private void executeAsync(Request request) {
    logRequest(request);
    this.client = this.clientBuilder.build();
    if (this.closeConnectionPool)
      evictIdleConnections(); 
    this.client.newCall(request).enqueue(new EnqueueCallback(this));
  }

  
  /**
   * Clients built from the same OkHttp builder share its connection pool, so evictAll closes idle
   * connections left by earlier requests; connections in use are not touched. Failures are logged
   * and swallowed so the request still goes ahead.
   */
  private void evictIdleConnections() {
    try {
      ConnectionPool connectionPool = this.client.connectionPool();
      if (connectionPool != null) {
        Logger.info("SMC.iPassHttpClient", new Object[] { "connection count:", Integer.valueOf(connectionPool.connectionCount()) });
        connectionPool.evictAll();
        Logger.info("SMC.iPassHttpClient", new Object[] { "after evict, connection count:", Integer.valueOf(connectionPool.connectionCount()) });
      } 
    } catch (Exception ex) {
      Logger.error("SMC.iPassHttpClient", "Exception:", ex.getMessage());
    } 
  }


  
  /**
   * Blocks until a reply or an IOException arrives. An IOException is folded into the response by
   * buildResponse rather than thrown, while other exceptions pass up to the catch in getSync or
   * postSync.
   */
  private HttpResponse2 executeSync(Request request) {
    Response response = null;
    Call call = null;
    IOException exception = null;
    this.client = this.clientBuilder.build();
    if (this.closeConnectionPool)
      evictIdleConnections(); 
    try {
      logRequest(request);
      call = this.client.newCall(request);
      response = call.execute();
    } catch (IOException exp) {
      exception = exp;
      Logger.error("SMC.iPassHttpClient", exception.getMessage());
    } 
    
    return buildResponse(request.url().toString(), call, response, exception);
  }


  
  /**
   * Returns the Integer set by prepareRequest, or -1 when the request has no tag or a tag of
   * another type.
   */
  private int getRequestTag(Call call) {
    Object requestTag = call.request().tag();
    if (requestTag != null && requestTag instanceof Integer)
      return ((Integer)requestTag).intValue(); 
    return -1;
  }


  
  /**
   * Returns null when there is no body or reading it fails, and the failure is only logged.
   */
  private String readBodyString(Response response) {
    String responseBody = null;
    ResponseBody body = response.body();
    if (body != null)
      try {
        responseBody = body.string();
      } catch (IOException ex) {
        Logger.error("SMC.iPassHttpClient", ex.getMessage());
      }  
    return responseBody;
  }


  
  private void logRequest(Request request) {
    if (this.logRequest) {
      String requestString = String.format("Request : %s", new Object[] { request.toString() });
      Logger.info("SMC.iPassHttpClient", new Object[] { requestString });
    } 
  }


  
  /**
   * The success or failure line is always logged, but the full response text only when logResponse
   * is set.
   */
  private void logResponse(HttpResponse2 httpResponse) {
    Logger.info("SMC.iPassHttpClient", new Object[] { String.format("%s received response for %s", new Object[] { httpResponse.isSuccess() ? "Successful" : "Failure", httpResponse.getURL() }) });
    if (this.logResponse) {
      String responseString = String.format("Response : %s", new Object[] { httpResponse.toString() });
      Logger.info("SMC.iPassHttpClient", new Object[] { responseString });
    } 
  }


  
  public void getAsync(int requestId, String url, String userAgent, ResponseCallback listener) {
    getAsync(requestId, url, userAgent, (HeaderMap)null, listener);
  }


  
  /**
   * A null listener makes the call a no-op apart from the log line. Exceptions thrown while
   * building or queuing the request are only logged, and the listener is not called for them.
   */
  public void getAsync(int requestId, String url, String userAgent, HeaderMap headers, ResponseCallback listener) {
    if (listener == null) {
      Logger.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
      return;
    } 
    this.listener = listener;
    Request.Builder builder = new Request.Builder();
    PreparedRequest preparedRequest = prepareRequest(requestId, url, userAgent, headers, builder);
    if (preparedRequest.valid) {
      builder.get();
      try {
        executeAsync(builder.build());
      } catch (Exception ex) {
        Logger.error("SMC.iPassHttpClient", ex.getMessage());
      } 
    } 
  }


  
  public void getAsync(String url, String userAgent, ResponseCallback listener) {
    getAsync(url, userAgent, (HeaderMap)null, listener);
  }


  
  /**
   * Sends no request id, so the response reports -1.
   */
  public void getAsync(String url, String userAgent, HeaderMap headers, ResponseCallback listener) {
    getAsync(-1, url, userAgent, headers, listener);
  }


  
  /**
   * Returns the prepare-time error response, the executed response, or an error response built
   * from a thrown exception. Despite its name, errorResponse holds whichever of these applies,
   * successful ones included.
   */
  public HttpResponse2 getSync(int requestId, String url, String userAgent, HeaderMap headers) {
    HttpResponse2 errorResponse = null;
    Request.Builder builder = new Request.Builder();
    PreparedRequest preparedRequest = prepareRequest(requestId, url, userAgent, headers, builder);
    if (preparedRequest.valid) {
      builder.get();
      try {
        errorResponse = executeSync(builder.build());
      } catch (Exception ex) {
        Logger.error("SMC.iPassHttpClient", ex.getMessage());
        errorResponse = createErrorResponse(url, ex);
      } 
    } else {
      
      errorResponse = preparedRequest.response;
    } 
    return errorResponse;
  }


  
  public void postAsync(int requestId, String url, String body, String mediaType, String userAgent, HeaderMap headers, ResponseCallback listener) {
    if (listener == null) {
      Logger.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
      return;
    } 
    this.listener = listener;
    Request.Builder builder = new Request.Builder();
    PreparedRequest preparedRequest = prepareRequest(requestId, url, userAgent, headers, builder);
    if (preparedRequest.valid) {
      // MediaType.parse returns null for a string it cannot read, and the body is then sent with
      // no Content-Type.
      builder.post(RequestBody.create(MediaType.parse(mediaType), body));
      try {
        executeAsync(builder.build());
      } catch (Exception ex) {
        Logger.error("SMC.iPassHttpClient", ex.getMessage());
      } 
    } 
  }


  
  /**
   * Same flow as getSync, with a POST body added before execution.
   */
  public HttpResponse2 postSync(int requestId, String url, String body, String mediaType, String userAgent, HeaderMap headers) {
    HttpResponse2 errorResponse = null;
    Request.Builder builder = new Request.Builder();
    PreparedRequest preparedRequest = prepareRequest(requestId, url, userAgent, headers, builder);
    if (preparedRequest.valid) {
      builder.post(RequestBody.create(MediaType.parse(mediaType), body));
      try {
        errorResponse = executeSync(builder.build());
      } catch (Exception ex) {
        Logger.error("SMC.iPassHttpClient", ex.getMessage());
        errorResponse = createErrorResponse(url, ex);
      } 
    } else {
      errorResponse = preparedRequest.response;
    } 
    return errorResponse;
  }


  
  /**
   * Result of prepareRequest: when valid is false, response holds the error to return, which has
   * already gone to any stored listener.
   */
  private static class PreparedRequest
  {
    HttpResponse2 response;

    boolean valid;

    private PreparedRequest(Request.Builder builder, HttpResponse2 response, boolean valid) {
      this.response = response;
      this.valid = valid;
    }
  }


  
  /**
   * Defaults: no redirects, request and response logging on, 20-second connect and read timeouts,
   * no socket factory, and the pool kept between requests.
   */
  public static class IpassHttpClientBuilder
  {
    private boolean followRedirects = false;
    private boolean logRequest = true;
    private boolean logResponse = true;
    private int connectionTimeout = 20;
    private int readTimeout = 20;
    private SocketFactory socketFactory = null;
    private String[] tlsProtocols;
    private boolean closeConnectionPool = false;

    /**
     * Passes verifyChain true, so the client builder comes from createClientBuilder.
     */
    public IpassHttpClient createIpassHttpClient() {
      return new IpassHttpClient(this.socketFactory, this.followRedirects, this.tlsProtocols, true, this.connectionTimeout, this.readTimeout, this.logRequest, this.logResponse, this.closeConnectionPool);
    }

    public IpassHttpClient createUnsafeIpassHttpClient() {
      return new IpassHttpClient(this.socketFactory, this.followRedirects, this.tlsProtocols, true, this.connectionTimeout, this.readTimeout, this.logRequest, this.logResponse, this.closeConnectionPool);
    }

    public IpassHttpClientBuilder setCloseConnectionPool(boolean aCloseConnectionPool) {
      this.closeConnectionPool = aCloseConnectionPool;
      return this;
    }

    public IpassHttpClientBuilder setConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
    }

    public IpassHttpClientBuilder setFollowRedirects(boolean followRedirects) {
      this.followRedirects = followRedirects;
      return this;
    }

    public IpassHttpClientBuilder setLogRequest(boolean logRequest) {
      this.logRequest = logRequest;
      return this;
    }

    public IpassHttpClientBuilder setLogResponse(boolean logResponse) {
      this.logResponse = logResponse;
      return this;
    }

    public IpassHttpClientBuilder setReadTimeout(int readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public IpassHttpClientBuilder setSocketFactory(SocketFactory sf) {
      this.socketFactory = sf;
      return this;
    }
  }


  
  /**
   * Bridges OkHttp's Callback to ResponseCallback. Both methods run on an OkHttp dispatcher thread
   * and do nothing if the captured listener is null.
   */
  private static class EnqueueCallback
    implements Callback
  {
    private IpassHttpClient client;
    private final ResponseCallback listener;

    public EnqueueCallback(IpassHttpClient client) {
      this.client = client;
      this.listener = client.listener;
    }

    /**
     * Called for connection failures, timeouts and cancellation; the response then has code -1 and
     * the exception's message as its throwable.
     */
    @Override
    public void onFailure(Call call, IOException exception) {
      if (this.client != null && this.listener != null) {
        HttpResponse2 httpResponse = this.client.buildResponse(call.request().url().toString(), call, null, exception);
        this.listener.onResponse(httpResponse);
      } 
    }

    /**
     * Called for any HTTP reply, error statuses included, and the body is read on this thread
     * before the listener runs.
     */
    @Override
    public void onResponse(Call call, Response response) {
      if (this.client != null && this.listener != null) {
        HttpResponse2 httpResponse = this.client.buildResponse(call.request().url().toString(), call, response, null);
        this.listener.onResponse(httpResponse);
      } 
    }
  }
}
