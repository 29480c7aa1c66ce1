/*
 * Holds a single public field; confidenceLevel is zero until something sets it.
 */
package com.cytaren.networkassess;

import com.cytaren.proguard.NonObfuscateable;

/** What the native network assessment returns: the confidence level it found. */
public class NetworkAssessResponse implements NonObfuscateable {
	public int confidenceLevel;
}
