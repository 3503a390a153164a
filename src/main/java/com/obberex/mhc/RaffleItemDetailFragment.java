/*
 * Shows one raffle for the current user. onActivityCreated starts a background task that requests
 * the raffle detail by the id passed in the arguments, and stores the data, entry and prize
 * objects in fields. When the task succeeds, onPostExecute fills in the name, description and
 * image, then picks a view by raffle status: final raffles get a won-or-lost banner, and the rest
 * go to displayActiveRaffleView. That method shows either a start date for scheduled raffles, or
 * the entry counts and a live countdown to the entry deadline, which a deadline-ended banner
 * replaces when time runs out. The countdown timer is held in a field so onDestroyView can cancel
 * it.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * This fragment shows details of the specific raffle item.
 */
public class RaffleItemDetailFragment extends MhcFragment {

    private static final String TAG = RaffleItemDetailFragment.class.getSimpleName();
    private View rootView;

    String itemID, itemName, inputPrompt, userInput;

    /**
     * The background task fills these: data is the response body, entry is the user's entry (an
     * empty object when the response has none), and prize stays null unless the response has one,
     * which later marks the user as not having won.
     */
    JSONObject data, prize, entry;
    int quantity = 1;
    float amount = (float) 1.0, price = (float) 1.0, totalCost = (float) 0.0,
            balance = (float) 0.0, remainingBalance = (float) 0.0;

    String currencyPrefix = "";
    boolean userCanEnterAmount = false;

    /**
     * Runs the entry deadline countdown; it is kept in a field so onDestroyView can stop its
     * callbacks.
     */
    CountDownTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page id set here is the one the background task sends with its request and passes to
        // loadTheme, so it must be set before the task starts in onActivityCreated.
        setTitle(getResources().getString(R.string.raffle_details));
        setPageId(Constants.RAFFLES_RAFFLE_DETAIL);

