/*
 * Loads the user's reward fulfillments and shows them in a list. onCreateView sets the title, page
 * id and info URL and inflates the layout. onActivityCreated then starts a background task that
 * calls the API and parses each item into a UserFulfillment. On the UI thread, onPostExecute
 * applies the page theme, binds the list and opens a detail screen for a tapped row. The
 * fulfillments list is filled off the main thread and read only after the task finishes.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("Convert2Lambda")

public class EarnedRewardsMenuFragment extends MhcFragment {

	private final static String TAG = "EarnedRewardsMenuFragment";
	/**
	 * Null until a task run reaches the parsing loop. Each run replaces it with a new list.
	 */
	ArrayList<UserFulfillment> fulfillments;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setTitle(getResources().getString(R.string.earned_rewards));
		this.setPageId(Constants.EARNED_REWARDS);
	
		rootView = inflater.inflate(R.layout.earned_rewards_layout, container, false);

		infoURL = Utils.getInfoURL("EarnedRewards");

		setHasOptionsMenu(true);
		// A retained instance keeps rootView and fulfillments across configuration changes instead
		// of rebuilding the fragment.
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task starts only once the activity exists, so onPostExecute can style views and open
		// detail screens.
		task = new EarnedRewardsTask(context);
		task.execute((Void)null);
	}

	/**
	 * AsyncTask for getting reward fulfillments
	 * 
	 */
	private class EarnedRewardsTask extends MHCAsyncTask {
		public EarnedRewardsTask(Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				pageIds = new String[] {Constants.EARNED_REWARDS};
				JSONObject jObj = Utils.makePageAPIAndThemeCalls("getUserRewardFulfillments", null, Constants.EARNED_REWARDS);
				// Any status other than "success" stores the error response and reports failure. A
				// missing "status" key throws and is caught below.
				if (!jObj.getString("status").equals("success")) {
					setError(jObj);
					return false;
				}
				if (jObj.has("extraData")) {
					JSONObject extra = jObj.getJSONObject("extraData");
					setUnReportedPoints(extra);
				}
				JSONArray data = jObj.getJSONArray("data");
				fulfillments = new ArrayList<>();
				// Every key is required. If one is missing, the exception ends the whole load as a
				// failure, even though earlier items are already in the list. Both dates are
				// reformatted from yyyy-MM-dd to MMM-dd-yyyy.
				for (int i = 0; i < data.length(); i++) {
					JSONObject frObj = data.getJSONObject(i);
					UserFulfillment fulfillment = new UserFulfillment();
					fulfillment.setId(frObj.getString("userRewardFulfillmentID"));
					fulfillment.setClientRewardId(frObj.getString("clientRewardID"));
					fulfillment.setRewardName(frObj.getString("fulfilledRewardName"));
					fulfillment.setAmount(frObj.getString("amountString"));
					fulfillment.setStatus(Utils.capitalize(frObj.getString("fulfillmentStatus")));
					fulfillment.setPendingDate(Utils.formatDateString(frObj.getString("pendingDate"),"yyyy-MM-dd","MMM-dd-yyyy"));
					fulfillment.setEarnedDate(Utils.formatDateString(frObj.getString("earnedDate"),"yyyy-MM-dd","MMM-dd-yyyy"));
					fulfillment.setEarnedFromText("From: " + frObj.getString("earnedFromText"));
					fulfillments.add(fulfillment);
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
				showError();
			} else {
				// The error path above runs before this check. Only the success path is skipped
				// once the fragment is detached or its activity is finishing.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;									// Don't bother if not connected to an activity
				}
				loadTheme(Constants.EARNED_REWARDS);							// Make this page's theme active
				displayEarnedPoints();
				ListView lv = (ListView)rootView.findViewById(R.id.earnedRewards_listView);
				ThemeManager.styleListViewDivider(lv);
				UserFulfillmentAdapter adapter = new UserFulfillmentAdapter(getActivity(),fulfillments);
				lv.setAdapter(adapter);
				// A position maps straight into fulfillments, which is the same list given to the
				// adapter. The listener is attached only when there are rows to tap.
				if (fulfillments.size() > 0) {
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							Bundle args = new Bundle();
							args.putString("detail_type","FulfillmentDetail");
							args.putString("user_item_id",fulfillments.get(position).getId());
							UIHelper.startNewActivity(getActivity(), args, mTwoPane);
						}
					});
				}
				ThemeManager.styleListBlock(lv);
			}
		}
	}
}
