package com.obberex.mhc.helpers;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhc.widgets.FulfillmentStatusBarView;
import com.obberex.mhc.widgets.Icon;
import com.obberex.mhc.widgets.MessageCountView;
import com.obberex.mhc.widgets.PageLayoutElementButton;
import com.obberex.mhc.widgets.PageLayoutElementTile;
import com.obberex.mhc.widgets.SelectionListLayoutElement;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhc.widgets.Tile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Applies the current page theme (MhcUser.theme, loaded per page id by loadTheme) to views. Each
 * styler reads one theme element. Text styles (body, heading1, link, ...) are sub-elements of a
 * block, normally the content block; a top-level element of the same name is used when the block
 * has none. Where the theme lacks the element, text gets a plain default look and blocks keep the
 * look their layout gives them.
 */
public class ThemeManager {

    private static final String TAG = "ThemeManager";

    // Plain defaults used when the theme has no element for a view
    private static final int DEFAULT_FONT_COLOR = 0xFF4E4E4E;
    private static final int DEFAULT_LINK_COLOR = 0xFF0066CC;
    private static final int DEFAULT_ALERT_COLOR = 0xFFCC0000;
    private static final int DEFAULT_DIVIDER_COLOR = 0xFFDDDDDD;
    private static final int DEFAULT_BORDER_COLOR = 0xFFBBBBBB;
    private static final int DEFAULT_HEADER_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_INFO_ICON_COLOR = -10051102;
    private static final int DEFAULT_INFO_ICON_SIZE = 23;
    private static final int DEFAULT_MENU_ITEM_SIZE = 16;

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private static final HashMap<String, String> defaultGlyphs = new HashMap<String, String>();
    static {
        defaultGlyphs.put(Theme.CHEVRON_ICON, "\uf054");
        defaultGlyphs.put(Theme.CHECKMARK_ICON, "\uf00c");
        defaultGlyphs.put(Theme.CHECKMARK_COMPLETE_ICON, "\uf058");
        defaultGlyphs.put(Theme.CHECKMARK_INCOMPLETE_ICON, "\uf10c");
        defaultGlyphs.put(Theme.INFO_ICON, "\uf05a");
        defaultGlyphs.put(Theme.HELP_ICON, "\uf059");
        defaultGlyphs.put(Theme.MENU_ICON, "\uf0c9");
        defaultGlyphs.put(Theme.SEARCH_ICON, "\uf002");
        defaultGlyphs.put(Theme.SEARCH_ALERT_ICON, "\uf06a");
        defaultGlyphs.put(Theme.ALERT_ICON, "\uf06a");
        defaultGlyphs.put(Theme.UNREAD_ICON, "\uf111");
        defaultGlyphs.put(Theme.CHECKBOX_CHECKED, "\uf046");
        defaultGlyphs.put(Theme.CHECKBOX_UNCHECKED, "\uf096");
        defaultGlyphs.put(Theme.RADIO_COMPLETE_ICON, "\uf192");
        defaultGlyphs.put(Theme.RADIO_INCOMPLETE_ICON, "\uf10c");
        defaultGlyphs.put(Theme.CORRECT_ICON, "\uf00c");
        defaultGlyphs.put(Theme.INCORRECT_ICON, "\uf00d");
    }

    /**
     * One theme element: its raw JSON (to tell which keys the theme really gives) and the values
     * Theme._loadAttributes converted (colours parsed, pixel values density-scaled, floats x100).
     */
    private static class Style {
        JSONObject raw;
        HashMap<String, Integer> values;

        Style(JSONObject raw, HashMap<String, Integer> values) {
            this.raw = raw;
            this.values = (values != null) ? values : new HashMap<String, Integer>();
        }

        boolean has(String key) {
            if (!raw.has(key) || raw.isNull(key)) return false;
            return !raw.optString(key, "").isEmpty();
        }

        /**
         * The converted value when the theme gives the key, else def.
         */
        int get(String key, int def) {
            if (!has(key) || !values.containsKey(key)) return def;
            return values.get(key);
        }

        String string(String key, String def) {
            return has(key) ? raw.optString(key, def) : def;
        }
    }

    /**
     * Makes the theme of the given page id current. The page's theme elements come from the
     * server-side theme cache; a page whose theme is not cached leaves an empty theme, so every
     * view gets the plain defaults.
     */
    public static void loadTheme(String pageId) {
        MhcUser user = MhcUser.getInstance();
        if (user.theme == null) {
            user.theme = new Theme();
        }

        JSONObject themeElements = null;
        if (pageId != null && user.getServerSideThemes() != null) {
            themeElements = user.getServerSideThemes().get(pageId);
        }

        try {
            user.theme.loadTheme(themeElements != null ? themeElements : new JSONObject());
        } catch (Exception e) {
            // loadTheme has cleared the old elements; what was read before the failure stays
        }
    }

    private static Theme _theme() {
        return MhcUser.getInstance().theme;
    }

    private static Style _makeStyle(JSONObject raw) {
        if (raw == null) return null;
        HashMap<String, Integer> values = null;
        try {
            values = _theme()._loadAttributes(raw);
        } catch (Exception e) {
            // a malformed value: only the raw keys are known
        }
        return new Style(raw, values);
    }

    /**
     * A top-level element, or null when the theme has none.
     */
    private static Style _style(String element) {
        Theme theme = _theme();
        if (theme == null || element == null) return null;
        return _makeStyle(theme.getRawElement(element));
    }

    /**
     * An element nested in a top-level element, or null when either is missing.
     */
    private static Style _style(String element, String selector) {
        Theme theme = _theme();
        if (theme == null || element == null) return null;
        if (selector == null) return _style(element);
        JSONObject block = theme.getRawElement(element);
        if (block == null) return null;
        return _makeStyle(block.optJSONObject(selector));
    }

    /**
     * A text style: the sub-element name of the first block that has it, else the top-level
     * element of that name.
     */
    private static Style _textStyle(String name, String... blocks) {
        for (String block : blocks) {
            Style s = _style(block, name);
            if (s != null) return s;
        }
        return _style(name);
    }

    private static float _density(View v) {
        return v.getResources().getDisplayMetrics().density;
    }

    private static int _dp(View v, int dp) {
        return (int) (dp * _density(v) + 0.5f);
    }

