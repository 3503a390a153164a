/*
 * Hosts the main menu list and routes each selection to an in-app link, the help center, a logout
 * confirmation or a detail screen. It uses the shared MhcUser singleton for the menu items, the
 * landing page and the last selection. With a detail container in the layout it runs two-pane;
 * otherwise it locks to portrait. onCreate acts on one-shot launch extras and removes them from
 * the Intent. While resumed, a Handler timer refreshes global data every 30 seconds. If the menu
 * list is empty, onCreate and onResume hand off to UIHelper.launchMHCApp instead.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;

public class MenuItemListActivity extends FragmentActivity implements MenuItemListFragment.Callbacks {

    static final String TAG = "MenuItemListActivity";

    /**
     * Shared key names. Below, FROM_LOGIN, NAV_LINK, PAGE_PARAMETERS and FROM_NOTIFICATION are
     * read from the launch extras, and ARG_ITEM_TYPE, ARG_ITEM_ID and TWO_PANE_DISPLAY go into the
     * detail-screen arguments.
     */
    public final static String EMAIL_KEY = "email_key";
    public final static String USERID = "user_id";
    public final static String SERVERNAME_KEY = "server_name_key";
    public final static String GPS_KEY = "install_gps";
    public final static String PASSWORD_POLICY = "password_policy";
    public final static String LOGIN_SERVER = "login_server";
    public final static String LOGIN_INSTR = "login_instr";
    public final static String SESSION_TIMEOUT = "session_timeout";
    public final static String USE_BIOAUTH = "use_bioauth";
    public final static String ALLOW_BIO_AUTH = "allow_bio_auth";
    public final static String PLANID = "plan_id";
    public final static String LAYOUT_ELEMENTS = "layout_elements";
    public final static String THEME_ELEMENTS = "theme_elements";
    public final static String JSONDATA = "json_data";
    public final static String UNREAD_COUNT = "unread_count";
    public final static String ARG_ITEM_TYPE = "detail_type";
    public final static String ARG_ITEM_ID = "detail_id";
    public final static String USER_ITEM_ID = "user_item_id";
    public final static String ACTION = "action";
    public final static String TITLE = "title";
    public final static String TAB_NUM = "tab_number";
    public final static String SELECTED_MENU = "selected_menu";
    public final static String PARAM1 = "param1";
    public final static String PARAM2 = "param2";
    public final static String PARAM3 = "param3";
    public final static String ALLOW_AUTO_LOGIN = "allow_auto_login";
    public final static String BACK_DISABLED = "back_disabled";
    public final static String PREPOP_USERNAME = "prepop_username";
    public final static String NAV_LINK = "nav_link";
    public final static String MODULE_NAME = "module_name";
    public final static String NOTIFICATION = "mesg";
    public final static String TWO_PANE_DISPLAY = "two_pane";
    public final static String FROM_LOGIN = "from_login";
    public final static String FROM_NOTIFICATION = "from_notification";
    public final static String IS_LANDING_PAGE = "isLandingPage";
    public final static String FETCH_BEFORE_DISPLAY = "fetch_before_display";
    public final static String VIDEO_URL = "videoURL";
    public final static String IS_IN_GROUP = "is_in_group";

    public final static String PAGE_PARAMETERS =  "pageParameters";

    String regid;
    String nLink;

    /**
     * Application context, set in onCreate after the menu check or else in onResume;
     * onItemSelected reads string resources through it.
     */
    Context context;

    /**
     * Set in onCreate from the layout, stored on MhcUser, and passed to every navigation call.
     */
    private boolean mTwoPane = false;

    String SENDER_ID =  "YOUR_SENDER_ID";  // Project number

    String navigationLink;

    /**
     * Created when the activity is constructed on the UI thread, so the runnable below runs on
     * that thread.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Starts a fetch, then reposts itself with a 30000 ms (30 s) delay; onResume starts
            // the chain and onPause removes it.
            getGlobalData();
            timerHandler.postDelayed(this, 30000L);
        }
    };

    private void getGlobalData() {
        // A new task is made on each tick, since an AsyncTask instance can be executed only once.
        @SuppressLint("StaticFieldLeak") GlobalApplicationDataTask gap = new GlobalApplicationDataTask(this);
        gap.execute((Void)null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the stored value under this key is "true", FLAG_SECURE keeps the window out of
        // screenshots and non-secure displays.
        if ( UIHelper.getStoredValue(getApplicationContext(), "|no|guich|", "false" ).equals("true")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_menuitem_list);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.action_bar_custom, null);
        view.findViewById(R.id.nav_iconView).setVisibility( View.GONE );
        actionBar.setCustomView(view);

        MhcUser user = MhcUser.getInstance();

        // Only the two-pane layout has a detail container, so its presence selects the mode.
        if (findViewById(R.id.menuitem_detail_container) != null) {

            mTwoPane = true;

            ((MenuItemListFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_list)).setActivateOnItemClick(true);

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // With no menu items there is nothing to show, so the app start flow runs again with the
        // same extras and setup stops here.
        if ( user.getMenuItemList() == null || user.getMenuItemList().size() == 0 ) {

            UIHelper.launchMHCApp( getApplicationContext(), getIntent().getExtras());
            return;

        }

        context = getApplicationContext();
        user.setmTwoPane(mTwoPane);

        Bundle b = getIntent().getExtras();

        if ( b != null ) {

            // FROM LOGIN
            if ( b.containsKey(FROM_LOGIN) ) {

                // Removed at once, so a recreated activity with the same Intent does not open the
                // landing page again.
                getIntent().removeExtra(FROM_LOGIN);

                MenuItemListFragment f = (MenuItemListFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_list);
                f.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                user.setLastSelected(MhcUser.Menu.HOME);

                // A landing-page in-app link wins; otherwise the landing position is opened as if
                // tapped and checked in the list. The position goes to onItemSelected as a string:
                // 2 becomes "2" and is parsed back there.
                if ( !user.getLandingPageInAppLink().isEmpty()) {
                    UIHelper.navigateLink( this, user.getLandingPageInAppLink(), true, false );
                } else {
                    onItemSelected(MhcUser.getInstance().getLandingPagePosition()+"");
                    user.setSelectedMenuPosition(MhcUser.getInstance().getLandingPagePosition());
                    f.getListView().setItemChecked( MhcUser.getInstance().getLandingPagePosition(), true );
                }

            }

            if ( b.containsKey(NAV_LINK)) {
                navigationLink = b.getString(NAV_LINK);
            }

            // This check runs after the login branch; the notification branch runs only when no
            // link is present.
            if (navigationLink != null && !navigationLink.isEmpty() ) {

                if ( b.containsKey(PAGE_PARAMETERS)) {
                    // The parameters are appended as they are: link L with parameters P becomes
                    // "L?pageParameters=P".
                    navigationLink += "?pageParameters=" + b.getString(PAGE_PARAMETERS);
                }
                UIHelper.navigateLink( this, navigationLink, mTwoPane );
                // Cleared in both the field and the Intent, so the link is followed once.
                navigationLink ="";
                getIntent().removeExtra(NAV_LINK);

            } else if ( b.containsKey(FROM_NOTIFICATION) ) {
                getIntent().removeExtra(FROM_NOTIFICATION);
                UIHelper.navigateLink( this, "MessageCenter", true, false );
                MenuItemListFragment f = (MenuItemListFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_list);
                f.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }

        MenuItemListFragment f = (MenuItemListFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_list);
        f.getListView().setDivider(null);

        user.setMenuListView(f.getListView());
    }

    @Override
    public boolean onCreateOptionsMenu( android.view.Menu menu) {

        // Every action item starts hidden except the info icon; each is passed to ThemeManager
        // with its label string.
        getMenuInflater().inflate( R.menu.actions_bar_menu, menu);

        android.view.MenuItem item = menu.findItem( R.id.action_edit );
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_edit));
        item.setVisible(false);

        item = menu.findItem( R.id.action_cancel );
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_cancel));
        item.setVisible(false);

        item = menu.findItem( R.id.action_delete );
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_delete));
        item.setVisible(false);

        item = menu.findItem( R.id.action_submit );
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_submit));
        item.setVisible(false);

        item = menu.findItem( R.id.action_search );
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_search));
        item.setVisible(false);

        item = menu.findItem( R.id.action_costs);
        ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_costs));
        item.setVisible(false);

        item = menu.findItem( R.id.action_infoContent);
        ThemeManager.styleInfoIcon(item);
        item.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
// On selecting action bar icons
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // Home and Cancel act as back. Edit, delete and info return false, so the item stays
        // unhandled here and the menu event goes on to the attached fragments.
        if ( item.getItemId() == android.R.id.home ) {

            onBackPressed();

            return true;

        } else if ( item.getItemId() == R.id.action_edit) {

            return false;

        } else if ( item.getItemId() == R.id.action_cancel) {

            onBackPressed();
            return true;

        } else if ( item.getItemId() == R.id.action_delete) {

            return false;

        } else if ( item.getItemId() == R.id.action_infoContent) {

            return false;

        }  else {

            return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super, so the closing screen uses the slide-left and slide-right animations.
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }

    @Override
    public void onPause(){

        super.onPause();

        // Stops the periodic refresh while the activity is paused; onResume restarts it.
        timerHandler.removeCallbacks(timerRunnable);

    }

    @Override
    public void onResume(){

        super.onResume();

        if ( MhcUser.getInstance().getMenuItemList() == null || MhcUser.getInstance().getMenuItemList().size() == 0 ) {

            UIHelper.launchMHCApp( getApplicationContext(), getIntent().getExtras());
            return;

        }

        if ( context == null ) context = this.getApplicationContext();

        MhcUser.Menu menu = MhcUser.getInstance().getLastSelected();

        // In single-pane mode only, the last selected row is marked. getChildAt takes an index
        // among visible rows, so position 7 with first visible row 5 gives child 2; a row scrolled
        // off screen gives null and is skipped.
        if ( ! mTwoPane && menu != null ) {
            int selected =  MhcUser.getInstance().getMenuPosition(menu);
            MenuItemListFragment fragment = (MenuItemListFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_list);
            ListView listView = fragment.getListView();
            View v = listView.getChildAt(selected - listView.getFirstVisiblePosition());
            if(v != null) {
                v.setSelected(true);
            }
        }

        // A zero delay fetches global data at once, then every 30 seconds.
        timerHandler.postDelayed(timerRunnable, 0);
    }


    @Override
    public void onItemSelected(String id) {

        MhcUser user = MhcUser.getInstance();

        // Returns without action when the menu is not loaded.
        if ( user.getMenuItemList() == null || user.getMenuItemList().size() == 0 ) return;

        int logoutPos = user.getMenuPosition(MhcUser.Menu.LOGOUT);
        int helpCenterPos = user.getMenuPosition(MhcUser.Menu.HELP_CENTER);
        // The id must be a decimal menu position; any other text makes parseInt throw
        // NumberFormatException.
        int pos = Integer.parseInt(id);

        // Logout asks first. The positive button dismisses the dialog and starts LogoutTask; the
        // negative button keeps the dialog's default dismiss-only listener. The last selection is
        // left unchanged in this case.
        if ( pos == logoutPos ) {

            final MHCDialog dialog = new MHCDialog(this, MHCDialog.DialogType.CONFIRM);

            final FragmentActivity activity = this;

            View.OnClickListener dialogListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    @SuppressLint("StaticFieldLeak") LogoutTask logout = new LogoutTask(activity);
                    logout.execute((Void)null);

                }
            };

            dialog.setTitle(context.getResources().getString(R.string.alert));
            dialog.setMessage( context.getResources().getString(R.string.confirm_logout));
            dialog.setPositiveButtonLabel( context.getResources().getString(R.string.logout));
            dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
            dialog.setPositiveListener(dialogListener);
            dialog.show();
            return;

        }

        // Recorded before navigating, so onResume can mark this row again.
        user.setLastSelected( user.getMenuAtPosition(pos) );
        user.setSelectedMenuPosition(pos);

        // The help center row uses its link only when one is set; otherwise it is handled like any
        // other item.
        if ( pos == helpCenterPos && !user.getHelpCenterLink().isEmpty() ) {

            UIHelper.navigateLink(this, user.getHelpCenterLink(), mTwoPane);

            return;
        }

        UserMenuItem menuItem = user.getUserMenuItem(pos);

        // An item with an in-app link navigates there; otherwise a detail screen starts with type
        // "Menu", the position string as its id, and the pane mode.
        if ( menuItem.getInAppLink() != null && !menuItem.getInAppLink().isEmpty() ) {

            UIHelper.navigateLink( this, menuItem.getInAppLink(), mTwoPane);

        } else {

            Bundle args = new Bundle();
            args.putString(MenuItemListActivity.ARG_ITEM_TYPE, "Menu");
            args.putString(MenuItemListActivity.ARG_ITEM_ID, id);
            args.putBoolean(MenuItemListActivity.TWO_PANE_DISPLAY, mTwoPane);

            UIHelper.startNewActivity(this, args, mTwoPane);

        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {

        // Permission results reach the activity, so they are passed on to the fragment in the
        // detail container when there is one.
        MhcFragment f = (MhcFragment) getSupportFragmentManager().findFragmentById( R.id.menuitem_detail_container);
        if ( f != null ) f.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

}
