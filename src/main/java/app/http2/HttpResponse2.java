/*
 * Carries the outcome of one HTTP request: URL, request id, status code, headers, body and any
 * error. The client that ran the request fills these in through package-level and public setters.
 * Success means only that no throwable was recorded, so an HTTP error status with a body still
 * counts as success.
 */
package app.http2;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class HttpResponse2 implements Serializable {
  private BasicHeader[] apacheHeaders;
  
  private Map<String, List<String>> headerFields;
  private String responseBody;
  /**
   * -1 marks that no status was received, for example when the request failed before any response
   * arrived.
   */
  private int responseCode = -1;
  private String responseMessage;
  private Throwable throwable;
  /**
   * Stays 0 under the URL-only constructor until setRequestId runs; -1 means the request carried
   * no id, and toString then leaves the line out.
   */
  private int requestId;
  private final String url;
  
  protected HttpResponse2(int requestId, AsyncHttpClient.Method method, String url) {
    this.requestId = requestId;
    String method2 = method.toString();
    this.url = url;
  }
  public HttpResponse2(String url) {
    this.url = url;
    long currentTimeInMillis = System.currentTimeMillis();
  }

  
  void setApacheHeaders(BasicHeader[] aApacheHeaders) {
    this.apacheHeaders = aApacheHeaders;
  }
  
  void recordErrorText(String errText) {}
  
  void setRetryCount(int retryCount) {}
  
  void recordRedirectUrl(String redirectUrl) {}
  
  void setStartTime(long startTime) {}
  
  void setEndTime(long endTime) {}
  
  void setDuration(long duration) {}
  
  public BasicHeader[] getApacheHeaders() {
    return this.apacheHeaders;
  }
  
  public Map<String, List<String>> getHeaderFields() {
    return this.headerFields;
  }
  
  public int getRequestId() {
    return this.requestId;
  }

  
  public String getResponseBody() {
    return this.responseBody;
  }

  
  /**
   * Folds every redirect status into one value: 301, 303, 307 and 308 are all reported as 302,
   * while 200, 404 or the -1 default pass through unchanged.
   */
  public int getResponseCode() {
    switch (this.responseCode) {
      case 301:
      case 302:
      case 303:
      case 307:
      case 308:
        return 302;
    } 
    return this.responseCode;
  }


  public String getResponseMessage() {
    return this.responseMessage;
  }


  public Throwable getThrowable() {
    return this.throwable;
  }

  
  public String getURL() {
    return this.url;
  }
  
  void setContentLength(long contentLength) {}
  
  void readBody(InputStream is) {}
  
  /**
   * Depends only on whether a throwable was set, so a 500 response with no exception still returns
   * true.
   */
  public boolean isSuccess() {
    return (this.throwable == null);
  }
  
  void setRequestId(int requestId) {
    this.requestId = requestId;
  }

  
  void recordHeaders(Map<String, List<String>> headers) {}
  
  void setResponseMessage(String message) {
    this.responseMessage = message;
  }
  
  void recordStatusText(String text) {}
  
  public void setHeaderFields(Map<String, List<String>> headerFields) {
    this.headerFields = headerFields;
  }

  
  public void setResponseBody(String responseBody) {
    this.responseBody = responseBody;
  }

  
  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  
  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    if (getRequestId() != -1)
      stringBuilder.append(String.format("RequestID : %s\n", new Object[] { Integer.valueOf(getRequestId()) }));
    // On failure only the throwable's message is printed, so any code and body set alongside an
    // error are left out; getThrowable is non-null here because isSuccess was false.
    if (isSuccess()) {
      stringBuilder.append(String.format("Response code : %s\n", new Object[] { Integer.valueOf(getResponseCode()) }));
      stringBuilder.append(String.format("Response body : %s\n", new Object[] { getResponseBody() }));
    } else {
      stringBuilder.append(String.format("Exception : %s\n", new Object[] { getThrowable().getMessage() }));
    } 
    return stringBuilder.toString();
  }
}
