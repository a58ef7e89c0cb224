/*
 * Holds named int constants in a final class that has only static fields. Most fields get their
 * value inline, which makes them compile-time constants that the compiler copies into any code
 * reading them. The rest are blank finals that get their value in the static block when the class
 * is initialized, so reads of those go through this class at run time. Both kinds draw from one
 * run of numbers, so a value is only meaningful as the field it belongs to.
 */
package ui.resources;

/**
 * Declared final so it cannot be subclassed; with no instance fields, an instance would carry no
 * state, and every use goes through the static fields.
 */
public final class Attr {
  /**
   * An inline constant like this one can serve as a switch case label. Reading it does not trigger
   * initialization of this class. Because the number is copied into callers at compile time,
   * changing it here does not reach classes that were compiled earlier until they are recompiled.
   */
  public static final int actionBarDivider = 2130968579;
  public static final int actionBarItemBackground = 2130968580;
  /**
   * A blank final: it has no initializer, and its value comes from the static block. It is
   * therefore not a constant expression, so it cannot be used as a case label. The first read of
   * it initializes this class.
   */
  public static final int actionBarPopupTheme;
  /**
   * Blank and inline fields share one sequence. This field gets 2130968582 in the static block,
   * which sits between 2130968581 for actionBarPopupTheme and 2130968583 given inline to
   * actionBarSplitStyle. Moving a value between the two forms therefore changes only how callers
   * read it, not the number.
   */
  public static final int actionBarSize;
  public static final int actionBarSplitStyle = 2130968583;
  public static final int actionBarStyle;
  public static final int actionBarTabBarStyle = 2130968585;
  public static final int actionBarTabStyle;
  public static final int actionBarTabTextStyle;
  public static final int actionBarTheme;
  public static final int actionBarWidgetTheme;
  /**
   * Inline again. Between blank fields the two forms alternate freely, so the form of a
   * declaration says nothing about its value or position.
   */
  public static final int actionButtonStyle = 2130968590;
  public static final int actionDropDownStyle;
  public static final int actionLayout = 2130968592;
  public static final int actionMenuTextAppearance = 2130968593;
  public static final int actionMenuTextColor = 2130968594;
  public static final int actionModeBackground = 2130968595;
  public static final int actionModeCloseButtonStyle = 2130968596;
  public static final int actionModeCloseDrawable = 2130968597;
  public static final int actionModeCopyDrawable = 2130968598;
  public static final int actionModeCutDrawable = 2130968599;
  public static final int actionModeFindDrawable = 2130968600;
  public static final int actionModePasteDrawable = 2130968601;
  public static final int actionModePopupWindowStyle;
  public static final int actionModeSelectAllDrawable = 2130968603;
  public static final int actionModeShareDrawable = 2130968604;
  public static final int actionModeSplitBackground = 2130968605;
  public static final int actionModeStyle;
  public static final int actionModeWebSearchDrawable = 2130968607;
  public static final int actionOverflowButtonStyle;
  public static final int actionOverflowMenuStyle;
  public static final int actionProviderClass = 2130968610;
  /**
   * The numbers are not consecutive: actionProviderClass has 2130968610 and this field has
   * 2130968612. No field's value can be derived from its neighbour by adding one, and each must be
   * taken as written.
   */
  public static final int actionViewClass = 2130968612;
  public static final int activityChooserViewStyle = 2130968613;
  public static final int alertDialogButtonGroupStyle = 2130968617;
  public static final int alertDialogCenterButtons;
  public static final int alertDialogStyle;
  public static final int alertDialogTheme;
  public static final int allowStacking = 2130968624;
  public static final int alpha = 2130968625;
  public static final int alphabeticModifiers = 2130968626;
  public static final int arrowHeadLength = 2130968632;
  public static final int arrowShaftLength = 2130968633;
  public static final int autoCompleteTextViewStyle;
  /**
   * These five autoSize fields hold 2130968636 through 2130968640 with no gaps, whereas other
   * stretches skip values. Runs of neighbouring numbers therefore do not mark a separate group in
   * the code.
   */
  public static final int autoSizeMaxTextSize = 2130968636;
  public static final int autoSizeMinTextSize = 2130968637;
  public static final int autoSizePresetSizes = 2130968638;
  public static final int autoSizeStepGranularity = 2130968639;
  public static final int autoSizeTextType = 2130968640;
  public static final int background = 2130968641;
  public static final int backgroundSplit = 2130968642;
  public static final int backgroundStacked = 2130968643;
  public static final int backgroundTint = 2130968644;
  public static final int backgroundTintMode = 2130968645;
  public static final int barLength = 2130968646;
  public static final int borderlessButtonStyle = 2130968656;
  public static final int buttonBarButtonStyle = 2130968671;
  public static final int buttonBarNegativeButtonStyle = 2130968672;
  public static final int buttonBarNeutralButtonStyle = 2130968673;
  public static final int buttonBarPositiveButtonStyle = 2130968674;
  public static final int buttonBarStyle = 2130968675;
  public static final int buttonCompat = 2130968676;
  public static final int buttonGravity = 2130968677;
  public static final int buttonIconDimen = 2130968678;
  public static final int buttonPanelSideLayout = 2130968679;
  /**
   * For example, switch (id) { case Attr.buttonStyleSmall: ... } compiles, but case
   * Attr.buttonStyle does not, because this field is assigned in the static block and is not a
   * constant expression.
   */
  public static final int buttonStyle;
  public static final int buttonStyleSmall = 2130968682;
  public static final int buttonTint = 2130968683;
  public static final int buttonTintMode = 2130968684;
  public static final int checkboxStyle;
  public static final int checkedTextViewStyle = 2130968742;
  public static final int closeIcon = 2130968770;
  public static final int closeItemLayout = 2130968777;
  public static final int collapseContentDescription = 2130968778;
  public static final int collapseIcon = 2130968779;
  public static final int color = 2130968782;
  /**
   * In this color run, blank and inline fields interleave. colorAccent is 2130968783 from the
   * static block, colorBackgroundFloating is 2130968784 inline, and colorButtonNormal is
   * 2130968785 from the block.
   */
  public static final int colorAccent;
  public static final int colorBackgroundFloating = 2130968784;
  public static final int colorButtonNormal;
  public static final int colorControlActivated;
  public static final int colorControlHighlight;
  public static final int colorControlNormal;
  public static final int colorError = 2130968789;
  public static final int colorPrimary;
  public static final int colorPrimaryDark = 2130968802;
  public static final int colorSwitchThumbNormal;
  public static final int commitIcon = 2130968821;
  public static final int contentDescription = 2130968828;
  public static final int contentInsetEnd = 2130968829;
  public static final int contentInsetEndWithActions = 2130968830;
  public static final int contentInsetLeft = 2130968831;
  public static final int contentInsetRight = 2130968832;
  public static final int contentInsetStart = 2130968833;
  public static final int contentInsetStartWithNavigation = 2130968834;
  public static final int controlBackground = 2130968842;
  public static final int coordinatorLayoutStyle = 2130968843;
  public static final int customNavigationLayout = 2130968900;
  public static final int defaultQueryHint = 2130968902;
  public static final int dialogCornerRadius = 2130968906;
  public static final int dialogPreferredPadding = 2130968907;
  public static final int dialogTheme;
  public static final int displayOptions = 2130968909;
  public static final int divider = 2130968910;
  public static final int dividerHorizontal = 2130968911;
  public static final int dividerPadding = 2130968912;
  public static final int dividerVertical = 2130968913;
  public static final int drawableBottomCompat = 2130968917;
  public static final int drawableEndCompat = 2130968918;
  public static final int drawableLeftCompat = 2130968919;
  public static final int drawableRightCompat = 2130968920;
  public static final int drawableSize = 2130968921;
  public static final int drawableStartCompat = 2130968922;
  public static final int drawableTint = 2130968923;
  public static final int drawableTintMode = 2130968924;
  public static final int drawableTopCompat = 2130968925;
  public static final int drawerArrowStyle;
  public static final int dropDownListViewStyle;
  public static final int dropdownListPreferredItemHeight = 2130968928;
  public static final int editTextBackground = 2130968930;
  public static final int editTextColor = 2130968931;
  public static final int editTextStyle;
  public static final int elevation = 2130968933;
  public static final int expandActivityOverflowButtonDrawable = 2130968939;
  public static final int firstBaselineToTopHeight = 2130968964;
  public static final int font = 2130968966;
  public static final int fontFamily = 2130968967;
  public static final int fontProviderAuthority = 2130968968;
  public static final int fontProviderCerts = 2130968969;
  public static final int fontProviderFetchStrategy = 2130968970;
  public static final int fontProviderFetchTimeout = 2130968971;
  public static final int fontProviderPackage = 2130968972;
  public static final int fontProviderQuery = 2130968973;
  public static final int fontStyle = 2130968974;
  public static final int fontVariationSettings = 2130968975;
  public static final int fontWeight = 2130968976;
  public static final int gapBetweenBars = 2130968979;
  public static final int goIcon = 2130968980;
  /**
   * Every value here, up to 2130969395 on the last field, stays below Integer.MAX_VALUE of
   * 2147483647. The literals therefore fit int with no suffix and no overflow.
   */
  public static final int height = 2130968982;
  public static final int hideOnContentScroll = 2130968987;
  public static final int homeAsUpIndicator;
  public static final int homeLayout = 2130968993;
  public static final int icon = 2130968995;
  public static final int iconTint = 2130969001;
  public static final int iconTintMode = 2130969002;
  public static final int iconifiedByDefault = 2130969003;
  public static final int imageButtonStyle;
  public static final int indeterminateProgressStyle = 2130969007;
  public static final int initialActivityCount = 2130969008;
  public static final int isLightTheme = 2130969011;
  public static final int itemPadding = 2130969019;
  public static final int keylines = 2130969026;
  public static final int lastBaselineToBottomHeight = 2130969028;
  public static final int layout = 2130969029;
  public static final int layout_anchor = 2130969032;
  public static final int layout_anchorGravity = 2130969033;
  public static final int layout_behavior = 2130969034;
  /**
   * The gap here is wide, from 2130969034 on layout_behavior to 2130969078, so the jump between
   * two neighbouring names can range from one to dozens.
   */
  public static final int layout_dodgeInsetEdges = 2130969078;
  public static final int layout_insetEdge = 2130969087;
  public static final int layout_keyline = 2130969088;
  public static final int lineHeight = 2130969094;
  public static final int listChoiceBackgroundIndicator = 2130969097;
  public static final int listChoiceIndicatorMultipleAnimated = 2130969098;
  public static final int listChoiceIndicatorSingleAnimated = 2130969099;
  public static final int listDividerAlertDialog = 2130969100;
  public static final int listItemLayout = 2130969101;
  public static final int listLayout = 2130969102;
  public static final int listMenuViewStyle;
  public static final int listPopupWindowStyle;
  public static final int listPreferredItemHeight = 2130969105;
  public static final int listPreferredItemHeightLarge = 2130969106;
  public static final int listPreferredItemHeightSmall = 2130969107;
  public static final int listPreferredItemPaddingEnd = 2130969108;
  public static final int listPreferredItemPaddingLeft = 2130969109;
  public static final int listPreferredItemPaddingRight = 2130969110;
  public static final int listPreferredItemPaddingStart = 2130969111;
  public static final int logo = 2130969112;
  public static final int logoDescription = 2130969113;
  public static final int maxButtonHeight = 2130969119;
  public static final int measureWithLargestChild = 2130969152;
  public static final int menu = 2130969153;
  public static final int multiChoiceItemLayout = 2130969175;
  public static final int navigationContentDescription = 2130969176;
  public static final int navigationIcon = 2130969177;
  public static final int navigationMode = 2130969178;
  public static final int numericModifiers = 2130969180;
  public static final int overlapAnchor = 2130969183;
  public static final int paddingBottomNoButtons = 2130969184;
  public static final int paddingEnd = 2130969185;
  public static final int paddingStart = 2130969186;
  public static final int paddingTopNoTitle = 2130969187;
  public static final int panelBackground = 2130969188;
  public static final int panelMenuListTheme;
  public static final int panelMenuListWidth = 2130969190;
  public static final int popupMenuStyle = 2130969202;
  public static final int popupTheme = 2130969203;
  public static final int popupWindowStyle = 2130969204;
  public static final int preserveIconSpacing = 2130969205;
  public static final int progressBarPadding = 2130969208;
  public static final int progressBarStyle = 2130969209;
  public static final int queryBackground = 2130969210;
  public static final int queryHint = 2130969211;
  public static final int radioButtonStyle;
  public static final int ratingBarStyle;
  public static final int ratingBarStyleIndicator = 2130969214;
  public static final int ratingBarStyleSmall = 2130969215;
  public static final int searchHintIcon = 2130969227;
  public static final int searchIcon = 2130969228;
  public static final int searchViewStyle;
  public static final int seekBarStyle;
  public static final int selectableItemBackground = 2130969231;
  public static final int selectableItemBackgroundBorderless = 2130969232;
  public static final int showAsAction = 2130969238;
  public static final int showDividers = 2130969239;
  public static final int showText = 2130969242;
  public static final int showTitle = 2130969243;
  public static final int singleChoiceItemLayout = 2130969244;
  public static final int spinBars = 2130969251;
  public static final int spinnerDropDownItemStyle = 2130969252;
  public static final int spinnerStyle;
  public static final int splitTrack = 2130969254;
  public static final int srcCompat = 2130969255;
  public static final int state_above_anchor = 2130969258;
  public static final int statusBarBackground = 2130969263;
  public static final int subMenuArrow = 2130969267;
  public static final int submitBackground = 2130969268;
  public static final int subtitle = 2130969269;
  public static final int subtitleTextAppearance = 2130969270;
  public static final int subtitleTextColor = 2130969271;
  public static final int subtitleTextStyle = 2130969272;
  public static final int suggestionRowLayout = 2130969273;
  public static final int switchMinWidth = 2130969274;
  public static final int switchPadding = 2130969275;
  public static final int switchStyle;
  public static final int switchTextAppearance = 2130969277;
  public static final int textAllCaps = 2130969307;
  public static final int textAppearanceLargePopupMenu = 2130969318;
  public static final int textAppearanceListItem = 2130969319;
  public static final int textAppearanceListItemSecondary = 2130969320;
  public static final int textAppearanceListItemSmall = 2130969321;
  public static final int textAppearancePopupMenuHeader = 2130969323;
  public static final int textAppearanceSearchResultSubtitle = 2130969324;
  public static final int textAppearanceSearchResultTitle = 2130969325;
  public static final int textAppearanceSmallPopupMenu = 2130969326;
  public static final int textColorAlertDialogListItem = 2130969330;
  /**
   * Blank final whose value, 2130969331, is given near the end of the static block. It falls
   * between 2130969330 for textColorAlertDialogListItem and 2130969334 for textLocale.
   */
  public static final int textColorSearchUrl;
  public static final int textLocale = 2130969334;
  public static final int theme = 2130969341;
  public static final int thickness = 2130969342;
  public static final int thumbTextPadding = 2130969343;
  public static final int thumbTint = 2130969344;
  public static final int thumbTintMode = 2130969345;
  public static final int tickMark = 2130969346;
  public static final int tickMarkTint = 2130969347;
  public static final int tickMarkTintMode = 2130969348;
  public static final int tint = 2130969349;
  public static final int tintMode = 2130969350;
  public static final int title = 2130969351;
  public static final int titleMargin = 2130969353;
  public static final int titleMarginBottom = 2130969354;
  public static final int titleMarginEnd = 2130969355;
  public static final int titleMarginStart = 2130969356;
  public static final int titleMarginTop = 2130969357;
  public static final int titleMargins = 2130969358;
  public static final int titleTextAppearance = 2130969359;
  public static final int titleTextColor = 2130969360;
  public static final int titleTextStyle = 2130969361;
  public static final int toolbarNavigationButtonStyle;
  public static final int toolbarStyle;
  public static final int tooltipForegroundColor = 2130969365;
  public static final int tooltipFrameBackground = 2130969366;
  public static final int tooltipText = 2130969367;
  public static final int track = 2130969370;
  public static final int trackTint = 2130969371;
  public static final int trackTintMode = 2130969372;
  public static final int ttcIndex = 2130969375;
  public static final int viewInflaterClass = 2130969379;
  public static final int voiceIcon = 2130969380;
  public static final int windowActionBar = 2130969386;
  public static final int windowActionBarOverlay = 2130969387;
  public static final int windowActionModeOverlay = 2130969388;
  public static final int windowFixedHeightMajor = 2130969389;
  public static final int windowFixedHeightMinor = 2130969390;
  public static final int windowFixedWidthMajor = 2130969391;
  public static final int windowFixedWidthMinor = 2130969392;
  public static final int windowMinWidthMajor = 2130969393;
  public static final int windowMinWidthMinor = 2130969394;
  /**
   * Last inline field; the static block below it sets only the blank finals, so the inline fields
   * are already fixed before that block runs.
   */
  public static final int windowNoTitle = 2130969395;

