/*
 * Loads one reward item from the server, shows it as either an incentive or a points detail, and
 * lets the user self-report completion or mark the item not applicable. The fragment arguments
 * pick the item and the mode, and onActivityCreated starts RewardDetailTask, whose doInBackground
 * fills the shared fields data and id. Its onPostExecute then styles the page and calls loadUI,
 * which builds every view from data. The tap handlers open dialogs that start
 * SubmitSelfRportDataTask or SubmitNotApplicableTask. The self-report task replaces data with the
 * item the server returns and calls loadUI again. The not-applicable task shows a success dialog
 * that navigates to the summary screen.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhc.widgets.Icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class RewardDetailFragment extends MhcFragment {
    
	private static final String TAG = "RewardDetailFragment";
	private static final String INCENTIVE_DETAILS = "IncentiveDetails";
	private static final String POINT_DETAILS = "PointDetails";
	/**
	 * Defaults to incentive mode; onCreate switches it to POINT_DETAILS. It decides the page id
	 * sent with the load call, which tabbed screen gets its selectedTab set, and where the
	 * not-applicable success dialog navigates.
	 */
	private String type = INCENTIVE_DETAILS;
	private View rootView;
	private boolean reloadUI = false;
	/**
	 * JSON for the shown item. RewardDetailTask sets it to the response's "data" object, and
	 * SubmitSelfRportDataTask sets it to "data.item". loadUI reads it without a null check, so
	 * loadUI may only run after one of those tasks has succeeded.
	 */
	JSONObject data;
	String completionID = "-1";
	/**
	 * Sent as the "itemID" parameter of getUserRewardItem; it stays null when the "user_item_id"
	 * argument is missing.
	 */
	String itemID;
	/**
	 * Server id of the loaded item, copied from data's "id" by both loading tasks. The row click
	 * listeners read this field at click time, so after a self-report reload they pass the newest
	 * id.
	 */
	String id;
	String tabNumber = "1";
	/**
	 * Empty means no fulfillment record: loadUI then keeps the footer link hidden.
	 */
	String userRewardFulfillmentID = "";
	/**
	 * Not-applicable settings are only refreshed from data when loadUI shows the not-applicable
	 * row. A key absent from the JSON leaves the previous value in place.
	 */
	boolean naAllowed = false;
	String naInstructions = "";
	boolean naCommentsRequired = false;
	
    public RewardDetailFragment(){    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	// getArguments() must be non-null here and in onCreateView, or these calls throw. Only the
    	// exact title "Points" selects point details; any other title, or no "param2", keeps
    	// incentive details.
    	if (this.getArguments().containsKey("param2")) {
    		title = this.getArguments().getString("param2");
    		setTitle(title);
    		screenName = title+" Details";
    		if (title.equals("Points"))
    			type = POINT_DETAILS;
    	}
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {            
    	// Only inflates the layout and stores the argument ids. Every view is filled later by
    	// loadUI, once the item has loaded.
    	rootView = inflater.inflate(
                R.layout.rewarditem_detail_layout, container, false);
    	
        if (this.getArguments().containsKey("param1")) {
        	completionID = this.getArguments().getString("param1");
        }
        if (this.getArguments().containsKey("user_item_id")) {
        	itemID = this.getArguments().getString("user_item_id");
        }
        if (this.getArguments().containsKey("tab_number")) {
        	tabNumber = this.getArguments().getString("tab_number");
        }
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	    	
    	// load data
        task = new RewardDetailTask(context);
        task.execute();
    	reloadUI = false;
    	
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	// findItem returns null when the menu lacks this id, so the menu built by super must
    	// contain action_infoContent.
    	MenuItem infoItem = menu.findItem(R.id.action_infoContent);
    	infoItem.setVisible(false);

    }
      
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected( item);
    }
    
    // function to create the UI
    private void loadUI() {
    	
    	// Renders the whole detail page from data. It is called after the first load and again
    	// after each successful self-report, so it first resets the visibility of every optional
    	// section.
    	CircularProgressBar mProgressBar = (CircularProgressBar) rootView.findViewById(R.id.progressChart);
    	mProgressBar.setMax(100);
    	ThemeManager.styleCircularChart(mProgressBar, Theme.CIRCLE_CHART);
    	// set chart size from the device width
    	int size = UIHelper.getDeviceWidth(getActivity());
    	int padding = UIHelper.getPadding(context, 20 );
        // Worked example with padding p: a 1400 px wide tablet in landscape gets 1400*5/7 = 1000,
        // then 1000/5 = 200, then 200 - p. In portrait it gets 1000/3 = 333 (integer division),
        // then 333 - p. A 1080 px phone gets 540.
        if (UIHelper.isTablet(context)) {
            // tablets use 5/7 of the width, split in fifths (landscape) or thirds (portrait), minus padding
            if (UIHelper.isInLandscapeMode(getActivity())) {
            	size = (size * 5 / 7) / 5;
            } else {
            	size = (size * 5 / 7) / 3;
            }
            size -= padding;
        } else {
        	size = size / 2; // phones use half the screen width
        }
        mProgressBar.setSize(size);
        
        // Any missing required key or failed JSON read throws here and skips the rest of the
        // rendering. The exception is only logged, and the views set before it stay as they are.
        try {
        	String paymentString = data.getString("paymentString");
        	// Removes the " points" suffix so the ring's center shows just the figure, e.g. "25
        	// points" becomes "25". Strings without the suffix pass through unchanged.
        	paymentString = paymentString.replace(" points", "");

        	TextView nameView = (TextView) rootView.findViewById(R.id.detail_nameView);
        	ThemeManager.makeHeading2(nameView);        	
        	nameView.setText(data.getString("name"));
        	
        	TextView formattedFreqTextView = (TextView) rootView.findViewById(R.id.detail_freqView);
        	ThemeManager.makeBody(formattedFreqTextView);
        	
        	// Only the status code "C" counts as complete; any other code renders as not yet done.
        	boolean statusComplete = data.getString("statusCode").equals("C");
        	
        	// An incomplete item gets an empty ring, and a complete one a full ring. Each branch
        	// also writes a static selectedTab on IncentivesTabbedFragment or
        	// PointsTabbedFragment, chosen by type, naming the tab that matches the item's state.
        	if (statusComplete == false) {
	        	mProgressBar.setMax(100);
	        	mProgressBar.setProgress(0);
	        	mProgressBar.invalidate();

	        	TextView progressTextView = (TextView) rootView.findViewById(R.id.chart_centerLabel);
	        	ThemeManager.makeFiguresValue(progressTextView);
	        	progressTextView.setText(paymentString);
	        	
	        	if (type.equals(INCENTIVE_DETAILS))
	        		IncentivesTabbedFragment.selectedTab = "Available";
	        	else
	        		PointsTabbedFragment.selectedTab = "Available";
        	} else {
	        	mProgressBar.setMax(100);
	        	mProgressBar.setProgress(100);
	        	mProgressBar.invalidate();	        	
	        	
	        	TextView progressTextView = (TextView) rootView.findViewById(R.id.chart_centerLabel);
	        	ThemeManager.makeFiguresValue(progressTextView);
	        	progressTextView.setText(paymentString);
	        	
	        	if (type.equals(INCENTIVE_DETAILS))
	        		IncentivesTabbedFragment.selectedTab = "Completed";
	        	else
	        		PointsTabbedFragment.selectedTab = "History";
        	}
    		
    		// getBoolean throws when a key is absent, so these three flags are required in every
    		// item payload.
    		boolean selfReportAllowed = data.getBoolean("selfReportAllowed");
    		boolean maxedOut = data.getBoolean("maxedOut");
    		boolean maxedOutForPeriod = data.getBoolean("maxedOutForPeriod");
    		
    		// Converts the server's yyyy-MM-dd form into MM/dd/yyyy for display.
    		String dateCompleted = Utils.formatDateString(data.getString("dateCompleted"), "yyyy-MM-dd", "MM/dd/yyyy");
    		
    		// When maxed out, the frequency line is replaced by the completion date.
    		if (maxedOut)
    			formattedFreqTextView.setText("Completed on "+dateCompleted);
    		else
    			formattedFreqTextView.setText(data.getString("frequencyText"));
    		  
    		// statusText is optional; when it is missing or empty, the status view keeps whatever
    		// text it already had.
    		String statusMessage = "";
    		if (data.has("statusText"))
    			statusMessage = data.getString("statusText");
    		if (statusMessage.isEmpty() == false) {
    			TextView statusTextView = (TextView) rootView.findViewById(R.id.detail_statusView);
    			ThemeManager.makeBody(statusTextView);
    			statusTextView.setText(statusMessage);
    		}
    		
        	// hide views
        	View completedLayout = rootView.findViewById(R.id.detail_completedLayout);
        	// All four optional sections are hidden first and then re-shown only by the checks
        	// below. This way a reload after a self-report does not leave stale sections visible.
        	completedLayout.setVisibility(View.GONE);
        	TextView completedFreqView = (TextView) rootView.findViewById(R.id.detail_completedFreq);
        	completedFreqView.setVisibility(View.GONE);
        	View notCompletedlayout = rootView.findViewById(R.id.detail_notcompletedLayout);
        	notCompletedlayout.setVisibility(View.GONE);
        	View naLayout = rootView.findViewById(R.id.detail_NALayout);
        	naLayout.setVisibility(View.GONE);
        	
        	if (statusComplete) {
	    		completedLayout.setVisibility(View.VISIBLE);
	    		TextView completedView = (TextView) rootView.findViewById(R.id.detail_completedView);
	    		ThemeManager.makeBody(completedView);
	    		Icon completeIconView = (Icon) rootView.findViewById(R.id.check_complete_iconView);    		
	    		ThemeManager.setIcon (completeIconView, Theme.CHECKMARK_COMPLETE_ICON);
	    		completedView.setText("Did it!");
	    		completedView.setVisibility(View.VISIBLE);
	    		
	    		// Appends the "can do it again" text to whatever text the view already holds. This
	    		// only happens when the item is complete, not maxed out overall, and maxed out for
	    		// the current period.
	    		if (maxedOut == false) {
		    		ThemeManager.makeBody(completedFreqView);
		    		String canDoAgainMessage = "";
		    		if (data.has("canDoItAgainPeriodText"))
		    			canDoAgainMessage = data.getString("canDoItAgainPeriodText");
		    		if (maxedOutForPeriod) {
		    			completedFreqView.setText(completedFreqView.getText()+" "+canDoAgainMessage);
		    		}
		    		completedFreqView.setVisibility(View.VISIBLE);
	    		}
        	} 
        	
        	// The self-report row appears only when reporting is allowed and no limit, overall or
        	// per-period, has been hit. For an item that is already complete, the row shows the
        	// "did it again" text instead of the layout's default.
        	if (selfReportAllowed && maxedOut == false && maxedOutForPeriod == false) {
        		notCompletedlayout.setVisibility(View.VISIBLE);
        		TextView selfReportView = (TextView) rootView.findViewById(R.id.detail_selfreportLayout);
        		ThemeManager.makeBody(selfReportView);
	    		Icon incompleteIconView = (Icon) rootView.findViewById(R.id.check_incomplete_iconView);    		
	    		ThemeManager.setIcon(incompleteIconView, Theme.CHECKMARK_INCOMPLETE_ICON);
		    	// Read only when the row is shown, so selfReportText must exist in that case or
		    	// the rendering stops here.
		    	final String selfReportText = data.getString("selfReportText"); 
		    	if (statusComplete)
		    		selfReportView.setText(context.getResources().getString(R.string.did_again_click_here));
		    	
		    	selfReportView.setVisibility(View.VISIBLE);
		    	notCompletedlayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						displaySelfReportDialog(id, selfReportText);
					}
				});
            }
            
    		if (data.has("notApplicableAllowed"))
    			naAllowed = data.getBoolean("notApplicableAllowed");
            
            // set NA fields if na is allowed and reward status is not completed
            if (selfReportAllowed && naAllowed && statusComplete == false) {
        		// enable NA action
            	naLayout.setVisibility(View.VISIBLE);
        		// load NA form
        		Icon naIcon = (Icon) rootView.findViewById(R.id.na_check_incomplete_iconView);
        		ThemeManager.setIcon(naIcon, Theme.CHECKMARK_INCOMPLETE_ICON);
        		TextView naView = (TextView) rootView.findViewById(R.id.detail_NAView);        		
        		ThemeManager.makeBody(naView);
        		
        		if (data.has("notApplicableText")) {
        			naInstructions = data.getString("notApplicableText");
        		}
        		if (data.has("notApplicableRequiresComment"))
        			naCommentsRequired = data.getBoolean("notApplicableRequiresComment");
        		
        		naView.setVisibility(View.VISIBLE);
        		naLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						displayNADialog(id, naInstructions, naCommentsRequired);
					}
				});        		        		
            }         
        	
        	WebView webView = (WebView) rootView.findViewById(R.id.detail_webView);
        	// The item's "info" value is required and is handed to the web view loader as its
        	// content.
        	UIHelper.loadWebView(getActivity(), webView, data.getString("info"));
        	
        	// A non-empty fulfillment id turns the footer into a link that opens the fulfillment
        	// detail for that id.
        	userRewardFulfillmentID = Utils.parseJSON(data, "userRewardFulfillmentID", "");
        	if (userRewardFulfillmentID.isEmpty() == false) {
        		View footerView = rootView.findViewById(R.id.rewardStatusFooterView);
        		ThemeManager.styleFooterBar(footerView);
        		footerView.setVisibility(View.VISIBLE);
        		TextView footerTextView = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
        		ThemeManager.makeLink(footerTextView);
        		ThemeManager.makeBodyEmphasis(footerTextView);
        		
        		Icon rightIcon = (Icon) rootView.findViewById(R.id.chevron_iconView);
        		ThemeManager.setIcon(rightIcon, Theme.CHEVRON_ICON);
        		footerView.setOnClickListener(new View.OnClickListener() {          			

					@Override
					public void onClick(View v) {
        				// The "detail_type" value tells the new activity which detail screen to
        				// build, and "user_item_id" carries the fulfillment id.
        				Bundle arguments = new Bundle();
        			    arguments.putString("detail_type", "FulfillmentDetail");
        			    arguments.putString("user_item_id", userRewardFulfillmentID);   
        			    UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
        			     
					}
				});
        		
        		UIHelper.addTouchFeedback(footerView);
        	}
        	
        } catch (Exception e) {
    		Log.e(TAG, "Exception", e);
    	}
    }
    
    // function to display a self report dialog
  	private void displaySelfReportDialog(final String userIncentiveID, String instructions) {
  		// Builds a title-less dialog holding a date field and a comment field. Completing it
  		// starts SubmitSelfRportDataTask with the item id, the comment and the shown date.
  		final Dialog dialog = new Dialog(context);
  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		dialog.setContentView(R.layout.wellness_incentive_self_report);
  		
  		TextView requiredTextView = (TextView) dialog.findViewById(R.id.selfreport_instrReqView);
  		ThemeManager.styleFont(requiredTextView, Theme.ALERT_TEXT);
  		
  		// style fields
  		ThemeManager.makeBody((TextView)dialog.findViewById(R.id.selfreport_dateTextView));
  		ThemeManager.styleField((TextView)dialog.findViewById(R.id.selfreport_dateView));
  		ThemeManager.styleField((EditText)dialog.findViewById(R.id.selfreport_locationView));
  		TextView instructionsTextView = (TextView)dialog.findViewById(R.id.selfreport_instrView) ;
  		ThemeManager.styleField(instructionsTextView);
  		instructionsTextView.setText(instructions);
  		instructionsTextView.setMovementMethod(new ScrollingMovementMethod());
  		
  		// style date dialog
  		final TextView dateCompletedView = (TextView) dialog.findViewById(R.id.selfreport_dateView);
  		ThemeManager.styleField(dateCompletedView);
  		// Today's date is both the shown text and the tag that seeds the picker. The tag follows
  		// each picked date.
  		Calendar calendar = Calendar.getInstance();
		// MM/dd/yyyy is the format the tap handler below splits on and that
		// SubmitSelfRportDataTask converts back to yyyy-MM-dd before sending. All three places
		// must stay in step.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		String currentDate = format.format(calendar.getTime());
		dateCompletedView.setText(currentDate);
		dateCompletedView.setTag(currentDate);
		dateCompletedView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
      				 			
      				// Splitting "MM/dd/yyyy" on "/" gives month, day and year in that order. Month
      				// 12 becomes 11 for the picker's zero-based month.
      				String oldDate = v.getTag().toString();
      				String dateSplit[] = oldDate.split("/");
      				final int mMonth = Integer.parseInt(dateSplit[0]) - 1; // -1 because calendar starts at 0
      				final int mDay = Integer.parseInt(dateSplit[1]);
      				final int mYear = Integer.parseInt(dateSplit[2]);
      				
      				 DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

      					 public void onDateSet(DatePicker view, int year, int monthOfYear,
      							 int dayOfMonth) {
      						 // Time.set(day, month, year) takes the zero-based month the picker
      						 // returns. The result is turned into local-midnight millis and
      						 // formatted back to MM/dd/yyyy for both the text and the tag.
      						 Time time = new Time();
      						 time.set(dayOfMonth, monthOfYear, year);
      						 long dateMillis = time.toMillis(true);
      						 CharSequence formattedDate = DateFormat.format("MM/dd/yyyy", dateMillis);
      						 dateCompletedView.setText(formattedDate.toString());
      						 dateCompletedView.setTag(formattedDate.toString());

      					 }
      				 };

      				DatePickerDialog mDateDialog = UIHelper.getHoloDatePicker(context, mDateListener, mYear, mMonth, mDay);
      				mDateDialog.setMessage(context.getResources().getString(R.string.select_date));
      				// The latest selectable date is the current moment, so a completion can't be
      				// reported in the future.
      				mDateDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
      				mDateDialog.show();      				   				
      			}
		});
  		
  		TextView completeButton = (TextView)dialog.findViewById(R.id.selfreport_completeButton);  		
  		ThemeManager.makeLink(completeButton);
  		completeButton.setOnClickListener(new View.OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				EditText locationView = (EditText) dialog.findViewById(R.id.selfreport_locationView);
  				String location = locationView.getText().toString();
  				
  				TextView dateView = (TextView) dialog.findViewById(R.id.selfreport_dateView);
  				String completedDate = dateView.getText().toString();
  				
  				// The comment field must be non-empty before sending. The dialog is dismissed
  				// before the task starts, so a failed submit shows its error without the dialog.
  				if (location.isEmpty() == false) {
  					dialog.dismiss();
  					
  					SubmitSelfRportDataTask submitTask = new SubmitSelfRportDataTask(context);
  					submitTask.setData(userIncentiveID, location, completedDate);
  					submitTask.execute();
  				} else {
  					UIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
  				}
  			}
  		});
  		
  		TextView cancelButton = (TextView)dialog.findViewById(R.id.selfreport_cancelButton);
  		ThemeManager.makeLink(cancelButton);
  		cancelButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				dialog.dismiss();
  			}
  		});
  		ThemeManager.styleDialog(dialog, context.getResources().getString(R.string.self_report));		     	   
  		dialog.show();
  	}
  	
  	// function to display a not applicable dialog
  	private void displayNADialog(final String userIncentiveID, String instructions, final boolean commentsRequired) {
  		// Builds a title-less dialog holding the not-applicable instructions and a comment field.
  		// Completing it starts SubmitNotApplicableTask with the item id and the comment.
  		final Dialog dialog = new Dialog(context);
  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		dialog.setContentView(R.layout.reward_details_na_dialog_layout);
  		TextView naInstrText = (TextView) dialog.findViewById(R.id.NA_instrView);
  		ThemeManager.styleField(naInstrText);
  		naInstrText.setText(instructions);
  		
  		TextView requiredTextView = (TextView) dialog.findViewById(R.id.NA_instrReqView);
  		ThemeManager.styleFont(requiredTextView, Theme.ALERT_TEXT);
  		
  		final TextView commentsView = (TextView) dialog.findViewById(R.id.NA_commentsView);
  		ThemeManager.styleField(commentsView);  		
  		
  		TextView completeButton = (TextView)dialog.findViewById(R.id.completeButton);
  		ThemeManager.makeLink(completeButton);
  		completeButton.setOnClickListener(new View.OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				String comments = commentsView.getText().toString();
  		
  				// An empty comment is only rejected when the item requires one; otherwise an empty
  				// string is sent.
  				if (commentsRequired && comments.isEmpty()) {  					
  					UIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
  				} else {
  					dialog.dismiss();
  					// submit na task
      				SubmitNotApplicableTask naTask = new SubmitNotApplicableTask(context);
      				naTask.setData(userIncentiveID, comments);
      				naTask.execute();
  				}  				
  			}
  		});
  		
  		TextView cancelButton = (TextView)dialog.findViewById(R.id.cancelButton);
  		ThemeManager.makeLink(cancelButton);
  		cancelButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				dialog.dismiss();
  			}
  		});
  		ThemeManager.styleDialog(dialog, context.getResources().getString(R.string.report_na));		     	   
  		dialog.show();
  	}
  	
		
	/* NA reporting task */
	class SubmitNotApplicableTask extends MHCAsyncTask {
    	/**
    	 * Posts the not-applicable report for one item, then shows a success dialog that leads
    	 * back to the summary screen. Unlike the self-report task, it does not reload this page.
    	 */
    	private static final String TAG = "SubmitNATask";
    	String userIncentiveID = "";
    	String naComments = "";
    	    	    	    	
    	public SubmitNotApplicableTask(Context context) { 
    		super(context);    	    		
    	}  
    	
    	/**
    	 * Must be called before execute; otherwise the empty defaults are sent as the id and the
    	 * comment.
    	 */
    	public void setData(String incentiveID, String comments) {
    		userIncentiveID = incentiveID;
    		naComments = comments;
    	}

    	@Override
    	protected Boolean doInBackground(Void... arg0) {

    		boolean dataExists = false;
    		try {

    			String url = Utils.getUrlForApi("setIncentiveNotApplicable/");

    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new NameValuePair("id", userIncentiveID));
    			params.add(new NameValuePair("notApplicableComments", naComments));

    			JSONObject result = Utils.getAPIResult(url, params);

    			String status = result.getString("status");

    			// Any status other than "success" counts as a failure. setError is given the full
    			// response so that showError in onPostExecute can report it.
    			if (status.equals("success") == false) {

    				// save error
    				setError(result);

    				dataExists = false;				 
    			} else {
    				dataExists = true;
    				
    				
    				// extraData is optional; when present, it updates the unreported points that
    				// displayEarnedPoints shows next.
    				if (result.has("extraData")) {
    					JSONObject extraData = result.getJSONObject("extraData");
    					setUnReportedPoints(extraData);
    				}
    			} 		

    		} catch(Exception e) {
    			Log.e(TAG, e.toString());
    			dataExists = false;
    		} 
    		return dataExists;
    	}
    	
    	protected void onPostExecute(final Boolean dataExists) {
    		super.onPostExecute(dataExists);
    		if (dataExists == false) {
    			showError();
    		} else {
    			
    			displayEarnedPoints();
    			
    			String successMessage = context.getResources().getString(R.string.reported_na);   			
    			final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
    			dialog.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The OK button leaves this page for the incentives or points summary,
						// chosen by the same type that picked the page id.
						if (type.equals(INCENTIVE_DETAILS))
							UIHelper.navigateLink(getActivity(), "WellnessIncentives/Summary", mTwoPane);
						else
							UIHelper.navigateLink(getActivity(), "Points/Summary", mTwoPane);
					}
				});
    			dialog.setTitle(context.getResources().getString(R.string.success));
    			dialog.setMessage(successMessage);
    			dialog.setButtonLabel(context.getResources().getString(R.string.ok));
    			dialog.show();

    		}
    	}
    } 
	
	// task to save self reported incentive and reload the UI with the returned item
	class SubmitSelfRportDataTask extends MHCAsyncTask {
    	/**
    	 * Posts a self-reported completion and, on success, swaps in the updated item and redraws
    	 * the page in place.
    	 */
    	private static final String TAG = "SubmitSelfRportDataTask";
    	String userIncentiveID = "";
    	String insuredComments = "";
    	String dateCompleted = "";
    	    	    	    	
    	public SubmitSelfRportDataTask(Context context) { 
    		super(context);    	    		
    	}  
    	
    	public void setData(String incentiveID, String comments, String completedDate) {
    		userIncentiveID = incentiveID;
    		insuredComments = comments;
    		dateCompleted = completedDate;
    	}

    	@Override
    	protected Boolean doInBackground(Void... arg0) {

    		boolean dataExists = false;
    		try {

    			String url = Utils.getUrlForApi("setIncentiveCompleted/");

    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new NameValuePair("id", userIncentiveID));
    			params.add(new NameValuePair("insuredComments", insuredComments));
    			// The shown MM/dd/yyyy date is converted to yyyy-MM-dd for the server, the same
    			// form loadUI reads "dateCompleted" in.
    			params.add(new NameValuePair("dateCompleted", Utils.formatDateString(dateCompleted, "MM/dd/yyyy", "yyyy-MM-dd")));

    			JSONObject result = Utils.getAPIResult(url, params);

    			String status = result.getString("status");

    			if (status.equals("success") == false) {

    				// save error
    				setError(result);

    				dataExists = false;				 
    			} else {
    				dataExists = true;
    				
    				JSONObject jsonData = result.getJSONObject("data");    				
    				// The updated item sits under data.item in this response, while
    				// getUserRewardItem returns it directly under data. loadUI then reads the new
    				// object.
    				data = jsonData.getJSONObject("item");
    				
    				id = data.getString("id");
    				
    				if (result.has("extraData")) {
    					JSONObject extraData = result.getJSONObject("extraData");
    					setUnReportedPoints(extraData);
    				}
    			} 		

    		} catch(Exception e) {
    			Log.e(TAG, e.toString());
    			dataExists = false;
    		} 
    		return dataExists;
    	}
    	
    	protected void onPostExecute(final Boolean dataExists) {
    		super.onPostExecute(dataExists);
    		if (dataExists == false) {
    			showError();
    		} else { 			
    			displayEarnedPoints();
    			// The task can finish after the user has left. loadUI only runs while the activity
    			// still exists and is not finishing, because it needs getActivity() for sizing and
    			// links.
    			if (getActivity() != null && getActivity().isFinishing() == false)
    				loadUI();
    		}
    	}
    }
    
	// reward task    
	private class RewardDetailTask extends MHCAsyncTask {
    	
    	/**
    	 * Initial load of the item. On success, it stores the item in data and id, styles the page
    	 * with the loaded theme and calls loadUI.
    	 */
    	public RewardDetailTask(Context context) { 
    		super(context);     
    	}
    	
    	@Override
		protected Boolean doInBackground(Void... arg0) {
    		
    		boolean dataExists = false;
    		
    		try {
				// get json data
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
        		params.add(new NameValuePair("itemID", itemID ));
				// The page id depends on the mode, incentive or points detail, and is sent with
				// the item request so the matching page data and theme are fetched.
				pageId = Constants.REWARDS_INCENTIVES_DETAIL;
				if (type.equals("PointDetails"))
					pageId = Constants.REWARDS_POINTS_DETAIL;
				JSONObject result = Utils.makePageAPIAndThemeCalls("getUserRewardItem", params, pageId);
				String status = result.getString("status");
				
				if (status.equals("success") == false) {
					
					setError(result);
					
					dataExists = false;				 
        		} else {
					dataExists = true;		
					
					JSONObject jsonData = result.getJSONObject("data");
					// The whole "data" object is the item here, so its "id" is required and a
					// missing one counts as a failed load.
					data = jsonData;
					id = data.getString("id");
					
					if (result.has("extraData")) {
						JSONObject extraData = result.getJSONObject("extraData");
						setUnReportedPoints(extraData);
					}					
        		}			
			} catch (Exception e){
				Log.e(TAG, "Exception", e);
				dataExists = false;
			}
    		return dataExists;
    	}
    	
    	protected void onPostExecute(final Boolean dataExists) {
    		super.onPostExecute(dataExists);
			// A failed load only shows the error; loadUI is never called, so data may still be
			// null.
			if (dataExists == false) {
				showError();
			} else if (getActivity() == null || getActivity().isFinishing()) {
				// activity is gone, nothing to display
			} else {
				// The theme loaded for pageId is applied before the content block, the divider and
				// loadUI style their views.
				loadTheme(pageId);

				displayEarnedPoints();
				
				View contentBlockView = rootView.findViewById(R.id.contentBlockView);
				ThemeManager.makeContentBlock(contentBlockView);
				
				View dividerView = rootView.findViewById(R.id.dividerView);
				ThemeManager.styleListDivider(dividerView);
				
				loadUI();
			} 
		}
    }  
}
