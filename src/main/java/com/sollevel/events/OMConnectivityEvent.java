/*
 * Connectivity event that holds a ConnectivityState, a network type string, and whether the report
 * came from the OS or the app, and that can travel in a Parcel. Only the state and the network
 * type are written, so an event rebuilt through CREATOR always has source APP.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.connect.model.ConnectivityState;

public class OMConnectivityEvent extends OMEvent {

    public enum ConnectivitySource {
        OS, APP
    }

    private ConnectivityState connectionState;
    private String networkType;
    /**
     * Stays APP for the two-argument constructor and the Parcel constructor.
     */
    private ConnectivitySource source = ConnectivitySource.APP;

    public OMConnectivityEvent(ConnectivityState connectionState, String networkType) {
        this.connectionState = connectionState;
        this.networkType = networkType;
    }

    public OMConnectivityEvent(ConnectivityState connectionState, String networkType, ConnectivitySource source) {
        this.connectionState = connectionState;
        this.networkType = networkType;
        this.source = source;
    }

    public OMConnectivityEvent(Parcel in) {
        int stateOrdinal = in.readInt();
        // A negative value means a null state, matching the -1 that writeToParcel writes;
        // otherwise the ordinal indexes values(), so a written 2 reads back as values()[2].
        connectionState = stateOrdinal < 0 ? null : ConnectivityState.values()[stateOrdinal];
        networkType = in.readString();
    }

    public ConnectivityState getConnectionState() {
        return connectionState;
    }

    public String getNetworkType() {
        return networkType;
    }

    public ConnectivitySource getSource() {
        return source;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing by ordinal ties the parcel to ConnectivityState's declaration order, and the
        // Parcel constructor must read in this same order, int first and then the string.
        out.writeInt(connectionState != null ? connectionState.ordinal() : -1);
        out.writeString(networkType);
    }

    public static final Parcelable.Creator<OMConnectivityEvent> CREATOR = new Parcelable.Creator<OMConnectivityEvent>() {
        @Override
        public OMConnectivityEvent createFromParcel(Parcel source) {
            return new OMConnectivityEvent(source);
        }

        @Override
        public OMConnectivityEvent[] newArray(int size) {
            return new OMConnectivityEvent[size];
        }
    };
}
