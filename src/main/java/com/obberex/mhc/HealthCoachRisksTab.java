/*
 * Builds the health-risks tab view from a JSON object that holds a "healthCoachData" block, a
 * "chartURL" and a "healthCoachList" array. getContent first reads the coach flags into fields. If
 * the assessment is not completed, it shows only a no-risks heading. Otherwise it loads a chart
 * sized to the screen into a WebView and then calls loadList. loadList builds one range-bar row
 * per list entry through getView and may add an incomplete-data warning with a link. contentView
 * and the data-incomplete fields are set by getContent and read by loadList, so getContent must
 * run first.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.widgets.Icon;
import com.obberex.mhc.widgets.RangeBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCoachRisksTab {
	public static String TAG = "HealthCoachRisksTab";

	View contentView;
	FragmentActivity activity;
	boolean mTwoPane = false;	
	boolean healthAssessmentCompleted = true;
	boolean dataIncomplete = false;
	String dataIncompleteText = "";
	
	public HealthCoachRisksTab(FragmentActivity activity, boolean twoPane) {
		this.activity = activity;
		mTwoPane = twoPane;
	}

	/**
	 * Any missing key raises a JSONException that is caught and printed. The partly built view is
	 * still returned, so a malformed payload gives a screen with missing parts rather than a
	 * crash.
	 */
	public View getContent(JSONObject risksList) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.healthcoach_layout, null);

		JSONObject coachData;
		try {
			coachData = risksList.getJSONObject("healthCoachData");
			dataIncompleteText = coachData.getString("dataIncompleteText");
			dataIncomplete = coachData.getBoolean("dataIncomplete");
			healthAssessmentCompleted = coachData.getBoolean("healthAssessmentCompleted");
			// When the assessment is not completed, the chart container is hidden and the list is
			// never loaded. The early return skips both the chart URL and the "healthCoachList"
			// lookups.
			if (!healthAssessmentCompleted) {
				ThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));
				TextView noRisksView = (TextView) contentView.findViewById(R.id.healthcoach_noRisksView);
				ThemeManager.makeHeading2(noRisksView);
				noRisksView.setVisibility(View.VISIBLE);	
				View chartContainer = contentView.findViewById(R.id.chart_container);				
				if (chartContainer != null) chartContainer.setVisibility(View.GONE);
				return contentView;
			}
			
			String url = risksList.getString("chartURL");
			WebView web = (WebView) contentView.findViewById(R.id.healthcoach_chartView);
			if (web != null) {
				ThemeManager.makeContentBlock(contentView.findViewById(R.id.chart_container));
				web.setBackgroundColor(0);
				web.getSettings().setJavaScriptEnabled(true);
				Point size = UIHelper.getDeviceSize(activity);
				float sf = activity.getResources().getDisplayMetrics().density;

				int w = UIHelper.getDeviceWidth(activity);
				// Converts the pixel width to dp by dividing by the display density. For example,
				// 1080 px at density 3 gives 360 dp; 80% of that is 288, and a 6 px boundary is 2
				// dp, so the chart width becomes 286.
				w = (int) (w / sf);
				// chart size in dp: 80% of the screen width, less the content block boundary
				MhcUser user = MhcUser.getInstance();
				w = (int) (w * 0.8);
				w = w
						- (int) (user.theme.getCbBoundaryWidth() / sf);

				// The URL gets the dp width, then a quarter of the screen height in dp, then a
				// fixed "/28/L/" suffix. For example, 1920 px tall at density 3 gives 1920 / 12 =
				// 160, so the URL ends in "286/160/28/L/".
				url = url + w + "/" + (int) (size.y / (sf * 4)) + "/28/L/";
				web.loadUrl(url);
			}
			// This runs after the chart lookup. A missing "chartURL" key therefore also skips the
			// list.
			loadList(risksList.getJSONArray("healthCoachList"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return contentView;

	}

	/**
	 * Requires contentView from getContent. Existing rows are removed first, so repeated calls do
	 * not duplicate entries, and each row is followed by a divider. A JSONException from any entry
	 * stops the loop, keeping the rows already added and skipping the warning block.
	 */
	public void loadList(JSONArray list) {

		LinearLayout itemsLayout = (LinearLayout) contentView.findViewById(R.id.healthcoach_itemsLayout);
		ThemeManager.styleListBlock(itemsLayout);
		itemsLayout.removeAllViews();
		itemsLayout.refreshDrawableState();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		try {
			itemsLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				View view = null;
				view = inflater.inflate(R.layout.range_bar_layout, itemsLayout, false);
				view = getView(o, view);
				
				ThemeManager.applyListBlockPadding(view);
				itemsLayout.addView(view);
				ThemeManager.addListDivider(activity, itemsLayout);
				
			}
			
			MhcUser user = MhcUser.getInstance();
			// The warning appears only when the assessment module is enabled and the data is
			// flagged incomplete. An empty text still shows the warning and its link.
			if (user.isModuleEnabled(MhcUser.Menu.ASSESSMENT) && dataIncomplete && dataIncompleteText != null) {
				TextView incompleteWarningView = (TextView)contentView.findViewById(R.id.healthcoach_incompleteWarningView);
				ThemeManager.makeBody(incompleteWarningView);
				ThemeManager.applyListBlockPadding(incompleteWarningView);
				incompleteWarningView.setText(dataIncompleteText);
				incompleteWarningView.setVisibility(View.VISIBLE);	
				
				TextView warningLinkView = (TextView)contentView.findViewById(R.id.healthcoach_incompleteWarningLinkView);
				ThemeManager.makeLink(warningLinkView);
				warningLinkView.setText("Health Assessment");
				warningLinkView.setVisibility(View.VISIBLE);
				
				warningLinkView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The link goes to the assessment screen and passes the two-pane flag
						// along.
						UIHelper.navigateLink(activity, "MyAssessment", mTwoPane);						
					}
				});			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * name, riskLevel, riskDisplayString, valueIsUnknown, direction, type, healthRiskID and
	 * dataIncomplete are required. A missing one throws to loadList, which ends the list there.
	 * The five numeric values are read as strings and parsed separately.
	 */
	private View getView(JSONObject o, View v) throws JSONException {

		View view = v;
		String name = o.getString("name");
		String rating = o.getString("riskLevel");
		String display = o.getString("riskDisplayString");
		boolean unknown = o.getBoolean("valueIsUnknown");
		float lowLimit = 0f, nl_lowLimit = 0f, nl_highLimit = 0f, highLimit = 0f, value = 0f;

		// An unparsable number is ignored and leaves that value at 0. A missing key still throws
		// JSONException, because NumberFormatException does not catch it.
		try {
			lowLimit = Float.parseFloat(o.getString("lowLimit"));
		} catch (NumberFormatException e) {
		}

		try {
			nl_lowLimit = Float.parseFloat(o.getString("lowCutoff"));
		} catch (NumberFormatException e) {
		}

		try {
			nl_highLimit = Float.parseFloat(o.getString("highCutoff"));
		} catch (NumberFormatException e) {
		}

		try {
			highLimit = Float.parseFloat(o.getString("highLimit"));
		} catch (NumberFormatException e) {
		}
		
		try {
			value = Float.parseFloat(o.getString("riskValue"));
		} catch (NumberFormatException e) {
		}
		
		int direction = o.getInt("direction");
		RangeBarView cntl = (RangeBarView)view.findViewById(R.id.control);
		cntl.init(name, display, rating, lowLimit, nl_lowLimit, nl_highLimit, 
				highLimit, value, direction, unknown);
		
		Icon chevronView = (Icon)view.findViewById(R.id.chevron_iconView); 
		ThemeManager.setIcon(chevronView, Theme.CHEVRON_ICON);
		final String type = o.getString("type");		
		final String itemID = o.getString("healthRiskID");
		// The item's own dataIncomplete flag is passed on as the string "true" or "false".
		final String param = "" + o.getBoolean("dataIncomplete");
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bldl = new Bundle();
				// Items of type "disease" open a health-risk detail, and every other type opens a
				// biometric detail. Both get the risk ID and the flag string.
				if (type.equals("disease")) {
					bldl.putString("detail_type", "HealthRiskDetail");
				} else {
					bldl.putString("detail_type", "BiometricValueDetail");
				}
				bldl.putString("detail_id", "" + itemID);
				bldl.putString("param1", param);
				UIHelper.startNewActivity(activity, bldl, mTwoPane);
			}
		});

		return view;

	}
}
