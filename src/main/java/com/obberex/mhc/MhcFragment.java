/*
 * Base fragment for the app's screens. It reads display flags from its arguments, refreshes a
 * stale user menu, applies the screen's theme, and serves as the APIResponseHandler that
 * background tasks and page elements report back to. setUnReportedPoints stores a reply's extra
 * data and adds its points to the user's running total. displayEarnedPoints animates that total
 * and then runs processExtraData, which shows a modal page element and performs client actions.
 * The error setters fill errorCode and errorMessage, which showError displays. Saving a PDF takes
 * two steps: createAndSaveDocument asks for a destination, and onActivityResult starts the
 * download there.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.APIResponseHandler;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.DownloadFileTask;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.FetchUserMenuTask;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.PageLayoutElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the handler to the page elements and tasks it starts, so their navigation,
 * point, modal and error callbacks come back to this fragment or its subclass.
 */
public class MhcFragment extends Fragment implements APIResponseHandler {

    /**
     * Request code sent with the create-document intent. onActivityResult starts a download only
     * when a result comes back with this code.
     */
    protected static final int CREATE_FILE = 111;

    private static final String TAG = "MhcFragment";

    protected boolean mTwoPane = false;
    protected String title = "";
    protected String screenName = "";
    protected String inAppLink = "";
    protected boolean isLandingPage = false;

    protected Context context;

    private boolean backButtonDisabled = false;
    protected String infoURL = "";

    /**
     * Static, so one value is shared by every instance of this fragment and its subclasses.
     */
    protected static int quizIdToStart = 0;

    /**
     * Holds the most recently started task (link or download). onPause calls dismiss on whatever
     * task is held here.
     */
    protected MHCAsyncTask task = null;

    /**
     * Written by the error setters and read by showError. Each setter overwrites both the code and
     * the message.
     */
    protected String errorCode = "";
    protected String errorMessage = "";
    protected String debugMessage = "";

    /**
     * Kept between createAndSaveDocument and onActivityResult, because the result intent carries
     * only the chosen destination URI, not the source URL.
     */
    protected String downloadFileURL;

    protected ImageView bgImageView;

    protected boolean fullscreen = false;

    protected Menu actionBarMenu;
    protected MenuItem pointsMenuItem;
    /**
     * Extra data from the latest server reply. processExtraData sets it back to null after a pass
     * that raised no exception.
     */
    protected JSONObject extraData;
    Animation animZoomInOut;

    protected String pageId = "";

    protected String[] pageIds;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null because it is used without a check. Each key is
        // optional, and a missing key keeps the field's default.
        if (getArguments().containsKey("two_pane")) {
            // Load 2 pane
            mTwoPane = getArguments().getBoolean("two_pane");
        }

        if (getArguments().containsKey("back_disabled")) {
            backButtonDisabled = getArguments().getBoolean("back_disabled");
        }


        if (getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }

        if (getArguments().containsKey("isLandingPage")) {
            isLandingPage = getArguments().getBoolean("isLandingPage");
        }

        if (getArguments().containsKey("detail_type")) {
            getArguments().getString("detail_type");
        }

        // Needed for onCreateOptionsMenu to be called. That method captures the menu items that
        // loadTheme and displayEarnedPoints later use.
        setHasOptionsMenu(true);

        MhcUser user = MhcUser.getInstance();

        // A stale cached menu is refetched in the background, with no progress indicator shown.
        if (user.isUserMenuStale()) {
            FetchUserMenuTask fetchUserMenuTask = new FetchUserMenuTask(this.getActivity(), false, "");
            fetchUserMenuTask.showProgress(false);
            fetchUserMenuTask.execute((Void) null);
        }

