/*
 * An empty OMEvent subclass that the feedback, filter, interaction, status and search events
 * extend.
 */
package com.fendaTro.OpenMobile.hotspot;

import com.sollevel.events.OMEvent;

public class OMHotspotEvent extends OMEvent {
}
