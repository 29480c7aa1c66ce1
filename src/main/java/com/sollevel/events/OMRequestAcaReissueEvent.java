package com.sollevel.events;

/**
 * Asks for the auto-assigned credentials to be reissued.
 */
public class OMRequestAcaReissueEvent extends OMEvent
{

}
