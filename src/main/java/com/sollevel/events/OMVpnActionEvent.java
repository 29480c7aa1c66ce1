/*
 * Event for a VPN session whose data depends on the constructor that built it. The traffic
 * constructor sets duration and byte counts and marks the event UPDATE or END. The session
 * constructor sets the session, the success flag and the failure reason, and marks the event
 * START.
 */
package com.sollevel.events;

import app.vpn.VpnSession;

/**
 * encapsulates information about the vpn session
 * throws different data based on what part of the VPN session created the event
 */
public class OMVpnActionEvent extends OMEvent {
    /**
     * Defaults to false, so UPDATE and END events always report no connection success.
     */
    private boolean connectionSuccess = false;
    private final ActionType actionType;
    private double duration;
    /**
     * Byte counts are doubles. Fields that the chosen constructor does not set stay 0 or null, so
     * a START event has zero duration and zero byte counts.
     */
    private double bytesRx;
    private double bytesTx;
    private VpnSession vpnInfo;
    private String failureReason;

    public OMVpnActionEvent(double updateDuration, double newBytesRx, double newBytesTx, boolean hasEnded) {
        duration = updateDuration;
        bytesTx = newBytesTx;
        bytesRx = newBytesRx;
        // hasEnded true gives END and false gives UPDATE; START comes only from the session
        // constructor.
        actionType = hasEnded ? ActionType.END : ActionType.UPDATE;
    }

    public OMVpnActionEvent(VpnSession session, boolean success, String reasonFailure) {
        vpnInfo = session;
        connectionSuccess = success;
        failureReason = reasonFailure;
        actionType = ActionType.START;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public double getBytesRx() {
        return bytesRx;
    }

    public double getBytesTx() {
        return bytesTx;
    }

    public double getDuration() {
        return duration;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public VpnSession getVpnInfo() {
        return vpnInfo;
    }

    public boolean isConnectionSuccess() {
        return connectionSuccess;
    }

    public enum ActionType {START, UPDATE, END}
}
