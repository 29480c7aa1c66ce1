package com.sollevel.events;

import app.themis.cellular.CellularNetworkRequest;
import app.themis.cellular.CellularNetwork;

import java.util.ArrayList;

/**
 * Class used to communicate a CN Response from the Themis Server. 
 *
 */

public class OMThemisFindCNResponseEvent extends OMEvent {

    /**
     * CN Response list related to the requests posted to Themis Server. 
     */
	ArrayList<CellularNetwork> cNResponseList = new ArrayList<CellularNetwork>();
	
	/**
	 * Response code fetched from the response when checking with Themis Server.  
	 */
	int responseCode = -1;
	
	/**
	 * The cNRList argument is accepted but not stored.
	 */
	public OMThemisFindCNResponseEvent(ArrayList<CellularNetworkRequest> cNRList, 
			ArrayList<CellularNetwork> cNRespList, int resultCode) {	
		// Replaces the default empty list, so a null argument leaves the field null.
		this.cNResponseList = cNRespList;
		this.responseCode = resultCode;
	}
	
	/**
	 * Fetches Cellular Response list posted from the Themis server.
	 * @return cNResponseList
	 */
	public ArrayList<CellularNetwork> getCNResponseList() {
		return cNResponseList;
	}
	
	/**
	 * Fetches Themis response code.
	 * @return responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}
}
