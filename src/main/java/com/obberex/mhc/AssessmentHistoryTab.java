/*
 * Turns a JSON array of submitted assessments into a list view backed by
 * AssessmentSubmissionsAdapter, one GenericItem per submission holding its id, name, date and
 * optional primary score. An empty array hides the list and shows a no-history message instead.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.AssessmentSubmissionsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentHistoryTab
{
	FragmentActivity activity;
	boolean mTwoPane = false;    // if this is running on a two-pane layout
	public static String TAG = "AssessmentHistoryTab";

	public AssessmentHistoryTab(FragmentActivity a, boolean mt) {
        super();
        activity = a;
        mTwoPane = mt;
    }
	
	public View getContent(JSONArray JList)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.assessment_submissions_layout, null);
		ListView listView = (ListView) v.findViewById(R.id.listView);
		
		try
		{
			// With no items the list view is hidden and the message block is added below it,
			// returning early so no adapter is set.
			if (JList.length() == 0) 
			{	
				// show this when there are no assessment history items
				View view = inflater.inflate(R.layout.no_items_mesg_layout, null);	
				ThemeManager.styleNoItemsBlock(view, activity.getResources().getString(R.string.no_assessment_history));
				listView.setVisibility(View.GONE);				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				v.addView(view, layoutParams);
				return v;
				
				
			}		
			
			ArrayList<GenericItem> modGroups = new ArrayList<GenericItem>(); 
			
			for (int i=0; i<JList.length(); i++)
			{	
				JSONObject jItem = JList.getJSONObject(i);
				GenericItem group = new GenericItem();
				group.setId(jItem.getString("assessmentSubmissionID"));
				group.setName(jItem.getString("name"));
				// The date is passed on as received, without reformatting.
				group.setDate(jItem.getString("dateSubmitted"));
				
				// A primary score name requires a matching score string; without it getString
				// throws and the list is left without an adapter.
				if (jItem.has("primaryScoreName"))
				{
					group.setText1(jItem.getString("primaryScoreName"));
					group.setText2(jItem.getString("primaryScoreString"));
				}
				modGroups.add(group);
	        }	
			
			AssessmentSubmissionsAdapter moduleAdapter = new AssessmentSubmissionsAdapter(activity, modGroups, mTwoPane);
			listView.setAdapter(moduleAdapter);	
			
			// Styling runs only after the adapter is set, so a JSONException skips it and returns
			// the layout with an empty list.
			ThemeManager.styleListViewDivider(listView);
			ThemeManager.styleListBlock(listView);				
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		return v;					
	}
}
