/*
 * Outcome of the arch check: NEW when the endpoint reports success, otherwise OLD.
 */
package com.sollevel.conn.util.inflight;

public enum ArchitectureVersion {NEW, OLD}