        rootView = inflater.inflate(R.layout.raffle_detail_layout, container, false);
        // getArguments() must not be null here; when the key is missing, itemID stays null and is
        // still added to the request.
        if(getArguments().containsKey("user_item_id")) {
            itemID = getArguments().getString("user_item_id");
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task starts here rather than in onCreateView so that rootView already exists when
        // onPostExecute looks up views; it is kept in the inherited task field.
        task = new RaffleItemDetailTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem infoIcon = menu.findItem(R.id.action_infoContent);
        infoIcon.setVisible(false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onTick and onFinish from touching the views of a destroyed layout.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }


    /**
     * Loads the raffle detail off the main thread, then renders it in onPostExecute; the boolean
     * result tells whether the fields were filled.
     */
    private class RaffleItemDetailTask extends MHCAsyncTask {

        public RaffleItemDetailTask(Context  c) {
            super(c);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Add id to the request data
                nameValuePairs.add(new NameValuePair("id", itemID));
                // Any exception here, such as a response without a status key or a data element
                // that is not an object, is caught below and becomes a false result.
                JSONObject resp = Utils.makePageAPIAndThemeCalls("getUserRaffleDetail", nameValuePairs, pageId);

                // A non-success status is passed to setError so that showError in onPostExecute
                // can report it.
                if (!resp.getString("status").equals("success")) {
                    setError(resp);
                    return false;
                }

                // Response is in data element
                data = resp.getJSONObject("data");

                //get the user's entry information
                entry = new JSONObject();
                if (data.has("entry")) {
                    entry = data.getJSONObject("entry");
                }

                //get the prize information
                if (data.has("prize")) {
                    prize = data.getJSONObject("prize");
                }

                if (resp.has("extraData")) {
                    setUnReportedPoints(resp.getJSONObject("extraData"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);


            // On failure nothing is rendered, and the layout keeps its defaults.
            if (!success) {
                showError();
                return;
            }

            // The task can finish after the user has left the screen; without this check,
            // getResources and the view lookups could run against a detached fragment.
            if (getActivity() != null && !getActivity().isFinishing()) {

                // NOTE: theme (colors, fonts, etc.) are set after server response is received
                loadTheme(pageId);

                displayEarnedPoints();

                // Display fetched values for individual views
                View contentBlockView = rootView.findViewById(R.id.contentBlockView);
                ThemeManager.makeContentBlock(contentBlockView);

                // A missing name or description falls back to an empty string, so the views are
                // still filled from a partial response.
                itemName = Utils.parseJSON(data, "name", "");
                TextView nameText = (TextView) rootView.findViewById(R.id.nameView);
                ThemeManager.makeFiguresLabel(nameText);
                nameText.setText(itemName);

                WebView desc = (WebView) rootView.findViewById(R.id.descView);
                String d = Utils.parseJSON(data, "description", "");
                UIHelper.loadWebView(getActivity(), desc, d);

                //display the reward image
                String url = Utils.parseJSON(data, "imageURL", "");
                if (!url.isEmpty()) {
                    double h1 = UIHelper.getDeviceHeight(getActivity());
                    // The image height is a quarter of the device height, e.g. 2000 px gives 500;
                    // the same h is passed to the fetch task.
                    int h = (int) (h1 * 0.25);
                    AspectRatioImageView img = (AspectRatioImageView) rootView.findViewById(R.id.raffleImageView);
                    img.getLayoutParams().height = h;
                    img.requestLayout();


                    //set the reward image
                    Bitmap bm = Utils.loadImageFromStorage(context, url);
                    if (bm != null) {
                        img.setImageBitmap(bm);

                    } else {

                        task = new FetchServerSideImage(context, url, img, 0, h, null);
                        task.execute((Void) null);
                    }

                }


                // Status defaults to ACTIVE and is compared case-insensitively, so any value other
                // than final, including a missing one, takes the active path.
                String status = Utils.parseJSON(data, "status", "ACTIVE");
                //display raffle status views
                if (!status.toLowerCase().equals("final") ) {
                    displayActiveRaffleView();

                } else {

                    String youwon = getResources().getString(R.string.you_won_txt);
                    String congrats = getResources().getString(R.string.congrats_exclamation);
                    // The user counts as a winner whenever the response had a prize object; with
                    // no prize, the banner switches to the lost texts.
                    boolean isWinner = true;

                        Utils.parseJSONBoolean(data, "showWinners", false);

                        if (prize == null) {
                            isWinner = false;
                            youwon = getResources().getString(R.string.you_didnot_txt);
                            congrats = getResources().getString(R.string.better_luck);
                        }


                        //"You won" status
                        TextView wonStatus = (TextView) rootView.findViewById(R.id.wonView);
                        wonStatus.setVisibility(View.VISIBLE);
                        ThemeManager.makeFiguresValue(wonStatus);
                        wonStatus.setText(youwon);

                        TextView congratsView = (TextView) rootView.findViewById(R.id.congratsView);
                        ThemeManager.makeHeading1(congratsView);
                        congratsView.setText(congrats);

                        View bannerView = rootView.findViewById(R.id.bannerView);
                        ThemeManager.styleBannerBlock(bannerView);
                        bannerView.setVisibility(View.VISIBLE);

                        //check for "view reward status" footer
                    if(isWinner) {
                        // prize is non-null in this branch, because isWinner is set to false
                        // whenever prize is null.
                        final String userRewardFulfillmentID = Utils.parseJSON(prize, "userRewardFulfillmentID", "");
                        // The reward-status footer is shown only when the prize has a fulfillment
                        // id; tapping it opens the fulfillment detail with that id as
                        // user_item_id.
                        if (!userRewardFulfillmentID.isEmpty()) {
                            View footer = rootView.findViewById(R.id.rewardStatusFooterView);
                            ThemeManager.styleFooterBar(footer);
                            footer.setVisibility(View.VISIBLE);

                            TextView statusLink = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
                            ThemeManager.makeLink(statusLink);
                            ThemeManager.makeBodyEmphasis(statusLink);

                            Icon chevron = (Icon) rootView.findViewById(R.id.chevron_iconView);
                            ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

                            footer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle b = new Bundle();
                                    b.putString("detail_type", "FulfillmentDetail");
                                    b.putString("user_item_id", userRewardFulfillmentID);

                                    UIHelper.startNewActivity(getActivity(), b, mTwoPane);
                                }

                            });
                            UIHelper.addTouchFeedback(footer);
                        }
                    }
                }
            }
        }
    } // end async task


