/*
 * Builds raffle list rows from GenericItem records. An item with id "0" becomes a "no items"
 * message; any other item gets a name, an optional image and an optional deadline line. The image
 * named by getText1 is read from local storage first. When that fails, a server fetch is started
 * once per file name, and the requesting ImageView is remembered in raffleImages. When a fetch
 * reports back, the delegate updates that view only if its tag still holds the same file name,
 * because rows are recycled and may by then show another raffle.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.AspectRatioImageView;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;

public class RafflesListAdapter extends ArrayAdapter<GenericItem> {

    private static final String TAG = "RafflesListAdapter";
    private final Context context;
    private final ArrayList<GenericItem> items;
    /**
     * Maps each file name whose fetch has started to the image view that asked for it. A name
     * already present is not fetched again, even if its view has since been recycled.
     */
    HashMap<String, ImageView> raffleImages = new HashMap<String, ImageView>();
    /**
     * Height applied when a fetched image arrives: 50 pixels per density unit, so a density of 2.0
     * gives 100 pixels. getView uses its own 70-unit height (140 pixels at that density) for
     * images read from storage.
     */
    int imageHeight = (int) (MhcUser.getInstance().getDeviceDensity() * 50);

    public RafflesListAdapter(Context context, ArrayList<GenericItem> values) {
        super(context, R.layout.raffle_list_item_layout, values);
        this.context = context;
        this.items = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GenericItem item = items.get(position);

        // an item with id "0" is the "no items" message; otherwise reuse or inflate the row view
        if (item.getId().equals("0")) {
            convertView = inflater.inflate(R.layout.no_items_mesg_layout, null);
            ThemeManager.styleNoItemsBlock(convertView, item.getName());
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.raffle_list_item_layout, parent, false);
            }

            // apply common padding
            ThemeManager.applyListBlockPadding(convertView);

            // the chevron icon
            Icon icon = (Icon) convertView.findViewById(R.id.chevron_iconView);
            ThemeManager.setIcon(icon, Theme.CHEVRON_ICON);

            TextView textView = (TextView) convertView.findViewById(R.id.raffleNameView);
            ThemeManager.makeFiguresLabel(textView);
            textView.setText(item.getName());

            // load image from storage if there is one
            String imageFileName = item.getText1();
            // getText1() holds the image file name. An empty name hides the image view.
            AspectRatioImageView imageView = (AspectRatioImageView) convertView.findViewById(R.id.raffleImageView);
            if (!imageFileName.isEmpty()) {
                // The tag records which file this view now waits for, and the delegate compares
                // against it to drop results meant for an earlier item.
                imageView.setTag(imageFileName);
                // Clearing the drawable keeps a recycled view from showing the previous row's
                // picture while the new one loads.
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.VISIBLE);
                int imageHeight = (int) (MhcUser.getInstance().getDeviceDensity() * 70);

                // try to load from storage
                Bitmap thisImage = Utils.loadImageFromStorage(context, imageFileName);

                // if didn't get it from storage, get it from the server
                if (thisImage != null) {
                    imageView.setImageBitmap(thisImage);
                    imageView.getLayoutParams().height = imageHeight;
                    imageView.requestLayout();

                } else if (!raffleImages.containsKey(imageFileName)) {
                    // track that we are fetching this image from the server
                    raffleImages.put(imageFileName, imageView);

                    // go fetch it from the server.
                    FetchServerSideImage imageFetcher = new FetchServerSideImage(context, imageFileName, null, 0, imageHeight, delegate);
                    imageFetcher.execute((Void) null);
                }

            } else {
                // A null tag never equals a file name, so a fetch still pending for this recycled
                // view is ignored when it finishes.
                imageView.setTag(null);
                imageView.setVisibility(View.GONE);
            }

            // getText2 holds the deadline text. When it is empty the line is hidden, so a recycled
            // row does not keep an old deadline.
            if (!item.getText2().isEmpty()) {
                textView = (TextView) convertView.findViewById(R.id.deadlineView);
                textView.setVisibility(View.VISIBLE);
                ThemeManager.styleFooterBar(textView);
                ThemeManager.makeBodyEmphasis(textView);
                textView.setText(item.getText2());
            } else {
                convertView.findViewById(R.id.deadlineView).setVisibility(View.GONE);
            }

            // tag the view with the item id
            convertView.setTag(item.getId());
        }

        return convertView;
    }

    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String fileName, Bitmap icon) {

            // look up the image view recorded for this file
            ImageView imageView = raffleImages.get(fileName);
            // Returns when no view was recorded for this name, or when the view's tag now names
            // another file because the row was recycled for a different raffle.
            if (imageView == null || !fileName.equals(imageView.getTag())) {
                return;
            }

            // if no icon, hide the imageview
            if (!success) {
                // A failed fetch hides the view rather than leaving an empty gap in the row.
                imageView.setVisibility(View.GONE);

            } else {
                imageView.setImageBitmap(icon);
                imageView.getLayoutParams().height = imageHeight;
                imageView.requestLayout();
            }
        }
    };
}