  static {
    // Runs once during class initialization, top to bottom. Java's definite-assignment rules
    // require each blank final declared above to be assigned exactly once here. Leaving one out,
    // assigning one twice, or also giving it an initializer in its declaration stops the class
    // from compiling.
    actionBarPopupTheme = 2130968581;
    actionBarSize = 2130968582;
    actionBarStyle = 2130968584;
    actionBarTabStyle = 2130968586;
    actionBarTabTextStyle = 2130968587;
    actionBarTheme = 2130968588;
    actionBarWidgetTheme = 2130968589;
    actionDropDownStyle = 2130968591;
    actionModePopupWindowStyle = 2130968602;
    actionModeStyle = 2130968606;
    actionOverflowButtonStyle = 2130968608;
    actionOverflowMenuStyle = 2130968609;
    alertDialogCenterButtons = 2130968618;
    alertDialogStyle = 2130968619;
    alertDialogTheme = 2130968620;
    autoCompleteTextViewStyle = 2130968635;
    // This gives buttonStyle the value 2130968681. The class only compiles because there is
    // exactly one such line per blank field.
    buttonStyle = 2130968681;
    checkboxStyle = 2130968737;
    colorAccent = 2130968783;
    colorButtonNormal = 2130968785;
    colorControlActivated = 2130968786;
    colorControlHighlight = 2130968787;
    colorControlNormal = 2130968788;
    // colorPrimary gets 2130968801, next to 2130968802 given inline to colorPrimaryDark. This is
    // another case where adjacent numbers cross the two declaration forms.
    colorPrimary = 2130968801;
    colorSwitchThumbNormal = 2130968808;
    dialogTheme = 2130968908;
    drawerArrowStyle = 2130968926;
    dropDownListViewStyle = 2130968927;
    editTextStyle = 2130968932;
    homeAsUpIndicator = 2130968992;
    imageButtonStyle = 2130969006;
    listMenuViewStyle = 2130969103;
    listPopupWindowStyle = 2130969104;
    panelMenuListTheme = 2130969189;
    radioButtonStyle = 2130969212;
    ratingBarStyle = 2130969213;
    searchViewStyle = 2130969229;
    seekBarStyle = 2130969230;
    spinnerStyle = 2130969253;
    switchStyle = 2130969276;
    textColorSearchUrl = 2130969331;
    toolbarNavigationButtonStyle = 2130969363;
    // Last assignment in the block. Once the block finishes, the class is initialized, and every
    // blank final keeps the value it was given here.
    toolbarStyle = 2130969364;
  }
}
