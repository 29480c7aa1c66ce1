/*
 * Builds SQM "connection"/"wifi" records from a tree of accumulator groups and hands them to
 * SqmDataCollector. writeStartRecord clears the shared record and fills it with start, network,
 * link and location attributes. It then gathers diagnostic traces into the shared DiagTrace and
 * submits one record per child of the "Authentication" group, or a single record when that group
 * is absent, clearing the diagnostics after each submit. writeStopRecord fills stop attributes
 * into the same shared record and submits it, while getFormattedStopRecord fills a fresh local
 * record and returns its formatted text. Because the record and diagnostics fields live across
 * calls, the order of start, stop and trace calls decides what each submission carries.
 */
package app.sqm2;

import android.content.Context;
import android.util.Base64;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.sqm.SqmDataCollector;
import app.sqm.SqmRecordHelper;
import app.util.Logger;
import app.util.SignalUtil;
import app.util.TextUtil;
import app.util.TimeUtil;
import app.wifi.WifiNetwork;
import app.wifi.WifiUtil;

import com.sollevel.osplugin.locationservice.LocationUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Holds one ConnectionRecord and one DiagTrace that are reused by every write; traces added
 * through the public methods stay in diagnostics until a start write submits and clears them.
 */
class SqmConnectionRecordWriter
{
	private Context context = null;
    /**
     * Cleared only by submitAndResetDiagnostics, so writeStopRecord and writeUnsentRecord leave
     * collected traces in place for the next start record.
     */
    private DiagTrace diagnostics = new DiagTrace();
    /**
     * Shared by writeStartRecord, writeStopRecord and writeUnsentRecord; getFormattedStopRecord
     * declares its own local record and does not touch this one.
     */
    private ConnectionRecord record = new ConnectionRecord();


    SqmConnectionRecordWriter(Context context) {
		this.context = context;
	}


	/**
	 * Sets type and subtype right before each write, so every submission is tagged
	 * "connection"/"wifi" whatever was set on the record before.
	 */
	private void submitConnectionRecord(ConnectionRecord rec)
	{
		SqmDataCollector collector = SqmDataCollector.getInstance(context);
		rec.setRecType("connection");
		rec.setSubRecType("wifi");
		collector.writeSQMRecord(rec);
	}

    /**
     * Clearing after each submit keeps traces from one authentication entry out of the records
     * submitted after it.
     */
    private void submitAndResetDiagnostics(ConnectionRecord rec) {
        submitConnectionRecord(rec);
        diagnostics.clear();
    }

	/**
	 * Each non-null "DHCPInfo" group passes its NIC, DNS1, DHCP and Gateway values, in that order,
	 * into one IP-config diagnostics entry; a null list or null group is skipped.
	 */
	private void addDhcpInfoTraces(AccumulatorGroup root)
	{
		List<AccumulatorGroup> list = root.getAllAccumulators("DHCPInfo");

		if (list != null)
		{
			for (AccumulatorGroup g : list)
			{
				if (g != null)
				{
					String NetworkInterface = g.getValue("NIC");
					String ProxyServer = g.getValue("DNS1");
					String ProxyPort = g.getValue("DHCP");
					String ProxyBypassList = g.getValue("Gateway");

                    addDhcpInfo(NetworkInterface, ProxyServer, ProxyPort, ProxyBypassList);
				}
			}
		}
	}

	/**
	 * StatusCode goes through Integer.parseInt, so a missing or non-numeric value throws
	 * NumberFormatException, which nothing in writeStartRecord catches. ProxyUsed is true only for
	 * the text "true" in any case. Each trace is routed by addAmIOnTrace according to the live
	 * Wi-Fi state at the moment of writing.
	 */
	private void addAmIOnTraces(AccumulatorGroup root)
	{
		List<AccumulatorGroup> list = root.getAllAccumulators("AmIOnTrace");

		if (list != null)
		{
			for (AccumulatorGroup g : list)
			{
				if (g != null)
				{
					String URL = g.getValue("URL");
					String UserAgent = g.getValue("UserAgent");
					String ResponseData = g.getValue("ResponseData");
					String StatusCode = g.getValue("StatusCode");
					String ProxyUsed = g.getValue("ProxyUsed");

                    addAmIOnTrace(URL, UserAgent, ResponseData, Integer.parseInt(StatusCode), Boolean.parseBoolean(ProxyUsed));
				}
			}
		}
	}


