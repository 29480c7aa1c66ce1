package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

public class NetworkAssessParams implements NonObfuscateable {
	public NetworkAssessParams$ClientHistory clientHistory = new NetworkAssessParams$ClientHistory();
	public String networkName;
	public int geocodeInfo;
	public int credState;
	public int whiteList;
	public int blackList;
	public int dirConfidenceLevel;
}
