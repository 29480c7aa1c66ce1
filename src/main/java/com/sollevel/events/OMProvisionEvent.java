/*
 * Event reporting a provisioning step. It carries the ProvisionState and ProvisionResult from
 * ProvisionManager, plus flags for persistent Wi-Fi scan and start-up. All four values are fixed
 * at construction, because the class has no setters.
 */
package com.sollevel.events;

import app.activation.ProvisionManager;

/**
 * Carries the state and result of a provisioning operation.
 */

public class OMProvisionEvent extends OMEvent {

	private ProvisionManager.ProvisionState operationState;
	private ProvisionManager.ProvisionResult result;
	/**
	 * Both flags are only stored as given; the event does not derive them from the state or the
	 * result.
	 */
	private boolean persistentWifiScan;
	private boolean startUp;

	public OMProvisionEvent(ProvisionManager.ProvisionState operationState, ProvisionManager.ProvisionResult result, boolean persistentWifiScan, boolean startUp) {
		this.operationState = operationState;
		this.result = result;
        this.persistentWifiScan = persistentWifiScan;
        this.startUp = startUp;
	}
	/**
	 * @return the operationState
	 */
	public ProvisionManager.ProvisionState getOperationState() {
		return operationState;
	}

	/**
	 * @return the result.
	 */
	public ProvisionManager.ProvisionResult getResult() {
		return result;
	}

    public boolean isPersistentWifiScan() {
        return persistentWifiScan;
    }

    public boolean isStartUp() {
        return startUp;
    }
}
