/*
 * Loads and shows the detail screen for one health risk or biometric. onActivityCreated reads the
 * arguments and starts MyRiskTask. The task calls the combined page API off the UI thread and
 * stores the parsed parts of the response in this fragment's fields; its onPostExecute then reads
 * those fields to build the chart, description, incentives, health-coach, factors, tips and
 * doctor-question sections. The root view stays hidden until that build finishes. On later resumes
 * onResume reruns the task in single-pane mode, and it first opens any quiz the shared user object
 * has queued.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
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

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single HealthCoach detail screen.
 */
public class HealthCoachDetailFragment extends MhcFragment {
    /**
     * Tag for every Log.e call in this fragment.
     */
    private static final String TAG = "HealthCoachDetailFragment";
    /**
     * Set in onCreateView and used by onPostExecute to look up every section view, so the task
     * must not finish before the view exists.
     */
    private View rootView;

    /**
     * An empty value means the request is keyed by userHealthRiskId instead. A successful load
     * overwrites this with the server's id, so later reloads and the history link use
     * healthRiskID.
     */
    private String healthRiskId = "";
    private String userHealthRiskId = "";
    private String type;
    private Drawable thumbnail;

    /**
     * Starts empty. Each successful load replaces it with the biometric factors and then appends
     * the health-risk contributors, so reloads do not pile up rows.
     */
    private JSONArray factors = new JSONArray();
    /**
     * Stays null until a response carries userHealthRiskIncentives. It then holds the flattened
     * list of every nested incentive.
     */
    private JSONArray incentives;
    private JSONArray questions;
    private JSONArray coaching;
    private String description;
    private String riskSummaryURL;
    private String healthCoachText = "";
    private String riskName;
    /**
     * Null unless the response has a video. A null value hides the video button in the
     * health-coach section.
     */
    private JSONObject video;
    /**
     * Null unless the response has a quiz. A null value means no quiz link is set up.
     */
    private JSONObject quiz;
    private String quizID;
    private String quizName = "";
    /**
     * Decides whether the history link row is styled, shown and wired to open the history screen.
     */
    private boolean hasHistory = false;
    /**
     * Stays false through the first resume so the task already started in onActivityCreated is not
     * run a second time. Every later resume sees true and may reload.
     */
    private boolean reloadUI = false;

    int chartWidth;
    int chartHeight;

    /**
     * Inflates the layout and hides it until data arrives. It also turns on the action bar's Up
     * arrow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.health_coach_detail, container, false);

        // hidden until the data has been loaded
        rootView.setVisibility(View.GONE);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps this fragment instance across configuration changes, so the loaded fields survive
        // a rotation.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getArguments() must be non-null here, because containsKey is called on it directly.
        super.onActivityCreated(savedInstanceState);
        // Load the page content if a detail type was passed in the arguments
        if (getArguments().containsKey("detail_type")) {
            type = getArguments().getString("detail_type");
            // Any detail_type other than "HealthRiskDetail" is treated as a biometric. That choice
            // sets both the title and pageId, and pageId later drives the API call, the theme and
            // the chart URL.
            if (type.equals("HealthRiskDetail")) {
                setTitle(getResources().getString(R.string.my_health_risk));
                pageId = Constants.WELLNESS_HEALTHCOACH_HEALTH_RISKS_DETAIL;
            } else {
                setTitle(getResources().getString(R.string.my_biometrics));
                pageId = Constants.WELLNESS_HEALTHCOACH_BIOMETRICS_DETAIL;
            }
            // Either id may be absent. The task falls back to userHealthRiskId only when
            // healthRiskId is still empty.
            if (getArguments().containsKey("detail_id")) {
                healthRiskId = getArguments().getString("detail_id");
            }
            if (getArguments().containsKey("user_item_id")) {
                userHealthRiskId = getArguments().getString("user_item_id");
            }
            // Stored in the inherited task field and started here, only when a detail_type was
            // supplied.
            task = new MyRiskTask(context);
            task.execute((Void) null);
        }
        // Cleared after starting the task so the onResume that follows this creation does not
        // start a second one.
        reloadUI = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
        If the user has a quiz waiting to be started, open the quiz screen.
         */
        MhcUser mhcUser = MhcUser.getInstance();
        // This value must be non-null, since isEmpty is called on it. An empty string means no
        // quiz is waiting.
        String quizIdToStart = mhcUser.getQuizIdToStart();
        if (!quizIdToStart.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("detail_type", "Quiz");
            args.putString("detail_id", quizIdToStart);
            // Opens the quiz with the current pane mode, then clears the pending id so the next
            // resume does not open it again.
            UIHelper.startNewActivity(getActivity(), args, mTwoPane);
            // be sure to clear object variable, we're done with it.
            mhcUser.setQuizIdToStart("");
        }