	/**
	 * Fills one Authentication entry into the record. A node that is not an AccumulatorGroup is
	 * only logged. Any exception is caught and logged, so the caller still submits a partly filled
	 * record.
	 */
	private void fillAuthRecord(AccumulatorGroup networkAccumulator, ConnectionRecord rec , AccumulatorNode node, String ssidName)
	{
		try
		{
            if (node != null && node instanceof AccumulatorGroup)
			{
				AccumulatorGroup g = (AccumulatorGroup) node;

				setConnectionAttributes(rec, g, networkAccumulator, ssidName);

                // Populate diagnostics section.
                addAuthLoginUrlTraces(g);
                addAuthLoginPollTraces(g);
                addAuthTraces(g);
                addErrorTraces(g);
                // The text at this point also holds any traces added earlier from root by
                // writeStartRecord, and it is attached only when DiagTrace reports an error and
                // the text is non-empty.
                if (diagnostics.hasError()) {
                    String diag = diagnostics.toString();
                    if (diag.length() > 0) {
                        rec.setAttribute("connectionDiagnostics", diag);
                    }
                }

            }
			else
			{
				Logger.error("SMC.SQMConnectionRecordWriter", "Invalid AuthAccumulator");
			}
		}
		catch (Exception e)
		{
			Logger.error("SMC.SQMConnectionRecordWriter", e.getMessage());
		}
	}

    /**
     * Each non-null "AuthLoginPollTrace" group adds a URL/response pair to the diagnostics
     * login-poll list.
     */
    private void addAuthLoginPollTraces(AccumulatorGroup root)
    {
        List<AccumulatorGroup> list = root.getAllAccumulators("AuthLoginPollTrace");
        if (list != null)
        {
            for (AccumulatorGroup g : list)
            {
                if (g != null)
                {
                    String URL = g.getValue("URL");
                    String Resp = g.getValue("Resp");
                    addAuthLoginPollTrace(URL, Resp);
                }
            }
        }
    }

	private void addAuthLoginUrlTraces(AccumulatorGroup root)
	{
		List<AccumulatorGroup> list = root.getAllAccumulators("AuthLoginURLTrace");
		if (list != null)
		{
			for (AccumulatorGroup g : list)
			{
				if (g != null)
				{
					String URL = g.getValue("URL");
                    addAuthLoginUrlTrace(URL);
                }
			}
		}
	}

	/**
	 * Called both with the root group and with each Authentication entry, so auth traces from both
	 * levels can end up in the same diagnostics text.
	 */
	private void addAuthTraces(AccumulatorGroup root)
	{
		List<AccumulatorGroup> list = root.getAllAccumulators("AuthTrace");
		if (list != null)
		{
			for (AccumulatorGroup g : list)
			{
				if (g != null)
				{
					String AuthMethod = g.getValue("AuthMethod");
					String DirID = g.getValue("DirID");
					String UserAgent = g.getValue("UserAgent");
                    addAuthTrace(AuthMethod, DirID, UserAgent);
                }
			}
		}
	}

    private void addAuthTrace(String AuthMethod, String DirID, String UserAgent) {
        diagnostics.addAuthTrace(AuthMethod, DirID, UserAgent);
    }

