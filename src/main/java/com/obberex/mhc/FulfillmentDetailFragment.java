/*
 * Shows the fulfillment status of one earned reward and lets the user send text input for it.
 * onCreateView inflates the layout and keeps the item id from the arguments, then
 * onActivityCreated starts FulfillmentDetailTask, which requests the detail together with the page
 * theme off the UI thread and stores the result in data. Its onPostExecute then draws every part
 * of the screen from data into rootView: the failure alert, the three stage dates and status bar,
 * the reward name and source link, the redemption block, an optional image, an optional input
 * prompt and the description. Tapping the submit link starts ProvideUserInputTask, which posts the
 * typed text under the same itemID and, on success, refreshes the points and confirms with a
 * dialog.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.AspectRatioImageView;
import com.obberex.mhc.widgets.FulfillmentStatusBarView;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FulfillmentDetailFragment extends MhcFragment {

	private static final String TAG = "FulfillmentDetailFragment";

    // The fragment argument representing the item ID that this fragment
    // represents.
	String itemID;
	/**
	 * Detail object taken from the response's data field; written by the background fetch and read
	 * by every rendering step, so it is null until a fetch succeeds.
	 */
	JSONObject data;
	String rewardName;
	String fromText;
	String emphasisText;
	String userInputPrompt;
	String userInput;
	/**
	 * Kept as a field because both task callbacks run after onCreateView has returned and still
	 * need to find child views.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.reward_status));
		setPageId(Constants.EARNED_REWARD_REWARD_DETAIL);

		rootView = inflater.inflate(R.layout.fulfillment_item_detail_layout, container, false);
		// Without a user_item_id argument itemID stays null, and that null value is what both
		// requests send.
		if (getArguments().containsKey("user_item_id")) {
			itemID = getArguments().getString("user_item_id");
		}
		infoURL = Utils.getInfoURL("EarnedRewards");
		return rootView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task renders into rootView, which onCreateView has already set by the time this
		// callback runs.
		task = new FulfillmentDetailTask(context);
    	task.execute((Void)null); 
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
		 menu.findItem(R.id.action_infoContent).setVisible(false); // always hide info icon for this page
    }
    
    // Fetches the fulfillment detail in the background.
	private class FulfillmentDetailTask extends MHCAsyncTask {
		  		
		public FulfillmentDetailTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// We retrieve the user reward item from webservice
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The same key and id are sent again by ProvideUserInputTask when input is
				// submitted.
				params.add(new NameValuePair("userRewardFulfillmentID", itemID));
				// fetch fresh data and theming
		    	JSONObject rslt = Utils.makePageAPIAndThemeCalls("getUserRewardFulfillmentDetail", params, pageId);
				
				// Any status other than success hands the response to setError and returns false,
				// so onPostExecute shows the error; a missing status or data key throws a
				// JSONException and also ends as false.
				if (!rslt.getString("status").equals("success")) {
					setError(rslt);
					return false;
				}
				else {
					data = rslt.getJSONObject("data");
					  // extraData is optional; when present it is passed to setUnReportedPoints
					  // before the UI is drawn.
					  if (rslt.has("extraData")) {
						  setUnReportedPoints(rslt.getJSONObject("extraData"));
					  }
				}
    		}
    		catch (Exception e) {
	            // Exceptions end as failure without calling setError, so showError runs with
	            // whatever error state is already held.
	            Log.e(TAG, "Exception", e);
	            return false;
            }
		    return true;
		}

	    @Override
	    protected void onPostExecute(final Boolean success) {
	        super.onPostExecute(success);
				        
	        if (success) {
	        	// The fetch can finish after the user has left the screen; calling getResources on
	        	// a detached fragment throws, so drawing is skipped entirely.
	        	if ((getActivity() == null) || (getActivity().isFinishing())) {
	        		return;
	        	}
	        	
	        	loadTheme(pageId);
	        	displayEarnedPoints();
	        	
	        	// style header labels
	    		ThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));
	    		ThemeManager.styleFont((TextView)rootView.findViewById(R.id.earnedLabel), Theme.CHART_TEXT);
	    		ThemeManager.styleFont((TextView)rootView.findViewById(R.id.pendingLabel), Theme.CHART_TEXT);
	    		TextView processedLabel = (TextView)rootView.findViewById(R.id.processedLabel);
	    		ThemeManager.styleFont(processedLabel, Theme.CHART_TEXT);
	    		Icon alert_iconView = (Icon)rootView.findViewById(R.id.alert_iconView);
	    		final String failedDate = Utils.parseJSON(data, "failedDate", "");
	    		final String failureMessageText = Utils.parseJSON(data, "failureMessageText", getResources().getString(R.string.failure_message));
	    		
	    		// A non-empty failedDate relabels the last stage as failed and makes the alert
	    		// icon open a dialog with failureMessageText, which falls back to the
	    		// failure_message string; with an empty failedDate the icon is removed from the
	    		// layout.
	    		if (!failedDate.isEmpty()) {
	    			ThemeManager.setIcon(alert_iconView, Theme.ALERT_ICON);
	    			processedLabel.setText(getResources().getString(R.string.failed_lbl));
	    			alert_iconView.setOnClickListener(new View.OnClickListener() {
	    				  public void onClick(View v) {
	    					  UIHelper.showMessageDialog(getActivity(), "Fulfillment Failed", failureMessageText);
	    				  }
	    			});
	    		}
	    		else { // hide the icon that shows up when there is a failure message
	    			alert_iconView.setVisibility(View.GONE);
	    		}
	    		
	    		// fill dates
	    		String earnedDate = Utils.formatDateString(Utils.parseJSON(data, "earnedDate", ""), "yyyy-MM-dd", "MM/dd/yyyy");
	    		// Each date is converted from the yyyy-MM-dd form to MM/dd/yyyy for display.
	    		String pendingDate = Utils.formatDateString(Utils.parseJSON(data, "pendingDate", ""), "yyyy-MM-dd", "MM/dd/yyyy");
	    		String processedDate = Utils.formatDateString(Utils.parseJSON(data, "processedDate", ""), "yyyy-MM-dd", "MM/dd/yyyy");
	    		Utils.parseJSON(data, "status", "pending");
	    		
	    		// style status bar
	    		boolean isCurrent = !processedDate.isEmpty();
	    		FulfillmentStatusBarView statusBar = (FulfillmentStatusBarView)rootView.findViewById(R.id.control);
	    		// isCurrent is true only when a processed date is present, so the status bar is
	    		// styled to show the last stage as reached.
	    		ThemeManager.styleStatusBar(getActivity(), statusBar, true, true, isCurrent);
	    		TextView earnedDateView = (TextView)rootView.findViewById(R.id.earnedDateLabel);
	    		earnedDateView.setText(earnedDate);
	    		ThemeManager.styleFont(earnedDateView, Theme.CHART_TEXT);
	    		TextView pendingDateView = (TextView)rootView.findViewById(R.id.pendingDateLabel);
	    		pendingDateView.setText(pendingDate);
	    		ThemeManager.styleFont(pendingDateView, Theme.CHART_TEXT);

	    		TextView processedDateView = (TextView)rootView.findViewById(R.id.processedDateLabel);
	    		processedDateView.setText(processedDate);
	    		ThemeManager.styleFont(processedDateView, Theme.CHART_TEXT);
	    		
	    		// display the status bar
	    		rootView.findViewById(R.id.fulfillmentStatusBarView).setVisibility(View.VISIBLE);
	    		
	    		// style labels and show their content
                TextView nameView = (TextView)rootView.findViewById(R.id.nameView);
                ThemeManager.makeFiguresLabel(nameView);
                String fulfilledRewardName = Utils.parseJSON(data, "fulfilledRewardName", "");
            	nameView.setText(fulfilledRewardName);
                
                TextView fromView = (TextView)rootView.findViewById(R.id.fromView);
                String fromText = Utils.parseJSON(data, "earnedFromText", "");
                fromView.setText(fromText);
                final String earnedFromLink = Utils.parseJSON(data, "earnedFromLink", "");
                // With an earnedFromLink the source text becomes a tappable link that navigates
                // inside the app, passing the two-pane flag; without one it is styled as plain
                // body text and does nothing on tap.
                if (!earnedFromLink.isEmpty()) {
	            	ThemeManager.makeLink(fromView);
	                fromView.setOnClickListener(new View.OnClickListener() {
	      			  public void onClick(View v) {
	      				UIHelper.navigateLink(getActivity(), earnedFromLink, mTwoPane, false);
	      			  }
	                });
                }
                else {
                	ThemeManager.makeBody(fromView);
                }
                
                // show the redemption text in the emphasis block
                final String redemptionText = Utils.parseJSON(data, "redemptionText", "");
                final String redemptionLink = Utils.parseJSON(data, "redemptionLink", "");
                TextView emphasisView = (TextView)rootView.findViewById(R.id.emphasisView);
                ThemeManager.styleBlockWithBorder(emphasisView, Theme.EMPHASIS_BLOCK);
                // The emphasis block appears only when redemptionText is non-empty; without text
                // it is hidden even if a redemptionLink is set. With a link the block opens it
                // through an ACTION_VIEW intent.
                if (!redemptionText.isEmpty()) {
                	if (!redemptionLink.isEmpty()) {
        				ThemeManager.makeLink(emphasisView);
        				emphasisView.setOnClickListener(new View.OnClickListener() {
        	    			  public void onClick(View v) {		
        						// startActivity throws ActivityNotFoundException when no app can
        						// handle the link; catching it logs the problem instead of
        						// crashing the screen.
        						try {
        							Uri uriUrl = Uri.parse(redemptionLink);
        							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        							FulfillmentDetailFragment.this.context.startActivity(launchBrowser);
        						}
        						catch (Exception ee) {
        		           			Log.e(TAG, "Unable to open redemption link", ee);
        						}
        	    				  
        	    			  }
        				});
                	}
                	else { 
                		ThemeManager.makeBodyEmphasis(emphasisView);
                	}
                	
                	emphasisView.setText(redemptionText);
                }
                else {
                	emphasisView.setVisibility(View.GONE);
                }
                

    			// show a fulfillment delivery image if defined
                String iconURL = Utils.parseJSON(data, "imageURL", "");
				if (!iconURL.isEmpty()) {
					AspectRatioImageView iconView = (AspectRatioImageView)rootView.findViewById(R.id.rewardImageView);
					
					// See if we have the image in storage to eliminate the server call..
					Bitmap bitmap = null;
					// A stored copy avoids a network request; a null result means none was found,
					// so the image is downloaded instead.
					bitmap = Utils.loadImageFromStorage(FulfillmentDetailFragment.this.context, iconURL);
					
					// We choose 25% of height as image height. 
					int height = (int) (UIHelper.getDeviceHeight(getActivity()) * 0.25);
					
					// The target height is a quarter of the device height, e.g. 480 pixels on a
					// 1920-pixel-tall screen; a stored bitmap is sized directly here, while the
					// downloader is handed the same height.
					if (bitmap != null) {
						iconView.setImageBitmap(bitmap);
						// Set the image height directly.
						iconView.getLayoutParams().height = height;
						iconView.requestLayout();
					}
					else {
		        		task = new FetchServerSideImage(FulfillmentDetailFragment.this.context, iconURL, iconView, 0, height, null);
		 				task.execute((Void) null);
					}
				}
                
                // display the userInputPrompt and user input text if needed
                String userText = Utils.parseJSON(data, "userInputPrompt", "");
                // The prompt, edit field and submit link stay hidden unless userInputPrompt is
                // non-empty; userText is then reused to hold the previously saved userInput that
                // prefills the field.
                if (!userText.isEmpty()) {
                	TextView userPromptView = (TextView)rootView.findViewById(R.id.userPromptView);
                	ThemeManager.makeBody(userPromptView);
                	userPromptView.setText(userText);
                	userPromptView.setVisibility(View.VISIBLE);
                	EditText userInputEditView = (EditText)rootView.findViewById(R.id.userInputEditView);
                	ThemeManager.styleField(userInputEditView);
                	userText = Utils.parseJSON(data, "userInput", "");
                	userInputEditView.setText(userText);
                	userInputEditView.setVisibility(View.VISIBLE);
                	
                	// check if user has permission to submit their input at this time
                	boolean canSubmitUserInput = true;
                	// Only the exact string true allows submission, with true passed as the
                	// fallback; any other value, such as TRUE or false, disables the submit link.
                	String canSubmitText = Utils.parseJSON(data, "canSubmitUserInput", "true");
                	if (canSubmitText.equals("true")) {
                		canSubmitUserInput = true;
                	} 
                	else {
                		canSubmitUserInput = false;
                	}
                	
                	TextView submitLinkView = (TextView)rootView.findViewById(R.id.submitLinkView);
                	if (!canSubmitUserInput) {
                		submitLinkView.setEnabled(false);
                	}
                	ThemeManager.makeLink(submitLinkView);
                	submitLinkView.setOnClickListener( new View.OnClickListener() {
                    	public void onClick(View v) {
                    		// task to send userInput to server

            				EditText userInputEditView = (EditText)rootView.findViewById(R.id.userInputEditView);
            				// The field is read at tap time so edits made after rendering are what
            				// gets sent.
            				String userInputValue = userInputEditView.getText().toString();
        					ProvideUserInputTask task = new ProvideUserInputTask(FulfillmentDetailFragment.this.context, userInputValue);    
        		        	task.execute((Void)null); 
                    	}
    				});
                	submitLinkView.setVisibility(View.VISIBLE);
                }
                             
    			ThemeManager.styleDivider(rootView.findViewById(R.id.dividerView), Theme.ARTICLE_DIVIDER);
                WebView webView = (WebView) rootView.findViewById(R.id.descView);
                UIHelper.loadWebView(getActivity(), webView, Utils.parseJSON(data, "fulfillmentDescription", ""));               
 
	        } else {
	        	// Reached for a non-success status, where setError ran first, and for any
	        	// exception during the fetch.
	        	showError();
	        }
	    }
	}    

    // The task to provide userInput to server
  	private class ProvideUserInputTask extends MHCAsyncTask {
  		  
  		/**
  		 * Both dialog strings are read when the task object is built on the UI thread, before
  		 * execute is called.
  		 */
  		String message=FulfillmentDetailFragment.this.context.getResources().getString(R.string.changes_saved);
  		String title=FulfillmentDetailFragment.this.context.getResources().getString(R.string.completed_lbl);
  		String userInputProvided = "";
  		
  		public ProvideUserInputTask(Context context, String userInputValue) {
  			super(context);
  			userInputProvided = userInputValue;
  		}

  		@Override
  		protected Boolean doInBackground(Void... arg0) {
  			try {
  				// Send the user's input for this fulfillment
  				List<NameValuePair> params = new ArrayList<NameValuePair>();
  				params.add(new NameValuePair("userRewardFulfillmentID", itemID));
  				params.add(new NameValuePair("userInput", userInputProvided));
  				
  				// Unlike the detail fetch this call requests no theming; it posts the id and text
  				// to the setUserRewardFulfillmentDetail endpoint.
  				JSONObject rslt = Utils.getAPIResult(Utils.getUrlForApi("setUserRewardFulfillmentDetail/"), params);

  				// A success response may carry extraData with updated points, which
  				// displayEarnedPoints then shows in onPostExecute.
  				if (rslt.getString("status").equals("success")) {
  					if (rslt.has("extraData")) {
  						setUnReportedPoints(rslt.getJSONObject("extraData"));
  					}			                
  				} else { 
  					setError(rslt);
  					return false;
  				}
  			}
  			catch(Exception e) {
  				Log.e(TAG, e.toString());
  				return false;
  			}
  		    return true;
  		}
  	    @Override
  	    protected void onPostExecute(final Boolean success) {
  	        super.onPostExecute(success);
  	        if (success) {
  	        	// On success the points shown are refreshed first, then the completed_lbl and
  	        	// changes_saved dialog confirms the save.
  	        	displayEarnedPoints();
  	     		UIHelper.showMessageDialog(FulfillmentDetailFragment.this.context, title, message);
  	        } else {
  	        	showError(); 
  	        }
  	    }
  	}
  	
}
