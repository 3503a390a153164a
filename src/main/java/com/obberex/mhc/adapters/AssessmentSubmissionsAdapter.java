/*
 * Binds assessment submissions into list rows. Each row shows the name, a "submitted" label, and
 * the date converted from yyyy-MM-dd to MM/dd/yyyy. An optional third row is built from the item's
 * two extra text fields. Each row carries the item's id as its tag. A tap reads that tag and asks
 * UIHelper to open the AssessmentSubmission detail, passing along the two-pane flag given at
 * construction.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

public class AssessmentSubmissionsAdapter extends ArrayAdapter<GenericItem> {
	private final FragmentActivity activity;
	/**
	 * Passed unchanged to UIHelper.startNewActivity on every tap; what it changes about the detail
	 * screen is decided there.
	 */
	boolean mTwoPane =false;
	ArrayList<GenericItem>submissionsList;
	public AssessmentSubmissionsAdapter(final FragmentActivity act,ArrayList<GenericItem>submissions,boolean twoPane) {
		super(act, R.layout.assessment_available_item_layout, submissions);
		this.activity = act;
		this.submissionsList = submissions;
		this.mTwoPane = twoPane;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(convertView == null)
			rowView = inflater.inflate(R.layout.assessment_available_item_layout, parent, false);
		else
			rowView = convertView;
		
		GenericItem item = submissionsList.get(position);
		Icon iv = (Icon)rowView.findViewById(R.id.chevron_iconView);
		ThemeManager.setIcon(iv,Theme.CHEVRON_ICON);
		TextView tv = (TextView)rowView.findViewById(R.id.row1View);
		ThemeManager.makeHeading3(tv);
		tv.setText(item.getName());
		tv = (TextView)rowView.findViewById(R.id.row2LblView);
		ThemeManager.makeBody(tv);
		tv.setText(activity.getResources().getString(R.string.submitted));
		tv = (TextView)rowView.findViewById(R.id.row2View);
		ThemeManager.makeBody(tv);
		tv.setText(Utils.formatDateString(item.getDate(), "yyyy-MM-dd", "MM/dd/yyyy"));
		// Both branches set visibility explicitly. A reused row that once showed a third row hides
		// it again when the new item's text1 is null or empty.
		if (item.getText1() != null && !item.getText1().isEmpty()) {
			rowView.findViewById(R.id.row3Layout).setVisibility(View.VISIBLE);
			tv = (TextView)rowView.findViewById(R.id.row3LblView);
			ThemeManager.makeBody(tv);
			tv.setText(item.getText1());
			tv = (TextView)rowView.findViewById(R.id.row3View);
			ThemeManager.makeBody(tv);
			tv.setText(item.getText2());
		} else {
			rowView.findViewById(R.id.row3Layout).setVisibility(View.GONE);
		}
		// The tag is reset on every bind and the listener reads the tag, not the position. So a
		// reused row opens the item it shows now, not the one it first displayed.
		rowView.setTag(item.getId());
		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putString("detail_type", "AssessmentSubmission");
				// getTag() holds the id set above. It is converted with toString, so the id must
				// not be null.
				arguments.putString("user_item_id", v.getTag().toString());
				UIHelper.startNewActivity(activity,arguments,mTwoPane);				
			}
		});
		ThemeManager.applyListBlockPadding(rowView);
		UIHelper.addTouchFeedback(rowView);
		return rowView;
	}
}
