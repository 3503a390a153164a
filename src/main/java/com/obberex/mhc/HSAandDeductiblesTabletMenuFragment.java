/*
 * Shows a user's HSA balances and carrier deductibles on a tablet screen with In Network and Out
 * of Network tabs. onCreateView builds a hidden tab bar and a detached content layout, and
 * onActivityCreated starts HSAAccountsTask. That task's background step calls the combined
 * deductible and HSA API, keeps the last carrier account with its plan type and link status in
 * fields, and stores the HSA accounts on the MhcUser singleton. onPostExecute then themes the
 * screen, adds one row per HSA account, hands the carrier to ddm and shows the bar only when there
 * is something to show. loadTabContent swaps in the content for the chosen tab, and the static
 * selectedTab carries that choice across instances.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the tab bar's delegate in onCreateView.
 */
public class HSAandDeductiblesTabletMenuFragment extends MhcFragment implements TabBar.TabSelected {

	
	public static final String IN_NETWORK_TAB = "In Network";
	public static final String OUT_NETWORK_TAB = "Out of Network";
	/**
	 * Static, so every instance shares it: loadTabContent records the tab last shown and onCreate
	 * resets it to startTab.
	 */
	static String selectedTab = IN_NETWORK_TAB;
	static String startTab = IN_NETWORK_TAB;
	/**
	 * Holds the last entry of carrierAccounts once the task runs; it stays null when the response
	 * has no carrier accounts, which hides the deductible chart and skips ddm setup.
	 */
	JSONObject carrier;
	/**
	 * Taken from the first in-network network that has one; a later carrier with such a network
	 * overwrites it.
	 */
	String vChartURL;
	DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();
	/**
	 * Starts true and is replaced by hasLinkedAccount from a successful response; false makes
	 * onPostExecute show the link_accounts message.
	 */
	boolean hasLinkedAccounts = true;
	/**
	 * Both start empty, so the carrier alert icon stays hidden unless a carrier reports them; a
	 * carrier lacking either key keeps the value set by an earlier carrier.
	 */
	String linkStatus = "";
	String linkErrorMessage = "";

	public enum Network
	{
	   IN_NETWORK,
	   OUT_OF_NETWORK
	}
	
	/**
	 * Set from a carrier's planType: familyAggregate gives FAMILY_AGG, familyEmbedded gives
	 * FAMILY, and anything else gives INDIVIDUAL.
	 */
	public enum PlanType
	{
		INDIVIDUAL,
		FAMILY,
		FAMILY_AGG
	}

