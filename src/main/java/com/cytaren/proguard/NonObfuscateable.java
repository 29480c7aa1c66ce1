package com.cytaren.proguard;

/**
 * Marker for classes whose names and fields must survive obfuscation, such as the models that
 * Gson fills from server responses.
 */
public interface NonObfuscateable {
}
