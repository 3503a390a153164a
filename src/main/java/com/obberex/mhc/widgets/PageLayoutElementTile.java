/*
 * A square tile view that inflates ple_tile_layout into itself and shows a centre label, an
 * optional background image, a rounded or circular image, and leading and trailing icons or images
 * that change with a selected flag. Callers set the styling fields (corner radius, border colour,
 * opacity, size) and the per-state icon names, image URLs and sizes through setters, then call the
 * methods that build the views, which read those fields at that moment. displayState() picks an
 * icon, an image or nothing for each side and then hands the whole tile to ThemeManager for theme
 * styling. Images come from a data URI, local storage or an asynchronous FetchServerSideImage
 * request, and pendingImagePaths remembers the last path asked for each view so a late download
 * cannot overwrite a newer choice.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class PageLayoutElementTile extends RelativeLayout {
    private static final String TAG = "PageLayoutElementTile";
    /**
     * alpha starts at 255, which is opaque, while opacity starts at 0; the two agree only after
     * setOpacity() has been called.
     */
    int size, alpha = 0xFF, cornerRadius = 0, borderColor = 0, bgColor = 0, opacity = 0;
    /**
     * isSelectionListItem decides in init() which label view is used and whether the list-item
     * block shows; only the boolean constructor sets it.
     */
    boolean selected = false, isSelectionListItem = false;
    String bgImageURL = "", itemID = "";
    View rootView;
    TextView centerLabel;
    public FrameLayout tileFrame;
    String leadingSelectedImageURL, leadingDeselectedImageURL, leadingSelectedIcon, leadingDeselectedIcon;
    String trailingSelectedImageURL, trailingDeselectedImageURL, trailingSelectedIcon, trailingDeselectedIcon;
    int leadingSelectedImageWidth, leadingSelectedImageHeight, leadingDeselectedImageWidth, leadingDeselectedImageHeight;
    int trailingSelectedImageWidth, trailingSelectedImageHeight, trailingDeselectedImageWidth, trailingDeselectedImageHeight;
    /**
     * Latest image path requested for each leading or trailing image view; written on every
     * _loadImage call and read by the download callback to drop stale results.
     */
    private final HashMap<View, String> pendingImagePaths = new HashMap<>();

    public PageLayoutElementTile(Context context) {
        super(context);
        init(context);
    }

    public PageLayoutElementTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageLayoutElementTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PageLayoutElementTile(Context context, boolean isSelectionListItem) {
        super(context);
        // Assigned after the field initializers and before init(), so the list-item layout choice
        // takes effect.
        this.isSelectionListItem = isSelectionListItem;
        init(context);
    }

    private void init(Context context) {

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        // Inflating with this as root attaches the layout to the tile, so rootView is the tile
        // itself and every later findViewById searches the inflated children.
        rootView = li.inflate(R.layout.ple_tile_layout, this);

        if (rootView != null) {

            tileFrame = rootView.findViewById(R.id.tile_frameView);

            // List items use the label inside the list-item block and show that block; plain tiles
            // use the centre label and hide the block.
            if (isSelectionListItem) {
                centerLabel = rootView.findViewById(R.id.listItemLabelView);
                rootView.findViewById(R.id.listItemBlockView).setVisibility(VISIBLE);
            } else {
                centerLabel = rootView.findViewById(R.id.tile_centerLabel);
                rootView.findViewById(R.id.listItemBlockView).setVisibility(GONE);
            }

            centerLabel.setVisibility(VISIBLE);
        }

        UIHelper.addTouchFeedback(this);
    }

    /**
     * Uses the current cornerRadius, borderColor and alpha, so set those and call setOpacity()
     * before calling this.
     */
    public void initImageTile(Drawable source) {

        RoundedCornerImageView iv = rootView.findViewById(R.id.tile_image);
        _setImage(iv, source);
    }

    /**
     * Passes the current size to the circular image, so setSize() should come first.
     */
    public void initCircularImageTile(Drawable source) {

        CircularImage ci = rootView.findViewById(R.id.tile_circularImg);
        ci.initImageTile(size, source);

        ci.setVisibility(VISIBLE);
    }

    /**
     * The tile must already carry LinearLayout.LayoutParams, that is, sit in a LinearLayout, or
     * the cast fails. Sets the tile to size by size and the inner frame to full width and size
     * high.
     */
    public void setSize(int size) {

        this.size = size;
        LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams) this.getLayoutParams();
        lLP.height = size;
        lLP.width = size;
        this.setLayoutParams(lLP);

        LayoutParams rLP = new LayoutParams(LayoutParams.MATCH_PARENT, size);
        tileFrame.setLayoutParams(rLP);

        this.invalidate();
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // Turns a 0 to 100 percentage into a 0 to 255 alpha with integer division; for example 40
        // gives 10200 / 100 = 102. Views already drawn keep their old alpha until they are imaged
        // again.
        alpha = (opacity * 255) / 100;
    }

    @Override
    public boolean hasShadow() {
        // The shadow setting comes from the theme's selection item block; a selected tile reads
        // the highlighted variant instead, and only a positive shadow elevation counts.
        HashMap<String, Integer> tileAttrs = MhcUser.getInstance().theme.getElement(Theme.SELECTION_ITEM_BLOCK);

        if (tileAttrs == null) {
            return false;
        }

        if (isSelected()) {
            tileAttrs = MhcUser.getInstance().theme.getElement(Theme.SELECTION_ITEM_BLOCK, Theme.HIGHLIGHTED);
        }

        int elevation = 0;
        if (tileAttrs.containsKey(Theme.SHADOW_ELEVATION)) {
            elevation = tileAttrs.get(Theme.SHADOW_ELEVATION);
        }

        return (elevation > 0);
    }

    /**
     * Shared by the foreground and background images: it centre-crops, rounds the corners, draws
     * the border with the tile's alpha applied, then makes the view visible.
     */
    private void _setImage(RoundedCornerImageView iv, Drawable image) {

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setCornerRadius(cornerRadius);
        iv.setBorderColor(ThemeManager.getAlphaColor(borderColor, alpha));
        iv.setImageDrawable(image);

        iv.setVisibility(VISIBLE);
    }

    public void setBackgroundImage() {

        final RoundedCornerImageView bgiv = rootView.findViewById(R.id.tile_bgimage);

        // An empty URL hides the background view; otherwise a stored copy is used at once, and
        // only a miss starts a download.
        if (!bgImageURL.isEmpty()) {

            Bitmap b = Utils.loadImageFromStorage(this.getContext(), bgImageURL);
            if (b != null) {
                // Use thumbnail loaded from file and size to match our tile
                BitmapDrawable source = new BitmapDrawable(this.getContext().getResources(), b);
                _setImage(bgiv, source); // This will make it visible
                // ImageView.setAlpha(int) takes a 0 to 255 value, the same range as alpha.
                bgiv.setAlpha(alpha);
            } else {
                // Requests the image with the tile size as width and 0 as height; the result
                // arrives in delegate below.
                FetchServerSideImage ssi = new FetchServerSideImage(this.getContext(),bgImageURL, null, size, 0, delegate);
                ssi.execute((Void) null);
            }
        } else {
            bgiv.setVisibility(GONE);
        }
    }

    /**
     * Callback for the background download. It looks the view up when the result arrives, and a
     * failed fetch leaves the background unchanged.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean result, String requestedURL, Bitmap b) {

            RoundedCornerImageView iv = rootView.findViewById(R.id.tile_bgimage);
            if (!result) {
                return;
            }

            BitmapDrawable source = new BitmapDrawable(getContext().getResources(), b);
            if (iv != null) {
                _setImage(iv, source); // This will make it visible
                iv.setAlpha(alpha);
            }
        }
    };

    /**
     * Flips the flag and redraws, unlike setSelected(), which only stores it.
     */
    public void toggleState() {

        selected = !selected;
        displayState();
    }

    /**
     * For each side, an icon name wins over an image URL, and with neither both views are hidden.
     * The image view is made visible before _loadImage so the download callback's visibility check
     * passes; switching a side to an icon hides it, so a late result for the old URL is ignored.
     */
    public void displayState() {

        AspectRatioImageView lImageView = rootView.findViewById(R.id.leadingImageView);
        Icon lIconView = rootView.findViewById(R.id.leadingIconView);
        AspectRatioImageView tImageView = rootView.findViewById(R.id.trailingImageView);
        Icon tIconView = rootView.findViewById(R.id.trailingIconView);

        if (isSelected()) {

            if (leadingSelectedIcon != null) {
                ThemeManager.setIcon(lIconView, leadingSelectedIcon);
                lIconView.setVisibility(VISIBLE);
                lImageView.setVisibility(GONE);
            } else if (leadingSelectedImageURL != null) {
                lIconView.setVisibility(GONE);
                lImageView.setVisibility(VISIBLE);
                _loadImage(lImageView, leadingSelectedImageURL, leadingSelectedImageWidth, leadingSelectedImageHeight);
            } else {
                lImageView.setVisibility(GONE);
                lIconView.setVisibility(GONE);
            }

            if (trailingSelectedIcon != null) {
                ThemeManager.setIcon(tIconView, trailingSelectedIcon);
                tIconView.setVisibility(VISIBLE);
                tImageView.setVisibility(GONE);
            } else if (trailingSelectedImageURL != null) {
                tIconView.setVisibility(GONE);
                tImageView.setVisibility(VISIBLE);
                _loadImage(tImageView, trailingSelectedImageURL, trailingSelectedImageWidth, trailingSelectedImageHeight);
            } else {
                tImageView.setVisibility(GONE);
                tIconView.setVisibility(GONE);
            }
        } else {

            if (leadingDeselectedIcon != null) {
                ThemeManager.setIcon(lIconView, leadingDeselectedIcon);
                lIconView.setVisibility(VISIBLE);
                lImageView.setVisibility(GONE);
            } else if (leadingDeselectedImageURL != null) {
                lIconView.setVisibility(GONE);
                lImageView.setVisibility(VISIBLE);
                _loadImage(lImageView, leadingDeselectedImageURL, leadingDeselectedImageWidth, leadingDeselectedImageHeight);
            } else {
                lImageView.setVisibility(GONE);
                lIconView.setVisibility(GONE);
            }

            if (trailingDeselectedIcon != null) {
                ThemeManager.setIcon(tIconView, trailingDeselectedIcon);
                tIconView.setVisibility(VISIBLE);
                tImageView.setVisibility(GONE);
            } else if (trailingDeselectedImageURL != null) {
                tIconView.setVisibility(GONE);
                tImageView.setVisibility(VISIBLE);
                _loadImage(tImageView, trailingDeselectedImageURL, trailingDeselectedImageWidth, trailingDeselectedImageHeight);
            } else {
                tImageView.setVisibility(GONE);
                tIconView.setVisibility(GONE);
            }
        }

        // Theme styling runs last, after both sides are settled, and is told whether this tile is
        // a list item.
        ThemeManager.styleSelectionItemBlock(this, isSelectionListItem);
    }

    public void setCenterText(String label) { centerLabel.setText(label); }

    public void setCenterTextColor(int color) { centerLabel.setTextColor(color); }

    public void setCenterTextSize(int fontSize) {
        centerLabel.setTextSize(fontSize);
    }

    public TextView getCenterLabel() { return centerLabel; }

    public int getCornerRadius() { return cornerRadius; }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBorderColor() { return borderColor; }

    public void setBorderColor(int borderColor) { this.borderColor = borderColor; }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) { this.bgColor = bgColor; }

    public String getBgImageURL() { return bgImageURL; }

    public void setBgImageURL(String bgImageURL) { this.bgImageURL = bgImageURL; }

    public int getOpacity() { return opacity; }

    @Override
    public boolean isSelected() { return selected; }

    /**
     * Overrides View's own selected handling: only the local flag changes and nothing is redrawn,
     * so call displayState() afterwards.
     */
    @Override
    public void setSelected(boolean selected) { this.selected = selected; }

    public String getItemID() { return itemID; }

    public void setItemID(String itemID) { this.itemID = itemID; }

    /**
     * These widths and heights are multiplied by the device density in _loadImage before they are
     * used as pixel sizes.
     */
    public void setLeadingSelectedImageWidth(int leadingSelectedImageWidth) { this.leadingSelectedImageWidth = leadingSelectedImageWidth; }
    public void setLeadingSelectedImageHeight(int leadingSelectedImageHeight) { this.leadingSelectedImageHeight = leadingSelectedImageHeight; }
    public void setLeadingDeselectedImageWidth(int leadingDeselectedImageWidth) { this.leadingDeselectedImageWidth = leadingDeselectedImageWidth; }
    public void setLeadingDeselectedImageHeight(int leadingDeselectedImageHeight) { this.leadingDeselectedImageHeight = leadingDeselectedImageHeight; }
    public void setTrailingSelectedImageWidth(int trailingSelectedImageWidth) { this.trailingSelectedImageWidth = trailingSelectedImageWidth; }
    public void setTrailingSelectedImageHeight(int trailingSelectedImageHeight) { this.trailingSelectedImageHeight = trailingSelectedImageHeight; }
    public void setTrailingDeselectedImageWidth(int trailingDeselectedImageWidth) { this.trailingDeselectedImageWidth = trailingDeselectedImageWidth; }
    public void setTrailingDeselectedImageHeight(int trailingDeselectedImageHeight) { this.trailingDeselectedImageHeight = trailingDeselectedImageHeight; }
    /**
     * A non-null icon name for a side and state takes precedence over that state's image URL in
     * displayState().
     */
    public void setLeadingSelectedIcon(String leadingSelectedIcon) { this.leadingSelectedIcon = leadingSelectedIcon; }
    public void setLeadingDeselectedIcon(String leadingDeselectedIcon) { this.leadingDeselectedIcon = leadingDeselectedIcon; }
    public void setTrailingSelectedIcon(String trailingSelectedIcon) { this.trailingSelectedIcon = trailingSelectedIcon; }
    public void setTrailingDeselectedIcon(String trailingDeselectedIcon) { this.trailingDeselectedIcon = trailingDeselectedIcon; }
    /**
     * Image URLs may also be data: URIs, which _loadImage decodes inline without a download.
     */
    public void setLeadingSelectedImageURL(String leadingSelectedImageURL) { this.leadingSelectedImageURL = leadingSelectedImageURL; }
    public void setLeadingDeselectedImageURL(String leadingDeselectedImageURL) { this.leadingDeselectedImageURL = leadingDeselectedImageURL; }
    public void setTrailingSelectedImageURL(String trailingSelectedImageURL) { this.trailingSelectedImageURL = trailingSelectedImageURL; }
    public void setTrailingDeselectedImageURL(String trailingDeselectedImageURL) { this.trailingDeselectedImageURL = trailingDeselectedImageURL; }

    private void _loadImage(final AspectRatioImageView image, String imagePath, final int width, final int height) {
        // The density keeps its fraction. For example, at 2.75 a width of 24 becomes 66.
        float density =  MhcUser.getInstance().getDeviceDensity();
        // Recorded before any branch, so a later synchronous load for the same view also
        // supersedes an earlier download still in flight.
        pendingImagePaths.put(image, imagePath);
        Bitmap b;
        // imagePath must not be null; displayState() calls this only after checking the URL
        // against null.
        if (imagePath.startsWith("data:")) {
            // inline data URI
            b = Utils.getImageFromDataURI(imagePath);
        } else {
            // try to load locally
            b = Utils.loadImageFromStorage(this.getContext(), imagePath);
            if (b == null) {
                // not stored locally, fetch from the server
                FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
                    @Override
                    public void processFinish(boolean result, String requestedURL, Bitmap b) {
                        if (image != null && result && imagePath.equals(pendingImagePaths.get(image)) && image.getVisibility() == VISIBLE) {
                            image.setImageBitmap(b);
                            image.getLayoutParams().width = (int) (width * density);
                            image.getLayoutParams().height = (int) (height * density);
                            image.requestLayout();
                        }
                    }
                };
                // b stays null on this path, so the block below is skipped and the fetch result is
                // applied later by the delegate. The fetch gets no view, so only the delegate, after
                // its check, sets the image.
                FetchServerSideImage ssi = new FetchServerSideImage(this.getContext(), imagePath, null, (int) (width * density), 0, delegate);
                ssi.execute((Void) null);
            }
        }

        // Synchronous results are applied at once and sized like the download path; the int cast
        // truncates, so a width of 25 at density 2.75 gives 68, not 69.
        if (b != null) {
            image.setImageBitmap(b);
            image.getLayoutParams().width = (int) (width * density);
            image.getLayoutParams().height = (int) (height * density);
            image.requestLayout();
        }
    }
}
