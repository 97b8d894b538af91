/*
 * Holds integer identifiers for string resources as non-final public static ints on an abstract
 * class. They are therefore read at run time, cannot be switch labels, and can be reassigned by
 * any code. Only the numbers are stored; no text appears here. Values rise in declaration order
 * and all begin 0x7F13 in hex, from 0x7F13014E to 0x7F1304F1.
 */
package app.resources;

public abstract class StringIds {
    public static int abc_action_bar_home_description = 2131951950;
    public static int abc_action_bar_up_description = 2131952030;
    public static int abc_action_menu_overflow_description = 2131952131;
    public static int abc_action_mode_done = 2131952202;
    public static int abc_activity_chooser_view_see_all = 2131952208;
    public static int abc_activitychooserview_choose_application = 2131952259;
    public static int abc_back_on_captcha = 2131952265;
    public static int abc_back_to_main = 2131952271;
    public static int abc_back_to_your_gallery = 2131952279;
    public static int abc_back_to_your_viber = 2131952281;
    public static int abc_capcha_is_empty = 2131952285;
    public static int abc_capcha_is_need_recalculate = 2131952287;
    public static int abc_capcha_is_require = 2131952293;
    /**
     * Values jump here from capcha_is_require at 2131952293 to 2131952549, 256 higher. They then
     * run consecutively through abc_is_show_progress_in_list_setting at 2131952552.
     */
    public static int abc_global_setting_done = 2131952549;
    public static int abc_is_show_images = 2131952550;
    public static int abc_is_show_player_controller = 2131952551;
    public static int abc_is_show_progress_in_list_setting = 2131952552;
    public static int abc_is_simple_share_in_player_settings = 2131952558;
    public static int abc_is_watch_in_style_player = 2131952559;
    public static int abc_searchview_description_clear = 2131952576;
    public static int abc_searchview_description_submit = 2131952673;
    public static int abc_searchview_description_voice = 2131952726;
    public static int abc_shareviber_caption = 2131952772;
    public static int abc_shareviber_is_some_message = 2131952773;
    public static int abc_shareviber_twice = 2131952781;
    public static int abc_something_went_wrong = 2131952795;
    public static int abc_text = 2131952805;
    public static int abc_video = 2131952806;
    public static int abc_wait_to_try = 2131952809;
    public static int abc_wallpaper = 2131952813;
    public static int abc_wallpaper_setting = 2131952814;
    public static int abc_your_mail_is_wrong = 2131952838;
    /**
     * The last two fields drop the abc_ prefix but continue the same ascending sequence, ending at
     * app_name with 2131952881.
     */
    public static int action_settings = 2131952873;
    public static int app_name = 2131952881;
}
