/*
 * A square, themed tile widget. It inflates tile_layout into itself and fills top, center, bottom
 * and icon labels, plus optional progress-chart, image and circular-image layers. Callers set
 * plain fields first: size, opacity, corner radius, colours and the background image key. The
 * styling methods such as styleBackground, styleLabel and initChartTile read those fields when
 * they run, so the setters must be called before them. A background image comes from local storage
 * when it is there; otherwise it is fetched in the background and applied later by the delegate
 * callback.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class Tile extends RelativeLayout {

    private static final String TAG = "Tile";
    /**
     * Position keys understood by styleLabel; any other string falls through to its LEFT-gravity
     * branch.
     */
    public static String TOP_LABEL = "top";
    public static String CENTER_LABEL = "center";
    public static String BOTTOM_LABEL = "bottom";
    public static String ICON_LABEL = "icon";

    CircularProgressBar chart;
    TextView topLabel;
    TextView centerLabel;
    TextView bottomLabel;
    TextView iconLabel;
    int size;
    /**
     * Alpha from 0 to 255, derived from opacity by setOpacity; it stays fully opaque until
     * setOpacity is called.
     */
    int alpha = 255;
    int cornerRadius = 0;
    /**
     * Zero means no stroke is drawn on a solid-colour background.
     */
    int borderColor = 0;
    int bgColor = 0;
    /**
     * An empty string makes styleBackground draw a solid colour; anything else is treated as an
     * image key.
     */
    String bgImageURL = "";
    int opacity = 0; // 0 - 100
    View rootView;

    /**
     * Callback for the asynchronous fetch started in styleBackground; it applies the bitmap with
     * the corner radius, border colour and alpha current when it fires, not when the fetch began.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String tileFormat, Bitmap bmpImg) {
            RoundedCornerImageView img = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
            // On a failed fetch the background image view is left as it was.
            if (!success) {
                return;
            }
            Drawable drawable = new BitmapDrawable(getContext().getResources(), bmpImg);
            if (img != null) {
                _setImage(img, drawable);
                img.setAlpha(alpha);
            }

        }
    };

    public Tile(Context context) {
        super(context);
        init(context);
    }

    public Tile (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Tile (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the inflated views are attached to this tile and the root itself is
        // returned, so rootView is this view.
        rootView = inflater.inflate(R.layout.tile_layout, this);
        if (rootView != null) {
            chart = (CircularProgressBar) rootView.findViewById(R.id.control);
            centerLabel = (TextView) rootView.findViewById(R.id.tile_centerLabel);
            bottomLabel = (TextView) rootView.findViewById(R.id.tile_bottomLabel);
            topLabel = (TextView) rootView.findViewById(R.id.tile_topLabel);
            iconLabel = (TextView) rootView.findViewById(R.id.tile_iconView);
        }
        UIHelper.addTouchFeedback(this);
    }

    /**
     * x and y are fractions of size, so size must be set first. For example, size 200, x 0.1 and y
     * 0.05 give leftMargin 20 and topMargin -10, which shifts the chart up.
     */
    public void initChartTile(int percentvalue, int chartBarColor, int chartBGColor, int borderColor, float textSize, float thickness, float x, float y)  {

        // Only exact thickness values 0.05f and 0.15f pick the thin or thick ratio; every other
        // value uses the 10 ratio.
        int thicknessRatio = CircularProgressBar.THICKNESS_RATIO_10;
        if (thickness == 0.05f) {
            thicknessRatio = CircularProgressBar.THICKNESS_RATIO_5;
        } else if (thickness == 0.15f) {
            thicknessRatio = CircularProgressBar.THICKNESS_RATIO_15;
        }

        chart.setThicknessRatio(thicknessRatio);

        chart.setSize(size, textSize);
        int offset = size * -1;
        // The chart's layout params are cast to FrameLayout params and changed in place.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chart.getLayoutParams();
        params.topMargin = (int) (offset * y);
        params.leftMargin = (int) (size * x);
        chart.setProgress(percentvalue);
        chart.setProgressBarColor(chartBarColor);
        chart.setBackgroundBarColor(chartBGColor);
        chart.setBorderColor(borderColor);
        chart.setVisibility(View.VISIBLE);
    }

    /**
     * The icon takes the centre slot, so the centre label is hidden, and the icon is then styled
     * with the iconText theme attributes.
     */
    public void styleIcon(JSONObject theme, String value) {

        Icon iv = (Icon) rootView.findViewById(R.id.tile_iconView);
        iv.setVisibility(View.VISIBLE);
        centerLabel.setVisibility(View.GONE);
        iv.setText(value);
        styleLabel(theme, ICON_LABEL);
    }

    public void initImageTile(Drawable drawable) {
        RoundedCornerImageView img = (RoundedCornerImageView) rootView.findViewById(R.id.tile_image);
        _setImage(img, drawable);
    }

    public void initCircularImageTile(Drawable drawable) {

        CircularImage img = (CircularImage) rootView.findViewById(R.id.tile_circularImg);
        // The circular image is sized from the tile's size field, so setSize must come first.
        img.initImageTile(size, drawable);
        img.setVisibility(View.VISIBLE);
    }

    private void _setImage(RoundedCornerImageView img, Drawable d) {

        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setCornerRadius(this.cornerRadius);
        // The border colour is combined with the current alpha, so setOpacity must come before any
        // image is set.
        img.setBorderColor(ThemeManager.getAlphaColor(this.borderColor, alpha));
        img.setImageDrawable(d);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * Assumes the tile already has LinearLayout layout params, i.e. it sits in a LinearLayout;
     * width and height are both set to size, keeping the tile square.
     */
    public void setSize(int size) {

        this.size = size;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.height = size;
        params.width = size;
        setLayoutParams(params);
        invalidate();

        chart.setSize(size);
    }

    public void setOpacity(int opacity) {

        this.opacity = opacity;
        // Integer percent to 0–255 scale, truncating; for example, 50 gives 12750 / 100 = 127.
        alpha = (opacity * 255) / 100;

    }

    /**
     * Reads cornerRadius, borderColor, bgColor, bgImageURL, size and alpha, so all of them must be
     * set before this call.
     */
    public void styleBackground() {

        Drawable drawable = null;

        if (!this.bgImageURL.isEmpty()) {

            // BG is image

            Bitmap bmpImg = Utils.loadImageFromStorage(getContext(), this.bgImageURL);
            // A cached bitmap is applied at once. Otherwise a fetch is started whose result
            // reaches the delegate later, with size passed along for the request.
            if (bmpImg != null) {
                drawable = new BitmapDrawable(getContext().getResources(), bmpImg);

                RoundedCornerImageView img = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
                _setImage(img, drawable);
                // For images the opacity is applied to the image view, whereas solid backgrounds
                // apply it to the background drawable.
                img.setAlpha(this.alpha);
            } else {
                FetchServerSideImage fetchImg = new FetchServerSideImage(getContext(), this.bgImageURL, null, this.size, 0, delegate);
                fetchImg.execute((Void) null);
            }

        } else {

            // BG is solid color
            GradientDrawable gradDraw = new GradientDrawable();
            gradDraw.setShape(GradientDrawable.RECTANGLE);
            // Eight values are needed: an x and a y radius for each of the four corners, all set
            // to the same cornerRadius.
            gradDraw.setCornerRadii(new float[]{this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius});
            gradDraw.setColor(this.bgColor);
            if (this.borderColor != 0) {
                // The stroke is 2 px wide and uses the raw border colour, without the alpha
                // applied to images.
                gradDraw.setStroke(2, this.borderColor);
            }

            drawable = gradDraw;

            int sdk = Build.VERSION.SDK_INT;
            // setBackground exists only from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(drawable);
            } else {
                this.setBackgroundDrawable(drawable);
            }

            // Applies opacity to the fill and stroke together; for example, opacity 40 gives alpha
            // 102.
            getBackground().setAlpha(this.alpha);
        }
    }

    /**
     * Picks the label, its vertical gravity, the theme key holding its font attributes and its
     * horizontal alignment, then positions it using size, which must already be set.
     */
    public void styleLabel(JSONObject theme, String position) {

        TextView label = topLabel;
        String align = "center";
        HashMap<String,Integer> attrs = new HashMap<String, Integer>();
        Theme t = MhcUser.getInstance().theme;

        // The centre and icon positions keep CENTER_VERTICAL; only top and bottom change it.
        int gravity = Gravity.CENTER_VERTICAL;
        String attrPropName = "";

        if (position.equals(Tile.TOP_LABEL)) {
            label = topLabel;
            gravity = Gravity.TOP;
            attrPropName = "topText";
            align = Utils.parseJSON(theme, "topTextAlignment", "center");
        } else if (position.equals(Tile.CENTER_LABEL)) {
            label = centerLabel;
            attrPropName = "centerText";
            align = Utils.parseJSON(theme, "centerTextAlignment", "center");
        } else if (position.equals(Tile.BOTTOM_LABEL)) {
            label = bottomLabel;
            gravity = Gravity.BOTTOM;
            attrPropName = "bottomText";
            align = Utils.parseJSON(theme, "bottomTextAlignment", "center");
        } else if (position.equals(Tile.ICON_LABEL)) {
            label = iconLabel;
            attrPropName = "iconText";
            align = Utils.parseJSON(theme, "iconTextAlignment", "center");
        } else {
            // An unknown position keeps the top label and leaves attrPropName empty.
            gravity = Gravity.LEFT;
        }

        // If the theme has no object under the key, the error is swallowed and the label gets an
        // empty attribute map.
        try {
            attrs = t._loadAttributes(theme.getJSONObject(attrPropName));
        } catch (Exception e) {

        }

        ThemeManager._applyFontAttributes(label, attrs);

        label.setGravity(gravity);

        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        label.setLayoutParams(layoutparams);
        // A zero measure spec is UNSPECIFIED, so the measured width is the text's natural width,
        // unconstrained by the tile.
        label.measure(0, 0);
        int calcWidth = label.getMeasuredWidth();
        int alignOffsetLeft = 0;

        // With size 200 and a text width of 80, "center" gives an offset of 60 and "right" gives
        // 120; any other value keeps 0, which is left-aligned.
        if (align.equals("center")) {
            alignOffsetLeft = (this.size-calcWidth)/2;
        } else if (align.equals("right")) {
            alignOffsetLeft = this.size - calcWidth;
        }

        // Text wider than the tile would produce a negative offset, so it is pinned to the left
        // edge.
        if (alignOffsetLeft < 0) {
            alignOffsetLeft = 0;
        }

        if (position.equals(Tile.TOP_LABEL)) {
            String offsetX = Utils.parseJSON(theme, Theme.TOPTEXT_X_OFFSET, "0");
            String offsetY = Utils.parseJSON(theme, Theme.TOPTEXT_Y_OFFSET, "0");

            int pixelOffsetX = (int) (this.size * Float.valueOf(offsetX));
            int pixelOffsetY = (int) (this.size * Float.valueOf(offsetY));
            layoutparams.leftMargin = alignOffsetLeft + pixelOffsetX;
            // The top margin is the negated offset, so a positive y offset moves the label up. For
            // example, size 200 and y 0.1 give a margin of -20.
            layoutparams.topMargin = pixelOffsetY * -1;

        } else if (position.equals(Tile.BOTTOM_LABEL)) {
            String offsetX = Utils.parseJSON(theme, Theme.BOTTOMTEXT_X_OFFSET, "0");
            String offsetY = Utils.parseJSON(theme, Theme.BOTTOMTEXT_Y_OFFSET, "0");

            int pixelOffsetX = (int) (this.size * Float.valueOf(offsetX));
            int pixelOffsetY = (int) (this.size * Float.valueOf(offsetY));
            layoutparams.leftMargin = alignOffsetLeft + pixelOffsetX;
            // For the bottom label, a positive y offset becomes a bottom margin, which also pushes
            // the label upward from the bottom edge.
            layoutparams.bottomMargin = pixelOffsetY;

        } else {
            // The centre, icon and unknown positions all share the centre offset keys.
            String offsetX = Utils.parseJSON(theme, Theme.CENTER_X_OFFSET, "0");
            String offsetY = Utils.parseJSON(theme, Theme.CENTER_Y_OFFSET, "0");

            int pixelOffsetX = (int) (this.size * Float.valueOf(offsetX));
            int pixelOffsetY = (int) (this.size * Float.valueOf(offsetY));
            layoutparams.leftMargin = alignOffsetLeft + pixelOffsetX;
            layoutparams.topMargin = pixelOffsetY * -1;
        }
    }

    public void setTopText(String s) {
        topLabel.setText(s);
    }

    public void setCenterText(String s) {
        centerLabel.setText(s);
    }

    public void setBottomText(String s) {
        bottomLabel.setText(s);
    }

    public void setTopTextColor(int c) {
        topLabel.setTextColor(c);
    }

    public void setCenterTextColor(int c) {
        centerLabel.setTextColor(c);
    }

    public void setBottomTextColor(int c) {
        bottomLabel.setTextColor(c);
    }

    public void setTopTextSize(int s) {
        topLabel.setTextSize(s);
    }

    public void setCenterTextSize(int s) {
        centerLabel.setTextSize(s);
    }

    public void setBottomTextSize(int s) {
        bottomLabel.setTextSize(s);
    }

    public TextView getTopLabel() {
        return topLabel;
    }

    public TextView getCenterLabel() {
        return centerLabel;
    }

    public TextView getBottomLabel() { return bottomLabel; }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public String getBgImageURL() {
        return bgImageURL;
    }

    public void setBgImageURL(String bgImageURL) {
        this.bgImageURL = bgImageURL;
    }

    public int getOpacity() {
        return opacity;
    }
}
