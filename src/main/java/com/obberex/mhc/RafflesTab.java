/*
 * Builds the list view for one raffle tab, chosen by listType: Current, Upcoming or History.
 * getContent maps each JSON object to a GenericItem with an id, name, image URL, drawing date and
 * a second text line that depends on the tab. It then binds the items with
 * RafflesHistoryListAdapter for History and RafflesListAdapter for the other tabs. An empty array
 * yields a single message row that cannot be tapped; real rows open the raffle detail by id.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.RafflesHistoryListAdapter;
import com.obberex.mhc.adapters.RafflesListAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RafflesTab {

    public static String TAG = "RafflesTab";
    FragmentActivity activity; // the activity to which this belongs to
    View contentView; // view holding the content
    boolean mTwoPane=false;

    public RafflesTab(FragmentActivity activity, boolean twoPane){
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * listType is matched by exact, case-sensitive string equality. Any other value gets no second
     * text line and, when the array is empty, a placeholder row with no name.
     */
    public View getContent(JSONArray datalist, final String listType) {

        contentView = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.raffles_list_layout, null);

        try {

            final ArrayList<GenericItem> raffles = new ArrayList<GenericItem>();
            raffles.clear();

            for (int i = 0; i < datalist.length(); i++) {
                JSONObject jobj = datalist.getJSONObject(i);

                GenericItem item = new GenericItem();
                // Optional fields fall back to defaults: id 0, and an empty name or image URL.
                item.setId(Utils.parseJSON(jobj, "id", "0"));
                item.setName(Utils.parseJSON(jobj, "name", ""));
                item.setText1(Utils.parseJSON(jobj, "imageURL", ""));

                // Current rows show the entry deadline and Upcoming rows the start date, both
                // reformatted from yyyy-MM-dd to MMM-dd-yyyy. These keys are read with getString,
                // so a missing one throws, and the catch skips the rest of the setup.
                if(listType.equals("Current")){
                    String deadline = jobj.getString("entryDeadline");
                    deadline = Utils.formatDateString(deadline, "yyyy-MM-dd", "MMM-dd-yyyy");
                    item.setText2("Entry Deadline \n"+deadline );

                } else if(listType.equals("Upcoming")) {
                    String deadline = jobj.getString("startDate");
                    deadline = Utils.formatDateString(deadline, "yyyy-MM-dd", "MMM-dd-yyyy");
                    item.setText2("Start Date \n"+deadline );

                }

                String ddate = Utils.parseJSON(jobj, "drawingDate", "");
                ddate = Utils.formatDateString(ddate, "yyyy-MM-dd", "MMM-dd-yyyy");
                item.setDate(ddate);

                raffles.add(item);
            }

            //if there's no raffles to display, send a message in a dummy Generic Item
            if(datalist.length() == 0) {
                GenericItem itm = new GenericItem();
                itm.setId("0");

                if(listType.equals("Current")){
                    itm.setName(activity.getResources().getString(R.string.no_currentraffles_text));

                } else if(listType.equals("Upcoming")) {
                    itm.setName(activity.getResources().getString(R.string.no_upcomingraffles_text));

                } else if(listType.equals("History")) {
                    itm.setName(activity.getResources().getString(R.string.no_historyraffles_text));
                }

                raffles.add(itm);
            }

            ListView listview = (ListView) contentView.findViewById(R.id.raffles_listView);
            ThemeManager.styleListViewDivider(listview);

            if(listType.equals("History")) {
                listview.setAdapter(new RafflesHistoryListAdapter(activity, raffles));
            } else {
                listview.setAdapter(new RafflesListAdapter(activity, raffles));
            }

            // The check is on datalist, not raffles, because raffles holds the placeholder when
            // the array is empty; this keeps the message row from opening a detail.
            if (datalist.length() > 0) {
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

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
