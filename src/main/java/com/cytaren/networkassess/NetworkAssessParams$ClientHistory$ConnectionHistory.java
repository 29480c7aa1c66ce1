package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

public class NetworkAssessParams$ClientHistory$ConnectionHistory implements NonObfuscateable {
	public String connectionDate;
	public int connectionStatus;
	public int connectionStatusCode;
	public int rtnStatus;
	public int credStatus;
	public NetworkAssessParams$ClientHistory$ConnectionHistory(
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
