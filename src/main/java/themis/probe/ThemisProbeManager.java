/*
 * Keeps a queue of lookup responses for networks worth probing and drives the probing on its own
 * StateMachineThread. Bus listeners wrap lookup results, idle changes and probe progress into
 * private events, which onEvent dispatches one at a time. Lookup results fill probeQueue with one
 * ProbeEntry per network name, skipping names already in the name/domain cache. A delayed
 * SendProbeEvent then runs probeNext, which posts up to two visible candidates to
 * ConnectionManager. Probe starts use up an entry's retries; association or running out of retries
 * removes the entry and records it in the persistent and in-memory caches. uninitialize must be
 * called to unsubscribe and stop the thread.
 */
package themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import app.cache.CacheManager;
import app.connect.model.AuthMethod;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.themis.NetworkResponseEntry;
import app.themis.ThemisApResponse;
import app.themis.ThemisUtils;
import app.util.Logger;
import app.util.StateMachineThread;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends StateMachineThread
{
    private static final String TAG = "SMC.ThemisProbeManager";

    private Context context;

    /**
     * Keyed by the response's network name, so a later response for the same name updates the
     * existing entry instead of adding another.
     */
    ConcurrentHashMap<String, ProbeEntry> probeQueue;

    /**
     * In-memory mirror of the persistent cache's ids, each built by networkCache.createId(name,
     * domain); the code also synchronizes on this set so compound reads and writes stay together.
     */
    ConcurrentSkipListSet<String> networkCacheSet;

    private CacheManager networkCache;

    private ProbeListener probeListener;

    private FindApListener findApListener;

    private ProbeEligibleListener probeEligibleListener;

    // This method is to remove the existing probe messages from the handler queue.
    private synchronized void removeDelayedProbes()
    {
        try
        {
            if (hasDelayedEvent())
            {
                Logger.info(TAG, new Object[] { "Removing pending messages from handler.." });
                removeDelayedEvent();
                // ProbeDelay is reset along with the cancelled event, and only when an event was
                // pending.
                ProbeDelay.reset();
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and swallowed, so the caller carries on.
            Logger.error(TAG, ex.getMessage());
        }
    }

    private List<ThemisApResponse> sortByPriority(List<ThemisApResponse> entries)
    {
        // Sorts the caller's list in place and returns the same list. Every queued entry has at
        // least one network with predictedBlock == 1, so pickBestAuthEntry does not return null
        // here. For best successes of 80 and 40, compare returns -1 and 80 sorts first; equal
        // scores keep their order because Collections.sort is stable.
        Collections.sort(entries, new Comparator<ThemisApResponse>()
        {
            @Override
            public int compare(ThemisApResponse o1, ThemisApResponse o2)
            {
                // Higher predictedSuccess comes first (descending order).
                NetworkResponseEntry o1Entry = pickBestAuthEntry(o1);
                NetworkResponseEntry o2Entry = pickBestAuthEntry(o2);
                if (o1Entry.predictedSuccess < o2Entry.predictedSuccess)
                {
                    return 1;
                }
                else if (o1Entry.predictedSuccess > o2Entry.predictedSuccess)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });
        return entries;
    }

    // All networks in the response are cached as
    // (networkName, domain) ids.
    private void addToNetworkCache(ThemisApResponse entry)
    {
        // Adds one id per domain; a response with no domains adds nothing, and isCached will then
        // never match it.
        synchronized (networkCacheSet)
        {
            for (String domain : entry.domains)
            {
                networkCacheSet.add(networkCache.createId(entry.name, domain));
            }
        }
    }

    private boolean isReadyToProbe()
    {
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        // Probe manager should start probing if connection manager is in idle state (or)
        // if it is a Lollipop device with MDS connected.
        return (connectionManager.isIdle() || ((ThemisUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) && connectionManager
                .isMdsConnected()));
    }

    // Picks up to two visible networks from the probe queue and starts probing them.
    private synchronized void probeNext()
    {
        if (isReadyToProbe())
        {
            if (!probeQueue.isEmpty())
            {
                // Entries out of retries are dropped and cached before candidates are gathered, so
                // they are never probed again.
                removeExhaustedEntries(probeQueue);
                LinkedHashSet<ThemisApResponse> responses = collectProbeCandidates(probeQueue);
                LinkedHashSet<ThemisProbeCandidate> candidateSet = new LinkedHashSet<ThemisProbeCandidate>();
                for (ThemisApResponse response : responses)
                {
                    String networkName = response.name;
                    // The type of the probe auth entry is upper-cased before it is mapped to an
                    // auth method.
                    AuthMethod authMethod = NetworkUtil.getAccessType(response.getProbeAuthEntry().type.toUpperCase());
                    // Looked up by name with "Open"; a network that is not found or has no BSSID
                    // is dropped from the queue rather than kept for later.
                    WifiNetwork wifiNetwork = NetworkService.getInstance(context).getNetwork(networkName, "Open");
                    if (wifiNetwork != null && !TextUtil.isNullOrEmpty(wifiNetwork.getBSSID()))
                    {
                        // if we don't have any Bssids in common to the ones in the probeQueue, don't add to candidateSet
                        if (BssidFilter.retainBssids(NetworkService.getInstance(context).getAssociatedBSSIDs(networkName),
                                response.domains))
                        {
                            candidateSet.add(new ThemisProbeCandidate(wifiNetwork, authMethod, response));
                            Logger.info(TAG,
                                    new Object[] { String.format(
                                            "Adding network %s to be probed with %s authMethod",
                                            wifiNetwork.getSSID(), authMethod) });
                        }
                        else
                        {
                            Logger.info(TAG,
                                    new Object[] { String.format(
                                            "Removing %s from probeQueue because no overlapping BSSIDs are present",
                                            networkName) });
                            // Removing the name from probeQueue does not affect the ordered set
                            // being iterated, because that set was built beforehand.
                            probeQueue.remove(response.name);
                        }
                    }
                    else
                    {
                        Logger.info(TAG,
                                new Object[] { String.format(
                                        "Removing %s from probeQueue because network is not visible",
                                        networkName) });
                        probeQueue.remove(response.name);
                    }
                    // only probe up to two networks at a time
                    if (candidateSet.size() >= 2)
                    {
                        break;
                    }
                }
                // If every candidate was dropped, another delayed probe is scheduled;
                // scheduleProbe posts nothing when the remaining entries have neither recovery nor
                // auth probe data.
                if (candidateSet.size() > 0)
                {
                    // The set keeps candidate order: recovery-probe networks first, then the rest,
                    // each group by predicted success.
                    ConnectionManager.getInstance(context).postEvent(new StartThemisProbeEvent(candidateSet));
                }
                else
                {
                    scheduleProbe();
                    return;
                }
            }
        }
        else
        {
            Logger.info(TAG, new Object[] { "probe queue is empty" });
        }
    }

    // Schedules a delayed probe if the queue holds entries that can be probed.
    private synchronized void scheduleProbe()
    {
        try
        {
            // Only one delayed probe is kept pending at a time, so repeated calls while one is
            // waiting do nothing.
            if (!hasDelayedEvent())
            {
                // Schedule a probe which will trigger later
                Collection<ProbeEntry> probeEntries = probeQueue.values();
                // A single recovery probe anywhere in the queue makes ProbeDelay choose the
                // recovery delay for the one event posted.
                boolean recoveryProbe = false;
                for (ProbeEntry p : probeEntries)
                {
                    if (p.entry != null && p.entry.getRecoveryProbe() != null)
                    {
                        recoveryProbe = true;
                        break;
                    }
                }
                boolean authProbe = false;
                for (ProbeEntry p : probeEntries)
                {
                    if (p.entry != null && p.entry.getProbeAuthEntry() != null)
                    {
                        authProbe = true;
                        break;
                    }
                }
                // Only probe if we have something to probe.
                if (recoveryProbe || authProbe)
                {
                    Message message = new Message();
                    message.what = 100;
                    long delay = ProbeDelay.getProbeDelay(recoveryProbe);
                    Logger.info(
                            TAG,
                            new Object[] { String
                                    .format("Adding probe message to queue with delay = %s, recoveryProbe = %s",
                                            delay, recoveryProbe) });
                    // The event is posted to this thread, where onEvent routes it to onSendProbe
                    // and from there back to probeNext.
                    super.postDelayedEvent(new SendProbeEvent(), delay);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex.getMessage());
        }
    }

    private void removeExhaustedEntries(ConcurrentHashMap<String, ProbeEntry> probeQueue)
    {
        // The values view of a ConcurrentHashMap supports removal through its iterator, so entries
        // can be dropped while walking the map.
        Iterator<ProbeEntry> iterator = probeQueue.values().iterator();
        while (iterator.hasNext())
        {
            ProbeEntry p = iterator.next();
            // Retries start at 3 and fall by one per probe start, so an entry is removed here once
            // three starts have been seen.
            if (p != null && p.retries <= 0)
            {
                iterator.remove();
                // record probe response
                recordProbeResponse(p.entry);
                Logger.info(
                        TAG,
                        new Object[] { "Removing ", p.entry.name,
                                " from the probe queue because it has reached max retries" });
            }
        }
    }

    /**
     * Reads the first network without checking, so it throws on an empty list; onFindApResponse
     * queues only responses that have networks. For example, networks (block 1, 30), (block 0, 90)
     * and (block 1, 70) give the 70 entry. On equal success the earlier entry is kept, because the
     * test is strictly greater.
     */
    private NetworkResponseEntry pickBestAuthEntry(ThemisApResponse entry)
    {
        NetworkResponseEntry result = entry.themisNetworks.iterator().next(); // first one
        // pick the entry with predictedBlock == 1 and the highest predictedSuccess, or null if there is none.
        if (result.predictedBlock != 1)
        {
            result = null;
        }
        for (NetworkResponseEntry response : entry.themisNetworks)
        {
            if (response.predictedBlock == 1
                    && (result == null || response.predictedSuccess > result.predictedSuccess))
            {
                result = response;
            }
        }
        return result;
    }

    /**
     * Builds a space-separated list of the cached ids for logging, holding the lock that the other
     * cache methods share.
     */
    private String networkCacheString()
    {
        synchronized (networkCacheSet)
        {
            StringBuilder ssids = new StringBuilder();
            if (networkCacheSet != null)
            {
                for (String ssid : networkCacheSet)
                {
                    ssids.append(ssid);
                    ssids.append(" ");
                }
            }
            return ssids.toString();
        }
    }

    // Category 1 - Networks with Recovery probe criteria present.
    // Sort in descending order (highest priority first).
    // Category 2 - All other networks.
    // Sort in descending order (highest priority first).
    // Resulting LinkedHashSet consists of Category1 networks followed by Category2 networks.
    private LinkedHashSet<ThemisApResponse> collectProbeCandidates(ConcurrentHashMap<String, ProbeEntry> probeQueue)
    {
        LinkedHashSet<ThemisApResponse> candidates = new LinkedHashSet<ThemisApResponse>();
        List<ThemisApResponse> candidateSet1 = new ArrayList<ThemisApResponse>();
        List<ThemisApResponse> candidateSet2 = new ArrayList<ThemisApResponse>();
        // Reads the map's current values; entries added or removed concurrently may or may not be
        // seen.
        Collection<ProbeEntry> entries = probeQueue.values();
        for (ProbeEntry p : entries)
        {
            // Entries whose response is null are left out of both groups.
            if (p.entry != null)
            {
                NetworkResponseEntry recVal = p.entry.getRecoveryProbe();
                if (recVal != null)
                {
                    candidateSet1.add(p.entry);
                }
                else
                {
                    candidateSet2.add(p.entry);
                }
            }
        }
        // Sort probe set1 and probe set 2 in descending order so that the highest priority is probed first
        sortByPriority(candidateSet1);
        candidates.addAll(candidateSet1);
        sortByPriority(candidateSet2);
        candidates.addAll(candidateSet2);
        return candidates;
    }

    // If any of the domain names from the response is present in cache, the response is considered cached
    // and we do not proceed to use it for probing.
    private boolean isCached(ThemisApResponse response)
    {
        synchronized (networkCacheSet)
        {
            // Checks one id per domain and stops at the first match.
            for (String domain : response.domains)
            {
                if (networkCacheSet.contains(networkCache.createId(response.name, domain)))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * False until the first load, so the first response always reloads the cache whatever the
     * stored timestamp says.
     */
    private boolean cacheLoaded = false;

    private boolean isCacheExpired()
    {
        long current = System.currentTimeMillis();
        // The timestamp is kept in preferences and so outlives this object; for a stamp of 1,000
        // ms, the cache counts as expired once the clock passes 86,401,000 ms.
        long themisProbeCacheTs = ApplicationPrefs.getInstance(context).getThemisProbeCacheTs();
        // the cache is reloaded once a day
        return !cacheLoaded || current > (themisProbeCacheTs + 86400000L);
    }

    private void loadCache()
    {
        // Read existing rows from cache and load them into the set after removing expired rows.
        if (isCacheExpired())
        {
            // Expired rows are deleted from the persistent cache first, so the reload below picks
            // up only live ids.
            networkCache.deleteExpiredProbeRows();
            List<String> ssids = networkCache.getCachedSsids();
            synchronized (networkCacheSet)
            {
                // The set is replaced wholesale, so an id held only in memory is dropped unless
                // the persistent cache still has it.
                networkCacheSet.clear();
                if (ssids.size() > 0)
                {
                    for (String ssid : ssids)
                    {
                        networkCacheSet.add(ssid);
                    }
                }
                Logger.info(TAG, new Object[] { String.format("Loaded networks from cache.. NetworkCache = %s",
                        networkCacheString()) });
            }
            // The time is stamped after loading, so the next reload falls a day later.
            ApplicationPrefs.getInstance(context).setThemisProbeCacheTs(System.currentTimeMillis());
            cacheLoaded = true;
        }
    }


    /**
     * Subscribes its three listeners and starts the thread as soon as it is built; uninitialize
     * undoes both.
     */
    public ThemisProbeManager(Context aContext, CacheManager cacheMgr)
    {
        super(TAG);
        context = aContext;
        probeQueue = new ConcurrentHashMap<String, ProbeEntry>();
        networkCache = cacheMgr;
        networkCacheSet = new ConcurrentSkipListSet<String>();
        findApListener = new FindApListener();
        probeEligibleListener = new ProbeEligibleListener();
        probeListener = new ProbeListener();
        EventCenter pubSub = EventCenter.getInstance();
        pubSub.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
        pubSub.subscribe(OMProbeEligibleEvent.class, probeEligibleListener);
        pubSub.subscribe(OMThemisProbeEvent.class, probeListener);
        super.setEventLoggingEnabled(false);
        super.start();

    }

    private class ProbeEntry
    {
        private ThemisApResponse entry; // entry can be used to look up recovery probe etc
        /**
         * Starts at 3 and is reset to 3 when a new response for the same name replaces this one.
         */
        private int retries = 3;
        /**
         * Seeded from the response's domains, then later merged or replaced by onFindApResponse.
         */
        private HashSet<String> bssids;

        private ProbeEntry(ThemisApResponse entry)
        {
            super();
            this.entry = entry;
            this.bssids = new HashSet<String>(entry.domains);
        }
    }

    private class SendProbeEvent extends StateMachineThread.Event
    {
        public SendProbeEvent()
        {
            super("SendProveEvent");
        }
    }

    private class IdleEvent extends StateMachineThread.Event
    {
        private final boolean isIdle;

        private IdleEvent(boolean isIdle)
        {
            super("ConnectionManagerIdleEvent");
            this.isIdle = isIdle;
        }
    }

    private class FindApEvent extends StateMachineThread.Event
    {
        private final List<ThemisApResponse> entries;

        private FindApEvent(List<ThemisApResponse> entries)
        {
            super("FindApResponseEvent");
            this.entries = entries;
        }
    }

    private class ThemisProbeEvent2 extends StateMachineThread.Event
    {
        private final ThemisApResponse entry;

        private final OMThemisProbeEvent.CompletionType completionType;

        private ThemisProbeEvent2(WifiNetwork net, ThemisApResponse entry, OMThemisProbeEvent.CompletionType completionType)
        {
            super("ThemisProbeEvent");
            this.entry = entry;
            this.completionType = completionType;
        }

    }

    /**
     * Entering the eligible state probes at once instead of waiting; leaving it cancels any
     * pending delayed probe.
     */
    private void onIdleChanged(IdleEvent event)
    {
        if (event.isIdle)
        {
            probeNext();
        }
        else
        {
            removeDelayedProbes();
        }
    }

    private void onFindApResponse(FindApEvent event)
    {
        List<ThemisApResponse> theEntries = event.entries;
        // Ignore null or empty responses
        if (theEntries != null && theEntries.size() > 0)
        {
            // Reloads the cache if it has expired before filtering, so isCached sees current ids.
            loadCache();
            for (ThemisApResponse entry : theEntries)
            {
                // Only usable entries with networks that are not already cached are queued
                if (entry != null && entry.canUse() && entry.themisNetworks.size() > 0 && !isCached(entry))
                {
                    int entrySize = entry.themisNetworks.size();
                    for (int i = 0; i < entrySize; i++)
                    {
                        // Only the first network with predictedBlock == 1 matters, and the break
                        // stops after it, so each response is queued or merged at most once.
                        if (entry.themisNetworks.get(i).predictedBlock == 1)
                        {
                            if (probeQueue.containsKey(entry.name))
                            {
                                ProbeEntry toUpdate = probeQueue.get(entry.name);
                                // When BssidFilter.retainBssids accepts the stored BSSIDs against
                                // the new domains, the new domains are added to them; otherwise
                                // the entry is replaced outright with a fresh retry count.
                                if (BssidFilter.retainBssids(toUpdate.bssids, entry.domains))
                                {
                                    toUpdate.bssids.addAll(entry.domains);
                                }
                                else
                                {
                                    toUpdate.entry = entry;
                                    toUpdate.bssids = new HashSet<String>(entry.domains);
                                    toUpdate.retries = 3;
                                }
                            }
                            else
                            {
                                probeQueue.put(entry.name, new ProbeEntry(entry));
                            }
                            break;
                        }
                    }
                }
                // Runs once for each response in the list; the extra calls do no harm, because
                // scheduleProbe does nothing while a probe is already pending.
                if (isReadyToProbe() && !probeQueue.isEmpty())
                {
                    scheduleProbe();
                }
            }
        }
    }

    /**
     * Probe starts use up retries. A start for an entry already at 0, or for a name no longer
     * queued, removes the name; for a name no longer queued the removal does nothing.
     */
    private void onProbeEvent(ThemisProbeEvent2 event)
    {
        if (event.completionType == OMThemisProbeEvent.CompletionType.STARTED)
        {
            ProbeEntry entry = probeQueue.get(event.entry.name);
            if (entry != null && entry.retries > 0)
            {
                Logger.info(TAG, new Object[] { String.format("Decrementing retries for %s", event.entry.name) });
                entry.retries -= 1;
            }
            else
            {
                probeQueue.remove(event.entry.name);
            }
        }
        else if (event.completionType == OMThemisProbeEvent.CompletionType.ASSOCIATED)
        {
            Logger.info(
                    TAG,
                    new Object[] { String.format("Removing %s from probeQueue because association is complete",
                            event.entry.name) });
            probeQueue.remove(event.entry.name);
            // Recording caches the network's ids, so later responses for it are skipped by
            // isCached.
            recordProbeResponse(event.entry);
        }
    }

    private void onSendProbe(SendProbeEvent event)
    {
        try
        {
            // Exceptions are logged, so a failure here does not escape into the thread's event
            // handling.
            probeNext();
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex.getMessage());
        }
    }

    private synchronized void recordProbeResponse(ThemisApResponse response)
    {
        // Both caches are written while holding the set's lock, which addToNetworkCache takes
        // again re-entrantly.
        synchronized (networkCacheSet)
        {
            networkCache.addProbeResponse(response);
            addToNetworkCache(response);
        }
    }

    @Override
    protected void onEvent(Event event)
    {
        // Dispatches on event type; any other event is ignored.
        if (event instanceof SendProbeEvent)
        {
            onSendProbe((SendProbeEvent)event);
        }
        else if (event instanceof FindApEvent)
        {
            onFindApResponse((FindApEvent)event);
        }
        else if (event instanceof IdleEvent)
        {
            onIdleChanged((IdleEvent)event);
        }
        else if (event instanceof ThemisProbeEvent2)
        {
            onProbeEvent((ThemisProbeEvent2)event);
        }
    }

    public void uninitialize()
    {
        EventCenter pubSub = EventCenter.getInstance();
        // Unsubscribing first stops new events from arriving before the pending delayed probe is
        // cancelled and the thread is shut down.
        pubSub.unsubscribe(findApListener);
        pubSub.unsubscribe(probeEligibleListener);
        pubSub.unsubscribe(probeListener);
        if (hasDelayedEvent())
        {
            removeDelayedEvent();
        }
        super.shutdown();
    }

    private class FindApListener extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {

        @Override
        public void onEvent(OMThemisFindAPResponseEvent event)
        {
            // A null bus event is dropped; a non-null event with a null list is forwarded and then
            // ignored by onFindApResponse.
            if (event != null)
            {
                ThemisProbeManager.super.postEvent(new FindApEvent(event.getScanListResponse()));
            }
        }
    }

    private class ProbeEligibleListener extends OMEventReceiver<OMProbeEligibleEvent>
    {
        @Override
        public void onEvent(OMProbeEligibleEvent event)
        {
            // The entered flag becomes the idle flag of the internal event.
            ThemisProbeManager.super.postEvent(new IdleEvent(event.isEntered()));
        }
    }

    private class ProbeListener extends OMEventReceiver<OMThemisProbeEvent>
    {

        @Override
        public void onEvent(OMThemisProbeEvent event)
        {
            // Only probe start and association events are forwarded.
            if (event.getCompletionType() == OMThemisProbeEvent.CompletionType.ASSOCIATED
                    || event.getCompletionType() == OMThemisProbeEvent.CompletionType.STARTED)
            {
                // Work is only posted here; the handling happens later in this manager's onEvent.
                ThemisProbeManager.super.postEvent(new ThemisProbeEvent2(event.getProbingNetwork(),
                        event.getThemisAPResponse(), event.getCompletionType()));
            }
        }
    }
}
