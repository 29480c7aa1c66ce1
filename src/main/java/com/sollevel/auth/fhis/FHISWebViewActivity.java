/*
 * Runs a scripted login on portal pages inside a WebView. The start URL and settings come from the
 * intent. After each page finishes loading, the same URL is fetched again off the main thread with
 * HttpClient, using the WebView's cookies, to get the HTML. Back on the UI thread, the activity
 * then either submits the first form or chooses and injects the next FhisAction script. Each
 * action's response rule, a regex matched against the new page's URL or content, picks the next
 * action id as success or failure. Every exit goes through finishActivity, which broadcasts
 * errorCode, sets finished so pending callbacks stop, and cancels the timeout timer.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.LayoutIds;
import app.core.ViewIds;
import app.events2.EventCenter;
import app.policy.PolicyManager;
import app.policy.SslPolicy.SslErrorType;
import app.profile.ApplicationPrefs;
import app.util.Logger;
import app.util.TextUtil;
import app.util.UserAgentUtil;

import com.sollevel.auth.fhis.db.FhisAction;
import com.sollevel.auth.fhis.db.FhisActionResponse;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.redirect.RedirectUtil;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Activity to authenticate the FHIS user with submitting input.
 */
public class FHISWebViewActivity extends Activity {

    /**
     * Log tag passed to every ConnectionLog call in this activity.
     */
    private static final String TAG = "OM.FHISWebViewActivity";

    /*
     * WebView that loads the portal pages and runs the injected javascript.
     * A HttpClient is also used to get the server responses.
     */
    private WebView webView;

    // activity finished (timeout or normal exit)
    private boolean finished;

    // from intent. Wi-Fi SSID, indicate which portal policy is applicable.
    private String ssid;
    // from intent. Submit the FirstForm if true.
    private boolean submitFirstForm;
    // from intent. The last URL found before redirection.
    private String lastUrl;
    // the number of pages that already finished.
    private int pageCount;
    /**
     * Regex from the intent; it is only used to build the page-dump file names in writeToDisk.
     */
    private String regex;
    /**
     * Action id for the first page; on page 1 it is copied into actionId without evaluating any
     * response.
     */
    private String regexActionId;
    /**
     * Id of the action run on the previous page; resolveNextAction reads it to pick the action for
     * the next page, and null or empty means none is left.
     */
    private String actionId;
    // error code to report to client
    private int errorCode;
    // from intent: jsFhisData
    private FhisData jsFhisData;

    /**
     * Set to null by finishActivity once it has been cancelled.
     */
    private TimeoutTimer timer;

    // 5 minutes fail-safe
    private static final long TIMEOUT = 5 * 60 * 1000;

    /**
     * Single fail-safe deadline: ticks are ignored and only onFinish acts.
     */
    private class TimeoutTimer extends CountDownTimer {
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ConnectionLog.i(TAG, "FHISWebViewCountDown onFinish!");
            // Ends the flow after TIMEOUT whatever step it is on, reporting whatever errorCode
            // holds at that moment.
            finishActivity(); // timer reached end
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // ignore
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Permit everything on this thread, the jQuery script is read from the assets on the main thread.
         */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Interval equals the total, so the timer acts as one deadline rather than a periodic
        // tick.
        timer = new TimeoutTimer(TIMEOUT, TIMEOUT);
        timer.start();
        setContentView(LayoutIds.fhis_webview);
        // With no intent, every field keeps its default and lastUrl stays null when the WebView
        // loads it.
        Intent intent = getIntent();
        if (intent != null) {
            ssid = intent.getStringExtra("ssid");
            lastUrl = intent.getStringExtra("lastUrl");
            submitFirstForm = intent.getBooleanExtra("submitFirstForm", false);
            regex = intent.getStringExtra("regex");
            regexActionId = intent.getStringExtra("regexActionId");
            // Stays -1 unless the intent or a later failure path sets a code.
            errorCode = intent.getIntExtra("errorCode", -1);
            // Must be present whenever submitFirstForm is false, because the page handler calls
            // getFhisAction on it with no null check.
            jsFhisData = (FhisData) intent.getSerializableExtra("jsFhisData");

            ConnectionLog.d(TAG, "mSsid = ", ssid);
            ConnectionLog.d(TAG, "mLastURL = ", lastUrl);
            ConnectionLog.d(TAG, "mToSubmitFirstForm = ", submitFirstForm);
            ConnectionLog.d(TAG, "mRegex = ", regex);
            ConnectionLog.d(TAG, "mRegexActionId = ", regexActionId);
            ConnectionLog.d(TAG, "mErrorCode = ", errorCode);

            if (jsFhisData != null) {
                ConnectionLog.d(TAG, "mJsFhisData = ", jsFhisData.toString());
            }
        }
        webView = (WebView) findViewById(ViewIds.webkit);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Password saving is only set on Jelly Bean MR2 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(true);
        }

