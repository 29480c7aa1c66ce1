package com.sollevel.events;

/**
 * The connection manager policies have been (re)loaded.
 */
public class OMPolicyLoadedEvent extends OMEvent
{

}
