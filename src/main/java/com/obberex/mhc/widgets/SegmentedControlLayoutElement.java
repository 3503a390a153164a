/*
 * Builds a horizontal row of tappable text segments from JSON page data, where each segment opens
 * its own in-app link when tapped. loadData must run first: it fills the ordered title list, the
 * title-to-link map and the selected title that the view-building step reads. getPageElementView
 * inflates the layout and hands it to loadPageElementView, which adds the segment views, reports
 * the measured height to the layout handler and records the selected segment. applyTheme then
 * styles the collected segment views, marking the selected one.
 */
package com.obberex.mhc.widgets;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentedControlLayoutElement extends PageLayoutElement {

    private final static String TAG = "SegmentedControlLE";

    /**
     * Maps each title to its inAppLink; when titles repeat, the later entry's link replaces the
     * earlier one.
     */
    HashMap<String, String> segments = new HashMap<>();
    /**
     * Keeps titles in JSON order, duplicates included, so segments appear in that order.
     */
    ArrayList<String> segList = new ArrayList<>();
    ArrayList<TextView> segmentViews = new ArrayList<>();
    /**
     * Stays null when selectedSegmentIndex is outside the array, so no segment is marked selected.
     */
    String selectedSegmentTitle;

    View selectedSegmentView;

    public SegmentedControlLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject dataObject) throws JSONException {
        super.loadData(dataObject);
        // Defaults to the first segment when the key is absent.
        int selectedSegmentIndex = dataObject.has("selectedSegmentIndex") ?
                dataObject.getInt("selectedSegmentIndex") : 0;
        if (dataObject.has("segments")) {
            JSONArray jsonArray = dataObject.getJSONArray("segments");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A segment missing "title" or "inAppLink" makes getString throw a JSONException,
                // which ends the load.
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                segList.add(jsonObj.getString("title"));
                segments.put(jsonObj.getString("title"), jsonObj.getString("inAppLink"));
                if (i == selectedSegmentIndex) {
                    selectedSegmentTitle = jsonObj.getString("title");
                }
            }
        }
        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity context, int parentId) {
        pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.ple_segmentedcontrol_layout, null);
        // Clears any tag on the fresh view so the already-loaded check in loadPageElementView does
        // not skip building it.
        pageLayoutElementView.setTag("");
        loadPageElementView(context, parentId, pageLayoutElementView);
        return pageLayoutElementView;
    }

    public View loadPageElementView(FragmentActivity context, int parentId, View elementView) {
        // view is already loaded for this element
        if (elementView.getTag().toString().equals(layoutElementID)) return elementView;
        // Returns early when the tag already matches this element's ID, which avoids adding a
        // second set of segments to a view that is already built.
        LinearLayout linearLayout = (LinearLayout) elementView;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) elementView.getLayoutParams();
        if (params != null) {
            params.setMargins(25, 25, 25, 25);
        }
        TableRow tableRow = linearLayout.findViewById(R.id.segmentedControlView);
        // Weight 1 makes every segment take an equal share of the row's width.
        TableRow.LayoutParams tableRowLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        // Dividers are 1 pixel wide and as tall as the row.
        TableRow.LayoutParams divRowLp = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);

        // create segmented controls from data
        for (int i = 0; i < segList.size(); i++) {
            String title = segList.get(i);
            TextView segmentView = new TextView(context);
            segmentView.setText(title);
            // The tag carries the segment's link so that the shared click logic can read it from
            // the clicked view.
            segmentView.setTag(segments.get(title));
            segmentView.setBackgroundColor(Color.WHITE);

            // navigate to the segment's in-app link
            segmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apiResponseHandler.navigateLink(v.getTag().toString());
                }
            });
            tableRow.addView(segmentView, tableRowLp);
            // Places a divider only between segments, so three segments give segment, divider,
            // segment, divider, segment.
            if (i < segList.size() - 1) {
                View divView = new View(context);
                divView.setTag("div");
                divView.setLayoutParams(divRowLp);
                tableRow.addView(divView);
            }
            // Only the text views are collected, not the dividers, because applyTheme styles this
            // list.
            segmentViews.add(segmentView);
            // When titles repeat, the last matching view becomes the selected one.
            if (title.equals(selectedSegmentTitle)) {
                selectedSegmentView = segmentView;
            }
        }
        elementView.setTag(layoutElementID);
        // determine height of layout and notify layout manager
        if (layoutHandler != null) {
            elementView.setTag(layoutElementID);
            // wait until the view has been measured
            ViewTreeObserver observer = elementView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = elementView.getMeasuredHeight();
                    // Waits until layout produces a real height, then removes the listener so the
                    // height is reported only once.
                    if (height > 0) {
                        elementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Checked again because the callback runs after a later layout pass, not
                        // during this method.
                        if (layoutHandler != null)
                            layoutHandler.setElementHeight(elementView.getTag().toString(), height);
                    }
                }
            });
        }
        elementView.clearFocus();
        return elementView;
    }

    @Override
    public void applyTheme() {
        // selectedSegmentView may be null when no title matched the selected index.
        ThemeManager.styleSegmentedControl(pageLayoutElementView, segmentViews, selectedSegmentView);
    }
}
