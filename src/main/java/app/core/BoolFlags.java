/*
 * Holds named int values, none of them boolean despite the class name, eight fixed inline as
 * compile-time constants and nine assigned once in the static block.
 */
package app.core;

public final class BoolFlags
{
	public static final int allow_themis_probe;
	public static final int abc_action_bar_embed_tabs = 2131034112;
	public static final int abc_config_actionMenuItemAllCaps = 2131034114;
	public static final int default_bundle;
	public static final int disable_demeter;
	public static final int ds_logging = 2131034120;
	public static final int ds_store_personal_creds_locally = 2131034121;
	public static final int enable_activation_help_link = 2131034122;
	public static final int mtrl_btn_textappearance_all_caps = 2131034126;
	public static final int show_help = 2131034130;
	public static final int stop_notification;
	public static final int abc_allow_stacked_button_bar = 2131034113;
	public static final int is_tablet;
	public static final int iscore_brand;
	public static final int production_build;
	public static final int save_nb_networks;
	public static final int show_auto_connect_control;

	/**
	 * Sets the nine blank finals. Because they get their values here and not in their declarators,
	 * callers read them from this class at run time instead of inlining them. Each one must be
	 * assigned exactly once.
	 */
	static
	{
		allow_themis_probe = 2131034115;
		default_bundle = 2131034116;
		disable_demeter = 2131034119;
		stop_notification = 2131034132;
		is_tablet = 2131034124;
		iscore_brand = 2131034125;
		production_build = 2131034127;
		save_nb_networks = 2131034128;
		show_auto_connect_control = 2131034129;
	}
}
