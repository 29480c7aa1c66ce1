package com.sollevel.demeter;

/**
 * Holds values that indicate associated demeter action taken:
 * start, stop, merge and restart.
 */

public enum DemeterAction {
	/**
	 * Order matters if ordinals are stored or compared.
	 */
	START,
	STOP,
	MERGE,
	RESTART;
}
