/*
 * Shows per-region Medicare prices for a zip code passed in through the fragment arguments.
 * onCreateView inflates a plain vertical layout and stores the zip. onActivityCreated then starts
 * FetchCostsTask, whose background step calls the region-prices endpoint and keeps the returned
 * array in medicarePrices. The post-execute step turns that array into one themed row per price,
 * or shows a no-results message when the array is empty. Both steps share the zipCode,
 * medicarePrices and rootView fields.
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
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCostsResultsFragment extends MhcFragment {
	private final static String TAG = "SearchCostsResultsFrag";
	
	private View rootView;

	/**
	 * Set only when the arguments hold "param1"; otherwise it stays null when the request is
	 * built.
	 */
	String zipCode;

	/**
	 * Filled by the background task. On a successful response it is never null, because
	 * getJSONArray throws when the key is missing and the catch then reports failure.
	 */
	JSONArray medicarePrices;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.costs));
		
		rootView = inflater.inflate(R.layout.generic_linear_layout, container,
				false);
		
		// get zip code from calling fragment
		if (getArguments().containsKey("param1")) {
			zipCode = getArguments().getString("param1");
		}
		
		setRetainInstance(true);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// load the cost prices
		task = new FetchCostsTask(context);
		task.execute((Void) null);
	}
	
	private class FetchCostsTask extends MHCAsyncTask {

		public FetchCostsTask(Context c) {
			super(c);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try { 
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    	
		    	nameValuePairs.add(new NameValuePair("zipCode", zipCode));

		    	// Any exception from here on, including a missing "status", "infoURL" or
		    	// "medicarePrices" key, ends in the catch below and returns false, so
		    	// onPostExecute shows the error.
		    	JSONObject jsonResponse = Utils.makePageAPIAndThemeCalls("transparency/getRegionPrices", nameValuePairs, Constants.FIND_AND_COMPARE_DOCTORS_COST);

		    	if (jsonResponse.getString("status").equals("success")) {
		    		if (jsonResponse.has("extraData")) {
		    			// API response picked up some points
		    			JSONObject extraData = jsonResponse.getJSONObject("extraData");
		    			setUnReportedPoints(extraData);
		    		}
		    		
	    			JSONObject data = jsonResponse.getJSONObject("data");
	    			// The info link comes from this response rather than a fixed page name.
	    			infoURL = data.getString("infoURL");

	    			medicarePrices = data.getJSONArray("medicarePrices");

		    	} else {
		    		setError(jsonResponse);
		    		return false;
		    	}

		    } catch (Exception e) { 
		    	Log.e(TAG, e.toString());
		        return false;
		    }   
		    
			return true;
		}


		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			
			if (!success) {
				// A critical error has occurred
				showError();
				
				return;
			}
			
			// The response may arrive after the user has left; drawing is skipped if the activity
			// is gone or closing.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			
			loadTheme(Constants.FIND_AND_COMPARE_DOCTORS_COST);
			displayEarnedPoints();
			

			// An empty array reuses the layout's no-results text view and adds no rows.
			if (medicarePrices != null && medicarePrices.length() == 0) {
				TextView noResultsMsg = (TextView) rootView.findViewById(R.id.dependents_noDependentsView);
				noResultsMsg.setVisibility(View.VISIBLE);
				
				return; 
			}
			
    		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    		// Add rows to the layout for each price
    		LinearLayout costsLayout = (LinearLayout) rootView.findViewById(R.id.generic_linearLayoutView);

			try {
				for ( int i=0; i< medicarePrices.length(); i++) {
					JSONObject price = medicarePrices.getJSONObject(i);

					// Inflated against costsLayout with attachToRoot false, so the row gets
					// matching layout params but is only added by the explicit addView below.
					View itemRow = vi.inflate(R.layout.search_costs_item_layout, costsLayout, false);

					TextView item_nameView = (TextView) itemRow.findViewById(R.id.cost_nameView);
					ThemeManager.makeHeading2(item_nameView);
					item_nameView.setText(price.getString("name"));

					TextView item_priceView = (TextView) itemRow.findViewById(R.id.cost_priceView);
					ThemeManager.makeBody(item_priceView);
					// The raw nonFacPrice string is passed to the formatter unchanged.
					item_priceView.setText(Utils.formatAmountAsString(price.getString("nonFacPrice")));

					costsLayout.addView(itemRow);
					
					// A divider follows every row, including the last one.
					ThemeManager.addListDivider(getActivity(), costsLayout);
				}
				
				ThemeManager.styleListBlock(costsLayout);

			} catch (JSONException e) {
				// A bad entry stops the loop; rows already added stay on screen and styleListBlock
				// is skipped.
				Log.e(TAG, e.toString());
			}
			
		}
		
		
	}

}