    public static int getAlphaColor(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Parses a colour string such as "#FF8800"; an empty or unreadable one gives defaultColor.
     */
    public static int getColor(String color, int defaultColor) {
        if (color == null || color.trim().isEmpty()) return defaultColor;
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * A colour of a chart element, e.g. the risk chart's good, warning and danger colours.
     */
    public static int getChartColor(String chart, String colorKey) {
        int def = Color.GRAY;
        if (Theme.GOOD_COLOR.equals(colorKey) || Theme.COMPLETE_COLOR.equals(colorKey)) def = 0xFF4CAF50;
        else if (Theme.WARNING_COLOR.equals(colorKey)) def = 0xFFFFC107;
        else if (Theme.DANGER_COLOR.equals(colorKey)) def = 0xFFF44336;

        Style s = _style(chart);
        return (s == null) ? def : s.get(colorKey, def);
    }

    /**
     * An attribute of an element (or of its selector sub-element when selector is not null), as
     * converted by the theme: colours as ARGB, paddings and margins in pixels. 0 when missing.
     */
    public static int getElementAttribute(String element, String selector, String attribute) {
        Style s = (selector == null) ? _style(element) : _style(element, selector);
        return (s == null) ? 0 : s.get(attribute, 0);
    }

    /**
     * A font attribute of a text style (looked up in the input and content blocks, then at top
     * level). -1 when the theme does not give it.
     */
    public static int getFontAttribute(String name, String attribute) {
        Style s = _textStyle(name, Theme.INPUT_BLOCK, Theme.CONTENT_BLOCK);
        return (s == null) ? -1 : s.get(attribute, -1);
    }

    private static Typeface _typeface(Context context, int fontId, boolean bold, boolean italic) {
        String key = fontId + "|" + bold + "|" + italic;
        Typeface tf = typefaces.get(key);
        if (tf == null) {
            tf = FontManager.getTypeface(context, fontId, bold, italic);
            typefaces.put(key, tf);
        }
        return tf;
    }

    /**
     * The typeface a style asks for (family, weight, style), or null when it asks for none and
     * defBold is false.
     */
    private static Typeface _typefaceOf(Context context, Style s, boolean defBold) {
        boolean bold = (s != null && s.has(Theme.FONT_WEIGHT)) ? s.get(Theme.FONT_WEIGHT, 0) == Theme.BOLD_VAL : defBold;
        boolean italic = s != null && s.get(Theme.FONT_STYLE, 0) == Theme.ITALIC_VAL;
        if (s != null && s.has(Theme.FONT_FAMILY)) {
            return _typeface(context, s.get(Theme.FONT_FAMILY, FontManager.ARIMO), bold, italic);
        }
        if (bold || italic) {
            return Typeface.defaultFromStyle(bold && italic ? Typeface.BOLD_ITALIC : (bold ? Typeface.BOLD : Typeface.ITALIC));
        }
        return null;
    }

    /**
     * Applies a font map (Theme.FONT_COLOR, FONT_SIZE, FONT_FAMILY, FONT_WEIGHT, FONT_STYLE) to a
     * text view. Missing keys, and a size or family of 0, leave that part of the view as it is.
     */
    public static void _applyFontAttributes(TextView tv, HashMap<String, Integer> attrs) {
        if (tv == null || attrs == null) return;

        if (attrs.containsKey(Theme.FONT_COLOR)) {
            tv.setTextColor(attrs.get(Theme.FONT_COLOR));
        }

        Integer size = attrs.get(Theme.FONT_SIZE);
        if (size != null && size > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        Integer family = attrs.get(Theme.FONT_FAMILY);
        Integer weight = attrs.get(Theme.FONT_WEIGHT);
        Integer style = attrs.get(Theme.FONT_STYLE);
        boolean bold = (weight != null && weight == Theme.BOLD_VAL);
        boolean italic = (style != null && style == Theme.ITALIC_VAL);

        if (family != null && family > 0) {
            tv.setTypeface(_typeface(tv.getContext(), family, bold, italic));
        } else if (weight != null || style != null) {
            int tfStyle = Typeface.NORMAL;
            if (bold && italic) tfStyle = Typeface.BOLD_ITALIC;
            else if (bold) tfStyle = Typeface.BOLD;
            else if (italic) tfStyle = Typeface.ITALIC;
            tv.setTypeface(Typeface.create(tv.getTypeface(), tfStyle));
        }
    }

    /**
     * Applies a text style, filling what the theme leaves out with the given defaults (a size of 0
     * keeps the view's size).
     */
    private static void _applyText(TextView tv, Style s, int defColor, int defSize, boolean defBold) {
        if (tv == null) return;

        HashMap<String, Integer> attrs = new HashMap<String, Integer>();
        attrs.put(Theme.FONT_COLOR, (s == null) ? defColor : s.get(Theme.FONT_COLOR, defColor));
        attrs.put(Theme.FONT_SIZE, (s == null) ? defSize : s.get(Theme.FONT_SIZE, defSize));
        if (s != null && s.has(Theme.FONT_FAMILY)) attrs.put(Theme.FONT_FAMILY, s.get(Theme.FONT_FAMILY, 0));
        if (s != null && s.has(Theme.FONT_WEIGHT)) {
            attrs.put(Theme.FONT_WEIGHT, s.get(Theme.FONT_WEIGHT, Theme.NORMAL_VAL));
        } else if (defBold) {
            attrs.put(Theme.FONT_WEIGHT, Theme.BOLD_VAL);
        }
        if (s != null && s.has(Theme.FONT_STYLE)) attrs.put(Theme.FONT_STYLE, s.get(Theme.FONT_STYLE, Theme.NORMAL_VAL));

        _applyFontAttributes(tv, attrs);
    }

    private static void _contentText(TextView tv, String name, int defSize, boolean defBold) {
        _applyText(tv, _textStyle(name, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, defSize, defBold);
    }

    /**
     * A text style from the content block or the top level, e.g. Theme.ALERT_TEXT.
     */
    public static void styleFont(TextView tv, String name) {
        int defColor = Theme.ALERT_TEXT.equals(name) ? DEFAULT_ALERT_COLOR : DEFAULT_FONT_COLOR;
        _applyText(tv, _textStyle(name, Theme.CONTENT_BLOCK), defColor, 0, false);
    }

    /**
     * The text style named selector inside element, e.g. the navigation menu's selected item.
     */
    public static void styleFont(TextView tv, String element, String selector) {
        _applyText(tv, _style(element, selector), DEFAULT_FONT_COLOR, 0, false);
    }

    public static void styleQuestionnaireFont(TextView tv, String name) {
        boolean heading = Theme.QUESTIONNAIRE_HEADING1.equals(name) || Theme.QUESTIONNAIRE_HEADING2.equals(name);
        _applyText(tv, _textStyle(name, Theme.CONTENT_BLOCK, Theme.LIST_BLOCK), DEFAULT_FONT_COLOR,
                heading ? 18 : 14, heading);
    }

    public static void makeBody(TextView tv) {
        _contentText(tv, Theme.BODY, 14, false);
    }

    public static void makeBodyBold(TextView tv) {
        _contentText(tv, Theme.BODY_BOLD, 14, true);
    }

    public static void makeBodyEmphasis(TextView tv) {
        _contentText(tv, Theme.BODY_EMPHASIS, 14, true);
    }

    public static void makeCaption(TextView tv) {
        _contentText(tv, Theme.CAPTION, 12, false);
    }

    public static void makeExplanation(TextView tv) {
        _contentText(tv, Theme.EXPLANATION, 12, false);
    }

    public static void makeFiguresLabel(TextView tv) {
        _contentText(tv, Theme.FIGURES_LABEL, 12, false);
    }

    public static void makeFiguresValue(TextView tv) {
        _contentText(tv, Theme.FIGURES_VALUE, 24, true);
    }

    public static void makeFiguresValueSmall(TextView tv) {
        _contentText(tv, Theme.FIGURES_VALUE_SM, 18, true);
    }

    public static void makeHeading1(TextView tv) {
        _contentText(tv, Theme.HEADING1, 20, true);
    }

    public static void makeHeading2(TextView tv) {
        _contentText(tv, Theme.HEADING2, 17, true);
    }

    public static void makeHeading3(TextView tv) {
        _contentText(tv, Theme.HEADING3, 15, true);
    }

    public static void makeHighlightNumber(TextView tv) {
        _contentText(tv, Theme.HIGHLIGHT_NUMBER, 28, true);
    }

    public static void makeNumberEmphasis(TextView tv) {
        _contentText(tv, Theme.NUMBER_EMPHASIS, 22, true);
    }

    public static void makeTitle(TextView tv) {
        _contentText(tv, Theme.TITLE, 18, true);
    }

    /**
     * Links are drawn in the link style; a null view (a dialog without that button) is skipped.
     */
    public static void makeLink(TextView tv) {
        _applyText(tv, _textStyle(Theme.LINK, Theme.CONTENT_BLOCK), DEFAULT_LINK_COLOR, 14, false);
    }

    public static void styleSectionTitleHd1(TextView tv) {
        _applyText(tv, _textStyle(Theme.HEADING1, Theme.SECTION_HEADER, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, 18, true);
    }

    public static void styleSectionTitleHd2(TextView tv) {
        _applyText(tv, _textStyle(Theme.HEADING2, Theme.SECTION_HEADER, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, 16, true);
    }

    public static void makeInputFieldLabel(TextView tv) {
        _applyText(tv, _textStyle(Theme.INPUT_FIELD_LABEL, Theme.INPUT_BLOCK), DEFAULT_FONT_COLOR, 14, true);
    }

    public static void makeInputFieldHint(TextView tv) {
        _applyText(tv, _textStyle(Theme.INPUT_FIELD_HINT, Theme.INPUT_BLOCK), Color.GRAY, 12, false);
    }

    public static void makeInputFieldAlert(TextView tv) {
        _applyText(tv, _textStyle(Theme.INPUT_FIELD_ALERT, Theme.INPUT_BLOCK), DEFAULT_ALERT_COLOR, 12, false);
    }

    public static void makeInputBooleanLabel(TextView tv) {
        _applyText(tv, _textStyle(Theme.INPUT_BOOLEAN_LABEL, Theme.INPUT_BLOCK), DEFAULT_FONT_COLOR, 14, false);
    }

    public static void styleNotificationSubject(TextView tv) {
        _applyText(tv, _textStyle(Theme.SUBJECTBLOCK_SUBJECT, Theme.SUBJECT_BLOCK), DEFAULT_FONT_COLOR, 17, true);
    }

    public static void styleNotificationDate(TextView tv) {
        _applyText(tv, _textStyle(Theme.SUBJECTBLOCK_DATE, Theme.SUBJECT_BLOCK), Color.GRAY, 12, false);
    }

    /**
     * The "+N" points badge in the action bar.
     */
    public static void styleAnimatedPointsItem(TextView tv) {
        if (tv == null) return;
        Style s = _style(Theme.ANIMATED_POINTS);
        _applyText(tv, s, DEFAULT_HEADER_TEXT_COLOR, 16, true);
        if (s != null && s.has(Theme.BGCOLOR)) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(s.get(Theme.BGCOLOR, Color.TRANSPARENT));
            tv.setBackground(gd);
        }
    }

    /**
     * Builds the block background (colour, border, corner radius, opacity) when the style gives a
     * colour or a border; otherwise null.
     */
    private static GradientDrawable _blockBackground(Style s, boolean withBorder) {
        if (s == null) return null;
        boolean hasBg = s.has(Theme.BGCOLOR) || s.has(Theme.BLOCK_COLOR);
        boolean hasBorder = withBorder && s.has(Theme.BORDER_COLOR);
        if (!hasBg && !hasBorder) return null;

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(s.get(Theme.BGCOLOR, s.get(Theme.BLOCK_COLOR, Color.TRANSPARENT)));
        gd.setCornerRadius(s.get(Theme.CORNER_RADIUS, 0));
        if (hasBorder) {
            gd.setStroke(1, s.get(Theme.BORDER_COLOR, Color.TRANSPARENT));
        }
        if (s.has(Theme.OPACITY)) {
            gd.setAlpha(Math.max(0, Math.min(255, s.get(Theme.OPACITY, 100) * 255 / 100)));
        }
        return gd;
    }

    private static void _applyPadding(View v, Style s) {
        v.setPadding(s.get(Theme.LEFT_PADDING, 0), s.get(Theme.TOP_PADDING, 0),
                s.get(Theme.RIGHT_PADDING, 0), s.get(Theme.BOTTOM_PADDING, 0));
    }

    private static void _applyMargins(View v, Style s) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(s.get(Theme.LEFT_MARGIN, 0), s.get(Theme.TOP_MARGIN, 0),
                    s.get(Theme.RIGHT_MARGIN, 0), s.get(Theme.BOTTOM_MARGIN, 0));
            v.setLayoutParams(lp);
        }
    }

    /**
     * Applies a block element to a view: background, and padding and margins when asked. Nothing
     * changes when the theme lacks the element.
     */
    private static void _applyBlock(View v, Style s, boolean padding, boolean margins, boolean border) {
        if (v == null || s == null) return;
        GradientDrawable gd = _blockBackground(s, border);
        if (gd != null) {
            v.setBackground(gd);
        }
        if (padding) _applyPadding(v, s);
        if (margins) _applyMargins(v, s);
        if (s.has(Theme.SHADOW_TYPE)) {
            v.setElevation(s.get(Theme.SHADOW_ELEVATION, 0) * 2 * _density(v));
        }
    }

    public static void makeContentBlock(View v) {
        _applyBlock(v, _style(Theme.CONTENT_BLOCK), true, true, true);
    }

    public static void makeSectionBlock(View v) {
        makeSectionBlock(v, true);
    }

    /**
     * The section header block; with padding false the view keeps its own padding.
     */
    public static void makeSectionBlock(View v, boolean padding) {
        _applyBlock(v, _style(Theme.SECTION_HEADER), padding, false, true);
    }

    /**
     * The list block's background, border and margins. Its paddings belong to the rows (see
     * applyListBlockPadding).
     */
    public static void styleListBlock(View v) {
        _applyBlock(v, _style(Theme.LIST_BLOCK), false, true, true);
    }

    public static void applyListBlockPadding(View v) {
        Style s = _style(Theme.LIST_BLOCK);
        if (v == null || s == null) return;
        _applyPadding(v, s);
    }

    /**
     * The element's left and right padding; top and bottom stay.
     */
    public static void applyLeftRightPadding(TextView tv, String element) {
        Style s = _style(element);
        if (tv == null || s == null) return;
        tv.setPadding(s.get(Theme.LEFT_PADDING, 0), tv.getPaddingTop(), s.get(Theme.RIGHT_PADDING, 0), tv.getPaddingBottom());
    }

    /**
     * Background, border and corners of the element, without padding or margins.
     */
    public static void styleBlockNoPadding(View v, String element) {
        _applyBlock(v, _style(element), false, false, true);
    }

    /**
     * A bordered block holding text: background, border, padding and the element's font.
     */
    public static void styleBlockWithBorder(TextView tv, String element) {
        Style s = _style(element);
        _applyBlock(tv, s, true, false, true);
        if (s != null) {
            _applyText(tv, s, DEFAULT_FONT_COLOR, 0, false);
        }
    }

    public static void styleEmphasisBlock(TextView tv) {
        styleBlockWithBorder(tv, Theme.EMPHASIS_BLOCK);
    }

    /**
     * A number shown in a points, incentives or leaders block: the block's look and font.
     */
    public static void makeNumberBlock(TextView tv, String element) {
        Style s = _style(element);
        _applyBlock(tv, s, true, false, true);
        _applyText(tv, s, DEFAULT_FONT_COLOR, 16, true);
    }

    public static void styleListDateBlock(View v) {
        Style s = _style(Theme.LIST_DATE_BLOCK);
        _applyBlock(v, s, true, false, true);
        if (s != null) {
            for (TextView tv : _textViews(v)) {
                _applyText(tv, s, DEFAULT_FONT_COLOR, 0, false);
            }
        }
    }

    public static void styleSubjectBlock(View v) {
        _applyBlock(v, _style(Theme.SUBJECT_BLOCK), true, true, true);
    }

    public static void styleBannerBlock(View v) {
        _applyBlock(v, _style(Theme.BANNER_BLOCK), true, true, true);
    }

    public static void styleRecommendedBlock(View v) {
        _applyBlock(v, _style(Theme.REC_CONTENT_BLOCK), true, true, true);
    }

    /**
     * The lines of a recommended item: its title, reward and description.
     */
    public static void styleRecommendedItem(View v) {
        if (v == null) return;
        _applyText((TextView) v.findViewById(R.id.recView),
                _textStyle(Theme.ITEM_LINE1, Theme.REC_CONTENT_BLOCK), DEFAULT_FONT_COLOR, 16, true);
        _applyText((TextView) v.findViewById(R.id.recRewardView),
                _textStyle(Theme.ITEM_LINE2, Theme.REC_CONTENT_BLOCK), DEFAULT_FONT_COLOR, 14, false);
        _applyText((TextView) v.findViewById(R.id.recDescView),
                _textStyle(Theme.ITEM_LINE3, Theme.REC_CONTENT_BLOCK), DEFAULT_FONT_COLOR, 14, false);
    }

    /**
     * A footer bar; a text footer also takes the bar's font.
     */
    public static void styleFooterBar(View v) {
        Style s = _style(Theme.FOOTER_BAR);
        _applyBlock(v, s, true, false, true);
        if (v instanceof TextView) {
            _applyText((TextView) v, s, DEFAULT_LINK_COLOR, 14, false);
        }
    }

    public static void makeTileBlock(View v) {
        _applyBlock(v, _style(Theme.TILE_BLOCK), true, true, false);
    }

    /**
     * The home screen's message tile: a tile of the tile block.
     */
    public static void setMessageTileBlock(View v) {
        Style s = _style(Theme.TILE_BLOCK, Theme.TILE);
        if (s == null) s = _style(Theme.TILE_BLOCK);
        _applyBlock(v, s, false, false, true);
        if (s != null) {
            for (TextView tv : _textViews(v)) {
                _applyText(tv, s, DEFAULT_FONT_COLOR, 0, false);
            }
        }
    }

    public static void makeStoreTileBlock(LinearLayout layout) {
        _applyBlock(layout, _style(Theme.STORE_TILE_BLOCK), true, true, false);
    }

    /**
     * A store item tile: its colours, border, corners and opacity, and its top (name) and bottom
     * (price) labels.
     */
    public static void makeStoreTile(Tile tile) {
        if (tile == null) return;
        Style s = _style(Theme.STORE_TILE_BLOCK, Theme.STORE_TILE);
        if (s == null) s = _style(Theme.STORE_TILE);
        if (s == null) {
            _applyText(tile.getTopLabel(), null, DEFAULT_FONT_COLOR, 14, true);
            _applyText(tile.getBottomLabel(), null, DEFAULT_FONT_COLOR, 14, false);
            return;
        }

        tile.setBgColor(s.get(Theme.BGCOLOR, Color.WHITE));
        tile.setBorderColor(s.get(Theme.BORDER_COLOR, 0));
        tile.setCornerRadius(s.get(Theme.CORNER_RADIUS, 0));
        tile.setOpacity(s.get(Theme.OPACITY, 100));
        tile.styleBackground();
        tile.styleLabel(s.raw, Tile.TOP_LABEL);
        tile.styleLabel(s.raw, Tile.BOTTOM_LABEL);
    }

    public static void styleScrollAreaBlock(View v) {
        _applyBlock(v, _style(Theme.SCROLLAREA_BLOCK), true, true, true);
    }

    /**
     * A block with the element's elevation (shadow), e.g. the collection block.
     */
    public static void styleShadowContainer(View v, String element) {
        _applyBlock(v, _style(element), false, true, true);
    }

    /**
     * The "no items" message block: the list block's look with the message as body text.
     */
    public static void styleNoItemsBlock(View v, String message) {
        if (v == null) return;
        Style s = _style(Theme.LIST_BLOCK);
        _applyBlock(v, s, true, false, false);
        TextView tv = (v instanceof TextView) ? (TextView) v : _firstTextView(v);
        if (tv != null) {
            makeBody(tv);
            tv.setText(message);
        }
    }

    /**
     * A search element: its block, the search field and its label, hint and error texts.
     */
    public static void styleSearch(View v) {
        if (v == null) return;
        _applyBlock(v, _style(Theme.SEARCH_INPUT_BLOCK), true, false, true);

        _applyText((TextView) v.findViewById(R.id.searchLabel),
                _textStyle(Theme.SEARCH_FIELD_LABEL, Theme.SEARCH_INPUT_BLOCK), DEFAULT_FONT_COLOR, 14, true);
        _applyText((TextView) v.findViewById(R.id.searchHint),
                _textStyle(Theme.SEARCH_FIELD_HINT, Theme.SEARCH_INPUT_BLOCK), Color.GRAY, 12, false);
        _applyText((TextView) v.findViewById(R.id.ui_err_mesg),
                _textStyle(Theme.SEARCH_FIELD_ALERT, Theme.SEARCH_INPUT_BLOCK), DEFAULT_ALERT_COLOR, 12, false);

        View field = v.findViewById(R.id.search_input);
        if (field instanceof TextView) {
            Style fs = _textStyle(Theme.SEARCH_FIELD, Theme.SEARCH_INPUT_BLOCK);
            if (fs == null) fs = _style(Theme.FIELD);
            _styleField((TextView) field, fs, false, -1);
        }
    }

    /**
     * The input block of a page element: background, padding and the dividers of its option grid.
     */
    public static void makeInputBlock(View v) {
        Style s = _style(Theme.INPUT_BLOCK);
        _applyBlock(v, s, true, false, true);
        _colorDividers(v, s);
    }

    /**
     * A selection list element: block colours, optional background image and the grid dividers,
     * plus its top and secondary texts.
     */
    public static void styleSelectionListBlock(SelectionListLayoutElement element, View v) {
        if (v == null) return;
        Style s = _style(Theme.SELECTION_LIST_BLOCK);
        _applyBlock(v, s, true, false, true);
        _colorDividers(v, s);

        _applyText((TextView) v.findViewById(R.id.titleTextView),
                _textStyle(Theme.TITLE_TEXT, Theme.SELECTION_LIST_BLOCK, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, 17, true);
        _applyText((TextView) v.findViewById(R.id.bodyTextView),
                _textStyle(Theme.BODY_TEXT, Theme.SELECTION_LIST_BLOCK, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, 14, false);

        if (s != null && element != null && s.has(Theme.BG_IMAGE)) {
            element.styleBackground(s.string(Theme.BG_IMAGE, ""), s.get(Theme.OPACITY, 100) * 255 / 100);
        }
    }

    /**
     * A selection tile: the selection item block, or its highlighted variant while the tile is
     * selected. List items show the label as list text, tiles as centre text.
     */
    public static void styleSelectionItemBlock(PageLayoutElementTile tile, boolean isSelectionListItem) {
        if (tile == null) return;
        Style s = tile.isSelected() ? _style(Theme.SELECTION_ITEM_BLOCK, Theme.HIGHLIGHTED) : null;
        if (s == null) s = _style(Theme.SELECTION_ITEM_BLOCK);

        String textName = isSelectionListItem ? Theme.ITEM_LINE1 : Theme.TILE_CENTERTEXT;
        Style text = null;
        if (s != null && s.raw.optJSONObject(textName) != null) {
            text = _makeStyle(s.raw.optJSONObject(textName));
        }
        _applyText(tile.getCenterLabel(), (text != null) ? text : s, DEFAULT_FONT_COLOR, 14, false);

        if (s == null) return;

        tile.setBgColor(s.get(Theme.BGCOLOR, Color.TRANSPARENT));
        tile.setBorderColor(s.get(Theme.BORDER_COLOR, 0));
        tile.setCornerRadius(s.get(Theme.CORNER_RADIUS, 0));
        tile.setOpacity(s.get(Theme.OPACITY, 100));

        GradientDrawable gd = _blockBackground(s, true);
        if (gd != null) {
            View frame = (tile.tileFrame != null) ? tile.tileFrame : tile;
            frame.setBackground(gd);
        }

        tile.setBgImageURL(s.string(Theme.BG_IMAGE, ""));
        tile.setBackgroundImage();

        tile.setElevation(s.has(Theme.SHADOW_TYPE) ? s.get(Theme.SHADOW_ELEVATION, 0) * 2 * _density(tile) : 0);
    }

    /**
     * Colours the tagged dividers of a grid: "divider" with the divider colour, "vDiv" and "hDiv"
     * with the interior border colour.
     */
    private static void _colorDividers(View v, Style s) {
        if (v == null || s == null) return;
        Object tag = v.getTag();
        if ("divider".equals(tag)) {
            v.setBackgroundColor(s.get(Theme.DIVIDER_COLOR, DEFAULT_DIVIDER_COLOR));
        } else if ("vDiv".equals(tag) || "hDiv".equals(tag)) {
            v.setBackgroundColor(s.get(Theme.INTERIOR_BORDER_COLOR, s.get(Theme.BORDER_COLOR, DEFAULT_DIVIDER_COLOR)));
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                _colorDividers(vg.getChildAt(i), s);
            }
        }
    }

    private static ArrayList<TextView> _textViews(View v) {
        ArrayList<TextView> list = new ArrayList<TextView>();
        _collectTextViews(v, list);
        return list;
    }

    private static void _collectTextViews(View v, ArrayList<TextView> list) {
        if (v instanceof TextView) {
            list.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                _collectTextViews(vg.getChildAt(i), list);
            }
        }
    }

    private static TextView _firstTextView(View v) {
        ArrayList<TextView> list = _textViews(v);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Colours a divider with the element's colour attribute (Theme.COLOR for divider elements).
     */
    public static void styleDivider(View v, String element) {
        styleDivider(v, element, Theme.COLOR);
    }

    public static void styleDivider(View v, String element, String colorKey) {
        if (v == null) return;
        Style s = _style(element);
        if (s == null) return;
        v.setBackgroundColor(s.get(colorKey, DEFAULT_DIVIDER_COLOR));
    }

    public static void styleListDivider(View v) {
        styleDivider(v, Theme.LIST_BLOCK, Theme.DIVIDER_COLOR);
    }

    public static void styleListViewDivider(ListView lv) {
        if (lv == null) return;
        Style s = _style(Theme.LIST_BLOCK);
        int color = (s == null) ? DEFAULT_DIVIDER_COLOR : s.get(Theme.DIVIDER_COLOR, DEFAULT_DIVIDER_COLOR);
        lv.setDivider(new ColorDrawable(color));
        lv.setDividerHeight(1);
    }

    private static void _addDivider(Context context, ViewGroup layout, int color) {
        if (layout == null) return;
        View divider = new View(context);
        divider.setBackgroundColor(color);
        layout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Appends a one pixel line in the list block's divider colour.
     */
    public static void addListDivider(Context context, ViewGroup layout) {
        Style s = _style(Theme.LIST_BLOCK);
        _addDivider(context, layout, (s == null) ? DEFAULT_DIVIDER_COLOR : s.get(Theme.DIVIDER_COLOR, DEFAULT_DIVIDER_COLOR));
    }

    public static void addContentDivider(Context context, LinearLayout layout) {
        Style s = _style(Theme.CONTENT_DIVIDER);
        _addDivider(context, layout, (s == null) ? DEFAULT_DIVIDER_COLOR : s.get(Theme.COLOR, DEFAULT_DIVIDER_COLOR));
    }

    /**
     * Shows the theme's icon (a Font Awesome glyph in the icon's colour and size) on an Icon. The
     * name is a theme icon element; a name the theme lacks gets the plain glyph for that icon, and
     * a bare hex code point (e.g. "f054") is drawn as that glyph.
     */
    public static void setIcon(Icon icon, String name) {
        setIcon(icon, name, true);
    }

    /**
     * With resize false the icon keeps its own text size, e.g. an alert icon sized by its row.
     */
    public static void setIcon(Icon icon, String name, boolean resize) {
        if (icon == null || name == null) return;

        Theme theme = _theme();
        HashMap<String, String> attrs = null;
        if (theme != null && theme.getRawElement(name) != null) {
            attrs = theme.getIconElement(name);
        }

        String glyph = (attrs != null) ? attrs.get(Theme.ICON_CHAR) : null;
        if (glyph == null || glyph.isEmpty()) {
            glyph = defaultGlyphs.get(name);
        }
        if (glyph == null && name.matches("[0-9a-fA-F]{4,5}")) {
            glyph = new String(Character.toChars(Integer.parseInt(name, 16)));
        }

        boolean bold = attrs != null && String.valueOf(Theme.BOLD_VAL).equals(attrs.get(Theme.FONT_WEIGHT));
        icon.setTypeface(_typeface(icon.getContext(), FontManager.FONT_AWESOME, bold, false));
        if (glyph != null) {
            icon.setText(glyph);
        }

        int color = DEFAULT_FONT_COLOR;
        if (attrs != null) {
            try {
                color = Integer.parseInt(attrs.get(Theme.FONT_COLOR));
            } catch (Exception e) {
                // keep the default colour
            }
        }
        icon.setTextColor(color);

        if (resize && attrs != null && theme.getRawElement(name).has(Theme.FONT_SIZE)) {
            try {
                float size = Float.parseFloat(attrs.get(Theme.FONT_SIZE));
                if (size > 0) icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            } catch (Exception e) {
                // keep the view's size
            }
        }
    }

    /**
     * A checkbox: the box in the checked and unchecked icon colours, the label as body text or in
     * the given text style.
     */
    public static void styleCheckmark(Context context, CheckBox checkBox, String labelStyle) {
        if (checkBox == null) return;
        _tintButton(checkBox, Theme.CHECKBOX_CHECKED, Theme.CHECKBOX_UNCHECKED);
        if (labelStyle == null) {
            makeBody(checkBox);
        } else {
            _applyText(checkBox, _textStyle(labelStyle, Theme.INPUT_BLOCK, Theme.CONTENT_BLOCK), DEFAULT_FONT_COLOR, 14, false);
        }
    }

    public static void styleRadioButton(Context context, RadioButton radioButton) {
        if (radioButton == null) return;
        _tintButton(radioButton, Theme.RADIO_COMPLETE_ICON, Theme.RADIO_INCOMPLETE_ICON);
        makeBody(radioButton);
    }

    private static int _iconColor(String name, int def) {
        Theme theme = _theme();
        if (theme == null || theme.getRawElement(name) == null) return def;
        HashMap<String, String> attrs = theme.getIconElement(name);
        if (attrs == null) return def;
        try {
            return Integer.parseInt(attrs.get(Theme.FONT_COLOR));
        } catch (Exception e) {
            return def;
        }
    }

    private static void _tintButton(CompoundButton button, String checkedIcon, String uncheckedIcon) {
        int checked = _iconColor(checkedIcon, DEFAULT_LINK_COLOR);
        int unchecked = _iconColor(uncheckedIcon, Color.GRAY);
        button.setButtonTintList(new ColorStateList(
                new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} },
                new int[]{ checked, unchecked }));
    }

    /**
     * Field look: background, border (the alert border while in error), corners, padding, text
     * and hint colours. padding < 0 takes the element's padding.
     */
    private static void _styleField(TextView tv, Style s, boolean error, int padding) {
        if (tv == null) return;

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor((s == null) ? Color.WHITE : s.get(Theme.BGCOLOR, Color.WHITE));
        int border = (s == null) ? DEFAULT_BORDER_COLOR : s.get(Theme.BORDER_COLOR, DEFAULT_BORDER_COLOR);
        if (error) {
            border = (s == null) ? DEFAULT_ALERT_COLOR : s.get(Theme.ALERT_BORDER_COLOR, DEFAULT_ALERT_COLOR);
        }
        gd.setStroke(1, border);
        int radius = _dp(tv, Theme.FIELD_RADIUS);
        gd.setCornerRadius((s == null) ? radius : s.get(Theme.CORNER_RADIUS, radius));
        tv.setBackground(gd);

        if (padding >= 0) {
            tv.setPadding(padding, padding, padding, padding);
        } else if (s != null && (s.has(Theme.LEFT_PADDING) || s.has(Theme.TOP_PADDING))) {
            _applyPadding(tv, s);
        } else {
            int p = _dp(tv, 8);
            tv.setPadding(p, p, p, p);
        }

        Style text = _textStyle(Theme.INPUT_FIELD_TEXT, Theme.INPUT_BLOCK);
        _applyText(tv, (text != null) ? text : s, DEFAULT_FONT_COLOR, 14, false);
        if (s != null && s.has(Theme.PLACEHOLDER_FONT_COLOR)) {
            tv.setHintTextColor(s.get(Theme.PLACEHOLDER_FONT_COLOR, Color.GRAY));
        }
    }

    public static void styleField(TextView tv) {
        _styleField(tv, _style(Theme.FIELD), false, -1);
    }

    /**
     * A field with the given padding in dp.
     */
    public static void styleField(TextView tv, int padding) {
        if (tv == null) return;
        _styleField(tv, _style(Theme.FIELD), false, _dp(tv, padding));
    }

    public static void styleInputField(EditText field, String element, boolean error) {
        _styleField(field, _style(element), error, -1);
    }

    /**
     * A drop-down: the field look without text styling.
     */
    public static void styleSpinner(View v) {
        if (v == null) return;
        Style s = _style(Theme.FIELD);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor((s == null) ? Color.WHITE : s.get(Theme.BGCOLOR, Color.WHITE));
        gd.setStroke(1, (s == null) ? DEFAULT_BORDER_COLOR : s.get(Theme.BORDER_COLOR, DEFAULT_BORDER_COLOR));
        int radius = _dp(v, Theme.FIELD_RADIUS);
        gd.setCornerRadius((s == null) ? radius : s.get(Theme.CORNER_RADIUS, radius));
        v.setBackground(gd);
    }

    public static void styleSpinnerSelectedItem(TextView tv) {
        Style s = _textStyle(Theme.INPUT_FIELD_TEXT, Theme.INPUT_BLOCK);
        if (s == null) s = _style(Theme.FIELD);
        _applyText(tv, s, DEFAULT_FONT_COLOR, 14, false);
    }

    /**
     * A row that can be selected: the list block's selected item colours while selected or
     * pressed.
     */
    public static void styleSelectableListItem(View v) {
        if (v == null) return;
        Style selected = _style(Theme.LIST_BLOCK, Theme.SELECTED_ITEM);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{} };

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            int normal = tv.getCurrentTextColor();
            int sel = (selected == null) ? DEFAULT_LINK_COLOR : selected.get(Theme.FONT_COLOR, DEFAULT_LINK_COLOR);
            tv.setTextColor(new ColorStateList(states, new int[]{ sel, sel, normal }));
        } else {
            int selBg = (selected == null) ? 0xFFE8E8E8 : selected.get(Theme.BGCOLOR, 0xFFE8E8E8);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(states[0], new ColorDrawable(selBg));
            sld.addState(states[1], new ColorDrawable(selBg));
            sld.addState(states[2], new ColorDrawable(Color.TRANSPARENT));
            v.setBackground(sld);
        }
    }

    /**
     * A circular chart: progress, background and border colours and arc thickness of the
     * element.
     */
    public static void styleCircularChart(CircularProgressBar chart, String element) {
        if (chart == null) return;
        Style s = _style(element);
        if (s == null) return;

        if (s.has(Theme.ARC_THICKNESS)) {
            // stored x100: 0.05, 0.10 and 0.15 select the three drawables
            int thickness = s.get(Theme.ARC_THICKNESS, 10);
            chart.setThicknessRatio(thickness <= 7 ? 1 : (thickness >= 13 ? 3 : 2));
        }
        if (s.has(Theme.CHART_SIZE)) {
            chart.setChartSize(s.get(Theme.CHART_SIZE, 70) / 100f);
        }
        try {
            if (s.has(Theme.COMPLETE_COLOR)) chart.setProgressBarColor(s.get(Theme.COMPLETE_COLOR, 0));
            if (s.has(Theme.INCOMPLETE_COLOR)) chart.setBackgroundBarColor(s.get(Theme.INCOMPLETE_COLOR, 0));
            if (s.has(Theme.BORDER_COLOR)) chart.setBorderColor(s.get(Theme.BORDER_COLOR, 0));
        } catch (Exception e) {
            // a progress drawable without the chart layers keeps its colours
        }
    }

    /**
     * A progress block: its background and padding, the bars in the complete and incomplete
     * colours and its texts.
     */
    public static void styleProgressBar(View v) {
        if (v == null) return;
        Style s = _style(Theme.PROGRESS_BAR);
        if (s == null) return;
        _applyBlock(v, s, false, false, true);
        _tintProgressBars(v, s);
        for (TextView tv : _textViews(v)) {
            _applyText(tv, s, DEFAULT_FONT_COLOR, 0, false);
        }
    }

    private static void _tintProgressBars(View v, Style s) {
        if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            if (s.has(Theme.COMPLETE_COLOR)) pb.setProgressTintList(ColorStateList.valueOf(s.get(Theme.COMPLETE_COLOR, 0)));
            if (s.has(Theme.INCOMPLETE_COLOR)) pb.setProgressBackgroundTintList(ColorStateList.valueOf(s.get(Theme.INCOMPLETE_COLOR, 0)));
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                _tintProgressBars(vg.getChildAt(i), s);
            }
        }
    }

    /**
     * The reward fulfilment status bar: earned, pending and processed stages, each in the status
     * chart's complete colour once reached.
     */
    public static void styleStatusBar(FragmentActivity activity, FulfillmentStatusBarView statusBar,
                                      boolean earned, boolean pending, boolean processed) {
        if (statusBar == null) return;
        Style s = _style(Theme.STATUS_CHART);
        if (s != null) {
            if (s.has(Theme.COMPLETE_COLOR)) statusBar.setCompleteColor(s.get(Theme.COMPLETE_COLOR, 0));
            if (s.has(Theme.INCOMPLETE_COLOR)) statusBar.setIncompleteColor(s.get(Theme.INCOMPLETE_COLOR, 0));
        }
        statusBar.setStatus(earned, pending, processed);
    }

    /**
     * The unread message count badge: the unread icon colour with the notification block's font,
     * larger in the two-pane layout.
     */
    public static void styleMessageCount(MessageCountView countView, boolean twoPane) {
        if (countView == null) return;
        Style block = _style(Theme.NOTIFICATION_BLOCK);
        int badge = _iconColor(Theme.UNREAD_ICON, DEFAULT_ALERT_COLOR);
        if (_style(Theme.UNREAD_ICON) == null && block != null && block.has(Theme.BGCOLOR)) {
            badge = block.get(Theme.BGCOLOR, DEFAULT_ALERT_COLOR);
        }
        countView.setBadgeColor(badge);
        countView.setTextColor((block == null) ? Color.WHITE : block.get(Theme.FONT_COLOR, Color.WHITE));
        int size = twoPane ? 16 : 12;
        countView.setTextSize((block == null) ? size : block.get(Theme.FONT_SIZE, size));
        Typeface tf = _typefaceOf(countView.getContext(), block, true);
        if (tf != null) countView.setTypeface(tf);
    }

    /**
     * Styles one tab: selected and deselected segment colours follow the tab's selected state.
     */
    private static void _styleSegment(View tab, Style selected, Style deselected, int radius) {
        int selBg = (selected == null) ? DEFAULT_LINK_COLOR : selected.get(Theme.BGCOLOR, DEFAULT_LINK_COLOR);
        int deselBg = (deselected == null) ? Color.WHITE : deselected.get(Theme.BGCOLOR, Color.WHITE);
        int selText = (selected == null) ? Color.WHITE : selected.get(Theme.FONT_COLOR, Color.WHITE);
        int deselText = (deselected == null) ? DEFAULT_LINK_COLOR : deselected.get(Theme.FONT_COLOR, DEFAULT_LINK_COLOR);

        GradientDrawable on = new GradientDrawable();
        on.setColor(selBg);
        on.setCornerRadius(radius);
        GradientDrawable off = new GradientDrawable();
        off.setColor(deselBg);
        off.setCornerRadius(radius);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_selected}, on);
        sld.addState(new int[]{}, off);
        tab.setBackground(sld);

        if (tab instanceof TextView) {
            TextView tv = (TextView) tab;
            _applyText(tv, deselected, deselText, 14, false);
            tv.setTextColor(new ColorStateList(
                    new int[][]{ new int[]{android.R.attr.state_selected}, new int[]{} },
                    new int[]{ selText, deselText }));
        }
    }

    /**
     * Hands the element's selected and deselected segment colours, border, corners and font to the
     * tab bar, which applies them on init() and reInit().
     */
    private static void _styleTabBar(TabBar bar, String element, String selectedName, String deselectedName) {
        if (bar == null) return;
        Style block = _style(element);
        Style selected = _style(element, selectedName);
        Style deselected = _style(element, deselectedName);

        int selBg = (selected == null) ? DEFAULT_FONT_COLOR : selected.get(Theme.BGCOLOR, DEFAULT_FONT_COLOR);
        int selText = (selected == null) ? Color.WHITE : selected.get(Theme.FONT_COLOR, Color.WHITE);
        int deselBg = (deselected == null) ? Color.WHITE : deselected.get(Theme.BGCOLOR, Color.WHITE);
        int deselText = (deselected == null) ? DEFAULT_FONT_COLOR : deselected.get(Theme.FONT_COLOR, DEFAULT_FONT_COLOR);

        bar.setSelectedColors(selBg, selText);
        bar.setDeselectedColors(deselBg, deselText);
        bar.setBorderColor((block == null) ? selBg : block.get(Theme.BORDER_COLOR, selBg));
        bar.setCornerRadius((block == null) ? 0 : block.get(Theme.CORNER_RADIUS, 0));

        Style font = (deselected != null && deselected.has(Theme.FONT_SIZE)) ? deselected : block;
        int size = (font == null) ? 14 : font.get(Theme.FONT_SIZE, 14);
        bar.setTabFont(_typefaceOf(bar.getContext(), (deselected != null) ? deselected : block, false), size);
    }

    public static void makeTabControl(TabBar bar) {
        _styleTabBar(bar, Theme.SEGMENTED_CONTROL, Theme.SELECTED_SEGMENT, Theme.DESELECTED_SEGMENT);
    }

    /**
     * A tab bar used as an answer selector (e.g. walking / running).
     */
    public static void makeAnswerSelector(TabBar bar) {
        _styleTabBar(bar, Theme.ANSWER_SELECTOR, Theme.ANS_SELECTED, Theme.ANS_DESELECTED);
    }

    /**
     * The page layout segmented control: the selected segment in the selected look, the rest
     * deselected, the "div" dividers in the border colour.
     */
    public static void styleSegmentedControl(View v, ArrayList<TextView> segmentViews, View selectedSegmentView) {
        if (v == null) return;
        Style block = _style(Theme.PLE_SEGMENTED_CONTROL);
        Style selected = _style(Theme.PLE_SEGMENTED_CONTROL, Theme.SELECTED_SEGMENT);
        Style deselected = _style(Theme.PLE_SEGMENTED_CONTROL, Theme.DESELECTED_SEGMENT);
        int border = (block == null) ? DEFAULT_LINK_COLOR : block.get(Theme.BORDER_COLOR, DEFAULT_LINK_COLOR);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor((block == null) ? Color.TRANSPARENT : block.get(Theme.BGCOLOR, Color.TRANSPARENT));
        gd.setCornerRadius((block == null) ? 0 : block.get(Theme.CORNER_RADIUS, 0));
        gd.setStroke(1, border);
        v.setBackground(gd);

        if (segmentViews != null) {
            for (TextView segment : segmentViews) {
                segment.setSelected(segment == selectedSegmentView);
                _styleSegment(segment, selected, deselected, 0);
            }
        }
        _colorTagged(v, "div", border);
    }

    private static void _colorTagged(View v, String tag, int color) {
        if (tag.equals(v.getTag())) v.setBackgroundColor(color);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                _colorTagged(vg.getChildAt(i), tag, color);
            }
        }
    }

    private static int[] _buttonLook(Style s, int bg, int border, int opacity, int font) {
        if (s == null) {
            return new int[]{ bg, border, opacity, 0, font, 16, Theme.NORMAL_VAL, Theme.NORMAL_VAL };
        }
        return new int[]{
                s.get(Theme.BGCOLOR, bg),
                s.get(Theme.BORDER_COLOR, border),
                s.get(Theme.OPACITY, opacity),
                s.get(Theme.FONT_FAMILY, 0),
                s.get(Theme.FONT_COLOR, font),
                s.get(Theme.FONT_SIZE, 16),
                s.get(Theme.FONT_WEIGHT, Theme.NORMAL_VAL),
                s.get(Theme.FONT_STYLE, Theme.NORMAL_VAL) };
    }

    /**
     * A primary or secondary page layout button: its normal, touched ("touchDown") and disabled
     * looks, and corner radius.
     */
    public static void makePageLayoutElementButton(PageLayoutElementButton button, String element) {
        if (button == null) return;
        Style s = _style(element);
        Style touched = _style(element, Theme.TOUCHED_BUTTON);
        Style disabled = _style(element, Theme.DISABLED_BUTTON);

        boolean primary = Theme.PRIMARY_BUTTON.equals(element);
        int bg = primary ? DEFAULT_LINK_COLOR : Color.WHITE;
        int font = primary ? Color.WHITE : DEFAULT_LINK_COLOR;

        int[] n = _buttonLook(s, bg, DEFAULT_LINK_COLOR, 100, font);
        // Without a touched look the normal look is shown at 70 percent of its opacity.
        int[] t;
        if (touched != null) {
            t = _buttonLook(touched, n[0], n[1], n[2], n[4]);
        } else {
            t = n.clone();
            t[2] = n[2] * 70 / 100;
        }
        int[] d = _buttonLook(disabled, 0xFFCCCCCC, 0xFFCCCCCC, 100, 0xFF888888);

        button.setNormalAttributes(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
        button.setTouchedAttributes(t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7]);
        button.setDisabledAttributes(d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7]);
        button.setRadius((s == null) ? _dp(button, Theme.FIELD_RADIUS) : s.get(Theme.CORNER_RADIUS, 0));
        if (s != null && (s.has(Theme.LEFT_PADDING) || s.has(Theme.TOP_PADDING))) {
            _applyPadding(button, s);
        }
        button.init();
    }

    /**
     * Shows a background image: from local storage at once, or fetched and handed to the
     * delegate.
     */
    private static void _loadImage(Context context, String url, int width, FetchServerSideImage.AsyncResponse delegate) {
        Bitmap bm = Utils.loadImageFromStorage(context, url);
        if (bm != null) {
            if (delegate != null) delegate.processFinish(true, url, bm);
        } else {
            new FetchServerSideImage(context, url, null, width, 0, delegate).execute((Void) null);
        }
    }

    /**
     * The screen background behind the fragments: the background element's colour, and its
     * image through the delegate (which hides the background image view when there is none).
     */
    public static void styleAppBackground(Activity activity, FetchServerSideImage.AsyncResponse delegate, ViewGroup parent) {
        Style s = _style(Theme.BACKGROUND);
        if (parent != null && s != null && s.has(Theme.BGCOLOR)) {
            parent.setBackgroundColor(s.get(Theme.BGCOLOR, Color.WHITE));
        }

        String image = (s == null) ? "" : s.string(Theme.BG_IMAGE, "");
        if (image.isEmpty() || activity == null) {
            if (delegate != null) delegate.processFinish(false, "", null);
            return;
        }
        _loadImage(activity, image, activity.getResources().getDisplayMetrics().widthPixels, delegate);
    }

    /**
     * The navigation menu: background colour and image (through the delegate).
     */
    public static void styleNavMenu(Activity activity, FetchServerSideImage.AsyncResponse delegate, View navView) {
        Style s = _style(Theme.NAVIGATION_MENU);
        if (s == null) return;
        if (navView != null && s.has(Theme.BGCOLOR)) {
            navView.setBackgroundColor(s.get(Theme.BGCOLOR, Color.WHITE));
        }
        String image = s.string(Theme.BG_IMAGE, "");
        if (!image.isEmpty() && activity != null) {
            _loadImage(activity, image, 0, delegate);
        }
    }

    /**
     * A navigation menu row: its side paddings and the selected row background.
     */
    public static void styleNavMenuItem(LinearLayout row) {
        if (row == null) return;
        Style s = _style(Theme.NAVIGATION_MENU);
        if (s == null) return;
        row.setPadding(s.get(Theme.LEFT_PADDING, row.getPaddingLeft()), row.getPaddingTop(),
                s.get(Theme.RIGHT_PADDING, row.getPaddingRight()), row.getPaddingBottom());

        Style selected = _style(Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED);
        if (selected != null && selected.has(Theme.BGCOLOR)) {
            StateListDrawable sld = new StateListDrawable();
            ColorDrawable on = new ColorDrawable(selected.get(Theme.BGCOLOR, Color.TRANSPARENT));
            sld.addState(new int[]{android.R.attr.state_selected}, on);
            sld.addState(new int[]{android.R.attr.state_activated}, on);
            sld.addState(new int[]{android.R.attr.state_pressed}, on);
            sld.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            row.setBackground(sld);
        }
    }

    /**
     * The action bar: the top navigation bar colour, the title in the custom view's title view
     * and the menu icon.
     */
    public static void styleActionBar(ActionBar actionBar, String title) {
        if (actionBar == null) return;
        Style bar = _style(Theme.TOP_NAV_BAR);
        if (bar == null) bar = _style(Theme.HEADER);
        if (bar != null && bar.has(Theme.BGCOLOR)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(bar.get(Theme.BGCOLOR, Color.BLACK)));
        }

        View custom = actionBar.getCustomView();
        if (custom == null) {
            if (title != null && !title.isEmpty()) actionBar.setTitle(title);
            return;
        }

        View titleView = custom.findViewById(R.id.titleView);
        if (titleView instanceof TextView) {
            _applyText((TextView) titleView, _textStyle(Theme.HEADER_TITLE, Theme.TOP_NAV_BAR, Theme.HEADER),
                    DEFAULT_HEADER_TEXT_COLOR, 18, true);
            ((TextView) titleView).setText(title);
        }
        View navIcon = custom.findViewById(R.id.nav_iconView);
        if (navIcon instanceof Icon) {
            setIcon((Icon) navIcon, Theme.MENU_ICON);
            if (_style(Theme.MENU_ICON) == null) {
                ((Icon) navIcon).setTextColor(DEFAULT_HEADER_TEXT_COLOR);
            }
        }
    }

    private static TextView _actionView(MenuItem item) {
        if (item == null) return null;
        View v = item.getActionView();
        return (v instanceof TextView) ? (TextView) v : null;
    }

    /**
     * An action bar text item (Edit, Cancel, ...) in the header link style.
     */
    public static void styleMenuItem(MenuItem item, String text) {
        TextView tv = _actionView(item);
        if (tv == null) return;
        tv.setText(text);
        _applyText(tv, _textStyle(Theme.HEADER_LINK, Theme.TOP_NAV_BAR, Theme.HEADER),
                DEFAULT_HEADER_TEXT_COLOR, DEFAULT_MENU_ITEM_SIZE, false);
    }

    /**
     * An action bar text item before any theme is loaded (sign-in screens).
     */
    public static void styleMenuItemDefault(MenuItem item, String text) {
        TextView tv = _actionView(item);
        if (tv == null) return;
        tv.setText(text);
        _applyText(tv, null, DEFAULT_HEADER_TEXT_COLOR, DEFAULT_MENU_ITEM_SIZE, false);
    }

    /**
     * The action bar info icon in the theme's header info icon.
     */
    public static void styleInfoIcon(MenuItem item) {
        TextView tv = _actionView(item);
        if (tv == null) return;
        if (tv instanceof Icon && _style(Theme.INFO_ICON) != null) {
            setIcon((Icon) tv, Theme.INFO_ICON);
        } else {
            _defaultInfoIcon(tv);
        }
    }

    public static void styleInfoIconDefault(MenuItem item) {
        TextView tv = _actionView(item);
        if (tv == null) return;
        _defaultInfoIcon(tv);
    }

    private static void _defaultInfoIcon(TextView tv) {
        tv.setTypeface(_typeface(tv.getContext(), FontManager.FONT_AWESOME, false, false));
        tv.setText(defaultGlyphs.get(Theme.INFO_ICON));
        tv.setTextColor(DEFAULT_INFO_ICON_COLOR);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_INFO_ICON_SIZE);
    }

    /**
     * A dialog in the pop-up style: window background and corners, the title (hidden when null
     * or empty) in the pop-up header style and the title divider.
     */
    public static void styleDialog(Dialog dialog, String title) {
        if (dialog == null) return;
        _styleDialog(dialog, title, null);
    }

    /**
     * Same, for a dialog whose content view is given (a DialogFragment building its view).
     */
    public static void styleDialog(Dialog dialog, String title, View content) {
        if (dialog == null) return;
        _styleDialog(dialog, title, content);
    }

    private static void _styleDialog(Dialog dialog, String title, View content) {
        Style popUp = _style(Theme.POP_UP);
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor((popUp == null) ? Color.WHITE : popUp.get(Theme.BGCOLOR, Color.WHITE));
            gd.setCornerRadius((popUp == null) ? 0 : popUp.get(Theme.CORNER_RADIUS, 0));
            window.setBackgroundDrawable(gd);
        }

        // Only a content view that already exists is searched: looking views up through the
        // dialog would install its window decor, after which window features can no longer be
        // requested. A dialog whose content is not set yet gets its title when it is shown.
        if (content == null && window != null) {
            content = window.peekDecorView();
        }
        if (content == null) {
            final String dialogTitle = title;
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    Window w = ((Dialog) d).getWindow();
                    if (w != null && w.peekDecorView() != null) {
                        _styleDialogTitle(dialogTitle, w.peekDecorView());
                    }
                }
            });
            return;
        }
        _styleDialogTitle(title, content);
    }

    private static void _styleDialogTitle(String title, View content) {
        View titleView = content.findViewById(R.id.titleView);
        if (titleView instanceof TextView) {
            if (title == null || title.isEmpty()) {
                titleView.setVisibility(View.GONE);
            } else {
                _applyText((TextView) titleView, _style(Theme.POP_UP, Theme.POPUP_HEADER), DEFAULT_FONT_COLOR, 18, true);
                ((TextView) titleView).setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        View divider = content.findViewById(R.id.titleDividerView);
        if (divider != null) {
            styleDivider(divider, Theme.POPUP_DIVIDER);
        }
    }

    /**
     * The title bar of a pop-up: the pop-up header colours and the title text.
     */
    public static void styleDialogTitleBar(View titleBar, String title) {
        if (titleBar == null) return;
        Style header = _style(Theme.POP_UP, Theme.POPUP_HEADER);
        if (header != null && header.has(Theme.BGCOLOR)) {
            titleBar.setBackgroundColor(header.get(Theme.BGCOLOR, Color.TRANSPARENT));
        }

        TextView tv;
        if (titleBar instanceof TextView) {
            tv = (TextView) titleBar;
        } else {
            View v = titleBar.findViewById(R.id.titleView);
            tv = (v instanceof TextView) ? (TextView) v : _firstTextView(titleBar);
        }
        if (tv != null) {
            _applyText(tv, header, DEFAULT_FONT_COLOR, 18, true);
            tv.setText(title);
        }
    }
}
