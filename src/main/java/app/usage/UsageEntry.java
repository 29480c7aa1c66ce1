/*
 * Holds one app's display name and its byte count as an immutable, serializable value for one row
 * of the usage list.
 */
package app.usage;

import java.io.Serializable;

/**
 * One row of the usage-by-app list: the app's name and its bytes.
 */
public class UsageEntry implements Serializable {
	private final String name;
	private final long usage;

	public UsageEntry(String name, long usage) {
		this.name = name;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public long getUsage() {
		return usage;
	}
}
