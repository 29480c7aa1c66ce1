/*
 * Names four int values, all blank finals assigned in the static block, so none is a compile-time
 * constant.
 */
package app.core;

public final class IntFlags
{
	public static final int beta_customer;
	public static final int fhis_directories;
	public static final int packages_analytic_off;
	public static final int packages_ipass;

	/**
	 * The assignment order differs from the declaration order; this has no effect because each
	 * field is assigned exactly once.
	 */
	static
	{
		fhis_directories = 2130903043;
		packages_analytic_off = 2130903047;
		packages_ipass = 2130903049;
		beta_customer = 2130903040;
	}
}
