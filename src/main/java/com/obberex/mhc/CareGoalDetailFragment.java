/*
 * Shows the details of one care goal and lets the user record a response to it. onActivityCreated
 * starts a background fetch keyed by the care goal ID from the fragment arguments. The fetch fills
 * the fragment's string fields and response choices, and its post-execute step builds the title,
 * one tappable row per choice, an optional planned-date line and the HTML description. Tapping a
 * row opens a dialog that may ask for a comment and a date; confirming starts a submit task that
 * posts the answer and, on success, navigates to the care goal's link. The current-response fields
 * set by the fetch are shared by the row rendering and the dialog, which use them to mark and
 * pre-fill the existing answer.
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

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareGoalDetailFragment extends MhcFragment {
    private static final String TAG = "CareGoalDetailFragment";

    private View rootView;
    /**
     * Stays "0" unless the arguments hold "user_item_id"; both tasks send this value as
     * "careGoalID".
     */
    String careGoalID = "0";
    String descriptionHTML;
    String name = "";
    String title = "";
    String plannedDate = "";
    /**
     * An empty string in these three fields means no earlier answer; currentResponseDate holds
     * MM/dd/yyyy after the fetch converts it from the server's yyyy-MM-dd.
     */
    String currentResponseID = "";
    String currentResponseDate = "";
    String currentResponseComment = "";

    /**
     * Stays null when the fetched data has no "responseChoices"; the rendering code checks for
     * null before looping.
     */
    JSONArray responseChoices;


    /**
     * Pixel size of the response dialog, computed once in onCreateView and applied each time
     * displayDialog shows the dialog.
     */
    int dialogWidth = 0;
    int dialogHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.caregap_details));
        rootView = inflater.inflate(R.layout.care_gap_detail_layout, container, false);
        // Arguments must be set before the view is created, because getArguments() is dereferenced
        // without a null check.
        if (getArguments().containsKey("user_item_id")) {
            careGoalID = getArguments().getString("user_item_id");
        }

        dialogWidth = UIHelper.getDeviceWidth(getActivity());
        dialogHeight = UIHelper.getDeviceHeight(getActivity());
        // Swaps so that width is the shorter side, giving the same dialog size in either
        // orientation; a 1920x1080 screen becomes 1080 wide and 1920 high, then 972 x 1152 after
        // scaling.
        if (dialogWidth > dialogHeight){
            int tmpWdith = dialogWidth;
            dialogWidth = dialogHeight;
            dialogHeight = tmpWdith;
        }
        dialogWidth = (int)(dialogWidth * .9);
        dialogHeight = (int)(dialogHeight * .6);
        // Tablets shrink the size again: 972 x 1152 becomes (int)583.2 = 583 by (int)576.0 = 576.
        if (UIHelper.isTablet(context)) {
            dialogWidth = (int)(dialogWidth * .6);
            dialogHeight = (int)(dialogHeight * .5);
        }



        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here, once the activity exists, because the task and its post-execute
        // step need the activity and the inflated rootView.
        task = new FetchCareGoalDetailsTask(context);
        task.execute();
    }


    /**
     * Posts one chosen response for careGoalID. Call setData before execute; otherwise every field
     * stays empty and only the ID and an empty responseID are sent.
     */
    class SubmitCareGoalResponseTask extends MHCAsyncTask {
        private static final String TAG = "SubmitCareGoalResponseTask";
        String responseID = "";
        String responseComment = "";
        String responseDate = "";

        public SubmitCareGoalResponseTask(Context c) {
            super(c);
        }

        public void setData(String brID,String rc, String rd){
            responseID = brID;
            responseComment = rc;
            responseDate = rd;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String fullUrl = Utils.getUrlForApi("registerUserCareGoalResponse/");
                List<com.obberex.mhc.helpers.NameValuePair> pairs = new ArrayList<com.obberex.mhc.helpers.NameValuePair>();
                pairs.add(new com.obberex.mhc.helpers.NameValuePair("careGoalID", careGoalID));
                pairs.add(new com.obberex.mhc.helpers.NameValuePair("responseID", responseID));
                // Optional fields are left out when empty, so a response with no prompts sends
                // only careGoalID and responseID.
                if (!responseComment.isEmpty()) {
                    pairs.add(new com.obberex.mhc.helpers.NameValuePair("responseComment", responseComment));
                }
                if (!responseDate.isEmpty()) {
                    // Converts the dialog's MM/dd/yyyy text into the yyyy-MM-dd form the fetch
                    // task also reads back from the server.
                    String tmpDate = Utils.formatDateString(responseDate, "MM/dd/yyyy", "yyyy-MM-dd");
                    pairs.add(new com.obberex.mhc.helpers.NameValuePair("responseDate", tmpDate));
                }

                JSONObject jsonRet = Utils.getAPIResult(fullUrl, pairs);
                // A missing "status" key throws and is caught below; any status other than
                // "success" hands the whole response to setError, and returning false makes
                // onPostExecute call showError.
                String status = jsonRet.getString("status");
                if (!status.equals("success")) {
                    setError(jsonRet);
                    return false;
                }

                // "extraData" is optional; when present it is passed to setUnReportedPoints, as in
                // the fetch task.
                if (jsonRet.has("extraData")) {
                    JSONObject extraData = jsonRet.getJSONObject("extraData");
                    setUnReportedPoints(extraData);
                }
            } catch (Exception e) {
                // Any failure, including a network or JSON error, is logged and reported as false,
                // so the user sees showError.
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // On success the screen navigates to the goal's link, for example ID "42" gives
                // "CareGoals/caregoal-42", passing mTwoPane through.
                com.obberex.mhc.helpers.UIHelper.navigateLink(getActivity(),"CareGoals/caregoal-" + careGoalID,mTwoPane);
            } else {
                showError();

            }
        }

    }


    /**
     * Builds and shows a modal dialog for one response choice. The comment field and date row are
     * hidden unless their prompt flag is set, and they are pre-filled only when responseID matches
     * the stored current answer.
     */
    private void displayDialog(String responseID, String instrText, boolean promptForComment, boolean promptForDate, String datePromptText) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.care_gap_response_dialog_layout);

        final TextView instructionsView = (TextView) dialog.findViewById(R.id.instrView);
        instructionsView.setText(instrText);

        final EditText commentField = (EditText) dialog.findViewById(R.id.commentsView);
        if (!promptForComment) {
            commentField.setVisibility(View.GONE);
        } else {
            ThemeManager.styleField(commentField);
            // Pre-fills only the dialog for the response already on record; other choices start
            // with an empty comment.
            if (responseID.equals(currentResponseID)) {
                if (!currentResponseComment.isEmpty()) {
                    commentField.setText(currentResponseComment);
                }
            }
        }

        final TextView dateLabel = (TextView) dialog.findViewById(R.id.dateTextView);
        final TextView dateText = (TextView) dialog.findViewById(R.id.dateView);

        if (!promptForDate) {
            dateLabel.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else {
            ThemeManager.makeBody(dateLabel);
            dateLabel.setText(datePromptText);
            ThemeManager.styleField(dateText);
            // An earlier date is reused only for the same response; otherwise the else branch
            // supplies a default.
            if (responseID.equals(currentResponseID) && !currentResponseDate.isEmpty()) {
                dateText.setText(currentResponseDate);
                dateText.setTag(currentResponseDate);
            }
            else {
                // Default to today's date
                Calendar cal = Calendar.getInstance();
                // Today's date is formatted as MM/dd/yyyy, the same shape the click handler below
                // splits and the submit task converts.
                Format sdf = new SimpleDateFormat(
                        "MM/dd/yyyy");
                String date = sdf.format(cal.getTime());
                // Any text already in the date view wins over today's date.
                if (!dateText.getText().toString().isEmpty()){
                    date = dateText.getText().toString();
                }
                dateText.setText(date);
                // The tag mirrors the visible text, because the click handler reads the tag, not
                // the text, to seed the picker.
                dateText.setTag(date);
            }
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Splitting on "/" gives month, day and year in that order; the month is
                    // lowered by one because DatePicker months are zero-based, so "12" becomes 11.
                    String dateString = v.getTag().toString();
                    String[] components = dateString.split("/");
                    int month = Integer.parseInt(components[0]) - 1;
                    int day = Integer.parseInt(components[1]);
                    int year = Integer.parseInt(components[2]);

                    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int Syear, int monthOfYear, int dayOfMonth) {

                            Time chosenDate = new Time();
                            // Time.set takes day, month, year, and the picker's month is already
                            // zero-based, so it is passed unchanged; formatting the millis gives
                            // MM/dd/yyyy again, keeping text and tag in the same format.
                            chosenDate.set(dayOfMonth, monthOfYear, Syear);
                            long dt = chosenDate.toMillis(true);
                            CharSequence strDate = DateFormat.format("MM/dd/yyyy", dt);
                            dateText.setText(strDate.toString());
                            dateText.setTag(strDate.toString());
                        }
                    };

                    DatePickerDialog dpd = UIHelper.getHoloDatePicker(context, mDateSetListener, year, month, day);
                    dpd.setMessage(context.getResources().getString(R.string.select_date));
                    dpd.show();

                }
            });

        }

        TextView confirmButton = (TextView) dialog.findViewById(R.id.confirmButton);
        ThemeManager.makeLink(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean submit = true;
                String comment = commentField.getText().toString();
                // Both checks run before any decision, so a dialog missing both values shows both
                // messages and stays open.
                if (promptForComment && comment.isEmpty()) {
                    submit = false;
                    com.obberex.mhc.helpers.UIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
                }
                // The date text is read even when the date row is hidden; the submit task sends it
                // only when it is non-empty.
                String date = dateText.getText().toString();
                if (promptForDate && date.isEmpty()) {
                    submit = false;
                    com.obberex.mhc.helpers.UIHelper.showMessageDialog(context, "Please try again", "Provide a date");
                }

                if (submit) {
                    // The dialog closes before the task starts, and the task gets the response ID
                    // with the comment and date taken at the moment of confirming.
                    dialog.dismiss();
                    SubmitCareGoalResponseTask crt = new SubmitCareGoalResponseTask(context);
                    crt.setData(responseID,comment,date);
                    crt.execute();
                }
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        ThemeManager.makeLink(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ThemeManager.styleDialog(dialog, instrText);

        // Not cancelable, so only the confirm and cancel buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        // The size from onCreateView is applied to the window after show().
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    /**
     * Shared click handler for the response rows. Each row's tag holds the JSON text of its
     * response choice, set in FetchCareGoalDetailsTask.onPostExecute.
     */
    private class ResponseSelectedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            JSONObject json = null;
            String responseID = "";
            boolean promptForComment = false;
            String instrText = "";
            boolean promptForDate = false;
            String datePromptText = "";

            // Fields are read in order; a parse failure keeps the defaults for the rest
            try {
                json = new JSONObject(v.getTag().toString());
                responseID = json.has("responseID") ? json.getString("responseID") : "";
                promptForComment = json.has("promptForComment") ? json.getBoolean("promptForComment") : false;
                instrText = json.has("responseText") ? json.getString("responseText") : "";
                promptForDate = json.has("promptForDate") ? json.getBoolean("promptForDate") : false;
                datePromptText = json.has("datePromptText") ? json.getString("datePromptText") : "";
            } catch (JSONException e) {
            }
                // The dialog opens even after a parse failure, using whatever values were read
                // before it; with none read, it has an empty ID and no prompts.
                displayDialog(responseID, instrText, promptForComment, promptForDate,datePromptText);
        }

    }


    /**
     * Loads the goal's detail into the fragment fields, then builds the screen from them on the UI
     * thread.
     */
    private class FetchCareGoalDetailsTask extends MHCAsyncTask {

        public FetchCareGoalDetailsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<com.obberex.mhc.helpers.NameValuePair> nameValuePairs = new ArrayList<com.obberex.mhc.helpers.NameValuePair>();
                nameValuePairs.add(new com.obberex.mhc.helpers.NameValuePair("careGoalID", careGoalID));
                // The page data and theme are requested with Constants.CARE_GOAL, the same key
                // loadTheme uses in onPostExecute.
                JSONObject json = Utils.makePageAPIAndThemeCalls("getUserCareGoalDetail",
                        nameValuePairs, Constants.CARE_GOAL);

                String status = json.getString("status");
                if (!status.equals("success")) {
                    setError(json);
                    return false;
                }

                if (json.has("extraData")) {
                    JSONObject extraData = json.getJSONObject("extraData");
                    setUnReportedPoints(extraData);
                }


                // "data" is required; if it is absent, getJSONObject throws and the catch below
                // reports failure.
                JSONObject dataJson = json.getJSONObject("data");


                // Each field changes only when its key is present, so absent keys keep the field
                // defaults, such as null for descriptionHTML.
                if (dataJson.has("descriptionHTML")) {
                    descriptionHTML = dataJson.getString("descriptionHTML");
                }
                if (dataJson.has("name")) {
                    name = dataJson.getString("name");
                }
                if (dataJson.has("title")) {
                    title = dataJson.getString("title");
                }
                if (dataJson.has("plannedDate")) {
                    plannedDate = dataJson.getString("plannedDate");
                }
                if (dataJson.has("responseChoices")) {
                    responseChoices = dataJson.getJSONArray("responseChoices");
                }
                if (dataJson.has("currentResponseID")){
                    currentResponseID = dataJson.getString("currentResponseID");
                }
                if (dataJson.has("currentResponseDate")){
                    String tmpDate = dataJson.getString("currentResponseDate");
                    // Converted from yyyy-MM-dd to MM/dd/yyyy so the dialog's date parser and the
                    // row date line both get the slash form.
                    tmpDate = Utils.formatDateString(tmpDate,"yyyy-MM-dd","MM/dd/yyyy");
                    currentResponseDate = tmpDate;
                }

                if (dataJson.has("currentResponseComment")) {
                    currentResponseComment = dataJson.getString("currentResponseComment");
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The UI is built only while the activity is alive and not finishing, since
                // inflation, resources and the theme need it.
                if ((getActivity() != null) && !getActivity().isFinishing()) {

                    loadTheme(Constants.CARE_GOAL);
                    displayEarnedPoints();

                    View contentBlockView = rootView.findViewById(R.id.contentBlockView);
                    ThemeManager.styleSubjectBlock(contentBlockView);
                    TextView titleTV = rootView.findViewById(R.id.titleView);
                    ThemeManager.styleFont(titleTV,Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT);
                    titleTV.setText(title);

                    boolean responseShown = false;
                    // A choice list that is null or empty adds no rows, and responseShown stays
                    // false.
                    if ((responseChoices != null) && (responseChoices.length() > 0)){
                        try {
                            LinearLayout responseLayout = rootView.findViewById(R.id.responsesLayout);
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            for (int i = 0; i < responseChoices.length(); i++) {
                                JSONObject responseJson = responseChoices.getJSONObject(i);
                                String responseText = responseJson.has("responseText") ? responseJson.getString("responseText") : "";
                                String responseID = responseJson.has("responseID") ? responseJson.getString("responseID") : "";

                                View responseItem = inflater.inflate(R.layout.care_gap_response_item_layout, null);
                                Icon responseIcon = (Icon) responseItem.findViewById(R.id.ck_iconView);
                                ThemeManager.setIcon(responseIcon, Theme.CHECKMARK_INCOMPLETE_ICON);
                                TextView responseTitleView = (TextView) responseItem.findViewById(R.id.caregap_responseView);
                                ThemeManager.makeBody(responseTitleView);
                                responseTitleView.setText(responseText);
                                // The row carries the whole choice JSON so
                                // ResponseSelectedListener can read the prompt flags and texts
                                // later.
                                responseItem.setTag(responseJson.toString());
                                responseItem.setOnClickListener(new ResponseSelectedListener());
                                responseLayout.addView(responseItem);

                                // The current answer gets the completed checkmark; a date line
                                // goes under it only when both the stored date and this choice's
                                // datePromptText are non-empty, showing the prompt text, a space,
                                // then the date.
                                if (responseID.equals(currentResponseID)) {
                                    ThemeManager.setIcon(responseIcon,Theme.CHECKMARK_COMPLETE_ICON);

                                    if (!currentResponseDate.isEmpty()){
                                        String datePromptText = "";
                                        if (responseJson.has("datePromptText")){
                                            datePromptText = responseJson.getString("datePromptText");
                                        }
                                        if (!datePromptText.isEmpty()) {
                                            // Setting responseShown stops the planned-date line
                                            // below from showing as well.
                                            responseShown = true;
                                            TextView dateTV = new TextView(context);
                                            ThemeManager.makeBody(dateTV);
                                            dateTV.setText(datePromptText + " " + currentResponseDate);
                                            // The left padding of 40 is run through
                                            // UIHelper.getPadding so the date line sits indented
                                            // beneath its row.
                                            dateTV.setPadding(UIHelper.getPadding(context, 40), 0, 0, 0);
                                            responseLayout.addView(dateTV);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // The planned date appears only when no response date line was added, and it
                    // is converted from yyyy-MM-dd to MM/dd/yyyy for display.
                    if (!plannedDate.isEmpty() && !responseShown){
                        TextView plannedTV = rootView.findViewById(R.id.plannedView);
                        ThemeManager.makeBody(plannedTV);
                        String plannedDateText = Utils.formatDateString(plannedDate,"yyyy-MM-dd","MM/dd/yyyy");
                        plannedTV.setText(getResources().getString(R.string.planned) + " " + plannedDateText);
                        plannedTV.setVisibility(View.VISIBLE);
                    }
                    View dividerView = rootView.findViewById(R.id.dividerView);
                    ThemeManager.styleDivider(dividerView, Theme.SUBJECT_BLOCK, Theme.DIVIDER_COLOR);
                    WebView webViewDetail = (WebView) rootView.findViewById(R.id.caregap_detailsView);
                    // The description web view is loaded only when the HTML is non-null and
                    // non-empty.
                    if ((descriptionHTML != null) && !descriptionHTML.isEmpty()) {
                        UIHelper.loadWebView(getActivity(), webViewDetail, descriptionHTML);
                    }
                }
            }

            else

            {
                // A failed fetch shows showError and builds none of the content.
                showError();
            }

        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info action is hidden on this screen after the parent fills the menu.
        MenuItem mhcinfoitem = menu.findItem(R.id.action_infoContent);
        mhcinfoitem.setVisible(false);

    }


}
