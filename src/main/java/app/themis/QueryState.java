/*
 * Tracks one round of network queries: networks still waiting to be sent, requests and responses
 * that succeeded, timing values, a location and a cache policy value. Callers add to the pending
 * lists with appendToPendingList or replace them with the setters, and they record results with
 * appendToSucceededList. isAnyPending and the hasSuccessful methods report on those lists. The
 * getters hand out the live lists rather than copies, so changes made through them change this
 * state.
 */
package app.themis;

import android.location.Location;

import app.cache.policy.CachePolicy;

import app.themis.cellular.CellularNetwork;
import app.themis.cellular.CellularNetworkRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the state of the current network queries.
 * It contains:
 * a) Request networks that succeeded
 * b) Response networks that succeeded
 * c) Request networks pending to be sent
 * d) query times
 */
public class QueryState
{

    /**
     * Starts as CachePolicy.use and changes only through setKronosState.
     */
    private CachePolicy kronosState;

    /**
     * The three time values stay 0 until their setters are called.
     */
    private long dnsQueryTime;

    private long queryStartTime;

    private long queryEndTime;
    /**
     * Null until setLocation is called; clone copies only the reference.
     */
    private Location location;

    // Pending networks to be queried
    private ArrayList<AddressGroup> pendingApRequests;
    private ArrayList<CellularNetworkRequest> pendingCnRequests;

    // Succeeded networks to be reported
    private SucceededLists succeeded;


    public QueryState()
    {
        dnsQueryTime = 0;
        queryStartTime = 0;
        queryEndTime= 0;
        pendingApRequests = new ArrayList<AddressGroup>();
        pendingCnRequests = new ArrayList<CellularNetworkRequest>();

        succeeded = new SucceededLists();
        kronosState = CachePolicy.use;
    }

    /**
     * Either list may be null and is then skipped. Entries are appended after what is already
     * pending and replace nothing.
     */
    public void appendToPendingList(ArrayList<AddressGroup> aList,
                                    ArrayList<CellularNetworkRequest> cList)
    {
        if (aList != null)
            pendingApRequests.addAll(aList);

        if (cList != null)
            pendingCnRequests.addAll(cList);
    }

    /**
     * None of the four lists may be null, since addAll on null throws NullPointerException. Each
     * one is appended in full to the matching succeeded list.
     */
    public void appendToSucceededList( List<AddressGroup> apRequests,
                                       List<ThemisApResponse> apResponses,
                                       List<CellularNetworkRequest> cnRequests,
                                       List<CellularNetwork> cnResponses)
    {
        succeeded.apRequests.addAll(apRequests);
        succeeded.apResponses.addAll(apResponses);
        succeeded.cnRequests.addAll(cnRequests);
        succeeded.cnResponses.addAll(cnResponses);
    }

    @Override
    public QueryState clone()
    {
        // Starts from a fresh QueryState, so the succeeded lists are new and empty before the
        // copies are added.
        QueryState  copy = new QueryState();
        copy.dnsQueryTime = dnsQueryTime;
        copy.kronosState = kronosState;
        copy.location = location;
        // The pending lists are shared by reference, so removing a pending request through the
        // copy also removes it from this object.
        copy.pendingApRequests = pendingApRequests;
        copy.pendingCnRequests = pendingCnRequests;
        copy.queryEndTime = queryEndTime;
        copy.queryStartTime = queryStartTime;


        for (AddressGroup rAp : succeeded.apRequests)
        {
            copy.succeeded.apRequests.add(rAp.clone());
        }

        for (ThemisApResponse rAp : succeeded.apResponses)
        {
            // Each response is cloned with its own source passed back in.
            copy.succeeded.apResponses.add(rAp.clone(rAp.getSource()));
        }

        for (CellularNetworkRequest rAp : succeeded.cnRequests)
        {
            // Null cellular entries are left out of the copy, so its cellular lists can be shorter
            // than the originals.
            if (rAp == null) {
                continue;
            }
            // Each request is rebuilt by passing its clone to the CellularNetworkRequest
            // constructor.
            CellularNetworkRequest cReq =  new CellularNetworkRequest(rAp.clone());
            copy.succeeded.cnRequests.add(cReq);
        }

        for (CellularNetwork rCn : succeeded.cnResponses)
        {
            if (rCn == null) {
                continue;
            }
            CellularNetwork cNet = rCn.clone(rCn.source);
            copy.succeeded.cnResponses.add(cNet);
        }

        return copy;
    }

    public long getDnsQueryTime()
    {
        return dnsQueryTime;
    }

    public CachePolicy getKronosState()
    {
        return kronosState;
    }

    public ArrayList<AddressGroup> getPendingAPRequestList()
    {
        return pendingApRequests;
    }

    public String getPendingAPRequestListString()
    {
        return AddressGroup.getLogString(pendingApRequests);
    }

    public ArrayList<CellularNetworkRequest> getPendingCNRequestList()
    {
        return pendingCnRequests;
    }

    public long getQueryEndTime()
    {
        return queryEndTime;
    }

    public long getQueryStartTime()
    {
        return queryStartTime;
    }

    public ArrayList<AddressGroup> getSucceededAPRequestList()
    {
        return succeeded.apRequests;
    }

    public ArrayList<ThemisApResponse> getSucceededAPResponseList()
    {
        return succeeded.apResponses;

    }

    public ArrayList<CellularNetworkRequest> getSucceededCNRequestList()
    {
        return succeeded.cnRequests;
    }

    public ArrayList<CellularNetwork> getSucceededCNResponseList()
    {
        return succeeded.cnResponses;
    }

    public boolean hasSuccessfulCNResponses()
    {
        return succeeded.cnResponses.size() > 0;
    }

    /**
     * Looks only at AP responses; cellular results are checked by hasSuccessfulCNResponses.
     */
    public boolean hasSuccessfulResponses()
    {
        return succeeded.apResponses.size() > 0;
    }


    public boolean isAnyPending()
    {
        return (pendingApRequests.size() > 0 || pendingCnRequests.size() > 0);
    }


    public void setDnsQueryTime(long dnsQueryTime)
    {
        this.dnsQueryTime = dnsQueryTime;
    }

    public void setKronosState(CachePolicy kronosState)
    {
        this.kronosState = kronosState;
    }

    /**
     * Replaces the list object itself, so it must not be null: isAnyPending and
     * appendToPendingList call methods on it.
     */
    public void setPendingAPRequestList(ArrayList<AddressGroup> list)
    {
        pendingApRequests = list;
    }

    public void setPendingCNRequestList(ArrayList<CellularNetworkRequest> list)
    {
        pendingCnRequests = list;
    }

    public void setQueryEndTime(long queryEndTime)
    {
        this.queryEndTime = queryEndTime;
    }

    public void setQueryStartTime(long queryStartTime)
    {
        this.queryStartTime = queryStartTime;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }





    /**
     * Groups the four succeeded lists. The constructor creates them empty, so they are never null
     * and the outer methods can add to them directly.
     */
    private class SucceededLists
    {
        // Successful networks to be reported.
        private ArrayList<AddressGroup> apRequests;
        private ArrayList<ThemisApResponse> apResponses;

        private ArrayList<CellularNetworkRequest> cnRequests;
        private ArrayList<CellularNetwork> cnResponses;

        public SucceededLists()
        {
            apRequests = new ArrayList<AddressGroup>();
            apResponses = new ArrayList<ThemisApResponse>();
            cnRequests = new ArrayList<CellularNetworkRequest>();
            cnResponses = new ArrayList<CellularNetwork>();
        }
    }
}
