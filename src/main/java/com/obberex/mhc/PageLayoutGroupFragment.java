/*
 * Shows a server-defined group of page layouts as swipeable pages, with a row of dots marking the
 * current page. When the activity is created, a background task requests the group definition,
 * passing the group id and the optional page parameters taken from the fragment arguments. On
 * success it builds one child fragment per page entry, hands them to a pager adapter and adds a
 * page-change listener. Each page selection reloads that page's theme, repaints the dots, updates
 * the title and, for pages flagged fetch-before-display, asks the page to pull its data. The task
 * fills the page list, page count and fragment list, and the adapter and listener read them.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.FontManager;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains a group of page layouts.
 * The pages are shown in a ViewPager with a row of nav dots; each page fragment is
 * instantiated up front and fetches its data when selected if it requires it.
 **/
public class PageLayoutGroupFragment extends MhcFragment {
    /**
     * Filled from the "user_item_id" argument in onCreateView; sent as pageLayoutGroupID to the
     * backend and used to load the group theme.
     */
    String pageLayoutGroupId = "";
    /**
     * Forwarded both to the group request and to every page fragment, but only when non-empty.
     */
    String pageParameters = "";
    private static final String TAG = "PageLayoutGroupFrag";
    /**
     * Holds one prebuilt fragment per entry of layoutPages, in the same order, so a pager position
     * doubles as an index into both.
     */
    ArrayList<Fragment> pageFragments = new ArrayList<Fragment>();
    /**
     * Stays 0 until a fetch returns layoutPages; it drives the adapter count and the dot loop, so
     * nothing is shown before then.
     */
    private int numPages = 0;
    /**
     * Null until the backend response contains layoutPages; getPageFragment indexes into it.
     */
    JSONArray layoutPages;
    /**
     * Replaced by the server value when present; it sets the pager's first page and the first dot
     * highlight.
     */
    int initialPageIndex = 0;
    String displayType = "swipe";
    private ViewPager mPager; // The pager widget, which handles animation and allows swiping horizontally
    private PagerAdapter
            pagerAdapter;       // The pager adapter, which provides the pages to the mPager widget.
    private View rootView;

    // set the appearance of the nav icons used in the row of nav dots
    int DOT_SIZE = 3;
    int DOT_PADDING = 5;
    int DOT_VERT_PADDING = 10;
    /**
     * Defaults used when the current theme has no dots block; alphas are on a 0 to 255 scale.
     */
    int selectedDotColor = Color.DKGRAY;
    int deselectedDotColor = Color.GRAY;
    int selectedDotAlpha = 255;
    int deselectedDotAlpha = 255;

