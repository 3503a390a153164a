/*
 * Lists the member's benefit plans, each under its type heading with its logo, full name, optional
 * description and one row per summary document. onActivityCreated starts BenefitsSummaryTask,
 * whose doInBackground fetches the plans and their logos off the main thread into the shared plans
 * list and logos map. onPostExecute then reads both on the main thread to build the rows. plans is
 * read only after a successful fetch, which always assigns it first. A tapped row opens the
 * document screen, passing the document id and name as arguments.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserPlan;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* The class renders the member's benefit plans, each under its type heading with its summary
 * documents, and opens a document when one is selected
 */
public class BenefitsSummaryMenuFragment extends MhcFragment {
	private static final String TAG = "BenefitsSummaryMenuFrag";

	View rootView;
	/**
	 * Assigned in doInBackground and read in onPostExecute; null until the first fetch reaches its
	 * assignment.
	 */
	ArrayList<UserPlan> plans;

	/**
	 * Plan logos, fetched in the background and keyed by their URL.
	 */
	HashMap<String, Drawable> logos = new HashMap<String, Drawable>();

	public BenefitsSummaryMenuFragment() {
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The menu label ("Summary" or "Descriptions") comes as the title when the caller passes it.
		setTitle(title.isEmpty() ? "Summary" : title);

		rootView = inflater.inflate(R.layout.benefits_items_layout, container, false);

		// Keeps this fragment instance, including plans, across configuration changes.
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A new task runs each time the activity is created, so the list is fetched again after a
		// configuration change even though the instance is retained.
		task = new BenefitsSummaryTask(context);
		task.execute((Void) null);
	}

