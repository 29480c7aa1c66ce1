package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import app.util.Logger;

import java.util.List;

/**
 * A class that extends PhoneStateListener so we have access to changes in Cellular data.
 */
public class CellSignalMonitor extends PhoneStateListener {
	/**
	 * Caches the latest cell info and signal strength pushed by the telephony callbacks; getters
	 * return null until the first callback arrives.
	 */
	private static String TAG = "OM.CustomPhoneStateListener";
	private SignalStrength signalStrength;
	private List<CellInfo> cellInfo;
	
	/**
	 * The context is accepted but not kept.
	 */
	public CellSignalMonitor(Context context) {
	}

	/**
	 * Get most recent cell info that has been cached
	 * @return most recent cell info that has been cached
	 */
	public List<CellInfo> getCurrentCellInfo() {
		return cellInfo;
	}

	/**
	 * Get most recent signal strength that has been cached
	 * @return most recent signal strength that has been cached
	 */
	public SignalStrength getSignalStrength() {
		return signalStrength;
	}

	@Override
	@TargetApi(17)
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		super.onCellInfoChanged(cellInfo);
		Logger.info(TAG, "onCellInfoChanged: " + cellInfo);
		// The list reference is stored as given, so callers of getCurrentCellInfo see exactly what
		// the last callback delivered.
		this.cellInfo = cellInfo;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		super.onCellLocationChanged(location);
		// Location changes are only logged, not cached.
		Logger.info(TAG, "onCellLocationChanged: " + location);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		Logger.info(TAG, "onSignalStrengthsChanged: " + signalStrength);
		this.signalStrength = signalStrength;
	}
}
