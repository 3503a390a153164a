/*
 * Shows deductible, coinsurance and out-of-pocket figures for one carrier account of the signed-in
 * user. onCreateView inflates the layout, reads detail_id from the arguments and searches the
 * shared user's external account list for an account whose type text equals it. The match is cast
 * to UserCarrier, its nine max, spent and remaining values are copied into text views, and gray
 * divider lines are added to two table rows around a last-updated label. Without the argument or a
 * match the layout is returned as inflated.
 */
package com.obberex.mhc;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserCarrier;
import com.obberex.mhc.data.UserExternalAccount;

public class HSAandDeductibleDetailFragment extends MhcFragment {

	public HSAandDeductibleDetailFragment() {
		// Set in the constructor so the name is in place before any lifecycle callback runs.
		screenName = "HSA & Deductible Details";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.deductibles));
		
		final View rootView = inflater.inflate(R.layout.hsa_and_carrier_account_detail, container, false);
		
		// Figures come from the account list already held by the shared MhcUser instance; nothing
		// is fetched here.
		MhcUser user = MhcUser.getInstance();
		
        if (getArguments().containsKey("detail_id")) {
        	String num = getArguments().getString("detail_id");
        	UserCarrier account = null;
        	
    		// The loop does not stop at the first match, so when several accounts share the type
    		// the last one wins. A matching account must be a UserCarrier or the cast throws
    		// ClassCastException.
    		for (int i=0;i<user.getExternalAccountList().size();i++) {
    			UserExternalAccount extAcc = user.getExternalAccountList().get(i);
    			if (extAcc.getType().toString().equals(num)) {
    				account = (UserCarrier) extAcc;
    			}
    		}
        	
            // With no match the views keep whatever the layout defines.
            if (account!=null) {
            	TextView value = ((TextView)rootView.findViewById(R.id.deductible_max_textView));
                value.setText(account.getDeductibleMax());
                
            	value = ((TextView)rootView.findViewById(R.id.deductible_spent_textView));
                value.setText(account.getDeductibleSpent());
            	
            	value = ((TextView)rootView.findViewById(R.id.deductible_remaining_textView));
                value.setText(account.getDeductibleRemaining());
            	
            	value = ((TextView)rootView.findViewById(R.id.coinsurance_max_textView));
                value.setText(account.getCoinsuranceMax());
                                   	
            	value = ((TextView)rootView.findViewById(R.id.coinsurance_spent_textView));
                value.setText(account.getCoinsuranceSpent());
                
                value = ((TextView)rootView.findViewById(R.id.coinsurance_remaining_textView));
                value.setText(account.getCoinsuranceRemaining());
                
                value = ((TextView)rootView.findViewById(R.id.outofpocket_max_textView));
                value.setText(account.getOutOfPocketMax());
                                   	
            	value = ((TextView)rootView.findViewById(R.id.outofpocket_spent_textView));
                value.setText(account.getOutOfPocketSpent());
                
                value = ((TextView)rootView.findViewById(R.id.outofpocket_remaining_textView));
                value.setText(account.getOutOfPocketRemaining());
                
            	// set a line between data and count
            	LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,  2, 1.0f);
            	// The height of 2 is in pixels, as LayoutParams sizes are, and weight 1 stretches
            	// the line across the row.
            	View divider = new View(context);
            	divider.setLayoutParams( layoutParams );
            	divider.setBackgroundColor(Color.GRAY);
            	TableRow layout = (TableRow)rootView.findViewById(R.id.acc_divider1_textView);
            	layout.addView(divider, layoutParams);
            	
            	// Add the last update datetime.
            	value = ((TextView)rootView.findViewById(R.id.lastUpdated_textView));
            	value.setGravity(Gravity.CENTER);  
                // The label is the last_updated string, a space, then the account's fetched date.
                value.setText(context.getResources().getString(R.string.last_updated)+" "+account.getFetchedDate());
            	
            	// set a line between data and count
            	layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,  2, 1.0f);
            	// A fresh View is needed because a view can have only one parent; adding the first
            	// divider to a second row would throw IllegalStateException.
            	divider = new View(context);
            	divider.setLayoutParams( layoutParams );
            	divider.setBackgroundColor(Color.GRAY);
            	layout = (TableRow)rootView.findViewById(R.id.acc_divider2_textView);
            	layout.addView(divider, layoutParams);

            	
            }
        }

		return rootView;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
		 menu.findItem(R.id.action_infoContent).setVisible(false); // always hide info icon for this page
    }
	
}
