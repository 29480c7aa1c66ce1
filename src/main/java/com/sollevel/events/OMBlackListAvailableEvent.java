package com.sollevel.events;

/**
 * An event indicating that BlackList has downloaded and updated the db
 * 
 */
public class OMBlackListAvailableEvent extends OMEvent
{

}
