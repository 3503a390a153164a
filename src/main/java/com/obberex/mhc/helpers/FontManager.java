/*
 * Resolves font names to numeric ids and ids to TTF files under the assets "fonts/" folder,
 * turning them into Typefaces. getFontId maps a name to an id, and the getTypeface methods load
 * the asset for that id. They fall back to Typeface.DEFAULT whenever the id is unknown or loading
 * fails.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
    public static final String ROOT = "fonts/",
            FONTAWESOME = ROOT + "fontawesome.ttf";
    public static int ARIMO = 1;
    public static int FONT_AWESOME = 11;
    private static final Map<String, Integer> fontIds = new HashMap<String, Integer>();
    static {
        fontIds.put("Arimo", 1);
        // The bold and italic Arimo ids have no entry in fonts, so getTypeface returns
        // Typeface.DEFAULT for them.
        fontIds.put("Arimo-Bold", 100);
        fontIds.put("Arimo-Italic", 101);
        fontIds.put("Arimo-BoldItalic", 102);
        fontIds.put("Merriweather", 2);
        fontIds.put("Lora", 3);
        fontIds.put("Open Sans", 4);
        fontIds.put("PT Serif", 5);
        fontIds.put("Roboto", 6);
        fontIds.put("Roboto Condensed", 7);
        fontIds.put("Source Sans Pro", 8);
        fontIds.put("Ubuntu", 9);
        fontIds.put("Vollkorn", 10);
        fontIds.put("FontAwesome", 11);
        fontIds.put("Thrive", 12);
    }

    private static final Map<Integer, String> fonts;
    static {
        fonts = new HashMap<Integer, String>();
        fonts.put(1, "Arimo-Regular.ttf");
        fonts.put(2, "Merriweather-Regular.ttf");
        fonts.put(3, "Lora-Regular.ttf");
        fonts.put(4, "OpenSans-Regular.ttf");
        fonts.put(5, "PT_Serif-Web-Regular.ttf");
        fonts.put(6, "Roboto-Regular.ttf");
        fonts.put(7, "RobotoCondensed-Regular.ttf");
        fonts.put(8, "SourceSansPro-Regular.ttf");
        fonts.put(9, "Ubuntu-Regular.ttf");
        fonts.put(10, "Vollkorn-Regular.ttf");
        fonts.put(11, "fontawesome.ttf");
        fonts.put(12, "FSThriveElliotWeb-Regular.ttf");
    }
    /**
     * Loads the asset on each call; an unknown id or an asset error yields Typeface.DEFAULT.
     */
    public static Typeface getTypeface(Context context, int fontID) {
        try {
            if (fonts.containsKey(fontID)) {
                String fontPath = ROOT + fonts.get(fontID);
                return Typeface.createFromAsset(context.getAssets(), fontPath);
            }
        }catch (Exception exp) {
        }
        return Typeface.DEFAULT;
    }
    public static Typeface getTypeface(Context context, int fontID, boolean bold, boolean italic) {

        try {
            // For an unknown id fontPath is null; with bold or italic set, the replace throws and
            // the fallbacks also end at Typeface.DEFAULT.
            String fontPath = fonts.get(fontID);
            // Style is chosen by renaming the file: id 1 with bold and italic asks for
            // "fonts/Arimo-BoldItalic.ttf", while names without "Regular", such as
            // fontawesome.ttf, stay unchanged.
            if (bold && !italic) {
                fontPath = fontPath.replace("Regular", "Bold");
            } else if (!bold && italic) {
                fontPath = fontPath.replace("Regular", "Italic");
            } else if (bold && italic) {
                fontPath = fontPath.replace("Regular", "BoldItalic");
            }
            if (fonts.containsKey(fontID)) {
                fontPath = ROOT + fontPath;
                return Typeface.createFromAsset(context.getAssets(), fontPath);
            }
        } catch(Exception exp) {
            // If that asset fails, a bold request retries the Bold file, then any request retries
            // the Regular file; for id 1 that is Arimo-Bold.ttf, then Arimo-Regular.ttf.
            if (bold) {
                // retry with the bold variant of the font
                try {
                    String fontPath = fonts.get(fontID);
                    fontPath = fontPath.replace("Regular", "Bold");
                    fontPath = ROOT + fontPath;
                    return Typeface.createFromAsset(context.getAssets(), fontPath);
                } catch (Exception exp1) {}
            }
            try {
                if (fonts.containsKey(fontID)) {
                    String fontPath = ROOT + fonts.get(fontID);
                    return Typeface.createFromAsset(context.getAssets(), fontPath);
                }
            } catch (Exception exp1) {}
        }
        return Typeface.DEFAULT;
    }

    public static int getFontId(String fontName) {
        try {
            if (fontIds.containsKey(fontName))
                return fontIds.get(fontName);
        } catch (Exception exp) {}
        // Unknown or null names map to 1, the Arimo id.
        return 1;
    }
}
