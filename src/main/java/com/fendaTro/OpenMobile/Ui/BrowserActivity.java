/*
 * Shows a captive-portal captcha page in a WebView and closes itself with a result once the page
 * or the connection logic decides the outcome. onCreate loads the URL from the launching intent. A
 * WebViewClient then checks each finished page URL for a success or error marker. Meanwhile a
 * weak-reference listener, subscribed in onResume and removed in onPause, receives connection
 * progress events and maps their status to a result code. Both paths report through the shared
 * ConnectionManager or setResult and finish, with closeWithResult moving event-driven closes onto
 * the UI thread. Captcha success and timeout are also broadcast with the time since the latest
 * page load began.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import app.network.ConnectionManager;
import app.wifi.WifiNetwork;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.util.Logger;
import app.util.TextUtil;

import java.lang.ref.WeakReference;

public class BrowserActivity extends BaseActivity
{	
	ProgressBar progressBar;
	private WebView webView;
	/**
	 * False until the first onResume; every later resume counts as a fresh captcha and resets the
	 * poll time.
	 */
	private boolean captchaShown = false;
    /*
     *  Listen for connection progress events
     */  
    private CaptchaProgressListener progressEventListener = new CaptchaProgressListener(this);
    private final static String TAG = "OM.BrowserActivity";
	ConnectionManager connectionManager;
	/**
	 * Elapsed realtime of the latest page start, which broadcastCaptchaEvent reads to compute the
	 * reported duration; 0 until the first page starts.
	 */
	long startTime = 0;
	/**
	 * Network name from the launch intent, passed along in every captcha broadcast.
	 */
	String ssid = "";

	/**
	 * The captcha page of a network, as the home screen's browser action and the captcha
	 * notification open it.
	 */
	public static Intent getCaptchaIntent(Context context, String captchaUrl, String ssid)
	{
		return new Intent(context, BrowserActivity.class)
				.putExtra("com.fendaTro.OpenMobile.CAPTCHAURL", captchaUrl)
				.putExtra("com.fendaTro.OpenMobile.SSID", ssid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		webView = (WebView)findViewById(R.id.help_webview);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		setTitle(getString(R.string.entity_name));
		connectionManager = ConnectionManager.getInstance(App.getContext());

		Bundle extras = getIntent().getExtras();
		// An intent without extras makes getExtras return null here, so the activity must be
		// started with the intent built by getCaptchaIntent.
		String url = extras.getString("com.fendaTro.OpenMobile.CAPTCHAURL");
		ssid = extras.getString("com.fendaTro.OpenMobile.SSID");
		// Scale 0 leaves the initial zoom to the WebView default; with overview mode and a wide
		// viewport, the page is laid out at its own width and zoomed out to fit the screen.
		webView.setInitialScale(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
				progressBar.setVisibility(View.INVISIBLE);
				// Matching is on substrings of the finished URL. A success marker anywhere in the
				// path or query closes the page with RESULT_OK and marks WiFi as connecting, while
				// the error CGI path closes it with RESULT_CANCELED and clears that flag. Any
				// other page stays open.
				if (url.contains("qa_success_pre_auth") || url.contains("qa_success_pre_auth_p0"))
				{
					Logger.d(TAG, "Closing webview since captcha was solved");

					connectionManager.setWifiConnecting(true);
					setResult(Activity.RESULT_OK);
					finish();
				}
				else if (url.contains("/access/error.cgi"))
				{
					Logger.d(TAG, "Closing webview since captcha was failed");

					connectionManager.setWifiConnecting(false);
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Reset on each page start, so a later broadcast measures from the most recent
				// load rather than the first.
				startTime = SystemClock.elapsedRealtime();
				super.onPageStarted(view, url, favicon);
			}

		});
		startTime = 0;
         
		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			Logger.i(TAG, "User has clicked the back key");
			// While a WiFi connection is in progress, back asks for confirmation. Otherwise it
			// falls through to a normal back press, and the back key is always consumed.
			if (connectionManager.isWifiConnecting())
			{
				showCancelDialog();
				return true;
			}
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause()
    {
        EventCenter.getInstance().unsubscribe(progressEventListener);
        super.onPause();
    }
    
    protected void onResume()
    {
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressEventListener);
        // Called on every resume, so the first resume only arms captchaShown and each one after it
        // resets the connection manager's poll time.
        onCaptchaShown();
        // When the device is no longer associated, the WebView is detached and destroyed before
        // the page finishes with RESULT_CANCELED. Exceptions here are only logged, and
        // super.onResume still runs.
        if(!connectionManager.isAssociated())
		{
			WebView view = (WebView) this.findViewById(R.id.help_webview);
			try {
				if (view != null) {
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						parent.removeView(view);
						view.destroy();
					}
				}
				setResult(Activity.RESULT_CANCELED);
				finish();
			} catch (IllegalStateException ise) {
				Logger.e(TAG, "IllegalStateException:" + ise.getMessage());
			} catch (Exception e) {
				Logger.e(TAG, "Exception: " + e.getMessage());
			}
		}
        super.onResume();
    }
    private void showCancelDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.captcha_cancel_message).setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				closeWithResult(Activity.RESULT_CANCELED);
			}
		}).setNegativeButton(R.string.No, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{

			}
		});

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}
	
	/**
	 * runOnUiThread runs the close at once when already on the UI thread and posts it otherwise,
	 * so both progress events and the dialog button can use it.
	 */
	private void closeWithResult(int code)
	{
		final int resultCode = code;
		runOnUiThread(new Runnable()
		{

			public void run()
			{
				setResult(resultCode);
				finish();

			}
		});
	}
	private void onProgressEvent(OMConnectionProgressEvent event)
    {
        // MDS progress is ignored, so only non-MDS events can close this page.
        if(event.getNetworkType()==NetworkType.MDS)
            return;                 
        ConnectionState status = event.getStatus();
       
        // Gateway rejection closes with 3, login failure with RESULT_CANCELED, and timeout,
        // failure and disconnect with 2. Statuses not listed here leave the page open.
        switch(status)
        {
        	case CAPTCHA_GATEWAY_REJECTED:
        		Logger.e(TAG, "closing the webview, errorCode: ", event.getStatusCode());
        		closeWithResult(3);
				break;
        		
        	case CAPTCHA_CLOSE_LOGIN_FAILED:
        		Logger.e(TAG, "closing the webview, as authentication failed");
        		closeWithResult(Activity.RESULT_CANCELED);
                break;
            case CAPTCHA_SUCCESS:
				// The cast assumes CAPTCHA_SUCCESS events carry a WifiNetwork. Only the CG access
				// type closes the page, with result 0, which equals RESULT_CANCELED.
				if(((WifiNetwork)event.getNetwork()).getAccessType()==AuthMethod.CG){
					Logger.e(TAG, "closing the webview");
					closeWithResult(0);
					 
				}
				broadcastCaptchaEvent("captchasuccess", ssid);
				break;
            // Timeout broadcasts its event and then falls through to the shared close with result
            // 2, as CAPTCHA_FAILED and DISCONNECTED do.
            case CAPTCHA_TIMEOUT :
            	broadcastCaptchaEvent("captchatimeout",ssid);
            case CAPTCHA_FAILED:
            case DISCONNECTED:
            	Logger.e(TAG, "closing the webview, errorCode: ", event.getStatusCode());
            	closeWithResult(2);
        }
    }
	final void broadcastCaptchaEvent(String eventName, String ssid)
	{
		if (TextUtil.isNullOrEmpty(eventName)) return;
		// Measured from startTime: a page that started at 40000 ms and an event at 52500 ms report
		// 12500 ms. If no page has started, startTime is 0 and the duration is the whole elapsed
		// realtime.
		long duration = SystemClock.elapsedRealtime() - startTime;

		OMConnectionCaptchaEvent omcce = new OMConnectionCaptchaEvent(eventName, ssid, duration);
		EventCenter.getInstance().broadcast(omcce);
	}
	private void onCaptchaShown()
    {
        if(!captchaShown)
        {
            captchaShown=true;
            return;
        }
        // If this method is called after the captcha has been shown then it means
        // that a new captcha has been shown. So reset the polling time
        Logger.i(TAG, "Captcha shown to user, resetting poll time");
        connectionManager.resetPollTime();
    }

	/**
	 * Hands the connection progress events to the page while it is shown; a weak reference, so
	 * that the subscription does not keep a closed page alive.
	 */
	private static class CaptchaProgressListener extends OMEventReceiver<OMConnectionProgressEvent>
	{
		private final WeakReference<BrowserActivity> activityRef;

		CaptchaProgressListener(BrowserActivity activity)
		{
			activityRef = new WeakReference<BrowserActivity>(activity);
		}

		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			BrowserActivity activity = activityRef.get();
			// Nothing is delivered once the activity has been garbage-collected, or for a null
			// event.
			if (activity != null && event != null)
			{
				activity.onProgressEvent(event);
			}
		}
	}
}
