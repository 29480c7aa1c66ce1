package com.ixvirio.hotspot.service;

/**
 * Container for the service health check helper types.
 */
public class ServiceHealthCheck 
{
	/**
	 * Holder for the nested helper types; it has no behaviour of its own.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "ServiceHealthCheck";
}
