/*
 * Builds the progress view for a challenge from a JSON response: it inflates a layout, applies
 * theme styles, then fills a circular chart and labels with the current leg's progress and the
 * user's mileage figures. A single getContent call does all the work, using the activity and
 * two-pane flag kept by the constructor to size the chart and to drive the click handlers. The
 * refresh link starts a RefreshFromDeviceTask. Users without a linked tracker, in a race that is
 * still running or in its grace period, get links to tracker settings and to a manual
 * activity-entry dialog instead. A JSON error stops the filling at that point, but the partly
 * filled view is still returned.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.CircularProgressBar;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the host activity and the layout mode, and keeps no reference to the views it builds,
 * so each getContent call produces an independent view.
 */
public class ChallengeProgressTab {

    public static String TAG = "ChallengeProgressTab";

    FragmentActivity activity;
    /**
     * True for the two-pane tablet layout; it shrinks the chart to a third of the width and is
     * passed on to the refresh task, the settings fragment and the entry dialog.
     */
    boolean mTwoPane = false;

    public ChallengeProgressTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Required keys are read with getString and getBoolean, so an absent one throws JSONException
     * and leaves every later view unfilled. The optional keys isGracePeriod and raceEndedDate are
     * checked with has first. Mileage figures arrive as strings and are parsed with Float.valueOf,
     * which throws NumberFormatException on non-numeric text; the catch below does not handle that
     * exception.
     */
    public View getContent(final JSONObject response) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, so layout parameters on the root XML element are ignored
        // until a caller attaches the view.
        View rootView = inflater.inflate(R.layout.challenges_progress_layout, null);

