/*
 * Maps names to int values that rise in declaration order from 2131296296 to 2131296981, with
 * gaps. Most fields take inline literals and so are compile-time constants that the compiler
 * copies into every class using them. Eight fields, buttonClose, buttonDone, buttonRefresh,
 * errorTextView, imageView1, inputTextView1, text_description and webkit, are blank finals given
 * values in the static block, which runs on first initialization of the class. Those eight are
 * read from this class at run time and cannot be used as switch case labels. The class holds no
 * other state and no methods.
 */
package app.core;

public final class ViewIds
{
	/**
	 * action0 at 2131296296 is the lowest value; 2131296297 is left unused before action_bar.
	 */
	public static final int action0 = 2131296296;
	/**
	 * The seven action_bar names run consecutively from 2131296298 to 2131296304.
	 */
	public static final int action_bar = 2131296298;
	public static final int action_bar_activity_content = 2131296299;
	public static final int action_bar_container = 2131296300;
	public static final int action_bar_root = 2131296301;
	public static final int action_bar_spinner = 2131296302;
	public static final int action_bar_subtitle = 2131296303;
	public static final int action_bar_title = 2131296304;
	public static final int action_container = 2131296307;
	public static final int action_context_bar = 2131296308;
	public static final int action_divider = 2131296310;
	public static final int action_image = 2131296312;
	public static final int action_menu_divider = 2131296315;
	public static final int action_menu_presenter = 2131296316;
	public static final int action_mode_bar = 2131296317;
	public static final int action_mode_bar_stub = 2131296318;
	public static final int action_mode_close_button = 2131296319;
	public static final int action_text = 2131296323;
	public static final int actions = 2131296325;
	public static final int activity_chooser_view_content = 2131296334;
	public static final int add = 2131296335;
	public static final int adjust_height = 2131296336;
	public static final int adjust_width = 2131296337;
	public static final int alertTitle = 2131296339;
	/**
	 * async at 2131296353 follows alertTitle at 2131296339, leaving thirteen values unused in
	 * between.
	 */
	public static final int async = 2131296353;
	public static final int auto = 2131296354;
	public static final int blocking = 2131296358;
	public static final int bottom = 2131296360;
	/**
	 * buttonClose, buttonDone, buttonPanel and buttonRefresh take the consecutive values
	 * 2131296399 to 2131296402; buttonPanel is the only inline one, so the run's three blank
	 * finals straddle it.
	 */
	public static final int buttonClose;
	public static final int buttonDone;
	public static final int buttonPanel = 2131296401;
	public static final int buttonRefresh;
	public static final int cancel_action = 2131296410;
	public static final int center = 2131296411;
	public static final int checkbox = 2131296422;
	public static final int chronometer = 2131296423;
	public static final int container = 2131296437;
	public static final int content = 2131296438;
	public static final int contentPanel = 2131296439;
	public static final int coordinator = 2131296441;
	public static final int custom = 2131296445;
	public static final int customPanel = 2131296446;
	public static final int dark = 2131296448;
	public static final int decor_content_parent = 2131296455;
	public static final int default_activity_button = 2131296456;
	/**
	 * design_bottom_sheet through design_navigation_view occupy five consecutive values,
	 * 2131296460 to 2131296464.
	 */
	public static final int design_bottom_sheet = 2131296460;
	public static final int design_menu_item_action_area = 2131296461;
	public static final int design_menu_item_action_area_stub = 2131296462;
	public static final int design_menu_item_text = 2131296463;
	public static final int design_navigation_view = 2131296464;
	public static final int edit_query = 2131296486;
	public static final int end = 2131296493;
	public static final int end_padder = 2131296494;
	/**
	 * Blank final assigned 2131296501 in the static block, placed between end_padder at 2131296494
	 * and expand_activities_button at 2131296504.
	 */
	public static final int errorTextView;
	public static final int expand_activities_button = 2131296504;
	public static final int expanded_menu = 2131296505;
	public static final int fill = 2131296507;
	public static final int filled = 2131296510;
	public static final int fixed = 2131296511;
	public static final int forever = 2131296512;
	public static final int ghost_view = 2131296519;
	public static final int group_divider = 2131296522;
	public static final int home = 2131296534;
	public static final int hybrid = 2131296542;
	public static final int icon = 2131296543;
	public static final int icon_group = 2131296546;
	public static final int icon_only = 2131296547;
	public static final int image = 2131296551;
	/**
	 * Blank final set to 2131296554 in the static block; info jumps to 2131296594 right after it.
	 */
	public static final int imageView1;
	public static final int info = 2131296594;
	/**
	 * Blank final set to 2131296595, directly after info at 2131296594.
	 */
	public static final int inputTextView1;
	public static final int italic = 2131296601;
	public static final int item_touch_helper_previous_elevation = 2131296603;
	public static final int labeled = 2131296604;
	public static final int largeLabel = 2131296605;
	public static final int left = 2131296623;
	public static final int light = 2131296628;
	public static final int line1 = 2131296629;
	public static final int line3 = 2131296630;
	public static final int listMode = 2131296631;
	public static final int list_item = 2131296633;
	public static final int masked = 2131296642;
	public static final int media_actions = 2131296646;
	public static final int message = 2131296656;
	public static final int mini = 2131296659;
	public static final int mtrl_child_content_container = 2131296665;
	public static final int mtrl_internal_children_alpha_tag = 2131296666;
	public static final int multiply = 2131296667;
	public static final int navigation_header_container = 2131296669;
	public static final int none = 2131296681;
	public static final int normal = 2131296682;
	/**
	 * The three notification_ names here take the consecutive values 2131296683 to 2131296685.
	 */
	public static final int notification_background = 2131296683;
	public static final int notification_main_column = 2131296684;
	public static final int notification_main_column_container = 2131296685;
	public static final int outline = 2131296690;
	public static final int parallax = 2131296693;
	public static final int parentPanel = 2131296696;
	public static final int parent_matrix = 2131296699;
	public static final int pin = 2131296703;
	public static final int progressBar = 2131296712;
	public static final int progress_circular = 2131296715;
	public static final int progress_horizontal = 2131296716;
	public static final int radio = 2131296722;
	public static final int right = 2131296734;
	public static final int right_icon = 2131296736;
	public static final int right_side = 2131296738;
	public static final int satellite = 2131296756;
	/**
	 * save_image_matrix, save_non_transition_alpha and save_scale_type follow satellite at
	 * 2131296756, and screen continues the run to 2131296760.
	 */
	public static final int save_image_matrix = 2131296757;
	public static final int save_non_transition_alpha = 2131296758;
	public static final int save_scale_type = 2131296759;
	public static final int screen = 2131296760;
	public static final int scrollIndicatorDown = 2131296762;
	public static final int scrollIndicatorUp = 2131296763;
	public static final int scrollView = 2131296764;
	public static final int scrollable = 2131296770;
	/**
	 * From search_badge to shortcut, thirteen names occupy an unbroken run, 2131296772 to
	 * 2131296784; the first ten are search_ names.
	 */
	public static final int search_badge = 2131296772;
	public static final int search_bar = 2131296773;
	public static final int search_button = 2131296774;
	public static final int search_close_btn = 2131296775;
	public static final int search_edit_frame = 2131296776;
	public static final int search_go_btn = 2131296777;
	public static final int search_mag_icon = 2131296778;
	public static final int search_plate = 2131296779;
	public static final int search_src_text = 2131296780;
	public static final int search_voice_btn = 2131296781;
	public static final int select_dialog_listview = 2131296782;
	public static final int selected = 2131296783;
	public static final int shortcut = 2131296784;
	public static final int smallLabel = 2131296792;
	public static final int snackbar_action = 2131296794;
	public static final int snackbar_text = 2131296795;
	public static final int spacer = 2131296798;
	public static final int split_action_bar = 2131296806;
	/**
	 * src_atop, src_in and src_over sit at 2131296809 to 2131296811.
	 */
	public static final int src_atop = 2131296809;
	public static final int src_in = 2131296810;
	public static final int src_over = 2131296811;
	public static final int standard = 2131296814;
	public static final int start = 2131296815;
	public static final int status_bar_latest_event_content = 2131296820;
	public static final int stretch = 2131296825;
	public static final int submenuarrow = 2131296826;
	public static final int submit_area = 2131296828;
	public static final int tabMode = 2131296832;
	/**
	 * The three tag_ names are consecutive, 2131296836 to 2131296838.
	 */
	public static final int tag_transition_group = 2131296836;
	public static final int tag_unhandled_key_event_manager = 2131296837;
	public static final int tag_unhandled_key_listeners = 2131296838;
	public static final int terrain = 2131296842;
	public static final int text = 2131296844;
	public static final int text1 = 2131296845;
	public static final int text2 = 2131296846;
	public static final int textSpacerNoButtons = 2131296850;
	public static final int textSpacerNoTitle = 2131296851;
	/**
	 * Blank final set to 2131296863 in the static block, falling between textSpacerNoTitle at
	 * 2131296851 and text_header at 2131296866.
	 */
	public static final int text_description;
	public static final int text_header = 2131296866;
	public static final int text_input_password_toggle = 2131296867;
	/**
	 * The textinput_ trio runs from 2131296882 to 2131296884.
	 */
	public static final int textinput_counter = 2131296882;
	public static final int textinput_error = 2131296883;
	public static final int textinput_helper_text = 2131296884;
	public static final int time = 2131296888;
	/**
	 * title, titleDividerNoCustom and title_template run from 2131296890 to 2131296892.
	 */
	public static final int title = 2131296890;
	public static final int titleDividerNoCustom = 2131296891;
	public static final int title_template = 2131296892;
	public static final int top = 2131296894;
	public static final int topPanel = 2131296895;
	public static final int touch_outside = 2131296897;
	/**
	 * Five transition_ names take the consecutive values 2131296898 to 2131296902.
	 */
	public static final int transition_current_scene = 2131296898;
	public static final int transition_layout_save = 2131296899;
	public static final int transition_position = 2131296900;
	public static final int transition_scene_layoutid_cache = 2131296901;
	public static final int transition_transform = 2131296902;
	public static final int uniform = 2131296934;
	public static final int unlabeled = 2131296935;
	public static final int up = 2131296936;
	public static final int view_offset_helper = 2131296958;
	public static final int visible = 2131296961;
	/**
	 * Blank final set to 2131296964 in the static block, between visible at 2131296961 and wide at
	 * 2131296972.
	 */
	public static final int webkit;
	public static final int wide = 2131296972;
	/**
	 * wrap_content at 2131296981 is the highest value in the class.
	 */
	public static final int wrap_content = 2131296981;

	/**
	 * Assigns the eight blank finals, each exactly once. Dropping or duplicating an assignment is
	 * a compile error, and the first read of any of them runs this block.
	 */
	static
	{
		buttonClose = 2131296399;
		buttonDone = 2131296400;
		buttonRefresh = 2131296402;
		errorTextView = 2131296501;
		imageView1 = 2131296554;
		inputTextView1 = 2131296595;
		text_description = 2131296863;
		webkit = 2131296964;
	}
}
