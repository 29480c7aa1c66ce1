package com.sollevel.auth.fhis2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.ViewIds;
import app.events2.EventCenter;
import app.net.probe.AmIOnChecker;
import app.policy.PolicyManager;
import app.policy.SslPolicy;
import app.util.CoreUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.ActionSet;
import com.sollevel.auth.fhis2.html.HtmlInit;
import com.sollevel.auth.fhis2.html.HtmlQueries;
import com.sollevel.auth.fhis2.html.PlaceholderActions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Hidden WebView host that loads a captive portal page, extracts its HTML through the pageScript
 * bridge, runs configured or discovered actions, and reports the outcome as a
 * FHIS2ProbeCompleteEvent before finishing.
 */
public abstract class BaseFhisActivity extends Activity implements AmIOnChecker.StatusListener
{
    protected String ssid;
    protected FHISConfig config;
    protected String initialUrl;
    protected String action;
    protected ArrayList<String> regexes = new ArrayList<String>();
    // Should be initialized in thread safe manner.
    // Functions which are served from Web View run on a different thread asynchronously
    protected final HashMap<Integer, PageState> pageStates = new LinkedHashMap<Integer, PageState>();
    protected PageState pageState;
    /**
     * Keyed by page id with insertion order kept, so the executed-actions JSON lists pages in the
     * order they were acted on.
     */
    protected Map<Integer, List<HtmlElement>> executedElements = new LinkedHashMap<Integer, List<HtmlElement>>();

    /**
     * Static, so it is shared by every instance; it guards creating and cancelling the timer field
     * across the UI, timer and bridge threads.
     */
    private static final Object timerLock = new Object();

