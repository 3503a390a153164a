/*
 * Builds the doctor search form: first and last name fields plus a single-choice list of
 * specialties, with the search action launching the results screen. onActivityCreated clears the
 * form and starts TransparencyTask, which fetches all specialties in the background. Its
 * post-execute step styles the form and fills the list with an "Any" row, one fixed grouped row
 * and one row per fetched specialty. getSpecialtyRow builds each row and keeps the shared
 * taxonomyID field in step with the selected row. The search click reads that field together with
 * the two name fields.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDoctorsMenu extends MhcFragment {
	private final static String TAG = "SearchDoctorsMenu";

	private View rootView;

	EditText firstName;
	EditText lastName;
	/**
	 * Holds the tag of the selected specialty row; "" matches the preselected "Any" row.
	 */
	String taxonomyID;

	JSONArray data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.doctors));

		rootView = inflater.inflate(R.layout.search_doctor, container, false);

		firstName = (EditText) rootView.findViewById(R.id.search_firstname);
		lastName = (EditText) rootView.findViewById(R.id.search_lastname);

		// The page name is passed already percent-encoded.
		infoURL = Utils.getInfoURL("Hospital%20Details");

		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem infoItem = menu.findItem(R.id.action_infoContent);
		infoItem.setVisible(true);

		MenuItem action_search = menu.findItem(R.id.action_search);
		((TextView) action_search.getActionView())
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Values are read at tap time, so the results screen gets whatever is
						// typed and selected then; param3 is "" while "Any" is selected.
						Bundle args = new Bundle();
						args.putString("detail_type", "SearchResults");
						args.putString("param1", firstName.getText().toString());
						args.putString("param2", lastName.getText().toString());
						args.putString("param3", taxonomyID);
						
						UIHelper.startNewActivity(getActivity(), args, mTwoPane);
					}
				});
		action_search.setVisible(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// reset fields
		firstName.setText("");
		lastName.setText("");
		taxonomyID = "";

		// get the list of specialities
		task = new TransparencyTask(context);
		task.execute((Void) null);

	}

	private class TransparencyTask extends MHCAsyncTask {

		public TransparencyTask(Context c) {
			super(c);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				// This call needs no request parameters, so null is passed instead of a pair list.
				JSONObject jsonResponse = Utils.makePageAPIAndThemeCalls(
						"transparency/getAllSpecialties", null,
						Constants.FIND_AND_COMPARE_FIND_DOCTORS);

				if (jsonResponse.getString("status").equals("success")) {
					if (jsonResponse.has("extraData")) {
						// API response picked up some points
						JSONObject extraData = jsonResponse
								.getJSONObject("extraData");
						setUnReportedPoints(extraData);
					}

					data = jsonResponse.getJSONArray("data");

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

			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			loadTheme(Constants.FIND_AND_COMPARE_FIND_DOCTORS);

			ThemeManager
					.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.name_lblView));
			ThemeManager
					.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.speciality_lblView));
			
			ThemeManager.styleField(firstName);
			ThemeManager.styleField(lastName);

			displayEarnedPoints();

			try {

				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Add rows to table for each speciality
				LinearLayout specialitiesLayout = (LinearLayout) rootView.findViewById(R.id.specialities_layout);
				// Clearing first keeps a second run of the task from appending a duplicate list.
				specialitiesLayout.removeAllViews();

				// The "Any" row carries an empty tag and starts selected, matching the reset
				// taxonomyID.
				TextView row = getSpecialtyRow(vi, "Any", "");
				row.setSelected(true);
				specialitiesLayout.addView(row);
				
				ThemeManager.addListDivider(getActivity(), specialitiesLayout);

				// This grouped row's tag is a comma-separated string that becomes taxonomyID
				// unchanged when the row is chosen.
				row = getSpecialtyRow(vi,
						"General, Family & Internal Medicine", "2,9,33");
				specialitiesLayout.addView(row);

				ThemeManager.addListDivider(getActivity(), specialitiesLayout);

				// Add the specialities to the layout
				for (int i = 0; i < data.length(); i++) {
					JSONObject specObj = data.getJSONObject(i);

					row = getSpecialtyRow(vi, specObj.getString("name"),
							specObj.getString("taxonomyID"));
					
					specialitiesLayout.addView(row);

					ThemeManager.addListDivider(getActivity(), specialitiesLayout);
				}

				ThemeManager.styleListBlock(rootView);

			} catch (JSONException e) {
				// A bad entry stops the loop; rows added so far remain and styleListBlock is
				// skipped.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Creates a themed, selectable text row whose tag stores the given taxonomy ID for the click
	 * handler to copy into the fragment.
	 */
	private TextView getSpecialtyRow(LayoutInflater vi, String name,
			String taxonomyID) {

		TextView row = new TextView(getActivity());
		ThemeManager.makeBodyBold(row);
		ThemeManager.styleSelectableListItem(row);
		
		// Padding is in pixels: 10 above and 10 below, none at the sides.
		row.setPadding(0, 10, 0, 10);
		row.setText(name);
		row.setGravity(Gravity.LEFT);
		row.setTag(taxonomyID);
		
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected changes nothing.
				if (v.isSelected()) {
					return;
				}

				// remove other 'selected' from array of rows
				ViewGroup group = (ViewGroup) v.getParent();
				// Every child of the parent is cleared, dividers included, so at most one row
				// stays selected after the tap.
				for (int i = 0; i < group.getChildCount(); i++) {
					View rowView = group.getChildAt(i);
					if (rowView.isSelected()) {
						rowView.setSelected(false);
					}

				}

				v.setSelected(true);
				// For example, tapping the grouped row sets taxonomyID to "2,9,33", and tapping
				// "Any" sets it back to "".
				SearchDoctorsMenu.this.taxonomyID = v.getTag().toString();
			}
		});

		return row;
	}
}