    /**
     * Renders a raffle that is not final. The status is read again, defaulting to active, to split
     * scheduled raffles, which show only their start date, from open ones, which show the user's
     * ticket count, the optional total and the deadline countdown.
     */
    private void displayActiveRaffleView() {
        String yourEntriesTxt = getResources().getString(R.string.your_entries);
        String totalEntriesTxt = getResources().getString(R.string.total_entries);
        String deadlineTxt = getResources().getString(R.string.entry_deadline);

        final String status = Utils.parseJSON(data, "status", "active");
        boolean isScheduled = status.toLowerCase().equals("scheduled");

        final View dividerView = rootView.findViewById(R.id.dividerView);

        if(isScheduled) {
            String sdate = Utils.parseJSON(data, "startDate", "");
            // Reformats the date from yyyy-MM-dd to MM/dd/yyyy before it is placed on the second
            // banner line.
            sdate = Utils.formatDateString(sdate, "yyyy-MM-dd", "MM/dd/yyyy");
            _displayStartDateView(sdate);

        } else {

            //display your entries
            TextView yourEntriesView = (TextView) rootView.findViewById(R.id.yourEntriesView);
            ThemeManager.makeFiguresLabel(yourEntriesView);
            // entry is never null here; an entry without numTickets shows 0.
            yourEntriesView.setText(yourEntriesTxt + Utils.parseJSON(entry, "numTickets", "0"));

            //display the total entries
            boolean showTotalEntries = Utils.parseJSONBoolean(data, "showTotalEntries", false);

            // The total is shown only when the server sets showTotalEntries; otherwise the view
            // keeps the visibility set in the layout.
            if (showTotalEntries) {
                TextView totalEntriesView = (TextView) rootView.findViewById(R.id.totalEntriesView);
                ThemeManager.makeBody(totalEntriesView);
                totalEntriesView.setText(totalEntriesTxt + Utils.parseJSON(data, "totalEntries", "0"));
                totalEntriesView.setVisibility(View.VISIBLE);
            }

            //display the countdown for entry deadline
            String deadline = Utils.parseJSON(data, "entryDeadline", "");
            // With no deadline, neither the countdown nor the deadline-ended banner appears.
            if (!deadline.isEmpty() ) {
                //make the deadline time as 24:00:00 of the same day
                Calendar edate = Utils.formatStringToDate(deadline);
                // Adding 24 hours makes the countdown run until one day after the parsed deadline
                // time.
                edate.add(Calendar.HOUR, 24);
                //get current date
                Calendar now = Calendar.getInstance();
                // diff is in milliseconds; zero or less means the deadline has passed.
                long diff = edate.getTime().getTime() - now.getTime().getTime(); //result is in millisecs

                if (diff > 0) {
                    // Splits diff into fields, e.g. 90061001 ms gives 1 day, 1 hour, 1 minute and
                    // 1 second; days are not wrapped, so more than 99 days show three digits.
                    long diffMillis = diff % 1000;
                    long diffSecs = (diff / 1000) % 60;
                    long diffMins = (diff / (1000 * 60)) % 60;
                    long diffHours = (diff / (1000 * 60 * 60)) % 24;
                    int diffDays = (int) (diff / (1000 * 60 * 60 * 24));

                    // format with leading 0s, e.g. convert 1 to 01
                    final String seconds, minutes, hours, days;
                    // Values under 10 get a leading zero, so 5 becomes 05 while 12 stays 12.
                    seconds = (diffSecs < 10) ? ("0" + diffSecs) : ("" + diffSecs);
                    minutes = (diffMins < 10) ? ("0" + diffMins) : ("" + diffMins);
                    hours = (diffHours < 10) ? ("0" + diffHours) : ("" + diffHours);
                    days = (diffDays < 10) ? ("0" + diffDays) : ("" + diffDays);

                    //display countdown bar
                    View v = rootView.findViewById(R.id.countdownBarView);
                    ThemeManager.styleBannerBlock(v);
                    v.setVisibility(View.VISIBLE);


                    //display the countdown name
                    TextView countdownName = (TextView) rootView.findViewById(R.id.countdownNameView);
                    ThemeManager.makeTitle(countdownName);
                    countdownName.setText(deadlineTxt);


                    //display seconds
                    final TextView sec = (TextView) rootView.findViewById(R.id.seconds_View);
                    ThemeManager.makeNumberEmphasis(sec);
                    sec.setText(seconds);
                    TextView secLabel = (TextView) rootView.findViewById(R.id.secondsLbl_View);
                    ThemeManager.makeCaption(secLabel);

                    //display minutes
                    final TextView min = (TextView) rootView.findViewById(R.id.min_View);
                    ThemeManager.makeNumberEmphasis(min);
                    min.setText(minutes);
                    TextView minLabel = (TextView) rootView.findViewById(R.id.minLbl_View);
                    ThemeManager.makeCaption(minLabel);

                    //display hours
                    final TextView hr = (TextView) rootView.findViewById(R.id.hours_View);
                    ThemeManager.makeNumberEmphasis(hr);
                    hr.setText(hours);
                    TextView hourLabel = (TextView) rootView.findViewById(R.id.hoursLbl_View);
                    ThemeManager.makeCaption(hourLabel);

                    //display days
                    final TextView day = (TextView) rootView.findViewById(R.id.days_View);
                    ThemeManager.makeNumberEmphasis(day);
                    day.setText(days);
                    TextView daysLabel = (TextView) rootView.findViewById(R.id.daysLbl_View);
                    ThemeManager.makeCaption(daysLabel);

                    //format the dividers
                    View d1 = rootView.findViewById(R.id.divider1);
                    ThemeManager.styleDivider(d1, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);

                    View d2 = rootView.findViewById(R.id.divider2);
                    ThemeManager.styleDivider(d2, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);

                    View d3 = rootView.findViewById(R.id.divider3);
                    ThemeManager.styleDivider(d3, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);

                    // Ticks every 1000 ms for diff milliseconds. Each tick hands the four number
                    // views to UIHelper.countDown, and the final callback swaps in the
                    // deadline-ended banner.
                    timer = new CountDownTimer(diff, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // An exception in one tick is printed, and the timer keeps running.
                            try {
                                UIHelper.countDown(sec, min, hr, day);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        public void onFinish() {
                            _displayDeadlineEndedView();
                        }
                    };

                    timer.start();

                } else {
                    // The deadline has passed, so the ended banner is shown without starting a
                    // timer.
                    _displayDeadlineEndedView();
                }
            }

        }

    }

    /**
     * Shows the two-line past-deadline message in the banner that is shared with the start date
     * view.
     */
    private void _displayDeadlineEndedView() {
        //display the 2 line message
        String line1 = getResources().getString(R.string.pastdeadline_line1);
        String line2 = getResources().getString(R.string.pastdeadline_line2);

        View v = rootView.findViewById(R.id.pastDeadlineView);
        ThemeManager.styleBannerBlock(v);
        v.setVisibility(View.VISIBLE);

        TextView ln1 = (TextView) rootView.findViewById(R.id.line1View);
        ThemeManager.makeTitle(ln1);
        ln1.setText(line1);

        TextView ln2 = (TextView) rootView.findViewById(R.id.line2View);
        ThemeManager.makeTitle(ln2);
        ln2.setText(line2);

    }

    /**
     * Uses the same banner and line views as _displayDeadlineEndedView, with the start date label
     * on the first line and the formatted date on the second.
     */
    private void _displayStartDateView(String sdate) {
        //display the 2 line message
        String line1 = getResources().getString(R.string.start_date);

        View v = rootView.findViewById(R.id.pastDeadlineView);
        ThemeManager.styleBannerBlock(v);
        v.setVisibility(View.VISIBLE);

        TextView ln1 = (TextView) rootView.findViewById(R.id.line1View);
        ThemeManager.makeTitle(ln1);
        ln1.setText(line1);

        TextView ln2 = (TextView) rootView.findViewById(R.id.line2View);
        ThemeManager.makeTitle(ln2);
        ln2.setText(sdate);

    }

}
