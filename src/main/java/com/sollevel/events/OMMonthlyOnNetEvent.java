/*
 * Carries the calendar month, as a string, for which the monthly on-net event is sent.
 */
package com.sollevel.events;

/**
 * Sent once per calendar month while the device is on net.
 */
public class OMMonthlyOnNetEvent extends OMEvent {
    private final String calendarMonth;

    public OMMonthlyOnNetEvent(String calendarMonth) {
        this.calendarMonth = calendarMonth;
    }

    public String getCalendarMonth() {
        return calendarMonth;
    }
}
