/*
 * Enumerates the custom dimensions the tracker can report, each paired with a fixed index returned
 * by index(). The indexes are not contiguous: IGNORE_BATTERY_OPTIMIZATIONS has ordinal 0 but index
 * 1, and Client_ID has ordinal 1 but index 7. Use index() rather than ordinal().
 */
package app.analytics;

/**
 * The custom dimensions that can be sent, each with its index.
 *
 */
public enum CustomDimension {
	IGNORE_BATTERY_OPTIMIZATIONS(1),
	Client_ID(7),
	Install_ID(8),
	Profile_ID(9),
	Credential_State(10),
	Activation_Params(11),
	Account_Params(12),
	User_Preferences(13),
	Usage_Limit(14),
	Speed_Test_Params(15), 
	Connection_Params(16),
	LocationInfo_Params(17),
	Hotspot_Param(18),
	Extra_Params(19);

	private final int index;

	CustomDimension(int index) {
		this.index = index;
	}

	public int index() {
		return this.index;
	}
}
