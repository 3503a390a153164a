/*
 * Builds a scrolling list of the assessments a user can take from a JSON array, one tappable row
 * per assessment. Each row shows the name, the progress as a percentage, and either the submission
 * date or a not-submitted label. Tapping a row opens that assessment's detail using the id stored
 * in the row's tag. An empty array produces a single no-assessments heading instead of rows.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentAvailableTab 
{
	FragmentActivity activity;
	boolean mTwoPane = false;    // if this is running on a two-pane layout
	public static String TAG = "AssessmentAvailableTab";

	public AssessmentAvailableTab(FragmentActivity a, boolean mt) {
        super();
        activity = a;
        mTwoPane = mt;
    }
	
	public View getContent(JSONArray JList)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.generic_scroll_layout, null);
		LinearLayout linView = (LinearLayout) view.findViewById(R.id.generic_linearLayoutView);		
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		View viewDivider = inflater.inflate(R.layout.divider_view, null);
		// A divider goes above the first row so the list has a top edge.
		linView.addView(viewDivider, slp);
		
		try
		{
			// The message is added but the loop below still runs, adding nothing for an empty
			// array.
			if (JList.length() == 0) 
			{	
				// show no assessments available
				TextView tv = (TextView) inflater.inflate(R.layout.generic_textview_layout, null);				
				tv.setText(activity.getResources().getString(R.string.no_assessments));
				ThemeManager.makeHeading2(tv);		
				linView.addView(tv);
			}					

			for (int i=0; i<JList.length(); i++)
			{
				JSONObject jObject = JList.getJSONObject(i);				
				View v = inflater.inflate(R.layout.assessment_available_item_layout, null);					    				
				
				ThemeManager.setIcon((Icon) v.findViewById(R.id.chevron_iconView), Theme.CHEVRON_ICON);				
				
				TextView tvAssessmentName = (TextView) v.findViewById(R.id.row1View);
				ThemeManager.makeHeading3(tvAssessmentName);		
				tvAssessmentName.setText(jObject.getString("name"));
				
				TextView tvLabel = (TextView) v.findViewById(R.id.row2LblView);						
				ThemeManager.makeBody(tvLabel);				
				tvLabel.setText("Progress:");
				
				TextView tvProgress = (TextView) v.findViewById(R.id.row2View);	
				ThemeManager.makeBody(tvProgress);			
				// The progress value is shown as received with a percent sign, so "40" becomes
				// "40%".
				tvProgress.setText(jObject.getString("progress") + "%");
				
				TextView tvDateLabel = (TextView) v.findViewById(R.id.row3LblView);
				ThemeManager.makeBody(tvDateLabel);	
				
				View tvDateLayout = v.findViewById(R.id.row3Layout);
				tvDateLayout.setVisibility(View.VISIBLE);
				
				// The date value view is filled only when a submission date exists; otherwise the
				// row shows the not-submitted label alone.
				if (jObject.isNull("dateSubmitted"))					
					tvDateLabel.setText(activity.getResources().getString(R.string.not_submitted));
				else
				{
					tvDateLabel.setText(activity.getResources().getString(R.string.submitted));					
					TextView tvDate = (TextView) v.findViewById(R.id.row3View);	
					ThemeManager.makeBody(tvDate);			
					tvDate.setText(Utils.formatDateString(jObject.getString("dateSubmitted"), "yyyy-MM-dd", "MM/dd/yyyy"));
				}
				
				linView.addView(v);
				ThemeManager.addListDivider(activity, linView);
				
				// The id is stored on the row so the click handler reads it from the clicked view
				// rather than from the loop variable.
				v.setTag(jObject.getString("id"));
				v.setOnClickListener(new View.OnClickListener() 
				{
				    @Override
				    public void onClick(View v) 
				    {
				    	Bundle args = new Bundle();
				    	args.putString("detail_type", "Assessment");
				    	args.putString("user_item_id", v.getTag().toString());
						UIHelper.startNewActivity(activity, args, mTwoPane);  
				    }
				});	
				
				UIHelper.addTouchFeedback(v);
			}	
			
			// If a JSONException stops the loop, this styling is skipped and the view is returned
			// with only the rows added so far.
			ThemeManager.styleListBlock(linView);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.toString());
		}
		return view;			
	}	
}
