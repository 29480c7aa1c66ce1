/*
 * Shows the current network's name, status, frame image and signal level, plus a VPN status row
 * whose button reports clicks to the hosting activity. The view fields are looked up in
 * onCreateView, so every public setter except setNetworkConnectListener needs the view to exist
 * before it is called. The hosting activity must implement VpnImageClickListener; the listener is
 * captured in onAttach and dropped in onDetach. Callers pick setConnectedNetwork, setNetwork or
 * clearActiveNetwork: the first two route signal display through updateSignalIcon, while MDS
 * networks and clearActiveNetwork blank the signal icon.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.connect.model.NetworkType;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.IconInfo;
import com.fendaTro.OpenMobile.Ui.view.NetworkFrameLayout;
import com.fendaTro.OpenMobile.ViewUtil;

/**
 * A fragment showing the current network with its status and signal strength,
 * and the VPN status.
 */
public class StatusPaneFragment extends Fragment
{
    /**
     * State sets passed to setImageState on the VPN button: the connected set adds the
     * vpn_connected attribute, and the empty set adds no extra state.
     */
    private final int []connectedState = {R.attr.vpn_connected};
    private final int []disconnectedState =  { };
	

	/** Communicates with the interface implemented by the bound activity.
	 *  The listener is used to call back into the bound activity
	 */
	private VpnImageClickListener listener;

	private NetworkFrameLayout networkFrame;
	private ImageView signalIcon;
	private TextView networkName;
	private TextView statusText;
    private RelativeLayout vpnStatusLayout;
	private ImageButton vpnButton;
    private TextView vpnDetailedStatus;

	
	
	/**
	 * Interface for which a bound activity may be called
	 */
	public interface VpnImageClickListener
	{
		public void onVpnImageClicked();
	}

	/**
	 * Default constructor.
	 */
	public StatusPaneFragment()
	{
	}
		
	/**
	 * Switches the icon to the wifi_signal level drawable, then sets the level and a matching
	 * spoken description. Levels outside 0 to 4 still set the level but leave the previous content
	 * description in place.
	 */
	private void updateSignalIcon(int imageLevel)
	{
		signalIcon.setImageResource(R.drawable.wifi_signal);
		signalIcon.setImageLevel(imageLevel);
		switch(imageLevel)
		{
		case 0:
			signalIcon.setContentDescription(getString(R.string.very_poor_signal_strength)); break;
		case 1:
			signalIcon.setContentDescription(getString(R.string.poor_signal_strength)); break;
		case 2:
			signalIcon.setContentDescription(getString(R.string.average_signal_strength)); break;
		case 3:
			signalIcon.setContentDescription(getString(R.string.good_signal_strength)); break;
		case 4:
			signalIcon.setContentDescription(getString(R.string.excellent_signal_strength)); break;
		default:
			break;
		}		
	}
	
