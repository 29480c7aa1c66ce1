package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.connect.model.SupplicantStatus;

import com.sollevel.events.OMEvent;

/**
 * Parcelable event carrying a supplicant state and an error code; the wire order is the state
 * ordinal, then the error code.
 */
public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable
{
	private SupplicantStatus supplicantState;
	private int errorCode;

	public static final Creator<OMWiFiSupplicantStateEvent> CREATOR = new Creator<OMWiFiSupplicantStateEvent>()
	{
		@Override
		public OMWiFiSupplicantStateEvent createFromParcel(Parcel in)
		{
			return new OMWiFiSupplicantStateEvent(in);
		}

		@Override
		public OMWiFiSupplicantStateEvent[] newArray(int size)
		{
			return new OMWiFiSupplicantStateEvent[size];
		}
	};

	public OMWiFiSupplicantStateEvent(int errorCode, SupplicantStatus supplicantState)
	{
		this.supplicantState = supplicantState;
		this.errorCode = errorCode;
	}
	
	/**
	 * The first int is taken as a SupplicantStatus ordinal; a negative value stands for a null state.
	 */
	public OMWiFiSupplicantStateEvent(Parcel in)
	{
		int stateOrdinal = in.readInt();
		supplicantState = stateOrdinal < 0 ? null : SupplicantStatus.values()[stateOrdinal];
		errorCode = in.readInt();
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public SupplicantStatus getSupplicantState()
	{
		return supplicantState;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The state ordinal is written as -1 when the state is null; the error code is always written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// written in the order the Parcel constructor reads them
		dest.writeInt(supplicantState != null ? supplicantState.ordinal() : -1);
		dest.writeInt(errorCode);
	}
}