	public void onResume(){
		super.onResume();

		// On phones the screen is locked to portrait on every resume; tablets keep any
		// orientation.
		if(UIHelper.isPhone(getActivity()))
	        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Fetches the member's plans and their summary documents in the background and renders them
	 * when done.
	 */
	private class BenefitsSummaryTask extends MHCAsyncTask {

		public BenefitsSummaryTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{

				pageIds = new String[]{Constants.BENEFITS_DESCRIPTIONS};

				// getUserPlans takes no post parameters; the page id also selects which theme is
				// fetched alongside.
				JSONObject results = Utils.makePageAPIAndThemeCalls("getUserPlans", null,
						pageIds[0]);

				if (!results.getString("status").equals("success")){
					// we got an error
                    setError(results);
					return false;
				}

				if(results.has("extraData")) {
					setUnReportedPoints(results.getJSONObject("extraData"));
				}

				JSONObject data = results.getJSONObject("data");

				infoURL = Utils.parseJSON(data, "infoURL", "");

				plans = new ArrayList<UserPlan>();

				// Plans stay in the order the server sends them.
				JSONArray userPlans = data.getJSONArray("plans");
				for (int ctr = 0; ctr < userPlans.length(); ctr++) {
					// An exception on any plan fails the whole fetch and leaves plans partly
					// filled, but onPostExecute never reads it then.
					plans.add(_populatePlan(userPlans.getJSONObject(ctr)));
				}
			}
			catch(Exception ex){
				Log.e(TAG, "Exception", ex);
				return false;
			}

			return true;
		}

		/**
		 * Required keys throw JSONException, which fails the whole fetch. Each document becomes a
		 * name/value pair of its name and id. A logo that fails to load is logged and the plan is
		 * kept without it.
		 */
		private UserPlan _populatePlan(JSONObject planObject) throws JSONException {
			UserPlan plan = new UserPlan();

			plan.setName(planObject.getString("name"));
			plan.setFullName(planObject.getString("fullName"));
			plan.setType(planObject.getString("type"));
			// descriptiveText defaults to "", so the isEmpty check in onPostExecute needs no null
			// check.
			plan.setDescriptiveText(Utils.parseJSON(planObject, "descriptiveText", ""));

			// Optional: without the key the logo URL stays null and the logo fetch below is
			// skipped.
			if (planObject.has("logoURL"))
				plan.setLogoURL(planObject.getString("logoURL"));

			List<NameValuePair> documents = new ArrayList<NameValuePair>();
			JSONArray documentsArray = planObject.getJSONArray("documents");
			for (int ctr = 0; ctr < documentsArray.length(); ctr++) {
				JSONObject document = documentsArray.getJSONObject(ctr);
				documents.add(new NameValuePair(document.getString("name"), document.getString("id")));
			}
			plan.setDocuments(documents);

			try {
				// The URL is the map key, so two plans sharing a logo download it once. A decode
				// that yields null is still stored, so it is not retried and shows no image.
				if (plan.getLogoURL() != null && !plan.getLogoURL().isEmpty()
						&& !logos.containsKey(plan.getLogoURL())) {
					// Fetched here, on the background thread of doInBackground.
					InputStream is = (InputStream) new URL(plan.getLogoURL()).getContent();
					try {
						Drawable logoImage = Drawable.createFromStream(is, null);
						logos.put(plan.getLogoURL(), logoImage);
					} finally {
						// The stream is closed even when decoding throws.
						is.close();
					}
				}
			} catch (Exception ex) {
				// Only logo errors land here, so the plan is still returned and listed without a
				// logo.
				Log.e(TAG, "Exception", ex);
			}

			return plan;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}

			// If the activity has gone or is finishing, no views are built.
			if (getActivity() == null || getActivity().isFinishing())
				return;

			loadTheme(Constants.BENEFITS_DESCRIPTIONS);

			displayEarnedPoints();

			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.benefititems_linearLayoutView);
			// Clears rows from an earlier run so the list is not appended a second time.
			layout.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (!plans.isEmpty()) {

				for (UserPlan plan : plans) {

					// Heading such as "Medical Summary"
					TextView typeView = new TextView(context);
					ThemeManager.styleSectionTitleHd1(typeView);
					typeView.setText(plan.getPlanType());
					layout.addView(typeView);

					// Skips plans whose logo was absent, failed to download or decoded to null.
					if (plan.getLogoURL() != null && logos.get(plan.getLogoURL()) != null) {
						ImageView logoView = new ImageView(context);
						logoView.setImageDrawable(logos.get(plan.getLogoURL()));
						logoView.setAdjustViewBounds(true);
						ThemeManager.applyListBlockPadding(logoView);
						layout.addView(logoView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}

					TextView nameView = new TextView(context);
					ThemeManager.makeBodyEmphasis(nameView);
					ThemeManager.applyListBlockPadding(nameView);
					nameView.setText(plan.getFullName());
					layout.addView(nameView);

					if (!plan.getDescriptiveText().isEmpty()) {
						TextView descriptionView = new TextView(context);
						ThemeManager.makeBody(descriptionView);
						ThemeManager.applyListBlockPadding(descriptionView);
						descriptionView.setText(plan.getDescriptiveText());
						layout.addView(descriptionView);
					}

					ThemeManager.addListDivider(context, layout);

					// One row per document; the tag carries the document id.
					for (NameValuePair document : plan.getDocuments()) {

						View itemView = inflater.inflate(R.layout.generic_listitem_layout, layout, false);

						Icon chevron = (Icon) itemView.findViewById(R.id.chevron_iconView);
						ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

						TextView documentName = (TextView) itemView.findViewById(R.id.nameView);
						ThemeManager.makeBodyBold(documentName);
						documentName.setText(document.getName());

						// The click listener reads the document id back from this tag.
						itemView.setTag(document.getValue());
						UIHelper.addTouchFeedback(itemView);

						// Copied into a final local so the listener sees this row's name, not the
						// last one.
						final String documentTitle = document.getName();
						itemView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle arguments = new Bundle();
								arguments.putString("detail_type", "BenefitSummaryDocument");
								// These are the keys BenefitsSummaryDocumentFragment reads:
								// user_item_id becomes its documentID and title its screen title.
								arguments.putString("user_item_id", v.getTag().toString());
								arguments.putString("title", documentTitle);

								UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
							}
						});

						layout.addView(itemView);

						ThemeManager.addListDivider(context, layout);
					}
				}

			} else {
				// Shown when the member has no plan.
				View noPlansLayout = inflater.inflate(R.layout.no_items_mesg_layout, null, false);

				// An empty plans array shows the no-records message in place of the list.
				ThemeManager.styleNoItemsBlock(noPlansLayout, context.getResources().getString(R.string.no_records));
				layout.addView(noPlansLayout);
			}

			ThemeManager.styleListBlock(rootView.findViewById(R.id.benefititems_linearLayoutView));
		}
	}
}
