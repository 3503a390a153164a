/*
 * Lists user incentives as a payment amount and a name. An incentive whose id is "0" does not use
 * the row layout. Instead, a plain TextView with large device-default text and its eligible-member
 * text is built and returned as that row. This lets one list hold a text-only entry among normal
 * rows.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.UserIncentive;

import java.util.ArrayList;

public class IncentivesAdapter extends ArrayAdapter<UserIncentive> {
    private final Context context;
    private final ArrayList<UserIncentive> incentives;

    public IncentivesAdapter(Context context, ArrayList<UserIncentive> incentives) {
        super(context, R.layout.incentives_list_item_layout, incentives);
        this.context = context;
        this.incentives = incentives;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never used. So nothing set for
        // one incentive can show up on another.
        View rowView = inflater.inflate(R.layout.incentives_list_item_layout, parent, false);

        UserIncentive incentive = incentives.get(position);
        // equals is called directly on getId(), so every incentive must have a non-null id.
        if (incentive.getId().equals("0")) {
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
            tv.setPadding(5, 5, 5, 5);
            tv.setText(incentive.getEligibleMember());
            return (View) tv;
        }
        TextView incAmt = (TextView) rowView.findViewById(R.id.inc_amtView);
        TextView incName = (TextView) rowView.findViewById(R.id.inc_nameView);

        // The payment amount is passed straight to setText, so it must already be display-ready
        // text.
        incAmt.setText(incentive.getPaymentAmount());
        incName.setText(incentive.getName());

        return rowView;
    }
}
