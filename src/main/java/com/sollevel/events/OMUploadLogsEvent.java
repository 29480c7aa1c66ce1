package com.sollevel.events;

/**
 * Asks the JSON log manager to upload the collected logs.
 */
public class OMUploadLogsEvent extends OMEvent {
}
