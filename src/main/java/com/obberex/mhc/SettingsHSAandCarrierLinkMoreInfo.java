/*
 * Handles a follow-up step of account linking in which the server asks for additional information.
 * The account ID and two display texts come from the fragment's arguments under "param1" to
 * "param3"; the text is shown once the view is created. Submitting sends the typed text together
 * with the account ID. A reply that needs still more information starts a new screen with fresh
 * arguments. Otherwise the code shows a confirmation and navigates to "HSACarrier".
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsHSAandCarrierLinkMoreInfo extends MhcFragment {

	private static final String TAG = "SettingsHSAandCarrierLinkMoreInfo";
    private View rootView;
	private String accountID, additionalInfo;
	private boolean moreInformationNeeded = false;
	String promptText = "", info ="";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.link_account));
		// Inflate the layout for this fragment
    	rootView = inflater.inflate(R.layout.settings_hsacarrier_provide_moreinfo, container, false);
    	View listBlock = rootView.findViewById(R.id.listBlockView);
    	ThemeManager.styleListBlock(listBlock);
    	// getArguments() is dereferenced without a check, so the fragment must be created with an
    	// arguments Bundle. Each key is optional and is applied only if present.
    	if(getArguments().containsKey("param1")){
    		accountID = getArguments().getString("param1");
    	}
    	if(getArguments().containsKey("param2")){
    		// "param2" fills the view named as the prompt, while "param3" fills the view named as
    		// the account name, matching how the sending side puts info and promptText.
    		String promptMsg = getArguments().getString("param2");
    		TextView promptView = (TextView)rootView.findViewById(R.id.settings_hsaAccountMoreInfoView);
    		ThemeManager.makeBody(promptView);
    		promptView.setText(promptMsg);
    	}
    	if(getArguments().containsKey("param3")){
    		String accountNameMsg = getArguments().getString("param3");
    		TextView accountNameView = (TextView)rootView.findViewById(R.id.settings_hsaAccountPromptView);
    		ThemeManager.makeBody(accountNameView);
    		accountNameView.setText(accountNameMsg);
    	}

        setRetainInstance(true);
        return rootView;
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		menu.findItem(R.id.action_infoContent).setVisible(false);
		
	    MenuItem item = menu.findItem(R.id.action_submit);
	    TextView actionView = (TextView) item.getActionView();
	    actionView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The text is read at click time and stored in the field the task sends. It is
				// sent as typed, with no validation.
				TextView additionalInfoView = (TextView)rootView.findViewById(R.id.settings_hsaAdditionalInfoView);
				additionalInfo = additionalInfoView.getText().toString();
				
				task = new ProvideMoreInfoTask(context);
		        task.execute((Void)null);
				
			}});
	        
		item.setVisible(true);
	}
	private class ProvideMoreInfoTask extends MHCAsyncTask {

		String message = context.getResources().getString(R.string.acc_linked);
	
		public ProvideMoreInfoTask(Context context) {
			super(context);
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String urlString = Utils.getUrlForApi("provideAccountInformationNeeded/");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("accountID",accountID));
				nameValuePairs.add(new NameValuePair("additionalInfo",additionalInfo));
				JSONObject successResult = Utils.getAPIResult(urlString, nameValuePairs);
				if (!successResult.getString("status").equals("success")) {
					setError(successResult);
					return false;
				}
				if(successResult.has("extraData")){
					setUnReportedPoints(successResult.getJSONObject("extraData"));
				}
				JSONObject object = successResult.getJSONObject("data");
				// Unlike the optional keys, "moreInformationNeeded" is read without a has() check.
				// A reply without it throws, and the exception is logged as a failure.
				moreInformationNeeded = object.getBoolean("moreInformationNeeded");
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
                // This step can repeat: each reply that needs more information starts another
                // screen, carrying the same accountID with the new info and promptText.
                if(moreInformationNeeded){
					Bundle arguments = new Bundle();
		  			arguments.putString("detail_type", "ProvideInfoHSAandCarrierAccounts");
		  			arguments.putString("param1", accountID);
		  			arguments.putString("param2", info);
		  			arguments.putString("param3", promptText);
		  			UIHelper.startNewActivity(getActivity(),arguments,mTwoPane);
				}
				else{
					UIHelper.showMessageDialog(context, message);
					// Navigation is requested right after the dialog is shown, not from a button
					// listener.
					UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
				}
			}
		}
}
}
