/*
 * Fills a static hospital details screen from JSON passed in through the fragment arguments, with
 * no network call. onCreateView reads the results type from "action" and stores param1 as a
 * procedure or as kaiserID depending on that type. It stores param2 as the procedure name, then
 * parses "json_data" into a TransparencyObject and hands it to displayHospitalDetails. That method
 * writes the address, phone, price and survey results into the inflated view and applies theme
 * styles. The results type decides which price labels and sections appear, so it must be read
 * before the JSON is displayed.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.TransparencyObject;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHospitalDetailsFragment extends MhcFragment {
	private final static String TAG = "SearchHospitalDetailsFragment";

	private View rootView;

	String kaiserID;
	String procedure;
	String procedureName;
	
	/**
	 * Defaults to the procedures type when no "action" argument is given.
	 */
	String resultsType = HOSPITALS_PROCEDURES;
	
	/**
	 * These are the expected "action" values. Any other string passes both the not-procedures and
	 * not-ratings checks below, so it is handled like HOSPITALS_KAISER.
	 */
	public static final String HOSPITALS_PROCEDURES = "HospitalsProcedures";
	public static final String HOSPITALS_KAISER = "HospitalsKaiser";
	public static final String HOSPITALS_RATINGS = "HospitalsRatings";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.map));

		rootView = inflater.inflate(R.layout.hospital_details_layout,
				container, false);

		if (getArguments().containsKey("action")) {
			resultsType = getArguments().getString("action");
		}

		// get the supplied parameters
		if (getArguments().containsKey("param1")) {
			
			// Only the procedures type stores param1 as the procedure; every other type, unknown
			// ones included, stores it as kaiserID.
			if (resultsType.equals(HOSPITALS_PROCEDURES))
				procedure = getArguments().getString("param1");
			else
				kaiserID = getArguments().getString("param1");
			
			procedureName = getArguments().getString("param2");
		}
		
		// Without "json_data", nothing is filled in and the layout keeps its default contents.
		if (getArguments().containsKey("json_data")) {
			String strJsonData = getArguments().getString("json_data");

			try {
				JSONObject jsonData = new JSONObject(strJsonData);
				
				TransparencyObject thisHospital = new TransparencyObject();
				thisHospital.fromJSON(jsonData);
				
				// This runs inside onCreateView, so text and styles are on rootView before it is
				// returned.
				displayHospitalDetails(thisHospital);

			} catch (JSONException e) {
				// malformed data: leave the details empty
			}
		}

		setRetainInstance(true);

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// hide info icon
		menu.findItem(R.id.action_infoContent).setVisible(false);

	}
	
	/**
	 * Writes one hospital's fields into rootView. resultsType and procedureName must already be
	 * set from the arguments.
	 */
	private void displayHospitalDetails(TransparencyObject thisHospital) {
		
		loadTheme(Constants.FIND_AND_COMPARE_HOSPITALS_DETAIL);
		
		TextView nameView = (TextView) rootView.findViewById(R.id.nameView);
		ThemeManager.styleSectionTitleHd2(nameView);
		nameView.setText(thisHospital.getName());

		TextView address1View = (TextView) rootView
				.findViewById(R.id.address1View);
		ThemeManager.makeBody(address1View);
		address1View.setText(thisHospital.getAddress1());

		TextView address2View = (TextView) rootView
				.findViewById(R.id.address2View);
		ThemeManager.makeBody(address2View);
		String address2Str = thisHospital.getAddress2();
		// The second address line is shown only when non-empty; otherwise its view keeps the
		// visibility set in the layout.
		if (!address2Str.isEmpty()) {
			address2View.setText(address2Str);
			address2View.setVisibility(View.VISIBLE);
		}

		TextView cityView = (TextView) rootView
				.findViewById(R.id.cityView);
		ThemeManager.makeBody(cityView);
		// For example, a city of "Springfield" and a zip of "12345" show as "Springfield, 12345".
		cityView.setText(thisHospital.getCity() + ", " + thisHospital.getZipCode());

		TextView phoneView = (TextView) rootView
				.findViewById(R.id.phoneView);
		ThemeManager.makeLink(phoneView);
		// A null or empty phone hides the view entirely, so no dial handler is attached.
		if ((thisHospital.getPhone() == null) || thisHospital.getPhone().isEmpty()) {
			phoneView.setVisibility(View.GONE);
		}
		else {
		  phoneView.setText(Utils.formatTelephoneNumber(thisHospital.getPhone(), "US"));
		  phoneView.setOnClickListener(new View.OnClickListener() {
		 
			   @Override
			   public void onClick(View v) {
			      TextView tView = (TextView) v;
			      // Dials the formatted text currently shown, not the raw number from the object.
			      UIHelper.dialPhone(getActivity(), tView.getText().toString());
			   }
			  });	
		}

		TextView procedureView = (TextView) rootView.findViewById(R.id.procedureView);
		procedureView.setText(procedureName);
										
		// Only procedure results swap in the average Medicare price label; other types keep the
		// label text from the layout.
		if (resultsType.equals(HOSPITALS_PROCEDURES)) {
			TextView priceLblView = (TextView) rootView.findViewById(R.id.priceLblView);
			priceLblView.setText(getString(R.string.avgMedicarePrice_lbl));
		}
		
		// Price and case count are filled for every type except ratings.
		if (!resultsType.equals(HOSPITALS_RATINGS)) {
			String priceStr = thisHospital.getAmount();
			String numberOfCasesStr = thisHospital.getNumberOfCases();

			TextView priceView = (TextView) rootView.findViewById(R.id.priceView);
			priceView.setText(Utils.formatAmountAsString(priceStr));

			// A case count of "*" is shown as "fewer than 11"; any other value is shown as given.
			if (numberOfCasesStr.equals("*")) {
		  		numberOfCasesStr = "fewer than 11";
		  	}
	
			TextView numberOfCasesView = (TextView) rootView.findViewById(R.id.numberOfCasesView);
			numberOfCasesView.setText(numberOfCasesStr);
		}
		
		// Ratings results hide the whole price block instead of filling it.
		if (resultsType.equals(HOSPITALS_RATINGS)) {
			rootView.findViewById(R.id.priceInfoLayout).setVisibility(View.GONE);
		}
		
		// The labels below only receive theme styles; their text comes from the layout. Views in
		// the hidden price block are styled as well.
		ThemeManager.makeBody((TextView) rootView.findViewById(R.id.priceCaveatView));
		
		ThemeManager
				.styleSectionTitleHd2((TextView) rootView.findViewById(R.id.patientSurveyLblView));
		
		ThemeManager.makeBody((TextView) rootView.findViewById(R.id.caveatView));
		
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView1));
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView2));
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView3));
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView4));
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView5));
		ThemeManager.makeBodyEmphasis(
				(TextView) rootView.findViewById(R.id.nationalAvgLblView6));
		
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.painControlledLblView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.helpLblView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.nursesCommLblView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.docCommLblView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.hospitalRecLblView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.hospitalRatingLblView));
		
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.procedureView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.priceLblView));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.priceView));
		ThemeManager.makeBodyEmphasis((TextView) 
				rootView.findViewById(R.id.numCasesLblView));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.numberOfCasesView));
		
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView1));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView2));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView3));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView4));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView5));
		ThemeManager.makeBody((TextView) 
				rootView.findViewById(R.id.nationalAvgView6));
		
		// Each survey result is copied from the object as given, with no formatting.
		TextView nurseCommResults = (TextView) rootView
				.findViewById(R.id.nurseCommView);
		ThemeManager.makeBody(nurseCommResults);
		nurseCommResults.setText(thisHospital.getNurseCommResults());
		
		TextView docCommResults = (TextView) rootView
				.findViewById(R.id.docCommView);
		ThemeManager.makeBody(docCommResults);
		docCommResults.setText(thisHospital.getDocCommResults());
		
		TextView helpResults = (TextView) rootView
				.findViewById(R.id.helpView);
		ThemeManager.makeBody(helpResults);
		helpResults.setText(thisHospital.getHelpResults());
		
		TextView painResults = (TextView) rootView
				.findViewById(R.id.painView);
		ThemeManager.makeBody(painResults);
		painResults.setText(thisHospital.getPainResults());
		
		TextView hospitalRatingResults = (TextView) rootView
				.findViewById(R.id.hospitalRatingView);
		ThemeManager.makeBody(hospitalRatingResults);
		hospitalRatingResults.setText(thisHospital.getHospitalRatingResults());
		
		TextView recHospitalResults = (TextView) rootView
				.findViewById(R.id.recHospitalView);
		ThemeManager.makeBody(recHospitalResults);
		recHospitalResults.setText(thisHospital.getRecHospitalResults());
		
		// The list block is styled last, after every view in it has its text.
		ThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));

	}
}
