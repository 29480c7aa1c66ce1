/*
 * Implements the service's remote interface. Each call is forwarded to the HotspotService, to its
 * core Hotspot object, to the notification manager singleton, or to a new server request. Calls
 * from other processes arrive on binder threads, so these methods work on service state off the
 * main thread. The login, logout and testNetwork calls follow the same order: store the request,
 * signal the wait object, then check the service thread.
 */
package com.ixvirio.hotspot.service;

import android.location.Location;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HotspotApi extends IHotspotService.Stub
{
	private final HotspotService service;

	HotspotApi(HotspotService service)
	{
		this.service = service;
	}

	public boolean acceptTC(final String cId, final String cDate)
	{
		return this.service._acceptTC(cId, cDate);
	}
	
	public boolean accountAddDevice()
	{
		return this.service.mHotspot.hotspotAccountAddDevice();
	}
	
	public int accountCreate(String username, String password,
			boolean propagate)
	{		
		return this.service.mHotspot.hotspotAccountCreate(username, password, propagate);
	}

	public int accountEdit(int flag)
	{
		return this.service.mHotspot.hotspotAccountEdit(flag);
	}

	public int accountExists(String username, String password)
	{	
		return this.service.mHotspot.hotspotAccountExists(username, password);
	}

	public boolean canLogout()
	{
		return this.service.mHotspot.hotspotCanLogout();
	}
	
	/**
	 * Clears the fix by passing null to setFix, the same path the location listener takes when a
	 * provider is disabled.
	 */
	public void clearLocationFix()
	{
		this.service.setFix(null);
	}
	
	public void connectTo(String ssid, String bssid, boolean bypassBlacklist)
	{
		// The manual-connect flag is set before doConnectTo is called.
		this.service.setManualConnect(true);
		this.service.doConnectTo(ssid, bssid, bypassBlacklist);
	}
	
	public boolean credentialAdd(int cpid, String username, String password)
	{
		return this.service.serviceCredentialAdd(cpid, username, password);
	}

	public boolean credentialDelete(final int id)
	{
		return this.service.serviceCredentialDelete(id);
	}	

	public boolean credentialEdit(int id, final String username, final String password)
	{
		return this.service.mHotspot.hotspotCredentialEdit(id, username, password);
	}

	public List<Map<String, Object>> credentialList()
	{
		return this.service.serviceCredentialList();
	}

	public void disableNetwork(String ssid, String bssid)
	{
		this.service.doDisableNetwork(ssid, bssid);
	}

	public void emptyPreferredList(int cpid, boolean propagate)
	{
		this.service.trimPreferredList(cpid, propagate);
	}
	
	public boolean getCommunityMessageEnabled()
	{
		return this.service.mHotspot.hotspotCommunityMessageIsEnabled();
	}
	
	public boolean getEasyWiFiNetworkEnabled()
	{
		return this.service.mHotspot.hotspotEasywifiNetworkIsEnabled();
	}
	
	public String getTC(final String cId, final String cDate)
	{
		return this.service._getTC(cId, cDate);
	}

	public void hideServiceNotification()
	{
		HotspotNotificationManager.getInstance().hideNotification(false);
	}
	
	public List<Map<String, Object>> history()
	{
		return null;
	}
	
	public String hotspotMessage()
	{
		return this.service.mHotspot.hotspotHotspotMessage();
	}

	public boolean isBlacklisted(String ssid, String bssid)
	{
		// Wraps the raw string in an SSID for the scan-list lookup. The BSSID is passed as given.
		return this.service.getScanList().isBlacklisted(new SSID(ssid), bssid);
	}

	/**
	 * The result needs the network's security from the current scan list. An invalid SSID, a
	 * missing scan entry or unknown security each give false. Otherwise, the profile check uses an
	 * SSID built from the name, the location and the security.
	 */
	public boolean isInProfileDB(String ssid, String locationName)
	{
		boolean rv = false;
		ScanList list = this.service.getScanList();
		SSID s = new SSID(ssid, locationName);
		if(s.isValid())
		{
			// If the scan list has no entry for this SSID, the result stays false.
			ScanEntry e = list.entry(s);
			if(e != null)
			{
				try 
				{
					boolean secure = e.isSecure();
					rv = this.service.isInProfileDb(new SSID(ssid, locationName, secure));
				} 
				catch (SecurityUnknownException e1) 
				{
					Hotspot.hotspotLog("HotspotService", "Unable to determine security for " + ssid);
				}
			}
		}
		
		return rv;
	}
	
	public boolean isRadioControlEnabled()
	{
		return this.service.mHotspotRadioControl.isRadioControlOn();
	}

	public List<HashMap<String, Object>> locationSearch(String serviceId,
			double latitude, double longitude, double llLat,
			double llLong, double urLat, double urLong, int limit, int offset,
			int sortOrder, boolean descending, int type, int radius8,
			int eOptions)
	{
		return null;
	}

	public void login()
	{ 
		Hotspot.hotspotLog("HotspotService", "api login");
		// The login request is stored before the signal, so a thread woken by it can find the
		// request.
		this.service.setHotspotLogin("Login API");
		HotspotService.signalWaitObject();
		this.service.checkServiceThread();
	}
	
	public void logout()
	{
		this.service.setHotspotLogout();
		HotspotService.signalWaitObject();
		this.service.checkServiceThread();
	}
	
	public boolean mapIsBroken()
	{
		return this.service.mHotspot.hotspotMapIsBroken();
	}

	public HashMap<String, Object> metaData(String ssid, int refresh)
	{
		return null;
	}
	
	public float metaDataUpload(String locationName, int priceTier,
			String accessRadius, String locationComments, int eoptions, 
			List<String> extraData, String lang, String encoding, 
			String mimetype, int serviceId)
	{ 
		return 0.0f; 
	}

	public void postServiceNotification(String cId, int status, int advanced)
	{
		HotspotNotificationManager.getInstance().postNotification(cId, status, advanced);
	}
	
	public List<Map<String, Object>> providerList(String locationName)
	{
		// Builds a new request object on every call, from the app context and the core Hotspot.
		return new DSServerRequest(HotspotService.mContext, this.service.mHotspot).providerList(locationName);
	}
	
	public void register(int cpidOverride)
	{
		this.service.doHotspotRegister(cpidOverride);
	}

	public boolean registrationIsComplete()
	{
		// Registration counts as complete only when the state equals 150. Any other value returns
		// false.
		return this.service.getRegState() == 150;
	}
	
	/**
	 * The account edit (1 to enable, 0 to disable) must return 0 before the community-message call
	 * runs. A nonzero edit result returns false and skips that call. For example, flag true with
	 * an edit result of 2 returns false.
	 */
	public boolean setCommunityMessageEnabled(boolean flag)
	{
		boolean rv = false;
		if(flag)
		{
			if(this.service.mHotspot.hotspotAccountEdit(1) == 0)
			{
				rv = this.service.mHotspot.hotspotCommunityMessageEnable();	
			}			
		}		
		else
		{
			if(this.service.mHotspot.hotspotAccountEdit(0) == 0)
			{
				rv = this.service.mHotspot.hotspotCommunityMessageDisable();				
			}
		}
		return rv;
	}
	
	public boolean setEasyWiFiNetworkEnabled(boolean flag, boolean lci)
	{
		/* disabling always reports success */
		boolean rv = true;

		if(flag)
		{
			// When enabling, the result comes from the enable call with the service's EWFN_CPID
			// and lci. When disabling, lci is not used.
			rv = this.service.mHotspot.hotspotEasywifiNetworkEnable(this.service.EWFN_CPID, lci);
		}
		else
		{
			this.service.mHotspot.hotspotEasywifiNetworkDisable();
		}

		return rv;
	}
	
	public void setLocationFix(Location location)
	{
		this.service.setFix(location);
	}

	public void setRadioControlEnabled(boolean flag)
	{
		this.service.mHotspotRadioControl.turnRadioControl(flag);
	}
	
	public void setRegistration(int regState)
	{
		// Passes the service itself along with the new state.
		this.service.mHotspot.hotspotSetRegistration(this.service, regState);
	}

	public void showServiceNotification()
	{
		HotspotNotificationManager.getInstance().showNotification();
	}
	
	public void testNetwork()
	{
		// Follows the same store, signal and check order as login.
		this.service.setTestNetwork();
		HotspotService.signalWaitObject();
		this.service.checkServiceThread();		
	}
	
	public String uuid()
	{
		return this.service.mHotspot.hotspotUuid();
	}
	
	public String version()
	{
		return Hotspot.hotspotVersion();
	}
	
}
