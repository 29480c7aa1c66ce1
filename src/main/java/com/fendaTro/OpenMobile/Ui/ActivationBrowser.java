/*
 * Runs device activation inside a WebView by posting device and product details as a form body to
 * a validation URL, then pulling encrypted activation data back out of the page that loads. The
 * work can start in three ways: an intent extra with a URL that is posted to directly, a referrer
 * flag handled through ActivationManager, or a URI with a code or token that onResume reads from
 * the intent data. ActivationUrlTask builds the request body off the main thread and posts it.
 * ActivationWebView then injects a script that calls ActivationJavaScriptInterface, which decrypts
 * the page values and hands them to ProvisionManager. The provisionPending and activationToken
 * fields carry state between these paths, and ReferrerCodeActivationHandler relays
 * ActivationManager's messages back to the activity.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.activation.ProvisionManager;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.activation.ProvisionManager.ProvisionStatus;
import app.net.mds.MdsUtil;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.util.DeviceIdentifier;
import app.util.EncryptionUtil;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.dialogs.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.activation.ActivationManager;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.auth.ixvirio.DSRegData;
import com.sollevel.auth.ixvirio.DSRegistrar;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.cnc.job.DeviceActivateJob;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.activation.ActivationLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * Acts as the OK listener of its message dialogs, so pressing OK closes this activity through
 * onClickOk.
 */
