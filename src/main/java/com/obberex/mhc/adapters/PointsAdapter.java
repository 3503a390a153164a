/*
 * Shows points history as display-only rows. Each row has the date converted from yyyy-MM-dd to
 * MM/dd/yyyy, the points amount in a points-styled number block, and the description, plus a
 * themed divider. Reused rows are filled again, and no row can be selected.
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
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

public class PointsAdapter extends ArrayAdapter<GenericItem> {
    private final Context context;
    ArrayList<GenericItem> historyPoints;

    public PointsAdapter(Context context, ArrayList<GenericItem> hp) {
        super(context, R.layout.points_history_item_layout, hp);
        this.context = context;
        this.historyPoints = hp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null)
            rowView = inflater.inflate(R.layout.points_history_item_layout, parent, false);
        else
            rowView = convertView;

        // Styling is reapplied on every bind, so reused rows look exactly like newly inflated
        // ones.
        GenericItem item = historyPoints.get(position);
        TextView tv = (TextView) rowView.findViewById(R.id.ph_pointsHistoryDateView);
        ThemeManager.makeBody(tv);
        tv.setText(Utils.formatDateString(item.getDate(),"yyyy-MM-dd","MM/dd/yyyy"));
        tv = (TextView) rowView.findViewById(R.id.pr_pointsHistoryAmtView);
        // POINTS_BLOCK selects the points styling for the number block, separate from the
        // LIST_BLOCK used for the divider below.
        ThemeManager.makeNumberBlock(tv,Theme.POINTS_BLOCK);
        tv.setText(item.getText1());
        tv = (TextView) rowView.findViewById(R.id.pr_pointsHistoryDescView);
        ThemeManager.makeHeading2(tv);
        tv.setText(item.getName());

        ThemeManager.styleDivider(rowView.findViewById(R.id.dividerView),Theme.LIST_BLOCK,Theme.DIVIDER_COLOR);
        // Padding goes on the pointsDataView child rather than on the whole row.
        ThemeManager.applyListBlockPadding(rowView.findViewById(R.id.pointsDataView));
        return rowView;
    }
    @Override
    public boolean isEnabled(int position) {
        return(false);
    }
}
