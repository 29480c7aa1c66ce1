package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;

public class NetworkAssessParams$ClientHistory implements NonObfuscateable {
	public int connectionHistoryCount = 0;
	public ArrayList<NetworkAssessParams$ClientHistory$ConnectionHistory> connectionHistory = new ArrayList();
	
	public ArrayList<NetworkAssessParams$ClientHistory$ConnectionHistory> getHistoryList(){
		return connectionHistory;
	}
}
