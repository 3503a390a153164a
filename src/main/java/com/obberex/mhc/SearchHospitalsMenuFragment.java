/*
 * Builds a hospital search filter screen that first fetches and caches this page's theme elements,
 * then lists three options: patient ratings, surgical procedures and a category-based services
 * list. Choosing ratings opens a checklist dialog, and the checked values become one comma-joined
 * search parameter. Choosing either of the other two starts FetchProceduresTask, whose result
 * opens a dialog built by displayList. In the services dialog, tapping a category dismisses it and
 * fetches that category's procedures, which opens a second dialog. The dialogs and tasks share
 * fragment fields: data, patientRatings, the selected procedure ID and name, and the chosen
 * category ID. Confirming a selection opens a results activity through a Bundle carrying
 * detail_type, action, param1 and param2.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Hospitals Menu Search
 */
public class SearchHospitalsMenuFragment extends MhcFragment {

    /**
     * Log tag used when either background task catches an exception.
     */
    private static final String TAG = "SearchHospitalsMenuFrag";

    /**
     * These labels are both the visible text of the top-level and dialog rows and the option keys
     * compared with equals() in the tasks and dialogs, so changing a label's text also changes
     * which branch runs.
     */
    private static final String SURGICAL_PROCEDURES = "Surgical Procedures";
    private static final String KAISER_SERVICES = "Kaiser Services";
    private static final String KAISER_PROCEDURES = "Kaiser Procedures";
    private static final String PATIENT_RATINGS = "Patient Ratings";

