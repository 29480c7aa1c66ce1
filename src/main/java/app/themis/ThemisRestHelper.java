/*
 * Sends batches of Wi-Fi access point groups and cellular network descriptions to a REST query
 * endpoint as JSON, parses the reply into ThemisApResponse and CellularNetwork objects, and
 * broadcasts the outcome through EventCenter. processNewNetworks builds the request body and
 * either posts it synchronously on the default network or, for batched queries, asks
 * NetworkTransport for a cellular network. When that network is only requested, the batch waits in
 * pendingNetworkBatches until MobileNetworkCallback sends it or RequestTimeoutTask fails it after
 * ten seconds. Each ThemisHttpRequest carries one QueryState, and its success path posts a
 * ThemisResponseEvent back to this StateMachineThread, whose onEvent republishes it. Failures fall
 * back to the scan cache, broadcast the unanswered groups with code -1, and drive the BackOff
 * manager by status code.
 */
package app.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import app.backoff.BackOff;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.connect.model.TransportNetwork;
import app.network.NetworkTransportHelper.RequestStatus;
import app.events2.EventCenter;
import app.http2.HttpResponse2;
import app.http2.ResponseCallback;
import app.http2.IpassHttpClient;
import app.network2.NetworkService;
import app.network2.OMNetwork;
import app.themis.cellular.CellularNetwork;
import app.themis.cellular.CellularNetworkRequest;
import app.cache.policy.CachePolicy;
import app.net.transport.NetworkAvailableListener;
import app.net.transport.NetworkTransport;
import app.util.Logger;
import app.util.StateMachineThread;
import app.util.TextUtil;

