package com.sollevel.events;

/**
 * An event indicating that WhiteList has downloaded and updated the db 
 * 
 */
public class OMWhiteListAvailableEvent extends OMEvent
{

}