	/**
	 * Calls clear on the record first, so a start record begins empty and does not inherit
	 * attributes from an earlier start or stop write.
	 */
	private void setStartAttributes(ConnectionRecord start, AccumulatorGroup root)
	{
		start.clear();

		ConfigManager conf = ConfigManager.getInstance(context);


		start.setAttribute("stage", "start");

		start.setAttribute("startTime", root.getValue("ConnectionStartTime"));

		start.setAttribute("sdkVersion", root.getValue("sdkVersion"));

		String clientId = root.getValue("clientId");

		// A null or "00000" client id falls back to the stored preference, unless that is also
		// "00000". For example, root null with preference "12345" gives "12345"; root null with
		// preference "00000" stays null.
		if (clientId == null || clientId.equals("00000"))
		{
			String cidFromPrefence = ApplicationPrefs.getInstance(context).getClientID();

			if (!cidFromPrefence.equals("00000"))
			{
				clientId = cidFromPrefence;
			}
		}

		start.setAttribute("clientId", clientId);

		String userId = root.getValue("userId");
		// A null or "cid-00000" user id is replaced by name@domain only when the stored domain is
		// non-empty. For example, "jdoe" and "corp" give "jdoe@corp"; with an empty domain the
		// original value, possibly null, is kept.
		if (userId == null || userId.equals("cid-00000"))
		{
			UserPref credStore = UserPref.getInstance(context);
			String credUserId = credStore.getUserName();
			String domain = credStore.getDomain();

			if (domain.length() > 0)
			{
				userId = credUserId + "@" + domain;
			}
		}

		start.setAttribute("userId", userId);

		String timstamp = UserPref.getInstance(context).getClientIDTimestamp();
		start.setAttribute("timestamp", timstamp);

		start.setAttribute("companyid", conf.getCompanyID());

		start.setAttribute("profileId", conf.getProfileID());
	}

	/**
	 * Each non-null "ErrorTrace" group adds its Code and Detail as an error trace, which can make
	 * diagnostics.hasError() true and so cause diagnostics to be attached.
	 */
	private void addErrorTraces(AccumulatorGroup root)
	{
		List<AccumulatorGroup> list = root.getAllAccumulators("ErrorTrace");
		if (list != null)
		{
			for (AccumulatorGroup g : list)
			{
				if (g != null)
				{
					String Code = g.getValue("Code");
					String Detail = g.getValue("Detail");
                    addErrorTrace(Code, Detail);
                }
			}
		}
	}

	private void setLocation(ConnectionRecord rec, String location, String source) {
		rec.setAttribute("latlong", location);
		rec.setAttribute("source", source);
	}

	/**
	 * Returns before setting any network attribute when the "NetworkInfo" group is missing. The
	 * access point MAC and signal strength come from the WifiNetwork, not from the accumulator.
	 */
	private void setNetworkInfo(ConnectionRecord rec, AccumulatorGroup root, WifiNetwork wifiBeingConnected) {
		AccumulatorGroup netInfo = root.getAccumulator("NetworkInfo");

		if (netInfo == null)
		{
			Logger.error("SMC.SQMConnectionRecordWriter", "NetworkInfoAccumulator is null!");
			return;
		}

		rec.setAttribute("clientMacAddress", netInfo.getValue("clientMacAddress"));
		rec.setAttribute("accessPointMacAddress", wifiBeingConnected.bssid);
		rec.setAttribute("securityMode", netInfo.getValue("securityMode"));

		String ssid = netInfo.getValue("ssid");

		// SSID falls back to the WifiNetwork's own SSID when the accumulator has none.
		if (TextUtil.isNullOrEmpty(ssid) && (wifiBeingConnected != null))
		{
			ssid = wifiBeingConnected.getSSID();
		}

		rec.setAttribute("ssid", ssid);
			
		// The raw signal level is converted to a percentage by SignalUtil before it is stored as a
		// string.
		int tpoint = SignalUtil.convertWifiDbmToPercentage(wifiBeingConnected.getSignalLevel());
		rec.setAttribute("signalStrength", String.valueOf(tpoint));

        diagnostics.addLinkInfo(ssid, wifiBeingConnected.getSignalLevel(), netInfo.getValue("securityMode"), netInfo.getValue(wifiBeingConnected.bssid));

        // These three auth attributes are root-level defaults; setAuthAttributes overwrites them
        // with each Authentication entry's values during the loop in writeStartRecord.
        rec.setAttribute("accessProcedure", netInfo.getValue("accessProcedure"));
		rec.setAttribute("authMethod", netInfo.getValue("authMethod"));
		rec.setAttribute("directoryId", netInfo.getValue("directoryId"));
	}

