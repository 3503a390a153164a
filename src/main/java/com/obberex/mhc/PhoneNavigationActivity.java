package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.MenuAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;

import java.util.ArrayList;

/**
 * This activity is the host for MHC application for the mobile platform. It is designed to display the following:
 * 1) A DrawerLayout for the main navigation.
 * 2) A ListView which contains all the items for the main navigation. The ListView is inside the DrawerLayout.
 * 3) Fragments for the main view - inside a container that will be replaced based on user selection.
 *
 */
public class PhoneNavigationActivity extends FragmentActivity
{
	private static final String TAG = "PhoneNavigationActivity";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;

	Handler timerHandler = new Handler();

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// FLAG_SECURE is applied only when the stored value under this key is exactly "true"; a
		// missing value defaults to "false". It is set before setContentView so the first frame is
		// already covered.
		String noStature = UIHelper.getStoredValue(getApplicationContext(), "|no|guich|", "false");
		if (noStature.equals("true"))
		{
			// don't allow screen shots
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.phone_navigation_layout);

		mDrawerTitle = getTitle();

		final MhcUser mhcUser = MhcUser.getInstance();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// The list and adapter are also handed to MhcUser, so code outside this activity can reach
		// the same drawer list and adapter.
		ArrayList<UserMenuItem> menuItems = new ArrayList<UserMenuItem>();
		menuItems = mhcUser.getMenuItemList();
		mhcUser.setMenuListView(mDrawerList);
        MenuAdapter adapter = new MenuAdapter(getApplicationContext(), menuItems);
    	mDrawerList.setAdapter(adapter);
    	mhcUser.setMenuAdapter(adapter);

		// The toggle must exist before navigate() and
		// setActionBarArrowDependingOnFragmentsBackStack() run, because both end up dereferencing
		// mDrawerToggle.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.color.transparent, R.string.app_name, R.string.app_name)
		{
			@Override
			public void onDrawerClosed(View v)
			{
				// Uses the fragment's title when a fragment fills frame_container, otherwise the
				// activity title captured at startup.
				MhcFragment frag = (MhcFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
				CharSequence title = mDrawerTitle;
				if(frag != null)
				{
					title = frag.getTitle();
				}
				setTitle(title);
				invalidateOptionsMenu();
				// Reapplies the indicator state, since it depends on the back stack and not on the
				// drawer.
				setActionBarArrowDependingOnFragmentsBackStack(); // show menu icon
			}

			@Override
			public void onDrawerOpened(View arg0)
			{
				setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// customize action bar
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	    LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View actionBarView = inflator.inflate(R.layout.action_bar_custom, null);

	    // The custom view must be set here, because
	    // setActionBarArrowDependingOnFragmentsBackStack() reads getCustomView() and looks up
	    // nav_iconView inside it.
	    actionBar.setCustomView(actionBarView);

		ThemeManager.styleActionBar(getActionBar(), "");

		com.obberex.mhc.widgets.Icon iconView = (com.obberex.mhc.widgets.Icon) actionBarView.findViewById(R.id.nav_iconView);
		iconView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Toggles the drawer on every touch event the icon receives. Returning false
				// leaves the event to the view's own handling.
				if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
				{
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				}
				else
				{
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				return false;
			}
		});


		// Setting the item click listener for the listview.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// Keeps the drawer indicator and nav icon in step with pushes and pops made anywhere in
		// the app.
		getSupportFragmentManager().addOnBackStackChangedListener(
			new FragmentManager.OnBackStackChangedListener() {
				public void onBackStackChanged()
				{
					setActionBarArrowDependingOnFragmentsBackStack();
				}
			});

		// Adjust the view now based on the information passed by the activity that started the PhoneNavigationActivity. Do not
		// assume that the first item in the list case will be the displayed one.
		navigate();
		setActionBarArrowDependingOnFragmentsBackStack(); // Show menu icon

	}

