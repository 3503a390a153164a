/*
 * Shows a list of GenericItem entries as rows with two small figure-styled text views: the item's
 * date and its first text field. When the list hands back an old row, that row is reused. Theming
 * is reapplied on every bind, so reused rows and new rows look the same.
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
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;

public class ActivityStepsAdapter extends ArrayAdapter<GenericItem> {
    private final Context context;
    /**
     * This is the same list the superclass was given, so getView indexes the same items the
     * adapter counts.
     */
    private final ArrayList<GenericItem> items;

    public ActivityStepsAdapter(Context context, ArrayList<GenericItem> items) {
        super(context, R.layout.activity_tracker_history_item_layout, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with attachToRoot false, so the ListView does the attaching. A
        // non-null convertView is an earlier row of this same layout, and it is filled again.
        if (convertView == null)
            rowView = inflater.inflate(R.layout.activity_tracker_history_item_layout, parent, false);
        else
            rowView = convertView;


        ThemeManager.applyListBlockPadding(rowView);
        GenericItem item = items.get(position);
        TextView tv = (TextView)rowView.findViewById(R.id.dateView);
        ThemeManager.makeFiguresValueSmall(tv);
        tv.setText(item.getDate());
        tv = (TextView)rowView.findViewById(R.id.stepsView);
        ThemeManager.makeFiguresValueSmall(tv);
        tv.setText(item.getText1());
        return rowView;
    }
}
