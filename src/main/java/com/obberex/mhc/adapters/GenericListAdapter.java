/*
 * Shows each GenericItem as a single bold name next to a chevron icon, reusing old rows when it is
 * given one. The item's id is stored as the row's tag. No click handling is attached here, so
 * whoever owns the list reads the tag to find which item a tapped row belongs to.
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

public class GenericListAdapter extends ArrayAdapter<GenericItem> {
    private final Context context;
    private final ArrayList<GenericItem> items;

    public GenericListAdapter(Context context, ArrayList<GenericItem> items) {
        super(context, R.layout.generic_listitem_layout, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null)
            rowView = inflater.inflate(R.layout.generic_listitem_layout, parent, false);
        else
            rowView = convertView;

        // Padding and the chevron do not depend on the item, so they are set before the item is
        // read.
        ThemeManager.applyListBlockPadding(rowView);
        Icon iv = (Icon)rowView.findViewById(R.id.chevron_iconView);
        ThemeManager.setIcon(iv,Theme.CHEVRON_ICON);

        GenericItem item = items.get(position);
        TextView tv = (TextView) rowView.findViewById(R.id.nameView);
        ThemeManager.makeBodyBold(tv);
        tv.setText(item.getName());

        // Overwritten on every bind, so a reused row's tag always matches the item it now shows.
        rowView.setTag(item.getId());
        return rowView;
    }
}
