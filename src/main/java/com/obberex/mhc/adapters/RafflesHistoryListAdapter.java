/*
 * Turns GenericItem records into rows of a raffle history list. An item whose id is "0" becomes a
 * styled "no items" message. Any other item fills a recycled or newly inflated row with a chevron,
 * its name and a three-part date. Each real row is tagged with its item id, so the holder of the
 * view can read back which item it shows.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

public class RafflesHistoryListAdapter extends ArrayAdapter<GenericItem> {

    private static final String TAG = "RafflesHistoryListAdapter";
    private final Context context;
    private final ArrayList<GenericItem> items;

    public RafflesHistoryListAdapter(Context context, ArrayList<GenericItem> values) {
        super(context, R.layout.raffles_historylist_item_layout, values);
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
            // The message layout is inflated fresh on every call with no parent and ignores
            // convertView, so a recycled row is never reused for the message.
            convertView = inflater.inflate(R.layout.no_items_mesg_layout, null);
            ThemeManager.styleNoItemsBlock(convertView, item.getName());
        } else {
            if (convertView == null) {
                // Passing the parent with attachToRoot false lets the XML root's layout params
                // apply without adding the row to the list here.
                convertView = inflater.inflate(R.layout.raffles_historylist_item_layout, parent, false);
            }

            // apply common padding
            ThemeManager.applyListBlockPadding(convertView);

            // the chevron icon
            Icon icon = (Icon) convertView.findViewById(R.id.chevron_iconView);
            ThemeManager.setIcon(icon, Theme.CHEVRON_ICON);

            // item name
            TextView textView = (TextView) convertView.findViewById(R.id.itemName_View);
            ThemeManager.makeHeading2(textView);
            textView.setText(item.getName());

            // style the date block
            ThemeManager.styleListDateBlock(convertView.findViewById(R.id.dateBlock));

            // set date
            String[] dateParts = item.getDate().split("-");

            // getDate is split on hyphens and the first three pieces fill the three date fields in
            // order, so a value a-b-c shows a, b and c. A value with fewer than two hyphens makes
            // one of the indexes below throw ArrayIndexOutOfBoundsException.
            TextView dateText = (TextView) convertView.findViewById(R.id.date1_View);
            dateText.setText(dateParts[0]);

            dateText = (TextView) convertView.findViewById(R.id.date2_View);
            dateText.setText(dateParts[1]);

            dateText = (TextView) convertView.findViewById(R.id.date3_View);
            dateText.setText(dateParts[2]);

            // tag the view with the item id
            convertView.setTag(item.getId());
        }

        return convertView;
    }
}
