package com.sollevel.events;

/**
 * Sent when the minimum Themis ranking changed, so that the networks are rated again.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent {
}
