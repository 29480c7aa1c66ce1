/*
 * Event that names which button was tapped, chosen from the fixed ButtonType list.
 */
package com.sollevel.events;

public class OMButtonTappedEvent extends OMEvent {

    public enum ButtonType {
        DONT_NOTIFY,
        SNOOZE,
        SENDLOG,
        USAGEMETER,
        MANUAL_PROFILE_UPDTATE,
        VERIFY_NOW_BUTTON,
        SPEED_TEST,
        SPEED_TEST_START,
        SPEED_TEST_CANCEL,
        SPEED_TEST_RESTART,
        TAKE_A_TOUR,
        HOTSPOT_FINDER
    }

    /**
     * Package-private and not final, so code in the same package can change it after construction.
     */
    ButtonType buttonTapped;

    public OMButtonTappedEvent(ButtonType buttonType) {
        this.buttonTapped = buttonType;
    }

    public ButtonType getButtonTapped() {
        return buttonTapped;
    }

}
