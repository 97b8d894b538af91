/*
 * Holds integer identifiers for dimension resources, one public static int per name, on an
 * abstract class that serves only as a namespace for static reads. Only the identifiers are stored
 * here; no size, unit or density value appears. The fields are non-final, so they are looked up at
 * run time, cannot be switch labels, and can be overwritten by any caller. In hex every value
 * begins 0x7F07, running from 0x7F070061 to 0x7F0703E9.
 */
package app.resources;

/**
 * Abstract so it is not instantiated; it declares no methods, and Java initializes its static
 * fields once, when the class is first used.
 */
public abstract class DimenIds {
    /**
     * The first value is 2131165281, which is 0x7F070061; each later field is larger, so sorting
     * by value reproduces declaration order.
     */
    public static int abc_action_bar_content_inset_material = 2131165281;
    public static int abc_action_bar_content_inset_with_nav = 2131165282;
    public static int abc_action_bar_default_height_material = 2131165283;
    public static int abc_action_bar_default_padding_end_material = 2131165284;
    public static int abc_action_bar_default_padding_start_material = 2131165285;
    /**
     * Values skip ahead here: default_padding_start is 2131165285 and this one is 2131165290, a
     * gap of 5, so IDs cannot be computed by counting fields.
     */
    public static int abc_action_bar_elevation_material = 2131165290;
    public static int abc_action_bar_icon_vertical_padding_material = 2131165291;
    public static int abc_action_bar_overflow_padding_end_material = 2131165293;
    public static int abc_action_bar_overflow_padding_start_material = 2131165295;
    public static int abc_action_bar_stacked_max_height = 2131165298;
    public static int abc_action_bar_stacked_tab_max_width = 2131165308;
    public static int abc_action_bar_subtitle_bottom_margin_material = 2131165323;
    public static int abc_action_bar_subtitle_top_margin_material = 2131165324;
    public static int abc_action_button_min_height_material = 2131165330;
    public static int abc_action_button_min_width_material = 2131165364;
    public static int abc_action_button_min_width_overflow_material = 2131165365;
    public static int abc_alert_dialog_button_bar_height = 2131165368;
    public static int abc_alert_dialog_button_dimen = 2131165369;
    public static int abc_button_inset_horizontal_material = 2131165370;
    public static int abc_button_inset_vertical_material = 2131165373;
    public static int abc_button_padding_horizontal_material = 2131165377;
    public static int abc_button_padding_vertical_material = 2131165379;
    public static int abc_cascading_menus_min_smallest_width = 2131165430;
    public static int abc_config_prefDialogWidth = 2131165432;
    public static int abc_control_corner_material = 2131165434;
    public static int abc_control_inset_material = 2131165435;
    /**
     * This is the largest jump among the early fields: control_inset is 2131165435 and this one is
     * 2131165641, 206 higher.
     */
    public static int abc_control_padding_material = 2131165641;
    public static int abc_dialog_fixed_height_major = 2131165823;
    public static int abc_dialog_fixed_height_minor = 2131165830;
    public static int abc_dialog_fixed_width_major = 2131165833;
    /**
     * Values for paired major and minor names are not adjacent: fixed_width_major is 2131165833
     * and fixed_width_minor is 2131165967.
     */
    public static int abc_dialog_fixed_width_minor = 2131165967;
    public static int abc_dialog_list_padding_bottom_no_buttons = 2131165968;
    public static int abc_dialog_list_padding_top_no_title = 2131165969;
    public static int abc_dialog_min_width_major = 2131165975;
    public static int abc_dialog_min_width_minor = 2131165978;
    public static int abc_dialog_padding_material = 2131165983;
    public static int abc_dialog_padding_top_material = 2131165984;
    public static int abc_dialog_title_divider_material = 2131165985;
    public static int abc_disabled_alpha_material_dark = 2131165986;
    public static int abc_disabled_alpha_material_light = 2131165987;
    public static int abc_dropdownitem_icon_width = 2131165988;
    public static int abc_dropdownitem_text_padding_left = 2131165989;
    public static int abc_dropdownitem_text_padding_right = 2131165990;
    public static int abc_edit_text_inset_bottom_material = 2131165991;
    public static int abc_edit_text_inset_horizontal_material = 2131165992;
    public static int abc_edit_text_inset_top_material = 2131165997;
    public static int abc_floating_window_z = 2131165998;
    public static int abc_list_item_height_large_material = 2131166004;
    public static int abc_list_item_height_material = 2131166005;
    public static int abc_list_item_height_small_material = 2131166007;
    public static int abc_panel_menu_list_width = 2131166045;
    public static int abc_progress_bar_height_material = 2131166046;
    public static int abc_search_view_preferred_height = 2131166048;
    public static int abc_search_view_preferred_width = 2131166052;
    public static int abc_seekbar_track_background_height_material = 2131166053;
    public static int abc_seekbar_track_progress_height_material = 2131166054;
    public static int abc_select_dialog_padding_start_material = 2131166066;
    public static int abc_switch_padding = 2131166067;
    /**
     * The text size fields that follow are declared in name order, but their values climb
     * unevenly, for instance from body_2 at 2131166069 to button at 2131166070 and then to caption
     * at 2131166091.
     */
    public static int abc_text_size_body_1_material = 2131166068;
    public static int abc_text_size_body_2_material = 2131166069;
    public static int abc_text_size_button_material = 2131166070;
    public static int abc_text_size_caption_material = 2131166091;
    public static int abc_text_size_display_1_material = 2131166093;
    public static int abc_text_size_display_2_material = 2131166122;
    public static int abc_text_size_display_3_material = 2131166123;
    public static int abc_text_size_display_4_material = 2131166124;
    public static int abc_text_size_headline_material = 2131166156;
    public static int abc_text_size_large_material = 2131166169;
    public static int abc_text_size_medium_material = 2131166182;
    public static int abc_text_size_menu_header_material = 2131166183;
    public static int abc_text_size_menu_material = 2131166184;
    /**
     * This is the last and highest value, 2131166185, or 0x7F0703E9 in hex.
     */
    public static int abc_text_size_small_material = 2131166185;
}