	/**
	 * Clears the network frame and set default image
	 * @param _networkName
	 * @param networkFrameDrawable
	 */
	public void clearActiveNetwork(String _networkName, Drawable networkFrameDrawable)
	{


		networkName.setText(_networkName);
		networkFrame.setImageDrawable(networkFrameDrawable);
		signalIcon.setImageBitmap(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}	

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The cast checks at attach time that the host implements VpnImageClickListener. On
		// failure a new ClassCastException naming the activity is thrown, so the mismatch surfaces
		// immediately rather than on the first VPN click.
		try
		{
			// Test that the bound activity implemented the proper callbacks interface
			listener = (VpnImageClickListener) activity;
		}
		catch(ClassCastException e)
		{
			// Since the bound activity does not implement the interface, throw an exception   
			throw new ClassCastException(activity.toString() + "must implement VpnImageClickListener");
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view =  inflater.inflate(R.layout.connection_status_view, container, false);

		if(view != null)
		{
			networkFrame = (NetworkFrameLayout) view.findViewById(R.id.network_frame_layout);
			signalIcon = (ImageView) view.findViewById(R.id.connected_signal_icon);  			
			networkName = (TextView) view.findViewById(R.id.network_name);
			statusText = (TextView) view.findViewById(R.id.status);
            vpnStatusLayout=(RelativeLayout)view.findViewById(R.id.vpn_status_layout);
            // Until setVpnDetailedStatus is called, the VPN row announces the disconnected state
            // with the enable hint, the same text as that method's first branch.
            vpnStatusLayout.setContentDescription(getString(R.string.vpn_disconnected)+getString(R.string.double_tap_to_enable_vpn));
            vpnButton=(ImageButton)view.findViewById(R.id.imgbtn_vpn);
            vpnDetailedStatus=(TextView)view.findViewById(R.id.tv_vpn_detailed_status);
            vpnButton.setImageResource(R.drawable.vpn_status);
		    vpnButton.setOnClickListener(new View.OnClickListener(){

		        @Override
		        public void onClick(View v)
		        {
		            // listener is non-null only between onAttach and onDetach.
		            listener.onVpnImageClicked();
		        }});
				
				
			signalIcon.setImageResource(R.drawable.wifi_signal);
			// Applies an empty state set, merged with the view's own drawable state, so the signal
			// drawable starts from its default state.
			signalIcon.setImageState(new int[0], true);
		}

		return view;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Releases the activity reference so this fragment does not keep the detached host.
		listener = null;
	}
	
	/**
	 * Sets a connected network icon, network name, status, and signal strength
	 * @param _networkName
	 * @param _networkStatus
	 * @param iconInfo
	 * @param connectedNetworkFrameBitmap
	 * @param signalImageLevel
	 * @param networkType
	 */
	public void setConnectedNetwork(String _networkName, String _networkStatus, 
			IconInfo iconInfo, Bitmap connectedNetworkFrameBitmap, int signalImageLevel, NetworkType networkType)
	{		
		this.networkName.setText(_networkName);
		statusText.setText(_networkStatus);
		
		// iconInfo is dereferenced here and on the next line, so it must not be null.
		networkFrame.setConnectedNetworkIcon(iconInfo, connectedNetworkFrameBitmap, networkType);
		networkFrame.setContentDescription(iconInfo.getIconContentDescription());
		
		//no signal icon for MDS networks
		if(networkType == NetworkType.MDS)
		{
			signalIcon.setImageBitmap(null);
		}
		else
		{		
			updateSignalIcon(signalImageLevel);
		}
	}
	
	/**
	 * Sets the signal strength level icon for connected Wi-Fi network in wide-screen
	 */
	public void setConnectedWifiSignalLevel(int imageLevel)
	{
		// Only the level changes. Unlike updateSignalIcon, this neither resets the drawable nor
		// updates the content description.
		signalIcon.setImageLevel(imageLevel);
	}
	
	/**
	 * Sets the network frame icon and status text to offline
	 */
    public void setIconOfflineContentDescription() 
    {
        networkFrame.setContentDescription(getString(R.string.status_offline));        
    }
	public void setNetwork(String _networkName, String _networkStatus, Bitmap connectedNetworkBitmap, int signalImageLevel, NetworkType networkType)
	{
		networkName.setText(_networkName);
		statusText.setText(_networkStatus);

		//update signal icon and description 
		switch(networkType)
		{
		case WIFI:
			updateSignalIcon(signalImageLevel);
			break;

		case MDS:
			signalIcon.setImageBitmap(null);
			break;
			
		default:
			break;
		
		}
		networkFrame.setImageBitmap(connectedNetworkBitmap);
		// The status text also serves as the frame's spoken description.
		networkFrame.setContentDescription(_networkStatus);
	}
	
	public void setNetworkConnectListener(NetworkFrameLayout.NetworkConnectListener ncl)
	{
		// Before onCreateView has run, networkFrame is null and the listener is silently dropped.
		if(this.networkFrame != null)
			networkFrame.setNetworkConnectListener(ncl);
	}
	
    public void setStatus(String _status)
    {
        statusText.setText(_status);
    }
	
	public void setVpnDetailedStatus(String vpnDescription)
    {
        vpnDetailedStatus.setText(vpnDescription);
        
			// The description is matched against localized resource strings, so callers must pass
			// exactly the text of vpn_enable_action or state_connected to reach the first two
			// branches. In the connected branch the button keeps its previous description.
			if(vpnDescription.equals(getString(R.string.vpn_enable_action))){
				vpnStatusLayout.setContentDescription(getString(R.string.vpn_disconnected) + getString(R.string.double_tap_to_enable_vpn));
				vpnButton.setContentDescription("");				
			}else{
				if(vpnDescription.equals(getString(R.string.state_connected)))
				{
					vpnStatusLayout.setContentDescription(vpnDescription+ " "+getString(R.string.vpn_pref)+getString(R.string.double_tap_to_disconnect_vpn));				
				}else{
					vpnStatusLayout.setContentDescription(vpnDescription+ " "+getString(R.string.vpn_pref));		
					vpnButton.setContentDescription(getString(R.string.vpn_pref));
				}
        }
    }	

	public void setVpnState(boolean isConnected){
		if(isConnected){
			// isConnected is true here, so merging is requested, as in the other branch.
			vpnButton.setImageState(connectedState, isConnected);
		}
		else{
			vpnButton.setImageState(disconnectedState, true);
		}
	}
	public void showVpn(Context ctx,boolean showvpnStatus){
		UserPref cr=UserPref.getInstance(ctx);
		// The row shows only when the user preference enables VPN and the caller asks for it. If
		// either is false, the row is hidden with GONE and its layout space is freed.
		if(cr.isVpnEnabled() && showvpnStatus){
			ViewUtil.setVisibility(vpnStatusLayout, View.VISIBLE);
		}else{
			ViewUtil.setVisibility(vpnStatusLayout, View.GONE);
		}
		
	}
}
