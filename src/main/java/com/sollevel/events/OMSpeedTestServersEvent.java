package com.sollevel.events;

/**
 * Event that is formulated once speedtest servers are successfully retrieved
 * 
 */
public class OMSpeedTestServersEvent extends OMEvent {
}
