/*
 * Parsed from the scope attribute by from, which matches the constant names without regard to
 * case.
 */
package com.fendaTro.OpenMobile.eventactions;

/**
 * How long an event action stays configured, from the action's "scope" attribute: Always keeps it
 * for every occurrence of its event, Once runs it a single time.
 */
enum EventScope
{
	Always,
	Once;

	/**
	 * A missing or unknown scope is treated as Always.
	 */
	static EventScope from(String value)
	{
		for (EventScope scope : values()) {
			// "ONCE" or "once" gives Once; null matches nothing, since equalsIgnoreCase(null) is
			// false, and falls through to the default.
			if (scope.name().equalsIgnoreCase(value))
				return scope;
		}
		return Always;
	}
}
