/*
 * Holds integer identifiers for drawable resources as non-final public static ints on an abstract
 * class. Each of the ten values begins 0x7F08 in hex, and they rise in declaration order from
 * 2131230875 to 2131230969.
 */
package app.resources;

public abstract class DrawableIds {
    public static int abc_cab_background_internal_bg = 2131230875;
    public static int abc_ic_clear_mtrl_alpha = 2131230923;
    public static int abc_ic_menu_moreoverflow_mtrl_alpha = 2131230925;
    public static int abc_ic_search_api_mtrl_alpha = 2131230933;
    public static int abc_ic_voice_search_api_mtrl_alpha = 2131230934;
    public static int abc_item_background_holo_dark = 2131230935;
    public static int abc_menu_article_background = 2131230944;
    public static int abc_popup_background_mtrl_mult = 2131230947;
    public static int abc_text_cursor_material = 2131230953;
    public static int abc_vector_test = 2131230969;
}
