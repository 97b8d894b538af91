/*
 * Holds integer identifiers for style resources as non-final public static ints on an abstract
 * class used only for static reads. Each can be reassigned at run time and cannot be a switch
 * label. Values rise in declaration order and all begin 0x7F12 in hex, from 0x7F120022 to
 * 0x7F120161.
 */
package app.resources;

public abstract class StyleIds {
    public static int Animation_AppCompat_DropDownUp = 2131886114;
    public static int Animation_AppCompat_Tooltip = 2131886115;
    public static int Animation_Design_BottomSheetDialog = 2131886116;
    /**
     * A gap opens after the Animation entries: Animation_Design_BottomSheetDialog is 2131886116
     * and Widget_AppCompat_ActionButton is 2131886162.
     */
    public static int Widget_AppCompat_ActionButton = 2131886162;
    public static int Widget_AppCompat_ActionButton_CloseMode = 2131886163;
    public static int Widget_AppCompat_ActionButton_Overflow = 2131886164;
    public static int Widget_AppCompat_ActionMode = 2131886165;
    public static int Widget_AppCompat_ActivityChooserView = 2131886195;
    public static int Widget_AppCompat_AutoCompleteTextView = 2131886199;
    public static int Widget_AppCompat_Base_ActionButton = 2131886228;
    public static int Widget_AppCompat_Base_ActionMode = 2131886230;
    /**
     * Another jump, from Widget_AppCompat_Base_ActionMode at 2131886230 to 2131886343 here. The
     * six fields from Widget_AppCompat_Button through Widget_AppCompat_EditText then run
     * consecutively from 2131886354 to 2131886359.
     */
    public static int Widget_AppCompat_Base_ProgressBar_Horizontal = 2131886343;
    public static int Widget_AppCompat_Button = 2131886354;
    public static int Widget_AppCompat_Button_Base = 2131886355;
    public static int Widget_AppCompat_Button_Colored = 2131886356;
    public static int Widget_AppCompat_ButtonCatSoundsStoker = 2131886357;
    public static int Widget_AppCompat_CompoundButton_Switch = 2131886358;
    public static int Widget_AppCompat_EditText = 2131886359;
    public static int Widget_AppCompat_ProgressBar = 2131886370;
    public static int Widget_AppCompat_ProgressBar_Horizontal = 2131886371;
    public static int Widget_AppCompat_SearchView = 2131886376;
    public static int Widget_AppCompat_SearchView_ActionBar = 2131886377;
    public static int Widget_AppCompat_Toolbar = 2131886385;
    public static int Widget_AppCompat_Toolbar_Subtitle = 2131886392;
    public static int Widget_AppCompat_Toolbar_Title = 2131886393;
    public static int Widget_Design_BottomSheet_Modal = 2131886394;
    public static int Widget_Design_NavigationView = 2131886395;
    public static int Widget_Design_TextInputLayout = 2131886396;
    public static int Widget_Material_BottomNavigationView_Colored = 2131886397;
    public static int Widget_Material_BottomNavigationView_PrimaryMaterial = 2131886398;
    public static int Widget_MaterialComponents_BottomNavigationView_Colored = 2131886413;
    /**
     * This is the highest value, 2131886433; the fields just before it, from Toolbar_Title through
     * the two Widget_Material entries, run consecutively from 2131886393 to 2131886398.
     */
    public static int Widget_Support_CoordinatorLayout = 2131886433;
}
