package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;

public class NetworkAssessConfig$ConfidenceLevels implements NonObfuscateable {
	public int size = 0;
	public ArrayList<NetworkAssessConfig$ConfidenceLevels$Level> levels = new ArrayList();
	
	public ArrayList<NetworkAssessConfig$ConfidenceLevels$Level> getLevels(){
		return levels;
	}
}
