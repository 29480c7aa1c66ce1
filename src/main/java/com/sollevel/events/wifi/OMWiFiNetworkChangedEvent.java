/*
 * Carries a Wi-Fi network change as an event: a BSSID, a TunnelState, a LinkState and Android
 * NetworkInfo, with getters for the BSSID, the LinkState and the NetworkInfo. CREATOR rebuilds the
 * event from a Parcel through the Parcel constructor. That constructor and writeToParcel must
 * agree on field order: the BSSID string first, then the two state ordinals.
 */
package com.sollevel.events.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

import app.connect.model.LinkState;
import app.connect.model.TunnelState;

import com.sollevel.events.OMEvent;

public class OMWiFiNetworkChangedEvent extends OMEvent
{
	private String bssid;
	private TunnelState connectionState;
	private LinkState detailedState;
	private NetworkInfo networkInfo;

	public OMWiFiNetworkChangedEvent(String bssid, TunnelState connectionState, LinkState detailedState, NetworkInfo networkInfo)
	{
		this.bssid = bssid;
		this.connectionState = connectionState;
		this.detailedState = detailedState;
		this.networkInfo = networkInfo;
	}
	
	public OMWiFiNetworkChangedEvent(String bssid, TunnelState connectionState, LinkState detailedState, WifiInfo info)
	{
		this.bssid = bssid;
		this.connectionState = connectionState;
		this.detailedState = detailedState;
	}
	
	public String getBssid()
	{
		return this.bssid;
	}
	
	public LinkState getDetailedState()
	{
		return detailedState;
	}
	
	public NetworkInfo getNetworkInfo()
	{
		return networkInfo;
	}
	
	/**
	 * Android finds this static field by name to rebuild the event from a Parcel; createFromParcel
	 * delegates to the Parcel constructor below.
	 */
	public static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = 
			new Parcelable.Creator<OMWiFiNetworkChangedEvent>()
			{
				@Override
				public OMWiFiNetworkChangedEvent createFromParcel(Parcel in)
				{
					return new OMWiFiNetworkChangedEvent(in);
				}

				@Override
				public OMWiFiNetworkChangedEvent[] newArray(int size)
				{
					return new OMWiFiNetworkChangedEvent[size];
				}
			};
			

	/**
	 * Reads the fields in the order writeToParcel writes them; an ordinal such as 1 maps to
	 * TunnelState.values()[1], so reordering either enum's constants changes what a parcelled
	 * value turns back into.
	 */
	public OMWiFiNetworkChangedEvent(Parcel in)
	{
		bssid = in.readString();
		int connectionOrdinal = in.readInt();
		connectionState = connectionOrdinal < 0 ? null : TunnelState.values()[connectionOrdinal];
		int detailedOrdinal = in.readInt();
		detailedState = detailedOrdinal < 0 ? null : LinkState.values()[detailedOrdinal];
	}

	/**
	 * Every field is always written; a null state is written as -1 and read back as null by the
	 * Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// written in the order the Parcel constructor reads them
		dest.writeString(bssid);
		dest.writeInt(connectionState != null ? connectionState.ordinal() : -1);
		dest.writeInt(detailedState != null ? detailedState.ordinal() : -1);
	}
}
