/*
 * An event carrying a feedback text and an array of checked-problem flags; the array is stored and
 * returned as is, so it stays shared with the sender.
 */
package com.fendaTro.OpenMobile.hotspot;

public class OMHotspotFeedbackEvent extends OMHotspotEvent {
    private boolean[] checkedProblems;
    private String feedback;

    public OMHotspotFeedbackEvent(boolean[] checkedProblems, String feedback) {
        this.checkedProblems = checkedProblems;
        this.feedback = feedback;
    }

    public boolean[] getCheckedProblems() { return checkedProblems; }

    public String getFeedback() { return feedback; }
}
