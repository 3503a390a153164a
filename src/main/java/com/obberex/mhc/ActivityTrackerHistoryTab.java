/*
 * Builds a standalone step-history view from name/value pairs. Each pair becomes one GenericItem:
 * the name fills the date and the value fills the first text. The items are shown through an
 * ActivityStepsAdapter in a themed list inside a themed block. The owning activity supplies both
 * the inflater service and the adapter context.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.ActivityStepsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;

public class ActivityTrackerHistoryTab {

	public static String TAG = "ActivityTrackerHistoryUIHelper";
    FragmentActivity activity;
    boolean mTwoPane = false;	
	
	public ActivityTrackerHistoryTab(FragmentActivity activity, boolean isTwoPane) { 
		this.activity = activity;
		this.mTwoPane = isTwoPane;
	}

	/* ACTIVITY TRACKER HISTORY */

    public View getContent(ArrayList<NameValuePair> category) {

    	ArrayList<GenericItem> list;
  		GenericItem item;
  		
    	LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		View v= null;
    	
 		// The view is inflated with a null parent, so the caller must attach the returned view to
 		// its own container.
 		v = vi.inflate(R.layout.activity_tracker_history_layout, null);

 		TextView contentLblView = (TextView)v.findViewById(R.id.stepsLblView);
 		ThemeManager.styleSectionTitleHd1(contentLblView);
 		
 		list = new ArrayList<GenericItem>();
 		// An empty category gives an empty list; a null category throws a NullPointerException
 		// here.
 		for(NameValuePair nv: category) {
  			item = new GenericItem();
  			item.setDate(nv.getName());
  			item.setText1(nv.getValue());
  			list.add(item);
 		}
 		
 		// The adapter gets the activity as its context and the freshly built list, one row per
 		// pair in input order.
 		ActivityStepsAdapter adapter = new ActivityStepsAdapter(activity, list);
 		ListView listView = (ListView)v.findViewById(R.id.stephistory_listView);
 		listView.setAdapter(adapter);
 		ThemeManager.styleListViewDivider(listView);
 		
 		View listblockView = v.findViewById(R.id.listBlockView);
 		ThemeManager.styleListBlock(listblockView);
        
 		return v;

    }

}