	private void setAuthAttributes(ConnectionRecord rec, AccumulatorGroup root)
	{
		rec.setAttribute("accessProcedure", root.getValue("accessProcedure"));
		rec.setAttribute("authMethod", root.getValue("authMethod"));
		rec.setAttribute("directoryId", root.getValue("directoryId"));
	}


    /**
     * Stores an AmIOn result taken while Wi-Fi is connected (post-authentication list).
     */
    private void addAmIOnTraceConnected(String URL, String UserAgent,String ResponseData,int StatusCode,boolean isProxyUsed) {
        diagnostics.addPostAuthAmIon(URL, UserAgent, ResponseData, StatusCode, isProxyUsed);
    }

    /**
     * Stores an AmIOn result taken while login is required or in progress.
     */
    private void addAmIOnTraceLoginState(String URL, String UserAgent,String ResponseData,int StatusCode,boolean isProxyUsed) {
        diagnostics.addAmIon(URL, UserAgent, ResponseData, StatusCode, isProxyUsed);
    }

	/**
	 * Overwrites the status, status code and end time that writeStartRecord set from root with
	 * this entry's values. Optional text attributes are set to "" when absent, so each key is
	 * always present. Only loginUrl is Base64-encoded.
	 */
	private void setConnectionAttributes(ConnectionRecord rec, AccumulatorGroup g, AccumulatorGroup root, String ssidName)
	{
		// Sets 'accessProcedure', 'authMethod' & 'directoryId' attributes.
		setAuthAttributes(rec, g);

		rec.setAttribute("connectionStatus", g.getValue("connectionStatus"));
		
		String customerConnectionStatusCode = getConnectionStatusCode(g, root);

		rec.setAttribute("connectionStatusCode", customerConnectionStatusCode);

		rec.setAttribute("endTime", g.getValue("ConnectionEndTime"));

		logSqmCode(customerConnectionStatusCode, ssidName);

		String encLoginUrl = g.getValue("loginUrl");

		if (!TextUtil.isNullOrEmpty(encLoginUrl))
		{
			// NO_WRAP keeps the encoded value on one line with no line breaks.
			rec.setAttribute("loginUrl", encodeBase64(encLoginUrl));
		}
		else
		{
			rec.setAttribute("loginUrl", "");
		}

		String encLocationId = g.getValue("locationId");

		if (!TextUtil.isNullOrEmpty(encLocationId))
		{
			rec.setAttribute("locationId", encLocationId);
		}
		else
		{
			rec.setAttribute("locationId", "");
		}

		String place = g.getValue("locationDescription");

		if (!TextUtil.isNullOrEmpty(place))
		{
			rec.setAttribute("locationDescription", place);
		}
		else
		{
			rec.setAttribute("locationDescription", "");
		}

		String loginUserId = g.getValue("NAIString");

		if (!TextUtil.isNullOrEmpty(loginUserId))
		{
			rec.setAttribute("loginString", loginUserId);
		}
		else
		{
			rec.setAttribute("loginString", "");
		}

		String sessionId = g.getValue("sessionId");

		// Attribute sessionId set again.
		rec.setAttribute("sessionId", sessionId);
	}

