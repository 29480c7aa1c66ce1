/*
 * Pairs a redirect type with an enabled flag, both set once in the constructor and read through
 * getters.
 */
package app.profile;

import app.policy.GlobalRedirectPolicy;

public class RedirectRule {
	
	GlobalRedirectPolicy.RedirectType type;
	boolean enabled;
	
	public RedirectRule(GlobalRedirectPolicy.RedirectType type, boolean isEnabled){
		this.type = type;
		this.enabled = isEnabled;
	}

	public boolean getIsEnabled() {
		return enabled;
	}
	
	public GlobalRedirectPolicy.RedirectType getType() {
		return type;
	}
}
