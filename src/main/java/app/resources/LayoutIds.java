/*
 * Holds three layout resource identifiers as mutable public static ints, all beginning 0x7F0A in
 * hex.
 */
package app.resources;

public abstract class LayoutIds {
    public static int abc_alert_dialog_title_material = 2131361794;
    public static int abc_screen_content_include = 2131361836;
    public static int abc_screen_simple_overlay_action_mode = 2131361848;
}
