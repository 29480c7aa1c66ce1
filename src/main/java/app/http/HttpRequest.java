/*
 * Holds the fixed description of one HTTP request plus a retry counter, the only field that
 * changes after construction. The two public constructors choose a text body or a file body, and
 * both pass through the private one, which records the creation time. Getters return the stored
 * values unchanged, so the same object can be handed back to a callback and reused.
 */
package app.http;

import java.io.File;

/**
 * One request that HttpInterface sends: the target, the method (an index into GET, POST, HEAD,
 * PUT), the body as text or as a file, and whether it runs on the caller's thread. The same
 * object is handed back to the HttpCallback when the request ends, so the callback can tell its
 * requests apart by id and send one again.
 */
public class HttpRequest {
    private final String requestUrl;
    private final int requestMethod;
    private final String postData;
    private final File file;
    private final int requestId;
    private final boolean sync;
    private final long ts;
    /**
     * Starts at 0 and only incrementRetryCount raises it, so a request that is sent again carries
     * its count with it.
     */
    private int retryCount = 0;

    /**
     * @param kind every caller passes 1; nothing reads it
     * @param requestId the caller's id for this request, handed back through getRequestId
     */
    public HttpRequest(int kind, String requestUrl, int requestMethod, String postData, int requestId, boolean sync) {
        this(requestUrl, requestMethod, postData, null, requestId, sync);
    }

    /**
     * Same as the text constructor but with a file body; postData is left null, so at most one of
     * getPostData and getFile is non-null.
     */
    public HttpRequest(int kind, String requestUrl, int requestMethod, File file, int requestId, boolean sync) {
        this(requestUrl, requestMethod, null, file, requestId, sync);
    }

    private HttpRequest(String requestUrl, int requestMethod, String postData, File file, int requestId, boolean sync) {
        this.requestUrl = requestUrl;
        this.requestMethod = requestMethod;
        this.postData = postData;
        this.file = file;
        this.requestId = requestId;
        this.sync = sync;
        // Taken at construction, not when the request is sent, so a request that is retried keeps
        // its first timestamp.
        this.ts = System.currentTimeMillis();
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public String getPostData() {
        return postData;
    }

    public File getFile() {
        return file;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean getSync() {
        return sync;
    }

    /**
     * The time the request was made, in milliseconds.
     */
    public long getTS() {
        return ts;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Plain increment with no upper limit; the caller decides when the count is high enough to
     * stop.
     */
    public void incrementRetryCount() {
        retryCount++;
    }
}
