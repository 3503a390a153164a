/*
 * Shows the screen for a user with no linked activity tracker. It styles the welcome and
 * instruction text and adds a link to the devices and apps page. When manual entry is allowed, it
 * also shows a log section whose link opens a LogActivity dialog. The three settings are the
 * manual-entry flag, the entry text and the allowed past days. They arrive either as fragment
 * arguments param1 to param3 in onCreateView or directly through getContent. getContent inflates
 * the same layout with no container, so the class also works as a plain view builder. Both routes
 * end in loadView, which reads rootView, activity and the settings.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.Calendar;

public class ActivityTrackerNoLinkedAccountsFragment extends MhcFragment {

    View rootView;
    FragmentActivity activity;

	boolean allowsManualActivityEntry = false;
	String activityEntryText = "";
	/**
	 * These defaults hold when an argument is absent; an empty day count makes the log dialog get
	 * a null Calendar.
	 */
	String numberOfPastDaysAllowed = "";
	
	public ActivityTrackerNoLinkedAccountsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   	
		setTitle(getResources().getString(R.string.activity_tracker));
		infoURL = Utils.getUrlForApi("getInfoContent/Activity%20Tracker/");
	
		rootView = inflater.inflate(R.layout.activity_tracker_no_accounts, container, false);
		
		if (getArguments().containsKey("param1"))
			allowsManualActivityEntry = getArguments().getBoolean("param1");
		
		if (getArguments().containsKey("param2"))
			activityEntryText = getArguments().getString("param2");			
        
		if (getArguments().containsKey("param3"))
			numberOfPastDaysAllowed = getArguments().getString("param3");			

		// The activity is kept for the click listeners, which run later and need it for navigation
		// and the dialog.
		activity = getActivity();
        return rootView;
    }

    /* ACTIVITY TRACKER NO LINKED ACCOUNTS FRAGMENT */

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		loadView();
		loadTheme(Constants.WELLNESS_ACTIVITY_TRACKER);
	}

	public void loadView() {

		ThemeManager.styleListBlock(rootView);
		TextView welcomelblView = (TextView)rootView.findViewById(R.id.welcomeLblView);
		ThemeManager.styleSectionTitleHd1(welcomelblView);
		TextView instr1View = (TextView)rootView.findViewById(R.id.instr1View);
		ThemeManager.makeBody(instr1View);
		TextView instr2View = (TextView)rootView.findViewById(R.id.instr2View);
		ThemeManager.makeBody(instr2View);
		TextView linkinstrView = (TextView)rootView.findViewById(R.id.linkInstrView);
		ThemeManager.makeBody(linkinstrView);
		TextView linksContentLblView = (TextView)rootView.findViewById(R.id.settingsLblView);
		ThemeManager.makeLink(linksContentLblView);
		linksContentLblView.setOnClickListener(
	            new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	        		    UIHelper.navigateLink(activity, "ActivityDevicesApps", mTwoPane);
                    }
                }
        );
		
		// The log section stays hidden unless manual entry is allowed.
		if(allowsManualActivityEntry) {
			
	        View logView = rootView.findViewById(R.id.logActivityLayout);
			logView.setVisibility(View.VISIBLE);
			
			TextView instrView = (TextView)rootView.findViewById(R.id.logInstrView);
			ThemeManager.makeBody(instrView);
			TextView linkContentLblView = (TextView)rootView.findViewById(R.id.logActivityLinkView);
			ThemeManager.makeLink(linkContentLblView);
			linkContentLblView.setOnClickListener(
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {      
				    		Calendar c = Calendar.getInstance();
					        // With "7", c moves 7 days back. With "-7", the value is added as is,
					        // so it is still 7 days back. "0" leaves today. A non-numeric string
					        // throws NumberFormatException on click.
					        if(!numberOfPastDaysAllowed.isEmpty()) {
					        	int days = Integer.parseInt(numberOfPastDaysAllowed);
					        	c.add(Calendar.DATE, days>0 ? days*(-1) : days );
					        }
					        else
					        	c = null;

		                	// c is null when no day count was given.
		                	LogActivity dFragment = new LogActivity(activity, mTwoPane, c, "", "MyActivityTracker", activityEntryText);
		            		// The dialog is shown through the platform fragment manager, not the
		            		// support one.
		            		dFragment.show(activity.getFragmentManager(), "dialog_frag");
		                }
		            }
		    );
		}
	}
	
	public View getContent(FragmentActivity activity, boolean allowsManualActivityEntry, String activityEntryText, String numberOfPastDaysAllowed) { 

		// The fields must be set before loadView, which reads all of them.
		this.activity = activity;		
		this.allowsManualActivityEntry = allowsManualActivityEntry;
		this.activityEntryText = activityEntryText;
		this.numberOfPastDaysAllowed = numberOfPastDaysAllowed;

    	LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The view is inflated with a null parent, so the caller must attach the returned view
	    // itself.
	    rootView = vi.inflate(R.layout.activity_tracker_no_accounts, null);

	    loadView();
	    
	    return rootView;
	}
	
}
