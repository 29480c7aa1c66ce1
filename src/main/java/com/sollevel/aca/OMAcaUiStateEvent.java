/*
 * Event carrying an AcaMigrationManager UI state; the NONE default is replaced by the constructor
 * argument, even a null one.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaUiStateEvent extends OMEvent {

    private AcaMigrationManager.AcaUiState acaUiState = AcaMigrationManager.AcaUiState.NONE;

    public OMAcaUiStateEvent(AcaMigrationManager.AcaUiState state) {
        this.acaUiState = state;
    }

    public AcaMigrationManager.AcaUiState getAcaUiState() {
        return this.acaUiState;
    }

}
