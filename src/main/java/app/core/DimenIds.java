/*
 * Holds named int values split between inline compile-time constants and blank finals spread over
 * two static blocks, which run in textual order when the class is initialized.
 */
package app.core;

public final class DimenIds
{

	public static final int inherited_geofence_signal_level;
	public static final int internal_memory_space;
	public static final int log_folder_size;
	public static final int max_interscan_interval;
	public static final int min_ac_dwell;
	public static final int min_signal_level;

	/**
	 * Assigns only fields declared above it. Its first five values, 2131361809 to 2131361813,
	 * continue into min_ac_signal_level's 2131361814 from the second block, while min_signal_level
	 * skips ahead to 2131361817.
	 */
	static
	{
		inherited_geofence_signal_level = 2131361809;
		internal_memory_space = 2131361810;
		log_folder_size = 2131361811;
		max_interscan_interval = 2131361812;
		min_ac_dwell = 2131361813;
		min_signal_level = 2131361817;
	}

	/**
	 * Declared after the first static block, so that block cannot read it by simple name; its
	 * value comes from the second block.
	 */
	public static final int min_ac_signal_level;
	public static final int abc_config_activityDefaultDur = 2131361792;
	public static final int abc_config_activityShortDur = 2131361793;
	/**
	 * Like every field assigned in a static block, this is not a constant expression, so it cannot
	 * label a switch case and is read from this class each time.
	 */
	public static final int activity_detection_interval;
	public static final int amion_db_max_size;
	public static final int app_bar_elevation_anim_duration = 2131361796;
	public static final int autoconnect_disconnect_lag_interval;
	public static final int autoconnect_user_suspend_interval;
	public static final int bottom_sheet_slide_duration = 2131361799;
	public static final int cancel_button_image_alpha = 2131361801;
	public static final int config_tooltipAnimTime = 2131361802;
	public static final int design_snackbar_text_max_lines = 2131361804;
	public static final int design_tab_indicator_anim_duration_ms = 2131361805;
	public static final int google_play_services_version = 2131361807;
	public static final int hide_password_duration = 2131361808;
	public static final int mtrl_btn_anim_delay_ms = 2131361818;
	public static final int mtrl_btn_anim_duration_ms = 2131361819;
	public static final int mtrl_chip_anim_duration = 2131361820;
	public static final int mtrl_tab_indicator_anim_duration_ms = 2131361821;
	public static final int notification_snooze_timeout = 2131361822;
	public static final int relocation_interval;
	public static final int send_log_json_size_limit;
	public static final int service_checker_interval_secs;
	public static final int show_password_duration = 2131361829;
	public static final int status_bar_notification_info_maxnum = 2131361831;

	/**
	 * Assigns the eight blank finals declared after the first block, not strictly in declaration
	 * order. Each must be assigned exactly once across both blocks, or compilation fails.
	 */
	static
	{
		activity_detection_interval = 2131361794;
		amion_db_max_size = 2131361795;
		autoconnect_disconnect_lag_interval = 2131361797;
		autoconnect_user_suspend_interval = 2131361798;
		min_ac_signal_level = 2131361814;
		relocation_interval = 2131361825;
		send_log_json_size_limit = 2131361827;
		service_checker_interval_secs = 2131361828;
	}
}
