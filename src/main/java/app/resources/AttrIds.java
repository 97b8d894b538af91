/*
 * Holds a table of named integer identifiers for attributes, as public static int fields on an
 * abstract class that callers read as AttrIds.name without creating an instance. The fields are
 * not final, so they are not compile-time constants. The compiler reads them at run time instead
 * of inlining them, and none can serve as a switch case label. Any code can reassign one, and
 * every later reader then sees the new value. Values rise in declaration order and, written in
 * hex, all share the high sixteen bits 0x7F04, so no two fields here collide. None collides with
 * the other ID classes either, whose high bits differ.
 */
package app.resources;

/**
 * Declared abstract and holding only static fields, so it cannot be created with new; reading a
 * field needs no instance.
 */
public abstract class AttrIds {
    /**
     * The hex suffix in the name matches the value: 2130968638 is 0x7F04003E, and likewise
     * attr_7f040129 below is 2130968873, which is 0x7F040129.
     */
    public static int attr_7f04003e = 2130968638;
    public static int attr_7f040066 = 2130968678;
    public static int attr_7f04008b = 2130968715;
    public static int attr_7f04008c = 2130968716;
    public static int attr_7f04008d = 2130968717;
    public static int attr_7f04008e = 2130968718;
    public static int attr_7f0400e4 = 2130968804;
    public static int attr_7f040107 = 2130968839;
    public static int attr_7f040108 = 2130968840;
    public static int attr_7f040109 = 2130968841;
    public static int attr_7f04010a = 2130968842;
    public static int attr_7f040117 = 2130968855;
    public static int attr_7f040118 = 2130968856;
    public static int attr_7f04011c = 2130968860;
    public static int attr_7f04011d = 2130968861;
    public static int attr_7f04011e = 2130968862;
    public static int attr_7f04011f = 2130968863;
    public static int attr_7f040120 = 2130968864;
    public static int attr_7f040121 = 2130968865;
    public static int attr_7f040123 = 2130968867;
    public static int attr_7f040124 = 2130968868;
    public static int attr_7f040125 = 2130968869;
    public static int attr_7f040126 = 2130968870;
    public static int attr_7f040127 = 2130968871;
    public static int attr_7f040128 = 2130968872;
    public static int attr_7f040129 = 2130968873;
    /**
     * From here the names are descriptive rather than hex-based, but the numbering carries on from
     * the last hex-named field: font is 2130968874, one past attr_7f040129.
     */
    public static int font = 2130968874;
    public static int fontProviderAuthority = 2130968875;
    public static int fontProviderCerts = 2130968876;
    public static int fontProviderFetchStrategy = 2130968877;
    public static int fontProviderFetchTimeout = 2130968878;
    public static int fontProviderPackage = 2130968879;
    public static int fontProviderQuery = 2130968881;
    public static int fontProviderSystemFontFamily = 2130968883;
    public static int fontStyle = 2130968884;
    public static int fontVariationSettings = 2130968885;
    public static int fontWeight = 2130968887;
    public static int foregroundInsidePadding = 2130968889;
    public static int gapBetweenBars = 2130968890;
    public static int goIcon = 2130968891;
    public static int headerLayout = 2130968892;
    public static int height = 2130968894;
    public static int hideOnContentScroll = 2130968895;
    public static int hintAnimationEnabled = 2130968896;
    public static int hintEnabled = 2130968897;
    public static int hintTextAppearance = 2130968898;
    public static int homeAsUpIndicator = 2130968899;
    public static int homeLayout = 2130968900;
    public static int icon = 2130968901;
    public static int iconTilePadding = 2130968902;
    public static int iconifiedByDefault = 2130968903;
    public static int imageButtonStyle = 2130968905;
    public static int indeterminateProgressStyle = 2130968906;
    public static int initialActivityCount = 2130968907;
    public static int isLightTheme = 2130968908;
    /**
     * Values are not contiguous, so no ID should be derived from another by adding an offset:
     * isLightTheme is 2130968908, itemBackground jumps to 2130968962, 54 higher, and
     * itemTextAppearance then jumps to 2130969082.
     */
    public static int itemBackground = 2130968962;
    public static int itemTextAppearance = 2130969082;
    public static int keylines = 2130969083;
    public static int lastBaselineToBottomHeight = 2130969084;
    public static int layout_anchor = 2130969089;
    public static int layout_anchorGravity = 2130969296;
    public static int layout_behavior = 2130969297;
    public static int layout_dodgeInsetEdges = 2130969313;
    public static int layout_insetEdge = 2130969457;
    public static int layout_keyline = 2130969458;
    public static int layout_scrollFlags = 2130969472;
    public static int layout_scrollInterpolator = 2130969480;
    public static int lineHeight = 2130969483;
    public static int listChoiceBackgroundIndicator = 2130969493;
    public static int listMenuViewStyle = 2130969500;
    public static int listPopupWindowStyle = 2130969523;
    public static int listPreferredItemHeightSmall = 2130969537;
    public static int logo = 2130969541;
    public static int maxButtonHeight = 2130969543;
    public static int menu = 2130969545;
    public static int navigationContentDescription = 2130969546;
    public static int navigationIcon = 2130969547;
    public static int numericModifiers = 2130969552;
    public static int overflowIcon = 2130969553;
    public static int popupMenuStyle = 2130969555;
    public static int popupTheme = 2130969556;
    public static int popupWindowStyle = 2130969559;
    public static int queryBackground = 2130969575;
    public static int queryHint = 2130969592;
    public static int searchHintIcon = 2130969719;
    public static int searchIcon = 2130969730;
    public static int shapeAppearance = 2130969765;
    public static int shapeAppearanceOverlay = 2130969800;
    public static int showAsAction = 2130969801;
    public static int showDividers = 2130969803;
    public static int showText = 2130969804;
    public static int splitTrack = 2130969805;
    public static int submitBackground = 2130969806;
    public static int subtitle = 2130969908;
    public static int subtitleTextAppearance = 2130969942;
    /**
     * This is the highest value in the class, 2130970073, or 0x7F0405D9 in hex, so any range check
     * over these attributes has to reach this far.
     */
    public static int theme = 2130970073;
}
