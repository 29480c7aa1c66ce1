/*
 * Captures the phone's telephony details once, in the constructor: the cell id, the device and
 * subscriber ids, the network country, the SIM operator code and name, the radio network type and
 * the roaming flag. The getters then return these values. Each read that needs a permission checks
 * for it first and is wrapped, so a missing permission or a SecurityException leaves that field at
 * its default and does not stop construction. The values never refresh, so a new instance is
 * needed to see current data.
 */
package app.net.mds;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.connect.model.NetworkType;
import app.network.NetworkConnection;
import app.permission.PermissionManager;
import app.util.Logger;

public class MdsNetwork extends NetworkConnection
{
	/**
	 * Raw TelephonyManager network type code. It stays 0 when there is no telephony manager or
	 * when the read throws a SecurityException.
	 */
	private int mdsNetworkType;
	private String networkTypeStr;
	private boolean roaming;
	private String cellId;
	private String deviceId;
	private String subscriberId;
	private String networkCountryIso;
	private String simOperator;
	private String simOperatorName;
	
	public MdsNetwork(Context context, String networkTypeStr)
	{
		super(NetworkType.MDS);
		// These three fields start as empty strings, so their getters return "" rather than null
		// when a permission is missing. The other String fields stay null if no telephony manager
		// exists.
		cellId = "";
		deviceId = "";
		subscriberId = "";
		this.networkTypeStr = networkTypeStr;
	    TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tmgr != null) // assume a phone if we can get a phone/telephony manager..
	    {
	    	CellLocation cellLocation = null;
	    	if (PermissionManager.getInstance(context).hasLocationPermission()) {
			    try {
					cellLocation = tmgr.getCellLocation();
				} catch (SecurityException e) {
					Logger.error("MdsNetwork", e.getMessage());
				} catch (Exception e) {
					Logger.error("MdsNetwork", e.getMessage());
				}
			    if (cellLocation != null) {
				    // This is an exact class match rather than instanceof, so a subclass of either
				    // location type leaves cellId empty. A GSM location supplies its cell id and a
				    // CDMA location its base station id, both as decimal text.
				    if (cellLocation.getClass().equals(GsmCellLocation.class))
						cellId = Integer.toString(((GsmCellLocation)cellLocation).getCid());
					else if(cellLocation.getClass().equals(CdmaCellLocation.class))
						this.cellId = Integer.toString(((CdmaCellLocation)cellLocation).getBaseStationId());
			    }
        	}

			networkCountryIso = tmgr.getNetworkCountryIso();
			if (PermissionManager.getInstance(context).hasTelephonyPermission()) {
				try {
					// Both reads share one try block, so if the first one throws, subscriberId
					// also stays empty.
					deviceId = tmgr.getDeviceId();
					subscriberId = tmgr.getSubscriberId();
				} catch (SecurityException e) {
					Logger.error("MdsNetwork", e.getMessage());
				}
			}

    		simOperator = tmgr.getSimOperator();
	        simOperatorName = tmgr.getSimOperatorName();
	        try {
    			mdsNetworkType = tmgr.getNetworkType();
    		} catch (SecurityException e) {
    			Logger.error("MdsNetwork", e.getMessage());
    		}
			roaming = tmgr.isNetworkRoaming();
	    }
	}
	
	public String getCellId()
	{
		return cellId;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public int getMdsNetworkType()
	{
		return mdsNetworkType;
	}
	
	public String getMdsNetworkTypeStr()
	{
		return networkTypeStr;
	}
	
	public String getNetworkCountryIso()
	{
		return networkCountryIso;
	}
	
	public String getSimOperator()
	{
		return simOperator;
	}
	
	public String getSimOperatorName()
	{
		return simOperatorName;
	}
	
	public String getSubscriberId()
	{
		return subscriberId;
	}
	
	public boolean isRoaming()
	{
		return roaming;
	}
}
