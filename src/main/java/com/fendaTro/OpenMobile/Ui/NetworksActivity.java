/*
 * Drives the home screen from connection-manager callbacks. onCreate finds or adds the status
 * pane, the networks list and the action buttons; onResume registers for progress and replays the
 * current state, and onPause unregisters. Each status change rewrites the pane text and the set of
 * actions, and status 115 also remembers its network for a later browser launch. Choosing a
 * network either connects at once or opens the key dialog. The dialog's network and purpose are
 * held in keyNetwork and connectAfterKey until OK or Cancel uses them up.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;

import androidx.fragment.app.FragmentManager;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.ConnectionStatus;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.WifiNetwork;
import app.connect.model.NetworkType;
import app.util.Logger;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.dialogs.WiFiKeyDialogFragment;
import com.fendaTro.OpenMobile.Ui.fragments.ActionButtonsFragment;
import com.fendaTro.OpenMobile.Ui.fragments.NetworksFragment;
import com.fendaTro.OpenMobile.Ui.fragments.StatusPaneFragment;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

import java.util.List;

/**
 * The home screen: the network connected or joining (StatusPaneFragment), the networks in range
 * (NetworksFragment) and the actions for the current connection (ActionButtonsFragment), which
 * follow the connection's progress. Choosing a network asks the connection manager to connect,
 * after asking for the key of a secured network that has none saved.
 */
