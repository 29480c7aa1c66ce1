/*
 * Holds named int constants with no behaviour. Each field pairs a resource-style name with a fixed
 * value. Entries run in alphabetical order of name, and the values rise strictly in that same
 * order, so no two fields share a value.
 */
package app.core;

/**
 * The class is final and has only static fields, so nothing extends it and nothing needs an
 * instance, though Java still supplies a public no-argument constructor because none is declared.
 * Each field is a static final int with a constant initializer, which Java treats as a
 * compile-time constant and copies into any class that reads it. A changed value therefore reaches
 * those classes only after they are recompiled.
 */
public final class ResourceIds {
    /**
     * The abc_ entries form one unbroken run of 39 names, from 2131820554 to 2131820592, each
     * value one above the one before. The run covers the action bar, activity chooser, capital,
     * font family, menu shortcut, search, share and toolbar names.
     */
    public static final int abc_action_bar_home_description = 2131820554;
    public static final int abc_action_bar_up_description = 2131820555;
    public static final int abc_action_menu_overflow_description = 2131820556;
    public static final int abc_action_mode_done = 2131820557;
    public static final int abc_activity_chooser_view_see_all = 2131820558;
    public static final int abc_activitychooserview_choose_application = 2131820559;
    public static final int abc_capital_off = 2131820560;
    public static final int abc_capital_on = 2131820561;
    /**
     * The twelve font family names hold consecutive values 2131820562 to 2131820573, between the
     * capital on/off pair and the menu shortcut names.
     */
    public static final int abc_font_family_body_1_material = 2131820562;
    public static final int abc_font_family_body_2_material = 2131820563;
    public static final int abc_font_family_button_material = 2131820564;
    public static final int abc_font_family_caption_material = 2131820565;
    public static final int abc_font_family_display_1_material = 2131820566;
    public static final int abc_font_family_display_2_material = 2131820567;
    public static final int abc_font_family_display_3_material = 2131820568;
    public static final int abc_font_family_display_4_material = 2131820569;
    public static final int abc_font_family_headline_material = 2131820570;
    public static final int abc_font_family_menu_material = 2131820571;
    public static final int abc_font_family_subhead_material = 2131820572;
    public static final int abc_font_family_title_material = 2131820573;
    /**
     * Nine menu shortcut names run from 2131820574 to 2131820582, and abc_prepend_shortcut_label
     * follows directly at 2131820583.
     */
    public static final int abc_menu_alt_shortcut_label = 2131820574;
    public static final int abc_menu_ctrl_shortcut_label = 2131820575;
    public static final int abc_menu_delete_shortcut_label = 2131820576;
    public static final int abc_menu_enter_shortcut_label = 2131820577;
    public static final int abc_menu_function_shortcut_label = 2131820578;
    public static final int abc_menu_meta_shortcut_label = 2131820579;
    public static final int abc_menu_shift_shortcut_label = 2131820580;
    public static final int abc_menu_space_shortcut_label = 2131820581;
    public static final int abc_menu_sym_shortcut_label = 2131820582;
    public static final int abc_prepend_shortcut_label = 2131820583;
    public static final int abc_search_hint = 2131820584;
    public static final int abc_searchview_description_clear = 2131820585;
    public static final int abc_searchview_description_query = 2131820586;
    public static final int abc_searchview_description_search = 2131820587;
    public static final int abc_searchview_description_submit = 2131820588;
    public static final int abc_searchview_description_voice = 2131820589;
    public static final int abc_shareactionprovider_share_with = 2131820590;
    public static final int abc_shareactionprovider_share_with_application = 2131820591;
    public static final int abc_toolbar_collapse_description = 2131820592;
    /**
     * After the abc_ run the values stop being consecutive. aca_credential_check_url_version is
     * 2131820618, which is 26 above the last abc_ value. Later neighbours differ by anything from
     * 1 up to 94, the largest step being from 2131821113 to 2131821207.
     */
    public static final int aca_credential_check_url_version = 2131820618;
    public static final int aca_credential_reissue_url_version = 2131820619;
    public static final int aca_key_value = 2131820635;
    public static final int aca_migration_url_version = 2131820637;
    /**
     * Names ending in _url or _url_version are plain ints like every other field here. The class
     * holds no text for them.
     */
    public static final int activation_help_link_url = 2131820674;
    public static final int activation_logger_url = 2131820677;
    public static final int am_i_on_url = 2131820688;
    public static final int answer = 2131820689;
    public static final int app_name = 2131820690;
    public static final int app_usage_other = 2131820693;
    public static final int appbar_scrolling_view_behavior = 2131820694;
    public static final int bite = 2131820699;
    public static final int bottom_sheet_behavior = 2131820701;
    public static final int captcha = 2131820712;
    public static final int captcha_description = 2131820713;
    public static final int captcha_error = 2131820714;
    public static final int captcha_title = 2131820715;
    public static final int character_counter_content_description = 2131820721;
    public static final int character_counter_pattern = 2131820722;
    public static final int close = 2131820747;
    /**
     * The common_google_play_services_ names run consecutively from 2131820785 to 2131820790 and
     * skip 2131820791. The sequence then continues from 2131820792 through
     * common_signin_button_text_long at 2131820802.
     */
    public static final int common_google_play_services_enable_button = 2131820785;
    public static final int common_google_play_services_enable_text = 2131820786;
    public static final int common_google_play_services_enable_title = 2131820787;
    public static final int common_google_play_services_install_button = 2131820788;
    public static final int common_google_play_services_install_text = 2131820789;
    public static final int common_google_play_services_install_title = 2131820790;
    public static final int common_google_play_services_notification_ticker = 2131820792;
    public static final int common_google_play_services_unknown_issue = 2131820793;
    public static final int common_google_play_services_unsupported_text = 2131820794;
    public static final int common_google_play_services_update_button = 2131820795;
    public static final int common_google_play_services_update_text = 2131820796;
    public static final int common_google_play_services_update_title = 2131820797;
    public static final int common_google_play_services_updating_text = 2131820798;
    public static final int common_google_play_services_wear_update_text = 2131820799;
    public static final int common_open_on_phone = 2131820800;
    public static final int common_signin_button_text = 2131820801;
    public static final int common_signin_button_text_long = 2131820802;
    public static final int connect_notification_sound_default = 2131820809;
    public static final int connect_scan_message = 2131820810;
    public static final int connecting_notification_title = 2131820816;
    public static final int dialer_id_url_version = 2131820847;
    public static final int done = 2131820853;
    public static final int ds_reachability_domain = 2131820863;
    public static final int ds_registration_url_version = 2131820864;
    public static final int entitlement_subscriptions_url_version = 2131820877;
    public static final int entity_name = 2131820878;
    /**
     * exabyte is one of seven byte-unit names, kilobyte through zetabyte, that are placed by
     * alphabetical order. Their values therefore do not follow unit size: megabyte is 2131821088
     * while the larger gigabyte is 2131820914, and exabyte at 2131820883 is below both.
     */
    public static final int exabyte = 2131820883;
    public static final int fab_transformation_scrim_behavior = 2131820889;
    public static final int fab_transformation_sheet_behavior = 2131820890;
    public static final int fhis_login_message = 2131820895;
    public static final int fhis_login_title = 2131820896;
    public static final int ga_trackingId = 2131820903;
    public static final int gigabyte = 2131820914;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820928;
    public static final int hotspot_finder_url = 2131820935;
    public static final int ipass_configuration_version = 2131820964;
    public static final int ipass_internal_version_number = 2131820967;
    public static final int kilobyte = 2131820976;
    public static final int log_dump_version = 2131820994;
    public static final int log_service_url_version = 2131820995;
    public static final int log_upload_battery_threshold = 2131820996;
    public static final int log_version_code = 2131820998;
    public static final int login_message = 2131821000;
    public static final int login_title = 2131821001;
    public static final int megabyte = 2131821088;
    public static final int mtrl_chip_close_icon_content_description = 2131821113;
    public static final int oaa_auth_request_url_version = 2131821207;
    public static final int oaa_session_stop_url_version = 2131821208;
    /**
     * password_toggle_content_description and the four path_password_ names that follow hold the
     * consecutive values 2131821258 to 2131821262.
     */
    public static final int password_toggle_content_description = 2131821258;
    public static final int path_password_eye = 2131821259;
    public static final int path_password_eye_mask_strike_through = 2131821260;
    public static final int path_password_eye_mask_visible = 2131821261;
    public static final int path_password_strike_through = 2131821262;
    public static final int petabyte = 2131821266;
    public static final int privacy_policy_link_url = 2131821281;
    public static final int product_name = 2131821284;
    public static final int product_url = 2131821285;
    public static final int product_url_name = 2131821286;
    public static final int refresh = 2131821302;
    public static final int response_sub_string = 2131821308;
    public static final int sdk_activation_url_version = 2131821332;
    public static final int sdk_voucher_activation_url_version = 2131821333;
    public static final int search_menu_title = 2131821335;
    public static final int sendlogs_emailaddress = 2131821346;
    public static final int stale_log_time_limit = 2131821408;
    public static final int status_bar_notification_info_overflow = 2131821433;
    /**
     * The two suggestion_denied_ names are consecutive, 2131821445 and 2131821446, as are other
     * message/title pairs such as login_message and login_title at 2131821000 and 2131821001.
     */
    public static final int suggestion_denied_message = 2131821445;
    public static final int suggestion_denied_title = 2131821446;
    public static final int target_class = 2131821457;
    public static final int terabyte = 2131821458;
    public static final int web_activation_url = 2131821520;
    /**
     * zetabyte is last both by name and by value, at 2131821561. Every value in the class lies
     * between 2131820554 and this one and fits in an int, whose maximum is 2147483647.
     */
    public static final int zetabyte = 2131821561;
}
