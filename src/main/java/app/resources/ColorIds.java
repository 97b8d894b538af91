/*
 * Holds integer identifiers for color resources as public static int fields on an abstract class
 * that is never instantiated. Being non-final, each is read at run time rather than inlined, and
 * any code can reassign it. In hex every value starts 0x7F0C, from 0x7F0C0023 for the first field
 * to 0x7F0C0062 for the last.
 */
package app.resources;

public abstract class ColorIds {
    public static int abc_btn_colored_text_material = 2131492899;
    /**
     * Its value is exactly one above the preceding field's, 2131492899 plus 1, but the next field
     * jumps to 2131492911, so neighbouring names do not imply neighbouring values.
     */
    public static int abc_btn_colored_text_material_cat_sounds_stoker = 2131492900;
    public static int abc_color_highlight_material = 2131492911;
    public static int abc_decor_view_status_guard = 2131492912;
    public static int abc_decor_view_status_guard_light = 2131492913;
    public static int abc_hint_foreground_material_dark = 2131492923;
    public static int abc_hint_foreground_material_light = 2131492924;
    public static int abc_primary_text_disable_only_material_dark = 2131492931;
    public static int abc_primary_text_disable_only_material_light = 2131492932;
    public static int abc_primary_text_material_dark = 2131492933;
    public static int abc_search_url_text = 2131492935;
    public static int abc_search_url_text_normal = 2131492936;
    public static int abc_search_url_text_pressed = 2131492937;
    public static int abc_search_url_text_selected = 2131492946;
    public static int abc_secondary_text_material_dark = 2131492947;
    public static int abc_secondary_text_material_light = 2131492948;
    public static int abc_tint_btn_checkable = 2131492950;
    public static int abc_tint_switch_track = 2131492952;
    public static int accent_material_dark = 2131492955;
    public static int accent_material_light = 2131492956;
    public static int bright_foreground_disabled_material_dark = 2131492961;
    public static int bright_foreground_disabled_material_light = 2131492962;
}
