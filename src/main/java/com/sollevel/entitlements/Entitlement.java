/*
 * Holds one entitlement row: an id, descriptive text, a bit-mask network pack value, a token, a
 * duration, validity and time strings, and an active flag. The shown code only reads instances
 * after building them: the DAO creates them from table rows and binds their getters back into
 * columns.
 */
package com.sollevel.entitlements;

import com.cytaren.proguard.NonObfuscateable;

public class Entitlement implements NonObfuscateable {

	private String id;

	private String title;

	private String description;

	private long networkPackValue;

	private String token;

	private long duration;

	private String validityType;

	private String startedAt;

	private String expireOn;

	private boolean active;

	/**
	 * Takes title before id, which is the reverse of the field order, so every caller must pass
	 * arguments in this order; the DAO's row reader does.
	 */
	Entitlement(String title, String id, String description, long networkPackValue, String token,
			long duration, String validityType, String startedAt, String expireOn, boolean active) {
		this.title = title;
		this.id = id;
		this.description = description;
		this.networkPackValue = networkPackValue;
		this.token = token;
		this.duration = duration;
		this.validityType = validityType;
		this.startedAt = startedAt;
		this.expireOn = expireOn;
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public long getDuration() {
		return duration;
	}

	public String getExpireOn() {
		return expireOn;
	}

	public String getId() {
		return id;
	}

	public long getNetworkPackValue() {
		return networkPackValue;
	}

	public String getStartedAt() {
		return startedAt;
	}

	public String getTitle() {
		return title;
	}

	public String getToken() {
		return token;
	}

	public String getValidityType() {
		return validityType;
	}

	public boolean isActive() {
		return active;
	}
}
