/*
 * Runs a Wi-Fi link state machine that turns link events reported by WifiConnectionManager into
 * state transitions and listener notifications. Events arrive through onWifiLinkNotification,
 * which either holds back a LinkDisconnectedEvent seen while associating or connecting, or hands
 * the event to processLinkEvent to post it. The base StateMachine then calls onEvent, whose
 * handlers mostly forward the event to the WifiNotificationListener and return whether the
 * transition declared in initializeTransitionTable may happen. The delayedDisconnect field is the
 * state shared by these paths. Most public methods delegate to connectionManager, many inside
 * synchronized(this), and initialize must run before scanning and suggestion callbacks start.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.util.DeviceIdentifier;
import app.util.TextUtil;

import app.network.Credentials;
import app.wifi.payload.WifiPayload;
import app.wifi.linkstate.ConnectedState;
import app.wifi.linkstate.ExitState;
import app.wifi.linkstate.IdleState;
import app.wifi.linkstate.LinkConnectingState;
import app.wifi.linkstate.LinkDisconnectedState;
import app.wifi.linkstate.LinkDisconnectingState;
import app.wifi.linkstate.LinkInitiatedState;
import app.wifi.linkstate.ObtainingIPState;

import com.sollevel.conn.util.LazySsidManager.LazySsidInfo;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;
import java.util.List;

public class WifiStateMachine extends StateMachine implements WifiConnectionManager.WifiLinkListener, WifiConnectionManager.SuggestionStateListener
{
	private static final String MY_NAME = "OM.WifiStateMachine";

	/**
	 * Delay passed to postEvent when a LinkDisconnectedEvent is held back in
	 * onWifiLinkNotification.
	 */
	private final int WIFI_CONNECT_DELAY = 2000;
	/**
	 * Message id of that delayed post, so that removeEvent can cancel it before it fires.
	 */
	private static final int DELAYED_DISCONNECT_MESSAGE = 90210;
	private IdleState idleState;
	/**
	 * Used only as the source state of the LinkConnectedEvent and LinkDisconnectedEvent
	 * transitions, not as a concrete state the machine sits in.
	 */
	private AnyState linkState;
	private LinkInitiatedState associatingState;
	private LinkConnectingState connectingState; // com.sollevel.conn.wlan.events.LinkConnectingEvent
	private ObtainingIPState obtainingIpState;
	private ConnectedState connectedState;
	private LinkDisconnectingState disconnectingState;
	private LinkDisconnectedState disconnectedState;
	private ExitState finalState3;
	private WifiNotificationListener notificationListener;
	/**
	 * Held-back LinkDisconnectedEvent. Non-null means a delayed post may still be pending;
	 * processLinkEvent clears it, and so does handleLinkDisconnected when this same instance is
	 * finally handled.
	 */
	private WifiLinkEvent delayedDisconnect;

	private WifiConnectionManager connectionManager;
	private WifiScanHandler scanner;
	/**
	 * Makes initialize run its setup once; later calls do nothing, even with different arguments.
	 */
	private boolean initialized = false;
	private SuggestionChangeListener suggestionListener;

	public enum LockType
	{
		WIFI_FULLPOWER_LOCK, WIFI_SCAN_LOCK
	}
	
	public WifiStateMachine(Context context, WifiNotificationListener wifiNotificationHandler)
	{
		super(context, MY_NAME, MY_NAME);
		this.notificationListener = wifiNotificationHandler;
		// The manager receives this machine, which implements its WifiLinkListener and
		// SuggestionStateListener interfaces.
		connectionManager = new WifiConnectionManager(context, this);
	}

	/**
	 * @return boolean True if an event transition SHOULD occur
	 */
	private boolean handleLinkInitiated(LinkInitiatedEvent event)
	{
		return true;
	}

	private boolean handleObtainIpAddr(ObtainIPAddrEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleWifiKeyInvalid(WifiKeyInvalidEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleWifiKeyRequired(WifiKeyRequiredEvent event)
	{
		notifyListener(event);
		return true;
	}

	/**
	 * Posts a Wi-Fi link event to the state machine, first flushing a delayed LinkDisconnectedEvent
	 * when the event belongs to a different network.
	 */
	private void processLinkEvent(WifiLinkEvent event)
	{
		// Set to false only when a WifiKeyInvalidEvent has already been posted during a network
		// switch.
		boolean keepProcessing = true;
		if (delayedDisconnect != null)
		{
			// we have a delayed disconnect pending!
			if (isNetworkSwitch(event))
			{
				// network switching: an invalid key event gets the current network and is posted
				// before the delayed LinkDisconnectedEvent, and is not posted again afterwards

				if (event instanceof WifiKeyInvalidEvent)
				{
					// Example: pending disconnect for network A, key-invalid event arrives naming
					// network B; its payload is rewritten to A, posted, then A's disconnect
					// follows.
					WifiNetwork network = networkFromState(getCurrentState());
					((WifiPayload) event.getPayload()).setWifiNetwork(network);
					ConnectionLog.info(MY_NAME, "Got WifiKeyInvalidEvent. Broadcasting this first");
					keepProcessing = false;
					super.postEvent(event);
				}

				// Cancels the timed copy so the disconnect is not delivered twice, once now and
				// once when the delay expires.
				removeEvent(DELAYED_DISCONNECT_MESSAGE);
				ConnectionLog.info(MY_NAME, "Broadcasting delayed LinkDisconnected" + " because we received " + event.getName());
				// Posted before the new event, so the listener sees the old network drop before
				// the next network's progress.
				super.postEvent(delayedDisconnect);
			}
			else if (event instanceof LinkDisconnectedEvent)
			{
				// a disconnect is already pending for the same network
				ConnectionLog.info(MY_NAME, "Ignoring second instance of LinkDisconnected");
				return;
			}
		}
		// Reached for every event not returned above. For a same-network event other than a
		// disconnect, the pending disconnect is cancelled and dropped, never posted. Example: held
		// disconnect for A, then LinkConnectingEvent for A arrives; only the connecting event is
		// posted.
		removeEvent(DELAYED_DISCONNECT_MESSAGE);
		delayedDisconnect = null;

		if (keepProcessing)
			super.postEvent(event);
	}

	/**
	 * Only removes ssid from Android if it is not hiddenSsid.
	 * 
	 * @param ssid
	 */
	private void removeSsidFromSystem(String ssid)
	{
		// Null or empty SSIDs match nothing, so return early.
		if (ssid == null || ssid.length() <= 0)
			return;

		List<WifiConfiguration> savedNetworks = getConfiguredAccessPts();
		if (savedNetworks == null || savedNetworks.size() <= 0)
			return;

		// The loop does not stop at the first match, so every saved configuration with this SSID
		// is checked.
		for (WifiConfiguration savedNetwork : savedNetworks)
		{
			if (WifiNetwork.stripSsidQuotes(savedNetwork.SSID).equals(ssid))
			{
				ConnectionLog.info(MY_NAME, "removing ssid from Android ", ssid);
				if (!savedNetwork.hiddenSSID)
					delete(savedNetwork, false);
			} // make sure we compare stripped of quotes
		}
	}

	private WifiNetwork networkFromState(com.sollevel.statemachine.State state)
	{
		// Assumes the state's payload is a WifiPayload; isNetworkSwitch checks this before
		// calling.
		return ((WifiPayload) state.getPayload()).getWifiNetwork();
	}

	/**
	 * Reads the hidden SSID flag; any exception thrown while reading it is logged and treated as not hidden.
	 * 
	 * @param wifiInfo
	 * @return True if the connection is to a hidden SSID
	 */
	private boolean isHiddenSsid(WifiInfo wifiInfo)
	{
		boolean hidden = false;
		try
		{
			hidden = wifiInfo != null ? wifiInfo.getHiddenSSID() : false;
		}
		catch (Exception e)
		{
			ConnectionLog.error(MY_NAME, e.getMessage());
		}
		return hidden;
	}

	/**
	 * Determine if the event belongs to a network whose SSID differs from the network of the current state.
	 * 
	 * @return boolean True if the connection is switching networks
	 */
	private boolean isNetworkSwitch(WifiLinkEvent event)
	{
		com.sollevel.statemachine.State currentState = getCurrentState();
		// Without a current network to compare, no switch is reported, so processLinkEvent treats
		// the event as belonging to the same network.
		if (currentState == null || currentState.getPayload() == null || !(currentState.getPayload() instanceof WifiPayload))
			return false;

		WifiNetwork currentNetwork = networkFromState(currentState);
		WifiNetwork network = ((WifiPayload) event.getPayload()).getWifiNetwork();

		// A switch is decided by SSID alone; a change of access point with the same SSID is not a
		// switch.
		boolean result = !network.isSsidSame(currentNetwork);
		ConnectionLog.info(
				MY_NAME,
				String.format("Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s", currentState.toString(), currentNetwork.toString(),
						network.toString(), result));
		return result;
	}

	private void notifyListener(WifiLinkEvent event)
	{
		// Without a listener the event is only logged; the handler's return value, and so the
		// transition, is unaffected.
		if (notificationListener != null)
			notificationListener.onWifiNotification(event);
		else
			ConnectionLog.error(MY_NAME, "Unable to notify ConnectionManager on connection progress. Callback is null.");
	}

	private boolean handleAuthenticating(LinkAuthenticatingEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleAuthenticationFailed(LinkAuthenticationFailed event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleLinkConnected(LinkConnectedEvent event)
	{
		// Returning false suppresses both the duplicate notification and the transition.
		if (getCurrentState() == connectedState)
		{
			ConnectionLog.info(MY_NAME, "already LinkConnected, ignoring duplicate");
			return false;
		}
		notifyListener(event);
		return true;
	}

	private boolean handleLinkConnecting(LinkConnectingEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleDisconnectDone(LinkDisconnectDoneEvent event)
	{
		return true;
	}

	private boolean handleLinkDisconnected(LinkDisconnectedEvent event)
	{
		// When the delayed copy finally fires through the state machine, forgetting it stops
		// processLinkEvent from treating it as still pending.
		if (event == delayedDisconnect)
			delayedDisconnect = null;
	    // A disconnect while already idle is neither reported nor turned into a transition.
	    if (getCurrentState() == idleState)
        {
            return false;
        }
	    
		notifyListener(event);
		return true;
	}

	private boolean handleDisconnecting(LinkDisconnectingEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleAssociationFailed(LinkAssociationFailedEvent event)
	{
		notifyListener(event);
		return true;
	}

	private boolean handleIpFailed(LinkIPFailedEvent event)
	{
		notifyListener(event);
		return true;
	}

	@Override
	protected void createStates()
	{

		idleState = new IdleState(this);
		// The states receive this machine in their constructors; they are created here and wired
		// together only in initializeTransitionTable.
		linkState = new AnyState(this);

		associatingState = new LinkInitiatedState(this);
		connectingState = new LinkConnectingState(this);
		obtainingIpState = new ObtainingIPState(this);
		connectedState = new ConnectedState(this);
		disconnectingState = new LinkDisconnectingState(this);
		disconnectedState = new LinkDisconnectedState(this);

		finalState3 = new ExitState(this);
	}

	/**
	 * Acquire a lock by specified type.
	 * 
	 * @param lockType WIFI_SCAN_LOCK OR WIFI_FULLPOWER_LOCK
	 * @return True when lockType is valid and acquire is successful
	 */
	public boolean acquireLock(LockType lockType)
	{
		WifiConnectionManager.WifiLockHolder lockHolder = null;
		// Maps the enum to one of the connection manager's two lock holders and returns what that
		// holder's acquire reports.
		switch (lockType)
		{
		case WIFI_FULLPOWER_LOCK:
			lockHolder = connectionManager.fullLock;
			break;

		case WIFI_SCAN_LOCK:
			lockHolder = connectionManager.scanOnlyLock;
			break;

		default:
			return false;
		}
		return lockHolder.acquire();
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public int addWifiNetworkSuggestion(WifiNetwork wifiNetwork, WifiEnterpriseConfig eapConfig) {
		// Suggestion changes go through connectionManager under this machine's lock, like the
		// other synchronized delegates.
		synchronized (this) {
			return connectionManager.addNetworkSuggestions(wifiNetwork, eapConfig);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public int addWifiNetworkSuggestions(List<WifiNetwork> wifiNetworkList) {
		synchronized (this) {
			return connectionManager.addNetworkSuggestions(wifiNetworkList);
		}
	}

	public int calculateSignalLevel(int rssi, int levels)
	{
		return connectionManager.calculateSignalLevel(rssi, levels);
	}

	/**
	 * Initiates association procedure with the selected network.
	 * 
	 * @param wifiNetwork
	 *            Wi-Fi network to connect
	 * @param credentials
	 *            The credentials associated with the network
	 */
	public void connect(WifiNetwork wifiNetwork, Credentials credentials)
	{
		ConnectionLog.info(MY_NAME, "associating to access point: ", wifiNetwork.ssid);
		// Only starts the procedure; its progress comes back later as link events through
		// onWifiLinkNotification.
		connectionManager.connect(wifiNetwork, credentials);
		ConnectionLog.info(MY_NAME, "initiated association procedure");
	}

	public void delete(WifiConfiguration wifi, boolean lazyManager)
	{
		synchronized (this)
		{
			connectionManager.delete(wifi, lazyManager);
		}
	}

	public boolean delete(WifiNetwork wifiNetwork, boolean lazySsidManager)
	{
		synchronized (this)
		{
			return connectionManager.delete(wifiNetwork, lazySsidManager);
		}
	}

	public void disableNetwork(WifiNetwork wifiNetwork)
	{
		ConnectionLog.info(MY_NAME, "Disabling network..");
		connectionManager.disableNetwork(wifiNetwork);
	}

	/**
	 * Disconnect from current available Wi-Fi access point.
	 */
	public void disconnect()
	{
		synchronized (this)
		{
			boolean success = connectionManager.disconnect();
			if (!success)
				ConnectionLog.error(MY_NAME, "disconnect returns: ", success);
		}
	}

	public void enableWifiSuggestion(boolean enabled)
	{
		synchronized (this)
		{
			this.connectionManager.enableWifiSuggestions(enabled);
		}
	}

	public WifiConfiguration findWifiConfiguration(String ssidName, String securityName)
	{
		return connectionManager.findConfiguration(ssidName, securityName);
	}

	public List<WifiConfiguration> getConfiguredAccessPts()
	{
		return connectionManager.getConfiguredAccessPt();
	}

	/**
	 * Get a WifiScanInfo obj of current connection. Will return a WifiScanInfo obj with empty strings, -1 etc if WifiInfo is null.
	 */
	@SuppressLint("NewApi")
	public WifiScanInfo getConnectionInfo()
	{
		WifiInfo connection = connectionManager.getConnectionInfo();

		if (connection != null)
		{
			int frequency = -1;
			int currentVersion = DeviceIdentifier.getAndroidSdkVersion();

			// Frequency is read only on API 21 and above; earlier devices report -1.
			if (currentVersion >= 21)
				frequency = connection.getFrequency();

			String providerFriendlyName = "";
			String fqdn = "";
			// Passpoint name and FQDN are read only on API 29 and above and stay empty otherwise.
			if (currentVersion >= 29) {
				providerFriendlyName = connection.getPasspointProviderFriendlyName();
				fqdn = connection.getPasspointFqdn();
			}

			return new WifiScanInfo(connection.getSSID(), connection.getBSSID(), isHiddenSsid(connection),
					connection.getIpAddress(), connection.getLinkSpeed(), connection.getMacAddress(), connection.getNetworkId(), connection.getRssi(), frequency, providerFriendlyName, fqdn);
		}
		else
		{
			ConnectionLog.error(MY_NAME, "getConnectionInfo() is null!");
			// Placeholder for no connection: empty strings, zero address, speed and RSSI, network
			// id -1 and frequency -1, so callers need no null check.
			return new WifiScanInfo("", "", false, 0, 0, "", -1, 0, -1, "", "");
		}
	}

	public DhcpInfoSnapshot getDhcpInfo()
	{
		DhcpInfo info = connectionManager.getDhcpInfo();

		if (info != null)
			return new DhcpInfoSnapshot(info.dns1, info.dns2, info.gateway, info.ipAddress, info.leaseDuration, info.serverAddress);
		else
		{
			ConnectionLog.error(MY_NAME, "DHCPInfo is null");
			// Unlike getConnectionInfo, this returns null when the manager has no DHCP
			// information, so callers must check.
			return null;
		}
	}

	@Override
	public com.sollevel.statemachine.State getFinalState()
	{
		return finalState3;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState()
	{
		return idleState;
	}

	/**
	 * 
	 * @return The Wi-Fi connection string of the assigned IP address.
	 */
	public String getIpAddress()
	{
		WifiInfo info = connectionManager.getConnectionInfo();
		if (info != null)
			return TextUtil.ipAddressToString(info.getIpAddress());
		else
		{
			ConnectionLog.error(MY_NAME, "ConnectionInfo is null!");
			return "";
		}
	}

	/**
	 * Returns the name of the state machine that owns this sub state machine.
	 */
	@Override
	public String getOwnerName()
	{
		return null;
	}

	public String getSecurity()
	{
		synchronized (this)
		{
			return connectionManager.getSecurity();
		}
	}

	public String getWifiConfigurationSecurity(WifiConfiguration wifiConfig)
	{
		synchronized (this)
		{
			return connectionManager.securityTypeOf(wifiConfig);
		}
	}

	/**
	 * Starts the state machine and sets up the connection manager and scanner; runs only once.
	 */
	public void initialize(Context context, boolean isOpenSp, boolean lazyScanEvents)
	{
		if (!initialized)
		{
			// The state machine is started first, so it is running before the manager or scanner
			// can report anything.
			super.start();

			connectionManager.initialize();

			scanner = new WifiScanHandler(context, isOpenSp);
			// With lazy scan events the scanner stays unregistered until onResumeState registers
			// it.
			if (!lazyScanEvents)
				scanner.registerEvent();
			// The suggestion listener is registered only on Android Q and later; earlier devices
			// never call onSuggestionChangeState.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				connectionManager.registerSuggestionListener(this);
			}
			initialized = true;
		}
	}

	@Override
	protected void initializeTransitionTable()
	{
		// -------------------
		// IdleState transitions
		addTransition(LinkInitiatedEvent.class, idleState, associatingState);

		// -------------------
		// LinkInitiatedState transitions
		addTransition(LinkConnectingEvent.class, associatingState, connectingState);
		// A connecting event may also start from idle or from connected, not only after
		// LinkInitiatedEvent.
		addTransition(LinkConnectingEvent.class, idleState, connectingState);
		addTransition(LinkConnectingEvent.class, connectedState, connectingState);
		addTransition(ObtainIPAddrEvent.class, connectingState, obtainingIpState);

		// -------------------
		// ObtainingIPState transitions
		addTransition(LinkConnectedEvent.class, linkState, connectedState);
		addTransition(LinkConnectedEvent.class, obtainingIpState, connectedState);
		addTransition(LinkIPFailedEvent.class, obtainingIpState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, associatingState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, connectingState, disconnectedState);
		addTransition(LinkAssociationFailedEvent.class, obtainingIpState, disconnectedState);
		// A rejected key ends the attempt only while associating or connecting;
		// WifiKeyRequiredEvent and the authentication events have no transitions here and are only
		// reported.
		addTransition(WifiKeyInvalidEvent.class, associatingState, disconnectedState);
		addTransition(WifiKeyInvalidEvent.class, connectingState, disconnectedState);

		// -------------------
		// ConnectedState transitions
		addTransition(LinkDisconnectingEvent.class, connectedState, disconnectingState);
		addTransition(LinkDisconnectingEvent.class, obtainingIpState, disconnectingState);
		addTransition(LinkDisconnectingEvent.class, connectingState, disconnectingState);
		// Declared from linkState, so any disconnect that onEvent accepts leads to
		// disconnectedState.
		addTransition(LinkDisconnectedEvent.class, linkState, disconnectedState);

		// -------------------
		// LinkDisconnectedState -> idle transitions
		addTransition(LinkDisconnectDoneEvent.class, disconnectedState, idleState);

		// Set max time we can stay in Disconnecting state before going to Disconnected
		setStateTimeout(disconnectingState, 3);
	}

	public boolean isAssociated()
	{
		return connectionManager.isAssociated();
	}

	public boolean isConnectedOrConnecting()
	{
		return connectionManager.isConnectedOrConnecting();
	}

	public boolean isIdle()
	{
		return getCurrentState() == idleState;
	}

	public boolean isPskAvailable(WifiNetwork pref)
	{
		return connectionManager.isPskAvailable(pref);
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public boolean isSuggestedEAPNetwork(WifiNetwork wifiNetwork) {
		synchronized (this) {
			return connectionManager.isSuggestedEAPNetwork(wifiNetwork);
		}
	}

	@Override
	protected boolean onEvent(StateMachineEvent event)
	{

		// Matching uses exact class equality, so subclasses of these events fall through and are
		// rejected with false.
		Class<? extends StateMachineEvent> _class = event.getClass();

		// Lets hope we don't have too many interesting events because lots of ifs looks
		// ugly!
		if (_class.equals(LinkInitiatedEvent.class))
		{
			return handleLinkInitiated((LinkInitiatedEvent) event);
		}
		if (_class.equals(LinkConnectingEvent.class))
		{
			return handleLinkConnecting((LinkConnectingEvent) event);
		}
		if (_class.equals(ObtainIPAddrEvent.class))
		{
			return handleObtainIpAddr((ObtainIPAddrEvent) event);
		}
		if (_class.equals(LinkIPFailedEvent.class))
		{
			return handleIpFailed((LinkIPFailedEvent) event);
		}
		if (_class.equals(LinkConnectedEvent.class))
		{
			return handleLinkConnected((LinkConnectedEvent) event);
		}
		if (_class.equals(LinkAssociationFailedEvent.class))
		{
			return handleAssociationFailed((LinkAssociationFailedEvent) event);
		}
		if (_class.equals(WifiKeyRequiredEvent.class))
		{
			return handleWifiKeyRequired((WifiKeyRequiredEvent) event);
		}
		if (_class.equals(WifiKeyInvalidEvent.class))
		{
			return handleWifiKeyInvalid((WifiKeyInvalidEvent) event);
		}
		if (_class.equals(LinkAuthenticatingEvent.class))
		{
			return handleAuthenticating((LinkAuthenticatingEvent) event);
		}
		if (_class.equals(LinkAuthenticationFailed.class))
		{
			return handleAuthenticationFailed((LinkAuthenticationFailed) event);
		}
		if (_class.equals(LinkDisconnectingEvent.class))
		{
			return handleDisconnecting((LinkDisconnectingEvent) event);
		}
		if (_class.equals(LinkDisconnectedEvent.class))
		{
			return handleLinkDisconnected((LinkDisconnectedEvent) event);
		}

		if (_class.equals(LinkDisconnectDoneEvent.class))
		{
			return handleDisconnectDone((LinkDisconnectDoneEvent) event);
		}
		// Unknown event types are rejected, so no transition is taken for them.
		return false;
	}

	public void onResumeState()
	{
		// Does nothing before initialize has created the scanner; onSuspendState reverses both
		// steps.
		if (scanner != null)
		{
			scanner.registerEvent();
			scanner.startPeriodicWifiScan();
		}
	}

	@Override
	public void onSuggestionChangeState(boolean suggestionEnabled)
	{
		// Forwards the manager's suggestion state change to whichever listener was last
		// registered, if any.
		if (this.suggestionListener != null) {
			this.suggestionListener.onSuggestionChangeState(suggestionEnabled);
		}
	}

	public void onSuspendState()
	{
		// Undoes onResumeState by dropping scan events and pending scans.
		if (scanner != null)
		{
			scanner.unregisterEvent();
			scanner.removeFutureWifiScans();
		}
	}

	/**
	 * Intercepts all the Wi-Fi link events and pipes into our state machine.
	 */
	@Override
	public void onWifiLinkNotification(WifiLinkEvent event)
	{
		// Only a disconnect that arrives while associating or connecting is held back; in other
		// states every event goes straight to processLinkEvent.
		if ((getCurrentState() == connectingState || getCurrentState() == associatingState) && event instanceof LinkDisconnectedEvent)
		{
			// delay broadcasting the disconnect until the next link event arrives or the delay expires
			this.delayedDisconnect = event;
			ConnectionLog.info(MY_NAME, "Delaying " + event.getName());
			// If no other link event arrives first, the held event is delivered when the delay
			// expires and handled by handleLinkDisconnected.
			super.postEvent(event, WIFI_CONNECT_DELAY, DELAYED_DISCONNECT_MESSAGE);
		}
		else
			processLinkEvent(event);
	}

	public void registerSuggestionChangedListener(SuggestionChangeListener listener) {
		synchronized(this) {
			// Replaces any earlier listener; only one is notified at a time.
			this.suggestionListener = listener;
		}
	}

	/**
	 * Release a lock by specified type.
	 * 
	 * @param lockType WIFI_SCAN_LOCK OR WIFI_FULLPOWER_LOCK
	 * @return True when lockType is valid and release is successful
	 */
	public boolean releaseLock(LockType lockType)
	{
		WifiConnectionManager.WifiLockHolder lockHolder = null;
		// Same mapping as acquireLock, returning what the holder's release reports.
		switch (lockType)
		{
		case WIFI_FULLPOWER_LOCK:
			lockHolder = connectionManager.fullLock;
			break;

		case WIFI_SCAN_LOCK:
			lockHolder = connectionManager.scanOnlyLock;
			break;

		default:
			return false;
		}
		return lockHolder.release();
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public int removeAllWifiSuggestions() {
		synchronized (this) {
			return connectionManager.removeAllWifiSuggestions();
		}
	}

	public void removeConfiguredNetworks(List<LazySsidInfo> lazyConfiguredSsids)
	{
		// Null or empty lists are left untouched.
		if (lazyConfiguredSsids != null && lazyConfiguredSsids.size() > 0)
		{
			long now = System.currentTimeMillis();
			// Read once before the loop, so every entry is compared with the same connected SSID.
			String connectedSsid = getConnectionInfo().getSSID();
			Iterator<LazySsidInfo> iter = lazyConfiguredSsids.iterator();
			while (iter.hasNext())
			{
				LazySsidInfo info = iter.next();
				long expirationTime = info.expiration;

				// The network currently connected is kept even after it expires; it is checked
				// again on a later call.
				if (info.ssid.equals(connectedSsid))
				{
					continue;
				}

				// Expiry is inclusive. Example: expiration 1000 and now 1000 removes the entry,
				// but expiration 1001 keeps it.
				if (now >= expirationTime)
				{
					ConnectionLog.info(MY_NAME, "flushing lazy entry ", info.toString());
					// Removes the entry from the caller's list in place, so expired entries are
					// gone from that list afterwards.
					iter.remove();

					// removes network config from System
					removeSsidFromSystem(info.ssid);

				}
			}
		}
	}

	public void removeNetworkConfigOrDisable(WifiNetwork currentWifiNetwork)
	{
		synchronized (this)
		{
			ConnectionLog.info(MY_NAME, "initiating  disconnect to: ", currentWifiNetwork.ssid);

			// Try to remove the config of the given network,
			// if it fails, remove the config of the active Wi-Fi network
			boolean isConfigRemoved = connectionManager.removeNetworkConfig(currentWifiNetwork);
			// First tries the given network's config, then falls back to the active network's
			// config.
			if (!isConfigRemoved)
			{
				isConfigRemoved = connectionManager.removeActiveNetworkConfig();
			}

			// When neither config could be removed, the network is also disabled on Android M and
			// later.
			if (!isConfigRemoved && DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
			{
				ConnectionLog.info(MY_NAME, "Disabling Network for MarshMallow and above");
				connectionManager.disableNetwork(currentWifiNetwork);
			}

			// Initiate disconnect if no network config was removed.
			if (!isConfigRemoved)
			{
				connectionManager.disconnect();
			}
		}
	}

	/**
	 * Remove a Passpoint configuration from internal list.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.O)
	public void removePasspointConfiguration(String fqdn)
	{
		synchronized (this)
		{
			connectionManager.removePasspointConfiguration(fqdn);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public void removeSuggestionEAPNetworks() {
		synchronized (this) {
			connectionManager.removeSuggestionEAPNetworks();
		}
	}

	public boolean saveNetwork(WifiNetwork wifiNetwork, Credentials credentials)
	{
		synchronized (this)
		{
			return connectionManager.saveConfiguration(wifiNetwork, credentials);
		}
	}

	/**
	 * Save a Passpoint configuration.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.O)
	public boolean savePasspointNetwork(PasspointEntry passpoint, Credentials credentials, String distributer)
	{
		synchronized (this)
		{
			return connectionManager.savePasspointConfiguration(passpoint, credentials, distributer);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.Q)
	public void updateConnected(String ssid) {
		synchronized (this) {
			this.connectionManager.updateConnected(ssid);
		}
	}

	public boolean updateKey(WifiNetwork pref)
	{
		// Unlike most updates here, this delegate runs without taking this machine's lock.
		return connectionManager.updatekey(pref);
	}

	/**
	 * Receives the link events that the onEvent handlers forward through notifyListener.
	 */
	public interface WifiNotificationListener
	{
		public void onWifiNotification(WifiLinkEvent event);
	}
	
	/**
	 * Receives suggestion state changes relayed by onSuggestionChangeState.
	 */
	public interface SuggestionChangeListener {
		void onSuggestionChangeState(boolean suggestionEnabled);
	}
}