        // A reload needs three things: this is not the first resume, the layout is single-pane,
        // and the activity is still alive.
        if (reloadUI) {
            if (!mTwoPane) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // AsyncTask will only execute once on UI so re-create it on resume
                    task = new MyRiskTask(context);
                    task.execute((Void) null);
                }
            }
        }
        // Set after the check, so only resumes after the first one trigger a reload.
        reloadUI = true;

        // Phones are locked to portrait each time the fragment resumes.
        if (UIHelper.isPhone(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /*
    Make service call, retrieve data for display on UI, return boolean that determines
    whether to display content or error message
     */
    private class MyRiskTask extends MHCAsyncTask {
        public MyRiskTask(Context context) {
            super(context);
        }

        /**
         * Runs on a background thread and returns true only when status is "success" and every
         * required key parses: infoURL, id, summaryURL, description and riskName. Any exception is
         * logged and yields false. Fields assigned before the failing key keep their new values. A
         * non-success status is handed to setError for showError to use later.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            JSONObject responseData;

            try {
                List<NameValuePair> parameters = new ArrayList<>();
                // The request is keyed by healthRiskID when one is known. For example, opening
                // with only user_item_id "42" sends userHealthRiskID=42. Once the load succeeds,
                // healthRiskId holds the server id, so a reload sends healthRiskID instead.
                if (!healthRiskId.isEmpty()) {
                    parameters.add(new NameValuePair("healthRiskID",healthRiskId));
                } else {
                    parameters.add(new NameValuePair("userHealthRiskID",userHealthRiskId));
                }
                // The returned object is expected to carry "status" and "data", and may carry
                // "extraData". A missing "status" throws and is caught below.
                JSONObject results = Utils.makePageAPIAndThemeCalls("getUserHealthRiskSummaryCombined", parameters, pageId);

                if (results.getString("status").equals("success")) {
                    if (results.has("extraData")) {
                        // Unreported points are stored here, on the background thread, and shown
                        // later by displayEarnedPoints in onPostExecute.
                        setUnReportedPoints(results.getJSONObject("extraData"));
                    }
                    responseData = results.getJSONObject("data");

                    infoURL = responseData.getString("infoURL");
                    // The numeric id is turned into a string so the empty-string checks elsewhere
                    // still apply.
                    healthRiskId = "" + responseData.getInt("id");
                    riskSummaryURL = responseData.getString("summaryURL");

                    if (responseData.has("userHealthRiskIncentives")) {
                        JSONArray userHealthRiskIncentives = responseData.getJSONArray("userHealthRiskIncentives");
                        JSONArray incentivesArray = new JSONArray();
                        // Flattens the nested arrays in order. Two groups holding 2 and 1
                        // incentives give a three-item list: the first group's two, then the
                        // second's one.
                        for (int i=0;i<userHealthRiskIncentives.length();i++) {
                            JSONArray tempArray = userHealthRiskIncentives.getJSONObject(i).getJSONArray("incentives");
                            for(int j=0; j < tempArray.length(); j++) {
                                incentivesArray.put(tempArray.getJSONObject(j));
                            }
                        }
                        incentives = incentivesArray;
                    }

                    // Reassigned on every load rather than appended to, so running the task again
                    // starts from a fresh list.
                    if (responseData.has("userBiometricRiskFactors")) {
                        factors = responseData.getJSONArray("userBiometricRiskFactors");
                    } else {
                        factors = new JSONArray();
                    }
                    if (responseData.has("userHealthRiskContributors")) {
                        JSONArray temp = responseData.getJSONArray("userHealthRiskContributors");
                        // Contributors are added after the biometric factors and shown in the same
                        // section with the same row layout.
                        for (int i=0; i<temp.length(); i++) {
                            JSONObject newObj = temp.getJSONObject(i);
                            factors.put(newObj);
                        }
                    }
                    if (responseData.has("userHealthRiskTips")) {
                        coaching = responseData.getJSONArray("userHealthRiskTips");
                    }
                    if (responseData.has("userHealthRiskQuestions")) {
                        questions = responseData.getJSONArray("userHealthRiskQuestions");
                    }
                    if (responseData.has("healthCoachText")) {
                        healthCoachText = responseData.getString("healthCoachText");
                    }
                    if (responseData.has("quiz")) {
                        quiz = responseData.getJSONObject("quiz");
                        // A quiz object without "id" or "name" throws JSONException, which fails
                        // the whole load.
                        quizID = quiz.getString("id") ;
                        quizName = quiz.getString("name");
                    }
                    if (responseData.has("video")) {
                        video = responseData.getJSONObject("video");
                        // A nested try keeps a failed thumbnail download from failing the page.
                        // The fetch runs here on the background thread, and on failure thumbnail
                        // keeps its previous value, which is null on the first load.
                        try {
                            InputStream content = (InputStream) 
                            		new URL(video.getString("thumbnailURL")).getContent();
                            thumbnail = Drawable.createFromStream(content, null);
                            content.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                    if (responseData.has("hasHistory")) {
                        hasHistory = responseData.getBoolean("hasHistory");
                    }
                    // Both keys are required. If either is missing, the exception is caught above
                    // and the task reports failure.
                    description = responseData.getString("description");
                    riskName = responseData.getString("riskName");
                    success = true;
                } else {
                    setError(results);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            return success;
        }

        /**
         * Runs on the UI thread after doInBackground. On failure it shows the error. On success it
         * builds the views only if the activity is still alive, and otherwise does nothing.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
            } else {
            if (getActivity() != null && !getActivity().isFinishing()){

                // The page theme is loaded first because every ThemeManager styling call below
                // depends on it.
                loadTheme(pageId);
                displayEarnedPoints();

                TextView factorsLblView = (TextView) rootView.findViewById(R.id.healthrisk_factorsLblView);
                ThemeManager.styleSectionTitleHd1(factorsLblView);
                LinearLayout factorsView = (LinearLayout) rootView.findViewById(R.id.healthrisk_factorsView);
                // Each list container is emptied before rows are added, so a reload does not
                // duplicate them. The health-coach container is not cleared because its children
                // come from the layout and are reused.
                factorsView.removeAllViews();

                TextView coachingLblView = (TextView) rootView.findViewById(R.id.healthrisk_coachingLblView);
                ThemeManager.styleSectionTitleHd1(coachingLblView);
                LinearLayout coachingView = (LinearLayout) rootView.findViewById(R.id.healthrisk_coachingView);
                coachingView.removeAllViews();

                TextView qForDocLblView = (TextView) rootView.findViewById(R.id.healthrisk_qForDocLblView);
                ThemeManager.styleSectionTitleHd1(qForDocLblView);
                LinearLayout qForDocView = (LinearLayout) rootView.findViewById(R.id.healthrisk_qForDocView);
                qForDocView.removeAllViews();

                TextView incentivesLblView = (TextView) rootView.findViewById(R.id.healthrisk_incentivesLblView);
                ThemeManager.styleSectionTitleHd1(incentivesLblView);
                LinearLayout incentivesView = (LinearLayout) rootView.findViewById(R.id.healthrisk_incentivesView);
                incentivesView.removeAllViews();

                TextView healthcoachLblView = (TextView) rootView.findViewById(R.id.healthrisk_healthCoachLblView);
                ThemeManager.styleSectionTitleHd1(healthcoachLblView);
                LinearLayout healthcoachView = (LinearLayout) rootView.findViewById(R.id.healthrisk_healthcoachView);

                TextView healthRiskName = (TextView) rootView.findViewById(R.id.healthrisk_nameView);
                ThemeManager.styleSectionTitleHd1(healthRiskName);
                healthRiskName.setText(riskName);

                // The history link is shown and wired only when the response reported history.
                if (hasHistory) {
                    View sectionBlock = (View) rootView.findViewById(R.id.healthriskHdrView);
                    ThemeManager.makeSectionBlock(sectionBlock);

                    Icon chevron = (Icon) rootView.findViewById(R.id.chevron_iconView);
                    ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

                    TextView historyView = (TextView) rootView.findViewById(R.id.healthrisk_historyView);
                    ThemeManager.makeHeading1(historyView);
                    final View ll = rootView.findViewById(R.id.healthrisk_historyLinkView);
                    UIHelper.addTouchFeedback(ll);
                    ll.setVisibility(View.VISIBLE);
                    ll.setClickable(true);
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle args = new Bundle();
                            args.putString("detail_type", "HealthRiskHistory");
                            // Uses the same id preference as the request, so the history screen
                            // gets the server id once it is known.
                            if (!healthRiskId.isEmpty()) {
                                args.putString("detail_id", healthRiskId);
                            } else {
                                args.putString("user_item_id", userHealthRiskId);
                            }
                            args.putString("param1", riskName);
                            args.putString("param2", riskSummaryURL);
                            UIHelper.startNewActivity(getActivity(), args, mTwoPane);
                        }
                    });
                }

                LinearLayout imgLayout = (LinearLayout) rootView.findViewById(R.id.healthrisk_chartLayoutView);
                WebView webView = (WebView) rootView.findViewById(R.id.healthrisk_chartView);
                // The chart WebView takes the chart container's layout params. JavaScript is
                // enabled so the summary page can render its chart.
                webView.setLayoutParams(imgLayout.getLayoutParams());
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                String url = riskSummaryURL;
                Point p = UIHelper.getDeviceSize(getActivity());

                float density = context.getResources().getDisplayMetrics().density;
                // Appends "width/height/pageId/size/" in dp to the summary URL. On a phone, a 1080
                // px wide screen at density 3.0 gives ".../360/170/<pageId>/S/", with the height
                // fixed at 170. On a tablet, a 1600x2560 screen at density 2.0 gives 80% width and
                // 25% height, ".../640/320/<pageId>/L/".
                if (UIHelper.isPhone(context)) {
                    url += (int) (UIHelper.getDeviceWidth(getActivity()) / density) + "/" + 170 +
                            "/" + pageId + "/" + "S" + "/";
                } else {
                    url += (int) (p.x * 0.80 / density) + "/" + (int) (p.y * 0.25 / density) +
                            "/" + pageId + "/" + "L" + "/";
                }

                webView.loadUrl(url);

                TextView whatisItLblView = (TextView) rootView.findViewById(R.id.whatisit_lblView);
                ThemeManager.styleSectionTitleHd1(whatisItLblView);

                TextView descView = (TextView) rootView.findViewById(R.id.healthrisk_whatIsItView);
                ThemeManager.makeBody(descView);
                descView.setText(description);

                LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View guideLayout = null;
                int listPadding = UIHelper.getPadding(getActivity());

                // A JSONException or NumberFormatException in any section below jumps to the
                // catch. That skips the final styling and the step that reveals the root view.
                try {
                    LinearLayout.LayoutParams amountWeight;
                    if (incentives != null && incentives.length() > 0) {
                        incentivesLblView.setVisibility(View.VISIBLE);
                        incentivesView.setVisibility(View.VISIBLE);

                        amountWeight =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,  0.7f);
                        for (int i = 0; i < incentives.length(); i ++) {

                            final JSONObject incentiveObj = incentives.getJSONObject(i);
                            guideLayout = layoutInflater.inflate(R.layout.incentives_list_item_layout, null, false);
                            // Each incentive row takes the incentive's numeric id as its view id.
                            guideLayout.setId(incentiveObj.getInt("id"));

                            // Defaults to false when the key is missing, which styles the row as a
                            // money incentive rather than points.
                            final boolean isPointsReward = Utils.parseJSONBoolean(incentiveObj, "isPointsReward", false);

                            TextView amtView = (TextView) guideLayout.findViewById(R.id.inc_amtView);
                            if (isPointsReward) {
                                ThemeManager.makeNumberBlock(amtView, Theme.POINTS_BLOCK);
                            } else {
                                ThemeManager.makeNumberBlock(amtView, Theme.INCENTIVES_BLOCK);
                            }

                            amtView.setText(incentiveObj.getString("paymentString"));
                            // Only the left padding of the amount's parent changes, to the theme's
                            // LIST_BLOCK value. The other three paddings are copied unchanged.
                            int paddingLeft = ThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                            View parentView = (View) amtView.getParent();
                            // padLeft padTop padRight padBottom
                            parentView.setPadding(paddingLeft, parentView.getPaddingTop(), parentView.getPaddingRight(), parentView.getPaddingBottom());

                            TextView nameView = (TextView) guideLayout.findViewById(R.id.inc_nameView);
                            ThemeManager.makeHeading2(nameView);
                            nameView.setText(incentiveObj.getString("name"));

                            Icon chevron = (Icon) guideLayout.findViewById(R.id.chevron_iconView);
                            ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

                            // Copied into a final local so the click listener below can use this
                            // row's item id.
                            final String itemID = incentiveObj.getString("itemID");
                            guideLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle args = new Bundle();
                                    args.putString("detail_type", "IncentiveDetail");
                                    args.putString("user_item_id", itemID);
                                    // param2 tells the incentive detail screen whether this is a
                                    // points reward or a money incentive.
                                    if (isPointsReward) {
                                        args.putString("param2", "Points");
                                    } else {
                                        args.putString("param2", "Incentives");
                                    }
                                    UIHelper.startNewActivity(getActivity(), args, mTwoPane);
                                }
                            });
                            UIHelper.addTouchFeedback(guideLayout);
                            incentivesView.addView(guideLayout);
                            ThemeManager.addListDivider(getActivity(), incentivesView);
                        }
                    } else {
                        incentivesLblView.setVisibility(View.GONE);
                        incentivesView.setVisibility(View.GONE);
                    }

                    // The video button and the quiz link live inside the health-coach section.
                    // When healthCoachText is empty, the whole section is hidden and neither is
                    // shown.
                    if (!healthCoachText.isEmpty()) {
                        healthcoachLblView.setVisibility(View.VISIBLE);
                        healthcoachView.setVisibility(View.VISIBLE);

                        TextView videoInstructionsView = (TextView) rootView.findViewById(R.id.healthrisk_videoInstrView);
                        ThemeManager.makeBody(videoInstructionsView);
                        videoInstructionsView.setText(healthCoachText);

                        ImageView videoView = (ImageView) rootView.findViewById(R.id.healthrisk_videoButtonView);
                        if (video != null) {
                            // The medium-bandwidth video URL is stored in the view's tag and read
                            // back when the button is clicked.
                            videoView.setTag(video.getString("mediumBandwidth"));
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String videoURL = v.getTag().toString();

                                    Bundle args = new Bundle();
                                    args.putString("detail_type", "VideoPlayer");
                                    args.putString("param1", videoURL);

                                    // The quiz id is passed to the player only when a non-empty
                                    // one was loaded. The player always opens with the pane flag
                                    // set to false.
                                    if ( quizID != null && ! quizID.isEmpty() ) {
                                    	args.putString("param2", quizID );
                                    }
                                    
                                    UIHelper.startNewActivity(getActivity(), args, false);
                                }
                            });
                            if (thumbnail != null) {
                                videoView.setImageDrawable(thumbnail);
                            }
                        } else {
                            videoView.setVisibility(View.GONE);
                        }

                        if (quiz != null) {
                            TextView takeQuizView = (TextView) rootView.findViewById(R.id.healthrisk_quizLinkView);
                            ThemeManager.makeLink(takeQuizView);
                            // The quiz id goes in the tag, and the click handler turns it back
                            // into a string for detail_id.
                            takeQuizView.setTag(quiz.getString("id"));
                            takeQuizView.setText(quizName);
                            takeQuizView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle args = new Bundle();
                                    args.putString("detail_type", "Quiz");
                                    args.putString("detail_id", ""+v.getTag());
                                    UIHelper.startNewActivity(getActivity(), args, mTwoPane);
                                }
                            });
                        }
                    } else {
                        healthcoachLblView.setVisibility(View.GONE);
                        healthcoachView.setVisibility(View.GONE);
                    }

                    if (factors != null && factors.length() > 0) {
                        factorsLblView.setVisibility(View.VISIBLE);
                        factorsView.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        for (int i = 0; i < factors.length(); i++) {
                            LinearLayout entryLayout = new LinearLayout(context);
                            entryLayout.setLayoutParams(layout);
                            entryLayout.setPadding(entryLayout.getPaddingLeft(), listPadding, entryLayout.getPaddingRight(), listPadding);
                            entryLayout.setOrientation(LinearLayout.HORIZONTAL);

                            JSONObject factorObj = factors.getJSONObject(i);
                            TextView nameView = new TextView(context);
                            // Weights of 2 for the name and 1 for the value give the name about
                            // two-thirds of the row's width.
                            LinearLayout.LayoutParams nameWeight =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                            nameView.setLayoutParams(nameWeight);
                            nameView.setText(factorObj.getString("name"));
                            ThemeManager.makeHeading2(nameView);
                            entryLayout.addView(nameView);

                            // Factors without "value" show only their name.
                            if (factorObj.has("value")) {
                                TextView valueView = new TextView(context);
                                LinearLayout.LayoutParams valueWeight =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                valueView.setLayoutParams(valueWeight);
                                ThemeManager.makeFiguresValue(valueView);

                                // The value is parsed from a string, cut to one decimal place
                                // toward zero, and a trailing ".0" is removed. So "5.67" shows as
                                // 5.6, "-2.35" as -2.3, and "120" as 120. Text that is not a
                                // number throws NumberFormatException, which is caught below.
                                Double value = Double.parseDouble(factorObj.getString("value"));
                                BigDecimal bd = BigDecimal.valueOf(value);
                                // 1 = setScale(1) digit after decimal, 0 setScale(0)
                                bd = bd.setScale(1, RoundingMode.DOWN);
                                valueView.setText((""+bd.doubleValue()).replaceAll("\\.0$",""));
                                valueView.setGravity(Gravity.RIGHT);
                                entryLayout.addView(valueView);
                            }

                            factorsView.addView(entryLayout);
                            ThemeManager.addListDivider(getActivity(), factorsView);
                        }
                    } else {
                        factorsLblView.setVisibility(View.GONE);
                        factorsView.setVisibility(View.GONE);
                    }

                    if (coaching != null && coaching.length() > 0) {
                        coachingLblView.setVisibility(View.VISIBLE);
                        coachingView.setVisibility(View.VISIBLE);

                        for (int i=0; i<coaching.length(); i++){
                            JSONObject coachingObj = coaching.getJSONObject(i);

                            LinearLayout coachingLayout = new LinearLayout(context);
                            coachingLayout.setOrientation(LinearLayout.VERTICAL);
                            coachingLayout.setPadding(coachingLayout.getPaddingLeft(), listPadding, coachingLayout.getPaddingRight(), listPadding);

                            TextView tipView = new TextView(context);
                            ThemeManager.makeBody(tipView);
                            tipView.setText(coachingObj.getString("text"));
                            coachingLayout.addView(tipView);

                            TextView sourceView = new TextView(context);
                            ThemeManager.styleFont(sourceView, Theme.SOURCE);
                            // The source is prefixed with "- " and aligned right under its tip
                            // text.
                            sourceView.setText("- " + coachingObj.getString("source"));
                            sourceView.setGravity(Gravity.RIGHT);
                            coachingLayout.addView(sourceView);

                            coachingView.addView(coachingLayout);
                            ThemeManager.addListDivider(getActivity(), coachingView);
                        }
                    } else {
                        coachingLblView.setVisibility(View.GONE);
                        coachingView.setVisibility(View.GONE);
                    }

                    if (questions != null && questions.length() > 0) {
                        qForDocLblView.setVisibility(View.VISIBLE);
                        qForDocView.setVisibility(View.VISIBLE);

                        for (int i=0; i<questions.length(); i++){
                            JSONObject questionObj = questions.getJSONObject(i);

                            TextView questionView = new TextView(context);
                            ThemeManager.makeBody(questionView);
                            // Each question is one padded body-text line, followed by a divider
                            // like the other lists.
                            questionView.setPadding(questionView.getPaddingLeft(), listPadding, questionView.getPaddingRight(), listPadding);
                            questionView.setText(questionObj.getString("text"));

                            qForDocView.addView(questionView);
                            ThemeManager.addListDivider(getActivity(), qForDocView);
                        }
                    } else {
                        qForDocLblView.setVisibility(View.GONE);
                        qForDocView.setVisibility(View.GONE);
                    }
                    // List-block styling is applied once, after every list has been filled.
                    ThemeManager.styleListBlock(rootView);
                    // The content is revealed only after all sections are built without an
                    // exception.
                    rootView.setVisibility(View.VISIBLE);
                } catch (JSONException | NumberFormatException e) {
                    Log.e(TAG, "Exception: ", e);
                    // Marks the error as a JSON problem before showError displays it.
                    setJSONException();
                    showError();
                }
            }
        }
        }
    }
}
