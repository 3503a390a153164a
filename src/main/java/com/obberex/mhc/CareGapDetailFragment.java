/*
 * Shows the detail screen for one care gap and records the user's answer to it. Once the activity
 * exists, FetchCareGapDetailsTask loads the item whose ID came in the fragment arguments into this
 * fragment's fields, and its onPostExecute builds one tappable row per response choice and loads
 * the HTML description. Each row keeps its choice JSON as a tag, which ResponseSelectedListener
 * parses and passes to displayDialog. Confirming that dialog starts SubmitCareGapResponseTask,
 * which on success navigates back to the care gap's link. Dates are shown as MM/dd/yyyy and
 * converted to and from yyyy-MM-dd at the API boundary.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareGapDetailFragment extends MhcFragment {
	private static final String TAG = "CareGapDetailFragment";
	
	/**
	 * Sent as careGapID by both the fetch and the submit request, so it stays "0" when the
	 * arguments carry no "user_item_id".
	 */
	String careGapID = "0";
	String descriptionHTML, name, title;
	/**
	 * The saved answer from the fetch; empty strings mean nothing is saved, and the code compares
	 * and tests these with equals/isEmpty, so they must never become null.
	 */
	String currentResponseID = "";
	String currentResponseDate = "";
	String currentResponseComment= "";
	/**
	 * Stays null until a fetch returns "responseChoices"; onPostExecute checks for null before
	 * building rows.
	 */
	JSONArray responseChoices;
	
	private View rootView;
	/**
	 * Pixel size of the response dialog, computed once in onCreateView and applied each time a
	 * dialog is shown.
	 */
	int dialogWidth=0;
	int dialogHeight=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    setTitle(getResources().getString(R.string.caregap_details));
	    
	    rootView = inflater.inflate(R.layout.care_gap_detail_layout, container, false);
	    
		// Assumes the fragment was created with an arguments Bundle; without one this call throws.
		if (getArguments().containsKey("user_item_id")) {
			careGapID = getArguments().getString("user_item_id");
		}

		dialogWidth = UIHelper.getDeviceWidth(getActivity());
		dialogHeight = UIHelper.getDeviceHeight(getActivity());
		// Swaps so the width is the shorter side. Example: 1920x1080 becomes 1080 wide and 1920
		// high, then 972x1152 after the 0.9 and 0.6 factors, and 583x576 on a tablet after the
		// further 0.6 and 0.5.
		if (dialogWidth>dialogHeight) {
			// Size the dialog for portrait orientation
			int deviceWidth = dialogWidth;
			dialogWidth = dialogHeight;
			dialogHeight = deviceWidth;
			
		}
		dialogWidth = (int)(dialogWidth * .9);
		dialogHeight = (int)(dialogHeight * .6);
		
		if (UIHelper.isTablet(context)) {
			dialogWidth = (int)(dialogWidth * .6);
			dialogHeight = (int)(dialogHeight * .5);
		}
		
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Each activity creation starts a fresh fetch; the screen's views are filled only when it
	    // completes.
	    task = new FetchCareGapDetailsTask(context);
	    task.execute((Void) null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		// Hides the info action; this assumes the inherited menu contains that item, since
		// findItem returns null otherwise.
		MenuItem item = menu.findItem(R.id.action_infoContent);
		item.setVisible(false);
	}
	
	/**
	 * Opens the answer dialog for one choice. The final copies let the button listeners read the
	 * arguments after this method returns.
	 */
	private void displayDialog(String responseID, String instructions, boolean promptForComment, boolean promptForDate, String datePromptText) {
	    final String mResponseID = responseID;
	    final boolean mPromptForDate = promptForDate;
	    final boolean mPromptForComment = promptForComment;
	    
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.care_gap_response_dialog_layout);

        // Config instructional text
        TextView instrView = (TextView) dialog.findViewById(R.id.instrView);
        instrView.setText(instructions);

        // Config comment field
        final EditText commentField = (EditText) dialog.findViewById(R.id.commentsView);
        if (!promptForComment) {
        	commentField.setVisibility(View.GONE);
        } else {
        	ThemeManager.styleField(commentField);
        	// Pre-fills the comment only when the dialog is for the choice that is already saved.
        	if (responseID.equals(currentResponseID) && !currentResponseComment.isEmpty()) {
        		commentField.setText(currentResponseComment);
        	}
        }
        // Config date field
        final TextView dateTitleView = (TextView) dialog.findViewById(R.id.dateTextView);
		final TextView dateView = (TextView) dialog.findViewById(R.id.dateView);
		
        if (!promptForDate) {
        	dateTitleView.setVisibility(View.GONE);
        	dateView.setVisibility(View.GONE);
        } else {
        	ThemeManager.makeBody(dateTitleView);
        	dateTitleView.setText(datePromptText);
        	ThemeManager.styleField(dateView);
        	// For the saved choice, the stored date is shown. Otherwise today's date in MM/dd/yyyy
        	// is used, unless the freshly inflated field already has text.
        	if (responseID.equals(currentResponseID) && !currentResponseDate.isEmpty()) {
        		dateView.setText(currentResponseDate);
        		dateView.setTag(currentResponseDate);
        	} else {
        		Calendar c = java.util.Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                String formattedDate = df.format(c.getTime());
                if (!dateView.getText().toString().isEmpty()) {
                	formattedDate = dateView.getText().toString();
                }
        		dateView.setText(formattedDate);
        		dateView.setTag(formattedDate);
        		
        	}
        	 // The tag holds the same MM/dd/yyyy string as the text and is what the picker parses,
        	 // so every code path that sets the text also sets the tag.
        	 dateView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                    // Prepare a DatePickerDialog with held value, if any
                    String[] dateParts =  v.getTag().toString().split("/");

                    // Splits MM/dd/yyyy into month, day and year. One is taken from the month
                    // because the picker counts months from zero, so "03" becomes 2.
                    int m = Integer.parseInt(dateParts[0]) -1;
                    int d = Integer.parseInt(dateParts[1]);
                    int y = Integer.parseInt(dateParts[2]);
 
                    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // Time.set takes the zero-based month from the picker. The result is
                            // formatted back to MM/dd/yyyy so the next tap can parse the tag
                            // again.
                            Time time = new Time();
                            time.set(dayOfMonth, monthOfYear, year);
                            long dateMillis = time.toMillis(true);
                            CharSequence dateString = DateFormat.format("MM/dd/yyyy", dateMillis);
                            dateView.setText(dateString.toString());
                            dateView.setTag(dateString.toString());
                        }
                    };

    	           
                    DatePickerDialog holoDatePicker = UIHelper.getHoloDatePicker(context, dateListener, y, m, d);
                    holoDatePicker.setMessage(context.getResources().getString(R.string.select_date));

                    // Display dialog
                    holoDatePicker.show();
                 }
             });
        }

        // Wire up confirmation button
        TextView confirmButton = (TextView) dialog.findViewById(R.id.confirmButton);
        ThemeManager.makeLink(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read even when the comment field is hidden. An empty value is then not sent by
                // the submit task.
                String comments =  ((TextView) dialog.findViewById(R.id.commentsView)).getText().toString();
    
                boolean isValid = true;
                // Both checks run, so both messages can appear. The dialog stays open unless every
                // required field is filled.
                if (mPromptForComment && comments.isEmpty()) {
                    // comments required, but empty
                	UIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
                	isValid = false;
                } 
                
                String dateString = dateView.getText().toString();    
                if (mPromptForDate && dateString.isEmpty()) {
                    // date required, but empty
                	UIHelper.showMessageDialog(context, "Please try again", "Provide a date");
                	isValid = false;
                } 
                
                if (isValid) {
                	// The dialog closes before the request starts; a failure is reported by the
                	// task, not by this dialog.
                	dialog.dismiss();
                	SubmitCareGapResponseTask subTask = new SubmitCareGapResponseTask(context);
                	subTask.setData(mResponseID, comments, dateString);
                	subTask.execute((Void) null);
                }
             }
        });
        
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        ThemeManager.makeLink(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
             }
        });

        ThemeManager.styleDialog(dialog, instructions);
       
        // Not cancelable, so only the confirm and cancel buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        // Applies the size computed in onCreateView to the window that show() has just displayed.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight); 
	}
	
	/**
	 * Fetches the care gap in doInBackground into the fragment's fields, then renders them in
	 * onPostExecute.
	 */
	private class FetchCareGapDetailsTask extends MHCAsyncTask {
		public FetchCareGapDetailsTask(Context context) {
            super(context);
        }
		
	    @Override
	
	    protected Boolean doInBackground(Void... args) {
	    	try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("careGapID", careGapID));
	    		// One call with the care gap ID. Any status other than "success" is stored through
	    		// setError and reported as failure.
	    		JSONObject result = Utils.makePageAPIAndThemeCalls("getUserCareGapDetail",nameValuePairs, Constants.CARE_GAP);
	    		
	    		if (!result.getString("status").equals("success")) {
	    			setError(result);
	    			return false;
	    			
				} else {
					// Store any unreported points
					if (result.has("extraData")) {
						// Extra data is handed over as unreported points; displayEarnedPoints in
						// onPostExecute shows them.
						setUnReportedPoints(result.getJSONObject("extraData"));
					}
					// Process the data
					JSONObject dataObject = result.getJSONObject("data");
					
					if (dataObject.has("descriptionHTML")) {
						
						descriptionHTML = dataObject.getString("descriptionHTML");
					}
					if (dataObject.has("name")) {
						
						name = dataObject.getString("name");
					}
					if (dataObject.has("title")) {
						
						title = dataObject.getString("title");
					}
					if (dataObject.has("responseChoices")) {
						responseChoices = dataObject.getJSONArray("responseChoices");
					}
					if (dataObject.has("currentResponseID")) {
						currentResponseID = dataObject.getString("currentResponseID");
					}
					
					if (dataObject.has("currentResponseDate")) {
						// Converts the API's yyyy-MM-dd into MM/dd/yyyy, the form the dialog's
						// date field and picker parsing expect.
						String theDate = Utils.formatDateString(dataObject.getString("currentResponseDate"), "yyyy-MM-dd", "MM/dd/yyyy");
						currentResponseDate = theDate;
					}
					if (dataObject.has("currentResponseComment")) {
						currentResponseComment = dataObject.getString("currentResponseComment");
					}
				}
				
			} catch (Exception e) {
				// Any exception, such as a missing "status" or "data" key, ends in failure and so
				// in showError.
				Log.e(TAG, e.toString());
				return false;
			}

	        return true;
	    }
	
	    @Override
	    protected void onPostExecute(final Boolean success) {
	        super.onPostExecute(success);

	        if (!success) { 
	        	// Show Error
	        	showError();
	        	return;
	        } 
        	// The fragment may have lost its activity while the request ran; without an activity
        	// the views below must not be touched.
        	if ((getActivity() == null) || getActivity().isFinishing()) { return; }
        	
        	loadTheme(Constants.CARE_GAP);
        	
        	// Show earned points if there are any
        	displayEarnedPoints();
        	
        	View cBlockLayout = rootView.findViewById(R.id.contentBlockView);
        	ThemeManager.styleSubjectBlock(cBlockLayout);
			
        	TextView mTitleView = (TextView) rootView.findViewById(R.id.titleView);
			ThemeManager.styleFont(mTitleView, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT);
			mTitleView.setText(title);
			
			// If response choices exist, build out view elements
			if ((responseChoices != null) && (responseChoices.length() > 0)) {
				try {
				    LinearLayout responsesLayout = (LinearLayout) rootView.findViewById(R.id.responsesLayout);
					
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
					for (int i=0; i<responseChoices.length(); i++) {
						JSONObject response = responseChoices.getJSONObject(i);
						String responseText = "";
						String responseID = "";
						if (response.has("responseText")) {
							responseText = response.getString("responseText");
						}
						if (response.has("responseID")) {
							responseID = response.getString("responseID");
						}
						
						View childView = inflater.inflate(R.layout.care_gap_response_item_layout, null);
						Icon imageView = (Icon) childView.findViewById(R.id.ck_iconView);
						ThemeManager.setIcon(imageView, Theme.CHECKMARK_INCOMPLETE_ICON);
						TextView tv = (TextView) childView.findViewById(R.id.caregap_responseView);
						ThemeManager.makeBody(tv);
						tv.setText(responseText);
						childView.setTag(response.toString());
						childView.setOnClickListener(new ResponseSelectedListener());
						responsesLayout.addView(childView);
						
						// The saved choice gets the complete checkmark instead of the incomplete
						// one set above.
						if (responseID.equals(currentResponseID)) {
						    // Using checkmark icon because this response was selected
				        	ThemeManager.setIcon(imageView, Theme.CHECKMARK_COMPLETE_ICON);
				        	// A date line is added under the saved choice only when both a saved
				        	// date and that choice's prompt text are non-empty. Example: prompt
				        	// "Completed on" shows as "Completed on " followed by the saved date.
				        	if (!currentResponseDate.isEmpty()) {
				        		// Already have a preselected date
						    	String datePromptText = "";
						    	if (response.has("datePromptText")) {
						    		datePromptText = response.getString("datePromptText");
						    	}
				        		if (!datePromptText.isEmpty()) {
				        			// append mm/dd/yyyy after prompt text
						        	TextView dateTextView = new TextView(context);
						        	ThemeManager.makeBody(dateTextView);
				        			dateTextView.setText(datePromptText + " " + currentResponseDate);
						    		dateTextView.setPadding(UIHelper.getPadding(context, 40),0,0,0);
				        			responsesLayout.addView(dateTextView);
				        		}
				        	}
						}
					}
					
					
				} catch (JSONException ex) { }
			}

            // Add divider
            View dividerView = (View) rootView.findViewById(R.id.dividerView);
			ThemeManager.styleDivider(dividerView, Theme.SUBJECT_BLOCK, Theme.DIVIDER_COLOR);
			
			// Load webview with content description
			WebView webView = (WebView) rootView.findViewById(R.id.caregap_detailsView);
			// The web view is loaded only when the fetch supplied non-empty HTML.
			if ((descriptionHTML  != null) && (!descriptionHTML.isEmpty())) {
				UIHelper.loadWebView(getActivity(), webView, descriptionHTML);
				
			}
	    }
	}
	
	/**
	 * Turns a tapped row's tag back into the arguments for displayDialog. Missing keys keep their
	 * empty or false defaults, and a parse error still opens the dialog with whatever was read
	 * before it.
	 */
	private class ResponseSelectedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        
			JSONObject response;
	    	String datePromptText = "";
	    	String responseID = "";
	    	String responseText = "";
	    	boolean promptForComment = false;
	    	boolean promptForDate= false;
			
	    	try {
				response = new JSONObject(v.getTag().toString());
				
				if (response.has("responseID")) {
					responseID = response.getString("responseID");
				}

				if (response.has("promptForComment")) {
		    		promptForComment = response.getBoolean("promptForComment");
		    	}
		    	if (response.has("responseText")) {
		    		responseText = response.getString("responseText");
		    	}
		    	if (response.has("promptForDate")) {
		    		promptForDate = response.getBoolean("promptForDate");
		    	}
		    	if (response.has("datePromptText")) {
		    		datePromptText = response.getString("datePromptText");
		    	}

			} catch (JSONException ex) {}
	    	
	    	displayDialog(responseID, responseText, promptForComment, promptForDate, datePromptText);
        }
	}

	 /**
	  * Sends the chosen answer. setData must be called before execute; otherwise the response ID,
	  * comment and date stay empty.
	  */
	 class SubmitCareGapResponseTask extends MHCAsyncTask {
			private static final String TAG = "SubmitCareGapResponseTask";

			String responseID  = "";
			String responseComment="";
			String responseDate = "";
			
			public SubmitCareGapResponseTask(Context context) {
		        super(context);
		    }
			
			public void setData(String xResponseID, String xResponseComment, String xResponseDate) {
				responseID = xResponseID;
				responseComment = xResponseComment;
				responseDate = xResponseDate;
			}
			
		    @Override
		
		    protected Boolean doInBackground(Void... args) {
		    	try {
					// The request always carries careGapID and responseID. Comment and date are
					// added only when non-empty, and the date is converted back from MM/dd/yyyy to
					// yyyy-MM-dd.
					String url = Utils.getUrlForApi("registerUserCareGapResponse/");
					
					JSONObject result;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new NameValuePair("careGapID", careGapID));
					nameValuePairs.add(new NameValuePair("responseID", responseID));
					if (!responseComment.isEmpty()) {
						nameValuePairs.add(new NameValuePair("responseComment", responseComment));
					}
					
					if (!responseDate.isEmpty()) {
						nameValuePairs.add(new NameValuePair("responseDate", Utils.formatDateString(responseDate, "MM/dd/yyyy","yyyy-MM-dd")));
					}
					
					result = Utils.getAPIResult(url, nameValuePairs);
					
		    		// A status other than "success" is stored through setError for showError to
		    		// display.
		    		if (!result.getString("status").equals("success")) {
		    			setError(result);
		    			return false;
						
						
					} else {
						// Store any unreported points
						if (result.has("extraData")) {
							setUnReportedPoints(result.getJSONObject("extraData"));
						}
					}
					
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					return false;
				}

		        return true;
		    }
		
		    @Override
		    protected void onPostExecute(final Boolean success) {
		        // On success, navigation to the care gap's link passes mTwoPane through. For
		        // example, ID "17" gives "CareGaps/caregap-17".
		        super.onPostExecute(success);

		        
		        if (!success) {
		        	// show error
		        	showError();
		        	return;
		        }
		        // Handle successful sub
		        UIHelper.navigateLink(getActivity(), "CareGaps/caregap-"+careGapID, mTwoPane);
		        
		    }
		}

}
