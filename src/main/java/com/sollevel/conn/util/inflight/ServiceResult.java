/*
 * Outcome passed to onServiceStatus; ArchInflightService reports only SUCCESS or FAILURE.
 */
package com.sollevel.conn.util.inflight;

public enum ServiceResult {SUCCESS, FAILURE, UNKNOWN}
