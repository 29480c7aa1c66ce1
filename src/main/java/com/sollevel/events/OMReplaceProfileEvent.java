/*
 * Profile-change event reporting whether a profile replacement completed or was aborted, using the
 * state given at construction.
 */
package com.sollevel.events;

public class OMReplaceProfileEvent extends OMProfileChangeEvent {

	public enum ReplaceProfileState {
		COMPLETE,
		ABORTED
	}
	
	private ReplaceProfileState replaceProfileState;
	
    public OMReplaceProfileEvent(ReplaceProfileState state) {
    	replaceProfileState = state;
    }
    
    public ReplaceProfileState getReplaceProfileState() {
    	return replaceProfileState;
    }
}
