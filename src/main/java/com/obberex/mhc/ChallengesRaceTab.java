package com.obberex.mhc;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Race tab of a challenge from the race summary: the race status, the route's
 * milestones on the map (those that carry "latitude" and "longitude"), and the list of milestones
 * with the completed ones checked. Users who are not eligible see the ineligibility message
 * instead.
 */
public class ChallengesRaceTab {

    public static String TAG = "ChallengesRaceTab";

    FragmentActivity activity;
    boolean mTwoPane = false;

    public ChallengesRaceTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * raceMapView holds the race map; it is placed in the returned view. map may be null when the
     * map is not ready yet: the milestones are then placed once the map fragment inside raceMapView
     * hands its map over. A JSONException stops filling in at the failing key but still returns the
     * view.
     */
    public View getContent(View raceMapView, final JSONObject raceData, GoogleMap map) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);

        TextView statusView = (TextView) inflater.inflate(R.layout.generic_textview_layout, rootView, false);
        ThemeManager.makeContentBlock(statusView);
        ThemeManager.makeBody(statusView);
        rootView.addView(statusView);

        try {
            // Not eligible: only the server's message is shown, without map or milestones.
            if (!raceData.getBoolean("eligible")) {
                statusView.setText(Html.fromHtml(raceData.getString("ineligibilityMessage")));
                return rootView;
            }

            statusView.setText(getRaceStatus(raceData));

            JSONArray milestones = new JSONArray();
            if (raceData.has("map") && raceData.getJSONObject("map").has("milestones")) {
                milestones = raceData.getJSONObject("map").getJSONArray("milestones");
            }

            // The map and the milestone list share the height below the status.
            if (raceMapView.getParent() != null) {
                ((ViewGroup) raceMapView.getParent()).removeView(raceMapView);
            }
            rootView.addView(raceMapView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            final JSONArray routeMilestones = milestones;
            if (map != null) {
                placeMilestones(map, routeMilestones);
            } else {
                SupportMapFragment mapFragment = findMapFragment(activity.getSupportFragmentManager(), raceMapView);
                if (mapFragment != null) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            placeMilestones(googleMap, routeMilestones);
                        }
                    });
                }
            }

            ScrollView scrollView = new ScrollView(activity);
            LinearLayout listView = new LinearLayout(activity);
            listView.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(listView);
            rootView.addView(scrollView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            for (int i = 0; i < milestones.length(); i++) {
                JSONObject milestone = milestones.getJSONObject(i);

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);

                Icon checkView = new Icon(activity);
                ThemeManager.setIcon(checkView, milestone.getBoolean("isCompleted")
                        ? Theme.CHECKMARK_COMPLETE_ICON : Theme.CHECKMARK_INCOMPLETE_ICON);
                row.addView(checkView);

                TextView nameView = new TextView(activity);
                ThemeManager.makeBody(nameView);
                nameView.setText(milestone.getString("name"));
                nameView.setPadding(UIHelper.getPadding(activity, 10), 0, 0, 0);
                row.addView(nameView);

                ThemeManager.applyListBlockPadding(row);
                listView.addView(row);
                ThemeManager.addListDivider(activity, listView);
            }
            ThemeManager.styleListBlock(listView);

        } catch (JSONException e) {
            android.util.Log.e(TAG, e.toString());
        }

        return rootView;
    }

    /**
     * "The race starts on 05/01/2026.", "The race ended on 06/30/2026." or, while it runs, the
     * start date. Dates arrive as yyyy-MM-dd.
     */
    private String getRaceStatus(JSONObject raceData) throws JSONException {
        String startDate = raceData.getString("startDate");
        String startText = Utils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yyyy");

        if (raceData.getBoolean("isEnded")) {
            if (raceData.has("raceEndedDate")) {
                return "The race ended on "
                        + Utils.formatDateString(raceData.getString("raceEndedDate"), "yyyy-MM-dd", "MM/dd/yyyy") + ".";
            }
            return "The race has ended.";
        }
        if (Utils.isDate1BeforeDate2(Utils.getTodayDate("yyyy-MM-dd"), startDate, "yyyy-MM-dd")) {
            return "The race starts on " + startText + ".";
        }
        return "The race started on " + startText + ".";
    }

    /**
     * One marker per milestone that has coordinates, titled with its name. The camera goes to the
     * last completed milestone, or to the first one when none is completed.
     */
    private void placeMilestones(GoogleMap map, JSONArray milestones) {
        LatLng focus = null;
        try {
            for (int i = 0; i < milestones.length(); i++) {
                JSONObject milestone = milestones.getJSONObject(i);
                if (!milestone.has("latitude") || !milestone.has("longitude")) continue;

                LatLng position = new LatLng(milestone.getDouble("latitude"), milestone.getDouble("longitude"));
                boolean completed = milestone.getBoolean("isCompleted");
                map.addMarker(new MarkerOptions().position(position).title(milestone.getString("name"))
                        .snippet(completed ? "Completed" : "Not reached yet"));

                if (focus == null || completed) {
                    focus = position;
                }
            }
        } catch (JSONException e) {
            android.util.Log.e(TAG, e.toString());
        }

        if (focus != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, 6));
        }
    }

    /**
     * The map fragment whose view is inside raceMapView, searched through the activity's fragments
     * and their children.
     */
    private SupportMapFragment findMapFragment(FragmentManager fragmentManager, View raceMapView) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof SupportMapFragment && fragment.getView() != null
                    && isInside(fragment.getView(), raceMapView)) {
                return (SupportMapFragment) fragment;
            }
            if (fragment.isAdded()) {
                SupportMapFragment child = findMapFragment(fragment.getChildFragmentManager(), raceMapView);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isInside(View view, View container) {
        while (view != null) {
            if (view == container) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}
