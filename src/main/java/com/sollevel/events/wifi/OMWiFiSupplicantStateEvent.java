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
	 * The first int is taken as a SupplicantStatus ordinal; if the writer skipped a null state,
	 * the error code is read here instead.
	 */
	public OMWiFiSupplicantStateEvent(Parcel in)
	{
		supplicantState = SupplicantStatus.values()[in.readInt()];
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
	 * The state ordinal is written only when it is non-null, but the error code is always written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// written in the order the Parcel constructor reads them
		if(supplicantState != null)
		{
			dest.writeInt(supplicantState.ordinal());
		}
		dest.writeInt(errorCode);
	}
}
