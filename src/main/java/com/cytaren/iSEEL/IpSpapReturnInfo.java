/*
 * A plain result holder with public fields and getters; retCode starts at -1 and eccString at null
 * until they are filled.
 */
package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;

/** What the native SPAP encryptor returns: its result code and the encrypted string. */
public class IpSpapReturnInfo implements NonObfuscateable {
	public int retCode = -1;
	public String eccString;

	public int getRetCode() {
		return retCode;
	}

	public String getEccString() {
		return eccString;
	}
}