        // Cleared before loading so the page callbacks below do their work.
        finished = false;
        webView.loadUrl(lastUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Once finished, later page loads are ignored and no refetch starts.
                if (finished)
                    return;

                // the page source is fetched off the main thread, then the page is handled on it
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays null if the fetch throws, so the rest of the handling runs with a
                        // null page source.
                        String fetched = null;
                        try {
                            // Second GET of the URL the WebView just loaded; it runs on this
                            // worker thread because it is blocking network IO.
                            fetched = fetchContent(url);
                        } catch (IOException e) {
                            ConnectionLog.e(TAG, "IOException:", e.getMessage());
                        } catch (Exception e) {
                            ConnectionLog.e(TAG, "Exception:", e.getMessage());
                        }
                        final String pageSource = fetched;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because finishActivity may have run while the
                                // fetch was in progress, for example from the timeout, a load
                                // error or fetchContent's non-200 path.
                                if (finished)
                                    return;

                                // current page loaded already
                                pageCount++;
                                ConnectionLog.d(TAG, "onPageFinished: url = ", url, ", page = ", pageCount);

                                ConnectionLog.d(TAG, "html=", pageSource);
                                // The first page is not the reply to any injected request, so only
                                // later pages are logged as responses.
                                if (pageCount != 1) {
                                    // Post Request/Response event, skipping the first page
                                    String logInfo = describeResponse(url, pageSource);
                                    postRequestEvent(logInfo);
                                }

                                // Page dumps are written only when the log level equals 3 or FHIS
                                // debug mode is on in the preferences.
                                if (pageSource != null &&
                                        (3 == Logger.getLogLevel() || ApplicationPrefs.getInstance(getApplicationContext()).isFhisDebugModeON())) {
                                    writeToDisk(pageSource, pageCount);
                                }

                                // In this mode only the first handled page matters, because
                                // submitFirstForm finishes the activity right away.
                                if (submitFirstForm) {
                                    // submit first form
                                    injectJquery(view);
                                    submitFirstForm();
                                }
                                else {
                                    // run js actions
                                    if (pageCount == 1) {
                                        // The start action comes straight from the intent; there
                                        // is no previous response to evaluate.
                                        actionId = regexActionId;
                                    }
                                    else {
                                        // resolveNextAction based on pageSource and actionId
                                        actionId = resolveNextAction(actionId, pageSource, url);
                                    }

                                    ConnectionLog.d(TAG, "ready to run actionId: ", actionId);
                                    // An empty or null id only sets code 22301 here; the lookup
                                    // below still runs, and if it yields no action the first form
                                    // is submitted.
                                    if (TextUtil.isNullOrEmpty(actionId)) {
                                        // no action left
                                        errorCode = 22301;
                                    }

                                    FhisAction action = jsFhisData.getFhisAction(actionId);
                                    if (action != null) {
                                        injectJquery(view);
                                        // runAction also finishes the activity when this action
                                        // has no response config, meaning it is the last page.
                                        runAction(actionId, action);
                                    }
                                    else {
                                        ConnectionLog.i(TAG, "FhisAction is null, to submitFirstForm()");
                                        // no action config found, submit first form.
                                        errorCode = 22301;
                                        // submitFirstForm ends the activity, so 22301 is the code
                                        // that gets reported.
                                        submitFirstForm();
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onReceivedError(WebView view, int errorType, String errorMessage, String failingUrl) {
                ConnectionLog.e(TAG, "onReceivedError:", errorType, errorMessage, failingUrl);
                // Any load error reported here ends the flow with code 22011.
                errorCode = 22011;
                finishActivity();
            }

            /**
             * Let policy mgr handle ssl error
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ConnectionLog.i(TAG, "onReceivedSslError");
                if (error != null) {
                    ConnectionLog.e(TAG, "SslError:", error.toString());
                }

                // Find out the SslErrorType
                SslErrorType type = SslErrorType.NONE;
                int sslErrorCode;
                // Maps the primary error: expired gives EXPIRED and 22013, untrusted gives
                // UNTRUSTED and 22012, and every other kind gives INVALID and 22014.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED:
                        ConnectionLog.i(TAG, "SSL_EXPIRED");
                        type = SslErrorType.EXPIRED;
                        sslErrorCode = 22013;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        ConnectionLog.i(TAG, "SSL_UNTRUSTED");
                        type = SslErrorType.UNTRUSTED;
                        sslErrorCode = 22012;
                        break;
                    default:
                        type = SslErrorType.INVALID;
                        sslErrorCode = 22014;
                }

                // PolicyManager decides per SSID and error type; proceed lets the load continue,
                // otherwise the request is cancelled and the mapped code is reported.
                if (PolicyManager.getInstance().shouldProcessError(ssid, type)) {
                    handler.proceed();
                }
                else {
                    handler.cancel();
                    errorCode = sslErrorCode;
                    ConnectionLog.e(TAG, "cancelling the request");
                    finishActivity();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * Wait up to 3 seconds for the activity to finish, then finish it.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        int timeout = 3000;
        // A new check is posted on each resume; if the flow has not finished within 3 seconds it
        // is ended with the current errorCode.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // check if activity is finished
                if (!finished) {
                    ConnectionLog.w(TAG, "Timeout for fhis webview to loadJquery and submitFirstForm, calling finish on it");
                    ConnectionLog.e(TAG, "Calling finish from onPostResume");
                    finishActivity();
                }
            }
        }, timeout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /******************************************************************************************************************
     * Private Function(s)
     *****************************************************************************************************************/

    private void finishActivity() {
        // Broadcast before the flag is set, so the event carries the errorCode that holds at this
        // moment.
        postStatusEvent();
        // Setting this makes queued UI runnables, page callbacks and the resume check return
        // early.
        finished = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        finish();
    }

    /*
     * Read asset file by file path, return the content in a string.
     */
    private String readAsset(String path) throws IOException {
        InputStream is = getAssets().open(path);
        String str = readStream(is);
        is.close();
        return str;
    }

    /*
     * Return a string which wrap the js with $(document).ready.
     */
    private String wrapInDocumentReady(String js) {
        // A null script gives an empty string, so nothing runs.
        StringBuilder jQueryStr = new StringBuilder();
        if (js != null) {
            // Running post correctly after document/DOM loaded.
            jQueryStr.append("$(document).ready(function() { ");
            jQueryStr.append(js);
            jQueryStr.append("});");
        }
        return jQueryStr.toString();
    }

    @SuppressLint("NewApi")
    private void injectJquery(final WebView webView) {
        ConnectionLog.d(TAG, "loadJquery");
        StringBuilder jQueryStr = new StringBuilder();
        /*
         * Read the minified jQuery library from the assets.
         */
        String js = "";
        try {
            // If the asset cannot be read, js stays empty and an empty script is evaluated.
            js = readAsset("scripts/jquery-3.5.1.min.js");
        } catch (Exception e) {
            e.printStackTrace();
        }

        jQueryStr.append(js); // load jquery
        // evaluateJavascript exists from KitKat; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jQueryStr.toString(), null);
        }
        else {
            webView.loadUrl("javascript:" + jQueryStr.toString());
        }
    }

    /**
     * Broadcast failures are only logged, so page handling continues after them.
     */
    private void postRequestEvent(String logInfo) {
        try {
            OMFhisWebViewReqRespEvent reqRespEvent = new OMFhisWebViewReqRespEvent(logInfo);
            EventCenter.getInstance().broadcast(reqRespEvent);
        } catch (Exception e) {
            ConnectionLog.e(TAG, "Exception", e.getMessage());
        }
    }

    private void postStatusEvent() {
        try {
            // Carries the code set by whichever path failed, or -1 if no path set one and the
            // intent gave none.
            OMFhisWebViewStatusEvent evt = new OMFhisWebViewStatusEvent(errorCode);
            EventCenter.getInstance().broadcast(evt);
        } catch (Exception e) {
            ConnectionLog.e(TAG, "Exception", e.getMessage());
        }
    }

    private void runAction(String actionId, FhisAction fhisAction) {
        // The action's script text, sent unchanged into wrapInDocumentReady.
        String js = fhisAction.getAction();
        FhisActionResponse fhisActionResponse = fhisAction.getFhisActionResponse();

        runJavascript(actionId, js);
        // No response config means no later page is evaluated, so the activity finishes right
        // after the script is queued.
        if (fhisActionResponse == null) {
            // fhisActionResponse is null, means last page loaded. 
            ConnectionLog.i(TAG, "runAction to hit the final page, postOMFhisWebViewStatusEvent, finish().");
            finishActivity();
        }
    }

    private void submitFirstForm() {
        /*
         * $('form:first') select the first form element in the document. $('form:first').submit() use
         * to submit the first occurrence FORM object.
         */
        runJavascript(null, "$('form:first').submit();");

        ConnectionLog.i(TAG, "submitFirstForm(), postOMFhisWebViewStatusEvent, finish().");
        // Finishes as soon as the submit is queued; the page that the submit loads is then ignored
        // because finished is set.
        finishActivity();
    }

    private void writeToDisk(final String pageSource, final int pageCount) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String fileName;
                // Example: ssid "Cafe" and page 2 give "Cafe__page_2.txt" with no regex, or
                // "Cafe_abc_page_2.txt" with regex "abc", before invalid characters are removed.
                if (TextUtil.isNullOrEmpty(regex)) {
                    fileName = TextUtil.removeInvalidCharsOfFile(ssid + "__" + "page_" + pageCount + ".txt");
                }
                else {
                    fileName = TextUtil.removeInvalidCharsOfFile(ssid + "_" + regex + "_" + "page_" + pageCount + ".txt");
                }
                ConnectionLog.d(TAG, "writeToDisk:  ", fileName);
                // Files go to the app-private "Temp" directory; the same SSID, regex and page
                // number reuse the same name and overwrite an earlier file.
                File file = new File(getApplicationContext().getDir("Temp", MODE_PRIVATE), fileName);
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                    bw.write("");
                    bw.write(pageSource);
                    bw.close();
                } catch (IOException e) {
                    ConnectionLog.e(TAG, "IOException", e.getMessage());
                }
            }
        };
        // Writing runs on its own thread so file IO stays off the UI thread.
        new Thread(runnable).start();
    }

    private String describeRequest(String actionId, String js) {
        // "Req : {ActionId:\"??\", ActionPerformed: \"??\"}"
        StringBuilder sb = new StringBuilder();
        // Example: actionId "a1" and js "x()" give Req : {ActionId:"a1", ActionPerformed: "x()"};
        // quotes inside js are not escaped.
        sb.append("Req : {ActionId:\"");
        if (actionId != null) {
            sb.append(actionId);
        }
        sb.append("\", ActionPerformed: ");
        sb.append("\"").append(js).append("\"}");
        return sb.toString();
    }

    private String describeResponse(String url, String pageSource) {
        // "Resp : {url... pageSource: \"\"}"
        StringBuilder sb = new StringBuilder();
        // A null page source is appended as the text "null".
        sb.append("Resp : {url:\"").append(url).append("\"");
        sb.append(", pageSource: ");
        sb.append("\"").append(pageSource).append("\"}");
        return sb.toString();
    }

    /*
     * Read InputStream using BufferedReader
     */
    private String readStream(InputStream stream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;

        // Lines are joined with "\n", so CRLF endings become LF and every line, the last included,
        // ends with a newline.
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        bufferedReader.close();
        return sb.toString();
    }

    /*
     * Run js by calling webview.evaluateJavascript[KITKAT], webview.loadUrl[other versions].
     */
    @SuppressLint("NewApi")
    private void runJavascript(String actionId, String js) {
        String jQueryStr = wrapInDocumentReady(js);
        ConnectionLog.i(TAG, "jQueryStr = ", jQueryStr);

        // Uses the same KitKat split as injectJquery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jQueryStr, null);
        }
        else {
            webView.loadUrl("javascript:" + jQueryStr);
        }
        // The request log records the raw script, not the document-ready wrapper.
        String requestInfo = describeRequest(actionId, js);
        postRequestEvent(requestInfo);
    }

    /*
     * Fetch the server responses(page source % status code).  Submit the FirstForm if status code not equal 200.
     */
    private String fetchContent(String urlStr) throws IOException {
        // A new client is created for each fetch and not shared between pages.
        HttpClient requestHttpClient = new DefaultHttpClient();
        HttpGet requestHttpGet = new HttpGet(urlStr);

        requestHttpGet.setHeader("User-Agent", UserAgentUtil.getUserAgent());
        // the session of the page shown, so that the server sends the same page
        String cookies = CookieManager.getInstance().getCookie(urlStr);
        if (cookies != null) {
            requestHttpGet.setHeader("Cookie", cookies);
        }
        HttpResponse response = requestHttpClient.execute(requestHttpGet);
        int statusCode = response.getStatusLine().getStatusCode();

        // The body is read whatever the status, so the caller still gets the page text.
        String result = EntityUtils.toString(response.getEntity());
        // Order on the UI thread: the submit posted here runs before the page handler that the
        // fetch thread posts next, so the handler sees finished and returns.
        if (statusCode != 200) {
            ConnectionLog.i(TAG, "fetchContent statusCode=", statusCode, ", to submitFirstForm()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitFirstForm();
                }
            });
        }
        return result;
    }

    /*
     * A pattern to match against the string.
     * Whether expectedMatches the redirect url or page content, found nextActionId or last page.
     */
    private String resolveNextAction(String actionId, String pageSource, String url) {

        // The previous actionId must map to an action, because currentFhisAction is used without a
        // null check.
        FhisAction currentFhisAction = jsFhisData.getFhisAction(actionId);
        FhisActionResponse fhisActionResponse = currentFhisAction.getFhisActionResponse();

        String mEType; // response type

        String mERegex; // response regex
        String mESActionId; // response success action ID
        String mEFActionId; // response failed action ID

        // A null return makes the caller set code 22301 and then look up a null action id.
        if (fhisActionResponse == null) {
            ConnectionLog.i(TAG, "FhisActionResponse is null, hit the last page.");
            return null;
        }

        mEType = fhisActionResponse.getmResponseType();
        mERegex = fhisActionResponse.getmResponseRegex();
        mESActionId = fhisActionResponse.getmResponseSuccessActionId();
        mEFActionId = fhisActionResponse.getmResponseFailureActionId();

        ConnectionLog.i(TAG, fhisActionResponse.toString());

        /*
         * Match the regex against the url or the page content, depending on the response type.
         * Any other response type is no match.
         */
        RedirectUtil util = new RedirectUtil();
        // Stays false when the type is null or is neither "url" nor "content", so the failure id
        // is returned in those cases.
        boolean expectedMatches = false;
        if (mEType != null) {
            if (mEType.equalsIgnoreCase("url")) {
                expectedMatches = util.foundRegexMatch(url, mERegex);
            }
            else if (mEType.equalsIgnoreCase("content")) {
                expectedMatches = util.foundRegexMatch(pageSource, mERegex);
            }
        }

        ConnectionLog.i(TAG, "expectedMatches=", expectedMatches);

        if (expectedMatches) {
            return mESActionId;
        }
        else {
            return mEFActionId;
        }
    }
}
