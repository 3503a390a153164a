/*
 * Keeps a theme as a map from each top-level key to its JSON object and turns style entries into
 * typed values for view code. loadTheme fills the map. The getElement, getElementAttrs,
 * getElementFromJSONBlock and getIconElement methods find an object by key, selector or path and
 * pass it to _loadAttributes or _loadIconAttributes. _loadAttributes builds a map of integer
 * values: parsed ARGB colors, pixel sizes scaled by device density, decimal numbers times 100, and
 * coded alignment, shadow and font settings. _loadIconAttributes builds a map of strings instead.
 * Lookups return null when an element is missing or a value cannot be parsed, so callers must be
 * ready to use their own defaults.
 */
package com.obberex.mhc.data;

import android.graphics.Color;

import com.obberex.mhc.helpers.FontManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme {
	private static final String TAG = "Theme";
    // TOP LEVEL BLOCK ITEM OBJECT NAMES (BELOW refer to subelements of these)
    public static String HEADER = "header";
    public static String HEADER_LINK = "headerLink";
    public static String HEADER_TITLE = "headerTitle";
    public static String SECTION_HEADER = "sectionHeader";
    public static String SEGMENTED_CONTROL = "segmentedControl";
    public static String PLE_SEGMENTED_CONTROL = "pageLayoutSegmentedControl";
    public static String NAVIGATION_MENU = "navigationMenu";
    public static String NOTIFICATION_BLOCK = "notificationBlock";
    public static String CONTENT_BLOCK = "contentBlock";
    public static String EMPHASIS_BLOCK = "emphasisBlock";
    public static String LIST_BLOCK = "listBlock";
    public static String LIST_DATE_BLOCK = "listDateBlock";
    public static String IMAGE = "image";
    public static String BANNER_BLOCK = "bannerBlock";
    public static String STORE_TILE_BLOCK = "storeTileBlock";
    public static String SELECTION_LIST_BLOCK = "selectionListBlock";
    public static String MULTILABEL_ITEM_BOCK = "multiLabelItemBlock";
    public static String CHALLENGE_MAP = "challengeMap";
    public static String TILE_BLOCK = "tileBlock";
    public static String DOTS_BLOCK = "dotsBlock";
    public static String LEADER_HEADER_BLOCK = "leaderHeaderBlock";
    public static String LEADERS_BLOCK = "leadersBlock";
    public static String SELECTION_ITEM_BLOCK = "selectionItemBlock";
    public static String SEARCH_INPUT_BLOCK = "searchInputBlock";
    public static String INPUT_BLOCK = "inputBlock";
    public static String COLLECTION_BLOCK = "collectionBlock";
    public static String REC_CONTENT_BLOCK = "recommendedContentBlock";
    public static String SCROLLAREA_BLOCK = "scrollAreaBlock";
    public static String BUTTON_GROUP = "buttonGroup";
    public static String PRIMARY_BUTTON = "primaryButton";
    public static String SECONDARY_BUTTON = "secondaryButton";
    public static String TOP_NAV_BAR = "topNavigationBar";
    public static String FOOTER_BAR = "footerBar";
    public static String ANIMATED_POINTS = "animatedPointsBlock";
    public static String CHART_TEXT = "chartText";
    public static String PROGRESS_BAR = "progressBar";
    public static String ALERT_TEXT = "alertText";
    public static String INCENTIVES_BLOCK = "incentivesBlock";
    public static String SUBJECT_BLOCK = "subjectBlock";
    public static String TILE_CENTERTEXT = "centerText";
    public static String TILE_BOTTOMTEXT = "bottomText";
    public static String LEADER_HEADER = "leaderHeader";
    public static String MILESTONE_BLOCK = "milestoneBlock";
    public static String CHEVRON_ICON = "chevronIcon";
    public static String CHECKMARK_ICON = "checkmarkIcon";
    public static String CHECKMARK_COMPLETE_ICON = "checkmarkCompleteIcon";
    public static String CHECKMARK_INCOMPLETE_ICON = "checkmarkIncompleteIcon";
    public static String INFO_ICON = "headerInfoIcon";
    public static String MENU_ICON = "menuIcon";
    public static String SEARCH_ICON = "searchIcon";
    public static String SEARCH_ALERT_ICON = "searchAlertIcon";
    public static String UNREAD_ICON = "unreadIcon";
    public static String SEARCH_FIELD = "searchField";
    public static String RACE_BANNER = "raceBanner";
    public static String TITLE_TEXT = "titleText";
    
    /**
     * Selectors for sub-objects nested inside the top-level blocks, used as later steps in a
     * getElementAttrs path or as the selector argument of getElement.
     */
    public static String TITLE = "title";
    public static String MILESTONE_HDR = "milestoneHeader";
    public static String NUMBER_EMPHASIS = "numberEmphasis";
    public static String MAP_BLOCK_COMPLETE = "mapBlockComplete";
    public static String MAP_BLOCK_INCOMPLETE = "mapBlockIncomplete";
    public static String MAP_COMPLETE = "complete";
    public static String MAP_INCOMPLETE = "incomplete";
    public static String MAP_TEXT_COMPLETE = "mapTextComplete";
    public static String MAP_TEXT_INCOMPLETE = "mapTextIncomplete";
    public static String SEARCH_FIELD_LABEL = "searchFieldLabel";
    public static String SEARCH_FIELD_HINT = "searchFieldHint";
    public static String SEARCH_FIELD_ALERT = "searchFieldAlert";
    public static String DISABLED_BUTTON = "disabled";
    public static String ALERT_ICON = "alertIcon";
    public static String NAVMENU_USERNAME = "username";
    public static String NAVMENU_CATEGORY = "navigationCategory";
    public static String NAVMENU_SELECTED = "selected";
    public static String NAVMENU_DESELECTED = "deselected";
    public static String LINK_INACTIVE = "linkInactive";
    public static String TOUCHED_BUTTON = "touchDown";
    public static String ARTICLE_DIVIDER = "articleDivider";
    public static String POINTS_BLOCK = "pointsBlock";
    public static String POINTS_CIRCLE_CHART = "pointsCircleChart";
    public static String CIRCLE_CHART = "circleChart";
    public static String DEDUCTIBLE_CHART = "deductibleChart";
    public static String REIMBURSEMENT_CIRCLE_CHART = "reimbursementCircleChart";
    public static String CHALLENGES_CIRCLE_CHART = "challengesCircleChart";
    public static String STATUS_CHART = "statusChart";
    public static String RISK_CHART = "riskChart";
    public static String INCENTIVE_CIRCLE_CHART = "incentiveCircleChart";
    public static String ACTIVITY_TRACKER_CHART = "activityTrackerChart";
    public static String BIOMETRIC_CHART = "biometricChart";
    public static String INPUT_FIELD_LABEL = "inputFieldLabel";
    public static String INPUT_FIELD_HINT = "inputFieldHint";
    public static String INPUT_FIELD_ALERT = "inputFieldAlert";
    public static String CHECKBOX_UNCHECKED = "checkboxUncheckedIcon";
    public static String CHECKBOX_CHECKED = "checkboxCheckedIcon";
    public static String INPUT_FIELD_TEXT = "inputFieldText";
    public static String INPUT_BOOLEAN_LABEL = "inputBooleanLabel";
    public static String RADIO_COMPLETE_ICON = "radioCompleteIcon";
    public static String RADIO_INCOMPLETE_ICON = "radioIncompleteIcon";
    public static String SUBJECTBLOCK_SUBJECT = "subject";
    public static String SUBJECTBLOCK_DATE = "date";
    public static String ANSWER_SELECTOR = "answerSelector";
    public static String ANS_SELECTED = "answerSelected";
    public static String ANS_DESELECTED = "answerDeselected";
    public static String MARGINS_WIDTH_BUTTON = "marginsWidthButton";
    public static String HEADING1 = "heading1";
    public static String HEADING2 = "heading2";
    public static String HEADING2_EMPHASIS = "heading2Emphasis";
    public static String HEADING3 = "heading3";
    public static String BODY = "body";
    public static String BODY_BOLD = "bodyBold";
    public static String BODY_EMPHASIS = "bodyEmphasis";
    public static String CAPTION = "caption";
    public static String ICON_TEXT = "icon";
    public static String FIGURES_VALUE = "figuresValue";
    public static String FIGURES_VALUE_SM = "figuresValueSmall";
    public static String FIGURES_LABEL = "figuresLabel";
    public static String FIGURES_LABEL_GOOD = "figuresLabelGood";
    public static String FIGURES_LABEL_HIGN = "figuresLabelHigh";
    public static String FIGURES_LABEL_BORDERLINE = "figuresLabelBorderline";
    public static String FIGURES_LABEL_UNKNOWN = "figuresLabelUnknown";
    public static String LINK = "link";
    public static String LINK_DIVIDER = "linkDivider";
    public static String POP_UP = "popUp";
    /**
     * Equal to HEADER, so it addresses the same key text; which object it reaches depends only on
     * the level where it is looked up. NAVMENU_SELECTED and SELECTED share a value in the same
     * way.
     */
    public static String POPUP_HEADER = "header";
    public static String BODY_TEXT = "bodyText";
    public static String SELECTED_ITEM_TEXT = "selectedItemText";
    public static String CONTENT_DIVIDER = "contentDivider";
    public static String DIVIDER = "divider";
    public static String POPUP_DIVIDER = "popupDivider";
    public static String SELECTED = "selected";
    public static String SELECTED_ITEM = "selectedItem";
    public static String SELECTED_MESSAGE = "selectedMessage";
    public static String QUESTIONNAIRE_HEADING1 = "questionnaireHeading1";
    public static String QUESTIONNAIRE_HEADING2 = "questionnaireHeading2";
    public static String QUESTIONNAIRE_BODY = "questionnaireBody";
    public static String QUESTIONNAIRE_BODYBOLD = "questionnaireBodyBold";
    public static String QUESTIONNAIRE_FIG_LABEL = "questionnaireFiguresLabel";
    public static String QUESTIONNAIRE_ANSWER = "questionnaireAnswer";
    public static String QUIZ_ANS_BG = "quizAnswerBackground";
    public static String ITEM_LINE1 = "itemLine1";
    public static String ITEM_LINE2 = "itemLine2";
    public static String ITEM_LINE3 = "itemLine3";
    public static String ITEM_LINE4 = "itemLine4";
    public static String ITEM_LINE5 = "itemLine5";

    /**
     * Keys from here on are mostly attribute names read by _loadAttributes and
     * _loadIconAttributes, not block selectors.
     */
    public static String STORE_TILE = "storeTile";
    public static String TILE = "tile";
    public static String INFO_PAGE = "infoPage";
    public static String CHART_SIZE = "chartSize";
    public static String ARC_THICKNESS = "arcThickness";
    public static String HIGHLIGHTED = "highlighted";
    public static String HIGHLIGHT_NUMBER = "highlightNumber";
    public static String SOURCE = "sourceText";
    public static String TITLE_TEXT_ALIGNMENT = "titleTextAlignment";
    public static String BODY_TEXT_ALIGNMENT = "bodyTextAlignment";
    public static String LINE1_TEXT = "line1Text";
    public static String LINE1_TEXT_ALIGNMENT = "line1TextAlignment";
    public static String TOPTEXT_X_OFFSET = "topTextXOffset";
    public static String TOPTEXT_Y_OFFSET = "topTextYOffset";
    public static String BOTTOMTEXT_X_OFFSET = "bottomTextXOffset";
    public static String BOTTOMTEXT_Y_OFFSET = "bottomTextYOffset";
    public static String CENTER_X_OFFSET = "centerXOffset";
    public static String CENTER_Y_OFFSET = "centerYOffset";
    public static String ALIGNMENT = "alignment";
    public static String SHADOW_COLOR = "shadowColor";
    public static String HINT_COLOR = "hintColor";
    public static String DIGIT_COUNT = "digitCount";
    public static String EXPLANATION = "explanationText";
    public static String SHADOW_TYPE = "shadowType";
    public static String SHADOW_ELEVATION = "shadowElevation";
    public static String CORRECT_ICON = "correctIcon";
    public static String INCORRECT_ICON = "incorrectIcon";
    public static String DESELECTED_ITEM_BG = "deselectedItemBackground";
    public static String SELECTED_ITEM_BG = "selectedItemBackground";
    public static String PLACEHOLDER_FONT_COLOR = "placeholderFontColor";

    public static String HELP_ICON = "infoIcon";
    public static String SELECTED_SEGMENT = "selectedSegment";
    public static String DESELECTED_SEGMENT = "deselectedSegment";
    public static String BACKGROUND = "background";
    public static String FIELD = "field";
    public static String BORDER_COLOR = "borderColor";
    public static String TOP_MARGIN = "topMargin";
    public static String BGCOLOR = "backgroundColor";
    public static String TOP_PADDING = "topPadding";
    public static String COMPLETE_COLOR = "completeColor";
    public static String BOTTOM_MARGIN = "bottomMargin";
    public static String INCOMPLETE_COLOR = "incompleteColor";
    public static String BOTTOM_PADDING = "bottomPadding";
    public static String GOOD_COLOR = "goodColor";
    public static String RIGHT_MARGIN = "rightMargin";
    public static String DANGER_COLOR = "dangerColor";
    public static String RIGHT_PADDING = "rightPadding";
    public static String WARNING_COLOR = "warningColor";
    public static String LEFT_MARGIN = "leftMargin";
    public static String SELECTED_DOT_COLOR = "selectedDotColor";
    public static String LEFT_PADDING = "leftPadding";
    public static String DESELECTED_DOT_COLOR = "deselectedDotColor";
    public static String BLOCK_COLOR = "blockColor";
    public static String DIVIDER_COLOR = "dividerColor";
    public static String INTERIOR_BORDER_COLOR = "interiorBorderColor";
    public static String EXTERIOR_BORDER_COLOR = "exteriorBorderColor";
    public static String FONT_FAMILY = "fontFamily";
    public static String ALERT_BORDER_COLOR = "alertBorderColor";
    public static String BG_IMAGE = "backgroundImage";
    public static String INTER_ITEM_HOR_PADDING = "interItemHorizontalPadding";
    public static String INTER_ITEM_VERT_PADDING = "interItemVerticalPadding";
    public static String OPACITY = "opacity";
    public static String SELECTED_DOT_OPACITY = "selectedDotOpacity";
    public static String DESELECTED_DOT_OPACITY = "deselectedDotOpacity";
    public static String FONT_COLOR = "fontColor";
    public static String CORNER_RADIUS = "cornerRadius";
    public static String FONT_SIZE = "fontSize";
    public static String FONT_WEIGHT = "fontWeight";
    public static String FONT_STYLE = "fontStyle";
    public static String COLOR = "color";
    public static String ICON_CHAR = "iconChar";
    /**
     * Codes that _loadAttributes stores for every alignment key: "left" gives 3, "right" gives 2,
     * and "center" or any other text gives 1.
     */
    public static int LEFT_ALIGNMENT = 3;
    public static int CENTER_ALIGNMENT = 1;
    public static int RIGHT_ALIGNMENT = 2;

    /**
     * Codes stored for font weight and style. The loaders here produce only NORMAL_VAL, BOLD_VAL
     * and ITALIC_VAL.
     */
    public static int NORMAL_VAL = 1;
    public static int BOLD_VAL = 2;
    public static int ITALIC_VAL = 3;
    public static int BOLDER_VAL = 4;
    public static int LIGHTER_VAL = 5;

    public static int FIELD_RADIUS = 5;

    float scale = 1;
    String fontColorDefault = "#4E4E4E";

    /**
     * Top-level theme objects keyed by their JSON name. Every lookup method reads this map,
     * loadTheme refills it, and setElements replaces it with the caller's own map instance.
     */
    private HashMap<String, JSONObject> elements = new HashMap<String, JSONObject>();

    // cache app color
    public int appColor;

    /**
     * Returns the cached field, which stays 0 unless something assigns it directly.
     */
    public int getAppColor() {
        return appColor;
    }

    public void setAppColor(String appColor) {
    }

    /**
     *   Get point value based on screen density
     */
    public int getPxValue(int value) {
        // Density comes from the MhcUser singleton on every call, so results follow whatever
        // density it reports at that moment.
        float density = MhcUser.getInstance().getDeviceDensity();
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values. For
        // example, 10 at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26. A value of 3
        // at density 1.5 gives 5.
        return (int) ( ( value * density) + 0.5f );
    }

    /**
     * Same rounding as the single-argument form, but with a density the caller supplies instead of
     * the device density.
     */
    public int getPxValue(float density, int value) {
        return (int) ( ( value * density) + 0.5f);
    }

    /**
     * Returns the stored JSON object itself, or null when the key was not loaded.
     */
    public JSONObject getRawElement(String element) {
        return elements.get(element);
    }

    /**
     * A missing key gives a null object, which _loadAttributes turns into null. A color or number
     * that fails to parse throws, and the catch also turns that into null.
     */
    public HashMap<String, Integer> getElement(String element) {
        JSONObject theme = elements.get(element);

        try {
            return _loadAttributes(theme);
        } catch (Exception e1) {
            return null;
        }
    }

    /***
     *  Attempts to locate style information based on an element selector.  If the element is not
     *  found, null is returned to allow calling module handle defaulted values; if the selector is
     *  absent, an empty map is returned.
     *  If found, theme values are mapped to pixel or relative display values
     */
    public HashMap<String, Integer> getElement(String element, String selector) {
        JSONObject theme = elements.get(element);

        if (theme == null)
            return null;
        
        // An absent selector leaves this empty map, which lets callers tell an element with no
        // such selector apart from a missing element (null).
        HashMap<String, Integer> values = new HashMap<String, Integer>();
        if (theme.has(selector)) {
            try {
                values = _loadAttributes(theme.getJSONObject(selector));
            } catch (Exception e1) {
                return null;
            }
        }

        return values;
    }


    /**
     * Walks a key path, where the first entry names a top-level element and each later entry names
     * a nested object. For example, {LIST_BLOCK, ITEM_LINE1} reads listBlock.itemLine1. Returns
     * null for an empty path, any missing step, or any parse failure.
     */
    public HashMap<String, Integer> getElementAttrs(String[] elements) {
        
        if (elements == null || elements.length == 0) {
        	return null;
        }

        // root element is required
        String rootElement = elements[0];
    	
        // The root is checked in the map before any traversal, because only top-level keys live
        // there.
        if (!this.elements.containsKey(rootElement)) {
        	return null;
        }
        
        HashMap<String, Integer> values = new HashMap<String, Integer>();

        JSONObject themeElements;

        try {
            themeElements = this.elements.get(rootElement);
            if (elements.length > 1) {

                // traverse to requested selector (if not found, calling module handles absence)
                for (int element = 1; element < elements.length; element++) {
                    // Each step must be a JSON object. A key that holds a plain value makes
                    // getJSONObject throw, which ends in the catch and returns null.
                    if ( themeElements.has(elements[element])) {
                        themeElements = themeElements.getJSONObject(elements[element]);
                        continue;
                    }

                    return null;
                }
            }

            // loads style values applicable to themeElements
            // - specifically - this will generate a hash containg resources identified but the theme.
            //   unlisted values represent resources that are unavailable in the theme.
            values = _loadAttributes(themeElements);
        } catch (Exception e1) {
            return null;
        }
        
        return values;
    }

    /**
     * Works like getElement(element, selector) but reads a block the caller already holds instead
     * of the stored map. A null block gives null and a missing selector gives an empty map.
     */
    public HashMap<String, Integer> getElementFromJSONBlock(JSONObject block, String selector) {
        if (block == null)
            return null;

        HashMap<String, Integer> values = new HashMap<String, Integer>();
        if (block.has(selector)) {
            try {
                values = _loadAttributes(block.getJSONObject(selector));
            } catch (Exception e1) {
                return null;
            }
        }

        return values;
    }

    /**
     * Returns a HashMap structure of icon attributes based on an element name in the theme.
     *
     * @param element - selector within the current theme
     * @return - hashmap, or null if the element cannot be read
     */
    public HashMap<String, String> getIconElement(String element) {
        // For a missing key the null object makes _loadIconAttributes throw on its first has call.
        // A non-hex icon character throws NumberFormatException. The catch turns both into null.
        JSONObject theme = elements.get(element);

        try {
            return _loadIconAttributes(theme);
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Only direct children of the given object are stored. Deeper levels stay inside their parent
     * objects and are reached through selectors or paths.
     */
    public void loadTheme(JSONObject theme) throws JSONException {

        // Clearing first means keys from an earlier theme do not survive a reload. If setElements
        // installed a shared map, that map is emptied too.
        elements.clear();

        String key;
        Iterator<?> i = theme.keys();
        JSONObject element;
        while( i.hasNext() ) {
            key = (String)i.next();
            
            // A top-level value that is not an object, such as a string or number, makes
            // getJSONObject throw, and that key is skipped.
            try {
                    element = theme.getJSONObject(key);
                    elements.put(key, element);              
            } catch (JSONException e) {
            	// key may not identify object... just ignore exception for now.
            }
        }
    }

    /**
     *  Generalized routine used to read integer attribute values
     *  @param attrs JSONobject to interrogate
     *  @param attrKey name of attribute
     */
    private int _getIntFromJSON(JSONObject attrs, String attrKey, int defaultVal) {
        // getInt accepts numbers and numeric strings. Decimals are truncated, so 12.9 gives 12. A
        // missing or non-numeric value keeps defaultVal.
        int val = defaultVal;
        
        try {
            val = attrs.getInt(attrKey);
        } catch (JSONException e) {
        }

        return val;        
    }

    /**
     * Generalized routine used to get String attribute defaulted when missing or "null"
     */
    private String _getStringFromJSON(JSONObject attrs, String attrKey, String defVal) {
        // A missing key keeps the default, and a non-string value is returned as its text form.
        String val = defVal;
        
        try {
            val = attrs.getString(attrKey);
        } catch (JSONException e) {
        }

        // A JSON null reads back as the text "null", so it is treated as missing and replaced by
        // the default.
        if (val.equals("null")) {
        	val = defVal;
        }

        return val;
    }

    private String _getColorFromJSON(JSONObject attrs, String key) {
        return _getColorFromJSON(attrs, key, null);
    }

    /**
     * A null default is replaced by a fixed fallback color string, so every color key ends up with
     * a parseable value even when the theme omits it.
     */
    private String _getColorFromJSON(JSONObject attrs, String key, String defaultVal) {

        String color;

        // The fallback string is used only when the caller passes no default of its own.
        if (defaultVal == null) {
            color = "#0106000d";
        } else {
            color = defaultVal;
        }

        try {
            String ret = attrs.getString(key);
            // An empty string in the theme does not override the default. Any other text is
            // returned unchecked and is only parsed later by Color.parseColor.
            if (!ret.isEmpty())
                color = ret;
        } catch (Exception e1) {
            // feed-through default
        }

        return color;
    }

    /**
     * Every color, pixel, decimal and alignment key listed below always gets an entry, using
     * defaults when absent. Shadow, digit-count and font keys get an entry only when the theme has
     * them. A bad color string or non-numeric decimal throws out of this method, and the public
     * callers turn that into null. A null object gives null.
     */
    public HashMap<String,Integer> _loadAttributes(JSONObject theme) throws JSONException {
        if (theme == null)
            return null;

        String key;
        HashMap<String,Integer> values = new HashMap<String,Integer>();
        
        // COLOR attributes
        // Note: _getColorFromJSON returns the default color for a missing or empty color string
        
        String[] colorAttrs = { COLOR, SHADOW_COLOR, BLOCK_COLOR, BGCOLOR, BORDER_COLOR, DIVIDER_COLOR, 
        						COMPLETE_COLOR, INCOMPLETE_COLOR, INTERIOR_BORDER_COLOR, EXTERIOR_BORDER_COLOR, 
        						GOOD_COLOR, DANGER_COLOR, WARNING_COLOR, ALERT_BORDER_COLOR, 
        						SELECTED_DOT_COLOR, DESELECTED_DOT_COLOR};
        // With a null default these keys fall back to the fixed color from _getColorFromJSON.
        for (int i = 0; i < colorAttrs.length; i++) {
        	_setColorAttribute(theme, colorAttrs[i], values, null);
        }

        // Font colors default to opaque black instead of the general fallback.
        String[] fontColorAttrs = { PLACEHOLDER_FONT_COLOR, FONT_COLOR };
        for (int i = 0; i < fontColorAttrs.length; i++) {
        	_setColorAttribute(theme, fontColorAttrs[i], values, "#000000");
        }

        // INTEGER attributes specified in px
        // apply scale factor

        String[] pixelAttrs = { TOP_PADDING, BOTTOM_PADDING, RIGHT_PADDING, LEFT_PADDING,
                                TOP_MARGIN, BOTTOM_MARGIN, RIGHT_MARGIN, LEFT_MARGIN,
                                CORNER_RADIUS, INTER_ITEM_HOR_PADDING, INTER_ITEM_VERT_PADDING};
        // Sizes are read as whole numbers and scaled by device density. A missing key reads 0, and
        // getPxValue keeps 0 as 0, so all eleven keys are always present.
        for (int i = 0; i < pixelAttrs.length; i++) {
        	values.put(pixelAttrs[i], getPxValue(_getIntFromJSON(theme, pixelAttrs[i], 0)));
        }

        // INTEGER attributes specified numerically
        // store value * 100 to convert float to integer

        String[] floatAttrs = { OPACITY, CENTER_X_OFFSET, CENTER_Y_OFFSET, TOPTEXT_X_OFFSET,
        							TOPTEXT_Y_OFFSET, BOTTOMTEXT_X_OFFSET, BOTTOMTEXT_Y_OFFSET, 
        							CHART_SIZE, ARC_THICKNESS, SELECTED_DOT_OPACITY, DESELECTED_DOT_OPACITY };
        // Decimals are stored as value × 100, truncated. For example, opacity "0.5" becomes 50 and
        // "1.25" becomes 125. A missing key reads "100" and is stored as 10000. Non-numeric text
        // makes Float.valueOf throw.
        for (int i = 0; i < floatAttrs.length; i++) {
        	values.put(floatAttrs[i], (int)(Float.valueOf(_getStringFromJSON(theme, floatAttrs[i], "100")) * 100));
        }

        // INTEGER attributes for alignment
        String[] alignAttrs = { ALIGNMENT, TITLE_TEXT_ALIGNMENT, BODY_TEXT_ALIGNMENT, LINE1_TEXT_ALIGNMENT};
        // Each of the four alignment keys is coded separately. Missing or unknown text falls back
        // to the center code, so all four are always present.
        int alignVal = CENTER_ALIGNMENT;
        for (int i = 0; i < alignAttrs.length; i++) {

            key = _getStringFromJSON(theme, alignAttrs[i], "center");
        	
            switch (key) {
	            case "center": alignVal = CENTER_ALIGNMENT; break;
	            case "left": alignVal = LEFT_ALIGNMENT; break;
	            case "right": alignVal = RIGHT_ALIGNMENT; break;
	            default: alignVal = CENTER_ALIGNMENT; break;
            }
            values.put(alignAttrs[i], alignVal);
        }

        // INTEGER attribute for shadow elevation 

        if (theme.has(SHADOW_TYPE)) {
            // "elevation1" to "elevation3" map to 1 to 3. Any other text stores 0.
            key = theme.getString(SHADOW_TYPE);
            alignVal = 0;
            if (key.equals("elevation1")) { alignVal = 1; }
            if (key.equals("elevation2")) { alignVal = 2; }
            if (key.equals("elevation3")) { alignVal = 3; }
            values.put(SHADOW_ELEVATION, alignVal);

        }

        // INTEGER attribute for digit count

        if (theme.has(DIGIT_COUNT)) {
            // The fallback of 3 applies only when the key exists but is not an integer.
            values.put(DIGIT_COUNT, _getIntFromJSON(theme, DIGIT_COUNT, 3));
        }

        // INTEGER attributes for font data
        if (theme.has(FONT_FAMILY)) {
            // The family name is turned into a numeric id by FontManager and stored as that id.
            int id = FontManager.getFontId(theme.getString(FONT_FAMILY));
            values.put(FONT_FAMILY, id);
        }

        // Only "bold" gives BOLD_VAL. Any other weight text, including a JSON null, stores
        // NORMAL_VAL.
        if (theme.has(FONT_WEIGHT)) {
            int weight = NORMAL_VAL;
            String val = _getStringFromJSON(theme, FONT_WEIGHT, "normal");
            if (val.equals("bold")) weight = BOLD_VAL;
            values.put(FONT_WEIGHT, weight);
        }

        // Only "italic" gives ITALIC_VAL. Anything else stores NORMAL_VAL.
        if (theme.has(FONT_STYLE)) {
            int style = NORMAL_VAL;
            String val = _getStringFromJSON(theme, FONT_STYLE, "normal");
            if (val.equals("italic")) style = ITALIC_VAL;
            values.put(FONT_STYLE, style);
        }

        // Font size is stored as given, with no density scaling. It falls back to 18 only when the
        // present value is not an integer.
        if (theme.has(FONT_SIZE)) {
            int size = _getIntFromJSON(theme, FONT_SIZE, 18);
            values.put(FONT_SIZE, size);
        }

        return values;
    }

    /**
     * The non-empty check passes for every caller here, because each passes either null (which
     * picks the fallback) or "#000000". So each listed color key is always stored.
     * Color.parseColor throws IllegalArgumentException for text it cannot parse.
     */
    private void _setColorAttribute(JSONObject theme, String key, HashMap<String,Integer> values, String defaultVal) {
    	String val = _getColorFromJSON(theme, key, defaultVal);
    	if (!val.isEmpty()) {
    		values.put(key, Color.parseColor(val));
    	}
    }
    
    /**
     * Loads icon attributes as strings; the icon character is decoded from a hex code point.
     */
    public HashMap<String,String> _loadIconAttributes(JSONObject theme) throws JSONException {
        
        String key;
        HashMap<String,String> values = new HashMap<String,String>();
        
        // An entry is made only when the theme names a family, and the stored value is that
        // constant's id as text.
        if (theme.has(FONT_FAMILY)) {
            int id = FontManager.getFontId(theme.getString(FONT_FAMILY));
            // icons always use Font Awesome
            id = FontManager.FONT_AWESOME;
            values.put(FONT_FAMILY, "" + id);
        }

        // Unlike _loadAttributes, this checks for "normal" and "bold" explicitly. Any other text
        // still ends as NORMAL_VAL.
        if (theme.has(FONT_WEIGHT)) {
            int weight = NORMAL_VAL;
            if (theme.getString(FONT_WEIGHT).equals("normal"))
              weight = NORMAL_VAL;
            else if (theme.getString(FONT_WEIGHT).equals("bold"))
              weight = BOLD_VAL;
            values.put(FONT_WEIGHT, "" + weight);
        }

        // The color is always stored as the decimal text of the parsed ARGB int. The default
        // "#000000" becomes "-16777216", because opaque black is 0xFF000000 as a signed int.
        key = "#000000";
        if (theme.has(FONT_COLOR))
        	key = theme.getString(FONT_COLOR);
        values.put(FONT_COLOR, "" + Color.parseColor(key));

        // Size is kept as raw text, with no parsing or scaling, and defaults to "30".
        key = "30";
        if (theme.has(FONT_SIZE))
        	key = theme.getString(FONT_SIZE);
        values.put(FONT_SIZE, "" + key);

        // Style recognises "bold" rather than "italic" here, so an "italic" style is stored as
        // NORMAL_VAL.
        if (theme.has(FONT_STYLE)) {
            int style = NORMAL_VAL;
            if (theme.getString(FONT_STYLE).equals("normal"))
              style = NORMAL_VAL;
            else if (theme.getString(FONT_STYLE).equals("bold"))
              style = BOLD_VAL;
            values.put(FONT_STYLE, "" + style);
        }

        key = "";
        if (theme.has(ICON_CHAR)) {
        	key = theme.getString(ICON_CHAR);
            // The text is read as a hexadecimal code point. For example, "41" is 65, which gives
            // "A". Code points above 0xFFFF produce a two-char surrogate pair. Without the key the
            // entry is an empty string.
            char[] chars = Character.toChars(Integer.parseInt(key, 16));
            key = new String(chars);
        }
        values.put(ICON_CHAR, key);
        
        return values;
    }

    /**
     * Returns the horizontal space that contentBlock padding and margins take up, in pixels, or 0
     * if the block is missing or unreadable.
     */
    public int getCbBoundaryWidth() {
        int boundaryWidth = 0;

        HashMap<String, Integer> elem = getElement(CONTENT_BLOCK);
        if (elem == null) {
            return boundaryWidth;
        }

        // These four lookups cannot be null once the element loads, because _loadAttributes always
        // stores every pixel key. For example, 16 padding and 8 margin on each side at density 2
        // give 32 + 32 + 16 + 16 = 96.
        boundaryWidth = elem.get(LEFT_PADDING) + elem.get(RIGHT_PADDING) + elem.get(LEFT_MARGIN) + elem.get(RIGHT_MARGIN);

        return boundaryWidth;
    }

    /**
     * Same sum as getCbBoundaryWidth for any top-level key, returning 0 when the element is
     * missing or unreadable.
     */
    public int getBlockBoundaryWidth(String key) {
        int boundaryWidth = 0;

        HashMap<String, Integer> elem = getElement(key);
        if (elem == null) {
            return boundaryWidth;
        }

        // Any side that is absent counts as 0, although the loader already stores all four sides.
        boundaryWidth = (elem.containsKey(LEFT_PADDING) ? elem.get(LEFT_PADDING) : 0)
                          + (elem.containsKey(RIGHT_PADDING) ? elem.get(RIGHT_PADDING) : 0)
                          + (elem.containsKey(LEFT_MARGIN) ? elem.get(LEFT_MARGIN) : 0)
                          + (elem.containsKey(RIGHT_MARGIN) ? elem.get(RIGHT_MARGIN) : 0);

        return boundaryWidth;
    }

    /**
     * Gives the density-scaled corner radius of contentBlock, which is 0 when the theme omits it,
     * or 0 when the block is missing or unreadable.
     */
    public int getCbCornerRadius() {
        int cornerRadius = 0;

        HashMap<String, Integer> elem = getElement(CONTENT_BLOCK);
        if (elem == null) {
            return cornerRadius;
        }

        return elem.get(CORNER_RADIUS);
    }

    /**
     * Converts the quiz answer background color to "#RRGGBB" text. A missing element gives white.
     */
    public String getQuizAnswerBackground() {
        HashMap<String, Integer> element = getElement(QUIZ_ANS_BG);
        String rgb = "";
        int val = 0xFFFFFFFF;
        if (element != null)
            val = element.get(BGCOLOR);

        // Masking to the low 24 bits drops alpha. For example, 0xFF336699 becomes "#336699". If
        // the element lacks a background color, the general fallback color is formatted the same
        // way.
        rgb = String.format("#%06X", (0xFFFFFF & val));

        return rgb;
    }

    /**
     * Returns opacity on a 0 to 255 scale, or 255 when the element or its opacity key is missing.
     */
    public int getQuizAnswerOpacity() {
        int opacity = 0xFF;
        HashMap<String, Integer> element = getElement(QUIZ_ANS_BG);
        // The raw JSON is checked because the loaded map always holds OPACITY, with 10000 standing
        // for a missing value. Without this check a missing opacity would give 25500.
        if (element == null || !elements.get(QUIZ_ANS_BG).has(OPACITY))
            return opacity;

        // The stored value is opacity × 100, so 0.5 is stored as 50, and 50 × 255 / 100 gives 127
        // after integer division.
        return ((element.get(OPACITY) * 0xFF) / 100);
    }

	/**
	 * Returns the live map, so changes made by the caller affect every later lookup.
	 */
	public HashMap<String, JSONObject> getElements() {
		return elements;
	}

	/**
	 * Stores the given map itself. Later loadTheme calls clear and refill that same instance.
	 */
	public void setElements(HashMap<String, JSONObject> elements) {
		this.elements = elements;
	}
}
