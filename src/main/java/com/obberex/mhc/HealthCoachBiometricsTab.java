/*
 * Builds a health coach biometrics view from a JSON payload. getContent inflates the layout and
 * reads the nested healthCoachData object. If biometrics are not completed, it shows a no-values
 * message and hides the chart. Otherwise it sizes a chart URL, loads it into a JavaScript-enabled
 * WebView and passes the list array to loadList. loadList builds one range bar row per entry
 * through getView, then may add an incomplete-data notice with a link. loadList reads contentView
 * and healthCoachData, both set by getContent, so getContent has to run first.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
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
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.widgets.Icon;
import com.obberex.mhc.widgets.RangeBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates the Health Coach tab that shows biometric values in a chart
 * and as a list of range bars under it.
 */
public class HealthCoachBiometricsTab {

    public static String TAG = "HealthCoachBiometricsTab";

    /**
     * Set once by the constructor and passed unchanged to every UIHelper navigation call made from
     * rows and links.
     */
    boolean mTwoPane = false;
    /**
     * Root of the inflated layout, replaced on each getContent call; loadList looks up its
     * containers here.
     */
    View contentView;
    boolean biometricsCompleted = false;
    FragmentActivity activity;
    /**
     * Kept by getContent so loadList can read the dataIncomplete flag and text after the rows are
     * built.
     */
    JSONObject healthCoachData;

    /**********************
     * getContent
     * Loads the chart and the RangeBarViews into the healthcoach layout
     **********************/
    public View getContent(JSONObject data){
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout params are not applied here.
        contentView = inflater.inflate(R.layout.healthcoach_layout, null);

        try {
            // save for reuse with buttons at bottom
            healthCoachData = data.getJSONObject("healthCoachData");

            // A missing key throws here, and the catch below returns the bare layout with neither
            // chart nor list.
            biometricsCompleted = healthCoachData.getBoolean("biometricsCompleted");

            // This early return skips the chart and the list entirely; only the message block is
            // styled.
            if(!biometricsCompleted){
                View contentBlockWrapper = contentView.findViewById(R.id.contentBlockView);
                ThemeManager.makeContentBlock(contentBlockWrapper);
                TextView nobioValuesView = (TextView) contentView.findViewById(R.id.healthcoach_nobioValuesView);
                ThemeManager.makeHeading2(nobioValuesView);

                // message changes based on module enabled
                if (!MhcUser.getInstance().isModuleEnabled(MhcUser.Menu.ASSESSMENT))
                    nobioValuesView.setText(activity.getResources().getString(R.string.no_bio_data));

                // The message starts hidden in the layout and is shown only on this path.
                nobioValuesView.setVisibility(View.VISIBLE);

                View chartContainer = contentView.findViewById(R.id.chart_container);
                // The layout may lack a chart container, so it is hidden only when present.
                if (chartContainer!=null)
                    chartContainer.setVisibility(View.GONE);

                return contentView;
            }

            // Required once biometrics are completed; if absent, the exception skips both chart
            // and list.
            String chartURL = data.getString("chartURL");
            WebView chartView = (WebView) contentView.findViewById(R.id.healthcoach_chartView);

            if (chartView != null) {

                // display as a block
                View chartContainer = contentView.findViewById(R.id.chart_container);
                ThemeManager.makeContentBlock(chartContainer);

                chartView.setBackgroundColor(Color.TRANSPARENT);
                chartView.getSettings().setJavaScriptEnabled(true);

                // dimensions in pixels
                Point dms = UIHelper.getDeviceSize(activity);

                float devicePixelDensity = activity.getResources().getDisplayMetrics().density;
                // Divides the pixel width by density to get density-independent units; for example
                // 1080 px at density 2.625 gives 411.
                int subtractBoxMargins =  (int) (UIHelper.getDeviceWidth(activity) / devicePixelDensity);
                int chartWidth = (int) (subtractBoxMargins * 0.80); // 80% of content block
                int subtractWidth =  (int) (MhcUser.getInstance().theme.getCbBoundaryWidth() / devicePixelDensity);
                int subtractHeight = 4;
                // Height is a quarter of the screen height in the same units; for example 2160 px
                // at 2.625 gives 2160 / 10.5 = 205.
                int chartHeight = (int) (dms.y / (devicePixelDensity * subtractHeight));

                // chart size and options are appended to the URL as path segments
                chartURL += (chartWidth-subtractWidth) + "/"
                           + chartHeight + "/"
                           + Constants.WELLNESS_HEALTHCOACH_BIOMETRICS + "/"
                           + "L" + "/";

                // With a 411 wide screen, chart width 328 and a boundary of 8, the appended
                // segments read 320/205/, then the constant and L. They follow chartURL directly
                // with no separator before the width.
                chartView.loadUrl(chartURL);
            }

            // create the list of biometric values
            JSONArray list = data.getJSONArray("healthCoachList");
            // Runs only after a successful chart setup or when the layout has no chart view.
            loadList(list);

        } catch (JSONException e) {
            // Errors are only logged; whatever was built so far is still returned.
            e.printStackTrace();
        }

        return contentView;
    }

    /**********************
     * loadList
     * Loads list array into the healthcoach_itemsLayout container
     **********************/
    public void loadList(JSONArray list) {
        LinearLayout container;

        container = (LinearLayout) contentView.findViewById(R.id.healthcoach_itemsLayout);
        ThemeManager.styleListBlock(container);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        container.removeAllViews();
        container.refreshDrawableState();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject listItem = list.getJSONObject(i);
                // Not attached on inflate, so the row gets the container's layout params but is
                // added explicitly below after being filled.
                View view = inflater.inflate(R.layout.range_bar_layout, container, false);
                UIHelper.addTouchFeedback(view);
                view = getView(listItem, view);
                ThemeManager.applyListBlockPadding(view);
                container.addView(view);

                // A divider follows every row, including the last.
                ThemeManager.addListDivider(activity,container);
            }

