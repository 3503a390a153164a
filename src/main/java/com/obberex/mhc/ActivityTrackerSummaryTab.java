/*
 * Builds the activity tracker summary view from a UserActivity. Without an activity plan, it
 * inflates a minimal layout that shows only today's steps. With a plan, it inflates the full
 * layout, styles and fills the step figures, and loads a chart page into a WebView sized from the
 * screen in density-independent pixels. Both layouts then get a refresh link that runs
 * RefreshFromDeviceTask. When manual entry is allowed, that link is hidden and a log section
 * appears with settings and log links; the log link opens a LogActivity dialog limited by the
 * allowed past days. Both layouts must contain the refresh, divider and content block views.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserActivity;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.Calendar;

public class ActivityTrackerSummaryTab {

	public static String TAG = "ActivityTrackerSummaryUIHelper";
    FragmentActivity activity;
    boolean mTwoPane = false;

	/* ACTIVITY TRACKER SUMMARY */
	
	public ActivityTrackerSummaryTab(FragmentActivity activity, boolean isTwoPane) { 
		this.activity = activity;
		this.mTwoPane = isTwoPane;
	}
	

    public View getContent(final UserActivity ua) {

		WebView chartView;
		String chartURL;
		View divView;
		TextView refreshBtn;

		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		View v= null;
    	
    	// The plan flag chooses the layout. Every later lookup must match a view present in the
    	// chosen layout.
    	if(!ua.hasActivityPlan()) {
    		
    		v = vi.inflate(R.layout.activity_tracker_minimal_layout, null);

    		TextView stepsTodayView = (TextView)v.findViewById(R.id.activity_stepsTodayView);
    		ThemeManager.styleFont(stepsTodayView, Theme.HIGHLIGHT_NUMBER);
    		stepsTodayView.setText(Utils.formatNumberAsString(ua.getStepsToday()));
    		TextView stepsTodayLblView = (TextView)v.findViewById(R.id.activity_stepsTodayLblView);
    		ThemeManager.makeHeading2(stepsTodayLblView);
    		
    	}
    	else
    	{

    		v = vi.inflate(R.layout.activity_tracker_layout, null);

    		View chartblockview = v.findViewById(R.id.chartBlockView);
    		ThemeManager.makeContentBlock(chartblockview);

    		TextView stepsthisLvllblView = (TextView)v.findViewById(R.id.activity_stepsThisLvlLblView);
    		ThemeManager.makeFiguresLabel(stepsthisLvllblView);
    		TextView todaysstepslblView = (TextView)v.findViewById(R.id.activity_todaysStepsLblView);
    		ThemeManager.makeHeading2(todaysstepslblView);
    		TextView nextStepsLvllblView = (TextView)v.findViewById(R.id.activity_nextLvlStepsLblView);
    		ThemeManager.makeHeading2(nextStepsLvllblView);
    		TextView totalStepslblView = (TextView)v.findViewById(R.id.activity_totalStepsLblView);
    		ThemeManager.makeHeading2(totalStepslblView);
    		
    		TextView stepsthisLvlView = (TextView)v.findViewById(R.id.activity_stepsThisLvlView);
    		ThemeManager.styleFont(stepsthisLvlView, Theme.HIGHLIGHT_NUMBER);
    		TextView todaysstepsView = (TextView)v.findViewById(R.id.activity_todaysStepsView);
    		ThemeManager.makeFiguresValueSmall(todaysstepsView);
    		TextView nextStepsLvlView = (TextView)v.findViewById(R.id.activity_nextLvlStepsView);
    		ThemeManager.makeFiguresValueSmall(nextStepsLvlView);
    		TextView totalStepsView = (TextView)v.findViewById(R.id.activity_totalStepsView);
    		ThemeManager.makeFiguresValueSmall(totalStepsView);

    		chartView = (WebView)v.findViewById(R.id.activity_chartView);
    		// 0 is a fully transparent colour, so the block's themed background shows behind the
    		// chart.
    		chartView.setBackgroundColor(0);
    		// JavaScript is enabled so the chart page can render.
    		chartView.getSettings().setJavaScriptEnabled(true);
    		chartURL = ua.getSummaryChartURL(); 

    		float dp = activity.getResources().getDisplayMetrics().density;
    		// The pixel width is converted to dp. For example, 1080 px at density 2.75 gives 392.
    		int deviceWidth = (int)(UIHelper.getDeviceWidth(activity)/dp);

    		if(mTwoPane) {
    			// In two-pane mode, the chart takes 80% of the width: 392 becomes 313.
    			double d = (deviceWidth*0.8);
    			deviceWidth = (int)d;
    		}

    		// The theme's boundary width is converted to dp and subtracted, so the chart fits
    		// inside the block's border.
    		deviceWidth -= (int)(MhcUser.getInstance().theme.getCbBoundaryWidth()/dp);
    		
    		// The height is about half the screen in dp. For example, 1920 px at density 2.75
    		// gives 1920 / 5.225, which is 367.
    		int height = (int)(UIHelper.getDeviceHeight(activity)/(dp*1.9));
    		
    		// Width, height and the tracker constant are appended as path segments, such as
    		// 313/367/ then the constant.
    		chartURL = chartURL+ deviceWidth +"/"+height+"/"+ Constants.WELLNESS_ACTIVITY_TRACKER +"/";

    		// A final L/ or S/ segment tells the page whether to render for two-pane or
    		// single-pane layout.
    		chartView.loadUrl(mTwoPane?chartURL+"L/":chartURL+"S/");

    		if(ua.hasActivityPlan()) {
    			// At the top level there is no next level to count toward, so a large green
    			// message replaces the step number.
    			if(ua.isMaxedOut()) {
    				stepsthisLvlView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
    				stepsthisLvlView.setTextColor(activity.getResources().getColor(R.color.green));
    				stepsthisLvlView.setText(activity.getResources().getString(R.string.reached_top_level));
    			}
    			else
    				stepsthisLvlView.setText(Utils.formatNumberAsString(ua.getStepsInCurrentLevel()));
    		}
    		todaysstepsView.setText(Utils.formatNumberAsString(ua.getStepsToday()));
    		nextStepsLvlView.setText(Utils.formatNumberAsString(ua.getStepsToNextLevel()));
    		totalStepsView.setText(Utils.formatNumberAsString(ua.getStepsThisBenefitYear()));

    		
    	}

		refreshBtn = (TextView)v.findViewById(R.id.activity_refreshBtn);
		ThemeManager.makeLink(refreshBtn);
		refreshBtn.setOnClickListener(
	            new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Each click starts a new refresh task.
	                	new RefreshFromDeviceTask(activity, "MyActivityTracker", mTwoPane).execute((Void) null); 
	                }
	            }
	    );
    	
		// Manual entry replaces the refresh link with the settings and log links.
		if(ua.isAllowsManualActivityEntry()) {
			
			refreshBtn.setVisibility(View.GONE);
			
	        View logView = v.findViewById(R.id.logActivityLayout);
			logView.setVisibility(View.VISIBLE);
			
			TextView settingsBtn = (TextView) v.findViewById(R.id.activity_settingsBtn);
			ThemeManager.makeLink(settingsBtn);
			settingsBtn.setOnClickListener(
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	UIHelper.navigateLink(activity, "ActivityDevicesApps", mTwoPane);
		                }
		            }
		    );
			
			TextView logBtn = (TextView) v.findViewById(R.id.activity_logBtn);
			ThemeManager.makeLink(logBtn);
			logBtn.setOnClickListener(
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {      
		                	Calendar c = Calendar.getInstance();
					        // With "7", c moves 7 days back; a negative value is added as is; an
					        // empty value passes a null Calendar.
					        if(!ua.getNumberOfPastDaysAllowed().isEmpty()) {
					        	int days = Integer.parseInt(ua.getNumberOfPastDaysAllowed());
					        	c.add(Calendar.DATE, days>0 ? days*(-1) : days );
					        }
					        else
					        	c = null;

		                	LogActivity dFragment = new LogActivity(activity, mTwoPane, c, "", "MyActivityTracker", ua.getActivityEntryText());
		            		dFragment.show(activity.getFragmentManager(), "dialog_frag");
		                }
		            }
		    );
		}
		
		// The divider and content block exist in both layouts, so this styling applies to either
		// branch.
		divView = v.findViewById(R.id.dividerView);
		ThemeManager.styleDivider(divView, Theme.CONTENT_DIVIDER);

		View cntblockview = v.findViewById(R.id.contentBlockView);
		ThemeManager.makeContentBlock(cntblockview);     

		return v;

    }

}
