/*
 * Follows an HTTP probe from the session's lookup URL through 302 redirects and meta refresh tags
 * until it reaches a 200 page without a refresh, then decides how to log in. On entry it resets
 * the redirect count and action queue, takes the SSID and BSSID from the NetworkPayload, loads
 * stored FHIS data for that SSID and starts the chain. Each asynchronous response updates lastUrl
 * and requests it again. On the final page, a matching stored regex either launches
 * FHISWebViewActivity for a js action or posts AuthenticateEvt for an http action; missing data or
 * no match launches the web view to submit the first form. Failures record the result and post
 * LookupFailedEvt, while web view events received during the state post TestAmIOnReqEvt or append
 * entries to an indexed queue.
 */
package com.sollevel.auth.fhis.state;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.util.ConnectConfig;
import app.util.TextUtil;

import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.db.FhisDataBase;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.NetworkPayload;
import com.sollevel.auth.fhis.redirect.RedirectUtil;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * FHIS data lookup state
 */
public class FhisLookupState extends FhisBaseState
{
	private StatusHandler statusListener;

	/* Request/response entries reported by the web view during lookup */
	private AccumulatorGroup actionsQueue;
	/**
	 * The session's FHIS accumulator, fetched again on each entry; the failure, authenticate and
	 * amIOn events posted here all carry it.
	 */
	private AccumulatorGroup fhisAccumulator;
	private FhisDataBase fhisData;
	private Context context;
	private String ssid;
	private String bssid;
	/**
	 * Current URL of the chain. Each redirect or meta refresh replaces it with an absolute URL
	 * resolved against the previous value, and its value at the final page is handed to the web
	 * view.
	 */
	private String lastUrl;
	private ReqRespHandler reqRespListener;
	/**
	 * Running number for queue keys, reset to 1 when the queue is created.
	 */
	private int actionsQueueIndex;
	private String actionsQueueIndexKey= "fhisActionsQueueIndex";
	/**
	 * Counts 302 redirects and meta refreshes together; it is reset to 0 on each entry.
	 */
	private int redirectCount;
    /**
     * Set on entry when stored FHIS data exists for the SSID; processFhisLogin branches on it.
     */
    private boolean hasFhisData =false;

	public FhisLookupState(Context context, StateMachine fhisSession)
	{
		super("FHISLookupState: ", fhisSession);
		// Listeners are created once and subscribed on every entry, then unsubscribed in both
		// onExit and onTimeout.
		statusListener = new StatusHandler();
		reqRespListener = new ReqRespHandler();
		this.context = context;
	}

	/**
	 * Forwards the error code of each web view status event as a TestAmIOnReqEvt that carries the
	 * FHIS accumulator.
	 */
	private class StatusHandler extends OMEventReceiver<OMFhisWebViewStatusEvent>
	{
		@Override
		public void onEvent(OMFhisWebViewStatusEvent e)
		{
			ConnectionLog.info(ownerName, stateName, "receive OMFhisWebViewStatusEvent");
			int errorCode = e.getErrorCode();
			postAmIOnRequest(errorCode);
		}
	}

	/**
	 * Appends each web view request/response string to the actions queue.
	 */
	private class ReqRespHandler extends OMEventReceiver<OMFhisWebViewReqRespEvent>
	{
		@Override
		public void onEvent(OMFhisWebViewReqRespEvent e)
		{
			ConnectionLog.info(ownerName, stateName, "receive OMFhisWebViewReqRespEvent");
			String reqResp = e.getReqResp();
			// The queue is created lazily on the first event after onEnter, which resets it to
			// null; it starts indexing at 1 and is attached to the FHIS accumulator only once.
			if (actionsQueue == null)
			{
				actionsQueue = new AccumulatorGroup("fhisActionsQueue");
				actionsQueueIndex = 1;
				fhisAccumulator.addAccumulator(actionsQueue);
			}
			addActionsQueueEntry(reqResp);
		}
	}

