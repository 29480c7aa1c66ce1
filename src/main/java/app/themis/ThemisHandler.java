/*
 * Takes scanned Wi‑Fi networks, sets aside those already ranked or answered from the local cache,
 * sends the rest out as lookups over DNS or REST, and broadcasts the results as events. Batch work
 * runs as posted events on this state-machine thread, in this order: postProcessNetworks, then
 * processNetworkList, then markNetworksForProcessing, then postNewNetworksFound, then
 * dispatchFindRequest. DNS replies come back through DnsResponseReceiver, and any entry still
 * pending is retried over REST by handleDnsRequestFailed. Listeners subscribed in the constructor
 * serve single-network status lookups, tune cache TTLs as connections progress, prune the cache
 * after provisioning and start or stop the probe manager. The shared static policy decides whether
 * the cache, DNS and REST may be used.
 */
package app.themis;

import android.content.Context;
import android.location.Location;

import app.activation.ProvisionManager;
import app.connect.model.NetworkType;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.NetworkConnection;
import app.wifi.WifiNetwork;
import app.network2.NetworkService;
import app.network2.OMNetwork;
import app.profile.ApplicationPrefs;
import app.cache.CacheManager;
import app.themis.cellular.CellularInfoProvider;
import app.themis.cellular.CellularNetworkInfo;
import app.themis.cellular.CellularNetworkRequest;
import app.dns.themis.ApQueryResponseProcessor;
import app.dns.themis.ThemisDnsHandler;
import app.cache.policy.CachePolicy;
import themis.probe.ThemisProbeManager;
import app.util.Logger;
import app.util.NamedThread;
import app.util.StateMachineThread;
import app.util.TextUtil;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.osplugin.locationservice.LocationHelper;
import com.fendaTro.OpenMobile.DisableFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ThemisHandler extends StateMachineThread
{
    private static String TAG = "OM.ThemisHandler";

    /**
     * Static, so every handler instance reads the same flags; isCacheDisabled, isDnsDisabled and
     * isRestDisabledByPolicy each treat a null policy as nothing disabled.
     */
    private static ThemisPolicy policy = new DisableFlags();
    /**
     * REST path: processViaRest skips the query while isBackOffActive() is true and otherwise
     * hands the request to processNewNetworks here.
     */
    private ThemisRestHelper backOffManager;
    /**
     * Batch DNS handler built with dnsCallbacks, so its completions reach DnsResponseReceiver;
     * single-network lookups build their own handler instead.
     */
    private ThemisDnsHandler processor = null;

    private CacheManager cache;
    private ApplicationPrefs settings;
    private ProvisionListener provisionListener;
    private FindStatusListener findStatusListener;
    private ConnectionProgressListener connectionListener;

    private DnsResponseReceiver dnsCallbacks;
    private CellularInfoProvider cellularInfoProvider;
    private Context context;
    private ThemisProbeManager probe;
    private PolicyLoadedListener policyListener;
    /**
     * Starts as CachePolicy.use and is overwritten with the state carried by each completed query,
     * in DnsResponseReceiver and handleSearchResult.
     */
    private CachePolicy kronosState = CachePolicy.use;
    // after this many rounds without processing, networks seen in the first round are processed anyway
    private static int MAX_NOT_PROCESSED_COUNT = 3;
    /**
     * Counted only in the branch of processNetworkList where the two activation checks disagree;
     * it is reset to 0 on every other path that has networks to process.
     */
    private int notProcessedCount;
    /**
     * Snapshot of the networks from the first counted round, which isPreviouslySeen compares
     * against once the counter reaches MAX_NOT_PROCESSED_COUNT.
     */
    private ArrayList<AddressGroup> previousNetworks;
    /**
     * Minimum share, in whole percent, of a new group's BSSIDs that must also appear in the
     * earlier group with the same label.
     */
    private static int MIN_MATCH_PERCENT = 60;

    /**
     * Dispatches on the exact runtime class with equals rather than instanceof, so only these
     * three event classes are handled. Any exception from a handler is caught and logged here and
     * does not leave onEvent.
     */
    @Override
    protected void onEvent(Event event)
    {
        if (null != event) {
            try {
                Class<? extends Event> clazz = event.getClass();

                if (clazz.equals(NewNetworksFoundEvent.class))
                    handleNewNetworksFound((NewNetworksFoundEvent) event);
                if (clazz.equals(NetworksEvent.class))
                    handleNetworksEvent((NetworksEvent) event);
                if (clazz.equals(DnsRequestFailedEvent.class))
                    handleDnsRequestFailed((DnsRequestFailedEvent) event);
            } catch (Exception ex) {
                Logger.error(TAG, "Network AssessHandler raised exception while processing event:", ex.getMessage());
            }
        }
    }

    /**
     * The thread is started before any field below is assigned, so work should be posted only
     * after the constructor returns. The constructor also subscribes four listeners to
     * EventCenter.
     */
    public ThemisHandler(Context context)
    {
        super(TAG);
        super.start();
        this.context = context;

        this.backOffManager = new ThemisRestHelper(this.context, this);
        this.cache = new CacheManager(context, this);
        dnsCallbacks = new DnsResponseReceiver();
        // Passing dnsCallbacks here routes batch DNS completions to DnsResponseReceiver, which may
        // post DnsRequestFailedEvent back to this handler.
        processor = new ThemisDnsHandler(this.context, this, dnsCallbacks);
        settings = ApplicationPrefs.getInstance(this.context);
        this.connectionListener = new ConnectionProgressListener();
        this.findStatusListener = new FindStatusListener();

        EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, findStatusListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);

        this.provisionListener = new ProvisionListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);

        cellularInfoProvider = new CellularInfoProvider(context);
        policyListener = new PolicyLoadedListener();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, policyListener);
    }

    private boolean isRestDisabledByPolicy()
    {
        return policy !=null && policy.isRESTDisabled();
    }

    /**
     * A network counts as complete only if every Wi‑Fi entry has a status other than -1 and 100.
     * For example, statuses {1, 50} give true and {50, -1} give false. A network with no Wi‑Fi
     * entries also gives true, so processNetworkList skips it.
     */
    private boolean isRankingComplete(OMNetwork nw)
    {
        boolean rankingComplete = true;
        for(WifiNetwork wifiNw : nw.getWifiNetworks())
        {
            int status = wifiNw.getThemisRankingStatus();
            boolean queryComplete = status != -1 && status != 100;
            if(!queryComplete)
            {
                rankingComplete = false;
                break;
            }
        }
        return rankingComplete;
    }

    /**
     * Treats a null list the same as an empty one.
     */
    private boolean isEmpty(ArrayList<AddressGroup> networks)
    {
        boolean result = false;
        if((networks == null) || (networks.size() <= 0))
            result = true;

        return result;
    }

    /**
     * Builds one QueryState from the AP list, the last known location and the cellular list. The
     * request is dispatched only when the AP list is non-empty; the cellular list is not checked.
     */
    private void handleNewNetworksFound(NewNetworksFoundEvent event)
    {
        if((event != null))
        {
            ArrayList<AddressGroup> networks = event.getNetworkList();
            if(!isEmpty(networks))
            {
                QueryState request = new QueryState();
                request.setPendingAPRequestList(networks);
                request.setLocation(currentLocation());
                request.setPendingCNRequestList(event.getCNsList());
                dispatchFindRequest(request);
            }
            else
            {
                Logger.info(TAG, "no networks to process");
            }
        }
    }

    /**
     * Null or empty lists are only logged; anything else goes through processNetworkList on this
     * thread.
     */
    private void handleNetworksEvent(NetworksEvent event)
    {
        if(event != null)
        {
            ArrayList<OMNetwork> oMNetworks = event.getNetworkList();
            if(oMNetworks != null && oMNetworks.size() > 0)
                processNetworkList(oMNetworks);
            else
                Logger.info(TAG, "no networks to process");
        }
    }

    /**
     * Writes ranking status 1 for each label in NetworkService before posting. 1 is a value
     * isRankingComplete counts as complete. The query itself runs later as a NewNetworksFoundEvent
     * on this thread, not inside this call.
     */
    private void markNetworksForProcessing(ArrayList<AddressGroup> networksToProcess )
    {
        for(AddressGroup network : networksToProcess)
            NetworkService.getInstance(context).setThemisRankingStatus(network.label, 1);

        // Cellular requests are gathered now and travel in the same event as the Wi‑Fi groups.
        ArrayList<CellularNetworkRequest> cellNetworks = getCellularNetworks();
        Logger.info(TAG, "New networks for processing " + AddressGroup.getLogString(networksToProcess));
        postNewNetworksFound(networksToProcess, cellNetworks);
    }

    /**
     * Picks the transport. With Wi‑Fi connected the request goes to REST with both flags false.
     * Otherwise, when associated or on a mobile data connection, DNS is tried first. If DNS does
     * not start, REST is used only when that mobile connection is up and not roaming; otherwise a
     * failure event with status -1 is broadcast. When none of these connection states hold,
     * nothing is sent and nothing is broadcast.
     */
    private void dispatchFindRequest(QueryState request)
    {
        if(request != null)
        {
            ConnectionManager cManager = ConnectionManager.getInstance(context);
            if(cManager.isWifiConnected())
                processViaRest(request, false, false);  //request, mds, associated
            else
            {
                if(cManager.isAssociated() || cManager.isMdsConnected())
                {
                    // Uses the shared batch handler and its responseHandler, not a per-request
                    // one.
                    ThemisDnsHandler Processor = processor;
                    boolean success = processViaDns(Processor, request, Processor.responseHandler);
                    if(!success)
                    {
                        if(!cManager.isMdsRoaming() && cManager.isMdsConnected() )
                            processViaRest(request, true, cManager.isAssociated());
                        else
                        {
                            OMThemisFindAPResponseEvent failEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(), null, -1, request.getDnsQueryTime(),0, 0, 0) ;
                            EventCenter.getInstance().broadcast(failEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false without sending anything when the handler is null, canQuery refuses, or policy
     * disables DNS. Callers treat false as a reason to fall back or fail.
     */
    private boolean processViaDns(ThemisDnsHandler processor, QueryState request, ApQueryResponseProcessor handler)
    {
        long now = System.currentTimeMillis();
        long apResponseTtmlInMillis = settings.getThemisTtml("ThemisDnsAPQueryTtml");
        long keyExchangeTtmlInMillis = settings.getThemisTtml("ThemisDnsKeyExchangeTtml");
        boolean success = false;

        if ((handler != null) && SecurityUpdateDialog.canQuery(now, apResponseTtmlInMillis, keyExchangeTtmlInMillis)
            && !isDnsDisabled() )
        {
            Logger.debug(TAG, "processNewNetworks via dns called for networks= ", request.getPendingAPRequestListString());
            // The call time is stored before the query is sent, because DnsResponseReceiver later
            // adds the returned TTL seconds to this stored value.
            settings.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", now);
            success = processor.processNewNetworks(request, handler);
        }

        return success;
    }

    /**
     * Gated on canQuery with the REST keys, on the policy, and on the back-off state. When any
     * gate blocks, the whole pending AP list is reported with status -1. Callers get no return
     * value, so a blocked REST call shows up only as that event.
     */
    private void processViaRest(QueryState request, boolean isMdsConnected, boolean isAssociated)
    {
        long now = System.currentTimeMillis();
        long apResponseTtml = settings.getThemisTtml("ThemisRestAPQueryTtml");
        long keyExchangeTtml = settings.getThemisTtml("ThemisRestKeyExchangeTtml");
        boolean canScan = !backOffManager.isBackOffActive();
        if (SecurityUpdateDialog.canQuery(now, apResponseTtml, keyExchangeTtml) && !isRestDisabledByPolicy() && canScan)
        {
            settings.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());
            backOffManager.processNewNetworks(request, isMdsConnected, isAssociated);
        }
        else
        {
            OMThemisFindAPResponseEvent failEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(), null, -1, request.getDnsQueryTime(), 0, 0, 0) ;
            EventCenter.getInstance().broadcast(failEvent);
        }
    }

    /**
     * For each network that is not yet ranked, a cache hit is collected for broadcast. Otherwise
     * the network becomes an AddressGroup: the label is the SSID of the last non-null entry, the
     * addresses are the non-empty stripped BSSIDs, and enabled is true if any entry has no
     * security. For example, three entries with one open network give enabled true.
     */
    private void processNetworkList(ArrayList<OMNetwork> networks)
    {
        try
        {
            ArrayList<AddressGroup> networksToProcess = new ArrayList<AddressGroup>();
            ArrayList<ThemisApResponse> networksLoadedFromCache = new ArrayList<ThemisApResponse>();
            boolean activated = isAppActivated();
            if((networks != null) && (networks.size() > 0))
            {
                for(OMNetwork nw : networks)
                {
                    if(isRankingComplete(nw))
                        continue;
                    if(!isCacheDisabled())
                    {
                        // Passes !activated as the second argument, the flag that
                        // getCachedResponse calls aggregate.
                        ThemisApResponse response = cache.getResponse(nw, !activated);
                        if(response != null)
                        {
                            networksLoadedFromCache.add(response);
                            continue;
                        }
                    }

                    List<WifiNetwork> wifiNws = nw.getWifiNetworks();
                    if(wifiNws.size() > 0)
                    {
                        AddressGroup networkToProcess = new AddressGroup();
                        networkToProcess.enabled = false;
                        for(WifiNetwork wifiNw : wifiNws)
                        {
                            if(wifiNw != null)
                            {
                                networkToProcess.label = wifiNw.ssid;
                                if(!TextUtil.isNullOrEmpty(wifiNw.bssidStripped))
                                    networkToProcess.addresses.add(wifiNw.bssidStripped);
                                if(!networkToProcess.enabled)
                                    networkToProcess.enabled = !wifiNw.hasSecurity();
                            }
                        }
                        // Groups with no usable BSSID are dropped here and never queried.
                        if(networkToProcess.addresses.size() > 0)
                            networksToProcess.add(networkToProcess);
                    }
                }
            }
            if(networksToProcess.size() > 0)
            {
                if(activated)
                {
                    notProcessedCount = 0;
                    markNetworksForProcessing(networksToProcess);
                }
                else {
                    // isAppActivated is read a second time here. The counting branch below is
                    // reached only when this read returns true after the first read returned
                    // false.
                    if(!isAppActivated())
                    {
                        notProcessedCount = 0;
                        // While not activated, every candidate is reported at once with status 0
                        // and no responses, and nothing is queried.
                        OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(networksToProcess, null, 0, 0,0,0,0) ;
                        EventCenter.getInstance().broadcast(event);
                    }
                    else {
                        notProcessedCount++;
                        // Example with MAX 3: round 1 stores the snapshot and round 2 only counts.
                        // Round 3 queries the groups that match the snapshot by label and by at
                        // least 60% of their BSSIDs, then the counter restarts at 0.
                        if(notProcessedCount == 1)
                          previousNetworks = networksToProcess;
                        if(notProcessedCount == MAX_NOT_PROCESSED_COUNT)
                        {
                            Logger.debug(TAG, "Counter for RequestNotProcessed reached maximum");
                            ArrayList<AddressGroup> processDueToSameNetworks = new ArrayList<AddressGroup>();
                            for (AddressGroup network : networksToProcess)
                                if (isPreviouslySeen(network))
                                    processDueToSameNetworks.add(network);
                            if (processDueToSameNetworks.size() > 0) {
                                Logger.info(TAG, "Request to Process moving networks");
                                markNetworksForProcessing(processDueToSameNetworks);
                            }

                            notProcessedCount = 0;
                        }
                    }
                }
            }
            else
            {
                Logger.debug(TAG, "no networks found to assess using Themis Server");
            }
            // Cache hits are broadcast with status 200 and a null request list, separately from
            // and after any queries that were queued.
            if(networksLoadedFromCache.size() > 0)
            {
                OMThemisFindAPResponseEvent loadedFromCacheEvent = new OMThemisFindAPResponseEvent(null, networksLoadedFromCache, 200, 0, 0, 0, 0);
                EventCenter.getInstance().broadcast(loadedFromCacheEvent);
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Runs on its own NamedThread, not on this handler's event thread, so these calls can overlap
     * with posted events. REST is tried first when the mobile connection is up and not roaming.
     * Otherwise DNS is tried, and if it does not start, a false status result goes out for this
     * network.
     */
    private void processNetworkAsync(final WifiNetwork wifiNetwork,
                                     final QueryState queryState,
                                     final ThemisDnsHandler processor)
    {
        final Runnable networkAsyncTask = new Runnable()
        {
            @Override
            public void run() {
                final ConnectionManager cMgr = ConnectionManager.getInstance(context);
                if (cMgr.isMdsConnected() && !cMgr.isMdsRoaming()) {
                    //direct to processViaRest
                    processViaRest(queryState, true, cMgr.isAssociated());
                } else {
                    boolean success;
                    final ApQueryResponseProcessor responseListener = processor.responseHandler;
                    success = processViaDns(processor, queryState, responseListener);
                    if (!success) {
                        final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new
                                OMFindThemisStatusResultEvent(wifiNetwork, false);
                        EventCenter.getInstance().broadcast(findThemisStatusResultEvent);
                    }
                }
            }
        };

        final NamedThread networkAsyncThread = new NamedThread(networkAsyncTask);
        networkAsyncThread.start();

    }

    /**
     * Counts how many new BSSIDs also appear in the earlier set. The percentage is computed in
     * integers and truncated before the float compare. For example, 3 of 5 gives 300/5 = 60 and
     * passes; 2 of 3 gives 66 and passes; 3 of 6 gives 50 and fails.
     */
    private boolean hasEnoughCommonBssids(Set<String> prevNetwork, Set<String> newNetwork)
    {
        int total = newNetwork.size();
        int count = 0;
        float matchPercent = 0;
        for(String val : newNetwork)
        {
            for(String prevVal : prevNetwork)
            {
                if(val.equals(prevVal))
                {
                    ++count;
                    break;
                }
            }
        }
        matchPercent = (count *100)/total;
        return matchPercent >= MIN_MATCH_PERCENT;
    }

    /**
     * True as soon as any snapshot group has the same label and passes hasEnoughCommonBssids with
     * the new group's addresses.
     */
    private boolean isPreviouslySeen(AddressGroup network)
    {
        boolean inPendingQueue = false;
        if(!previousNetworks.isEmpty())
        {
            for(AddressGroup prev : previousNetworks)
            {
                boolean sameNetwork = network.label.equals(prev.label);
                if(sameNetwork && hasEnoughCommonBssids(prev.addresses, network.addresses))
                {
                    inPendingQueue = true;
                    break;
                }
            }
        }
        return inPendingQueue;
    }


    /**
     * Returns only cell networks with no cached response. When cache use is disabled by policy,
     * the list is always empty because the cache check is part of the condition.
     */
    private ArrayList<CellularNetworkRequest> getCellularNetworks()
    {
        ArrayList<CellularNetworkRequest> cList = new ArrayList<CellularNetworkRequest>();
        ArrayList<CellularNetworkInfo> cellularNws = cellularInfoProvider.getCellularNetworkInfo();
        if (cellularNws != null)
            for(CellularNetworkInfo cnw : cellularNws) {
                // only request networks that have no cached response
                if (!isCacheDisabled() && cache.getResponse(cnw) == null) {
                    CellularNetworkRequest request = new CellularNetworkRequest(cnw);
                    cList.add(request);
                }
            }
        return cList;
    }

    private Location currentLocation()
    {
        return LocationHelper.getInstance(context).getLastLocation();
    }

    private boolean isCacheDisabled()
    {
        return policy != null && policy.cacheUsageDisabled();
    }

    /**
     * Only stored state 2 can give true, and only while associated or online. Any other state
     * gives false and logs the state name.
     */
    private boolean isAppActivated()
    {
        boolean draw = true;
        int activationStatus = settings.getAppActivatedState();
        if(activationStatus == 2)
        {
            ConnectionManager cMgr = ConnectionManager.getInstance(context);
            if(!cMgr.isAssociated() && !cMgr.isOnline())
                draw = false;
        }
        else
        {
            draw = false;
            Logger.info(TAG,"App is not activated, cant process, current state is = " + ApplicationPrefs.getAppActivatedStateString(settings.getAppActivatedState()));
        }
        return draw;
    }


    private boolean isDnsDisabled()
    {
        return policy != null && policy.isDNSDisabled();
    }

    /**
     * Shared carrier for the Wi‑Fi group list and the cellular request list; both are read back in
     * handleNewNetworksFound.
     */
    class NetworksEventBase extends StateMachineThread.Event
    {
        protected ArrayList<AddressGroup> networks;
        protected ArrayList<CellularNetworkRequest> cnList;
        protected NetworksEventBase(String event) { super(event); }

        public ArrayList<CellularNetworkRequest> getCNsList() {
            return cnList;
        }

        public ArrayList<AddressGroup> getNetworkList() {
            return networks;
        }
    }

    /**
     * Posted by postNewNetworksFound and handled by handleNewNetworksFound.
     */
    class NewNetworksFoundEvent extends ThemisHandler.NetworksEventBase
    {
        public NewNetworksFoundEvent(ArrayList<AddressGroup> networks, ArrayList<CellularNetworkRequest> cnList)
        {
            super("NewNetworksFoundEvent");
            this.networks = networks;
            this.cnList = cnList;
        }
    }

    /**
     * Posted by postProcessNetworks and handled by handleNetworksEvent.
     */
    class NetworksEvent extends StateMachineThread.Event
    {
        protected ArrayList<OMNetwork> networks;

        public NetworksEvent(ArrayList<OMNetwork> networks)
        {
            super("OMNetworksEvent");
            this.networks = networks;
        }

        public ArrayList<OMNetwork> getNetworkList()
        {
            return networks;
        }
    }

    /**
     * Posted by DnsResponseReceiver so the REST fallback runs as an event on this handler's
     * thread.
     */
    class DnsRequestFailedEvent extends StateMachineThread.Event {
        private final QueryState request;

        public DnsRequestFailedEvent(QueryState request) {
            super("OnDnsRequestFailedEvent");
            this.request = request;
        }

        QueryState getRequest() {
            return request;
        }
    }

    /**
     * Uses the same test as processNetworkAsync: REST only over an unroamed mobile connection.
     * Otherwise the whole pending AP list is reported with status -1 and its DNS query time.
     */
    void handleDnsRequestFailed(DnsRequestFailedEvent event)
    {
        ConnectionManager cMgr = ConnectionManager.getInstance(context);
        QueryState request = event.getRequest();
        if (cMgr.isMdsConnected() && !cMgr.isMdsRoaming())
        {
            processViaRest(request, true, cMgr.isAssociated());
        }
        else
        {
            Logger.info(TAG, String.format("Dns request failed, not forwarding to REST, MB connected = %s, MB Roaming = %s", cMgr.isMdsConnected(), cMgr.isMdsRoaming()));

            OMThemisFindAPResponseEvent failEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(), null, -1, request.getDnsQueryTime(), 0, 0, 0) ;
            EventCenter.getInstance().broadcast(failEvent);
        }
    }

    /**
     * Deletes one cache entry for each (label, BSSID) pair. A null list or a null address set is
     * skipped.
     */
    public void clearFromCache(ArrayList<AddressGroup> networks)
    {
        if(networks != null)
        {
            for (AddressGroup pair : networks )
            {
                Set<String> bssids = pair.addresses;
                if(bssids != null)
                {
                    for (String bssid : bssids )
                    {
                        cache.delete(pair.label, bssid);
                    }
                }
            }
        }
    }

    /**
     * Besides clearing the cache, sets the stored TTL and last-call values back to 0, so the next
     * canQuery check reads zeros for these keys.
     */
    public void deleteAllCachedData()
    {
        cache.deleteAll();
        settings.setThemisTtml("ThemisDnsAPQueryTtml",0);
        settings.setThemisTtml("ThemisRestAPQueryTtml",0);
        settings.setThemisTtml("ThemisDnsKeyExchangeTtml",0);
        settings.setThemisTtml("ThemisRestKeyExchangeTtml",0);
        settings.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisRestKeyExchangeTtml", 0);
    }

    /**
     * Returns null when policy disables the cache or when the cache has no entry.
     */
    public ThemisApResponse getCachedResponse(OMNetwork network, boolean aggregate)
    {
        ThemisApResponse response = null;
        if(isCacheDisabled())
        {
            //do nothing
        }
        else
        {
            response = cache.getResponse(network, aggregate);
        }
        return response;
    }

    public CachePolicy getKronosState() {
        return kronosState;
    }

    public void performCacheMaintenance()
    {
        cache.doCacheMaintenance();
    }


    /**
     * Entry point for queueing a lookup. An exception from postEvent is only logged, and the
     * caller is not told.
     */
    public void postNewNetworksFound(ArrayList<AddressGroup> networks, ArrayList<CellularNetworkRequest> cnList)
    {
        try
        {
            postEvent(new NewNetworksFoundEvent(networks, cnList));
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Entry point for a scan result list; processing happens later on this handler's thread.
     */
    public void postProcessNetworks(ArrayList<OMNetwork> networks)
    {
        try
        {
            postEvent(new NetworksEvent(networks));
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Exception:", e.getMessage());
        }
    }

    public synchronized void setKronosState(CachePolicy policy) {
        Logger.info(TAG, "Kronos state = ", policy);
        kronosState = policy;
    }

    /**
     * Listeners are removed first so that no new lookups start. Then the probe, if any, the
     * back-off helper and the cache are released, and the thread is shut down last.
     */
    public void uninitialize()
    {
        EventCenter.getInstance().unsubscribe(this.findStatusListener);
        EventCenter.getInstance().unsubscribe(this.connectionListener);
        EventCenter.getInstance().unsubscribe(this.provisionListener);
        if(probe != null)
            probe.uninitialize();
        backOffManager.uninitialize();
        cache.uninitialize(this.context);
        super.shutdown();
    }

    /**
     * Stores only responses that did not come from the cache and that report canUse, so cache hits
     * are not written back.
     */
    public void updateCache(WifiNetwork network, ThemisApResponse response)
    {
        if(response.getSource() != ThemisApResponse.ResponseSource.CACHE && response.canUse())
            cache.add(network, response);
    }

    /**
     * If NetworkService has no OMNetwork for the SSID, one is built from this single Wi‑Fi entry.
     * On an aggregated cache hit, status is set to 2 on both the entry and the service, the
     * response is applied, then status 50 is set on both, in that order.
     */
    public void updateThemisResponseFromCache(WifiNetwork wifiNw)
    {
        NetworkService service = NetworkService.getInstance(context);
        OMNetwork nw = service.getOMNetwork(wifiNw.ssid);


        if (null == nw) {
            Logger.info(TAG, "Couldn't find OMNetwork for ", wifiNw.getSSID(), ". Loading single BSSID OMNetwork");
            nw = new OMNetwork(wifiNw);
        }

        if(!isCacheDisabled())
        {
            ThemisApResponse response = cache.getResponse(nw, true);
            if(response != null)
            {
                Logger.info(TAG, "Response for this network pair is updated", wifiNw.getSSID()) ;
                wifiNw.setThemisRankingStatus(2);
                NetworkService.getInstance(context).setThemisRankingStatus(wifiNw.ssid, 2);
                wifiNw.setThemisNetworksResponse(context, response);
                wifiNw.setThemisRankingStatus(50);
                NetworkService.getInstance(context).setThemisRankingStatus(wifiNw.ssid, 50);
            }
            else
            {
                Logger.info(TAG, "Themis response for this network is not present");
            }
        }
    }

    /**
     * Three switches read through isCacheDisabled, isDnsDisabled and isRestDisabledByPolicy.
     */
    public interface ThemisPolicy
    {
        boolean cacheUsageDisabled();

        boolean isDNSDisabled();

        boolean isRESTDisabled();
    }

    /**
     * Answers a status request for one network. It tries the cache first, then checks activation,
     * then builds a group from the SSID's associated BSSIDs. A lookup that cannot be made ends in
     * a false status result.
     */
    private class FindStatusListener extends OMEventReceiver<OMFindThemisStatusEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusEvent findThemisStatusEvent)
        {
            final WifiNetwork wifiNetwork = findThemisStatusEvent.getNetwork();
            Logger.info(TAG, "Finding themis status for ", wifiNetwork.getSSID());
            final NetworkService service = NetworkService.getInstance(context);
            final OMNetwork nw = service.getOMNetwork(wifiNetwork.ssid);
            ThemisApResponse response;

            // The cache is consulted only when NetworkService knows the SSID, and it is asked for
            // a non-aggregated response.
            if(nw != null && !isCacheDisabled())
            {
                response = cache.getResponse(nw, false);
                if(response != null)
                {
                    wifiNetwork.setThemisNetworksResponse(context, response);

                    // A cache hit broadcasts both a positive status result and an AP response
                    // event with status 200, then returns without any query.
                    final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new OMFindThemisStatusResultEvent(wifiNetwork, true);
                    EventCenter.getInstance().broadcast(findThemisStatusResultEvent);

                    final ArrayList<ThemisApResponse> apResponseList = new ArrayList<>();
                    apResponseList.add(response);
                    final OMThemisFindAPResponseEvent responseEvent =
                            new OMThemisFindAPResponseEvent(null, apResponseList, 200, 0, 0, 0,
                                    0);
                    EventCenter.getInstance().broadcast(responseEvent);
                    return;
                }
            }

            if(!isAppActivated())
            {
                final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new OMFindThemisStatusResultEvent(wifiNetwork, false);
                EventCenter.getInstance().broadcast(findThemisStatusResultEvent);
                return;
            }

            final AddressGroup networkToProcess = new AddressGroup();
            networkToProcess.label = wifiNetwork.ssid;
            final List<String> associatedBssids = service.getAssociatedBSSIDs(wifiNetwork.ssid);
            for (String bssid : associatedBssids)
            {
                final String bssidStripped = wifiNetwork.stripBssid(bssid);
                if (!TextUtil.isNullOrEmpty(bssidStripped))
                    networkToProcess.addresses.add(bssidStripped);
            }
            networkToProcess.enabled = !wifiNetwork.hasSecurity();

            // No usable BSSID means nothing can be queried, so the lookup fails immediately.
            if (networkToProcess.addresses.size() == 0)
            {
                final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new OMFindThemisStatusResultEvent(wifiNetwork, false);
                EventCenter.getInstance().broadcast(findThemisStatusResultEvent);
                return;
            }

            final ArrayList<AddressGroup> list = new ArrayList<AddressGroup>();
            list.add(networkToProcess);
            final QueryState queryState = new QueryState();
            queryState.setPendingAPRequestList(list);
            queryState.setLocation(currentLocation());

            // A new DNS handler per lookup sends its completion to handleSearchResult for this
            // network instead of to DnsResponseReceiver.
            final ThemisDnsHandler processor = new ThemisDnsHandler(context, ThemisHandler.this, new ApQueryResponseProcessor.ResponseProcessingListener() {
                @Override
                public void onResponseProcessingCompleted(QueryState queryState,
                        int ttmlSeconds) {
                    handleSearchResult(wifiNetwork, queryState);
                }
            });

            processNetworkAsync(wifiNetwork, queryState, processor);
        }

        /**
         * Uses only the first successful response and also stores it in the cache. Status 2 is set
         * before the response is applied. Unlike updateThemisResponseFromCache, this path does not
         * write status 50 or update NetworkService. Without any success, only a false status
         * result is sent.
         */
        private void handleSearchResult(WifiNetwork wifiNetwork, QueryState queryState)
        {
            if (queryState.hasSuccessfulResponses())
            {
                final ArrayList<ThemisApResponse> successfulResponses = queryState.getSucceededAPResponseList();
                wifiNetwork.setThemisRankingStatus(2);
                final ThemisApResponse response = successfulResponses.get(0);
                wifiNetwork.setThemisNetworksResponse(context, response);
                updateCache(wifiNetwork, successfulResponses.get(0));
                final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new OMFindThemisStatusResultEvent(wifiNetwork, true);
                EventCenter.getInstance().broadcast(findThemisStatusResultEvent);
                final OMThemisFindAPResponseEvent responseEvent =
                        new OMThemisFindAPResponseEvent(queryState.getSucceededAPRequestList(), queryState.getSucceededAPResponseList(), 200,
                                queryState.getDnsQueryTime(), 0, queryState.getQueryStartTime(), queryState.getQueryEndTime());
                EventCenter.getInstance().broadcast(responseEvent);
                setKronosState(queryState.getKronosState());
            } else {
                final OMFindThemisStatusResultEvent findThemisStatusResultEvent = new OMFindThemisStatusResultEvent(wifiNetwork, false);
                EventCenter.getInstance().broadcast(findThemisStatusResultEvent);
            }
        }
    }

    /**
     * Any pending entry sends the whole request to handleDnsRequestFailed. Otherwise AP successes
     * are broadcast with 200, and cellular successes are broadcast too when present. The TTL
     * update below runs in both cases.
     */
    private class DnsResponseReceiver implements ApQueryResponseProcessor.ResponseProcessingListener
    {
        @Override
        public void onResponseProcessingCompleted(QueryState eventRequest, int apResponseTtmlSeconds)
        {
            if (eventRequest.isAnyPending())
            {
                postEvent(new DnsRequestFailedEvent(eventRequest));
            }
            else
            {
                setKronosState(eventRequest.getKronosState());

                OMThemisFindAPResponseEvent evt = new OMThemisFindAPResponseEvent(eventRequest.getSucceededAPRequestList(),
                                                                        eventRequest.getSucceededAPResponseList(),
                                                                        200 /*HTTP_STATUS_OK*/,
                                                                        eventRequest.getDnsQueryTime(),
                                                                        0, eventRequest.getQueryStartTime(), eventRequest.getQueryEndTime());

                EventCenter.getInstance().broadcast(evt);

                if (eventRequest.hasSuccessfulCNResponses())
                {
                    OMThemisFindCNResponseEvent cnEvn = new OMThemisFindCNResponseEvent(eventRequest.getSucceededCNRequestList(),
                            eventRequest.getSucceededCNResponseList(),
                            200 /*HTTP_STATUS_OK*/);

                    EventCenter.getInstance().broadcast(cnEvn);
                }
            }
            if(apResponseTtmlSeconds > 0)
                Logger.info(TAG, "DnsResponseReceiver: Received ttmlSeconds of : ", apResponseTtmlSeconds ," seconds");
            // A value of 0 clears the stored TTL. A positive value sets it to the last call time
            // plus that many seconds, for example 1,000,000 ms plus 30 s gives 1,030,000 ms. A
            // negative value leaves the stored TTL unchanged.
            if(apResponseTtmlSeconds == 0)
                settings.setThemisTtml("ThemisDnsAPQueryTtml", 0);
            else if(apResponseTtmlSeconds > 0)
            {
                long lastCallTime = settings.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
                long ttml = lastCallTime + apResponseTtmlSeconds * 1000;
                settings.setThemisTtml("ThemisDnsAPQueryTtml", ttml);
            }
        }
    }

    /**
     * Handles only Wi‑Fi events that have a status and a network. The cast relies on a WIFI
     * network type meaning the object is a WifiNetwork.
     */
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent _event)
        {
            if(_event == null)
                return;
            if(_event.getStatus() == null)
                return;
            NetworkConnection network = _event.getNetwork();
            if(network == null)
                return;
            if(network.getNetworkType() != NetworkType.WIFI) // only process wifi networks
                return;

            WifiNetwork wifiNetwork = (WifiNetwork)network;

            switch(_event.getStatus())
            {
                // LOGIN_SUCCESS upgrades the TTL only for user-probed networks, and CONNECTED
                // upgrades only for the others, so each connection is raised by at most one of the
                // two.
                case LOGIN_SUCCESS:
                    // Update with more optimistic TTL for probed SSIDs
                    if (wifiNetwork.isUserProbeEnabled()) {
                        Logger.info(TAG, "Upgrading TTL for user-probed connection");
                        cache.upgradeSuccessfulTtl(wifiNetwork.getSSID());
                    }
                    break;
                case CONNECTED:
                    // Skip TTL updates for user-probed connections
                    if (!wifiNetwork.isUserProbeEnabled()) {
                        cache.upgradeSuccessfullyConnectedNetwork(wifiNetwork);
                    }
                    break;
                case LOGIN_FAILED:
                    // Only these three status codes downgrade the cached entry; every other
                    // failure code leaves the cache as it is.
                    int statusCode = _event.getStatusCode();
                    if (statusCode == 17103 ||
                            statusCode == 17105 ||
                            statusCode == 18100) {
                        cache.downgradeFailedNetwork(wifiNetwork.getSSID());
                    }
                    break;
            }
        }
    }

    /**
     * Prunes the cache only after a provisioning run that completed successfully and was not the
     * startup run.
     */
    private class ProvisionListener extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionState state = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            boolean startup = event.isStartUp();

            if(state == ProvisionManager.ProvisionState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS && !startup  )
            {
                Logger.info(TAG, "Profile updated. Reset cached response expiry time");
                cache.deleteRecordsOlderThan30Days();
            }
        }

    }

    /**
     * When a probe already exists, this only tears it down if policy now disables probing; it is
     * not rebuilt in the same call. Otherwise a probe sharing this handler's cache is created only
     * when configuration allows it and policy does not disable it.
     */
    private class PolicyLoadedListener extends OMEventReceiver<OMPolicyLoadedEvent>
    {
        @Override
        public void onEvent(OMPolicyLoadedEvent event)
        {
            if (null != probe) {
                //if we have probe, i.e not null. Then we shouldn't start it again or initialize it again
                // unless it has been turned off and may need to be initialized.
                if(SecurityUpdateDialog.isProbeDisabled()) {
                    probe.uninitialize();
                    probe = null;
                }
                return;
            }

            if(!settings.allowThemisProbe())
            {
                Logger.error(TAG, "ThemisProbe not allowed by configuration");
                return;
            }

            if (SecurityUpdateDialog.isProbeDisabled())
            {
                Logger.error(TAG, "ThemisProbe is disabled through policy");
                return;
            }
            Logger.info(TAG, "Loading ThemisProbe");
            // Initialize ThemisProbe
            probe = new ThemisProbeManager(context, cache);
        }

    }
}
