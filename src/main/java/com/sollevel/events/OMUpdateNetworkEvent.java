package com.sollevel.events;

/**
 * Indicates the state of the update network request
 */
public class OMUpdateNetworkEvent extends OMProfileChangeEvent {

	/**
	 * Covers both whether an update is available and the outcome of applying it.
	 */
	public enum UpdateState {
		AVAILABLE,
		NOT_AVAILABLE,
		SUCCESS,
		FAILED
	}
	
	private UpdateState updateState;
	
    /**
     * @param state the state of the update network request
     */
    public OMUpdateNetworkEvent(UpdateState state) {
    	updateState = state;
    }
    
    public UpdateState getUpdateState() {
    	return updateState;
    }
}
