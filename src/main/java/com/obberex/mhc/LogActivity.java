/*
 * A dialog that lets the user log a walking or running session with a date and a duration and
 * submits it to the server. The constructor receives the race start date, the last date accepted,
 * the link to open after success and an optional explanation. onSaveInstanceState stores these,
 * and onCreate reads them back when the framework recreates the dialog through the no-argument
 * constructor. onCreateView builds and styles the form, including a date field whose picker cannot
 * go before the race start. submitData checks the fields locally and starts SubmitActivity, which
 * posts to addUserActivity and navigates to navLink on success; once the server answers, the
 * dialog is dismissed either way.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class LogActivity extends DialogFragment implements TabBar.TabSelected {

	View popupView;
    /**
     * May be null, in which case the date picker has no minimum date.
     */
    Calendar raceStartDate;
    /**
     * lastDate uses MM/dd/yyyy and is the latest date accepted; navLink is opened after a
     * successful submit.
     */
    String lastDate = "", navLink;
    FragmentActivity ctx;
    String explanationText;
    TabBar activityBar;

    /**
     * submitData sets these on the UI thread before the task starts, and SubmitActivity reads them
     * on its background thread.
     */
    String duration;
    String dateStr;

	private static final String TAG = "LogActivity";
    boolean mTwoPane = false;

	/**
	 * explanationText must not be null, because onCreateView calls isEmpty on it.
	 */
	public LogActivity(FragmentActivity context, boolean mTwoPane, Calendar startDate, String lastDate, String naviLink, String ex){
        this.raceStartDate = Calendar.getInstance();
        this.lastDate = "";
        this.explanationText = "";

        this.mTwoPane = mTwoPane;
        this.raceStartDate = startDate;
		this.lastDate = lastDate;
		this.ctx = context;
        this.navLink = naviLink;
        this.explanationText = ex;
	}
	
	/**
	 * Used when the framework recreates the dialog (the device turns); onCreate then reads the
	 * values back from the saved state.
	 */
	public LogActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ctx check limits restoring to an instance built by the no-argument constructor; one
		// built with the full constructor keeps its own fields.
		if (savedInstanceState != null && ctx == null) {
			ctx = (FragmentActivity) getActivity();
			raceStartDate = (Calendar) savedInstanceState.getSerializable("raceStartDate");
			lastDate = savedInstanceState.getString("lastDate");
			navLink = savedInstanceState.getString("navLink");
			explanationText = savedInstanceState.getString("explanationText");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("raceStartDate", raceStartDate);
		outState.putString("lastDate", lastDate);
		outState.putString("navLink", navLink);
		outState.putString("explanationText", explanationText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the window's own title; the title text is passed to styleDialog instead.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupView = inflater.inflate(R.layout.challenges_log_activity_layout, container);

        String title = getResources().getString(R.string.log_activity);
        ThemeManager.styleDialog(getDialog(), title, popupView);

        activityBar = (TabBar) popupView.findViewById(R.id.tabBarView);
        activityBar.setDelegate(this);
        ThemeManager.makeAnswerSelector(activityBar);
        // The label of the selected tab is later lowercased and sent as the activity value, so
        // these strings double as API values.
        activityBar.addTab(getResources().getString(R.string.walking));
        activityBar.addTab(getResources().getString(R.string.running));
        activityBar.init();
        activityBar.setSelectedTab(getResources().getString(R.string.walking));

        TextView activityLblView = (TextView) popupView.findViewById(R.id.activityLblView);
        ThemeManager.makeBodyEmphasis(activityLblView);

        TextView dateLblView = (TextView) popupView.findViewById(R.id.dateLblView);
        ThemeManager.makeBodyEmphasis(dateLblView);

        TextView durationLblView = (TextView) popupView.findViewById(R.id.durationLblView);
        ThemeManager.makeBodyEmphasis(durationLblView);

		TextView submitBtnView = (TextView) popupView.findViewById(R.id.submitButtonView);
        ThemeManager.makeLink(submitBtnView);

		TextView cancelBtnView = (TextView) popupView.findViewById(R.id.cancelButtonView);
        ThemeManager.makeLink(cancelBtnView);

        TextView unitsView = (TextView) popupView.findViewById(R.id.unitsLblView);
        ThemeManager.makeBody(unitsView);

        TextView errorMessageView = (TextView) popupView.findViewById(R.id.logActivity_errorView);
        ThemeManager.styleFont(errorMessageView, Theme.ALERT_TEXT);

        // The explanation view is shown only when text was supplied.
        if (!explanationText.isEmpty()) {
            TextView explanationView = (TextView) popupView.findViewById(R.id.logActivity_instrView);
            ThemeManager.makeExplanation(explanationView);
            explanationView.setVisibility(View.VISIBLE);
            explanationView.setText(explanationText);
        }

        EditText durationView = (EditText) popupView.findViewById(R.id.logActivity_durationView);
        ThemeManager.styleField(durationView);

        // The field starts at today's date in MM/dd/yyyy, the same pattern the picker, the
        // validation and the API conversion all use.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String dateStr = sdf.format(cal.getTime());
        final TextView dateView = (TextView) popupView.findViewById(R.id.logActivity_dateView);
        ThemeManager.styleField(dateView);
        dateView.setText(dateStr);
        // The tag holds the date shown. onDateSet updates it with the text, so the picker opens on
        // the date last picked.
        dateView.setTag(dateStr);
        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the tag, not the text, and splits it on "/" into month, day and year.
                String s = v.getTag().toString();
                String[] dateInfo = s.split("/");
                // Picker months are zero-based, so a stored month of 12 opens the picker on month
                // 11.
                int month = Integer.parseInt(dateInfo[0]) - 1; // subtract 1 coz month value begin from 0
                int day = Integer.parseInt(dateInfo[1]);
                int year = Integer.parseInt(dateInfo[2]);

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                        Time time = new Time();
                        // Time.set takes day, month, year, and the result is formatted back to
                        // MM/dd/yyyy so the next parse in onClick reads the same layout.
                        time.set(dayOfMonth, monthOfYear, year);
                        CharSequence s = DateFormat.format("MM/dd/yyyy", time.toMillis(true));

                        dateView.setText(s.toString());
                        dateView.setTag(s.toString());
                    }
                };

                DatePickerDialog datePickerDialog = UIHelper.getHoloDatePicker(ctx, dateListener, year, month, day);
                // Hides the calendar view and leaves only the spinners.
                datePickerDialog.getDatePicker().setCalendarViewShown(false);

                if (raceStartDate != null) {
                    datePickerDialog.getDatePicker().setMinDate(raceStartDate.getTimeInMillis());
                }
                datePickerDialog.show();
            }
        });

        View cb = popupView.findViewById(R.id.cancelButtonView);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        popupView.findViewById(R.id.submitButtonView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitData();
            }
        });

        return popupView;
	}
	
	/**
	 * Checks run in order: an empty date or duration shows the inline error view; a date after
	 * lastDate or a date in the future shows a dialog. The task starts only when none of these
	 * applies.
	 */
	private void submitData() {
        dateStr = ((TextView) popupView.findViewById(R.id.logActivity_dateView)).getText().toString();
        duration = ((TextView) popupView.findViewById(R.id.logActivity_durationView)).getText().toString();

        String msg = "";
        boolean isError = false;

        if (dateStr.isEmpty() || duration.isEmpty()) {
            ((TextView) popupView.findViewById(R.id.logActivity_errorView)).setVisibility(View.VISIBLE);
            isError = true;

        } else if (lastDate != "" && Utils.isDate1BeforeDate2(lastDate, dateStr, "MM/dd/yyyy")) {
            // The format string receives lastDate for both of its placeholders.
            msg = String.format(ctx.getResources().getString(R.string.date_entry_race_ended),
                    lastDate, lastDate);
            isError = true;

        } else if (Utils.isDateInFuture(dateStr, "MM/dd/yyyy")) {
            msg = ctx.getResources().getString(R.string.date_in_future_lbl);
            isError = true;
        }

        // Only the date checks set a message; the empty-field case relies on the inline error
        // view.
        if (msg.length() > 0) {
            String title = ctx.getResources().getString(R.string.title_try_again);
            UIHelper.showMessageDialog(ctx, title, msg);
        }
        
        if(!isError){
            SubmitActivity s = new SubmitActivity(ctx);			
            s.execute((Void) null);
        }
	}
	
	/**
	 * Posts the logged activity and, on success, opens navLink; errorCode and errorMessage carry a
	 * server error from the background thread to onPostExecute.
	 */
	private class SubmitActivity extends MHCAsyncTask {
		
		String errorMessage = "";
		String errorCode = "";

	    public SubmitActivity(Context context) {
	        super(context);
	    }
		
	    @Override
		protected Boolean doInBackground(Void... params) {
			boolean b = true;
			
			try {
	            String url = Utils.getUrlForApi("addUserActivity/");
		        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new NameValuePair("duration", duration));
                // Converts the displayed MM/dd/yyyy date to yyyy-MM-dd for the API.
                nvps.add(new NameValuePair("date", Utils.formatDateString(dateStr, "MM/dd/yyyy", "yyyy-MM-dd")));
                // Sends the lowercased label of the selected tab, so a label "Walking" is sent as
                // "walking".
                String activity = activityBar.getSelectedTab().getText().toString().toLowerCase();
                nvps.add(new NameValuePair("activity", activity));

                JSONObject json = Utils.getAPIResult(url, nvps);
                if (!json.getString("status").equals("success")) {
                    // A server error fills both fields; after an exception they stay empty, and a
                    // dialog with an empty message is shown.
                    errorCode = Utils.parseJSON(json, "errorCode", "");
                    errorMessage = Utils.getErrorMessage(json, "");
                    return false;
                }

                if (json.has("extraData"))
                    Utils.setUnReportedPoints(json.getJSONObject("extraData"));

			} catch (Exception ex) {
				Log.e(TAG, "Exception", ex);
		    	b = false;
			}
			
			return b;
		}		
		
		@Override
		protected void onPostExecute(final Boolean success) {
	        super.onPostExecute(success);
            // Error dialogs are shown only while the activity is alive; invalidSession goes to
            // UIHelper.showError, and any other code gets a generic "Error" dialog.
            if (!success) {
                if (ctx != null && !ctx.isFinishing()) {
                    if (errorCode.equals("invalidSession")) {
                        UIHelper.showError(ctx, errorCode, errorMessage);

                    } else {
                        String dlgTitle = "Error";
                        UIHelper.showMessageDialog(ctx, dlgTitle, errorMessage);
                    }
                }
                dismissWindow();
                return;
            }

            String link = navLink;
            // The tablet flag lets navigateLink choose how to open navLink before the dialog
            // closes.
            boolean isTablet = UIHelper.isTablet(ctx);
            UIHelper.navigateLink(ctx, link, isTablet);
            dismissWindow();
		}
	}	

	private void dismissWindow() {
		dismiss();
		return;
	}

    /**
     * Switching tabs needs no action here, because submit reads the selected tab directly from
     * activityBar.
     */
    @Override
    public void loadTabContent(String tabText) {

    }
}
