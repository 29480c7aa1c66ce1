package com.sollevel.events;

/**
 * The device locale has changed; locale-dependent configuration is reloaded.
 */
public class OMLocaleEvent extends OMEvent
{

}
