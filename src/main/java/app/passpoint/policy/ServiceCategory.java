/*
 * Names the service endpoints a policy can declare. searchEnum maps a category attribute to a
 * constant regardless of letter case, so "flightinformation" gives FlightInformation, and returns
 * null when no constant matches.
 */
package app.passpoint.policy;

public enum ServiceCategory {
	ActivateDevice, ActivationState, AirlinePortal, ArchCheckURL, CaptchaURL,
	FlightInformation, PortalStatus, ServiceStatus, RoamingPortal,
	ValidateCaptchaURL, FalsePositiveStatus, Hello, LogOff;

	/**
	 * Filled on the first lookup, because values() returns a fresh array copy on every call.
	 */
	private static ServiceCategory[] VALUES_CACHE = null;

	public static ServiceCategory searchEnum(String key) {
		if (VALUES_CACHE == null) {
			VALUES_CACHE = values();
		}

		for (ServiceCategory type : VALUES_CACHE) {
			if (type.name().compareToIgnoreCase(key) == 0) {
				return type;
			}
		}
		return null;
	}
}
