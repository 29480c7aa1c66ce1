package com.sollevel.events;

import app.themis.AddressGroup;
import app.themis.ThemisApResponse;

import java.util.ArrayList;

/**
 * Holds the request list, the response list and the response code from an AP lookup.
 */
public class OMThemisFindAPResponseEvent extends OMEvent {
	ArrayList<ThemisApResponse> scanListResponse = new ArrayList<ThemisApResponse>();
	ArrayList<AddressGroup> networkRequestList = new ArrayList<AddressGroup>();
	/**
	 * Keeps -1 only until the constructor runs, which always overwrites it.
	 */
	int responseCode = -1;
    public final long startTime;
    public final long endTime;

    /**
     * The contextId and reserved arguments are accepted but not stored.
     */
    public OMThemisFindAPResponseEvent(ArrayList<AddressGroup> reqList, ArrayList<ThemisApResponse> respList,
							           int resultCode, long startTime, long endTime, long contextId, long reserved) {	
		// The field initializers are replaced by the caller's lists, so null arguments leave these
		// fields null.
		this.networkRequestList = reqList;
		this.scanListResponse = respList;
		this.responseCode = resultCode;
        this.startTime = startTime;
        this.endTime = endTime;
	}
	
	/**
	 * Fetches the network request list.
	 * @return networkRequestList. 
	 */
	public ArrayList<AddressGroup> getNetworkRequestList() {
		return this.networkRequestList;
	}
	
	/**
	 * Fetches Themis response code.
	 * @return responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Returns response list related to requests posted to Themis Server.
	 * @return scanListResponse 
	 */
	public ArrayList<ThemisApResponse> getScanListResponse() {
		return this.scanListResponse;
	}
}
