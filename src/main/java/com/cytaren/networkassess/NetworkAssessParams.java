/*
 * Holds the inputs handed to the native assessment calls: a network name, several int flags and
 * levels, and a client history of past connection attempts. All fields are public and set directly
 * by callers. ClientHistory starts empty, and getHistoryList exposes its list for appending.
 */
package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;

public class NetworkAssessParams implements NonObfuscateable {
	public ClientHistory clientHistory = new ClientHistory();
	public String networkName;
	public int geocodeInfo;
	public int credState;
	public int whiteList;
	public int blackList;
	public int dirConfidenceLevel;

	public static class ClientHistory implements NonObfuscateable {
		/**
		 * Nothing here updates this count when the list changes; callers keep it in step with
		 * connectionHistory.
		 */
		public int connectionHistoryCount = 0;
		public ArrayList<ConnectionHistory> connectionHistory = new ArrayList();
	
		public ArrayList<ConnectionHistory> getHistoryList(){
			// Returns the live list, so entries added through it change this history.
			return connectionHistory;
		}

		public static class ConnectionHistory implements NonObfuscateable {
			public String connectionDate;
			public int connectionStatus;
			public int connectionStatusCode;
			public int rtnStatus;
			public int credStatus;
			public ConnectionHistory(
					String connectionDate, int connectionStatus,
					int connectionStatusCode, int rTNStatus, int credStatus) {
				super();
				this.connectionDate = connectionDate;
				this.connectionStatus = connectionStatus;
				this.connectionStatusCode = connectionStatusCode;
				this.rtnStatus = rTNStatus;
				this.credStatus = credStatus;
			}	
	
		}
	}
}
