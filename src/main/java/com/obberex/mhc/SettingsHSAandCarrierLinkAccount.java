/*
 * Lists the user's unlinked external accounts and links the chosen one with a username and
 * password. When the fragment is attached, UnlinkedAccountsTask fetches the account list and the
 * terms text, builds one radio button per unlinked account and records each button's ID in
 * accountIDMap. The submit action runs submitData, which checks the terms box, the selection and
 * the credentials before starting LinkAccountTask. That task's reply decides the next step: it
 * either starts a new screen with "param1" to "param3" arguments, which are the keys
 * SettingsHSAandCarrierLinkMoreInfo reads, or it shows a confirmation and then navigates to
 * "HSACarrier".
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsHSAandCarrierLinkAccount extends MhcFragment {

	private static final String TAG = "SettingsHSAandCarrierLinkAccount";
	private View rootView;
	ArrayList<UserExternalAccount> accountList = new ArrayList<UserExternalAccount>();
	private String accountID, username, password, terms;
	boolean moreInformationNeeded = false;
	String promptText = "", info ="";
	/**
	 * Maps a generated radio button ID to the server's accountID string. It is filled only when
	 * the buttons are built, so it is empty until the account load succeeds.
	 */
	HashMap<Integer, String> accountIDMap = new HashMap<Integer, String>();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.link_account));
		// Inflate the layout for this fragment
    	rootView = inflater.inflate(R.layout.settings_hsacarrier_link_account, container, false);
        // The fragment instance and its fields survive configuration changes, which is why
        // onActivityCreated has to reset the collected data.
        setRetainInstance(true);
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    	// Both collections are cleared before reloading because a retained instance keeps them
	    	// across re-attachment. Without this, each reload would append the accounts again and
	    	// add duplicate radio buttons.
	    	accountList.clear();
	    	accountIDMap.clear();
	    	task = new UnlinkedAccountsTask(context);
	        task.execute((Void)null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The info item is hidden and the submit item is shown, so the only action on this screen
		// is submitData.
		menu.findItem(R.id.action_infoContent).setVisible(false);
		
	    MenuItem item = menu.findItem(R.id.action_submit);
	    TextView actionView = (TextView) item.getActionView();
	    actionView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				submitData();
				
			}});
	        
		item.setVisible(true);
	}
	/**
	 * The checks run in a fixed order and return at the first failure, each after a message
	 * dialog: terms accepted, then an account selected, then both credentials filled. The values
	 * are stored in fields because LinkAccountTask reads accountID, username and password from the
	 * fragment.
	 */
	private void submitData(){
		//validate checkbox
		boolean checked = ((CheckBox) rootView.findViewById(R.id.settings_hsaTermsView)).isChecked();
		if(!checked)
		{
			UIHelper.showMessageDialog(context, context.getResources().getString(R.string.terms_not_accepted));
			return;
		}
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.settings_hsaAccountsView);
		int selectedId = radioGroup.getCheckedRadioButtonId();
		// With nothing checked, getCheckedRadioButtonId returns -1, which is never a key in the
		// map, so accountID becomes null and the selection message is shown.
		accountID = accountIDMap.get(selectedId);
		if(accountID == null || accountID.isEmpty() || accountID.equals("-1")){
			UIHelper.showMessageDialog(context, context.getResources().getString(R.string.acc_selection_reqd));
			return;
		}
		EditText passwordEditText = (EditText) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
		password = passwordEditText.getText().toString();
		EditText usernameEditText = (EditText) rootView .findViewById(R.id.settings_usernameView);
		username = usernameEditText.getText().toString();
		//Validation
		if(username.isEmpty() || password.isEmpty()){
			UIHelper.showMessageDialog(context, context.getResources().getString(R.string.credentials_reqd));
			// When both fields are empty, the password field gets focus first and then the
			// username field, so the username field ends up focused.
			if(password.isEmpty()){
				passwordEditText.requestFocus();
			}
			if(username.isEmpty()){
				usernameEditText.requestFocus();
			}
			
			return;
		}
		task = new LinkAccountTask(context);
        task.execute((Void)null);
	}
	
	private class LinkAccountTask extends MHCAsyncTask {

		/**
		 * The confirmation text is read from resources when the task is constructed, not when the
		 * result arrives.
		 */
		String message = context.getResources().getString(R.string.acc_linked);
	
		public LinkAccountTask(Context context) {
			super(context);
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String urlString = Utils.getUrlForApi("linkAccount/");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("accountID",accountID));
				nameValuePairs.add(new NameValuePair("username",username));
				nameValuePairs.add(new NameValuePair("password",password));
				
				JSONObject successResult = Utils.getAPIResult(urlString, nameValuePairs);
				// A non-"success" status stores the response through setError and reports failure.
				// Any exception, such as a missing key, is logged and also reports failure.
				if (!successResult.getString("status").equals("success")) {
					setError(successResult);
					return false;
				}
				if(successResult.has("extraData")){
					setUnReportedPoints(successResult.getJSONObject("extraData"));
				}
				JSONObject object = successResult.getJSONObject("data");
				// Each of these fields is overwritten only when its key is present. If the key is
				// absent, the field keeps its previous value, which starts as false or "".
				if (object.has("moreInformationNeeded")) {
					moreInformationNeeded = object.getBoolean("moreInformationNeeded");
				}
				if (object.has("promptText")) {
					promptText = object.getString("promptText");
				}
				if (object.has("info")) {
					info = object.getString("info");
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
			}
			else{
				displayEarnedPoints();
				// show Link more info page again
				if(moreInformationNeeded){
					Bundle arguments = new Bundle();
		  			arguments.putString("detail_type", "ProvideInfoHSAandCarrierAccounts");
		  			arguments.putString("param1", accountID);
		  			arguments.putString("param2", info);
		  			arguments.putString("param3", promptText);
		  			UIHelper.startNewActivity(getActivity(),arguments,mTwoPane);
				}
				else{
	                MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE, true);
	                final MHCDialog dialogRef = dialog;
	                // Navigation happens only when the OK button of the dialog is clicked, after
	                // the dialog is dismissed.
	                dialogRef.setListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                    	dialogRef.dismiss();
	                    	UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
	                    }
	                });
	                dialogRef.setMessage(message);
	                String ok = context.getResources().getString(R.string.ok);
	                dialogRef.setButtonLabel(ok);
	                dialogRef.show();
				}
			}
		}
	}

	private class UnlinkedAccountsTask extends MHCAsyncTask {

	public UnlinkedAccountsTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The "getExternalAccounts" call is made together with the page and theme calls for
			// this screen's constant, which onPostExecute later passes to loadTheme.
			JSONObject successResult = Utils.makePageAPIAndThemeCalls("getExternalAccounts", null, Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES_LINK_ACCOUNT);
			
			if (!successResult.getString("status").equals("success")) {
			//Handle Error
				setError(successResult);
				return false;
			}
			else{
				JSONObject jsonObject = successResult.getJSONObject("data");

				infoURL = jsonObject.getString("infoURL");
				JSONArray jsonArray = jsonObject.getJSONArray("externalAccounts");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject accountObject = jsonArray.getJSONObject(i);
					// getString throws if "linkStatus", "accountID", "name" or "linkErrorMessage"
					// is missing, and that fails the whole load. "userAccountID" is optional.
					String linkStatus = accountObject.getString("linkStatus");
					UserExternalAccount account = new UserExternalAccount();
					account.setId(accountObject.getString("accountID"));
					if(accountObject.has("userAccountID")){
						account.setUserAccountID(accountObject.getString("userAccountID"));
					}
					account.setAccountName(accountObject.getString("name"));
					account.setLinkStatus(linkStatus);
					account.setLinkErrorMessage(accountObject.getString("linkErrorMessage"));
					// Every entry is parsed, but only those whose status is exactly "unlinked" are
					// kept as choices.
					if (linkStatus.equals("unlinked")){
						accountList.add(account);
					}
				}
				//Get terms
				JSONObject termsResult = Utils.getAPIResult(Utils.getUrlForApi("getTermsAndConditions/"), null);
				
				if (termsResult.getString("status").equals("success")) {
					JSONObject termsObj = termsResult.getJSONObject("data");
					terms = termsObj.getString("text");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (!success) {
			showError();
		}
		else{
			// Theming and the list are applied only on success. The list block is made visible at
			// the end, so it appears only once it has been filled.
			loadTheme(Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES_LINK_ACCOUNT);
			View listBlock = rootView.findViewById(R.id.listBlockView);
			ThemeManager.styleListBlock(listBlock);
			ThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.selectAccountLblView));
			ThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.enterCredentialsLblView));
			ThemeManager.makeBody((TextView)rootView.findViewById(R.id.settings_usernameLblView));
			ThemeManager.makeBody((TextView)rootView.findViewById(R.id.settings_hsaAccountPasswordLblView));
			TextView readTermsLink = (TextView)rootView.findViewById(R.id.readLblView);
			ThemeManager.makeBodyBold(readTermsLink);
			TextView termsTextView = (TextView)rootView.findViewById(R.id.settings_hsaAccountTermsView);
			ThemeManager.makeBody(termsTextView);
			ThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_usernameView));
			ThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_hsaAccountPasswordView));
			ThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView1));
			ThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView2));
			ThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView3));
			
			CheckBox  agreeTermsCheckBox = (CheckBox)rootView.findViewById(R.id.settings_hsaTermsView);
			ThemeManager.styleCheckmark(getActivity(), agreeTermsCheckBox, null);
			ThemeManager.applyListBlockPadding(agreeTermsCheckBox);
			ThemeManager.makeBody((TextView)rootView.findViewById(R.id.agreeTermsLblView));
			View layout = rootView.findViewById(R.id.ckLayoutView);
			ThemeManager.applyListBlockPadding(layout);
			
			RadioGroup accountsRadioGroup = (RadioGroup) rootView.findViewById(R.id.settings_hsaAccountsView);
			ThemeManager.applyListBlockPadding(accountsRadioGroup);
			// Button IDs start at 1 so that none equals -1, the value a RadioGroup reports when
			// nothing is checked. For example, accounts with IDs "7" and "9" get buttons 1 and 2,
			// and the map becomes {1:"7", 2:"9"}.
			int index = 1;
			for (UserExternalAccount account : accountList) {
				RadioButton radioButton = new RadioButton(context);
				ThemeManager.styleRadioButton(getActivity(), radioButton);
				radioButton.setId(index);
				accountIDMap.put(index, account.getId());
				index++;
				ThemeManager.makeBodyBold(radioButton);
				radioButton.setText(account.getAccountName());
				// A lone account is pre-selected, so the selection check in submitData passes
				// without a tap.
				if(accountList.size() == 1){
					radioButton.setChecked(true);
				}
				accountsRadioGroup.addView(radioButton);
			}
			// terms stay null when the terms request did not succeed
			if (terms != null) {
				termsTextView.setText(Html.fromHtml(terms));
			}
			listBlock.setVisibility(View.VISIBLE);
		}
	}
}
}