public class NetworksActivity extends BaseActivity implements NetworksFragment.ConnectListener, NetworksFragment.NetworkKeyListener,
		ActionButtonsFragment.ActionClickListener, WiFiKeyDialogFragment.WiFiKeyListener,
		StatusPaneFragment.VpnImageClickListener, ConnectionManager.ConnectionStatusListener
{
	private static final String TAG = "OM.NetworksActivity";

	/**
	 * Set in onCreate, either found again after a recreation or newly added; the callbacks below
	 * assume all three are non-null.
	 */
	private NetworksFragment networksFragment;
	private ActionButtonsFragment actionButtonsFragment;
	private StatusPaneFragment statusPaneFragment;
	/** The network whose login shows a captcha page. */
	private WifiNetwork captchaNetwork;
	/** The network whose key the key dialog asks for. */
	private WifiNetwork keyNetwork;
	/** Whether the key dialog's network is connected once the key is entered. */
	private boolean connectAfterKey;

	/**
	 * The annotation under a network's name: the app's name for networks of its directories,
	 * else whether the network is secured or open.
	 */
	public static SpannableString getAnnotation(WifiNetwork network, Context context)
	{
		String text;
		// Directory networks get this label first, even when they are also secured.
		if (network.isIpassNetwork())
		{
			text = context.getString(R.string.entity_name);
		}
		else if (isSecured(network))
		{
			text = context.getString(R.string.secure);
		}
		else
		{
			text = context.getString(R.string.open);
		}
		return new SpannableString(text);
	}

	private static boolean isSecured(WifiNetwork network)
	{
		String capabilities = network.getCapabilities();
		// A substring test: capabilities containing PSK, such as "[WPA2-PSK]", count as secured,
		// and null counts as open.
		return capabilities != null && (capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.networks_activity);
		setTitle(R.string.option_home);

		FragmentManager fm = getSupportFragmentManager();
		networksFragment = (NetworksFragment) fm.findFragmentById(R.id.networks_fragment);
		actionButtonsFragment = (ActionButtonsFragment) fm.findFragmentById(R.id.action_buttons_fragment);
		statusPaneFragment = (StatusPaneFragment) fm.findFragmentById(R.id.status_pane_fragment);
		// After a recreation the fragment manager restores the fragments, so they are only added
		// on a fresh start; checking one is enough because all three are added in the same
		// transaction.
		if (networksFragment == null)
		{
			networksFragment = new NetworksFragment();
			actionButtonsFragment = ActionButtonsFragment.newInstance();
			statusPaneFragment = new StatusPaneFragment();
			fm.beginTransaction().add(R.id.status_pane_fragment, statusPaneFragment).add(R.id.networks_fragment, networksFragment)
					.add(R.id.action_buttons_fragment, actionButtonsFragment).hide(actionButtonsFragment).commit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered only while resumed, and onPause removes it, so no callback reaches a paused
		// screen.
		ConnectionUtil2.registerConnectionProgressListener(this);
		statusPaneFragment.showVpn(this, true);
		ConnectionStatus status = ConnectionManager.getInstance(getApplicationContext()).getConnectionState();
		// Replays the current state with zero codes and no extras, so the pane and actions are
		// right before the next real callback arrives.
		onConnectionStatusChanged(status.getConnectionStatusCode(), 0, status.getActiveNetwork(), 0, 0, null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ConnectionUtil2.unregisterConnectionProgressListener(this);
	}

	// ------------------------------------------------------------------------------------------
	// ConnectionManager: the status pane and the actions that fit each state

	@Override
	public void onConnectionStatusChanged(int status, int statusCode, Network2 network, int mode, int qoeAction, Object extras)
	{
		// A null network still passes, so offline and other states without a network are handled.
		if (network != null && !(network instanceof WifiNetwork))
		{
			// the pane and the actions follow the Wi-Fi connection only
			return;
		}
		Resources res = getResources();
		String text;
		// Checked before the switch, so any code that counts as connecting shows the connecting
		// text whatever its value.
		if (ConnectionUtil2.isWiFiConnecting(status))
		{
			text = getString(R.string.connecting_to_wifi);
			actionButtonsFragment.setAction(res, ActionButtonsFragment.ActionType.DISCONNECT);
		}
		else
		{
			switch (status)
			{
			// Each handled code sets the pane text and matching actions: 107 and 129 offer Login,
			// and 115 offers the browser.
			case 111:
				text = getString(R.string.state_connected);
				actionButtonsFragment.setAction(res, ActionButtonsFragment.ActionType.DISCONNECT);
				break;
			case 107:
			case 129:
				text = getString(R.string.smc_captcha_notification);
				actionButtonsFragment.setActions(res, ActionButtonsFragment.ActionType.LOGIN, ActionButtonsFragment.ActionType.DISCONNECT);
				break;
			case 115:
				text = getString(R.string.smc_captcha_notification);
				// Kept for LAUNCH_BROWSER; a null network leaves it null.
				captchaNetwork = (WifiNetwork) network;
				actionButtonsFragment.setActions(res, ActionButtonsFragment.ActionType.LAUNCH_BROWSER, ActionButtonsFragment.ActionType.DISCONNECT);
				break;
			// Offline clears the pane and the actions, then returns before the network step below.
			case 112:
				statusPaneFragment.clearActiveNetwork(getString(R.string.status_offline), null);
				statusPaneFragment.setStatus("");
				statusPaneFragment.setIconOfflineContentDescription();
				actionButtonsFragment.clear();
				return;
			// Any other code leaves the screen as it was.
			default:
				return;
			}
		}
		// With a null network only the actions change; the pane keeps its last network and text.
		if (network instanceof WifiNetwork)
		{
			WifiNetwork wifi = (WifiNetwork) network;
			statusPaneFragment.setNetwork(wifi.getSsid(), text, null, wifi.getUiSignalLevel(), NetworkType.WIFI);
		}
	}

	// ------------------------------------------------------------------------------------------
	// StatusPaneFragment

	@Override
	public void onVpnImageClicked()
	{
		startActivity(new Intent(this, VpnSettingsActivity.class));
	}

	// ------------------------------------------------------------------------------------------
	// NetworksFragment

	@Override
	public void onConnect(int position)
	{
		List<WifiNetwork> networks = networksFragment.getDisplayedNetworks();
		// Guards against a position from an outdated list; a position out of range does nothing.
		if (position < 0 || position >= networks.size())
		{
			return;
		}
		WifiNetwork network = networks.get(position);
		Logger.ui(TAG, "connect to ", network.getSsid());
		ConnectionManager connectionManager = ConnectionManager.getInstance(getApplicationContext());
		String capabilities = network.getCapabilities();
		// Example: a PSK network outside the directories with no saved configuration asks for a
		// key; the same network with a saved configuration connects at once, as do directory
		// networks and EAP ones.
		boolean needsKey = capabilities != null && (capabilities.contains("WEP") || capabilities.contains("PSK"))
				&& !network.isIpassNetwork() && !connectionManager.hasSavedWifiConfigurations(network.getSsid(), network.getSecurity());
		if (needsKey)
		{
			// The connect happens later, in onWiFiKeyClickOK.
			showKeyDialog(network, true);
		}
		else
		{
			connectionManager.connect(network);
		}
	}

	@Override
	public void onEditNetworkKey(WifiNetwork network)
	{
		showKeyDialog(network, false);
	}

	@Override
	public void onDeleteNetworkKey(WifiNetwork network)
	{
		ConnectionManager.getInstance(getApplicationContext()).deleteNetworkKey(network);
	}

	private void showKeyDialog(WifiNetwork network, boolean connect)
	{
		// Only one pending key request is held; a second call replaces the first.
		keyNetwork = network;
		connectAfterKey = connect;
		WiFiKeyDialogFragment dialog = WiFiKeyDialogFragment.newInstance();
		dialog.setInfo(network.getSsid(), true);
		dialog.show(getSupportFragmentManager(), "wifi key");
	}

	// ------------------------------------------------------------------------------------------
	// WiFiKeyDialogFragment

	@Override
	public boolean onCancelClick()
	{
		// Cleared so that a later OK does nothing.
		keyNetwork = null;
		return true;
	}

	@Override
	public boolean onWiFiKeyClickOK(String title, String wifiKey, boolean isSecured)
	{
		// The title and isSecured arguments are not used.
		if (keyNetwork != null)
		{
			keyNetwork.setWifiKey(wifiKey);
			ConnectionManager connectionManager = ConnectionManager.getInstance(getApplicationContext());
			if (connectAfterKey)
			{
				connectionManager.connect(keyNetwork);
			}
			else
			{
				connectionManager.updateNetworkKey(keyNetwork);
			}
			// Cleared so a second OK cannot connect or update again.
			keyNetwork = null;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// ActionButtonsFragment

	@Override
	public void OnActionClickedListener(ActionButtonsFragment.ActionType actionType)
	{
		Logger.ui(TAG, "action ", actionType);
		ConnectionManager connectionManager = ConnectionManager.getInstance(getApplicationContext());
		switch (actionType)
		{
		case LOGIN:
			// 2: the user's trigger
			connectionManager.retryConnection(2);
			break;
		case LAUNCH_BROWSER:
			// Null until a status 115 callback has been seen, and in that case the action does
			// nothing.
			if (captchaNetwork != null)
			{
				startActivity(BrowserActivity.getCaptchaIntent(this, captchaNetwork.getCaptchaUrl(), captchaNetwork.getSsid()));
			}
			break;
		case DISCONNECT:
		// Logout and Disconnect both end the connection the same way.
		case LOGOUT:
			connectionManager.disconnect();
			break;
		default:
			break;
		}
	}
}
