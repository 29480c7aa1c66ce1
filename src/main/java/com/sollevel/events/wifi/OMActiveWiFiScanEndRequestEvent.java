package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Ends the active Wi-Fi scans that an OMActiveWiFiScanRequestEvent started.
 */
public class OMActiveWiFiScanEndRequestEvent extends OMEvent
{
}
