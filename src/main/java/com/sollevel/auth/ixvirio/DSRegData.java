/*
 * Immutable record with public final fields and no getters; every value is set once in the
 * constructor.
 */
package com.sollevel.auth.ixvirio;

/**
 * Registration data of the DS core (from its registration-data broadcast) with the user's
 * e-mail and password, as the registration API on the activation server takes it.
 * The activation browser reads the signature and country as signature and countryCode.
 */
public class DSRegData
{
	public final String type;
	public final String uuid;
	public final String encKey;
	public final String key;
	public final String locale;
	public final String model;
	public final String country;
	public final String countryCode;
	public final String emailId;
	public final String password;
	public final String sig;
	public final String signature;

	/**
	 * Ten arguments fill twelve fields, and a null argument is stored as is.
	 */
	public DSRegData(String type, String uuid, String encKey, String key, String locale, String model,
			String country, String emailId, String password, String sig)
	{
		this.type = type;
		this.uuid = uuid;
		this.encKey = encKey;
		this.key = key;
		this.locale = locale;
		this.model = model;
		this.country = country;
		// countryCode always equals country and signature always equals sig, so the same value can
		// be read under either field name.
		this.countryCode = country;
		this.emailId = emailId;
		this.password = password;
		this.sig = sig;
		this.signature = sig;
	}
}