    /**
     * Both strings hold the same single character built from one code point, so the selected dot
     * differs only by colour and alpha.
     */
    String SELECTED_DOT_STR = new String(Character.toChars(Integer.parseInt("f111", 16)));
    String DESELECTED_DOT_STR = new String(Character.toChars(Integer.parseInt("f111", 16)));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.page_layout_group, container, false);

        // Both values are optional; when a key is absent the field keeps its empty-string default.
        if (getArguments().containsKey("user_item_id")) {
            pageLayoutGroupId = getArguments().getString("user_item_id");
        }
        if (getArguments().containsKey("pageParameters")) {
            pageParameters = getArguments().getString("pageParameters");
        }
        String parentLabel = "pagelayoutgroup";
        String itemLabel = "group-" + pageLayoutGroupId;
        // Marks this group's entry in the navigation menu using the label form
        // "pagelayoutgroup/group-<id>".
        UIHelper.selectLinkInNavMenu(parentLabel + "/" + itemLabel);
        this.setRetainInstance(true);

        return rootView;
    }

    /**
     * Creates any missing dots and resets every dot to the deselected look; highlightDotAt then
     * repaints one of them.
     */
    private void setPagerDots() {
        LinearLayout dotsHolder = (LinearLayout) rootView.findViewById(R.id.dots);
        Typeface font = FontManager.getTypeface(context, 11);
        int DOT_SIZEPx = (int) UIHelper.convertDpToPixel(DOT_SIZE, context);
        int DOT_PADDINGPx = (int) UIHelper.convertDpToPixel(DOT_PADDING, context);
        int DOT_VERT_PADDINGPx = (int) UIHelper.convertDpToPixel(DOT_VERT_PADDING, context);
        // Theme colours are re-read on every call, so a page-specific theme loaded just before
        // changes the dot colours.
        HashMap<String, Integer> elements = MhcUser.getInstance().theme.getElement(Theme.DOTS_BLOCK);
        if (elements != null) {
            deselectedDotColor = elements.get(Theme.DESELECTED_DOT_COLOR);
            // The theme stores opacity as a percentage; integer maths turns 50 into 50 * 255 / 100
            // = 127.
            deselectedDotAlpha = elements.get(Theme.DESELECTED_DOT_OPACITY) * 255 / 100;
            selectedDotColor = elements.get(Theme.SELECTED_DOT_COLOR);
            selectedDotAlpha = elements.get(Theme.SELECTED_DOT_OPACITY) * 255 / 100;
        }
        for (int i = 0; i < numPages; i++) {
            // Dots are found by their "dot_<index>" tag and reused, so calling this on every page
            // change does not add duplicates.
            TextView tv = (TextView) rootView.findViewWithTag("dot_" + i);
            if (tv == null) {
                tv = new TextView(context);
                tv.setPadding(DOT_PADDINGPx, DOT_VERT_PADDINGPx, DOT_PADDINGPx, DOT_VERT_PADDINGPx);
                tv.setTag("dot_" + i);
                tv.setTypeface(font);
                tv.setTextSize(DOT_SIZEPx);
                dotsHolder.addView(tv);
            }
            tv.setTextColor(ThemeManager.getAlphaColor(deselectedDotColor, deselectedDotAlpha));
            tv.setText(DESELECTED_DOT_STR);
        }

    }

    /**
     * Expects setPagerDots to have created the dot for this position first.
     */
    private void highlightDotAt(int position) {
        TextView tv = (TextView) rootView.findViewWithTag("dot_" + position);
        tv.setText(SELECTED_DOT_STR);
        tv.setTextColor(ThemeManager.getAlphaColor(selectedDotColor, selectedDotAlpha));
    }

    /**
     * Instantiates the page layout with the specified index.
     *
     * @param index - the index.
     * @return a fragment that renders the page layout.
     **/
    private Fragment getPageFragment(int index) {
        // Each value keeps its default if its key is missing or parsing stops early.
        String layoutElements = "";
        String themeElements = "";
        String pageLayoutId = "";
        String pageTitle = "";
        boolean fetchBeforeDisplay = false;
        try {
            JSONObject pageDefinition = layoutPages.getJSONObject(index);
            if (pageDefinition.has("layoutElements")) {
                layoutElements = pageDefinition.getString("layoutElements");
            }
            if (pageDefinition.has("themeElements")) {
                themeElements = pageDefinition.getString("themeElements");
            }
            // pageID, pageTitle and fetchBeforeDisplay are read without a has() check, so a
            // missing key throws and leaves that value and every later one at its default.
            pageLayoutId = pageDefinition.getString("pageID");
            pageTitle = pageDefinition.getString("pageTitle");
            fetchBeforeDisplay = pageDefinition.getBoolean("fetchBeforeDisplay");
            // don't pass layoutElements if we're going to fetch them
            if (fetchBeforeDisplay) {
                layoutElements = "";
            }
        } catch (Exception e) {
        }
        // The fragment is still built and returned even when parsing failed.
        Bundle arguments = new Bundle();
        arguments.putString("user_item_id", pageLayoutId);
        if (pageParameters != null && !pageParameters.isEmpty()) {
            arguments.putString("pageParameters", pageParameters);
        }
        arguments.putString("detail_type", "PageLayout");
        arguments.putString("title", pageTitle);
        arguments.putString("layout_elements", layoutElements);
        arguments.putString("theme_elements", themeElements);
        // mTwoPane is inherited and is also what loadReducedTheme uses to choose which menu view
        // to style.
        arguments.putBoolean("two_pane", mTwoPane);
        arguments.putBoolean("fetch_before_display", fetchBeforeDisplay);
        arguments.putBoolean("is_in_group", true);
        return FragmentFactory.createFragment(arguments);
    }

    /**
     * Starts fetching the page layout group definition.
     **/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The task is kept in the inherited task field and restarts the group fetch each time the
        // activity is created.
        super.onActivityCreated(savedInstanceState);

        // Execute the task
        task = new FetchPageLayoutGroupTask(context);
        task.execute((Void) null);
    }

    //---------------------------------------------------
    // Menu handling
    //---------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info-content action while this group is shown.
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
    }


    /**
     * Represents an asynchronous request for the page layout group definition
     */
    private class FetchPageLayoutGroupTask extends MHCAsyncTask {

        public FetchPageLayoutGroupTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Get pagelayoutgroup info from the backend
            try {
                // Request arguments are the group id, the user's form factor and, only if
                // non-empty, the page parameters.
                String uri = Utils.getUrlForApi("getPageLayoutGroup/");
                List<NameValuePair> args = new ArrayList<NameValuePair>();
                args.add(new NameValuePair("pageLayoutGroupID", pageLayoutGroupId));
                args.add(new NameValuePair("formFactor", MhcUser.getInstance().getFormFactor()));
                if (pageParameters != null && !pageParameters.isEmpty()) {
                    args.add(new NameValuePair("pageParameters", pageParameters));
                }
                JSONObject result = Utils.getAPIResult(uri, args);
                String status = result.getString("status");
                // Any status other than "success" records the server error and makes onPostExecute
                // show it.
                if (!status.equals("success")) {
                    setError(result);
                    return false;
                }
                // Unreported points from extraData are stored here and shown later by
                // displayEarnedPoints on the UI thread.
                if (result.has("extraData")) {
                    JSONObject extraObj = result.getJSONObject("extraData");
                    setUnReportedPoints(extraObj);
                }
                JSONObject data = result.getJSONObject("data");
                // Each data key is optional; when one is absent the field keeps its earlier value.
                if (data.has("layoutPages")) {
                    layoutPages = data.getJSONArray("layoutPages");
                }
                if (data.has("initialPageIndex")) {
                    initialPageIndex = data.getInt("initialPageIndex");
                }
                if (data.has("displayType")) {
                    displayType = data.getString("displayType");
                }
            } catch (Exception e) { // NullPointer, JSON, ...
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
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                // Loads the theme of the whole group; each selected page later loads its own
                // reduced theme over it.
                loadTheme(pageLayoutGroupId);
                displayEarnedPoints();
                // layoutPages is optional in the returned data; without it no pages are shown.
                if (layoutPages != null) {
                    numPages = layoutPages.length();
                    // Cleared first so a repeated fetch replaces the fragments instead of
                    // appending to them.
                    pageFragments.clear();
                    for (int i = 0; i < numPages; i++) {
                        pageFragments.add(getPageFragment(i));
                    }
                    // Instantiate a ViewPager and a PagerAdapter.
                    mPager = (ViewPager) rootView.findViewById(R.id.pager);
                    pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                    mPager.setAdapter(pagerAdapter);
                    // Keeps every page alive off screen so the prebuilt fragments stay attached;
                    // with 4 pages the limit is 3, which covers all others from any position.
                    mPager.setOffscreenPageLimit(numPages - 1);
                    // Jumps without animation, and before the listener is added, so no selection
                    // callback fires here.
                    mPager.setCurrentItem(initialPageIndex, false);
                    final ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            // The cast relies on FragmentFactory returning a PageLayoutFragment
                            // for the "PageLayout" detail type.
                            PageLayoutFragment pageLayoutFragment = (PageLayoutFragment) pageFragments.get(position);
                            // load theme colors specific to this layout
                            loadReducedTheme(pageLayoutFragment.pageLayoutId);
                            // The dots are reset and then the selected one repainted, which is why
                            // setPagerDots must run before highlightDotAt.
                            setPagerDots();
                            highlightDotAt(position);
                            setTitle(pageLayoutFragment.getTitle());
                            // Pages created with fetchBeforeDisplay got empty layout elements, so
                            // they load their content only when selected.
                            if (pageLayoutFragment.isFetchBeforeDisplay()) {
                                pageLayoutFragment.refreshDataFromServer();
                            }
                        }
                    };
                    mPager.addOnPageChangeListener(listener);
                    // Creates the dots now so they exist when the posted first selection
                    // highlights one.
                    setPagerDots();
                    // onPageSelected is not called on initial load, so manually call it.
                    mPager.post(new Runnable() {
                        public void run() {
                            listener.onPageSelected(initialPageIndex);
                        }
                    });
                }
            }
        }
    }

    //---------------------------------------------------------------------
    // The PagerAdapter that will provide
    // fragments representing each object in a collection. We use a
    // FragmentStatePagerAdapter derivative, which will destroy and re-create fragments as needed,
    // saving and restoring their state in the process.
    //---------------------------------------------------------------------
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the prebuilt instance for the position rather than creating a new fragment.
         */
        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            // Reads the shared count, so the adapter shows nothing until the fetch has set it.
            return numPages;
        }

    }


    /**
     * Loads the theme of the given page layout and restyles the app background,
     * action bar and nav menu around this fragment.
     *
     * @param pageLayoutId the id of the page layout whose theme is loaded
     **/
    void loadReducedTheme(String pageLayoutId) {
        // The theme is loaded even when the view is gone; only the restyling below needs the view
        // hierarchy.
        ThemeManager.loadTheme(pageLayoutId);
        if (getView() == null) {
            return;
        }
        // The fragment view's parent holds the background image view, and its parent in turn holds
        // the navigation menu.
        ViewGroup rootViewReduced = (ViewGroup) getView().getParent();
        if (rootViewReduced == null) {
            return;
        }
        // bgImageView and delegate are inherited and used by styleAppBackground to draw the page's
        // background.
        bgImageView = (ImageView) rootViewReduced.findViewById(R.id.background_view);
        ThemeManager.styleAppBackground(getActivity(), delegate, rootViewReduced);
        // allow global background image to come through
        mPager.setBackgroundColor(Color.TRANSPARENT);
        //
        // style action bar
        ThemeManager.styleActionBar(getActivity().getActionBar(), title);
        //
        // style nav menu
        ViewGroup rootView = (ViewGroup) rootViewReduced.getParent();
        if (rootView == null) {
            return;
        }
        // In single-pane mode the menu is the sliding ListView; in two-pane mode it is the menu
        // list fragment, whose list views are redrawn after styling.
        if (!mTwoPane) {
            ListView menuListViewReduced = (ListView) rootView.findViewById(R.id.list_slidermenu);
            if (menuListViewReduced != null) {
                ThemeManager.styleNavMenu(getActivity(), navDelegate, menuListViewReduced);
                menuListViewReduced.invalidate();
            }
        } else {
            View menuListViewReduced = rootView.findViewById(R.id.menuitem_list);
            ThemeManager.styleNavMenu(getActivity(), navDelegate, menuListViewReduced);
            try {
                MenuItemListFragment menuFragment = (MenuItemListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menuitem_list);
                menuFragment.getListView().invalidateViews();
            } catch (Exception e) {
            }
        }
    }

}
