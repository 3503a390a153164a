/*
 * Fills rows of an earned-rewards list. Each row shows a three-part earned date, the reward name,
 * where the reward was earned from and its status, plus a chevron and common padding applied
 * through ThemeManager. A row is inflated only when convertView is null and is otherwise reused.
 * Every field is set again on each call, so no value from an earlier item survives in a recycled
 * row.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

public class UserFulfillmentAdapter extends ArrayAdapter<UserFulfillment> {

    private final Context context;
    private final ArrayList<UserFulfillment> fulfillments;

    public UserFulfillmentAdapter(Context context, ArrayList<UserFulfillment> values) {
        super(context, R.layout.earned_rewards_list_item_layout, values);
        this.context = context;
        this.fulfillments = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflated against the parent for its layout params but not attached, because the list
            // adds the returned row itself.
            convertView = inflater.inflate(R.layout.earned_rewards_list_item_layout, parent, false);
        }

        // Get the data item for this position
        UserFulfillment fulfillmentItem = fulfillments.get(position);

        // style the date block
        ThemeManager.styleListDateBlock(convertView.findViewById(R.id.dateBlock));

        // Populate the data into the template view using the data object
        String[] dateParts = fulfillmentItem.getEarnedDate().split("-");

        // getEarnedDate is split on hyphens, and its first three pieces go to the three date
        // fields in order. A value with fewer than two hyphens makes one of the indexes below
        // throw ArrayIndexOutOfBoundsException, and any pieces after the third are not shown.
        TextView dateText = (TextView) convertView.findViewById(R.id.date1_View);
        dateText.setText(dateParts[0]);

        dateText = (TextView) convertView.findViewById(R.id.date2_View);
        dateText.setText(dateParts[1]);

        dateText = (TextView) convertView.findViewById(R.id.date3_View);
        dateText.setText(dateParts[2]);

        // The fulfillment item name
        TextView textView = (TextView) convertView.findViewById(R.id.fulfillmentItem_View);
        ThemeManager.makeBody(textView);
        textView.setText(fulfillmentItem.getRewardName());

        // where it came from
        textView = (TextView) convertView.findViewById(R.id.earnedFrom_View);
        ThemeManager.makeBody(textView);
        textView.setText(fulfillmentItem.getEarnedFromText());

        // current status
        textView = (TextView) convertView.findViewById(R.id.status_View);
        ThemeManager.makeBody(textView);
        textView.setText(fulfillmentItem.getStatus());

        // the chevron
        Icon icon = (Icon) convertView.findViewById(R.id.chevron_iconView);
        ThemeManager.setIcon(icon, Theme.CHEVRON_ICON);

        // apply common padding
        ThemeManager.applyListBlockPadding(convertView);

        return convertView;
    }
}