    private View rootView;
    /**
     * Last array stored by FetchProceduresTask in the background and read in its onPostExecute;
     * each fetch overwrites it.
     */
    JSONArray data;
    /**
     * Dialog size in pixels, set in onActivityCreated and used by both dialogs in two-pane mode.
     */
    int popupWidth;
    int popupHeight;
    /**
     * Rating values "1" to "4", as strings, that are checked in the ratings dialog; refilled with
     * all four each time that dialog opens.
     */
    ArrayList<String> patientRatings = new ArrayList<>();
    /**
     * Current single selection in a procedure dialog, where empty means none; the ID doubles as
     * the view tag used to find the previously selected row.
     */
    String selectedProcedureName = "";
    String selectedProcedureID = "";
    /**
     * Category chosen in the services dialog, sent as category_id when fetching that category's
     * procedures.
     */
    String kaiserCategoryID;
    String kaiserID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.hospitals));
        rootView = inflater.inflate(R.layout.generic_linear_layout, container, false);

        // pageId is the key for both the theme request and the cache entry written in
        // GetPageThemeTask.
        pageId = Constants.FIND_AND_COMPARE_HOSPITALS_FILTER;
        infoURL = Utils.getInfoURL("Hospital%20Details");

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        // The root starts as an empty linear layout; the option rows are added only after the
        // theme task succeeds.
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null if the menu set up by the base class lacks this item, and
        // setVisible would then throw.
        final MenuItem action_Info = menu.findItem(R.id.action_infoContent);
        action_Info.setVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In two-pane mode the width is cut to four fifths; for example, 1280 * 4 = 5120, then / 5
        // = 1024. Multiplying first keeps integer division from truncating early.
        popupWidth = UIHelper.getDeviceWidth(getActivity());
        popupHeight = UIHelper.getDeviceHeight(getActivity());

        if (mTwoPane) {
            popupWidth = popupWidth * 4 / 5;
        }

        // The theme fetch starts once the activity exists; the options list depends on its
        // success.
        task = new GetPageThemeTask(context);
        task.execute((Void) null);

    }

    /**
     * Builds and shows a fresh list dialog for one option. The action picks the theme, whether the
     * confirm link appears, whether rows show chevrons and what a row tap does. An entry without
     * id or name throws JSONException before the dialog is shown.
     */
    private void displayList(JSONArray data, final String action) throws JSONException {
        final Dialog popUp = new Dialog(getActivity());
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popUpView = layoutInflater.inflate(R.layout.generic_titlebar_linear_layout, null);

        /** Title bar of the pop up dialog **/
        View titleBarView = popUpView.findViewById(R.id.titleBarView);
        // Only the surgical option gets the surgical theme; the services and category-procedure
        // lists both use the other theme.
        if (action.equals(SURGICAL_PROCEDURES)) {
            loadTheme(Constants.FIND_AND_COMPARE_HOSPITALS_FILTER_SURGICAL);
            ThemeManager.styleDialogTitleBar(titleBarView, "Surgical");
        } else {
            loadTheme(Constants.FIND_AND_COMPARE_HOSPITALS_FILTER_KAISER);
            ThemeManager.styleDialogTitleBar(titleBarView, "Kaiser");
        }
        ThemeManager.styleBlockNoPadding(popUpView, Theme.POP_UP);

        View divider = popUpView.findViewById(R.id.titleDividerView);
        ThemeManager.styleDivider(divider, Theme.POPUP_DIVIDER);
        // Close only dismisses; any selection stays in the fields until the next displayList call
        // clears it.
        final TextView closeButton = (TextView) popUpView.findViewById(R.id.backLinkView);
        closeButton.setText("Close");
        ThemeManager.makeLink(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUp.dismiss();
            }
        });

        final TextView actionLink = (TextView) popUpView.findViewById(R.id.actionLinkView);
        ThemeManager.makeLink(actionLink);
        // The services list has no confirm link because tapping a category moves straight on; the
        // surgical and category-procedure lists keep it.
        if (action.equals(KAISER_SERVICES)) {
            actionLink.setVisibility(View.GONE);
        }
        actionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm needs a selection; without one, only a message is shown and the dialog
                // stays open.
                if (selectedProcedureID.isEmpty()) {
                    String msg = "Select a surgical procedure";
                    UIHelper.showMessageDialog(getActivity(), msg);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("detail_type", "SearchResults");

                    // The action string tells the results screen which search to run; param1
                    // carries the selected ID and param2 its name.
                    if (action.equals(SURGICAL_PROCEDURES)) {
                        bundle.putString("action", "HospitalsProcedures");
                    } else {
                        bundle.putString("action", "HospitalsKaiser");
                    }

                    bundle.putString("param1", selectedProcedureID);
                    bundle.putString("param2", selectedProcedureName);

                    UIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
                    popUp.dismiss();
                }
            }
        });

        // Clears any selection left by an earlier dialog so confirm cannot launch with a stale ID;
        // the row handlers below read these same fields.
        selectedProcedureID = "";
        selectedProcedureName = "";

        View view;
        TextView name;
        final LinearLayout grid = (LinearLayout) popUpView.findViewById(R.id.generic_linearLayoutView);
        // The padding1 dimension, truncated to whole pixels, is applied on all sides of each row's
        // name.
        int dimension = (int) context.getResources().getDimension(R.dimen.padding1);

        // One row per array entry; each entry must have string id and name keys.
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);

            view = layoutInflater.inflate(R.layout.generic_listitem_layout, null);
            view.setPadding(0, 0, 0, 0);

            Icon chevron = (Icon) view.findViewById(R.id.chevron_iconView);
            // Only category rows show a chevron, since tapping one opens another list.
            if (action.equals(KAISER_SERVICES)) {
                ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
            } else {
                chevron.setVisibility(View.GONE);
            }

            name = (TextView) view.findViewById(R.id.nameView);
            ThemeManager.makeBodyBold(name);
            ThemeManager.styleSelectableListItem(name);
            ThemeManager.styleSelectableListItem(view);
            name.setPadding(dimension, dimension, dimension, dimension);

            String id = obj.getString("id");
            name.setText(obj.getString("name"));

            // The entry id becomes the row tag. Handlers read it as the selection ID and find the
            // previous row with findViewWithTag on the parent grid, which returns the first match
            // if ids repeat.
            view.setTag(id);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    // Single-select: unhighlight the previous row, then record this row's name and
                    // id and highlight it. For example, tapping id "12" and then "30" clears the
                    // highlight on "12" and leaves the selected ID as "30".
                    if (action.equals(SURGICAL_PROCEDURES)) {
                        if (!selectedProcedureID.isEmpty()) {
                            View view = (View) itemView.getParent();
                            TextView tv = (TextView) view.findViewWithTag(selectedProcedureID).findViewById(R.id.nameView);
                            tv.setSelected(false);
                        }
                        TextView nameView = (TextView) itemView.findViewById(R.id.nameView);
                        selectedProcedureName = nameView.getText().toString();
                        selectedProcedureID = itemView.getTag().toString();
                        nameView.setSelected(true);

                    } else if (action.equals(KAISER_SERVICES)) {
                        // Records the category, starts fetching its procedures and dismisses this
                        // dialog; the next dialog opens from that task's onPostExecute.
                        kaiserCategoryID = itemView.getTag().toString();
                        task = new FetchProceduresTask(context, KAISER_PROCEDURES);
                        task.execute((Void) null);
                        popUp.dismiss();
                    } else if (action.equals(KAISER_PROCEDURES)) {
                        if (!selectedProcedureID.isEmpty()) {
                            View view = (View) itemView.getParent();
                            TextView tv = (TextView) view.findViewWithTag(selectedProcedureID).findViewById(R.id.nameView);
                            tv.setSelected(false);
                        }
                        TextView nameView = (TextView) itemView.findViewById(R.id.nameView);
                        selectedProcedureName = nameView.getText().toString();
                        selectedProcedureID = itemView.getTag().toString();
                        nameView.setSelected(true);
                    }
                }
            });
            grid.addView(view);
            // A divider is added after every row, the last one included.
            ThemeManager.addListDivider(getActivity(), grid);
        }

        ThemeManager.styleListBlock(grid);

        popUp.setContentView(popUpView);

        // Single-pane devices get a full-screen dialog; two-pane devices use the size computed in
        // onActivityCreated.
        if (!mTwoPane) {
            popUp.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            popUp.getWindow().setLayout(popupWidth, popupHeight);
        }

        popUp.show();
    }

    /**
     * Shows a checklist of four star ratings backed by patientRatings. The caller must fill that
     * list first so the all-checked rows match it.
     */
    private void displayPatientRatingChoices() {


        final Dialog popUp = new Dialog(getActivity());
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popUpView = layoutInflater.inflate(R.layout.hospital_ratings_choices, null);

        View view;
        TextView itemName;
        LinearLayout grid = (LinearLayout) popUpView.findViewById(R.id.optionsList);
        RatingsClickListener ratingsClickListener = new RatingsClickListener();

        int drawable;
        // Row index i maps to drawable stars1 to stars4 and to tag i + 1, so the tags 1 to 4 match
        // the strings placed in patientRatings.
        String[] choices = {context.getResources().getString(R.string.rating1),
                context.getResources().getString(R.string.rating2),
                context.getResources().getString(R.string.rating3),
                context.getResources().getString(R.string.rating4)};

        for (int i = 0; i < choices.length; i++) {
            view = layoutInflater.inflate(R.layout.list_item_check, null);

            // Each row starts with the complete checkmark visible and the incomplete one hidden,
            // matching the pre-filled list.
            Icon chk = (Icon) view.findViewById(R.id.yes_iconView);
            ThemeManager.setIcon(chk, Theme.CHECKMARK_COMPLETE_ICON);
            chk = (Icon) view.findViewById(R.id.no_iconView);
            ThemeManager.setIcon(chk, Theme.CHECKMARK_INCOMPLETE_ICON);
            chk.setVisibility(View.GONE);

            itemName = (TextView) view.findViewById(R.id.itemNameView);
            ThemeManager.makeBodyBold(itemName);

            drawable = R.drawable.stars1;

            if (i == 1) {
                drawable = R.drawable.stars2;
            } else if (i == 2) {
                drawable = R.drawable.stars3;
            } else if (i == 3) {
                drawable = R.drawable.stars4;
            }

            itemName.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            itemName.setCompoundDrawablePadding(10);
            itemName.setText(choices[i]);
            // The tag is an Integer; the listener calls toString on it before comparing with the
            // stored strings.
            view.setTag(i + 1);
            view.setOnClickListener(ratingsClickListener);

            grid.addView(view);
            ThemeManager.addListDivider(getActivity(), grid);
        }

        final TextView cancelButton = (TextView) popUpView.findViewById(R.id.cancelLink);
        ThemeManager.makeLink(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUp.dismiss();
            }
        });

        final TextView doneButton = (TextView) popUpView.findViewById(R.id.doneLink);
        ThemeManager.makeLink(doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If any rating is checked, param1 is the comma-joined values; for example,
                // unchecking 2 leaves "1,3,4". If none is checked, param1 is left out entirely.
                Bundle bundle = new Bundle();
                bundle.putString("detail_type", "SearchResults");
                bundle.putString("action", "HospitalsRatings");
                if (patientRatings.size() > 0) {
                    bundle.putString("param1", TextUtils.join(",", patientRatings));
                }

                UIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
                popUp.dismiss();
            }
        });

        ThemeManager.styleListBlock(popUpView);

        // Height is half the larger screen side, for example 960 on a 1080 x 1920 screen; width is
        // popupWidth.
        int width = UIHelper.getDeviceWidth(getActivity());
        int height = UIHelper.getDeviceHeight(getActivity());
        double popUpDimension;
        if (width <= height) {
            popUpDimension = height;
        } else {
            popUpDimension = width;
        }

        popUp.setContentView(popUpView);
        popUp.getWindow().setLayout(popupWidth, (int) (popUpDimension * .5));
        // Tapping outside closes the dialog without starting a search.
        popUp.setCanceledOnTouchOutside(true);

        popUp.show();
    }


    /**
     * Toggles one rating row, using the visibility of the complete icon as its state, so the icons
     * and patientRatings change together.
     */
    private class RatingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            View checkedItem = view.findViewById(R.id.yes_iconView);
            View unCheckedItem = view.findViewById(R.id.no_iconView);

            if (checkedItem.isShown()) {
                // remove(Object) drops the first equal string; because each tap alternates add and
                // remove, every value appears at most once.
                patientRatings.remove(view.getTag().toString());
                checkedItem.setVisibility(View.GONE);
                unCheckedItem.setVisibility(View.VISIBLE);
            } else {
                patientRatings.add(view.getTag().toString());
                checkedItem.setVisibility(View.VISIBLE);
                unCheckedItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads one list in the background. The option string picks the endpoint, the theme id and any
     * query variables, and onPostExecute passes the same option to displayList.
     */
    private class FetchProceduresTask extends MHCAsyncTask {

        String option;

        public FetchProceduresTask(Context context, String option) {
            super(context);
            this.option = option;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Query variables stay null except for category procedures, which send the chosen
                // category ID.
                List<NameValuePair> getVars = null;
                // The default theme id serves the services and category-procedure lists; surgical
                // replaces it, and any other option clears it and leaves the endpoint empty.
                String themeId = Constants.FIND_AND_COMPARE_HOSPITALS_FILTER_KAISER;
                String api = "";

                if (option.equals(SURGICAL_PROCEDURES)) {
                    api = "transparency/getSurgicalProcedures";
                    themeId = Constants.FIND_AND_COMPARE_HOSPITALS_FILTER_SURGICAL;
                } else if (option.equals(KAISER_SERVICES)) {
                    api = "transparency/getKaiserCategories";
                } else if (option.equals(KAISER_PROCEDURES)) {
                    api = "transparency/getKaiserProcedures";
                    getVars = new ArrayList<>();
                    getVars.add(new NameValuePair("category_id", kaiserCategoryID));
                } else {
                    themeId = "";
                }

                // A status other than "success" is stored with setError and reported in
                // onPostExecute; any exception, including a missing key, is logged and treated as
                // failure.
                JSONObject json = Utils.makePageAPIAndThemeCalls(api, getVars, themeId);

                if (!json.getString("status").equals("success")) {
                    setError(json);
                    return false;
                } else {
                    // extraData is optional; when present it goes to setUnReportedPoints, and
                    // success later calls displayEarnedPoints.
                    if (json.has("extraData")) {
                        JSONObject extraData = json.getJSONObject("extraData");
                        setUnReportedPoints(extraData);
                    }
                    data = json.getJSONArray("data");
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
            if (!success) {
                showError();
            } else {
                // UI work is skipped when the fragment has no activity or it is finishing, because
                // the dialog needs a live activity.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    displayEarnedPoints();

                    try {
                        displayList(data, option);
                    } catch (JSONException e) {
                        // A JSON error while building rows is only printed, and no dialog appears.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches theme elements for pageId and the user's form factor and caches them under pageId.
     * After that, it applies the theme and fills the root layout with the three option rows.
     */
    private class GetPageThemeTask extends MHCAsyncTask {

        public GetPageThemeTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String theURL = Utils.getUrlForApi("getThemeElements/");
                ArrayList<NameValuePair> getVars = new ArrayList<>();
                getVars.add(new NameValuePair("pageId", pageId));
                getVars.add(new NameValuePair("formFactor", MhcUser.getInstance().getFormFactor()));
                JSONObject json = Utils.getAPIResult(theURL, getVars);

                if (!json.getString("status").equals("success")) {
                    setError(json);
                    return false;
                } else {
                    if (json.has("extraData")) {
                        JSONObject extraData = json.getJSONObject("extraData");
                        setUnReportedPoints(extraData);
                    }
                    json = json.getJSONObject("data");
                    /**
                     * Cache themes element info
                     */
                    MhcUser.getInstance().getServerSideThemes().put(pageId, json.getJSONObject("themeElements"));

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
            if (!success) {
                showError();
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {

                    loadTheme(Constants.FIND_AND_COMPARE_HOSPITALS_FILTER);

                    View view;
                    TextView name;
                    LayoutInflater layoutInflater =
                            (LayoutInflater) SearchHospitalsMenuFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout grid = (LinearLayout) rootView.findViewById(R.id.generic_linearLayoutView);

                    // Rows appear in this order; each row's label is also its routing key in the
                    // click handler.
                    String[] options = {PATIENT_RATINGS, SURGICAL_PROCEDURES, KAISER_SERVICES};
                    for (String mValue : options) {
                        view = layoutInflater.inflate(R.layout.generic_listitem_layout, null);
                        Icon chevron = (Icon) view.findViewById(R.id.chevron_iconView);
                        ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
                        name = (TextView) view.findViewById(R.id.nameView);
                        ThemeManager.makeBodyBold(name);
                        name.setText(mValue);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View itemView) {
                                // The handler reads the label back from the tapped view rather
                                // than capturing the loop variable.
                                String text = ((TextView) itemView.findViewById(R.id.nameView)).getText().toString();
                                if (text.equals(SURGICAL_PROCEDURES)) {
                                    // The surgical and services options both go through
                                    // FetchProceduresTask, with the label as the option.
                                    task = new FetchProceduresTask(SearchHospitalsMenuFragment.this.context, text);
                                    task.execute((Void) null);
                                } else if (text.equals(PATIENT_RATINGS)) {
                                    // All ratings start out checked in the dialog
                                    patientRatings.clear();
                                    // All four ratings are pre-filled so the dialog opens fully
                                    // checked; unchecking removes values from this list.
                                    patientRatings.add("1");
                                    patientRatings.add("2");
                                    patientRatings.add("3");
                                    patientRatings.add("4");
                                    displayPatientRatingChoices();
                                } else if (text.equals(KAISER_SERVICES)) {
                                    task = new FetchProceduresTask(SearchHospitalsMenuFragment.this.context, text);
                                    task.execute((Void) null);
                                }
                            }
                        });
                        grid.addView(view);
                        ThemeManager.addListDivider(getActivity(), grid);

                    }
                    ThemeManager.styleListBlock(grid);

                }
            }
        }
    }
}