import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisRestHelper extends StateMachineThread   {
    /**
     * Static, so every instance shares it and each constructor call overwrites it; all singleton
     * lookups in this class go through it.
     */
    private static Context appContext;
    /**
     * Static lock shared by processNewNetworks, MobileNetworkCallback and RequestTimeoutTask; it
     * guards pendingNetworkBatches so a queued batch is handled by exactly one of the callback or
     * the timeout.
     */
    private static final Object networkLock = new Object();
    /**
     * Batches waiting for a requested cellular network; filled by processNewNetworks and emptied
     * by whichever of MobileNetworkCallback or RequestTimeoutTask runs first under networkLock.
     */
    private List<QueryState> pendingNetworkBatches = new ArrayList<>();
    private Timer timer;
    /**
     * Guards creation and cancellation of timer and timeoutTask, separately from networkLock.
     */
    private final Object timerLock = new Object();
    private RequestTimeoutTask timeoutTask;
    /**
     * Set to null by uninitialize, which is why clearFromCache checks it before use.
     */
    private ThemisHandler scanCache;
    private BackOff backOffManager;

    /**
     * The state machine thread is started before the context, BackOff and cache fields are
     * assigned.
     */
    public ThemisRestHelper(Context context, ThemisHandler scanCache) {
        super("OM.ThemisRestHelper");
        super.start();

        appContext = context;
        backOffManager = new BackOff();
        this.scanCache = scanCache;
    }

    /**
     * Passed to NetworkTransport.requestNetwork; it only matters when that call returns REQUESTED
     * and the network arrives later.
     */
    private class MobileNetworkCallback implements NetworkAvailableListener {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void OnNetworkAvailable(Network network) {
            // Holding networkLock while cancelling the timer and draining the list means a batch
            // is either sent here or failed by the timeout, never both.
            synchronized(networkLock) {
                cancelTimer();
                for (QueryState queryState: pendingNetworkBatches) {
                    // A null network skips every batch, and the list is still cleared below.
                    if (network == null || queryState == null) {
                        continue;
                    }

                    Logger.info("OM.ThemisRestHelper", "Received mobile network. Sending request");
                    // Each queued batch gets its own request bound to the network's socket factory
                    // and is sent asynchronously, so its reply arrives through onResponse.
                    ThemisHttpRequest request = new ThemisHttpRequest("ExampleLocator", network.getSocketFactory(), queryState);
                    ArrayList<AddressGroup> addressGroups = queryState.getPendingAPRequestList();
                    // The JSON body is rebuilt from the queued QueryState at send time, using the
                    // same builder as processNewNetworks.
                    String requestJson = getJSONObjectforFindNetworks(addressGroups,
                            queryState.getPendingCNRequestList(),
                            queryState).toString();
                    request.sendHttpRequestAsync(addressGroups, ConfigManager.getInstance(appContext).getKronosRestAPQueryApi(), requestJson);
                }
                // Clearing after the loop means each queued batch is sent at most once; a later
                // callback finds nothing to send.
                pendingNetworkBatches.clear();
            }
        }
    }

    /**
     * Runs ten seconds after scheduleTimeout if no cellular network arrived, releasing the network
     * request and failing every queued batch.
     */
    private class RequestTimeoutTask extends TimerTask {
        /**
         * True from creation until run finishes; scheduleTimeout reads it so a second timer is not
         * started while one is still pending.
         */
        private boolean queued = true;

        public boolean isTimerQueued() {
            return queued;
        }

        @Override
        public void run() {
            Logger.info("OM.ThemisRestHelper", "Network Request Timed Out");
            synchronized (networkLock) {
                // The pending cellular network request is released before the queued batches are
                // failed.
                NetworkTransport.getInstance(appContext).releaseNetwork();
                for (QueryState queryState: pendingNetworkBatches) {
                    // Only batches that still have AP groups get a failure event; a batch holding
                    // only cellular requests is dropped without one.
                    if (!queryState.getPendingAPRequestList().isEmpty()) {
                        // Null responses with status -1 mark the groups as unanswered; duration
                        // and timestamps are zero because no request was ever sent.
                        OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(
                                queryState.getPendingAPRequestList(),
                                null,
                                -1,
                                queryState.getDnsQueryTime(),
                                0, 0, 0);
                        EventCenter.getInstance().broadcast(event);
                    }
                }
                pendingNetworkBatches.clear();
                // Once false, the next scheduleTimeout builds a new timer instead of returning
                // early.
                queued = false;
            }
        }
    }

    /**
     * Builds parallel request and response lists: earlier cellular successes first, then the
     * pending requests with the new results, which are only added when cns is non-empty. Example:
     * one earlier success and an empty cns give a one-pair event; no earlier success and an empty
     * cns give no broadcast at all.
     */
    private void broadcastCellularResponse(ArrayList<CellularNetwork> cns, QueryState queryState) {
        ArrayList<CellularNetworkRequest> requests = new ArrayList<>();
        ArrayList<CellularNetwork> responses = new ArrayList<>();

        if (queryState.hasSuccessfulCNResponses()) {
            requests.addAll(queryState.getSucceededCNRequestList());
            responses.addAll(queryState.getSucceededCNResponseList());
        }

        if (cns.size() > 0) {
            requests.addAll(queryState.getPendingCNRequestList());
            responses.addAll(cns);
        }

        if (responses.size() > 0) {
            // The status is always HTTP_OK because this is only called from the successful parse
            // path.
            EventCenter.getInstance().broadcast(new OMThemisFindCNResponseEvent(requests, responses, HttpURLConnection.HTTP_OK));
        }
    }

    /**
     * Called under networkLock from processNewNetworks; while a task is still queued this returns
     * early, so one ten-second window covers every batch queued during it, counted from the first.
     */
    private void scheduleTimeout() {
        if (timeoutTask != null && timeoutTask.isTimerQueued()) {
            return;
        }

        // Drops any finished timer before a new Timer and task are built.
        cancelTimer();
        synchronized(timerLock) {
            Logger.info("OM.ThemisRestHelper", "Timer Started");
            timer = new Timer();
            timeoutTask = new RequestTimeoutTask();
            timer.schedule(timeoutTask, 10 * 1000); // 10 seconds to receive mobile network
        }
    }

    /**
     * Turns a failed status into a back-off mode. The listed 5xx codes call
     * resetOnNetworkSwitch(false) and startBackOff(true). Every other non-200 code calls
     * resetOnNetworkSwitch(true), then starts back-off with false only for 400 to 451 inclusive,
     * or for -3 once the threshold of 5 is reached; anything else returns without starting
     * back-off.
     */
    private void handleErrorCode(int responseCode) {
        switch (responseCode) {
        // onRequestFailure is the only caller and runs for non-200 codes, so this case leaves the
        // back-off state untouched if reached.
        case HttpURLConnection.HTTP_OK:
            return;
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
        case HttpURLConnection.HTTP_BAD_GATEWAY:
        case HttpURLConnection.HTTP_UNAVAILABLE:
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        case HttpURLConnection.HTTP_VERSION:
        case 506:
        case 507:
        case 508:
        case 510:
        case 511:
            Logger.info("OM.Backoff", "Exponential back off started for rest AP querry");
            backOffManager.resetOnNetworkSwitch(false);
            backOffManager.startBackOff(true);
            return;

        default:
            // Runs before the range checks, so even codes that start no back-off, such as 302, set
            // this flag.
            backOffManager.resetOnNetworkSwitch(true);
            boolean startInfinite = false;
            // Example: -3 with the threshold of 5 not yet reached falls through to the final else
            // and returns without back-off; 404 starts back-off through the next branch.
            if (responseCode == -3 &&
                    backOffManager.isThresholdReached(5)) {
                startInfinite = false;
                Logger.info("OM.Backoff", "General back off started for rest AP querry");
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST &&
                responseCode <= 451) {
                startInfinite = false;
                Logger.info("OM.Backoff", "General back off started for rest AP querry");
            } else {
                return;
            }

            backOffManager.startBackOff(startInfinite);
        }
    }

    /**
     * Clears the given requests from the scan cache
     */
    private void clearFromCache(ArrayList<AddressGroup> requestList)
    {
        if(scanCache != null)
        {
            scanCache.clearFromCache(requestList);
        }
    }

    /**
     * Writes a comma after every item, so a list of a and b becomes "[a,b,]" and an empty list
     * becomes "[]"; null gives an empty string. Used only in log output.
     */
    private String listToString (final List<String> list) {
        if (list == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append('[');
        for(String item : list) {
            result.append(item).append(',');
        }

        result.append(']');
        return result.toString();
    }

    private String getClientId() {
        return ApplicationPrefs.getInstance(appContext).getClientID();
    }

    /**
     * Joins profile ID and version with ".V", e.g. ID 42 and version 3 give "42.V3"; sent as the
     * "pv" field.
     */
    private String getProfileKey()
    {
        return (ConfigManager.getInstance(this.appContext).getProfileID() +
                ".V" +
                ConfigManager.getInstance(this.appContext).getProfileVersion());
    }

    /**
     * Moves each pending AP group that now has a cached response into the succeeded request and
     * response lists, so only groups the cache cannot answer stay pending. Groups whose label has
     * no OMNetwork stay pending.
     */
    private void recheckCache(QueryState queryState) {
        ArrayList<AddressGroup> apList = queryState.getPendingAPRequestList();
        ArrayList<AddressGroup> currentAPReqList = queryState.getSucceededAPRequestList();
        ArrayList<ThemisApResponse> currentAPRespList = queryState.getSucceededAPResponseList();

        // Iterates from the end so remove(i) does not shift entries that are still to be visited.
        for(int i = apList.size() - 1; i>= 0; --i) {
            AddressGroup apRequest = apList.get(i);
            OMNetwork omNetwork = NetworkService.getInstance(appContext).getOMNetwork(apRequest.label);
            if (omNetwork == null) {
                continue;
            }

            ThemisApResponse response = scanCache.getCachedResponse(omNetwork, true);
            if(response != null) {
                currentAPReqList.add(apRequest);
                currentAPRespList.add(response);
                apList.remove(i);
            }
        }
    }

    /**
     * Reports every pending AP group as unanswered with status -1 and zero timing; used when no
     * request could be sent or the reply could not be parsed.
     */
    private void broadcastPendingResponse(QueryState queryState) {
        EventCenter eventCenter = EventCenter.getInstance();
        OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(
                queryState.getPendingAPRequestList(),
                null,
                -1,
                queryState.getDnsQueryTime(),
                0, 0, 0);
        eventCenter.broadcast(event);
    }

    /**
     * Non-200 path. recheckCache runs first so groups answerable from the cache move from pending
     * to succeeded; those successes are then posted through this thread, the remaining groups are
     * broadcast as failed with the real timing, and only then is back-off applied.
     */
    private void onRequestFailure(long requestStartTime, int responseCode, QueryState queryState) {
        long endTimeMillis = System.currentTimeMillis();
        Logger.info("OM.ThemisRestHelper", "Failed to get response from Themis server..., rechecking cache ");

        recheckCache(queryState);
        if (queryState.hasSuccessfulResponses()) {
            // Posted rather than broadcast, so it reaches onEvent on this thread just like a
            // normal success.
            postEvent(new ThemisResponseEvent(queryState.getSucceededAPRequestList(), queryState.getSucceededAPResponseList(),
                                              queryState.getDnsQueryTime(), endTimeMillis - requestStartTime, requestStartTime, endTimeMillis));
        }

        if (!queryState.getPendingAPRequestList().isEmpty()) {
            EventCenter eventCenter = EventCenter.getInstance();
            OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(
                    queryState.getPendingAPRequestList(),
                    null,
                    -1,
                    queryState.getDnsQueryTime(),
                    endTimeMillis - requestStartTime, requestStartTime, endTimeMillis);
            eventCenter.broadcast(event);
        }

        handleErrorCode(responseCode);
    }

    /**
     * Runs on the state machine thread; republishes the event's request and response lists
     * unchanged with HTTP_OK and the timing it carries.
     */
    private void handleScanListResponse(ThemisResponseEvent e) {
        if (e != null) {
            ArrayList<ThemisApResponse> extractedResponses = e.getAPResponseList();
            OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(
                    e.getNetworkRequestList(),
                    extractedResponses,
                    HttpURLConnection.HTTP_OK,
                    e.dnsQueryTime, e.durationMillis, e.startTimeMillis, e.endTimeMillis);
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.broadcast(responseEvent);
        }
    }

    /**
     * Nulling timeoutTask disables scheduleTimeout's early return; cancel stops any pending run,
     * and purge drops cancelled tasks from the timer's queue.
     */
    void cancelTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                Logger.info("OM.ThemisRestHelper", "Resetting timer");
                timeoutTask = null;
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    public JSONArray getJSONArrayForBSSIDList(AddressGroup apAddressGroup)
    {
        JSONArray jsonArray = new JSONArray();

        // Addresses are written in the group's iteration order as plain strings.
        Iterator<String> i = apAddressGroup.addresses.iterator();
        while (i.hasNext()) {
            jsonArray.put(i.next());
        }

        return jsonArray;
    }

    /**
     * Requests whose network serializes to null are left out, so the array can be shorter than the
     * request list.
     */
    public JSONArray getJSONArrayForCellularNetworkList(ArrayList<CellularNetworkRequest> requests) {
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<requests.size(); i++) {
            JSONObject networkObject = requests.get(i).getCellularNetwork().toJsonObject();
            if (networkObject != null) {
                jsonArray.put(networkObject);
            }
        }

        return jsonArray;
    }

    /**
     * One object per group in list order, each built by getJSONObjectforNetwork.
     */
    public JSONArray getJSONArrayForNetworkList(ArrayList<AddressGroup> addressGroups)
    {
        JSONArray jsonArray = new JSONArray();

        for(int i = 0; i < addressGroups.size() ; i++)
        {
            jsonArray.put(getJSONObjectforNetwork(addressGroups.get(i)));
        }

        return jsonArray;
    }


    /**
     * Builds the request body with platform, profile key, client ID, the query's location when
     * present, and the "aps" and "cns" arrays when their lists are non-null. A JSONException stops
     * adding keys and the partly filled object is still returned and sent.
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<AddressGroup> addressGroups,
                                                   ArrayList<CellularNetworkRequest> cellularNetworkRequests,
                                                   QueryState queryState)
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("pl", "android");
            jsonObject.put("pv", getProfileKey());
            jsonObject.put("did", getClientId());
            Logger.debug("OM.ThemisRestHelper", "Dialer ID for REST = ", getClientId());
            Location location = queryState.getLocation();

            if (location != null) {
                jsonObject.put("lat",location.getLatitude());
                jsonObject.put("lng",location.getLongitude());
            }

            if (addressGroups != null) {
                jsonObject.put("aps", getJSONArrayForNetworkList(addressGroups));
            }

            if (cellularNetworkRequests != null) {
                jsonObject.put("cns", getJSONArrayForCellularNetworkList(cellularNetworkRequests));
            }

            jsonObject.put("ks", null);
        } catch (JSONException e) {
            Logger.error("OM.ThemisRestHelper", "Exception:", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Each group becomes "s" with its label hex-encoded, "b" with its addresses and "se" as 1 when
     * enabled or 0 otherwise; a JSONException leaves the later keys out.
     */
    public JSONObject getJSONObjectforNetwork(AddressGroup addressGroup) {
        JSONObject networkObject = new JSONObject();
        try {
            networkObject.put("s", TextUtil.asciiToHex(addressGroup.label));
            networkObject.put("b", getJSONArrayForBSSIDList(addressGroup));
            networkObject.put("se", addressGroup.enabled? 1:0);
        } catch (JSONException e) {
            Logger.error("OM.ThemisRestHelper", "JSONException: " + e.getMessage());
        }
        return networkObject;
    }

    public boolean isBackOffActive() {
        return backOffManager.isBackOffActive();
    }

    /**
     * Only the exact ThemisResponseEvent class is handled, since getClass().equals rejects
     * subclasses; other events are ignored and any exception is caught and logged.
     */
    @Override
    protected void onEvent(StateMachineThread.Event e)
    {
        try
        {
            if (e != null)
            {
                if (e.getClass().equals(ThemisResponseEvent.class))
                {
                    handleScanListResponse((ThemisResponseEvent) e);
                }
            }
        }
        catch(Exception ex)
        {
            Logger.error("OM.ThemisRestHelper", "ThemisRestHelper raised exception " +
                    "while processing ThemisScanListResponseEvent event:", ex.getMessage());
        }
    }

    /**
     * Shuts the thread down and drops the cache and back-off manager; clearFromCache checks
     * scanCache for this state.
     */
    public void uninitialize() {
        super.shutdown();
        scanCache = null;
        backOffManager.uninitialize();
        backOffManager = null;
    }

    /**
     * Sends a bundle of networks query request to Themis Server.
     */
    synchronized int processNewNetworks(QueryState queryState, boolean isBatched,
                                        boolean isMobileNetworkAvailable) {
        // The method is synchronized on this instance, so only one batch is built and, on the
        // synchronous paths, sent at a time. A null QueryState sends nothing, and -1 is returned
        // on every path.
        if (queryState == null) {
            return -1;
        }

        // Records the call time on the back-off manager before any request is built or sent.
        backOffManager.setLastCallTime(System.currentTimeMillis());

        Logger.debug("OM.ThemisRestHelper", "processNewNetworks via Rest called for networks= ", queryState.getPendingAPRequestListString());
        try {
            ArrayList<AddressGroup> addressGroups = queryState.getPendingAPRequestList();
            String requestJson = getJSONObjectforFindNetworks(addressGroups,
                    queryState.getPendingCNRequestList(),
                    queryState).toString();
            // Stays true unless the cellular branch runs, which always sets it false, so a batch
            // is never sent on both the cellular and default networks.
            boolean useDefaultNetwork = true;
            String urlApi = ConfigManager.getInstance(appContext).getKronosRestAPQueryApi();

            //Route the request through mobile data
            if (isBatched && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    isMobileNetworkAvailable) {
                NetworkTransport transport = NetworkTransport.getInstance(appContext);
                // The callback is only used when the returned status is REQUESTED.
                RequestStatus requestValid =  transport.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_CELLULAR, new MobileNetworkCallback());

                if (requestValid == RequestStatus.AVAILABLE) {
                    Network network = transport.getTransportNetwork();

                    if (network != null) {
                        Logger.info("OM.ThemisRestHelper", "Transport Available. Sending request through mobile data");
                        // Sent synchronously on the calling thread, so its response is handled
                        // before processNewNetworks returns.
                        ThemisHttpRequest request = new ThemisHttpRequest("ExampleLocator", network.getSocketFactory(), queryState.clone());
                        request.sendHttpRequestSync(addressGroups, urlApi, requestJson);
                    } else {
                        // AVAILABLE but no Network object: the groups are reported unanswered
                        // instead of falling back to the default network.
                        broadcastPendingResponse(queryState);
                    }
                } else if (requestValid == RequestStatus.REQUESTED) {
                    Logger.info("OM.ThemisRestHelper", "Requesting transport through mobile data");
                    synchronized (networkLock) {
                        // Queuing and scheduling happen under the same networkLock as the callback
                        // and timeout, so neither can run between them.
                        pendingNetworkBatches.add(queryState.clone());
                        scheduleTimeout();
                    }
                } else {
                    // Any status other than AVAILABLE or REQUESTED reports the groups unanswered
                    // right away.
                    broadcastPendingResponse(queryState);
                }
                useDefaultNetwork = false;
            }

            if (useDefaultNetwork) {
                // A null socket factory leaves the HTTP client on its default network.
                ThemisHttpRequest request = new ThemisHttpRequest("ExampleLocator", null, queryState.clone());
                request.sendHttpRequestSync(addressGroups, urlApi, requestJson);
            }
        } catch (Exception ex) {
            // Exceptions from building or sending are only logged; no failure event is broadcast
            // from here.
            Logger.error("OM.ThemisRestHelper","processNewNetworks Exception: " + ex.getMessage());
        }

        return -1;
    }

    /**
     * Event Class: This is an internal message from the HttpRequest class
     * when there is a response to post.
     */
    class ThemisResponseEvent extends StateMachineThread.Event
    {
        ArrayList<AddressGroup> apRequests = new ArrayList<>();
        protected ArrayList<ThemisApResponse> apResponses;
        /**
         * These timing values are copied unchanged into the OMThemisFindAPResponseEvent built in
         * handleScanListResponse.
         */
        public final long  dnsQueryTime;
        public final long durationMillis;
        public final long startTimeMillis;
        public final long endTimeMillis;

        public ThemisResponseEvent(ArrayList<AddressGroup> apRequests,
                ArrayList<ThemisApResponse> apResponses,
                long dns, long durationMillis, long startTimeMillis, long endTimeMillis) {
            // The label handed to StateMachineThread.Event; onEvent dispatches on the class, not
            // this string.
            super("ThemisScanListResponseEvent");
            this.apResponses = apResponses;
            this.apRequests = apRequests;
            this.dnsQueryTime = dns;
            this.durationMillis = durationMillis;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
        }

        public ArrayList<ThemisApResponse> getAPResponseList()
        {
            return apResponses;
        }

        public ArrayList<AddressGroup> getNetworkRequestList() {
            return apRequests;
        }
    }

    /**
     * HttpRequest class handles the Http POST operation
     * of sending the request
     */
    private class ThemisHttpRequest implements ResponseCallback
    {
        /**
         * Built once in the constructor; each ThemisHttpRequest sends one batch.
         */
        IpassHttpClient httpClient = null;
        /**
         * Set only by sendHttpRequestAsync so onResponse can hand it to handleResponse; the
         * synchronous path passes its list directly.
         */
        private ArrayList<AddressGroup> requestList = new ArrayList<>();
        private IpassHttpClient.IpassHttpClientBuilder clientConfig = null;
        private String kronosName;
        /**
         * The QueryState this request reports on; both send paths pass it to handleResponse.
         */
        private final QueryState batch;

        // requestStartTime stores the System.currentTimeMillis() when the request was sent
        private long requestStartTime;

        /**
         * A null factory keeps the default network; a Network's factory pins the connection to
         * that network. Request and response logging are turned off and the connection timeout is
         * set to 60.
         */
        public ThemisHttpRequest(String kronosName, SocketFactory factory, QueryState batch)
        {
            this.kronosName = kronosName;
            this.batch = batch;
            clientConfig = new IpassHttpClient.IpassHttpClientBuilder();
            clientConfig.setConnectionTimeout(60);
            clientConfig.setLogRequest(false);
            clientConfig.setLogResponse(false);
            clientConfig.setSocketFactory(factory);

            this.httpClient = clientConfig.createUnsafeIpassHttpClient();
        }

        /**
         * Parses a 200 body. The top-level act, ttml, lat and lng values apply to every AP entry.
         * A missing "aps" array, or a missing "b" array in any entry, throws and is caught at the
         * end, which discards all parsed entries and reports every pending group as unanswered.
         */
        private void parseSuccessResponse(ArrayList<AddressGroup> addressGroups, final String response,
                                          long requestStartTime, QueryState queryState) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                ArrayList<ThemisApResponse> themisApResponses = new ArrayList<ThemisApResponse>();

                // default is CachePolicy.use in case 'act' value is missing in the JSON response
                CachePolicy ks = CachePolicy.use;
                // A missing act, or a value other than accept or ignore, leaves the policy at use.
                if(!jsonObject.isNull("act"))
                {
                    String act = jsonObject.getString("act");
                    Logger.info("OM.ThemisRestHelper", String.format("handleSuccessResponse : act value = %s", act));

                    if(act.equalsIgnoreCase("accept"))
                    {
                        ks = CachePolicy.use;
                    }
                    else if(act.equalsIgnoreCase("ignore"))
                    {
                        // With ignore, responses carry doNotUse and the queried groups are also
                        // removed from the scan cache.
                        ks = CachePolicy.doNotUse;
                        //clean-up cached entries
                        ThemisRestHelper.this.clearFromCache(addressGroups);
                    }
                }
                else
                {
                    Logger.error("OM.ThemisRestHelper", "handleSuccessResponse : act value is null!");
                }

                //default is 0. In case 'ttml' value is missing in the JSON response
                int ttl = 0;
                if(!jsonObject.isNull("ttml"))
                {
                    ttl = jsonObject.getInt("ttml");
                    Logger.info("OM.ThemisRestHelper",  String.format("handleSuccessResponse : ttml value = %d", ttl));
                    // ttml is in minutes and its sign is dropped: 5 and -5 both become 300
                    // seconds.
                    ttl = Math.abs(ttl) * 60;
                }
                else
                {
                    Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttml value is null");
                }

                /*
                 * Default is -181 in case the geolocation values are missing in the JSON response.
                 * A valid lat value is between -90 & 90 and lng value is between -180 & 180
                 */
                double lat = -181.0;
                if(!jsonObject.isNull("lat"))
                {
                    lat = jsonObject.getDouble("lat");
                }
                double lng = -181.0;
                if(!jsonObject.isNull("lng"))
                {
                    lng = jsonObject.getDouble("lng");
                }
                // -181 lies outside both valid ranges, so it marks a missing coordinate; the
                // values are passed to each response even when missing.
                if(lat!= -181.0 && lng != -181.0)
                {
                    Logger.info("OM.ThemisRestHelper", "Valid latlng values available");
                }

                ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
                // Zero stores 0; a positive ttl stores an expiry in milliseconds from the last
                // call time, e.g. last call 1,000,000 and ttl 300 give 1,300,000.
                if(ttl == 0)
                    appPrefs.setThemisTtml("ThemisRestAPQueryTtml", 0);
                else if(ttl > 0)
                    appPrefs.setThemisTtml("ThemisRestAPQueryTtml", appPrefs.getThemisLastCallTime("ThemisRestAPQueryLastCallTime") + ttl * 1000);
                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttmlSeconds value is ", ttl);

                //Update Cache Policy appropriately
                ThemisRestHelper.this.scanCache.setKronosState(ks);

                // Required key: getJSONArray throws when "aps" is absent, aborting the whole
                // parse.
                JSONArray apArray = jsonObject.getJSONArray("aps");

                for(int i = 0; i < apArray.length() ; i++)
                {
                    JSONObject network = apArray.getJSONObject(i);

                    // Each entry becomes one REST-sourced response carrying the shared cache
                    // policy and coordinates.
                    ThemisApResponse response2 = new ThemisApResponse(ThemisApResponse.ResponseSource.REST);

                    //Set the kronosState information for APResponse Objects
                    response2.setKronosState(ks);

                    // Set the lat & lng values
                    response2.setLatitude(lat);
                    response2.setLongitude(lng);

                    //parse the "pr" param from the JSON Object
                    if(!network.isNull("pr"))
                    {
                        // "pr" is optional; when absent the response keeps its default profile
                        // restriction.
                        response2.setProfileRestricted(network.getInt("pr"));
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: pr value is null");
                    }

                    //parse the "s" param from the JSON Object
                    if(!network.isNull("s"))
                    {
                        String ssid = network.getString("s");
                        // "s" arrives hex-encoded, the reverse of the encoding in
                        // getJSONObjectforNetwork; an empty decoded name is logged but the entry
                        // is still kept.
                        response2.name = TextUtil.hexToAscii(ssid);
                        if(TextUtil.isNullOrEmpty(response2.name))
                        {
                            Logger.error("OM.ThemisRestHelper", String.format("handleSuccessResponse: Invalid ssid value in response : %s", ssid));
                        }
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ssid value is null");
                    }

                    //parse the "mss" param from the JSON Object
                    if(!network.isNull("mss"))
                    {
                        int mss = network.getInt("mss");
                        // "mss" is optional; when absent maxSegmentSize keeps its default.
                        response2.maxSegmentSize = mss;
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: min Signal Strength value is null");
                    }

                    //parse the "mob" param from the JSON Object
                    if (!network.isNull("mob")) {
                        response2.setIsMobile(network.getBoolean("mob"));
                    } else {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: isMobile/Moving flag is null");
                    }

                    // get the array of bssids for that ssid
                    JSONArray bssidArray = network.getJSONArray("b");
                    // "b" is required: the getJSONArray call just above throws when it is missing,
                    // aborting the whole parse.
                    int bssidArrayLength = bssidArray.length();
                    for (int x = 0; x < bssidArray.length(); x++)
                    {
                        // get each bssid
                        String bssid = bssidArray.getString(x);
                        response2.domains.add(bssid);
                    }

                    // Stays 0 when "as" is absent; it is only used in the summary log line.
                    int ntArrayLength = 0;
                    if (!network.isNull("as")) {
                        JSONArray ntArray = network.getJSONArray("as");
                        ntArrayLength = ntArray.length();

                        for (int y = 0; y < ntArray.length(); y++) {
                            String type = null;
                            // These defaults only feed the log line; when a key is missing the
                            // matching NetworkResponseEntry field is left at its own default.
                            int predictedBlock = -1;
                            int predictedSuccess = -1;
                            int responseCode = 0;

                            NetworkResponseEntry networkResponse = new NetworkResponseEntry();
                            JSONObject ntentry = ntArray.getJSONObject(y);

                            if (!ntentry.isNull("t")) {
                                type = ntentry.getString("t");
                                networkResponse.type = type;
                            } else {
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: type value is null");
                            }

                            if (!ntentry.isNull("ps")) {
                                predictedSuccess = ntentry.getInt("ps");
                                networkResponse.setPredictedSuccess(predictedSuccess);
                            } else {
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: predictedSuccess value is null");
                            }

                            if (!ntentry.isNull("pb")) {
                                predictedBlock = ntentry.getInt("pb");
                                networkResponse.predictedBlock = predictedBlock;
                            } else {
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: probe value is null");
                            }

                            if (!ntentry.isNull("rc")) {
                                responseCode = ntentry.getInt("rc");
                                // "rc", "net", "b1" and "b2" are optional and set only when
                                // present.
                                networkResponse.responseCode = responseCode;
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: rc value is ", responseCode);
                            } //No else break here since rc is optional value

                            if (!ntentry.isNull("net")) {
                                String network1 = ntentry.getString("net");
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: net value is", network1);
                                networkResponse.network = network1;
                            } //Net is a optional value

                             // Parsing the Blob Id 1
                            if (!ntentry.isNull("b1")) {
                                long blobId = ntentry.getLong("b1");
                                networkResponse.blobId1 = blobId;
                            } //No else break here since b1 is optional value

                            // Parsing the Blob Id 2
                            if (!ntentry.isNull("b2")) {
                                long blobId = ntentry.getLong("b2");
                                networkResponse.blobId2 = blobId;
                            } //No else break here since b2 is optional value

                            // Every "as" entry is added, even one with no recognised keys.
                            response2.getThemisNetworksResponse().add(networkResponse);
                            Logger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID count=%s, " +
                                            "network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                                    response2.name,
                                    TextUtil.asciiToHex(response2.name),
                                    bssidArrayLength,
                                    y + 1,
                                    type,
                                    predictedSuccess,
                                    predictedBlock,
                                    responseCode));
                        }

                    }

                    // "qoe" is optional; a malformed qoe object is logged and leaves qoeMetrics
                    // unset without failing the entry.
                    parseQoe(network, response2);
                    Logger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, " +
                                    "mss=%s, canUse=%s, pr=%s, isMobile=%s",
                            response2.name,
                            TextUtil.asciiToHex(response2.name),
                            bssidArrayLength,
                            listToString(response2.domains),
                            ntArrayLength,
                            response2.maxSegmentSize,
                            response2.canUse(),
                            response2.getProfileRestricted(),
                            response2.isMobile()));

                    if (response2.qoeMetrics != null) {
                        Logger.info("OM.ThemisRestHelper", String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                response2.qoeMetrics.getUploadSpeed(),
                                response2.qoeMetrics.getDownloadSpeed(),
                                response2.qoeMetrics.getLatency(),
                                response2.qoeMetrics.getPacketLoss()));
                    } else {
                        Logger.info("OM.ThemisRestHelper", "QoE is null");
                    }

                    themisApResponses.add(response2);
                }

                ArrayList<CellularNetwork> cns = new ArrayList<>();
                // A JSONException here aborts the AP results as well, through the outer catch.
                parseCellularNetworks(jsonObject, cns);

                // Send results for previous queries
                if (queryState.hasSuccessfulResponses()) {
                    // addressGroups grows in place with the earlier successes, so the posted event
                    // reports both newly answered and previously answered groups, and the caller's
                    // list also gains these entries.
                    addressGroups.addAll(queryState.getSucceededAPRequestList());
                    themisApResponses.addAll(queryState.getSucceededAPResponseList());
                }

                if (queryState.hasSuccessfulCNResponses()) {
                    cns.addAll(queryState.getSucceededCNResponseList());
                }

                broadcastCellularResponse(cns, queryState);
                // With a recorded DNS query time the start is the query's start, otherwise the
                // HTTP send time; duration always counts from requestStartTime. Example: query
                // start 1000, request start 1040, end 1500 give start 1000 and duration 460.
                long startTimeMillis = queryState.getDnsQueryTime() > 0 ? queryState.getQueryStartTime() : requestStartTime;
                long endTimeMillis = System.currentTimeMillis();
                ThemisResponseEvent responseEvent = new ThemisResponseEvent(addressGroups, themisApResponses,
                                queryState.getDnsQueryTime(), endTimeMillis - requestStartTime, startTimeMillis, endTimeMillis);
                // Posted to the outer state machine thread, where onEvent republishes it.
                ThemisRestHelper.this.postEvent(responseEvent);
            }
            catch(Exception ex)
            {
                Logger.error("OM.ThemisRestHelper", ex.getMessage());
                // Any parse failure reports every pending group as unanswered with status -1.
                broadcastPendingResponse(queryState);
            }
        }

        /**
         * parseSuccessResponse already catches Exception, so anything reaching this catch is only
         * logged.
         */
        private void safeParseResponse(ArrayList<AddressGroup> addressGroups, final String response,
                                       long requestStartTime, QueryState queryState) {
            try {
                parseSuccessResponse(addressGroups, response, requestStartTime, queryState);
            } catch (Exception ex) {
                Logger.error("OM.ThemisRestHelper", ex.getMessage());
            }
        }

        /**
         * Appends one CellularNetwork per non-null entry of "cns"; a null output list, a missing
         * key or an empty array adds nothing. A malformed entry throws to the caller.
         */
        private void parseCellularNetworks(JSONObject json, ArrayList<CellularNetwork> outputList) throws JSONException {
            if (outputList == null) {
                return;
            }

            if (json.isNull("cns")) {
                return;
            }

            JSONArray cnArray = json.getJSONArray("cns");
            Logger.info("OM.ThemisRestHelper", "Cellular networks REST response = ", cnArray.toString());
            if (cnArray.length() == 0) {
                return;
            }

            int cnCount = cnArray.length();
            for (int i = 0; i < cnCount; i++) {
                JSONObject object = cnArray.getJSONObject(i);
                if (object != null) {
                    CellularNetwork cn = new CellularNetwork(object);
                    outputList.add(cn);
                    Logger.info("OM.ThemisRestHelper", "Received response for cellular network with id = ",
                            cn.info.getUniqueId());
                }
            }
        }

        private void parseQoe(JSONObject network, ThemisApResponse response) {
            //This is an optional parameter if not available, no need to error out!
            if (!network.isNull("qoe")) {
                try {
                    // Delegates parsing to QoeMetrics.loadJsonObject; only a JSONException is
                    // caught here.
                    response.qoeMetrics = QoeMetrics.loadJsonObject(network.getJSONObject("qoe"));
                } catch (JSONException je) {
                    Logger.error("OM.ThemisRestHelper", je.getMessage());
                }
            } else {
                Logger.info("OM.ThemisRestHelper",  "handleSuccessResponse: qoe value is null");
            }
        }

        /**
         * Synchronized on this request object. A 200 is parsed and then resets an active back-off
         * even if parsing failed; any other code goes to onRequestFailure, which applies cache
         * fallback and back-off.
         */
        synchronized void handleResponse(ArrayList<AddressGroup> addressGroups, long requestStartTime,
                                         HttpResponse2 response, QueryState queryState) {
            int httpResponseCode = response.getResponseCode();

            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                try {
                    safeParseResponse(addressGroups, response.getResponseBody(), requestStartTime, queryState);
                } catch (SecurityException e) {
                    Logger.error("OM.ThemisRestHelper", String.format("SecurityException %s", e.getMessage()));
                }

                Logger.debug("OM.ThemisRestHelper", "Successfully processed response from Themis server");

                if (backOffManager.isBackoffStarted()) {
                    backOffManager.resetBackOff();
                }
            } else {
                // Not a 200 Ok. Something wrong with Themis Server call
                ThemisRestHelper.this.onRequestFailure(requestStartTime, httpResponseCode, queryState);
            }
        }

        @Override
        public void onResponse(HttpResponse2 response) {
            // Async path: uses the list and start time stored by sendHttpRequestAsync together
            // with this request's QueryState.
            handleResponse(requestList, requestStartTime, response, batch);
        }

        public void sendHttpRequestAsync(ArrayList<AddressGroup> requestList, final String urlApi,
                final String requestJson)  {
            // The start time and list are stored before posting, because onResponse reads them
            // when the reply arrives.
            requestStartTime = System.currentTimeMillis();
            this.requestList = requestList;
            httpClient.postAsync(-1, urlApi, requestJson, "application/json", kronosName, null, this);
        }

        public void sendHttpRequestSync(ArrayList<AddressGroup> requestList, final String urlApi,
                final String requestJson)  {
            requestStartTime = System.currentTimeMillis();
            // Blocks the calling thread until the response arrives, then handles it inline with
            // the same start time.
            HttpResponse2 response = httpClient.postSync(-1, urlApi, requestJson, "application/json", kronosName, null);

            handleResponse(requestList, requestStartTime, response, batch);
        }
    }
}
