/*
 * A contract for two password makers: one works from a seed, algorithm and period, the other from
 * a token and user details.
 */
package com.cytaren.aca;

/**
 * Makes the dynamic and one-time passwords for a login; AcaDynamicPasswordJni is the native one.
 */
public interface DynamicPasswordProvider
{
	String getDynamicPassword(String seed, String algo, int period, String serverUrl, String gplVersion);

	String getOTPPassword(String token, String cardId, int userIdType, String userId, String pinLocation);
}
