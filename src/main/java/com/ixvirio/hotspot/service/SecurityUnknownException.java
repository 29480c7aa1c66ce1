package com.ixvirio.hotspot.service;

/**
 * Thrown when the security of a network cannot be told. Unchecked: the service lets it leave
 * methods that declare no throws clause, and their callers catch it where they need to.
 */
public class SecurityUnknownException extends RuntimeException {
}