public class ActivationBrowser extends BaseActivity implements
        MessageDialogFragment.OkListener, NonObfuscateable
{
    /**
     * Intent extra key; onCreate posts to its value directly when the referrer flag is absent,
     * with no code or token added.
     */
    public static final String ACTIVATION_URL = "ACTIVATION_URL";

    // handler message codes
    public static final int HMSG_CNC_HELLO_IN_PROGRESS = 1;
    /**
     * Message codes handled by ReferrerCodeActivationHandler: 1 shows the progress bar, 2 shows
     * the install error and 3 continues activation.
     */
    public static final int HMSG_CNC_ERROR = 2;
    /**
     * A message with this code must carry a DeviceActivateJob in msg.obj; handleMessage drops it
     * when obj is null.
     */
    public static final int HMSG_PROCEED_ACTIVATION = 3;

    private static final String LOG_TAG = "OM.ActivationBrowser";

    /**
     * Chooses both the parameter name that buildValidationParam writes and the validation URL that
     * getUrl returns.
     */
    private enum ValidationType
    {
        CODE, TOKEN;
    }

    private WebView webView;
    private LinearLayout parentLayout;
    ActivationDialogHelper dialogHelper;
    /**
     * Set by processHTML when ProvisionManager reports in-progress or busy; onResume then checks
     * the last status and clears this flag once provisioning has left the in-progress states.
     */
    private boolean provisionPending;
    private ProgressBar progressBar;
    /**
     * Holds only the most recent task; onDestroy cancels whichever task is stored here if it is
     * still running.
     */
    private ActivationUrlTask activationTask;
    /**
     * Created only on the referrer and URI activation paths, so it can stay null;
     * proceedActivation(DeviceActivateJob) is reached only through the handler that this manager
     * was given.
     */
    private ActivationManager activationManager;
    private ReferrerCodeActivationHandler mActivationBrowserHandler;
    private RobotoTextView mActivationErrorView;
    /**
     * Once a code or token validation has been launched, onResume resets the title and disables
     * the home button on every resume.
     */
    private boolean activationStarted;
    /**
     * Token that processHTML passes to loadActivationData. handleIntentData resets it to empty,
     * the token path sets it from the URI, and the referrer path sets it in onPostExecute, so the
     * code path leaves it empty.
     */
    private String activationToken;

    @Override
    public void onClickOk()
    {
        finish();
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activation log counter is incremented once per activity creation, before any view
        // setup.
        ActivationLog.incrementCounter();
        setContentView(R.layout.activation_web_layout);
        setTitle(R.string.welex_text_get_started);

        parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
        webView = (WebView) findViewById(R.id.activation_webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mActivationErrorView = (RobotoTextView) findViewById(R.id.activation_text);

        ActivationLog.i(LOG_TAG, "adding javascriptInterface to webView");
        // The name "HTMLOUT" must match the window.HTMLOUT call injected in
        // ActivationWebView.onPageFinished; renaming one side alone breaks the callback from the
        // page.
        webView.addJavascriptInterface(new ActivationJavaScriptInterface(), "HTMLOUT");

        // Scale 0 leaves the initial scale to WebView, and together with overview mode and a wide
        // viewport the page is fitted to the screen width.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // LOAD_NO_CACHE loads each page from the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // For Lollipop and above
        if(DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On API 21 and above, HTTP resources are never loaded into an HTTPS page.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }
        // This client's onPageFinished is what starts data extraction, so it runs after every page
        // load in this view.
        webView.setWebViewClient(new ActivationWebView());

        if(DeviceIdentifier.getAndroidSdkVersion() == Build.VERSION_CODES.JELLY_BEAN)
        {
            // Software rendering applies only when the SDK level is exactly Jelly Bean (API 16).
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        dialogHelper = new ActivationDialogHelper(super.getSupportFragmentManager(), ActivationBrowser.this);
        mActivationBrowserHandler = new ReferrerCodeActivationHandler(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            String url = extras.getString(ACTIVATION_URL);
            // Referrer flow: an app already in state 2 or 3 goes straight to a token-validation
            // post to the configured URL; otherwise ActivationManager activates through the
            // referrer code and reports back through the handler.
            if(extras.getBoolean("browser_activation_referrer"))
            {
                if(isAlreadyActivated())
                {
                    proceedActivation(true, null);
                }
                else
                {
                    activationManager = new ActivationManager(this);
                    activationManager.activateThroughReferrerCode(mActivationBrowserHandler);
                }
            }
            else
            {
                // An empty or missing URL starts nothing here; with no extras at all, only the URI
                // path in onResume can start activation.
                if(!TextUtil.isNullOrEmpty(url))
                {
                    progressBar.setVisibility(View.VISIBLE);
                    activationTask = new ActivationUrlTask(url, false, this);
                    activationTask.execute();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // If task is currently running, cancel it
        if(activationTask != null && activationTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            activationTask.cancel(true);
        }
        activationTask = null;
        super.onDestroy();
        try
        {
            if(webView != null)
            {
                // The WebView is detached from its parent before destroy. Any exception is only
                // logged, so the transaction-id reset and manager uninitialize below still run.
                if(parentLayout != null)
                {
                    parentLayout.removeView(webView);
                }
                webView.removeAllViews();
                webView.destroy();
            }
        }
        catch(Exception e)
        {
            ActivationLog.e(LOG_TAG, "Exception: " + e.getMessage());
        }
        ActivationLog.resetTransactionId();
        if(activationManager != null)
        {
            activationManager.uninitialize();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // Replaces the stored intent so that onResume, which reads getIntent(), sees the URI of
        // the newest launch when this activity instance is reused.
        setIntent(newIntent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent e)
    {
        ProvisionState state = e.getOperationState();
        ProvisionResult result = e.getResult();
        ActivationLog.i(LOG_TAG, "state:", state, "result:",
                result);
        // Only a completed provision is acted on: success closes the browser and opens the
        // networks screen, and any other result shows the install error; the base class always
        // gets the event too.
        if(state == ProvisionState.PROVISION_COMPLETED)
        {
            switch(result)
            {
                case SUCCESS:
                    ActivationLog.i(LOG_TAG, "closing the browser");
                    finish();
                    super.launchNetworksActivity();
                    break;
                default:
                    dialogHelper.showInstallError();
                    break;
            }
        }
        super.onProvisionCallback(e);
    }

    @Override
    protected void onResume()
    {
        // The base-class flag is cleared before super.onResume runs.
        refreshAcaOnResume = false;
        super.onResume();
        boolean reactivation = false;
        Intent intent = getIntent();
        int activatedState = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
        if(intent != null)
        {
            ActivationLog.d(LOG_TAG, "reactivating " + intent.toString());
            Uri uriData = intent.getData();
            if(uriData != null)
            {
                ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
                // Here only state 2 counts as activated, while isAlreadyActivated also accepts 3.
                boolean isActivated = (activatedState == 2) ? true : false;
                boolean isConfig = status == ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS ||
                        status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ? true : false;


                // This local shadows the field of the same name; the field is set later in
                // handleIntentData.
                String activationToken = uriData.getQueryParameter("token");

                // A reactivation needs an activated app, no provisioning in progress and a new token
                reactivation = (isActivated && !isConfig && isValidToken(activationToken));

                // Worked cases: state 0 with no provisioning starts a first activation; state 2
                // with a token different from the last successful one is a reactivation; state 3
                // gives isActivated false here, so it enters this block and isAlreadyActivated
                // then sends it to proceedActivation.
                if((!isActivated && !isConfig) || reactivation)
                {
                    // On first launch, StartActivity is brought forward with
                    // RETURN_TO_PREV_ACTIVITY. The intent is not cleared on this branch, so the
                    // same URI is handled again on the next resume.
                    if(needTermsAndConditionsAcceptance() && !reactivation) // a reactivation does not ask for acceptance again
                    {
                        launchStartActivity();
                    }
                    else
                    {
                        WifiUtil platformService = WifiUtil.getsInstance(getApplicationContext());

                        // With neither Wi-Fi nor an MdsUtil connection, the error text replaces
                        // the WebView and no activation starts, yet the intent is still cleared
                        // below.
                        if(!platformService.isConnected() && !MdsUtil.isMdsConnected(getApplicationContext()))
                        {
                            webView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.INVISIBLE);
                            mActivationErrorView.setVisibility(View.VISIBLE);
                            mActivationErrorView.setText(R.string.conn_error_msg);
                        }
                        else
                        {
                            if(isAlreadyActivated())
                            {
                                proceedActivation(false, uriData);
                            }
                            else
                            {
                                activationManager = new ActivationManager(this);
                                activationManager.activateThroughUriData(mActivationBrowserHandler, uriData);
                            }
                        }

                        // Clearing the intent keeps later resumes from processing the same URI a
                        // second time.
                        setIntent(null);
                    }
                }
            }
        }

        // State 2 without a reactivation closes the browser and opens the networks screen,
        // including when provisioning is still in progress.
        if(activatedState == 2 && reactivation == false)
        {
            provisionPending = false;
            ActivationLog.i(LOG_TAG, "closing the browser");
            finish();
            super.launchNetworksActivity();
        }
        else if(provisionPending)
        {
            ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
            ActivationLog.i(LOG_TAG, "status:" + status);

            // these statuses need progress dialog and continues listening
            if(status == ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS || status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
            {

                dialogHelper.showLoadingProgress();
            }
            else
            {
                // these statuses means provision is not pending
                ProvisionStatus successStatus = ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                // Any other status ends the pending state. Success only finishes this activity,
                // unlike onProvisionCallback, which also opens the networks screen.
                provisionPending = false;

                if(status == successStatus)
                {
                    finish();
                }
                else
                {
                    dialogHelper.showInstallError();
                }

            }
        }
        if(activationStarted)
        {
            super.setTitle(R.string.welex_text_get_started, false);
            super.setHomeButtonEnabled(false);
        }
    }

    /**
     * Used when the app is already activated. The referral path posts to the configured
     * token-validation URL, and onPostExecute appends the stored referrer token. Otherwise the URI
     * goes to handleIntentData with no job, so the URLs come from ServiceConfigManager.
     */
    private void proceedActivation(boolean isReferral, Uri uriData)
    {
        if(isReferral)
        {
            activationTask = new ActivationUrlTask(ServiceConfigManager.getInstance(getApplicationContext()).getDynamicTokenValidationUrl(),
                    true, this);
            activationTask.execute();
        }
        else
        {
            if(uriData != null)
            {
                handleIntentData(uriData, null);
            }
        }
    }

    /**
     * Same choice as the overload above, but driven by ActivationManager's recorded referral flag
     * and URI, with validation URLs taken from the job.
     */
    private void proceedActivation(DeviceActivateJob activateJob)
    {
        if(activationManager.isIsReferral())
        {
            activationTask = new ActivationUrlTask(activateJob.getDynamicTokenValidationUrl(), true, this);
            activationTask.execute();
        }
        else if(activationManager.getUriData() != null)
        {
            handleIntentData(activationManager.getUriData(), activateJob);
        }
    }

    /**
     * A null scheme becomes empty and fails the case-insensitive match with R.string.scheme_data,
     * so it is only logged. If both code and token are present, the code wins. If neither is
     * present, the networks screen opens and this activity finishes.
     */
    private void handleIntentData(Uri uriData, DeviceActivateJob activateJob)
    {
        String scheme = TextUtil.null2Empty(uriData.getScheme());

        activationToken = "";
        if(scheme.equalsIgnoreCase(getString(R.string.scheme_data)))
        {
            String code = uriData.getQueryParameter("code");
            String token = uriData.getQueryParameter("token");

            boolean isCode = !TextUtil.isNullOrEmpty(code);
            if(isCode)
            {
                // The code path leaves activationToken empty, so loadActivationData receives an
                // empty token.
                ValidationType validationType = ValidationType.CODE;
                String url = getUrl(validationType, activateJob);
                activationStarted = true;
                setProgressBarVisible();
                activationTask = new ActivationUrlTask(url, validationType, code, this);
                activationTask.execute();
            }
            else
            {
                boolean isToken = !TextUtil.isNullOrEmpty(token);
                if(isToken)
                {
                    ValidationType validationType = ValidationType.TOKEN;
                    String url = getUrl(validationType, activateJob);
                    activationStarted = true;
                    activationToken = token;
                    setProgressBarVisible();
                    activationTask = new ActivationUrlTask(url, validationType, token, this);
                    activationTask.execute();
                }
                else
                {
                    launchNetworksActivity();
                    finish();
                    ActivationLog.e(LOG_TAG, "Empty or null activation code/token");
                }
            }
        }
        else
        {
            ActivationLog.e(LOG_TAG, "Invalid URI scheme: ", scheme);
        }
    }

    private String getUrl(ValidationType validationType, DeviceActivateJob activateJob)
    {
        // A job's URL takes precedence over ServiceConfigManager's; the null default is
        // unreachable for the two enum values.
        switch(validationType)
        {
            case CODE:
                return activateJob != null ? activateJob.getDynamicCodeValidationUrl() :
                        ServiceConfigManager.getInstance(getApplicationContext()).getDynamicCodeValidationUrl();

            case TOKEN:
                return activateJob != null ? activateJob.getDynamicTokenValidationUrl() :
                        ServiceConfigManager.getInstance(getApplicationContext()).getDynamicTokenValidationUrl();

            default:
                return null;
        }
    }

    private void launchStartActivity()
    {
        Intent intent = new Intent(this, StartActivity.class);
        // REORDER_TO_FRONT brings an existing StartActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("RETURN_TO_PREV_ACTIVITY", true);
        startActivity(intent);
    }

    private boolean needTermsAndConditionsAcceptance()
    {
        // First launch is the only condition checked for needing terms acceptance.
        return App.isFirstLaunch();
    }

    private boolean isAlreadyActivated()
    {
        int activatedState = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
        // states 2 and 3 count as activated
        boolean isActivated = (activatedState == 2 ||
                activatedState == 3) ? true : false;
        return isActivated;
    }

    private boolean isValidToken(String token)
    {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
        String lastSuccessfulActivationToken = appPrefs.getLastSuccessfulActivationToken();
        // Example: token "abc" with a stored last token "abc" is invalid, "xyz" against "abc" is
        // valid, and null is always invalid.
        boolean isValid = !TextUtil.isNullOrEmpty(token) && !token.equals(lastSuccessfulActivationToken);
        ActivationLog.i(LOG_TAG, "Activation token is : " + (isValid ? "Valid" : "Old/Empty"));
        return isValid;
    }

    /**
     * Runs after every finished load, including intermediate pages. The script reads the
     * 'activationData' and 'decryptKey' input values and passes both to processHTML. If either
     * element is missing, the script throws in the page and processHTML is not called.
     */
    public class ActivationWebView extends WebViewClient implements NonObfuscateable
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            ActivationLog.i(LOG_TAG, "ActivationWebView: Enter onPageFinished");

            // The progress bar is hidden only when it is currently shown.
            if(progressBar.isShown())
            {
                progressBar.setVisibility(View.GONE);
            }

            // Hand the page's activation data and key to the JavaScript interface
            ActivationLog.i(LOG_TAG, "ActivationWebView: calling loadUrl");
            webView.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('activationData').value,document.getElementById('decryptKey').value);");
            ActivationLog.i(LOG_TAG, "ActivationWebView: Finished loadUrl."
                    + " Exit onPageFinished");
        }
    }

    /**
     * processHTML is invoked from page script on WebView's JavaScript-interface thread, not on the
     * UI thread.
     */
    public class ActivationJavaScriptInterface implements NonObfuscateable
    {
        @JavascriptInterface
        public void processHTML(String encryptedData, String decryptKey)
        {
            ByteArrayInputStream bis = null;
            ByteArrayInputStream bais = null;
            boolean ret = true;
            String decryptedData = null;
            ActivationLog.i(LOG_TAG, "processHTML: Processing HTML");
            try
            {
                ActivationLog.i(LOG_TAG, "response = " + encryptedData + ", decryptKey = " + decryptKey);
                // The RSA private key first unwraps the page's AES key, which then decrypts the
                // activation data. A null result marks failure, so the finally block shows the
                // install error.
                decryptedData = EncryptionUtil.decryptDataUsingAES(
                        EncryptionUtil.decryptAESKey(decryptKey, EncryptionUtil.getPrivateKey()), encryptedData);
                if(decryptedData == null)
                {
                    ActivationLog.e(LOG_TAG, "invalid data format");
                    ret = false;
                }
                else
                {
                    ActivationLog.v(LOG_TAG, "activationData length = " + decryptedData.length());
                    // Two independent streams over the same bytes, because loadActivationData
                    // takes two inputs and each one starts at the beginning of the data.
                    bais = new ByteArrayInputStream(decryptedData.getBytes());

                    bis = new ByteArrayInputStream(decryptedData.getBytes());
                    ProvisionManager provisionManager = ProvisionManager.getInstance(App.getContext());
                    ProvisionStatus status = provisionManager.loadActivationData(bais, bis, activationToken);
                    ActivationLog.i(LOG_TAG, "ProvisionStatus=", status);

                    // Statuses other than the four listed here take no action in this method.
                    if(status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS || status == ProvisionStatus.STATUS_BUSY)
                    {
                        // these statuses means provision is pending & listens
                        provisionPending = true;
                        dialogHelper.showLoadingProgress();
                    }
                    else if(status == ProvisionStatus.STATUS_INTERNAL_ERROR)
                    {
                        dialogHelper.showInstallError();
                    }
                    else if(status == ProvisionStatus.STATUS_NOT_POSSIBLE)
                    {
                        dialogHelper.showNoConnectionMessage(false);
                    }
                    // ret is true for every status that was reached, so the finally block reports
                    // only decryption failures and exceptions.
                    ret = true;
                }
            }
            catch(Exception ex)
            {
                ActivationLog.i(LOG_TAG, "Exception: " + ex.getMessage());
                ret = false;
            }
            finally
            {
                close(bais);
                close(bis);
                // The install error is shown once per failed call, after both streams are closed.
                if(!ret)
                {
                    ActivationLog.e(LOG_TAG, "failed to update");
                    dialogHelper.showInstallError();
                }
                ActivationLog.i(LOG_TAG, "processHTML: Processing HTML Done",
                        ret);
            }
        }

        /**
         * An IOException is only logged, so closing the second stream still runs after the first
         * one fails.
         */
        private void close(InputStream inputStream)
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException ioe)
                {
                    ActivationLog.e(LOG_TAG, "IOException: ", ioe.getMessage());
                }
            }
        }
    }

    /*
     *  Async task to get parameters needed for activation and POST to the activation url
     */

    private static class ActivationUrlTask extends AsyncTask<Void, String, String>
    {
        /**
         * POST target; onPostExecute sends the body built in doInBackground here, plus the
         * referrer token in the referrer flow.
         */
        private final String taskUrl;
        private ValidationType validationType;
        private String token;
        /**
         * The weak reference keeps the task from holding a destroyed activity; both doInBackground
         * and onPostExecute skip work once it is cleared.
         */
        private final WeakReference<ActivationBrowser> browserRef;
        /**
         * True only through the first constructor, which leaves validationType and token null.
         * Then no code or token parameter is added in doInBackground, and onPostExecute appends
         * the stored referrer token instead.
         */
        private boolean referrerFlow = false;

        public ActivationUrlTask(String url, boolean referrerFlow, ActivationBrowser browser)
        {
            this.taskUrl = url;
            this.referrerFlow = referrerFlow;
            browserRef = new WeakReference<>(browser);
        }

        /**
         * Code or token constructor; referrerFlow stays false, so onPostExecute appends nothing
         * further.
         */
        public ActivationUrlTask(String url, ValidationType validationType, String token, ActivationBrowser browser)
        {
            taskUrl = url;
            this.validationType = validationType;
            this.token = token;
            browserRef = new WeakReference<>(browser);
        }

        /**
         * Example: CODE with "a b" gives "code=a+b", because URLEncoder encodes a space as '+'. A
         * null value or an unknown type returns null, which doInBackground skips.
         */
        private static String buildValidationParam(ValidationType validationType, String value)
        {
            String encodedValue = null;
            String param = null;
            if(value == null)
            {
                ActivationLog.e(LOG_TAG, "null param value");
                param = null;
            }
            else
            {
                try
                {
                    encodedValue = URLEncoder.encode(value, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    ActivationLog.e(LOG_TAG, "UnsupportedEncodingException:", e.getMessage());
                }
                if(validationType == ValidationType.CODE)
                {
                    param = new StringBuilder().append("code=").append(encodedValue).toString();
                }
                else if(validationType == ValidationType.TOKEN)
                {
                    param = new StringBuilder().append("token=").append(encodedValue).toString();
                }
                else
                {
                    ActivationLog.e(LOG_TAG, "invalid mType");
                    param = null;
                }
            }
            return param;
        }

        /**
         * Fields are written in fixed order, each URL-encoded from its argument. cncToken is read
         * from CncPreferences here and appended as stored, and the DS fields are appended last,
         * e.g. "lang=en_US&targetplatform=Android&...&cncToken=...&dsRegType=...".
         */
        private static String buildRequestBody(String locale, String targetPlatform, String targetClass,
                String productName, String productVersion, String key, String guid, String manufacturer, String modelId, String cv) throws UnsupportedEncodingException
        {
            StringBuffer body = new StringBuffer();

            ActivationLog.i(LOG_TAG, "locale: " + locale);
            String loc = URLEncoder.encode(locale, "UTF-8");
            String targetPlat = URLEncoder.encode(targetPlatform, "UTF-8");
            String target = URLEncoder.encode(targetClass, "UTF-8");
            String client = URLEncoder.encode(productName, "UTF-8");
            String version = URLEncoder.encode(productVersion, "UTF-8");
            String mManufacturer = URLEncoder.encode(manufacturer, "UTF-8");
            String mModelId = URLEncoder.encode(modelId, "UTF-8");

            CncPreferences prefs = CncPreferences.getInstance(App.getContext());
            String cncToken = prefs.getCncToken();

            // An empty key makes EncryptionUtil initialize before the public key is read again.
            if(TextUtil.isNullOrEmpty(key))
            {

                EncryptionUtil.init(App.getContext());
                key = EncryptionUtil.getPublicKey();
            }

            String oneKey = URLEncoder.encode(key, "UTF-8");
            String gid = URLEncoder.encode(guid, "UTF-8");
            String mConfigVersion = URLEncoder.encode(cv, "UTF-8");

            body.append("lang=");
            body.append(loc);
            body.append("&targetplatform=");
            body.append(targetPlat);
            body.append("&targetclass=");
            body.append(target);
            body.append("&productname=");
            body.append(client);
            body.append("&productversion=");
            body.append(version);
            body.append("&key=");
            body.append(oneKey);
            body.append("&guid=");
            body.append(gid);
            body.append("&manufacturer=");
            body.append(mManufacturer);
            body.append("&modelId=");
            body.append(mModelId);
            body.append("&cv=");
            body.append(mConfigVersion);
            body.append("&cncToken=");
            body.append(cncToken);

            // Adding support for DS registration data
            addDSData(body);

            return body.toString();
        }

        /**
         * Adds "&token=" plus the UTF-8 URL-encoded token at the end of an existing body.
         */
        private String appendToken(String body, String activationToken) throws UnsupportedEncodingException
        {
            StringBuilder request = new StringBuilder(body);
            request.append("&token=").append(URLEncoder.encode(activationToken, "UTF-8"));
            return request.toString();
        }

        @Override
        protected String doInBackground(Void... arguments)
        {
            String requestBody = "";

            // Returns an empty body when the activity is already gone; onPostExecute then skips
            // posting anyway.
            if(browserRef.get() == null)
            {
                return requestBody;
            }

            Context context = null;
            Activity activity = browserRef.get();

            if(activity != null)
            {
                context = activity.getApplicationContext();
            }

            if(context != null)
            {
                String targetClass = context.getString(R.string.target_class);
                String productName = context.getString(R.string.entity_name);
                String productVersion = context.getString(R.string.ipass_internal_version_number);
                String cv = context.getString(R.string.ipass_configuration_version);
                String locale = Locale.getDefault().toString();
                String guid = DeviceIdentifier.getSecuredDeviceId(context);
                // Manufacturer and model are XML-escaped here and then URL-encoded again in
                // buildRequestBody.
                String manufacturer = TextUtil.XmlEscape(Build.MANUFACTURER);
                String modelId = TextUtil.XmlEscape(Build.MODEL);

                ActivationLog.i(LOG_TAG, "manufacturer:", manufacturer, "model:", modelId);
                String key = EncryptionUtil.getPublicKey();

                try
                {
                    requestBody = buildRequestBody(locale, "Android", targetClass, productName, productVersion, key, guid, manufacturer, modelId, cv);
                }
                catch(UnsupportedEncodingException e)
                {
                    // An encoding failure leaves requestBody empty and is only logged.
                    ActivationLog.e(LOG_TAG, "UnsupportedEncodingException: " + e.getMessage());
                }

                if(validationType != null && token != null)
                {
                    String queryParam = buildValidationParam(validationType, token);
                    if(!TextUtil.isNullOrEmpty(queryParam))
                    {
                        // The code or token parameter goes after the DS fields, e.g.
                        // "...&dsRegKey=...&token=abc".
                        requestBody = requestBody.concat("&").concat(queryParam);
                    }
                }
            }

            return requestBody;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Nothing is posted if the task was cancelled or the activity was collected.
            if(!isCancelled() && browserRef.get() != null)
            {
                ActivationBrowser b = browserRef.get();
                if(referrerFlow)
                {
                    String activationToken = ApplicationPrefs.getInstance(b.getApplicationContext()).getReferrerToken();
                    try
                    {
                        result = appendToken(result, activationToken);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        ActivationLog.e(LOG_TAG, e.getMessage());
                    }
                    // Storing the referrer token on the activity lets processHTML pass it to
                    // loadActivationData once the result page loads.
                    b.activationToken = activationToken;
                }
                // The body is sent as UTF-8 bytes, and WebView loads the server's reply, which
                // then triggers onPageFinished.
                byte[] postData = EncodingUtils.getBytes(result, "UTF-8");

                // sanity check
                if(b != null && b.webView != null)
                {
                    b.webView.postUrl(taskUrl, postData);
                }
            }
        }
    }

    /**
     * Failures are contained: null data or any exception is only logged, and the request is still
     * sent without the DS fields.
     */
    private static void addDSData(StringBuffer body)
    {
        try
        {
            DSRegistrar registrar = new DSRegistrar(App.getContext());
            ActivationLog.d(LOG_TAG, "Getting DSReg data start...");
            DSRegData data = registrar.getDSRegData("", "");
            ActivationLog.d(LOG_TAG, "DSReg data End...");
            if (data != null)
            {
                body.append("&dsRegType=");
                body.append(data.type);
                body.append("&dsRegUuid=");
                body.append(data.uuid);
                body.append("&dsRegSig=");
                body.append(data.signature);
                body.append("&dsRegCountryCode=");
                body.append(data.countryCode);
                // A non-empty encKey is sent as dsRegEncKey; otherwise the plain key is sent as
                // dsRegKey. Values are appended as returned, without URL encoding here.
                body.append(TextUtil.isNullOrEmpty(data.encKey) ? "&dsRegKey=" : "&dsRegEncKey=");
                body.append(TextUtil.isNullOrEmpty(data.encKey) ? data.key : data.encKey);
            }
            else
            {
                ActivationLog.e(LOG_TAG, "DS Registration data is null, registration cannot proceed!!!");
            }
        }
        catch(Exception e)
        {
            ActivationLog.e(LOG_TAG, "addDSData: ", e.getMessage());
        }
    }

    /**
     * Created in onCreate, so it uses the main thread's looper, and the messages it handles run on
     * the UI thread.
     */
    public static class ReferrerCodeActivationHandler extends Handler
    {
        /**
         * Weak reference, so messages arriving after the activity is gone are dropped.
         */
        private final WeakReference<ActivationBrowser> browserRef;

        private ReferrerCodeActivationHandler(ActivationBrowser browser)
        {
            browserRef = new WeakReference<>(browser);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            ActivationBrowser b = browserRef.get();

            switch(msg.what)
            {
                case HMSG_CNC_ERROR:
                    if(b != null)
                    {
                        b.dialogHelper.showInstallError();
                    }
                    break;
                case HMSG_CNC_HELLO_IN_PROGRESS:
                    if(b != null)
                    {
                        b.setProgressBarVisible();
                    }
                    break;
                case HMSG_PROCEED_ACTIVATION:
                    if(b != null)
                    {
                        Object obj = msg.obj;
                        if(obj != null)
                        {
                            // msg.obj must be a DeviceActivateJob; any other type throws
                            // ClassCastException here.
                            b.proceedActivation((DeviceActivateJob) obj);
                        }
                    }
                    break;
            }
        }
    }

    private void setProgressBarVisible()
    {
        // Null-guarded, and it sets visibility only when the bar is not already visible.
        if(progressBar != null && progressBar.getVisibility() != View.VISIBLE)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
