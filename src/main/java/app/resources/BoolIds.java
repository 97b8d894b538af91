/*
 * Holds integer identifiers for boolean resources as mutable public static ints; all six values
 * share the hex prefix 0x7F06 and rise in declaration order.
 */
package app.resources;

public abstract class BoolIds {
    public static int abc_action_bar_embed_tabs = 2131099742;
    public static int abc_config_actionMenuItemAllCaps = 2131100536;
    public static int abc_config_closeDialogWhenTouchOutside = 2131100561;
    public static int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131100588;
    public static int mtrl_btn_textappearance_all_caps = 2131100589;
    public static int mtrl_btn_textappearance_spannable_expansion_enabled = 2131100592;
}