	/**
	 * Post amIOn_request event
	 */
	private void postAmIOnRequest(int sqmCode)
	{
		TestAmIOnReqEvt amIOn_re= new TestAmIOnReqEvt(sqmCode);
		amIOn_re.setAccumulator(fhisAccumulator);
		super.postEvent(amIOn_re);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();

		redirectCount = 0;
		lastUrl = super.getLookUpUrl();
		fhisAccumulator = super.getFhisAccumulator();
		actionsQueue = null;
		// A null payload skips this block, leaving ssid and bssid from any earlier entry, and
		// startLookup then fails with 17001.
		if (getPayload() instanceof NetworkPayload)
		{
			NetworkPayload netPayload = (NetworkPayload) getPayload();
			ssid = netPayload.getSsid();
			bssid = netPayload.getBssid();
		}
		// Stored data is found by SSID alone; the BSSID is only logged and recorded.
		FhisData tmpFhisData = FhisDbHelper.getInstance(appContext).getFhisData(ssid);
		/*
		 * Set global fhisData variable. If found, add its raw data to fhisAccumulator
		 */
		fhisData = tmpFhisData;
        hasFhisData = false;
		if(tmpFhisData!=null)
		{
            hasFhisData = true;
			fhisAccumulator.addLeafAccumulator(new LeafAccumulator("fhisconfig", tmpFhisData.getRawData()));
		}
		startLookup((NetworkPayload) getPayload());
		EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, statusListener);
		EventCenter.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, reqRespListener);
	}

	@Override
	public void onExit()
	{
		super.onExit();
		EventCenter.getInstance().unsubscribe(statusListener);
		EventCenter.getInstance().unsubscribe(reqRespListener);
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(ownerName, stateName, "Timeout during lookup state");
		EventCenter.getInstance().unsubscribe(statusListener);
		EventCenter.getInstance().unsubscribe(reqRespListener);
		// 22010 marks a timeout; the listeners are removed first so that web view events arriving
		// later post nothing.
		notifyLookupFailure(22010);
	}

	/**
	 * Get meta-refresh URL from HTML content
	 * @param context captive page content
	 */
	public String getMetaRefreshUrl(String context)
	{
		if (context != null)
		{
			// The first meta tag that yields a refresh URL wins; for example, a description tag
			// followed by a refresh tag returns the refresh target.
			ArrayList<String> list = findMetaTags(context);
			for (String e : list)
			{
				String targetUrl= getUrl(e);
				if ( targetUrl != null){
					return targetUrl;
				}
			}
		}
		return null;
	}

	/**
	 * find meta element
	 * @param context
	 * @return list of meta elements
	 */
	 ArrayList<String> findMetaTags(String context)
	{
		ArrayList<String> res= new ArrayList<String>();
		// Matching ignores case by searching a lowercased copy, while each tag is cut from the
		// original text.
		String lowerCase= context.toLowerCase();
		String metaStart= "<meta";
		String metaEnd= ">";
		int startIndex= 0;
		while ( startIndex != -1)
		{
			startIndex= lowerCase.indexOf(metaStart, startIndex);
			if ( startIndex == -1)
			{
				break;
			}
			// Each tag ends at the first '>' after it; a '<meta' with no later '>' is skipped.
			int endIndex= lowerCase.indexOf(metaEnd, startIndex);
			if ( endIndex != -1)
			{
				String temp= context.substring(startIndex, endIndex + metaEnd.length());    //include ">" in temp

				ConnectionLog.info(ownerName, stateName,
						"element: " + temp);
				res.add(temp);
			}
			// Moving one past the match starts the next search beyond this '<meta', so each tag is
			// found only once.
			startIndex++;
		}
		return res;
	}

	/**
	 * Returns the text after "url=" (and a quote right after it) up to the next double quote, or
	 * the next ">" when there is no quote, from a meta refresh tag.
	 */
	public String getUrl(String element)
	{
		String urlKeyword= "url=";
		String lowerCase= element.toLowerCase();
		String equiv= "http-equiv";
		String refresh= "refresh";
		String content= "content";

		// A tag counts only if it contains http-equiv, refresh and content anywhere; the url=
		// search then runs over the whole tag.
		if ((lowerCase.contains(equiv) && lowerCase.contains(refresh) && lowerCase.contains(content)))
		{
			int startIndex= lowerCase.indexOf(urlKeyword);
			if (startIndex == -1)
			{
				//no url in content
				return null;
			}
			startIndex += urlKeyword.length();  //move to the line beginning of url
			if (lowerCase.startsWith("\"", startIndex))
			{
				startIndex++;
			}
			String endPoint = "\"";
			int endIndex = lowerCase.indexOf(endPoint, startIndex);
			if (endIndex == -1)
			{
				endPoint = ">";
				endIndex = lowerCase.indexOf(endPoint, startIndex);
				if (endIndex == -1)
					// should not happen
					return null;
			}
			return element.substring(startIndex, endIndex);
		}

		return null;
	}

	/**
	 * start FHIS lookup
	 * @param payload SSID/BSSID
	 */
    private void startLookup(NetworkPayload payload)
    {
		// Fails with 17001 before any request is sent.
		if (payload == null)
		{
			ConnectionLog.error(ownerName, stateName, "No sniff URL configured");
			notifyLookupFailure(17001);
			return;
		}
		ConnectionLog.info(ownerName, stateName, "startLookup: ssid = ",
				ssid, " , bssid = ", bssid);


		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("ssid", ssid));
		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("bssid", bssid));
		// The chain starts from the session's lookup URL, which is set on entry.
		continueLookup(lastUrl);
	}

	/**
	 * extract header body from response
	 * @param response URL response
	 * @return header body string
	 */
	private String extractBody(HttpResponse2 response)
	{
		if (response != null)
		{
			return response.getResponseBody();
		}
		return null;
	}

	/**
	 * Get absolute URL string
	 * @param url URL or path string
	 */
	private String getAbsoluteUrl(String url)
	{
		try
		{
			URI uri = new URI(lastUrl);
			url= uri.resolve(url).toString();
			ConnectionLog.info(ownerName, stateName, "mLastURL: " + url);
			return url;

		}
		catch (URISyntaxException ex)
		{
			ConnectionLog.error(ownerName, stateName, "URISyntaxException in getAbsoluteUrl:", ex.getMessage());
		}
		catch(Exception e)
		{
            ConnectionLog.error(ownerName, stateName, "Exception in getAbsoluteUrl:", e.getMessage());
		}
		return null;

	}

	/** 
	 * follow redirect
	 * @param response, URL response
	 * @return false if the lookup failed and must not continue
	 */
	private boolean followRedirect(HttpResponse2 response)
	{
		// Pre-increment allows six redirects; the seventh fails with 17502. Meta refreshes share
		// this count.
		if (++redirectCount > 6)
		{
            ConnectionLog.info(ownerName, stateName, "FHIS failure, redirect count exceeded!!!");
			notifyLookupFailure(17502);
			return false;
		}

		// A null or empty target ends the lookup with 17302.
		String resultUrl = new RedirectUtil().getHeaderORMetaRefreshURL(response);
		if (TextUtil.isNullOrEmpty(resultUrl))
		{
            ConnectionLog.info(ownerName, stateName, "Error: 302 Location header not found");
			notifyLookupFailure(17302);
			return false;
		}
        ConnectionLog.info(ownerName, stateName, "Found redirect URL:", resultUrl);
		// Returning true tells the caller to request the new lastUrl.
		lastUrl = getAbsoluteUrl(resultUrl);
		return true;

	}

	/**
	 * Request the URL and keep following 302 redirects and meta refresh URLs
	 * until the captive page is reached
	 */
	private void continueLookup(String urlString)
	{
        ConnectionLog.info(ownerName, stateName, "continueLookup url = ", urlString);
        HttpClientFactory apacheFactory = new HttpClientFactory();
        // Each response either ends the lookup or calls continueLookup again from inside the
        // callback, so only one request is in flight at a time; 0 with a null body matches the GET
        // used elsewhere.
        apacheFactory.getApacheInstance(ConnectConfig.appName).sendHttpRequest(urlString, 0, null, new AsyncResponseHandler()
        {
            @Override
            public void onError(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLog.error(ownerName, stateName,
                        "Http error. statusCode=", statusCode);
                addErrorTrace(String.valueOf(response.getResponseCode()), response.getThrowable().getMessage());
                // Status -4 gets its own code, 23420; any other error status maps to 17402.
                int errorCode = statusCode != -4 ? 17402 : 23420;
                notifyLookupFailure(errorCode);
            }

            @Override
            public void onSuccess(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLog.debug(ownerName, stateName, "statusCode=", statusCode);
                switch (statusCode) {
                    case 200: // a 200 page may still redirect through a meta refresh
                        String context = extractBody(response);
                        if (context == null) {
                            ConnectionLog.error(ownerName, stateName, "no captive page source exists");
                            notifyLookupFailure(22002);
                            return;
                        }
                        String metaRefreshURL;
                        if (!((metaRefreshURL = getMetaRefreshUrl(context)) == null)) {
                            // Meta refreshes share the counter and limit with 302 redirects: after
                            // five earlier redirects this one becomes the sixth and proceeds, and
                            // a seventh fails.
                            if (++redirectCount > 6) {
                                ConnectionLog.info(ownerName, stateName, "FHIS failure, redirect count exceeded!!!");
                                notifyLookupFailure(17502);
                                return;
                            }
                            applyMetaRefresh(metaRefreshURL);
                            // The break leads to continueLookup(lastUrl) after the switch.
                            break;
                        } else {
                            // A 200 page with no meta refresh is the final page; its URL and
                            // source are recorded before the login is handled.
                            ConnectionLog.info(ownerName, stateName, "captive page url :  ", urlString);
                            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("probeURL", urlString));
                            ConnectionLog.debug(ownerName, stateName, "captive page source :  ", context);
                            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("captivePageSource", context));
                            processFhisLogin(context);
                            return;
                        }

                    case 302:
                        if (!followRedirect(response)) {
                            return;
                        }
                        break;
                    /* other status codes are treated as errors */
                    default:
                        // For example, 301 or 404 ends here with an error trace and 17402.
                        ConnectionLog.error(ownerName, stateName, "FHIS failure: HTTP code = ", statusCode);
                        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                        notifyLookupFailure(17402);
                        return;
                }
                // Reached only after a meta refresh or a followed 302; it requests the updated
                // lastUrl.
                continueLookup(lastUrl);
            }
        });
	}

	/**
	 * Process FHIS data
	 * @param responseString context
	 */
	private void processFhisLogin(String responseString)
	{
		Intent intent;
		Bundle bundle;
        ConnectionLog.debug(ownerName, stateName, "get to the landing page, processFhisLogin");

        // There are three outcomes. No stored data (22101) and no matching regex (22201) both
        // launch the web view to submit the first form, while a match runs the matched action.
        if(hasFhisData)
        {
            RedirectUtil redirectUtil = new RedirectUtil();
            // A null result means no stored regex matched the page source.
            RedirectUtil.RegexActionMatch result = redirectUtil.getRegexActionMatch((FhisData)fhisData, responseString);

            if (result == null)
            {
                ConnectionLog.info(ownerName, stateName, "regex not found, submit the first form");
                ConnectionLog.debug(ownerName, stateName, "launch FHISWebViewActivity");
                intent = new Intent(context, FHISWebViewActivity.class);
                bundle = new Bundle();
                bundle.putString("lastUrl", lastUrl);
                bundle.putString("ssid", ssid);
                bundle.putBoolean("submitFirstForm", true);
                bundle.putInt("errorCode", 22201);
                intent.putExtras(bundle);
                // NEW_TASK is required when starting an activity from a non-Activity context, and
                // CLEAR_TOP closes any activities above an existing instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }

            String regex=result.getRegex();
            String blobId=result.getActionId();
            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regexMatch", Boolean.toString(true)));
            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regex", regex));
            ConnectionLog.info(ownerName, stateName, regex, "matches regex in fhisdatabase, blobId is ",blobId);
            ConnectionLog.info(ownerName, stateName, String.format("FHISData : %s", fhisData.toString()));
            // The matched action id selects the action, and its type decides the branch below.
            String actionType= ((FhisData)fhisData).getFhisAction(blobId).getActionType();

            // Type matching ignores case; any type other than js or http is only logged, so no
            // event is posted and no activity is started.
            if (actionType.equalsIgnoreCase("js"))
            {
                int errorCode;
                // An empty action id is passed to the web view as 22301; otherwise the code is -1.
                if (TextUtil.isNullOrEmpty(blobId))
                {
                    errorCode = 22301;
                }
                else
                {
                    errorCode = -1;
                }

                ConnectionLog.debug(ownerName, stateName, "launch FHISWebViewActivity");
                intent = new Intent(this.context, FHISWebViewActivity.class);
                bundle = new Bundle();
                bundle.putString("lastUrl", lastUrl);
                bundle.putString("ssid", ssid);
                bundle.putBoolean("submitFirstForm", false);
                bundle.putInt("errorCode", errorCode);
                bundle.putString("regex", regex);
                bundle.putString("regexActionId", blobId);
                // The whole FhisData object is put into the bundle as a Serializable, along with
                // the regex and action id.
                bundle.putSerializable("jsFhisData", (FhisData) fhisData);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else if (actionType.equalsIgnoreCase("http"))
            {
                // authenticate with the HTTP action
                AuthenticateEvt authEvt = new AuthenticateEvt(blobId, fhisData);
                // For an http action the lookup ends by posting AuthenticateEvt with the action id
                // and data; the event carries the FHIS accumulator.
                authEvt.setAccumulator(fhisAccumulator);
                super.postEvent(authEvt);
            }
            else
                ConnectionLog.error(ownerName, stateName, String.format("Invalid actionType = %s",actionType));
        }
        else {
            ConnectionLog.info(ownerName, stateName, ssid, " does not exist in fhis database, submit the first form");
            ConnectionLog.debug(ownerName, stateName, "launch FHISWebViewActivity");
            intent = new Intent(context, FHISWebViewActivity.class);
            bundle = new Bundle();
            bundle.putString("lastUrl", lastUrl);
            bundle.putString("ssid", ssid);
            bundle.putBoolean("submitFirstForm", true);
            bundle.putInt("errorCode", 22101);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
	}


	private void applyMetaRefresh(String metaRefreshURL)
	{
        ConnectionLog.info(ownerName, stateName, "Found MetaRefresh URL:", metaRefreshURL);
        // The refresh target resolves against the URL of the page that contained it.
        lastUrl = getAbsoluteUrl(metaRefreshURL);
	}

	private void notifyLookupFailure(int errorCode)
	{
		/* send errorCode back */
		addAuthenticationResult(errorCode, "0");
		// The preceding call has already recorded the code with connection status "0" in both the
		// state and main accumulators; the event then carries the FHIS accumulator.
		LookupFailedEvt failureEvent = new LookupFailedEvt(errorCode);
		failureEvent.setAccumulator(fhisAccumulator);
		super.postEvent(failureEvent);
	}

	/**
	 * Add web view request/response entry to accumulator
	 * @param result web view request/response
	 */
	private void addActionsQueueEntry(String result)
	{
		// Keys are the base key followed by the running number, so the first entry after each
		// onEnter is fhisActionsQueueIndex1.
		actionsQueue.addLeafAccumulator(new LeafAccumulator(actionsQueueIndexKey + actionsQueueIndex, result));
		actionsQueueIndex++;
	}
}