	/**
	 * With an empty back stack, the drawer indicator and nav icon are shown. With one or more
	 * entries, both are hidden; home then falls through the toggle to onBackPressed().
	 */
	private void setActionBarArrowDependingOnFragmentsBackStack() 
	{
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		boolean isDisplayHomeAsUp = (backStackEntryCount == 0);
		mDrawerToggle.setDrawerIndicatorEnabled(isDisplayHomeAsUp);

		if (!isDisplayHomeAsUp)
		{
			View actionBarLayout = getActionBar().getCustomView();
			View iconView = actionBarLayout.findViewById(R.id.nav_iconView);
			if(iconView != null)
			{
				iconView.setVisibility(View.GONE);
			}
		}
		else
		{
			View actionBarLayout = getActionBar().getCustomView();
			View iconView = actionBarLayout.findViewById(R.id.nav_iconView);
			if(iconView != null)
			{
				iconView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With a null or empty menu list, the app is relaunched with this intent's extras and nothing
	 * is displayed. Otherwise the extras pick the first view. Each flag is removed once it is
	 * used, so the same intent does not trigger it again.
	 */
	private void navigate()
	{
		MhcUser mhcUser = MhcUser.getInstance();

		if(mhcUser.getMenuItemList() == null || mhcUser.getMenuItemList().size() == 0)
		{
			// No menu items are available: relaunch the app with the current extras.
			Bundle bundle = getIntent().getExtras();
			UIHelper.launchMHCApp(getApplicationContext(), bundle);
			return;
		}

		int firstViewPosition = 0;

		// See what was passed via the intent that started us.
		Bundle bundle = getIntent().getExtras();

		String navLink = null;
		if(bundle != null)
		{
			// Indicates that we are coming from login view. We will show the Landing Page.
			if(bundle.containsKey("from_login"))
			{
				// Reset the flag so that we don't display the landing page for a second time when we are in the same scope.
				getIntent().removeExtra("from_login");

				if (!mhcUser.getLandingPageInAppLink().isEmpty())
				{
					UIHelper.navigateLink(this, mhcUser.getLandingPageInAppLink(), false, false);
				}
				else
				{
					firstViewPosition = mhcUser.getLandingPagePosition();
					displayView(firstViewPosition);
				}
			}
			// This check runs even after the from_login branch, so a login intent that also
			// carries nav_link navigates twice.
			if (bundle.containsKey("nav_link"))
			{
				navLink = bundle.getString("nav_link"); //get menu item navlink if has
			}
			if( navLink != null && !navLink.isEmpty())
			{
				// if has navlink
				if (bundle.containsKey("pageParameters"))
				{
					String pageParams = bundle.getString("pageParameters"); //get page parameters
					// Example: nav_link "x" and pageParameters "abc" give "x?pageParameters=abc".
					navLink += "?" + "pageParameters" + "=" + pageParams;
				}

				UIHelper.navigateLink(this, navLink, false);
				getIntent().removeExtra("nav_link"); //reset the flag
			}
			else
			{
				// if no navlink
				// Indicates that we are coming from a notification. The fragment that is the target of this notification will be set as the firstViewPosition.
				if(bundle.containsKey("from_notification"))
				{
					// Reset the flag so that we don't display the auto/landing page for a second time when we are in the same scope.
					getIntent().removeExtra("from_notification");

					firstViewPosition = mhcUser.getMenuPosition(MhcUser.Menu.MESSAGE_CENTER);
					displayView(firstViewPosition);
				}
			}
		}
	}

	/**
	 * position indexes MhcUser's menu list. The logout position only opens a confirmation dialog
	 * and changes no selection state.
	 */
	private void displayView(final int position)
	{
		final MhcUser mhcUser = MhcUser.getInstance();
		int logoutPosition = mhcUser.getMenuPosition(MhcUser.Menu.LOGOUT);
		int helpPosition = mhcUser.getMenuPosition(MhcUser.Menu.HELP_CENTER);

		if (position == logoutPosition)
		{
			final MHCDialog dialog = new MHCDialog(this, MHCDialog.DialogType.CONFIRM);

			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					new LogoutTask((FragmentActivity) PhoneNavigationActivity.this).execute((Void) null);
				}
			};

			dialog.setTitle(getResources().getString(R.string.alert));
			dialog.setMessage(getResources().getString(R.string.confirm_logout));
			dialog.setPositiveButtonLabel(getResources().getString(R.string.logout));
			dialog.setNegativeButtonLabel(getResources().getString(R.string.cancel));
			dialog.setPositiveListener(listener);
			dialog.show();
			return;
		}

		// The selection is recorded before the link branches, so help-center and in-app-link items
		// are remembered as selected too.
		mhcUser.setLastSelected(mhcUser.getMenuAtPosition(position));
		mhcUser.setSelectedMenuPosition(position);

		if (position == helpPosition  && !mhcUser.getHelpCenterLink().isEmpty())
		{
			final String appLink = mhcUser.getHelpCenterLink();

			UIHelper.navigateLink(this, appLink, false);
			mDrawerList.setItemChecked(position, true);
	        mDrawerList.setSelection(position);

			mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}

		UserMenuItem menuItem = mhcUser.getUserMenuItem(position);
		if (menuItem.getInAppLink() != null && !menuItem.getInAppLink().isEmpty())
		{
			UIHelper.navigateLink(this, menuItem.getInAppLink(), false, false);
			mDrawerList.setItemChecked(position, true);
	        mDrawerList.setSelection(position);

			mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}

		Bundle bundle  = new Bundle();
		bundle.putString("detail_type", "Menu");
		// The menu position is passed as text; for example, position 3 becomes "3".
		bundle.putString("detail_id", (""+ position));
		bundle.putBoolean( "two_pane", false );

		Fragment fragment = FragmentFactory.createFragment(bundle);

		if (fragment != null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
			// Enter slides in from the left and pop-exit slides out to the right. The replace is
			// not added to the back stack, so drawer picks leave the back-stack count unchanged.
			fragmentTrans.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
			fragmentTrans.replace(R.id.frame_container, fragment);
			fragmentTrans.commit();

			// Highlight the selected item and close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else
		{
			Log.e(TAG, "Error in creating fragment");
		}
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener
	{
		/**
		 * The previously stored row is restyled as deselected before the new row is stored and
		 * styled as selected.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId)
		{
			final MhcUser mhcUser = MhcUser.getInstance();

			if (mhcUser.getSelectedMenuView() != null)
			{
				TextView menuNameView = (TextView) mhcUser.getSelectedMenuView().findViewById(R.id.menuNameView);
				ThemeManager.styleFont(menuNameView, Theme.NAVIGATION_MENU, Theme.NAVMENU_DESELECTED);
			}

			mhcUser.setSelectedMenuView(view);
			mhcUser.setSelectedMenuPosition(position);

			TextView menuNameView = (TextView) view.findViewById(R.id.menuNameView);
			ThemeManager.styleFont(menuNameView, Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED);

			int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
			if (backStackEntryCount > 0)
			{
				// The whole back stack is popped synchronously first. The new item then becomes
				// the root, and the listener restores the drawer indicator.
				getSupportFragmentManager().popBackStackImmediate (null, FragmentManager. POP_BACK_STACK_INCLUSIVE) ;
			}
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Every action is hidden here except the info icon.
		getMenuInflater().inflate(R.menu.actions_bar_menu, menu);

		MenuItem item = menu.findItem(R.id.action_edit);
		ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_edit));
		item.setVisible(false);

		MenuItem cancel = menu.findItem(R.id.action_cancel);
		ThemeManager.styleMenuItem(cancel, getResources().getString(R.string.action_bar_cancel));
		cancel.setVisible(false);

		MenuItem delete = menu.findItem(R.id.action_delete);
		ThemeManager.styleMenuItem(delete, getResources().getString(R.string.action_bar_delete));
		delete.setVisible(false);

		MenuItem submit = menu.findItem(R.id.action_submit);
		ThemeManager.styleMenuItem(submit, getResources().getString(R.string.action_bar_submit));
		submit.setVisible(false);

		MenuItem search = menu.findItem(R.id.action_search);
		ThemeManager.styleMenuItem(search, getResources().getString(R.string.action_bar_search));
		search.setVisible(false);

		item = menu.findItem(R.id.action_costs);
		ThemeManager.styleMenuItem(item, getResources().getString(R.string.action_bar_costs));
		item.setVisible(false);

		MenuItem infoContent = menu.findItem(R.id.action_infoContent);
		ThemeManager.styleInfoIcon(infoContent);
		infoContent.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the,
		// app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
		    return true;
		}

		// Handle your other action bar items...
		int id = item.getItemId();
		if (id == android.R.id.home) {
		    onBackPressed();
		    return true;
		}
		else if (id == R.id.action_edit)
		{
		    // Returning false lets the fragments' own onOptionsItemSelected handle edit, delete
		    // and info.
		    return false; 
		}
		else if (id == R.id.action_cancel)
		{
		    onBackPressed();
		    return true;
		}
		else if (id == R.id.action_delete)
		{
			return false;
		}
		else if (id == R.id.action_infoContent)
		{
			return false;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called when invalidateOptionsMenu() is fired
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toggle icon is synced after state restore so it matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    /**
     * Every title is discarded; the action bar shows its custom view with title display turned
     * off.
     */
    @Override
    public void setTitle(CharSequence title)
    {
    }
    
	@Override
	public void onBackPressed()
	{
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		MhcFragment currentFrag = (MhcFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container) ;

		// On the landing page, back clears the whole stack and then takes the default back action.
		if (currentFrag != null && currentFrag.isLandingPage)
		{
			// if THIS is Landing page, means THIS should be the only fragment
			if (backStackEntryCount > 0)
			{
				// Clear the back stack before changing the fragment - FOR ALL, not just the first
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			super.onBackPressed();
		}
		else if (backStackEntryCount == 0)
		{
			// Bring to landing page if defined
			MhcUser user = MhcUser.getInstance();
			String landingAppLink = user.getLandingPageInAppLink();

			if (!landingAppLink.isEmpty())
			{
				UIHelper.navigateLink(this, landingAppLink, false, false);
			}
			else
			{
				UserMenuItem landingPageItem = user.getLandingPage();

				if (landingPageItem != null)
				{
					Bundle bundle = new Bundle();
					bundle.putBoolean("isLandingPage", true);
					UIHelper.drawerMenuNav(this, landingPageItem, bundle);
				}
				else
				{
					super.onBackPressed();
				}
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Polling starts immediately on resume and stops on pause, so it never runs while the
		// activity is in the background.
		timerHandler.postDelayed(timerRunnable, 0);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		timerHandler.removeCallbacks(timerRunnable);
	}

	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {

			getGlobalData();
			// The task re-posts itself every 30000 ms (30 s).
			timerHandler.postDelayed(this, 30000);
		}
	};

	private void getGlobalData()
	{
		new GlobalApplicationDataTask(this).execute((Void) null); // execute async call

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Permission results are forwarded to whichever fragment currently fills frame_container.
		// The cast requires that fragment to be an MhcFragment.
		MhcFragment currentFrag = (MhcFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container) ;
		currentFrag.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