        // Style the contentBlock wrapper
        ThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));

        // Styling happens before the try block, so the view is themed even when the response
        // cannot be read.
        ThemeManager.makeFiguresValue((TextView)rootView.findViewById(R.id.challenges_milestoneView));
        ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.challenges_milesView));
        ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.myChallengeMilesLblView));
        ThemeManager.makeHeading2((TextView)rootView.findViewById(R.id.totalMilesLblView));
        ThemeManager.makeHeading2((TextView)rootView.findViewById(R.id.todayMilesLblView));
        ThemeManager.makeHeading2((TextView)rootView.findViewById(R.id.weeklyMilesLblView));
        ThemeManager.makeFiguresValueSmall((TextView)rootView.findViewById(R.id.totalMiles_view));
        ThemeManager.makeFiguresValueSmall((TextView)rootView.findViewById(R.id.today_view));
        ThemeManager.makeFiguresValueSmall((TextView)rootView.findViewById(R.id.lastWeek_view));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.useTracker_button));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.enterSteps_button));
        ThemeManager.styleDivider((View) rootView.findViewById(R.id.divider1), Theme.CONTENT_DIVIDER);
        ThemeManager.styleDivider((View) rootView.findViewById(R.id.divider2), Theme.CONTENT_DIVIDER);


        try {
            // get info about next milestone
            String milesCompletedInLegText = response.getString("milesCompletedInLegText");
            // Each mileage value comes in two forms: the float is used for the progress
            // arithmetic, and the matching Text string is displayed as given.
            float milesCompletedInLeg = Float.valueOf(response.getString("milesCompletedInLeg"));
            String milesRemainingInLegText = response.getString("milesRemainingInLegText");
            float milesRemainingInLeg = Float.valueOf(response.getString("milesRemainingInLeg"));

            String nextMilestone = "";
            TextView milesView = (TextView) rootView.findViewById(R.id.challenges_milesView);
            TextView milestoneView = (TextView) rootView.findViewById(R.id.challenges_milestoneView);

            CircularProgressBar chart;
            TextView chartLBL;

            // see if the race is completed
            boolean isEnded = response.getBoolean("isEnded");
            boolean isGracePeriod = false;
            if (response.has("isGracePeriod"))
                isGracePeriod = response.getBoolean("isGracePeriod");

            // The width available to the chart is the device width minus the theme's content-block
            // boundary. For example, a width of 1080 with a boundary of 40 gives 1040 for a phone
            // chart, or 1040 / 3 = 346 in two-pane mode.
            int screen_width = UIHelper.getDeviceWidth(activity) - MhcUser.getInstance().theme.getCbBoundaryWidth();
            int chart_size = screen_width; // full width for phone

            if (mTwoPane) chart_size = screen_width / 3;// for tablet use only 1/3 of the screen

            chart = (CircularProgressBar) rootView.findViewById(R.id.progressChart);
            ThemeManager.styleCircularChart(chart, Theme.CHALLENGES_CIRCLE_CHART);
            chart.setSize(chart_size);

            chartLBL = (TextView) rootView.findViewById(R.id.chart_centerLabel);
            ThemeManager.makeHighlightNumber(chartLBL);

            // An exact float comparison with zero. In this branch the chart's progress and its
            // centre label are left untouched.
            if (milesRemainingInLeg == 0 ) {// the user reached the last milestone of the race
                milesView.setText(activity.getResources().getString(R.string.congrats_on_reaching));
                milestoneView.setText(response.getString("lastCompletedMilestone"));
            } else {
                nextMilestone = String.format(activity.getResources().getString(R.string.miles_to_next_stop), milesRemainingInLegText);

                // The percentage of the leg already covered, truncated by the int cast. For
                // example, 3.5 done and 1.5 left gives 100 * 3.5 / 5.0 = 70, and 2 done with 1
                // left gives 66.67, which becomes 66.
                int progress = (int) (100 * milesCompletedInLeg / (milesCompletedInLeg + milesRemainingInLeg));
                chart.setProgress(progress);
                chartLBL.setText(milesCompletedInLegText);

                milesView.setText(String.format(activity.getResources().getString(R.string.miles_to_next_stop), milesRemainingInLegText));
                milestoneView.setText(response.getString("nextMilestoneName"));
            }

            milesView.setVisibility(TextView.VISIBLE);
            milestoneView.setVisibility(TextView.VISIBLE);



            // Stays empty unless the key is present. When present, the date is reformatted from
            // year-month-day order to month/day/year for the entry dialog.
            String raceEndedDate = "";
            if (response.has("raceEndedDate"))
                raceEndedDate = Utils.formatDateString(response.getString("raceEndedDate"), "yyyy-MM-dd", "MM/dd/yyyy");

            // get challenge user stats

            String userMilesTotalText = response.getString("userMilesTotalText");
            String userMilesTodayText = response.getString("userMilesTodayText");
            String userMilesThisWeekText = response.getString("userMilesThisWeekText");

            ((TextView)rootView.findViewById(R.id.totalMiles_view)).setText(userMilesTotalText);
            ((TextView)rootView.findViewById(R.id.today_view)).setText(userMilesTodayText);
            ((TextView)rootView.findViewById(R.id.lastWeek_view)).setText(userMilesThisWeekText);

            TextView refreshButton = (TextView)rootView.findViewById(R.id.activity_refreshBtn);
            ThemeManager.makeLink(refreshButton);

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The route string and the layout flag let the task reload this same progress
                    // screen once the device data is refreshed.
                    RefreshFromDeviceTask refresh = new RefreshFromDeviceTask(activity, "Challenges/progress",mTwoPane);
                    refresh.execute((Void) null);
                }
            }
            );



            final String raceStartDate = response.getString("startDate");
            // handle activity logging
            boolean userHasActivityTrackerLinked = response.getBoolean("hasLinkedActivityTracker");
            // A user without a tracker, in a race that has not ended or is within its grace
            // period, gets the tracker and manual-entry links in place of refresh. In every other
            // case the refresh link stays, and the two other links keep whatever visibility the
            // layout gives them.
            if ( !userHasActivityTrackerLinked && (! isEnded || isGracePeriod) ) {
                refreshButton.setVisibility(View.GONE);

                View useTrackerButton = rootView.findViewById(R.id.useTracker_button);
                useTrackerButton.setVisibility(View.VISIBLE);
                useTrackerButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            Bundle bundle = new Bundle();
                                                            bundle.putBoolean("two_pane", mTwoPane);
                                                            // nav_link tells the settings fragment which screen
                                                            // the user came from, here the challenge progress
                                                            // screen.
                                                            bundle.putString("nav_link", "challenges/progress");

                                                            Fragment destFrag = new SettingsActivityTrackerMenuFragment();
                                                            destFrag.setArguments(bundle);

                                                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                                            // On a tablet the settings fragment slides into the
                                                            // detail container. On a phone it replaces the whole
                                                            // frame container with no animation. In both cases
                                                            // the back stack entry lets Back return to this
                                                            // screen.
                                                            if (UIHelper.isTablet(activity)) {
                                                                transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
                                                                transaction.replace(R.id.menuitem_detail_container, destFrag);

                                                            } else {

                                                                transaction.replace(R.id.frame_container, destFrag);

                                                            }

                                                            transaction.addToBackStack("Tagged Fragment"); // backstack management using tag


                                                            transaction.commit();

                                                        }
                                                    }
                );

                String entryText = Utils.parseJSON(response, "activityEntryText", "");
                View stepsButton = rootView.findViewById(R.id.enterSteps_button);
                stepsButton.setVisibility(View.VISIBLE);
                // The anonymous listener can only capture effectively final locals. raceEndedDate
                // is reassigned above, so it needs a final copy before the listener can use it.
                final String activityEntryText = entryText;
                final String raceEnded = raceEndedDate;

                stepsButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // The start date is parsed on each click rather than
                                                       // when the view is built.
                                                       Calendar startDate = Utils.formatStringToDate(raceStartDate);
                                                       LogActivity popup = new LogActivity(activity, mTwoPane, startDate, raceEnded, "challenges/progress", activityEntryText);
                                                       // Shown through the activity's framework fragment
                                                       // manager, not the support manager used for the
                                                       // settings transaction.
                                                       popup.show(activity.getFragmentManager(), "dialog_frag");
                                                   }
                                               }
                );

            }


        } catch (JSONException e) {
            // The error is only printed. The view is still returned with every field set before
            // the failing key.
            e.printStackTrace();
        }

        return rootView;

    }

}