            // add notice of incomplete data
            boolean dataIncomplete = healthCoachData.getBoolean("dataIncomplete");
            // Both keys are required; if either is missing, the notice is skipped, but rows
            // already added stay.
            String  dataIncompleteText = healthCoachData.getString("dataIncompleteText");
            // only show message if module enabled
            if (MhcUser.getInstance().isModuleEnabled(MhcUser.Menu.ASSESSMENT) &&
                    dataIncomplete && dataIncompleteText!=null) {
                // link to Assessment

                TextView incompleteWarningView = (TextView) contentView.findViewById(R.id.healthcoach_incompleteWarningView);
                ThemeManager.makeBody(incompleteWarningView);
                ThemeManager.applyListBlockPadding(incompleteWarningView);

                incompleteWarningView.setText(dataIncompleteText);
                incompleteWarningView.setVisibility(View.VISIBLE);

                TextView incompleteLinkView = (TextView) contentView.findViewById(R.id.healthcoach_incompleteWarningLinkView);
                ThemeManager.makeLink(incompleteLinkView);
                // The link label is fixed text, not a string resource.
                incompleteLinkView.setText("Health Assessment");
                incompleteLinkView.setVisibility(View.VISIBLE);

                // go to the health Assessment
                incompleteLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the assessment destination using the same two-pane flag as the
                        // rows.
                        UIHelper.navigateLink(activity,"MyAssessment",mTwoPane);
                    }
                });

            }
        } catch (JSONException e) {
            // An exception from any row's getView also lands here, so later rows and the notice
            // are skipped.
            e.printStackTrace();
        }
    }

    /**********************
     * getView
     * Fills a range bar row from a list item and opens its detail on click
     **********************/
    private View getView(final JSONObject jsonObject, View view) throws JSONException
    {
        // the health risk or biometric name to display
        String name = jsonObject.getString("name");

        // These keys are required; a missing one throws out of getView and stops the loop in
        // loadList.
        String riskLevel = jsonObject.getString("riskLevel");
        String riskDisplayString = jsonObject.getString("riskDisplayString");
        boolean valueIsUnknown = jsonObject.getBoolean("valueIsUnknown");

        // numeric grid range values (grid range will vary); unparsable values default to 0
        float lowLimit = 0.0F;
        // Only parse failures fall back to zero; a missing key still throws JSONException from
        // getString.
        try {
            lowLimit = Float.parseFloat(jsonObject.getString("lowLimit"));
        } catch (NumberFormatException ignored) {};
        float lowCutoff = 0.0F;
        try {
            lowCutoff = Float.parseFloat(jsonObject.getString("lowCutoff"));
        } catch (NumberFormatException ignored) {};
        float highCutoff = 0.0F;
        try {
            highCutoff = Float.parseFloat(jsonObject.getString("highCutoff"));
        } catch (NumberFormatException ignored) {};
        float highLimit = 0.0F;
        try {
            highLimit = Float.parseFloat(jsonObject.getString("highLimit"));
        } catch (NumberFormatException ignored) {};

        // numeric result value (could indicate healthRisk or biometric result value)
        float riskValue = 0.0F;
        try {
            riskValue = Float.parseFloat(jsonObject.getString("riskValue"));
        } catch (NumberFormatException ignored) {};

        // The direction is passed as-is to the range bar, which decides how it is used.
        int direction = jsonObject.getInt("direction");

        // position the range arrow, and label the area
        RangeBarView rangeBar = (RangeBarView) view.findViewById(R.id.control);
        // The parsed limits, cutoffs, value and unknown flag all go to the range bar, which draws
        // the row.
        rangeBar.init(name, riskDisplayString,
                riskLevel, lowLimit, lowCutoff, highCutoff, highLimit,
                riskValue, direction, valueIsUnknown);

        // get chevron icon from theme manager
        ThemeManager.setIcon((Icon) view.findViewById(R.id.chevron_iconView), Theme.CHEVRON_ICON);

        final String itemType            = jsonObject.getString("type");
        final String itemID              = jsonObject.getString("healthRiskID");
        // Turned into the text "true" or "false" because the bundle carries it as a string
        // argument.
        final String dataIncomplete      = ""+jsonObject.getBoolean("dataIncomplete");

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                    Bundle arguments = new Bundle();

                    // Only the exact type "disease" opens a health risk detail; any other type
                    // opens a biometric value detail.
                    if (itemType.equals("disease")) {
                        arguments.putString("detail_type", "HealthRiskDetail");
                    } else {
                        arguments.putString("detail_type", "BiometricValueDetail");
                    }
                    arguments.putString("detail_id", "" + itemID);
                    arguments.putString("param1", dataIncomplete);

                    // The bundle holds the detail type, the item id and the incomplete flag for
                    // the detail screen.
                    UIHelper.startNewActivity(activity, arguments, mTwoPane);
            }


        });
        return view;
    }

    /**********************
     * HealthCoachBiometricsTab constructor
     **********************/
    public HealthCoachBiometricsTab(FragmentActivity activity,boolean twoPane)
    {
        // The activity provides inflaters, resources and navigation context for all later calls.
        this.activity = activity;
        mTwoPane = twoPane;
    }
}
