/*
 * Builds a leaderboard view with three lists — this week, today and overall — filled from the
 * topMiles arrays of the response, plus a three-link menu that shows one list at a time.
 * getContent inflates and styles the layout, then fills each LinearLayout through populateList,
 * which also returns the current user's 1-based row. It then wires the links to showList. showList
 * passes the chosen list name to ChallengesTabbedFragment.setStartSubTab, shows that list with a
 * matching header, and scrolls toward the user's row. getContent ends by calling showList with
 * ChallengesTabbedFragment.startSubTab, which is why the inflated root and the lists are kept in
 * fields rather than locals.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesLeadersTab {

    TextView lastWeekBtn;
    TextView todayBtn;
    TextView overallBtn;
    View rootView;
    public static String TAG = "ChallengesLeadersTab";
    LinearLayout weekLeadersList;
    LinearLayout todayLeadersList;
    LinearLayout overallLeadersList;

    String todayLbl;
    String last7DaysLbl;
    String overallLbl;
    boolean mTwoPane = false; // true for twoPane layout
    FragmentActivity activity;


    /**
     * Each position is the 1-based row of the current user in its list, or 0 when the user is not
     * in it. showList reads it to decide whether to scroll to the bottom.
     */
    int posLast7Days = 0;
    int posToday = 0;
    int posOverall = 0;

    public ChallengesLeadersTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * The arrays are read in the order week, today, overall. A missing object or array stops the
     * filling there, leaving the later lists empty with position 0. Because the catch only logs,
     * the labels and the menu are still set up afterwards.
     */
    public View getContent(JSONObject response) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.challenges_leaders_layout, null);

        // get Leaders listViews
        weekLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_weekLeadersListView);
        todayLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_todayLeadersListView);
        overallLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_overallLeadersListView);

        ThemeManager.makeSectionBlock((View)rootView.findViewById(R.id.leaderHeader1View), false);
        ThemeManager.makeSectionBlock((View)rootView.findViewById(R.id.leaderHeader2View), false);
        ThemeManager.styleListDivider((View)rootView.findViewById(R.id.divider1View));
        ThemeManager.styleListDivider((View)rootView.findViewById(R.id.divider2View));

        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.lastWeekButton));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.todayButton));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.overallButton));
        ThemeManager.makeHeading3((TextView)rootView.findViewById(R.id.leaderHeader2View));



        try {

            // populate views from the response data
            JSONArray last7Leaders = response.getJSONObject("thisWeek").getJSONArray("topMiles");
            posLast7Days = populateList(last7Leaders, weekLeadersList);

            JSONArray todayLeaders = response.getJSONObject("today").getJSONArray("topMiles");
            posToday = populateList(todayLeaders, todayLeadersList);

            JSONArray overallLeaders = response.getJSONObject("overall").getJSONArray("topMiles");
            posOverall = populateList(overallLeaders, overallLeadersList);


        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        todayLbl = activity.getResources().getString(R.string.today_leaderboard);
        last7DaysLbl = activity.getResources().getString(R.string.week_leaderboard);
        overallLbl = activity.getResources().getString(R.string.overall_leaderboard);

        // create menu to switch between Today, Last 7 days, and Overall leaders
        lastWeekBtn = (TextView) rootView.findViewById(R.id.lastWeekButton);
        todayBtn = (TextView) rootView.findViewById(R.id.todayButton);
        overallBtn = (TextView) rootView.findViewById(R.id.overallButton);

        // Only the week link is marked selected here, whichever list is restored below.
        lastWeekBtn.setSelected(true);
        lastWeekBtn.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               showList("Leaders-SevenDays", false);
                                           }
                                       }
        );

        todayBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showList("Leaders-Today", false);
                                        }
                                    }
        );

        overallBtn.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              showList("Leaders-Overall", false);
                                          }
                                      }
        );

        // restore the last selected list
        showList(ChallengesTabbedFragment.startSubTab, true);


        return rootView;

    }

    /**
     * The clicked name is passed to setStartSubTab before anything else, then the header text and
     * list visibility are set to match. The scroll position depends on where the current user sits
     * in that list.
     */
    private void showList(String listName, boolean scroll) {

        ChallengesTabbedFragment.setStartSubTab(listName);

        TextView headerView = (TextView) rootView.findViewById(R.id.leaderHeader2View);
        int selectedItemPos = 0;

        if (listName.equals("Leaders-SevenDays") ) {
            headerView.setText(activity.getResources().getString(R.string.contributors_week));
            weekLeadersList.setVisibility(LinearLayout.VISIBLE);
            todayLeadersList.setVisibility(LinearLayout.GONE);
            overallLeadersList.setVisibility(LinearLayout.GONE);
            selectedItemPos = posLast7Days;

        } else if (listName.equals("Leaders-Today")) {
            headerView.setText(activity.getResources().getString(R.string.contributors_today));
            weekLeadersList.setVisibility(LinearLayout.GONE);
            todayLeadersList.setVisibility(LinearLayout.VISIBLE);
            overallLeadersList.setVisibility(LinearLayout.GONE);
            selectedItemPos = posToday;

        } else if (listName.equals("Leaders-Overall")) {
            headerView.setText(activity.getResources().getString(R.string.contributors_overall));
            weekLeadersList.setVisibility(LinearLayout.GONE);
            todayLeadersList.setVisibility(LinearLayout.GONE);
            overallLeadersList.setVisibility(LinearLayout.VISIBLE);
            selectedItemPos = posOverall;
        }

        // scroll to the selected item
        final ScrollView sv = (ScrollView) rootView.findViewById(R.id.challenges_leadersScrollView);
        // Any row past the tenth scrolls fully down, and any other row stays at the top. For
        // example, position 12 gives the view's bottom, which ScrollView clamps to its maximum
        // scroll, while position 7 or 0 gives 0.
        int scrollY = selectedItemPos > 10 ? sv.getBottom() : 0;
        // A final copy so the delayed Runnable can read the position.
        final int restorePos = selectedItemPos;
        if (scroll) {

            // Right after inflation the scroll view has no measured size yet, so restoring waits
            // 500 ms. A row past the first ten then scrolls fully down; any other row stays at the
            // top.
            sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (restorePos > 10)
                        sv.fullScroll(View.FOCUS_DOWN);
                    else
                        sv.scrollTo(0, 0);
                }

            }, 500);


        } else sv.scrollTo(0, scrollY);
    }


    /**
     * Inflates one row per array element with attachToRoot false, adds it to the table, and
     * appends a list divider after every row, including the last. Returns the 1-based index of the
     * row flagged as the current user. If several rows are flagged the last one wins, and if none
     * is, it returns 0.
     */
    private int populateList(JSONArray ja, LinearLayout table) throws JSONException {
        LayoutInflater inflater;
        JSONObject js;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int selected = 0;

        for (int i=0; i<ja.length(); i++) {
          js = ja.getJSONObject(i);

          View line = inflater.inflate(com.obberex.bscmobilehealth.R.layout.challenges_leaders_item_layout, table, false);

          TextView userNameView = (TextView)line.findViewById(R.id.nameView);
          ThemeManager.makeHeading2(userNameView);

          String userName = js.getString("name");

          userNameView.setText(userName);

            // The has check makes a missing flag count as false instead of throwing.
            if (js.has("isCurrentUser") && js.getBoolean("isCurrentUser") ) {
                ThemeManager.styleFont(userNameView, Theme.HEADING2_EMPHASIS);
                // Stored 1-based so that 0 can mean absent. For example, index 11 becomes 12,
                // which is past ten and makes showList scroll to the bottom.
                selected = i + 1;
            }

          TextView rankPtr = (TextView)line.findViewById(R.id.rankView);
          ThemeManager.makeNumberBlock(rankPtr,Theme.LEADERS_BLOCK);

            // if username == "..." handle is as no rank and no miles
            if (userName.equals("...")) {
                rankPtr.setVisibility(TextView.GONE);
                table.addView(line);
                ThemeManager.addListDivider(activity, table);

            } else {
                // getString also accepts a numeric rank and returns it as text.
                String rank = js.getString("rank");
                rankPtr.setText(rank + "");

                String miles =  js.getString("milesText");
                TextView milesPtr = (TextView)line.findViewById(R.id.milesView);
                ThemeManager.makeHeading2(milesPtr);

                milesPtr.setText(miles);
                table.addView(line);
                ThemeManager.addListDivider(activity, table);

            }


        }
        // The list block styling is applied once, after all rows are added, and also when the
        // array is empty.
        ThemeManager.styleListBlock(table);
        return selected;
    }

}
