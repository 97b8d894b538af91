/*
 * Holds integer identifiers for view and menu IDs as public static int fields on an abstract class
 * used only for static access. Values rise in declaration order and all begin 0x7F09 in hex, from
 * 0x7F09008D to 0x7F09025A. Each is therefore distinct within the class and from the other ID
 * classes here. Being non-final, the fields are read at run time, and any code may reassign them,
 * so a changed value is visible to every reader afterwards.
 */
package app.resources;

public abstract class IdIds {
    /**
     * Declaration order follows value, not name: decor_content at 2131296397 comes before
     * decor_background at 2131296408.
     */
    public static int abc_action_bar_decor_content = 2131296397;
    public static int abc_action_bar_decor_background = 2131296408;
    public static int abc_action_bar_decor_container = 2131296410;
    public static int abc_action_bar_decor_content_frame = 2131296421;
    public static int abc_action_bar_get_content = 2131296424;
    public static int abc_action_bar_decor_custom_view = 2131296429;
    public static int abc_action_bar_title = 2131296447;
    public static int abc_action_mode_bar = 2131296449;
    public static int abc_action_mode_getContent = 2131296450;
    public static int abc_ad_context_menu = 2131296516;
    public static int abc_ad_menu_item = 2131296551;
    public static int abc_awardsList = 2131296585;
    public static int abc_awards_adapter = 2131296586;
    public static int abc_awards_email_btn = 2131296587;
    public static int abc_awards_file_submit_menu = 2131296590;
    public static int abc_awards_menu = 2131296592;
    public static int abc_awards_nsfw_setting_menu = 2131296593;
    public static int abc_awards_sort_menu_edit = 2131296595;
    public static int abc_awards_sort_menu_image = 2131296602;
    public static int abc_captcha = 2131296608;
    public static int abc_captcha_add_capcha = 2131296610;
    public static int abc_captcha_add_image = 2131296611;
    public static int abc_captcha_menu_item = 2131296612;
    public static int abc_captcha_refresh_captcha = 2131296613;
    public static int abc_captcha_root_frame = 2131296615;
    public static int abc_captcha_root_linear_layout = 2131296616;
    public static int abc_chan_list = 2131296617;
    public static int abc_chan_settings_menu_item = 2131296618;
    public static int abc_chans_parent = 2131296619;
    public static int abc_child_chan_parent = 2131296622;
    public static int abc_context_menu_divider = 2131296629;
    public static int abc_emailSettings = 2131296631;
    public static int abc_emailSettingsButton = 2131296635;
    /**
     * Here too value order wins over name order: floating_slider_menu_item is 2131296638, one
     * below favourites at 2131296639.
     */
    public static int abc_floating_slider_menu_item = 2131296638;
    public static int abc_favourites = 2131296639;
    public static int abc_favourites_adapter = 2131296640;
    public static int abc_favourites_title_menu_item = 2131296641;
    public static int abc_give_folder = 2131296642;
    public static int abc_give_name = 2131296643;
    public static int abc_global_setting_menu_item = 2131296644;
    public static int abc_global_settings = 2131296645;
    public static int abc_hasSpoilerSetting = 2131296647;
    /**
     * Values jump from hasSpoilerSetting at 2131296647 to 2131296753 here, 106 higher, so IDs must
     * be looked up by name and never by offset from a neighbour.
     */
    public static int abc_image_download_menu_item = 2131296753;
    public static int abc_layout_details_listView = 2131296764;
    public static int abc_layout_details_listViewError = 2131296765;
    public static int abc_login = 2131296818;
    public static int abc_loginEmail = 2131296819;
    public static int abc_loginGoogle = 2131296821;
    public static int abc_loginLinearLayout = 2131296822;
    public static int abc_loginSpace = 2131296823;
    public static int abc_loginViewFlipper = 2131296824;
    public static int abc_main_menu_item = 2131296825;
    public static int abc_main_player_view = 2131296826;
    public static int abc_password_add_capcha = 2131296836;
    public static int abc_password_menu = 2131296850;
    /**
     * This is the highest value in the class, 2131296858, which closes the 0x7F09 range used here.
     */
    public static int abc_postList = 2131296858;
}