        // Loaded once here and replayed on the points label each time displayEarnedPoints has a
        // non-zero total.
        animZoomInOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_out);

    }

    /**
     * Loads the theme for the screen, then styles whatever views exist by walking up from the
     * fragment's view: the parent holds the background image and the grandparent holds the
     * navigation list. Each missing level ends the styling early, so calling this before the view
     * is attached only loads the theme.
     */
    protected void loadTheme(String screen) {
        ThemeManager.loadTheme(screen);

        if (getView() == null) return;

        ViewGroup parent = (ViewGroup) getView().getParent();

        if (parent == null) return;

        bgImageView = parent.findViewById(R.id.background_view);

        // The background image arrives asynchronously through delegate, which later shows or hides
        // bgImageView.
        ThemeManager.styleAppBackground(this.getActivity(), delegate, parent);

        ActionBar actionBar = this.getActivity().getActionBar();
        ThemeManager.styleActionBar(actionBar, title);

        ViewGroup fragmentViewParent = (ViewGroup) parent.getParent();

        if (fragmentViewParent == null) return;

        // Single-pane layouts style the slider menu list. Two-pane layouts style the menu item
        // list fragment and refresh its rows.
        if (!mTwoPane) {
            ListView navList = (ListView) fragmentViewParent.findViewById(R.id.list_slidermenu);
            if (navList != null) {
                ThemeManager.styleNavMenu(getActivity(), navDelegate, navList);
                navList.invalidate();
            }
        } else {
            View menuitemListView = fragmentViewParent.findViewById(R.id.menuitem_list);

            ThemeManager.styleNavMenu(getActivity(), navDelegate, menuitemListView);

            // If that fragment is absent or has a different type, the exception is caught and only
            // the row refresh is skipped.
            try {
                MenuItemListFragment menuItemListFragment =
                        (MenuItemListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menuitem_list);
                ListView navList = menuItemListFragment.getListView();
                navList.invalidateViews();
            } catch (Exception e) {
                // do nothing
            }
        }

        // actionBarMenu is set only after onCreateOptionsMenu has run. Before that, the menu items
        // are not styled here.
        if (actionBarMenu != null) {
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_edit), getResources().getString(R.string.action_bar_edit));
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_cancel), getResources().getString(R.string.action_bar_cancel));
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_delete), getResources().getString(R.string.action_bar_delete));
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_submit), getResources().getString(R.string.action_bar_submit));
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_search), getResources().getString(R.string.action_bar_search));
            ThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_costs), getResources().getString(R.string.action_bar_costs));
            ThemeManager.styleInfoIcon(actionBarMenu.findItem(R.id.action_infoContent));
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // context is the host activity and stays null until attach. The clipboard, rating, review
        // and error methods need an attached fragment.
        context = (Context) getActivity();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();

        // Without a loaded menu the screen cannot be built, so the app is relaunched with the
        // current intent's extras and the rest of onResume is skipped.
        if (MhcUser.getInstance().getMenuItemList() == null ||
                MhcUser.getInstance().getMenuItemList().size() == 0) {
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            UIHelper.launchMHCApp(getActivity().getApplicationContext(), bundle);
            return;
        }

        ActionBar actionBar = getActivity().getActionBar();

        if (backButtonDisabled) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        actionBar.show();

        // This local copy shadows the field. For example, an empty screenName with the title
        // "Home" tracks the page as "Home".
        String screenName = this.screenName;

        if ((screenName == null) || (screenName.isEmpty())) {
            screenName = title;
        }

        UIHelper.trackPage(getActivity(), screenName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        actionBarMenu = menu;
        // Both items must exist in the inflated menu, and the info item's action view must be a
        // TextView. The click reads infoURL at click time, so later changes to it take effect.
        pointsMenuItem = menu.findItem(R.id.points_label);
        MenuItem infoMenuItem = menu.findItem(R.id.action_infoContent);
        TextView infoContentTextView = (TextView) infoMenuItem.getActionView();
        infoContentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showInfoContentDialog(context, infoURL);
            }
        });
    }

    @Override
    public void navigateLink(String link) {
        UIHelper.navigateLink(this.getActivity(), link, mTwoPane, false, null);
    }

    @Override
    public void setUnReportedPoints(JSONObject extraData) {
        // Adds the reply's unreportedPointChange to the stored total; for example, a stored 5 and
        // a change of 10 give 15. A missing key or a JSON error leaves the total unchanged. The
        // data is kept for processExtraData either way.
        this.extraData = extraData;
        try {
            if (extraData.has("unreportedPointChange"))
                MhcUser.getInstance().setUnreportedPointChange(MhcUser.getInstance().getUnreportedPointChange() + extraData.getInt("unreportedPointChange"));
        } catch (JSONException e) {
        }
    }

    @Override
    public void displayModalPageLayoutElement(JSONObject extraData) {
        if (extraData == null)
            return;

        // The element is shown only when loadData accepts the data. A JSON error shows nothing.
        try {
            PageLayoutElement pageLayoutElement = PageLayoutElement.create(getActivity(), extraData, null);
            pageLayoutElement.setApiResponseHandler(this);
            if (pageLayoutElement.loadData(extraData))
                pageLayoutElement.getPageElementView(getActivity(), 0);
        } catch (JSONException e) {
        }
    }

    @Override
    public void displayEarnedPoints() {
        // A zero total means nothing to show. Otherwise the label is hidden, styled, set to text
        // such as "+15" and animated, and the total is reset to 0 so it appears once.
        // pointsMenuItem must already be set by onCreateOptionsMenu.
        int pointChange = MhcUser.getInstance().getUnreportedPointChange();
        if (pointChange != 0) {
            TextView textView = (TextView) pointsMenuItem.getActionView();
            textView.setVisibility(View.INVISIBLE);
            ThemeManager.styleAnimatedPointsItem(textView);
            textView.setText("+" + pointChange);
            textView.startAnimation(animZoomInOut);
            MhcUser.getInstance().setUnreportedPointChange(0);
        }

        // Runs even when there were no points, so pending modal elements and client actions are
        // still handled.
        processExtraData();
    }

    public void processExtraData() {
        if (this.extraData != null) {
            try {
                if (this.extraData.has("modalDialogLayoutElement")) {
                    JSONObject pageLayoutelementData = this.extraData.getJSONObject("modalDialogLayoutElement");
                    PageLayoutElement pageLayoutElement = PageLayoutElement.create(getActivity(), pageLayoutelementData, null);
                    pageLayoutElement.setApiResponseHandler(this);
                    if (pageLayoutElement.loadData(pageLayoutelementData)) {
                        pageLayoutElement.getPageElementView(getActivity(), 0);
                    }
                }

                // The modal element is handled before the client actions. If it throws, the
                // actions in the same data are skipped for this pass.
                if (this.extraData.has("clientActions")) {
                    this.handleClientActions(this.extraData.getJSONArray("clientActions"));
                }


                // If an exception is thrown before this line, extraData stays set, so a later call
                // processes it again.
                this.extraData = null; //Clear out so its processed only once..
            } catch (Exception e) {
                Log.e(TAG, "Failed to process extra data:" + e.getMessage());
            }

        }

    }

    @Override
    public void handleClientActions(JSONArray clientActions) {
        if (clientActions == null)
            return;
        // Actions run in array order. Unknown names are ignored, and a malformed entry is logged
        // without stopping the entries after it.
        for (int i = 0; i < clientActions.length(); i++) {
            try {
                JSONObject clientAction = clientActions.getJSONObject(i);
                if (clientAction.has("name")) {
                    String actionName = clientAction.getString("name");
                    if (actionName.equals("enterRatings")) {
                        navigateToRatings();
                    } else if (actionName.equals("enterRatingsInApp")) {
                        // The in-app review runs only on API 21 and up; on older versions this
                        // action does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            reviewApp();
                        }
                    } else if (actionName.equals("copyToClipboard")) {
                        if (clientAction.has("parameters")) {
                            JSONObject parameters = clientAction.getJSONObject("parameters");
                            if (parameters.has("copyText")) {
                                final String copyText = parameters.getString("copyText");
                                // The copy is posted to the activity's UI thread, so getActivity()
                                // must be non-null when the action runs.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        copyToClipboard(copyText);
                                    }
                                });


                            }
                        }

                    } else if (actionName.equals("linkExternalApp")) {
                        if (clientAction.has("parameters")) {
                            JSONObject parameters = clientAction.getJSONObject("parameters");
                            // Missing parameters become empty strings. The new link task replaces
                            // the tracked task and reports back to this fragment.
                            String appId = Utils.parseJSON(parameters, "appID", "");
                            String successInAppLink = Utils.parseJSON(parameters, "successInAppLink", "");
                            String failureInAppLink = Utils.parseJSON(parameters, "failureInAppLink", "");
                            task = new LinkAccountTask(context, this, appId, successInAppLink, failureInAppLink);
                            task.execute((Void) null);
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while executing action: " + clientActions.toString() + "error >>> " + e.toString());
            }
        }
    }

    public void copyToClipboard(String copyValue) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Stored as HTML, with the raw string as the plain-text fallback, and labelled with the
        // app name.
        ClipData clipData = ClipData.newHtmlText(getResources().getString(R.string.app_name), Html.fromHtml(copyValue), copyValue);
        clipboardManager.setPrimaryClip(clipData);
    }

    public void navigateToRatings() {
        final String app_package = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + app_package);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Opens this package's page in the store app. If no activity handles the market scheme,
        // the web store page is opened instead.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + app_package)));
        }
    }

    /**
     * In-app review in two stages: request a ReviewInfo, then launch the flow with it. A failure
     * at either stage increments the stored ar_fail counter, and a flow that completes
     * successfully increments ar_succ. When the request fails, its complete listener does nothing
     * and the failure listener does the counting.
     */
    private void reviewApp() {

        final ReviewManager manager = ReviewManagerFactory.create(context);
        // Captured now because the listeners run later.
        final Activity activity = getActivity();

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "In-app rating flow failed ... " + e.getMessage());
                            Utils.incrementStoredValue(context, "ar_fail");
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) return;
                            Log.e(TAG, "In-app rating review completed, Thank You!");
                            Utils.incrementStoredValue(context, "ar_succ");
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "In-App Rating Request Failed ... " + e.getMessage());
                Utils.incrementStoredValue(context, "ar_fail");
            }
        });
    }

    /**
     * Asks the user where to save a PDF named fileName. Nothing is downloaded until
     * onActivityResult receives a chosen location.
     */
    protected void createAndSaveDocument(String downloadURL, String fileName) {

        this.downloadFileURL = downloadURL;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled picks and other request codes are ignored, and so is a null result intent.
        if (requestCode == CREATE_FILE
                && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri;
            if (resultData != null) {
                uri = resultData.getData();
                // Perform operations on the document using its URI.
                task = new DownloadFileTask(context, this.downloadFileURL, null, -1, DownloadFileTask.Type.PDF, null, uri);
                task.execute((Void) null);
            }
        }
    }

    public void onBackPressed() {
        // skip when the activity is gone or finishing
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (mTwoPane) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the tracked task when the fragment leaves the foreground.
        if (task != null) {
            this.task.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Keep only the cached server side themes of the last selected menu's pages
        MhcUser user = MhcUser.getInstance();

        // With no recorded menu pages, the theme cache is left untouched.
        if (user.menuPages == null) {
            return;
        }

        // The defaults are added to the set stored in menuPages itself, not to a copy. For
        // example, if the menu lists pages a and b and the cache holds a, c and APP_PAGEID, then
        // only a and APP_PAGEID remain.
        MhcUser.Menu lastSelected = user.getLastSelected();
        HashSet<String> themes = user.menuPages.get(lastSelected);

        // A menu with no recorded pages keeps only the four default page themes.
        if (themes == null) {
            themes = new HashSet<>();
        }

        // Always keep these default page themes
        themes.add(Constants.APP_PAGEID);
        themes.add(Constants.NOTIFICATIONS_DETAIL);
        themes.add(Constants.NOTIFICATIONS_LIST_AND_DETAIL);
        themes.add(Constants.NOTIFICATIONS_EDIT);

        Map<String, JSONObject> serverSideThemes = user.getServerSideThemes();

        // Remove through the iterator so the map can be modified while iterating
        Iterator<Map.Entry<String, JSONObject>> iter = serverSideThemes.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, JSONObject> entry = iter.next();
            String key = entry.getKey();

            if (!themes.contains(key)) {
                iter.remove();
            }
        }
    }


    @Override
    public void setError(JSONObject error) {
        // Both values default to empty strings when the error object lacks them.
        errorMessage = Utils.getErrorMessage(error, "");
        errorCode = Utils.parseJSON(error, "errorCode", "");
    }

    @Override
    public void setAPIException() {
        // These setters use fixed codes with localized messages, so context must be attached.
        errorCode = "apiError";
        errorMessage = context.getResources().getString(R.string.server_err);
    }

    public void setJSONException() {
        errorCode = "jsonError";
        errorMessage = context.getResources().getString(R.string.page_loading_err);
    }

    public void setFileDownloadException() {
        errorCode = "downloadError";
        errorMessage = context.getResources().getString(R.string.doc_download_err);
    }

    @Override
    public void showError() {
        UIHelper.showError(context, errorCode, errorMessage);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Writes into the custom action bar view's titleView when a custom view exists, or into the
     * standard title otherwise. With no action bar, only the field changes.
     */
    public void setTitle(String title) {
        this.title = title;

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }

        // A custom view without a titleView leaves the displayed title unchanged.
        View customView = actionBar.getCustomView();

        if (customView != null) {
            TextView textView = (TextView) customView.findViewById(R.id.titleView);
            if (textView != null) {
                textView.setText(title);
            }
        } else {
            actionBar.setTitle(title);
        }
    }

    public String getInAppLink() {
        return inAppLink;
    }

    public void setInAppLink(String inAppLink) {
        this.inAppLink = inAppLink;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Callback for the background image fetch. It looks the background view up again from the
     * fragment's parent, hides it when the fetch did not finish, and otherwise shows the bitmap. A
     * detached fragment ignores the result.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {

        @Override
        public void processFinish(boolean serverSideImageFetchFinished, String imageURL, Bitmap bitmap) {
            ViewGroup rootView = (ViewGroup) getView();
            if (rootView == null) {
                return;
            }

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent == null) {
                return;
            }

            bgImageView = (ImageView) parent.findViewById(R.id.background_view);

            if (!serverSideImageFetchFinished) {
                if (bgImageView != null) {
                    bgImageView.setVisibility(View.GONE);
                }
                return;
            }

            BitmapDrawable bgImage = new BitmapDrawable(getResources(), bitmap);

            if (bgImageView != null) {
                bgImageView.setImageDrawable(bgImage);
                bgImageView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Callback for the navigation menu image. On success it sets the bitmap as the background of
     * the slider list (single pane) or the menu item list (two pane), found in the grandparent
     * view. A failure or a missing view leaves the background as it was.
     */
    FetchServerSideImage.AsyncResponse navDelegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String url, Bitmap bitmap) {
            if (!success) {
                return;
            }

            View rootView = getView();
            if (rootView == null) {
                return;
            }

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent == null) {
                return;
            }
            ViewGroup grandparent = (ViewGroup) parent.getParent();
            if (grandparent == null) {
                return;
            }

            BitmapDrawable navImage = new BitmapDrawable(getResources(), bitmap);

            if (!mTwoPane) {
                ListView navView = (ListView) grandparent.findViewById(R.id.list_slidermenu);
                if (navView == null) {
                    return;
                }
                // setBackground exists from API 16. Older versions use setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    navView.setBackground(navImage);
                } else {
                    navView.setBackgroundDrawable(navImage);
                }
            } else {
                View menuView = grandparent.findViewById(R.id.menuitem_list);
                if (menuView == null) {
                    return;
                }

                menuView.setBackground(navImage);
            }
        }
    };
}
