/*
 * Builds the list view for past raffles. getContent turns each JSON object into a UserFulfillment
 * item, shows the drawing date in the earned-date slot, and binds the items with
 * UserFulfillmentAdapter. Tapping a row opens the raffle detail with that row's id as
 * user_item_id, the key RaffleItemDetailFragment reads.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RafflesHistoryTab {

    public static String TAG = "RafflesHistoryTab";
    FragmentActivity activity; // the activity to which this belongs to
    View contentView; // view holding the content
    boolean mTwoPane=false;

    public RafflesHistoryTab(FragmentActivity activity, boolean twoPane){
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * A missing id, name or drawingDate makes getString throw. The catch then skips the adapter
     * and the listener, and the inflated but unfilled layout is returned.
     */
    public View getContent(JSONArray datalist) {

        contentView = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.raffles_list_layout, null);

        try {

            final ArrayList<UserFulfillment> raffles = new ArrayList<UserFulfillment>();
            raffles.clear();

            for (int i = 0; i < datalist.length(); i++) {
                JSONObject jobj = datalist.getJSONObject(i);
                Log.e(TAG, jobj.toString());

                UserFulfillment item = new UserFulfillment();
                item.setId(jobj.getString("id"));
                item.setRewardName(jobj.getString("name"));
                String edate = jobj.getString("drawingDate");
                // Converts the date from yyyy-MM-dd to MMM-dd-yyyy for display; the earned-from
                // text and the status are left empty.
                edate = Utils.formatDateString(edate, "yyyy-MM-dd", "MMM-dd-yyyy");
                item.setEarnedDate(edate);
                item.setEarnedFromText("");
                item.setStatus("");

                raffles.add(item);
            }

            ListView listview = (ListView) contentView.findViewById(R.id.raffles_listView);
            ThemeManager.styleListViewDivider(listview);

            listview.setAdapter(new UserFulfillmentAdapter(activity, raffles));

            // The listener is attached only when items exist; row positions map one-to-one onto
            // the raffles list that the closure holds.
            if (raffles.size() > 0) {
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        //go to raffle detail
                        Bundle b = new Bundle();
                        b.putString("detail_type", "RaffleDetail");
                        b.putString("user_item_id", raffles.get(position).getId());
                        UIHelper.startNewActivity(activity, b, mTwoPane);
                    }
                });

            }

            ThemeManager.styleListBlock(listview);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contentView;
    }
}
