/*
 * Builds the store's item grid. getContent inflates the layout, fills the welcome text and balance
 * from the payload's "data" object, and passes its "items" array to loadList. loadList lays out
 * rows of two tiles, or four in two-pane mode, tags each tile by its running position, fills one
 * tile per item in order, and sizes the leftover tiles of the last row. A tile image comes from
 * local storage when present; otherwise a FetchServerSideImage task is started, and its result
 * reaches delegate, which finds the view through the tileImages map keyed by image URL. getContent
 * must run before loadList, because loadList searches contentView.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.AspectRatioImageView;
import com.obberex.mhc.widgets.Tile;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemsTab {
    public static String TAG = "StoreItemsTab";

    FragmentActivity activity;
    JSONObject storeData;
    View contentView;
    /**
     * Image width in pixels, set in loadList to 60% of the tile width and read again by delegate
     * when a fetched image arrives.
     */
    int tileImageWidth;

    boolean mTwoPane = false;
    boolean biometricsCompleted = false;
    /**
     * Image views waiting on a server fetch, keyed by image URL, so delegate can find the view for
     * a finished download; a later item with the same URL replaces the earlier entry.
     */
    HashMap<String, ImageView> tileImages = new HashMap<String, ImageView>();

    public StoreItemsTab(final FragmentActivity activity, final boolean twoPaneLayout) {
        this.activity = activity;
        mTwoPane = twoPaneLayout;
    }

    public View getContent(JSONObject data) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        contentView = inflater.inflate(R.layout.store_items_layout, null);

        try {
            // A missing "data" object or "items" array throws here; the catch logs it, the
            // remaining steps are skipped, and the view is still returned.
            storeData = data.getJSONObject("data");

            View cb = contentView.findViewById(R.id.contentBlock);
            ThemeManager.makeContentBlock(cb);

            TextView txt = (TextView)contentView.findViewById(R.id.storeDescView);
            ThemeManager.makeBody(txt);
            String desc = Utils.parseJSON(storeData,"welcomeMessage", "");
            txt.setText(desc);

            txt = (TextView)contentView.findViewById(R.id.userBalanceView);
            ThemeManager.styleEmphasisBlock(txt);
            ThemeManager.makeBodyEmphasis(txt);
            txt.setText("Balance: " + Utils.parseJSON(storeData,"balanceString", ""));
            JSONArray earnableItems = storeData.getJSONArray("items");

            loadList(earnableItems);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return contentView;
    }

    public void loadList(JSONArray items) {
        LinearLayout tilesContainer = (LinearLayout)contentView.findViewById(R.id.tiles_container);

        // Clearing first lets loadList run again on the same contentView without stacking
        // duplicate rows.
        tilesContainer.removeAllViews();
        tilesContainer.refreshDrawableState();

        ThemeManager.makeStoreTileBlock(tilesContainer);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int tiles_per_row = 2;
        if (mTwoPane) {
            tiles_per_row = 4;
        }

        // The float cast avoids integer division, so a partial last row still gets a row: 5 items
        // at 2 per row give ceil(2.5) = 3 rows and 6 tile slots.
        int rows = (int) Math.ceil((float)items.length()/tiles_per_row);

        try {
            for (int i = 0; i < rows; i++) {
                View row = inflater.inflate(R.layout.store_row_layout, null, false);
                // Tags number the tiles across rows starting at 1; with 4 per row, row index 1
                // gets Tile-5 to Tile-8. The fill loop below finds tiles only by these tags.
                row.findViewById(R.id.tile1).setTag("Tile-" + (i * tiles_per_row + 1));
                row.findViewById(R.id.tile2).setTag("Tile-" + (i * tiles_per_row + 2));
                if (mTwoPane) {
                    row.findViewById(R.id.tile3).setTag("Tile-" + (i * tiles_per_row + 3));
                    row.findViewById(R.id.tile4).setTag("Tile-" + (i * tiles_per_row + 4));
                }
                tilesContainer.addView(row);
            }

            // Tile width is the device width, cut to 80% in two-pane mode, less the left and right
            // margins in dp converted to pixels, then split evenly; for example, 1080 px less a 10
            // px margin gives 1070, or 535 per tile at 2 per row.
            int tileWidth = UIHelper.getDeviceWidth(activity);
            int dLeft = 2, dRight = 2;
            if (mTwoPane) {
                tileWidth = (int)(tileWidth * 0.8);
                dLeft = dRight = 7;
            }
            tileWidth = tileWidth - (int) UIHelper.convertDpToPixel(dLeft + dRight, activity);
            tileWidth = tileWidth/tiles_per_row;

            int k = 0, l;
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                final String storeItemID = item.getString("storeItemID");
                // The pre-increment maps item j to Tile-(j+1), so items fill the grid in reading
                // order, and k ends equal to the item count.
                View t = tilesContainer.findViewWithTag("Tile-" + (++k));
                Tile tile = (Tile) t;
                tile.setSize(tileWidth);
                tile.setTopText(item.getString("name"));
                tile.setBottomText(item.getString("priceString"));
                ThemeManager.makeStoreTile(tile);
                tile.setVisibility(View.VISIBLE);

                String imageURL = Utils.parseJSON(item, "imageURL", "");
                if (!imageURL.isEmpty()) {
                    AspectRatioImageView imageView = (AspectRatioImageView) t.findViewById(R.id.smallImageView);
                    tileImageWidth = (int) (tileWidth * 0.6);
                    // A stored bitmap is shown at once; otherwise the view is put in tileImages
                    // before the fetch starts, so delegate can find it when the download finishes.
                    Bitmap bmp = Utils.loadImageFromStorage(activity, imageURL);
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);

                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.width = tileImageWidth;
                        imageView.setVisibility(View.VISIBLE);
                        imageView.requestLayout();
                    } else {
                        tileImages.put(imageURL, imageView);
                        new FetchServerSideImage(activity, imageURL, imageView, tileImageWidth, 0, delegate).execute((Void) null);
                    }
                }

                // storeItemID is captured per item, so each tile opens its own item in a
                // StoreItemDetail screen.
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "StoreItemDetail");
                        arguments.putString("user_item_id", storeItemID);
                        arguments.putString("param2", "Incentives");

                        // Open this Store Item.
                        UIHelper.startNewActivity(activity, arguments, mTwoPane);
                    }
                });
                UIHelper.addTouchFeedback(tile);
            }

            // Slots after the last item, such as Tile-6 for 5 items at 2 per row, get the same
            // size and are made visible with no item data set, so the last row keeps equal-width
            // columns.
            for (l = k + 1; l <= tiles_per_row * rows; l++) {
                View tile = tilesContainer.findViewWithTag("Tile-" + (l));
                Tile t = (Tile) tile;
                t.setSize(tileWidth);
                t.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shows a tile image once it has been fetched from the server.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imageName, Bitmap bitmap) {
            // Looks up the view registered under the returned image name; on failure that view is
            // hidden rather than left empty.
            ImageView imageView = tileImages.get(imageName);
            if (success == false)  {
                imageView.setVisibility(View.GONE);
                return;
            }

            if(imageView != null) {
                imageView.setImageBitmap(bitmap);

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Uses the shared tileImageWidth, so a fetched image gets the same width as the
                // cached images from the latest loadList call.
                params.width = tileImageWidth;
                imageView.setVisibility(View.VISIBLE);
                imageView.requestLayout();
            }
        }
    };
}
