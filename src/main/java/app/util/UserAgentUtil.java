package app.util;

import android.os.Build;

public class UserAgentUtil {

	/**
	 * Returns the http.agent system property when it is non-empty, otherwise a string built from
	 * VM and device properties, and the fixed Dalvik string if that is empty too.
	 */
	public static String getUserAgent() {
		String userAgent = "Dalvik (Linux; U; Android)";
		String agent = "";

		try {
			// Get user agent from system property
			agent = System.getProperty("http.agent");

		} catch (Exception e) {
			Logger.error("SMC.UserAgentUtil", e.getMessage());
		} finally {

			if (TextUtil.isNullOrEmpty(agent)) {
				// Fall back to a user agent built from VM and device properties
				agent = buildUserAgent();
				if (!TextUtil.isNullOrEmpty(agent)) {
					userAgent = agent;
				}
			} else {
				userAgent = agent;
			}

		}

		return userAgent;
	}

	// build user agent from VM and device properties
	private static String buildUserAgent() {

		String userAgent = "";

		try {

			// Every VM property falls back to an empty string, so the result is never empty and
			// the fixed default above is only reached if formatting throws.
			userAgent = String.format("%s/%s (%s;U;Android %s;%s;Build/%s)",
					System.getProperty("java.vm.name", ""),
					System.getProperty("java.vm.version", ""),
					System.getProperty("os.name", ""), Build.VERSION.RELEASE,
					Build.MODEL, Build.ID);

		} catch (Exception e) {
			Logger.error("SMC.UserAgentUtil", e.getMessage());
		}

		return userAgent;

	}

}
