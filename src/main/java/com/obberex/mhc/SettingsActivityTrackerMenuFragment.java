/*
 * Shows the user's external activity apps and devices in two lists, unlinked and linked, and lets
 * the user link, relink or unlink one. ListAccountsTask is started in onCreate and fetches the
 * accounts from the getExternalApps call, then splits them into the two lists. On success it swaps
 * them into the shared list fields and redraws through displayData. Tapping an unlinked row starts
 * linking, unless some account is already linked. Tapping a linked row stores its ID in appID and
 * opens a dialog whose unlink path runs UnlinkAccountTask with that ID and then reloads the page.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivityTrackerMenuFragment extends MhcFragment {
	private static final String TAG = "SetActTrackerMenuFrag";
	private View rootView;
	/**
	 * Filled only by ListAccountsTask; displayData builds one row per entry, and the unlinked
	 * rows' click handler checks linkedAccounts so that only one account is linked at a time.
	 */
	ArrayList<UserExternalAccount> unlinkedAccounts = new ArrayList<UserExternalAccount>();
	ArrayList<UserExternalAccount> linkedAccounts = new ArrayList<UserExternalAccount>();
	String userInstructions;
	// keep track of the selected accountID
	String appID = "0";
	/**
	 * Pixel size of the relink/unlink dialog, computed in onCreateView and applied in
	 * displayDialog.
	 */
	int dialogWidth = 0;
	int dialogHeight = 0;
	String action = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(this.getResources().getString(R.string.activity_devices));
		
		rootView = inflater.inflate(
				R.layout.settings_activity_tracker_layout, container, false);
		
		// The device size is made portrait-shaped, then width is cut to 90% and height to 50%, and
		// tablets take a further 60% and 50%. A 1080 by 1920 phone gives 972 by 960, a 1920 by
		// 1080 landscape phone gives the same after the swap, and a 1600 by 2560 tablet goes to
		// 1440 by 1280 and then 864 by 640.
		dialogWidth = UIHelper.getDeviceWidth(getActivity());
		dialogHeight = UIHelper.getDeviceHeight(getActivity());
		
		// if landscape - swap the width/height
		
		if (dialogWidth > dialogHeight) {
			int temp = dialogWidth;
			dialogWidth = dialogHeight;
			dialogHeight = temp;
		}
		
		// scale the dialog down relative to the device size
		dialogWidth = (int)((double)dialogWidth * 0.9);
		dialogHeight = (int)((double)dialogHeight * 0.5);
		
		if (UIHelper.isTablet(context)) {
			dialogWidth = (int)((double)dialogWidth * 0.6);
			dialogHeight = (int)((double)dialogHeight * 0.5);
		}

		// Keeps this fragment instance, with its lists and any running task, across configuration
		// changes such as rotation; onCreate is then not called again, so the accounts are not
		// refetched.
		setRetainInstance(true);
		return rootView;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fetch starts before any view exists; its onPostExecute checks the activity before
		// touching the UI and redraws when done.
		task = new ListAccountsTask(context);
		task.execute((Void) null);
		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		// Draws at once with whatever the lists hold: empty lists and null instructions on first
		// start, or the kept lists when a retained instance gets a new view. The fetch redraws
		// again when it succeeds.
		displayData();
	}
	
	private void unlinkAccount() {

		// The task reads the appID field when it runs, so appID must already hold the chosen
		// linked account, as the linked-row click handler ensures.
		new UnlinkAccountTask(getActivity()).execute((Void)null);
		
	}
	
	/**
	 * Stores the chosen ID in appID and hands LinkAccountTask a return link in the com.obberex
	 * scheme: the nav_link argument when the caller supplied one, otherwise the devices-and-apps
	 * page.
	 */
	private void linkAccount(String appID, boolean reLink) {
		this.appID = appID;
		
		String link = "";
		
		
		if (getArguments().containsKey("nav_link")) {
			// in case we are redirected from some MHC page for sheer linking
			link = "com.obberex://" + getArguments().getString("nav_link");
		} else {
			link = "com.obberex://ActivityDevicesApps/";
		}
		
		task = new LinkAccountTask(context, this, appID, link);
		task.execute((Void) null);
	}
	
	private void displayData() {
		
		ThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));
		
		
		ThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.welcomeLblView));
		
		TextView instructionsView = (TextView)rootView.findViewById(R.id.activitytracker_instructionsTextView);
		ThemeManager.makeBody(instructionsView);
		instructionsView.setText(userInstructions);
		
		LinearLayout listContainer = (LinearLayout)rootView.findViewById(R.id.activity_accountsListView);
		// Clearing first lets this method run more than once, on first draw and after each fetch,
		// without duplicating rows.
		listContainer.removeAllViews();
		
		
		// Full-width spacer 10 pixels tall; one follows every row in both lists.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10);

		for (final UserExternalAccount ua : unlinkedAccounts) {
			TextView textView = new TextView(context);
			
			ThemeManager.makeLink(textView);
			// The tag carries the account's app ID to the click handler, which reads it back from
			// the clicked view.
			textView.setTag(ua.getId());
			textView.setText(ua.getAccountName());
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only one account may be linked at a time: while any linked account exists,
					// the user is told to unlink it instead of a link being started.
					if (linkedAccounts.size() > 0) {

						UIHelper.showMessageDialog(getActivity(), 
								context.getResources().getString(R.string.already_linked), 
								context.getResources().getString(R.string.unlink_current_account));

					} else {
						linkAccount((String) v.getTag(), false);
					}
				}
			});		

			
			listContainer.addView(textView);
			
			View separator = new View(context);
			separator.setLayoutParams(params);
			listContainer.addView(separator);
			
		}
		
		// now let's display the linked accounts
		
		TextView unlinkLabelView = (TextView)rootView.findViewById(R.id.activitytracker_unlinkInstructionsView);
		ThemeManager.makeBody(unlinkLabelView);
		
		if (linkedAccounts.size() > 0)	// only show the unlink/relink instructions if an account is already linked
			unlinkLabelView.setVisibility(View.VISIBLE);
		
		LinearLayout linkedAccountsContainer = (LinearLayout)rootView.findViewById(R.id.activity_linkedAccountsListView);
		linkedAccountsContainer.removeAllViews();
		
		
		for (final UserExternalAccount ua : linkedAccounts) {
			TextView textView = new TextView(context);
			
			ThemeManager.makeLink(textView);
			textView.setTag(ua.getId());
			textView.setText(ua.getAccountName());
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Sets the fragment-level appID that UnlinkAccountTask reads later; relink
					// instead uses the ID passed into displayDialog.
					appID = (String) v.getTag();
					
					TextView accountNameView = ((TextView)v);
					
					String acctName = accountNameView.getText().toString();
					
					// isUserDevice decides whether the dialog offers relinking.
					displayDialog(appID, acctName, ua.isUserDevice());
				}
			});		

			
			linkedAccountsContainer.addView(textView);
			
			View separator = new View(context);
			separator.setLayoutParams(params);
			linkedAccountsContainer.addView(separator);
			
		}
		
	}
	
	private void displayDialog(final String appID, String appName, boolean isUserDevice) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_tracker_relink_unlink_dialog_layout);

		TextView appNameView = (TextView) dialog.findViewById(R.id.appName);
		appNameView.setText(appName);

		TextView unlinkButton = (TextView) dialog.findViewById(R.id.unlinkApp);
		unlinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				unlinkAccount();
			}
		});
		
		TextView relinkButton = (TextView)  dialog.findViewById(R.id.relinkApp);
		
		// User devices can only be unlinked, so the relink button is removed from the layout.
		if (isUserDevice)
			relinkButton.setVisibility(View.GONE);
		else {
			relinkButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					linkAccount(appID, true);
				}
			});
		}

		View cancelButton = dialog.findViewById(R.id.cancelButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		ThemeManager.styleDialog(dialog, null);
		// With cancelling off, back presses and outside touches leave the dialog open, and only
		// its three buttons close it.
		dialog.setCancelable(false);
		dialog.show();

		// Applies the size computed in onCreateView to the shown dialog's window.
		dialog.getWindow().setLayout(dialogWidth, dialogHeight);		
	}
	
	private void restart() {
		// Navigates to this page's own ActivityDevicesApps link after a successful unlink.
		UIHelper.navigateLink(this.getActivity(), "ActivityDevicesApps", mTwoPane);
	}

	private TextView _getButton(UserExternalAccount ua) {
		TextView btn = new TextView(context);
		ThemeManager.makeBodyBold(btn);

		btn.setTag(ua.getId());
		btn.setText(ua.getAccountName());
		
		return btn;
	}

	// dialog to prompt user to view activity tracker
	private void displayViewTrackerDialog() {
		final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);
		
		String title = "Linked";
		String mesg = context.getResources().getString(R.string.view_activity_tracker);
		
		
		View.OnClickListener positiveListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// OK opens the tracker page; Not now navigates back to this settings page.
				UIHelper.navigateLink(getActivity(), "MyActivityTracker", mTwoPane);
			}
		};
		
		View.OnClickListener negativeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				UIHelper.navigateLink(getActivity(), "ActivityDevicesApps", mTwoPane);
			}
		};
		
		dialog.setPositiveButtonLabel(context.getResources().getString(R.string.ok));
		dialog.setNegativeButtonLabel(context.getResources().getString(R.string.not_now));
		
		dialog.setPositiveListener(positiveListener);
		dialog.setNegativeListener(negativeListener);
		
		dialog.setTitle(title);
		dialog.setMessage(mesg);
		
		dialog.show();
	}

	class UnlinkAccountTask extends MHCAsyncTask {

		public UnlinkAccountTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Posts appID. A reply whose status is not "success" is recorded through setError
				// and reported in onPostExecute. Any exception, including a missing status key,
				// also yields false.
				String api = Utils.getUrlForApi("unlinkExternalApp/");

				List<NameValuePair> args = new ArrayList<NameValuePair>();
				NameValuePair idparam = new NameValuePair("appID", appID);
				args.add(idparam);

				JSONObject json = Utils.getAPIResult(api, args);
				String status = json.getString("status");
				if (!status.equals("success")) {
					setError(json);
					return false;
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
			} else {
				restart();
			}
			return;
		}

	}

	private class ListAccountsTask extends MHCAsyncTask {
		/**
		 * Built in the background and copied to the fragment's lists only on success, in
		 * onPostExecute on the UI thread.
		 */
		private ArrayList<UserExternalAccount> fetchedLinkedAccounts;
		private ArrayList<UserExternalAccount> fetchedUnlinkedAccounts;

		public ListAccountsTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The shared lists are emptied before the request, so they stay empty if the fetch
				// fails.
				unlinkedAccounts =  new ArrayList<UserExternalAccount>();
				linkedAccounts = new ArrayList<UserExternalAccount>();
				
				// setup the page Ids to be used in the theme API call
				pageIds = new String[]{ Constants.SETTINGS_ACTIVITY_DEVICES_AND_APPS };
				
				
				JSONObject jsonResp = Utils.makePageAPIAndThemeCalls("getExternalApps", null, Constants.SETTINGS_ACTIVITY_DEVICES_AND_APPS);
				
				
				String status = jsonResp.getString("status");
				if (!status.equals("success")) {
					setError(jsonResp);
					return false;
				}
				
				if (jsonResp.has("extraData")) {
					JSONObject extraData = jsonResp.getJSONObject("extraData");
					setUnReportedPoints(extraData);
				}
				
				JSONObject d = jsonResp.getJSONObject("data");
				
				// infoURL, userInstructions and each app's name, appID, linkStatus and
				// linkErrorMessage keys are required; getString throws on a missing one, which
				// fails the whole fetch.
				infoURL = d.getString("infoURL");
				
				userInstructions = d.getString("userInstructions");
				
				JSONArray jsonArray = d.getJSONArray("externalApps");
				
				 fetchedLinkedAccounts = new ArrayList<UserExternalAccount>();
				 fetchedUnlinkedAccounts = new ArrayList<UserExternalAccount>();
				
				for (int i=0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					UserExternalAccount ua = new UserExternalAccount();
					ua.setAccountName(json.getString("name"));
					ua.setId(json.getString("appID"));
					ua.setLinkStatus(json.getString("linkStatus"));
					ua.setLinkErrorMessage(json.getString("linkErrorMessage"));
					// isUserDevice is optional; the default from UserExternalAccount applies when
					// it is absent.
					if (json.has("isUserDevice")) {
						ua.setUserDevice(json.getBoolean("isUserDevice")); 
					}
					// For a user device, a present deviceName replaces the app name shown in the
					// list.
					if (ua.isUserDevice() && json.has("deviceName")) {
						ua.setAccountName(json.getString("deviceName"));
					}
					
					// Status "linked" goes to the linked list. Any other status goes to the
					// unlinked list unless the entry is a user device, in which case it is
					// dropped, so an unlinked device never appears.
					if (ua.getLinkStatus().equals("linked") ) {
							fetchedLinkedAccounts.add(ua);
						
					} else if (!ua.isUserDevice())
						fetchedUnlinkedAccounts.add(ua);
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}

			return true;

		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}
			
			linkedAccounts = fetchedLinkedAccounts;
			unlinkedAccounts = fetchedUnlinkedAccounts;
			
			// The task may finish after the user has left; without an attached, live activity the
			// UI is not touched, although the lists have already been updated.
			if (getActivity() != null) {

				if (!getActivity().isFinishing()) {
					
					loadTheme(Constants.SETTINGS_ACTIVITY_DEVICES_AND_APPS);
					
					displayEarnedPoints();
					
					displayData();
					
					// Clearing the flag before showing the prompt makes it appear once per return
					// from linking, and only when the fetch shows a linked account.
					if (linkedAccounts.size() > 0 && MhcUser.getInstance().isBackFromLinkingActivityTracker()) {
						
						MhcUser.getInstance().setBackFromLinkingActivityTracker(false);
						
						displayViewTrackerDialog();
					}
				}
			}
		}
	}
}