	/**
	 * A null input is encoded as the literal text "<null>". getBytes uses the platform default
	 * charset; for example, "ab" encodes to "YWI=".
	 */
	private static String encodeBase64(String data)
	{
		if (data == null) data="<null>";

		return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * The root-level override wins whenever it is non-empty. For example, with an override of ""
	 * and an entry value of "20001", the result is "20001".
	 */
	private String getConnectionStatusCode(AccumulatorGroup g, AccumulatorGroup root)
	{
		String customerConnectionStatusCode = root.getValue("ConnectionStatusCodeOverride");

		if (TextUtil.isNullOrEmpty(customerConnectionStatusCode))
		{
			customerConnectionStatusCode = g.getValue("connectionStatusCode");
		}

		return customerConnectionStatusCode;
	}

	/**
	 * Logs only when a status code is present; a null or empty code is silent.
	 */
	private void logSqmCode(String statusCode, String ssidName)
	{

		if (!TextUtil.isNullOrEmpty(statusCode))
		{
			Logger.info("SMC.SQMConnectionRecordWriter", "SQM_CODE : ", ssidName, " - ", statusCode);
		}
	}


    private void addDhcpInfo(String NetworkInterface, String ProxyServer, String ProxyPort, String ProxyBypassList) {
        diagnostics.addIpConfig(NetworkInterface, ProxyServer, ProxyPort, ProxyBypassList);
    }


    ///////////////////////// Public Interface ///////////////////////////


    public void addAuthLoginUrlTrace(String URL) {
    }

    /**
     * Adds a login-poll URL/response pair to the diagnostics.
     */
    public void addAuthLoginPollTrace(String URL, String Resp) {
        diagnostics.addLoginPoll(URL, Resp);
    }

    /**
     * Routes by the ConnectionManager state at call time. If Wi-Fi is connected, the trace goes to
     * the post-auth list; if login is required or in progress, it goes to the login-state list; in
     * any other state it is dropped.
     */
    public void addAmIOnTrace(String URL, String UserAgent,String ResponseData,int StatusCode,boolean isProxyUsed) {
		ConnectionManager mgr = ConnectionManager.getInstance(context);

		if (mgr.isWifiConnected()) {
            addAmIOnTraceConnected(URL, UserAgent, ResponseData, StatusCode, isProxyUsed);
        } else if (mgr.isWifiRequiresLogin() || mgr.isLoggingIn()) {
            addAmIOnTraceLoginState(URL, UserAgent, ResponseData, StatusCode, isProxyUsed);
        }
	}

    /**
     * Adds an error entry, which is what diagnostics.hasError() checks before diagnostics are
     * attached.
     */
    public void addErrorTrace(String errorCode, String Detail) {
        diagnostics.addErrorTrace(errorCode, Detail);
    }



    //////////////////////////// CREATE RECORD //////////////////////////////

	void writeStartRecord(AccumulatorGroup root, WifiNetwork wifiBeingConnected, SqmRecordHelper.TaskOutcome outcome, String latlong, String source)
    {
        // Without a root group, nothing is written and diagnostics are left as they are.
        if (root == null) {
            Logger.error("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return;
        }

        // Skips the write when there is no network. It also skips when the SSID fails
        // WifiUtil.isValidSSID and location permission is not approved; with permission approved,
        // an invalid SSID still produces a record.
        if (wifiBeingConnected == null ||
                (!WifiUtil.isValidSSID(wifiBeingConnected.getSSID()) && !LocationUtil.isLocationPermissionApproved(context))) {
            Logger.info("SMC.SQMConnectionRecordWriter", "Not creating start record because of no location permission");
            return;
        }

        // Must run first because it clears the record; every later step adds on top of it.
        setStartAttributes(record, root);

        setNetworkInfo(record, root, wifiBeingConnected);

        record.setAttribute("connectReason", root.getValue("connectReason"));

        record.setAttribute("locClass", root.getValue("locClass"));

        record.setAttribute("baseSessionId", root.getValue("baseSessionId"));

        // Indicates connection start record
        record.setAttribute("index", "0");

        setLocation(record, latlong, source);

        setLinkAttributes(record, root);

		// Session id, status, status code and end time set here from root are defaults that each
		// Authentication entry overwrites.
		record.setAttribute("sessionId", root.getValue("baseSessionId"));
		
		record.setAttribute("connectionStatus", root.getValue("connectionStatus"));
		
		String customerConnectionStatusCode = root.getValue("connectionStatusCode");
		
		record.setAttribute("connectionStatusCode", customerConnectionStatusCode);
		
		record.setAttribute("endTime", root.getValue("ConnectionEndTime"));

        // Create traces labeled as 'AmIOnTrace', 'DHCPInfo' and 'AuthTrace' in diagnostics section.
        addDhcpInfoTraces(root);
		 addAmIOnTraces(root);
         addAuthTraces(root);

        String ssidName = wifiBeingConnected.getSSID();

		logSqmCode(customerConnectionStatusCode, ssidName);

		// Submits one record per Authentication child, reusing the same record object. Each
		// submission carries the start attributes plus that entry's values. Because diagnostics
		// are cleared after each submit, the root-level traces appear only in the first record. An
		// empty child list submits nothing.
		AccumulatorGroup list = root.getAccumulator("Authentication");

		if (list != null)
		{
			java.util.List<AccumulatorNode> acc = list.getList();
			Iterator<AccumulatorNode> iter = acc.iterator();
    	
			while (iter.hasNext())
			{
				AccumulatorGroup g = (AccumulatorGroup)iter.next();

				// Calls setConnectionAttributes and various other functions to fill the record.
				fillAuthRecord(root,record, g, ssidName);
				
				// On CANCEL, only the last entry's record is marked with status "0" and code
				// 23003, and ConnectionEndTime is added as its own key next to endTime.
				if (outcome == SqmRecordHelper.TaskOutcome.CANCEL && !iter.hasNext()) {
					record.setAttribute("connectionStatus", "0");
		    		record.setAttribute("connectionStatusCode", String.valueOf(23003));
		    		record.setAttribute("ConnectionEndTime", root.getValue("ConnectionEndTime"));
				}
        		
				submitAndResetDiagnostics(record);
			}

		} else {
            // Add trace and submit current status in any case if no AuthAccumulator found.
            if (diagnostics.hasError()) {
                String diag = diagnostics.toString();
                if (diag.length() > 0) {
                    record.setAttribute("connectionDiagnostics", diag);
                }
            }
            submitAndResetDiagnostics(record);
        }
	}

	
	/**
	 * Uses the same guards as writeStartRecord. It fills the shared record without calling clear
	 * on it first and submits without clearing diagnostics.
	 */
	void writeStopRecord(int disconnectReason, AccumulatorGroup root, WifiNetwork wifiBeingDisconnected, double txBytes, double rxBytes)
	{
		if (root == null) {
            Logger.error("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return;
        }

        if (wifiBeingDisconnected == null ||
                (!WifiUtil.isValidSSID(wifiBeingDisconnected.getSSID()) && !LocationUtil.isLocationPermissionApproved(context))) {
            Logger.info("SMC.SQMConnectionRecordWriter", "Not creating stop record because of no location permission");
            return;
        }

        setStopAttributes(disconnectReason, root, wifiBeingDisconnected, record, txBytes, rxBytes);

        submitConnectionRecord(record);
	}

    // Writes the current record together with the given data.
    void writeUnsentRecord(String data) {
        SqmDataCollector collector = SqmDataCollector.getInstance(context);
        record.setRecType("connection");
        record.setSubRecType("wifi");
        collector.writeSQMRecord(record, data);
    }

    /**
     * Uses a local record that shadows the field, so the shared record and diagnostics are
     * untouched. Returns null when root is null. Unlike writeStopRecord it has no network check,
     * so callers must pass a non-null network whose bssid and signal level setStopAttributes
     * reads.
     */
    String getFormattedStopRecord(int disconnectReason, AccumulatorGroup root, WifiNetwork wifiBeingDisconnected, double txBytes, double rxBytes)
    {
        ConnectionRecord record = new ConnectionRecord();
        if (root == null) {
            Logger.error("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return null;
        }

        setStopAttributes(disconnectReason, root, wifiBeingDisconnected, record, txBytes, rxBytes);

        return record.getFormattedRecord(context);
    }

    /**
     * The SSID comes only from NetworkInfo, with no WifiNetwork fallback, and clientId is copied
     * from root without the preference fallback used for start records.
     */
    private void setStopAttributes(int disconnectReason, AccumulatorGroup root, WifiNetwork wifiBeingDisconnected, ConnectionRecord rec, double txBytes, double rxBytes) {
        AccumulatorGroup netInfo = root.getAccumulator("NetworkInfo");

        if (netInfo != null)
        {
            String ssid = netInfo.getValue("ssid");
            rec.setAttribute("ssid", ssid);
        }

        rec.setAttribute("clientId", root.getValue("clientId"));

        String timestamp = UserPref.getInstance(context).getClientIDTimestamp();
        rec.setAttribute("timestamp", timestamp);

        String compId = ConfigManager.getInstance(context).getCompanyID();
        rec.setAttribute("companyid", compId);

        rec.setAttribute("stage", "stop");

        rec.setAttribute("sdkVersion", root.getValue("sdkVersion"));

        String stopStartTime = root.getValue("DisconnectStartTime");

        // A missing disconnect start or end time is replaced by the current time, so stop records
        // always have both.
        if (TextUtil.isNullOrEmpty(stopStartTime))
        {
            stopStartTime = TimeUtil.getCurrentTime();
        }

        rec.setAttribute("startTime", stopStartTime);

        setSessionIds(root, rec);

        rec.setAttribute("accessPointMacAddress", wifiBeingDisconnected.bssid);

        rec.setAttribute("disconnectReasonCode", String.format("%d", disconnectReason));

        int tpoint = SignalUtil.convertWifiDbmToPercentage(wifiBeingDisconnected.getSignalLevel());
        rec.setAttribute("signalStrength", String.valueOf(tpoint));

        // Double.intValue truncates toward zero and clamps values beyond the int range, so 1536.9
        // gives "1536" and NaN gives "0".
        rec.setAttribute("uploadedBytes", String.valueOf(((Double) txBytes).intValue()));

        rec.setAttribute("downloadedBytes", String.valueOf(((Double) rxBytes).intValue()));

        String stopEndTime = root.getValue("DisconnectEndTime");

        if (TextUtil.isNullOrEmpty(stopEndTime))
        {
            stopEndTime = TimeUtil.getCurrentTime();
        }

        rec.setAttribute("endTime", stopEndTime);

        // Indicates connection stop record
        rec.setAttribute("index", "1");

        String userId = root.getValue("userId");
        // Same user id fallback as setStartAttributes: name@domain only when the stored domain is
        // non-empty.
        if (userId == null || userId.equals("cid-00000"))
        {
            UserPref credStore = UserPref.getInstance(context);
            String credUserId = credStore.getUserName();
            String domain = credStore.getDomain();

            if (domain.length() > 0)
            {
                userId = credUserId + "@" + domain;
            }
        }

        rec.setAttribute("userId", userId);

        rec.setAttribute("profileId", ConfigManager.getInstance(context).getProfileID());
    }

    private void setLinkAttributes(ConnectionRecord rec, AccumulatorGroup root)
	{
        // Indicates link information.
		rec.setAttribute("linkSpeed", root.getValue("linkSpeed"));
		rec.setAttribute("frequency", root.getValue("frequency"));
	}

	/**
	 * sessionId comes from the last Authentication child and otherwise falls back to
	 * baseSessionId. For children with ids s1 and s2, the result is s2. An empty child list makes
	 * get(-1) throw; the exception is caught and logged, and neither id is set.
	 */
	private void setSessionIds(AccumulatorGroup root, ConnectionRecord rec)
	{
		try
		{
			String baseSessionId = root.getValue("baseSessionId");

			String sessionId = baseSessionId;


			AccumulatorGroup magnet = root.getAccumulator("Authentication");

			if (magnet != null)
			{
				AccumulatorNode node = magnet.getList().get(magnet.getList().size()-1);

				if (node != null && node instanceof AccumulatorGroup)
				{
					sessionId = ((AccumulatorGroup) node).getValue("sessionId");
				}
				else
				{
					Logger.error("SMC.SQMConnectionRecordWriter", "Invalid data inside AuthAccumulator");
				}
			}

			rec.setAttribute("sessionId", sessionId);

			rec.setAttribute("baseSessionId", baseSessionId);
		}
		catch (Exception e)
		{
			Logger.error("SMC.SQMConnectionRecordWriter", e.getMessage());
		}
	}
}