    private WebView webView;
    private BroadcastReceiver abortReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.smcore.auth.fhis.ABORT_FHIS2"))
            {
                Logger.info(getTag(), "Abort received!");
                // Set before finishing so timer ticks, bridge threads and WebView callbacks that
                // are already queued stop doing work.
                dead = true;
                onAbortReceived();
                finishActivity();
            }
        }
    };

    private boolean dead = false;

    private static final int WEB_TIMER_INTERVAL = 300;
    private boolean pageFinished = false;
    private boolean progressComplete = false;
    private boolean pageStarted = false;
    /**
     * Counts consecutive empty or "enable javascript" extractions; reset to zero whenever a page
     * with content is processed.
     */
    private int emptyPageRetries = 0;
    /**
     * Advanced only by PageLoadTimer, in steps of WEB_TIMER_INTERVAL, and reset to zero by
     * stopTimer.
     */
    private long elapsedMillis = 0;
    private Timer timer;
    private PageLoadTimer pageTimerTask;

    /**
     * Clear the cache, history, databases and cookies of the webView
     * @param webView the web view to clear
     */
    private void clearWebViewData(WebView webView)
    {
        // Clearing all of this gives every attempt a fresh portal session with no cookies or
        // cached pages left from an earlier run.
        webView.clearCache(true);
        webView.clearHistory();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        // The sync manager instance is created before cookies are removed, so removeAllCookie is
        // not reached on older platforms without it.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Used with the compareContent function. Compares the elements for equality.
     * @param oldContent old html data
     * @param newContent new html data
     * @param oldElements old element data
     * @return boolean indicating if the elements of the new page are same as the old one
     */
    private MatchResult compareElements(String oldContent, String newContent,
                                        List<HtmlElement> oldElements)
    {
        // When oldElements is given it stands in for the new page's elements, and the old page's
        // elements are parsed again from oldContent.
        List<HtmlElement> oldInteractable = HtmlQueries.getInteractableElements(oldContent);
        List<HtmlElement> newInteractable = oldElements != null ? oldElements :
                HtmlQueries.getInteractableElements(newContent);

        // The element lists must have the same size and the same identifierValue at every
        // position, in order; a reordered page does not match.
        if (oldInteractable.size() == newInteractable.size())
        {
            Iterator<HtmlElement> oldIterator = oldInteractable.iterator();
            Iterator<HtmlElement> newIterator = newInteractable.iterator();

            while (oldIterator.hasNext() && newIterator.hasNext())
            {
                HtmlElement oldElement = oldIterator.next();
                HtmlElement newElement = newIterator.next();

                if (!oldElement.identifierValue.equals(newElement.identifierValue))
                {
                    return new MatchResult(false, oldInteractable);
                }
            }

            return new MatchResult(true, oldInteractable);
        }

        return new MatchResult(false, oldInteractable);
    }

    /**
     * Enable the web debugging
     */
    private void enableWebDebugging()
    {
        if (CoreUtil.isDebuggable(getApplicationContext()))
            WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Read the intent extras passed to this activity
     * @param intent the intent which started the activity
     */
    private void readIntentExtras(Intent intent)
    {
        if (intent != null)
        {
            ssid = intent.getStringExtra("ssid");
            config = intent.getParcelableExtra("config");
            initialUrl = intent.getStringExtra("initialUrl");
            // Credentials are read here but never stored.
            intent.getStringExtra("un");
            intent.getStringExtra("pwd");
            action = intent.getStringExtra("action");
            // A missing extra leaves null in regexes, replacing the empty list it started with.
            regexes = intent.getStringArrayListExtra("regexes");
        }
    }

    /**
     * Read the content of the bundled jquery file
     *
     * @return returns the js script to be run.
     */
    private String readJqueryScript()
    {
        InputStream scriptFile;
        BufferedReader bufferedReader;
        StringBuilder jQueryScript = new StringBuilder();
        String line;
        try
        {
            scriptFile = getResources().getAssets().open("scripts/jquery-3.5.1.min.js");
            bufferedReader = new BufferedReader(new InputStreamReader(scriptFile));
            while ((line = bufferedReader.readLine()) != null)
            {
                // Newlines are added back so single-line comments in the script cannot swallow the
                // lines that follow them.
                jQueryScript.append(line).append("\n");
            }
            bufferedReader.close();
            scriptFile.close();
        }
        catch (Exception e)
        {
            Logger.error(getTag(), e.getMessage());
            // An empty script is returned on failure, so the later evalJS call runs nothing and
            // the parse call still follows.
            return "";
        }

        return jQueryScript.toString();
    }

    /**
     * Reset all timer related variables and stop the timer.
     */
    private void stopTimer()
    {
        try
        {
            // The flags are reset before cancelling, so a tick that is already running may see
            // cleared state and keep waiting until it is cancelled.
            pageFinished = progressComplete = pageStarted = false;
            elapsedMillis = 0;

            synchronized (timerLock)
            {
                if( timer != null)
                {
                    timer.cancel();
                    // A cancelled Timer cannot take new tasks, which is why startTimer always
                    // creates a new one.
                    timer.purge();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error( getTag(), ex.getMessage());
        }
    }

    /**
     * Runs a script in the web view, using the API available on the running SDK.
     * @param script javascript to be executed
     */
    private void runScript(String script)
    {
        // evaluateJavascript exists only from KitKat on; older releases take the "javascript:" URL
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * Broadcast the status of the connection
     * @param forceProceed flag indicating connected state
     * @param probeStatusCode status code of the probe
     * @param probeResult data collected by the probe
     */
    protected void broadcastStatusEvent(boolean forceProceed, int probeStatusCode, ProbeResult probeResult)
    {
        try
        {
            FHIS2Authenticator.FHIS2ProbeCompleteEvent event = new FHIS2Authenticator.FHIS2ProbeCompleteEvent(probeStatusCode,
                    probeResult, forceProceed);
            EventCenter.getInstance().broadcast(event);
        }
        catch (Exception ex)
        {
            Logger.error(getTag(), ex.getMessage());
        }
    }

    /**
     * Delay action
     * @param timeInMillis number of milliseconds for which the script shall sleep
     */
    protected void delay(int timeInMillis)
    {
        try
        {
            // Blocks the calling thread; retrieveHTML calls this from the thread that invoked it,
            // so a call from the UI thread freezes it for the whole delay.
            Thread.sleep(timeInMillis);
        }
        catch (InterruptedException ex)
        {
            Logger.error(getTag(), ex.getMessage());
        }
    }

    /**
     * Helper to evaluate script in a safe way. Can be called from any thread any time!
     * @param script JS script to run
     */
    protected final void evalJS(final String script)
    {
        if (isActivityDead())
        {
            Logger.error(getTag(), "Activity dead!!");
            return;
        }

        try
        {
            // WebView methods must run on the main thread, so calls from the bridge or timer
            // threads are posted there.
            if( Looper.myLooper() != getApplicationContext().getMainLooper())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runScript(script);
                    }
                });
            }
            else
            {
                runScript(script);
            }

        }
        catch( Exception ex)
        {
            Logger.error( getTag(), ex.getMessage());
        }
    }

    /**
     * Executes the actions configured for the fhis service
     * Indicates if the actions are successfully executed
     * @param actions actions to be performed as configured for this frameworks
     */
    protected final void executeActions(FHISConfig.Actions actions)
    {
        boolean actionsCompleted = false;
        // Set before any script is evaluated, so the action set counts as used even if a script
        // then fails inside the page.
        actions.executed = true;

        for (FHISConfig.Action action : actions.actionList)
        {
            String script = action.script;

            if (action.completionAction)
            {
                actionsCompleted = true;
                // The marker becomes a bridge callback; onJSScriptsFinished then drives the flow
                // instead of the page load timer.
                script = script.replace("$ACTIONS_COMPLETED$", "window.pageScript.actionsCompleted();");
            }

            if (!TextUtil.isNullOrEmpty(action.placeHolderType))
            {
                // A placeholder action replaces the whole script, including any substitution made
                // just above.
                script = PlaceholderActions.getPlaceHolderedAction(action);
            }

            Logger.info(getTag(), String.format("Executing action : %s", script));
            evalJS(script);
        }

        // The page load timer is skipped when a completion action exists, so onPageFinishLoading
        // is not triggered twice for the same actions.
        if(!actionsCompleted)
        {
            startTimer();
        }
        else
            Logger.info(getTag(), "Not starting page load timer since completion actions are present");
    }

    /**
     * Execute the script which is fetched from the elements itself.
     * @param elements elements whose scripts are executed
     */
    protected final void executeProbeActions(List<HtmlElement> elements)
    {
        // Uses the current pageState, so pageState must be set before this runs or a
        // NullPointerException results.
        executedElements.put(pageState.pageId, elements);
        String script;
        // The timer starts before the scripts run, so a navigation they cause is still watched.
        startTimer();
        for (HtmlElement element : elements)
        {
            script = element.clickerJs;
            Logger.info(getTag(), String.format("Element : %s, JS = %s", element.htmlElementType, script));
            if (!TextUtil.isNullOrEmpty(script))
            {
                if (!TextUtil.isNullOrEmpty(element.placeHolderType))
                {
                    Logger.info(getTag(), String.format("Placeholder = %s", element.placeHolderType));
                    script = PlaceholderActions.getPlaceHolderedAction(element);
                }
                evalJS(script);
            }
            else
                Logger.info(getTag(), "Empty JS!");
        }
    }

    /**
     * Close the login response activity
     */
    protected final void finishActivity()
    {
        stopTimer();
        finish();
    }

    /**
     * Helper method to build json string from the elements fetched
     * @return JSON string contains information about all the elements executed till then
     */
    protected final String getExecutedActions()
    {
        // Returns the executed elements as JSON when there are any, otherwise the starting
        // config's JSON, and an empty string if neither exists or serialising fails.
        if (executedElements != null && executedElements.size() > 0)
        {
            try
            {
                return FHISConfig.fhisConfigFromActions(executedElements);
            }
            catch (JSONException e)
            {
                Logger.error(getTag(), e.getMessage());
            }
        }
        else if (config != null)
            return config.json;
        return "";
    }

    /**
     * @return results of the executed actions
     */
    protected final ProbeResult getInfo()
    {
        // Locked because the bridge and timer threads may change the page states while this result
        // is assembled.
        synchronized (pageStates)
        {
            ProbeResult probeResult = new ProbeResult();
            probeResult.executedActions = getExecutedActions();

            for (Map.Entry<Integer, PageState> pageStateEntry : pageStates.entrySet())
            {
                String html = pageStateEntry.getValue().html;
                probeResult.htmlByPage.put(pageStateEntry.getKey(), html);
                // Forms from all pages are collected in one list without marking which page they
                // came from.
                probeResult.forms.addAll(HtmlQueries.getForms(html));
            }
            return probeResult;
        }
    }

    /**
     * Tag for logging identification
     * @return Tag to be used for logs
     */
    protected abstract String getTag();

    /**
     *
     * @return Indicates that the activity has been destroyed or aborted.
     */
    protected boolean isActivityDead()
    {
        return dead;
    }

    /**
     * Load webview with given page
     * @param url URL to load
     */
    protected final void loadPage(final String url)
    {
        if (isActivityDead())
        {
            Logger.error(getTag(), "Activity dead!");
            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Helper method to move the activity to front once the flow is complete.
     */
    protected void moveTaskToFront()
    {
        // REORDER_TO_FRONT brings the running instance forward; onNewIntent receives this intent.
        Intent intent = new Intent(this,getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Called when all the actions are complete.
     * @param forceProceed indicates if the device is connected or not
     * @param errorCode error code of the execution
     * @param probeResult data collected by the probe
     */
    protected final void notifyActionsComplete(boolean forceProceed, int errorCode, ProbeResult probeResult)
    {
        Logger.info(getTag(), String.format("All actions complete! Connected = %s with %d errorCode",
                forceProceed, errorCode));
        broadcastStatusEvent(forceProceed, errorCode, probeResult);
        finishActivity();
    }

    protected void onAbortReceived()
    {

    }

    protected void onAmIOnComplete(AmIOnChecker.ConnectionStatus status, int nextAction)
    {

    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fhis_webview);
        registerReceiver(abortReceiver, new IntentFilter("com.smcore.auth.fhis.ABORT_FHIS2"));

        webView = findViewById(ViewIds.webkit);
        // A scale of 0 leaves the initial zoom to the WebView, which together with the overview
        // and wide viewport settings fits the page to the screen.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new FhisWebViewClient());
        // Scripts reach the bridge as window.pageScript; the injected completion script and the
        // parse call both rely on that name.
        webView.addJavascriptInterface(new ScriptBridge(), "pageScript");
        enableWebDebugging();
        // Data is cleared before the first page load, which only starts later through loadPage.
        clearWebViewData(webView);

        HtmlInit.init(getApplicationContext());
        readIntentExtras(getIntent());
        // The activity runs in the background; the user sees it only after moveTaskToFront.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy()
    {
        dead = true;
        Logger.info(getTag(), "Activity destroyed!");
        unregisterReceiver(abortReceiver);
        super.onDestroy();
    }

    /**
     * Callback when the JS running in Webview calls back on the instance of the class ScriptBridge
     * Responsible for porting the flow further to process HTML content
     */
    protected abstract void onJSScriptsFinished();

    @Override
    protected void onNewIntent(Intent intent)
    {
        readIntentExtras(intent);
        // Only the "login" action starts HTML extraction; any other action is logged and ignored.
        if (action != null && action.equals("login"))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    retrieveHTML();
                }
            }).start();
        }
        else
        {
            Logger.info(getTag(), "Action : ", action);
        }
    }

    /**
     * Callback to be called after the page is fully loaded.
     */
    protected abstract void onPageFinishLoading();

    @Override
    public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int nextStep)
    {
        onAmIOnComplete(status, nextStep);
    }

    /**
     * Compares two html content with %age equality. If the similarity is more than 70%,
     * it compares the elements by their identifier values.
     *
     * @param oldContent old html data
     * @param newContent new html data
     * @param oldElements old element data, may be null
     * @return boolean indicating if the two page contents are same or not
     */
    MatchResult compareContent(String oldContent, String newContent, List<HtmlElement> oldElements)
    {
        if (TextUtil.isNullOrEmpty(oldContent) || TextUtil.isNullOrEmpty(newContent))
            return new MatchResult(false, null);

        double percentNumber = TextUtil.getSimilarityPercentage(oldContent, newContent);

        // A similarity of exactly 1.0 matches without comparing elements, and the result then
        // carries no element list.
        if (percentNumber == 1.0)
            return new MatchResult(true, null);

        // The bounds are exclusive: 0.7 itself counts as different, and 0.71 goes on to the
        // element comparison.
        if (percentNumber < 1.0 && percentNumber > 0.7)
        {
            return compareElements(oldContent, newContent, oldElements);
        }

        return new MatchResult(false, null);
    }

    /**
     * Performed when the retrieved page shows the connected response.
     */
    protected abstract void performConnectedActions();

    /**
     * Performs the actions when the authentication attempt failed.
     * @param errorCode error code of the connection
     */
    protected abstract void performFailedActions(int errorCode);

    /**
     * Parses the complete html source code of the webView.
     * @param html html source of the webView
     */
    protected abstract void processPage(String html);

    /**
     * Parses HTML content
     */
    protected final void retrieveHTML()
    {
        // The delay gives late scripts on the page time to change the DOM before the HTML is read.
        delay(2000);
        evalJS(readJqueryScript());
        // The HTML is captured as innerHTML of the root element wrapped again in html tags, so
        // attributes on the html tag itself are dropped.
        evalJS("window.pageScript.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * Start or reset timer
     */
    protected void startTimer()
    {
        try
        {
            // Stopping first resets the elapsed time and the flags, so every restart gives the
            // page the full 10 s grace period and 30 s limit.
            stopTimer();
            synchronized( timerLock)
            {
                timer = new Timer();
                pageTimerTask = new PageLoadTimer();
                // Ticks every 300 ms, with the first tick after 300 ms.
                timer.schedule(pageTimerTask, WEB_TIMER_INTERVAL, WEB_TIMER_INTERVAL);
            }
        }
        catch( Exception ex)
        {
            Logger.error(getTag(), ex.getMessage());
        }
    }

    /**
     * Trigger AmIOnChecker
     * @param defaultAction AmIOnChecker callback action
     */
    protected final void testAmIOn(int defaultAction)
    {
        if (isActivityDead())
            return;

        AmIOnChecker checker = new AmIOnChecker();
        checker.registerCallback(this);
        // Runs the AmIOnChecker test with the caller's default action; the outcome reaches
        // onAmIOnComplete through onTestAmIOnCallback.
        checker.testConnection(getApplicationContext(), defaultAction, 10, true);
    }



    /**
     * Object representing the state of the page.
     */
    public static final class PageState
    {
        /**
         * Integer page identification number
         */
        int pageId;
        /**
         * html of the page
         */
        String html;
        /**
         * elements found on the page
         */
        List<HtmlElement> elements = new LinkedList<HtmlElement>();

        /**
         * element groups found on the page
         */
        HashMap<Integer, ActionSet> elementMap = new LinkedHashMap<Integer, ActionSet>();

        PageState(final int pageId, final String html)
        {
            this.html = html;
            this.pageId = pageId;
        }
    }

    /**
     * Helper class to enable the local JS code execution
     */
    private class ScriptBridge
    {
        @JavascriptInterface
        public void actionsCompleted()
        {
            onJSScriptsFinished();
        }

        @JavascriptInterface
        public void parseHtml(final String html)
        {
            // JavascriptInterface calls arrive on a WebView background thread; the work is moved
            // to a new thread because retrieveHTML may sleep for two seconds.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isActivityDead())
                    {
                        Logger.error(getTag(), "Activity dead!");
                        return;
                    }

                    Logger.info(getTag(), "parseHtml: " + html);

                    // A page containing the configured response text counts as connected, and this
                    // test comes before every other check.
                    if (html != null && html.contains(getApplicationContext().getString(ResourceIds.response_sub_string)))
                    {
                        performConnectedActions();
                    }
                    else if (TextUtil.containsIgnoreCase(html, "enable javascript") && emptyPageRetries <= 1)
                    {
                        emptyPageRetries++;
                        retrieveHTML();
                    }
                    else if (!TextUtil.isNullOrEmpty(html))
                    {
                        emptyPageRetries = 0;
                        processPage(html);
                    }
                    else
                    {
                        if (emptyPageRetries > 1)
                        {
                            Logger.info(getTag(), "Failing this auth attempt due to empty page. Cannot proceed with actions");
                            // After two retries for an empty page the attempt fails with code 12.
                            performFailedActions(12);
                        }
                        else
                        {
                            emptyPageRetries++;
                            retrieveHTML();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Implementation of web view client with below overrides
     * 1. On page started
     * 2. On page finished
     * 3. On received SSL error
     */
    private class FhisWebViewClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (isActivityDead())
                return;

            Logger.info(getTag(), "Page finished: " + url);

            super.onPageFinished(view, url);
            pageFinished = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (isActivityDead())
                return;

            Logger.info(getTag(), "Page started : " + url);

            // The timer restarts on every navigation, including redirects, so each new page gets
            // its own timeout.
            startTimer();
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
            pageStarted = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            if (isActivityDead())
                return;

            int primaryError = error.getPrimaryError();
            Logger.error(getTag(), String.format("SSL Error : %s", error.toString()));

            int errorCode;
            SslPolicy.SslErrorType errorType;

            // Only expired and untrusted certificates get their own codes, 4 and 5; every other
            // SSL error is reported as 6.
            switch (primaryError)
            {
                case SslError.SSL_EXPIRED:
                    Logger.error(getTag(), "Expired SSL certificate found");
                    errorCode = 4;
                    errorType = SslPolicy.SslErrorType.EXPIRED;
                    break;

                case SslError.SSL_UNTRUSTED:
                    Logger.error(getTag(), "Untrusted SSL found");
                    errorCode = 5;
                    errorType = SslPolicy.SslErrorType.UNTRUSTED;
                    break;

                default:
                    Logger.error(getTag(), "Invalid SSL configuration found");
                    errorCode = 6;
                    errorType = SslPolicy.SslErrorType.INVALID;
                    break;
            }

            // The policy for this SSID decides whether the SSL error may be ignored
            if (PolicyManager.getInstance().shouldProcessError(ssid, errorType))
            {
                handler.proceed();
            }
            else
            {
                handler.cancel();
                Logger.error(getTag(), "cancelling the request");
                performFailedActions(errorCode);
            }
        }
    }

    /**
     * Holder class holding the result of compare content functionality
     */
    final static class MatchResult
    {
        final boolean matched;
        /**
         * The element list is accepted but not stored; only the match flag is kept.
         */
        MatchResult(boolean matched, List<HtmlElement> elements)
        {
            this.matched = matched;
        }
    }

    /**
     * Timer task scheduled to detect the completion of the HTML of the webView
     */
    private class PageLoadTimer extends TimerTask
    {
        @Override
        public void run()
        {
            if (isActivityDead())
            {
                Logger.error(getTag(), "Cancelling timer as activity is not alive");
                try
                {
                    cancel();
                }
                catch(Exception ex)
                {
                    Logger.error( getTag(), ex.getMessage());
                }

                return;
            }

            // This runs on the Timer thread, so onPageFinishLoading is called off the UI thread.
            elapsedMillis += WEB_TIMER_INTERVAL;

            // Finishing needs both onPageFinished and 100 % progress; either signal on its own is
            // not enough.
            if (pageFinished && progressComplete)
            {
                stopTimer();
                Logger.info(getTag(), "Page finished loading completely");
            }
            else if (elapsedMillis >= 30000L)
            {
                stopTimer();
                Logger.info(getTag(), "Timer elapsed because page not loaded");
            }
            /*
             * If webpage did not start within the grace period,
             * trigger onPageFinish action without waiting for the full page wait time
             */
            else if (elapsedMillis >= 10000L && !pageStarted)
            {
                stopTimer();
                Logger.info(getTag(), "Page not started within the grace period");
            }
            else
            {
                return;
            }

            onPageFinishLoading();
        }
    }

    /**
     * Chrome client to enable notification of page loading completion.
     */
    private class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if (isActivityDead())
                return;

            // Only 100 % progress sets the flag, and it stays set until stopTimer resets it.
            if (newProgress == 100)
                progressComplete = true;

            super.onProgressChanged(view, newProgress);
        }
    }

}
