/*
 * Event carrying a single boolean click flag, set in the constructor and read through isClicked.
 */
package com.sollevel.events;

public class OMNetworkIconClickEvent extends OMEvent {
    private boolean clicked;

    public OMNetworkIconClickEvent(boolean flag) {
        clicked = flag;
    }

    public boolean isClicked() {
        return clicked;
    }
}