	private static final String TAG = "HSAandDeductiblesTabletMenuFragment";
	/**
	 * Plan of the last carrier parsed; in this class it only picks the wording of the balance
	 * label.
	 */
	private PlanType plan = PlanType.INDIVIDUAL;
	private View contentView;
	private View rootView;
	LinearLayout tabContent;
	TabBar bar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new screen opens on startTab; reloads of this retained one keep the chosen tab.
		selectedTab = startTab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		setTitle( getResources().getString(R.string.accounts));
		// contentView is inflated detached. It is not added to rootView here; loadTabContent
		// places it into tabContent once ddm has filled it.
		rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);
		ThemeManager.makeTabControl(bar);
		// The titles are the strings that selectedTab and setSelectedTab use to pick a tab.
		bar.addTab(IN_NETWORK_TAB);
		bar.addTab(OUT_NETWORK_TAB);
        bar.init();
        // Stays hidden until onPostExecute finds HSA accounts or a carrier chart to show.
        bar.setVisibility(View.GONE);
		    // Inflate the layout for this fragment
		contentView = inflater.inflate(R.layout.hsa_and_carrier_accounts_layout, container, false);
		/* 
		 * Retain this fragment across configuration changes.
		 */
		setRetainInstance(true);
		
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
	    	// Runs on each activity creation; the task writes its results into this fragment's
	    	// fields and the MhcUser singleton before onPostExecute builds the views.
	    	task = new HSAAccountsTask(context);
	        
		//Launch task that gets data
		task.execute((Void)null);

	}

	@Override
	public void loadTabContent(String s) {
		selectedTab = s;

		// Weight 1 with MATCH_PARENT makes the content take the remaining space in tabContent.
		LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// The same contentView is added again on every tab switch, and adding a view that still
		// has a parent throws, so it is removed first.
		tabContent.removeAllViews();
		// ddm fills the plan's layout (family or aggregate) that init gave it, inside contentView.
		ddm.getContent(s, ddm.rootView != null ? ddm.rootView : contentView, getActivity());
		tabContent.addView(contentView, contentLayout);
		
	}

	/**
	 * Represents an asynchronous task used to load external accounts information 
	 */
	private class HSAAccountsTask extends MHCAsyncTask {
		
		public HSAAccountsTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				MhcUser user = MhcUser.getInstance();
				
				// These page ids ask the call for themes along with the data; onPostExecute
				// applies the in-network one.
				pageIds = new String[]{ Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS, Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK,Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_OUT_OF_NETWORK };
				JSONObject responseJSON = Utils.makeAPIAndMultipleThemeCalls("getUserDeductibleAndHSACombined", null, pageIds);
				// A status other than success records the error for showError and fails the task;
				// JSON lacking status or data throws and is caught below, which also fails it.
				if (responseJSON.getString("status").equals("success")) {
					
					if (responseJSON.has("extraData")) {
						JSONObject extraData = responseJSON.getJSONObject("extraData");
						setUnReportedPoints(extraData);
					}
					JSONObject dataJSON = responseJSON.getJSONObject("data");
					// getBoolean throws if hasLinkedAccount is missing, which fails the whole
					// load.
					hasLinkedAccounts = dataJSON.getBoolean("hasLinkedAccount"); 
					// Get info url
					infoURL = Utils.getInfoURL("Balances");
					
					if (dataJSON.has("carrierAccounts"))
					{
						JSONArray organizations = dataJSON.getJSONArray("carrierAccounts");
						// Each pass overwrites carrier, plan and, when present, the link fields,
						// so with two carriers the second one's data is what gets displayed.
						for (int j = 0; j < organizations.length(); j++) {
							 carrier = organizations.getJSONObject(j);
							 if (carrier.has("networks")) {
								JSONArray networks = carrier.getJSONArray("networks");
								for (int np = 0; np<networks.length();np++) {
									JSONObject network = networks.getJSONObject(np);
									if (network.getString("networkType").equals("inNetwork") && network.has("vChartURL")) {
										vChartURL = network.getString("vChartURL");
										// The break leaves only the network loop; the outer loop
										// still moves on to the next carrier.
										break;
									}
								}
								
							}
							 
							// Reset for each carrier, so a carrier without planType is INDIVIDUAL
							// rather than inheriting the previous carrier's type.
							plan = PlanType.INDIVIDUAL;
							if (carrier.has("planType")) {
								String planTypeString = carrier.getString("planType");
								// Any other planType leaves plan INDIVIDUAL.
								if (planTypeString.equals("familyAggregate"))
									plan = PlanType.FAMILY_AGG;
								else if (planTypeString.equals("familyEmbedded"))
									plan = PlanType.FAMILY;
							}
							
							if (carrier.has("linkStatus")) {
								linkStatus = carrier.getString("linkStatus");
							}
							
							if (carrier.has("linkErrorMessage")){
								linkErrorMessage = carrier.getString("linkErrorMessage");								
							}
						}
					}
					
					ArrayList<UserExternalAccount> accounts = new ArrayList<UserExternalAccount>();
					if (dataJSON.has("HSAAccounts"))
					{
						JSONArray accountsJSON = dataJSON.getJSONArray("HSAAccounts");
						
						// Every field is read with getString, so one account missing any key
						// throws and no accounts are stored.
						for (int j = 0; j < accountsJSON.length(); j++) {
							 JSONObject accountJson = accountsJSON.getJSONObject(j);
							 
					        UserExternalAccount externalAccount = new UserExternalAccount();  
					        externalAccount.setAccountName(accountJson.getString("name"));
					        externalAccount.setAccountValue(accountJson.getString("balanceString"));
					        externalAccount.setBalanceDate(accountJson.getString("balanceDate"));
					        externalAccount.setFetchedDate(accountJson.getString("fetchedDate"));
					        externalAccount.setId(accountJson.getString("userAccountID"));
					        externalAccount.setInfoURL(accountJson.getString("infoURL"));
					        externalAccount.setLinkStatus(accountJson.getString("linkStatus"));
					        externalAccount.setLinkErrorMessage(accountJson.getString("linkErrorMessage"));
					        externalAccount.setType(UserExternalAccount.AccountType.HSA);
					        accounts.add(externalAccount);
					        
						}
					}
					// The list is replaced even when empty, so accounts from an earlier load do
					// not linger.
					user.setExternalAccountList(accounts);
				} else {
					setError(responseJSON);
					return false;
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
				
				if (!success) {
					showError();
					return;
			    }
			 
		
		       
		        MhcUser user = MhcUser.getInstance();
				
	    		// Checked before touching views, since the task may finish after the activity has
	    		// gone.
	    		if ((HSAandDeductiblesTabletMenuFragment.this.getActivity() == null) 
	    				|| (HSAandDeductiblesTabletMenuFragment.this.getActivity().isFinishing())) return;

	    		loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK);
	    		displayEarnedPoints();
	    		View v = contentView.findViewById(R.id.hsa_accounts_linearlayout);	
	    		if (user.getExternalAccountList().size()  <= 0)
	    			v.setVisibility(LinearLayout.GONE);

	    		View vwDeductibleChart = contentView.findViewById(R.id.deductible_chart_layout);
	    		if (carrier == null && vwDeductibleChart != null) { 
	    			vwDeductibleChart.setVisibility(LinearLayout.GONE);
	    		}
	    		
	    		View cbView = contentView.findViewById(R.id.contentBlockView);
	    		 // With neither HSA accounts nor a carrier chart there is nothing to switch
	    		 // between, so the block and the bar stay hidden.
	    		 if ((v.getVisibility() == LinearLayout.GONE) &&
	    				 (vwDeductibleChart.getVisibility() == LinearLayout.GONE)) {
		    			
	    			 cbView.setVisibility(LinearLayout.GONE);
	    			 bar.setVisibility(View.GONE);
	    		 } else {
	    			 ThemeManager.makeContentBlock(cbView);
	    			 bar.setVisibility(View.VISIBLE);
	    		 }
	    		ThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView2));
	    		
	    		// Converts 10dp to pixels: density 2.0 gives 20, and the int cast drops fractions,
	    		// so 2.625 gives 26.
	    		final int padding = (int)(10 * context.getResources().getDisplayMetrics().density);
				
			   
	    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    		// Display external accounts
	    		LinearLayout hsaAccountsLayout = (LinearLayout) contentView.findViewById(R.id.hsa_accounts_linearlayout);
	    		
	    		for (UserExternalAccount account : user.getExternalAccountList()) {

					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(padding, padding, padding, padding);

					layout.setTag(account.getType());
					
					// Only HSA accounts get a row; the task stores no other type.
					if (account.getType().equals(UserExternalAccount.AccountType.HSA)) {
						
						View acctDetails = inflater.inflate(R.layout.hsa_and_carrier_hsaaccount, hsaAccountsLayout, false);
						TextView nameView = (TextView)acctDetails.findViewById(R.id.hsa_nameTextView);
						ThemeManager.makeFiguresLabel(nameView);
						nameView.setText(account.getAccountName());
						
						TextView amountView = (TextView)acctDetails.findViewById(R.id.hsa_amountTextView);
						ThemeManager.makeFiguresValue(amountView);
						amountView.setText(account.getAccountValue());
					
						TextView asOfView = (TextView)acctDetails.findViewById(R.id.hsa_asofTextView);
						ThemeManager.makeBody(asOfView);
						asOfView.setText(getResources().getString(R.string.balance_as_of) + " " +account.getBalanceDate());
						
						// The error text rides on the icon's tag, so the click handler reads it
						// from the clicked view instead of capturing account.
						if (account.getLinkStatus().equals("error")){
							Icon alertImageView = (Icon) acctDetails.findViewById(R.id.alertImageView);	
				            ThemeManager.setIcon(alertImageView, Theme.ALERT_ICON);
				            alertImageView.setVisibility(View.VISIBLE);
				            alertImageView.setTag(account.getLinkErrorMessage());
				            alertImageView.setOnClickListener(new View.OnClickListener(){
				            	@Override
				            	public void onClick(View v) {
				            		UIHelper.showMessageDialog(context, v.getTag().toString());
				            	}
				            });
				        }
				        hsaAccountsLayout.addView(acctDetails);
				        // A divider follows every row, including the last one.
				        ThemeManager.addContentDivider(getActivity(), hsaAccountsLayout);
					}
	    		}
	    		if (carrier != null) {		
	    			TextView balanceView1 = null;
	    			// On a phone ddm is not loaded, so balanceView1 stays null and the label keeps
	    			// its layout text.
	    			if (UIHelper.isTablet(getActivity())) {
						try {
							ddm.loadData(carrier);
							
							// This comes before ddm.init has a layout; the call at the end of this
							// method selects the tab again once init has run.
							bar.setSelectedTab(selectedTab);
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
						View view = null;
						// ddm's own plan, compared against HSAandDeductiblesMenuFragment's
						// PlanType, decides which layout is visible; the label below uses this
						// fragment's plan instead.
						if (ddm.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG))
				    	{
				    		view = contentView.findViewById(R.id.agg_layout);
				    		view.setVisibility(View.VISIBLE);
				    		contentView.findViewById(R.id.family_layout).setVisibility(View.GONE);
				    	}
				    	else
				    	{
				    		contentView.findViewById(R.id.agg_layout).setVisibility(View.GONE);
				    		view = contentView.findViewById(R.id.family_layout);
				    		view.setVisibility(View.VISIBLE);
				    	}
						
						ddm.init(getActivity(), view);
						balanceView1 = (TextView)view.findViewById(R.id.balanceView);
							
	    			}
	    			
	    			if (balanceView1 != null) {
			    		// Aggregate plans show the balance_for text followed by Family; other
			    		// plans show it followed by the user's first name.
			    		if (plan == PlanType.FAMILY_AGG)
			    			balanceView1.setText(context.getResources().getString(R.string.balance_for) + " Family");
			    		else
			    			balanceView1.setText(context.getResources().getString(R.string.balance_for) + " " + MhcUser.getInstance().getFirstName());
	    			}
	    		}
	    		
	    		// Carrier-level alert, shown only when the last carrier's link failed and came
	    		// with a message; tapping it shows that message.
	    		if (linkStatus.equals("error") && !linkErrorMessage.isEmpty()) {
	    			Icon alertImageView = (Icon) contentView.findViewById(R.id.ded_alertImageView);	
		            ThemeManager.setIcon(alertImageView, Theme.ALERT_ICON);
		            alertImageView.setVisibility(View.VISIBLE);
		            alertImageView.setTag(linkErrorMessage);
		            alertImageView.setOnClickListener(new View.OnClickListener(){
		            	@Override
		            	public void onClick(View v) {
		            		UIHelper.showMessageDialog(context, v.getTag().toString());
		            	}
		            });
				}
	    		
	    		
	    		
	    		//Format the hsa carrier configuation link
	    		ThemeManager.makeLink((TextView)contentView.findViewById(R.id.hsacarrier_configLblView));
	    		ThemeManager.makeBody((TextView) contentView.findViewById(R.id.hsacarrier_configDescLblView));
	    		ThemeManager.makeFiguresLabel((TextView) contentView.findViewById(R.id.balanceView));
	    		TextView tvConfigure = (TextView)contentView.findViewById(R.id.configTextView); 
	    		String message = "";
	    		// Not being linked takes precedence over missing data; when linked with a carrier
	    		// or any HSA account, message stays empty and tvConfigure keeps its layout state.
	    		if (!hasLinkedAccounts) {
	    			message = context.getResources().getString(R.string.link_accounts);
	    			ThemeManager.makeBody(tvConfigure);
	    		} else if (hasLinkedAccounts && carrier==null && user.getExternalAccountList().size()  <= 0) {
	    			message = context.getResources().getString(R.string.balance_data_not_available);
	    			ThemeManager.makeHeading2(tvConfigure);
	    		}
	    		if (!message.isEmpty()) {
	    			tvConfigure.setVisibility(View.VISIBLE);	
	    			tvConfigure.setText(message);
	    		}
	    		
	    		TextView configLinkView = (TextView)contentView.findViewById(R.id.hsacarrier_configLblView); 
	    		ThemeManager.makeLink(configLinkView);
	    		configLinkView.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) { 
						// Opens the HSACarrier link, passing mTwoPane along.
						UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
					}
				});
	    		
    			// Selects the tab again now that ddm.init has been given the family or aggregate
    			// layout.
    			bar.setSelectedTab(selectedTab);
		}
	}
}
