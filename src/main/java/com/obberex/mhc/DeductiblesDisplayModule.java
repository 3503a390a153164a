/*
 * Turns a JSON payload of in-network and out-of-network deductibles into two UserDeductible
 * holders, then fills a caller-supplied view with the themed figures, chart and per-member rows
 * for one network. Calls must come in order: init, then loadData, then getContent once per network
 * tab. Before loadData has seen a "networks" key, getContent returns the view untouched. The row
 * builder and its help popups use the activity and root view stored by init, not the ones passed
 * to getContent. helpTextPosition is shared between two listeners: the touch listener writes it
 * and the coinsurance click listener reads it.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserDeductible;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda"})

public class DeductiblesDisplayModule {

  private static final String TAG = "DeductiblesDisplayModule";

  FragmentActivity activity;
  View rootView;

  UserDeductible inDeductible;
  UserDeductible outDeductible;
  // These start as empty strings because getContent calls equals, isEmpty and string concatenation
  // on them even when the payload lacked the key.
  String lastUpdated = "";
  String carrierName = "";
  String linkStatus = "";
  String linkErrorMessage = "";

  // Raw screen coordinates of the latest touch on the coinsurance help target. The touch listener
  // sets them just before the click listener uses them to place the help popup.
  Point helpTextPosition = new Point();

  // Stays INDIVIDUAL unless loadData sees planType "familyAggregate" or "familyEmbedded". getPlan
  // exposes this module-level value, not the per-network holders' copies.
  private HSAandDeductiblesMenuFragment.PlanType plan = HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL;

  // Must run before getContent. createDeductibleRowView reads these fields for link colours and
  // popups, and a null activity fails there as soon as an "Unavailable" cell is built.
  public void init(FragmentActivity activity,View view) {
    this.activity = activity;
    rootView = view;
  }

  public HSAandDeductiblesMenuFragment.PlanType getPlan() {
    return this.plan;
  }

  // A field is only overwritten when its key is present, so an earlier value survives if a later
  // payload omits that key. A "networks" key always replaces both holders with fresh ones, even if
  // the array is empty.
  public void loadData(JSONObject jsonData) throws JSONException {
    if (jsonData.has("linkStatus"))
      this.linkStatus = jsonData.getString("linkStatus");
    if (jsonData.has("linkErrorMessage"))
      this.linkErrorMessage = jsonData.getString("linkErrorMessage");
    if (jsonData.has("networks")) {
      inDeductible = new UserDeductible("inNetwork");
      outDeductible = new UserDeductible("outNetwork");
      JSONArray networks = jsonData.getJSONArray("networks");
      for (int i = 0; i < networks.length(); i++) {
        JSONObject network = networks.getJSONObject(i);
        UserDeductible deductible;
        // Any networkType other than "inNetwork" lands in the out-of-network holder. Two entries
        // of the same type share one holder: later scalar values overwrite earlier ones and member
        // rows are appended. A missing networkType throws JSONException to the caller.
        if (network.getString("networkType").equals("inNetwork")) {
          deductible = inDeductible;
        } else {
          deductible = outDeductible;
        }
        if (network.has("vChartURL"))
          deductible.setvChartURL(network.getString("vChartURL"));
        if (network.has("hChartURL"))
          deductible.sethChartURL(network.getString("hChartURL"));
        if (network.has("deductibleMaxPerMember"))
          deductible.setMaxMember(Utils.formatAmountAsString(network.getString("deductibleMaxPerMember")));
        if (network.has("deductibleMaxPerPlan"))
          deductible.setMaxFamily(Utils.formatAmountAsString(network.getString("deductibleMaxPerPlan")));
        if (network.has("coinsurance"))
          deductible.setCoinsurance(network.getString("coinsurance"));
        if (network.has("coinsuranceInfoText"))
          deductible.setCoinsuranceInfo(network.getString("coinsuranceInfoText"));
        if (network.has("outOfPocketMaxPerMember"))
          deductible.setOopMaxMember(Utils.formatAmountAsString(network.getString("outOfPocketMaxPerMember")));
        if (network.has("outOfPocketMaxPerPlan"))
          deductible.setOopMaxFamily(Utils.formatAmountAsString(network.getString("outOfPocketMaxPerPlan")));
        // Each member yields two parallel three-item rows, [name, spent, remaining], one for the
        // deductible table and one for out-of-pocket. A missing name becomes "Unknown" and a
        // missing amount becomes "Unavailable"; createDeductibleRowView turns that exact text into
        // a tappable link cell.
        if (network.has("members")) {
          JSONArray members = network.getJSONArray("members");
          for (int j = 0; j < members.length(); j++) {
            JSONObject member = members.getJSONObject(j);
            ArrayList<String> row = new ArrayList<>();
            if (member.has("name")) {
              row.add(member.getString("name"));
            } else {
              row.add("Unknown");
            }
            if (member.has("deductibleSpent")) {
              row.add(Utils.formatAmountAsStringWithCents(member.getString("deductibleSpent")));
            } else {
              row.add("Unavailable");
            }
            if (member.has("deductibleRemaining")) {
              row.add(Utils.formatAmountAsStringWithCents(member.getString("deductibleRemaining")));
            } else {
              row.add("Unavailable");
            }
            deductible.getMembers().add(row);

            row = new ArrayList<>();
            if (member.has("name")) {
              row.add(member.getString("name"));
            } else {
              row.add("Unknown");
            }
            if (member.has("outOfPocketSpent")) {
              row.add(Utils.formatAmountAsStringWithCents(member.getString("outOfPocketSpent")));
            } else {
              row.add("Unavailable");
            }
            if (member.has("outOfPocketRemaining")) {
              row.add(Utils.formatAmountAsStringWithCents(member.getString("outOfPocketRemaining")));
            } else {
              row.add("Unavailable");
            }
            deductible.getOopMembers().add(row);
          }
        }
      }
      // These keys are read only inside the "networks" branch, so without networks they are
      // ignored. The same list object is handed to both holders.
      if (jsonData.has("memberNames")) {
        JSONArray names = jsonData.getJSONArray("memberNames");
        ArrayList<String> memberNames = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
          memberNames.add(names.getString(i));
        }
        inDeductible.setMemberNames(memberNames);
        outDeductible.setMemberNames(memberNames);
      }
      // An unrecognised planType leaves this.plan as it was, which is INDIVIDUAL on first load.
      // That value is still pushed to both holders.
      if (jsonData.has("planType")) {
        String planType = jsonData.getString("planType");
        if (planType.equals("familyAggregate")) {
          this.plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG;
        } else if (planType.equals("familyEmbedded")) {
          this.plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
        }
        inDeductible.setPlan(this.plan);
        outDeductible.setPlan(this.plan);
      }
      if (jsonData.has("fetchedDate"))
        this.lastUpdated = jsonData.getString("fetchedDate");
      if (jsonData.has("name"))
        this.carrierName = jsonData.getString("name");
    }
  }

  // "Out of Network" selects the out-of-network holder and page theme; any other string selects
  // in-network. The theme is loaded before the styling calls below so that they use that page's
  // settings.
  public View getContent(String networkType, View view, FragmentActivity activity) {
    UserDeductible deductible;
    View rootView = view;
    final View contentView;
    String displayId;
    if (networkType.equals("Out of Network")) {
      displayId = Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_OUT_OF_NETWORK;
      ThemeManager.loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_OUT_OF_NETWORK);
      deductible = outDeductible;
    } else {
      displayId = Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK;
      ThemeManager.loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK);
      deductible = inDeductible;
    }
    // True when loadData never ran or the payload had no networks. The caller then gets its view
    // back with no styling or data.
    if (deductible == null) {
      return rootView;
    }
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));
    ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.deductiblesLabelView));
    ThemeManager.makeBody((TextView) rootView.findViewById(R.id.ded_max));
    ThemeManager.makeHeading2((TextView) rootView.findViewById(R.id.spentLabelView));
    ThemeManager.makeHeading2((TextView) rootView.findViewById(R.id.remainingLabelView));
    ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.coinsuranceLabelView));
    ThemeManager.makeBody((TextView)rootView.findViewById(R.id.coinsuranceView));
    ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.oopLabelView));
    ThemeManager.makeBody((TextView)rootView.findViewById(R.id.oop_max));
    ThemeManager.makeHeading2((TextView)rootView.findViewById(R.id.oopSpentLabelView));
    ThemeManager.makeHeading2((TextView)rootView.findViewById(R.id.oopRemainingLabelView));
    ThemeManager.makeBody((TextView)rootView.findViewById(R.id.lastUpdatedLabelView));
    ThemeManager.makeBody((TextView)rootView.findViewById(R.id.last_updated));
    ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.membersLabelView));
    ThemeManager.styleDivider(rootView.findViewById(R.id.dividerView1), Theme.CONTENT_DIVIDER,Theme.COLOR);
    ThemeManager.styleDivider(rootView.findViewById(R.id.dividerView2), Theme.CONTENT_DIVIDER,Theme.COLOR);
    ThemeManager.styleDivider(rootView.findViewById(R.id.dividerView3), Theme.CONTENT_DIVIDER,Theme.COLOR);
    ThemeManager.setIcon((Icon)rootView.findViewById(R.id.coinsuranceHelp), Theme.HELP_ICON);
    // Screen density converts the chart's pixel size to density-independent units for the chart
    // URL.
    float scale = activity.getResources().getDisplayMetrics().density;
    WebView row = rootView.findViewById(R.id.carrier_hChartView);
    if (row != null) {
      String url = deductible.gethChartURL();
      // The chart is 60% of the device width, cut to 70% of that in landscape, and its height is
      // one sixth of its width. Portrait, 1080 px at density 3: 648 x 108 px, sent as 216/36.
      // Landscape, 1920 px: 1152 becomes 806 (the compound assignment truncates 806.4), and the
      // height is 134.
      int chartWidth =(int)(UIHelper.getDeviceWidth(activity)* .6);
      int chartHeight;
      if (!UIHelper.isInLandscapeMode(activity)) {
        chartHeight = chartWidth / 6;

      } else {
        chartWidth *= .7;
        chartHeight = chartWidth / 6;
      }
      LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(chartWidth, chartHeight);
      layoutParams2.gravity = Gravity.CENTER;
      row.setLayoutParams(layoutParams2);
      row.getSettings().setJavaScriptEnabled(true);
      // Width, height, displayId and "L" are appended directly to the stored chart URL, each
      // followed by "/".
      row.loadUrl(url + (int) (chartWidth / scale) + "/" + (int) (chartHeight / scale) + "/" + displayId + "/L/");
    }
    // The alert icon appears only for status "error" with a non-empty message. The message is kept
    // in the view tag and read back when the icon is tapped.
    if (linkStatus.equals("error") && ! linkErrorMessage.isEmpty()) {
      final Icon alert = (Icon)rootView.findViewById(R.id.ded_alertImageView);
      if (alert != null) {
        ThemeManager.setIcon(alert, Theme.ALERT_ICON);
        alert.setVisibility(View.VISIBLE);
        alert.setTag(linkErrorMessage);
        alert.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UIHelper.showMessageDialog(activity,v.getTag().toString());
          }
        });
      }
    }

    TextView textView = (TextView) rootView.findViewById(R.id.ded_max);
    // An embedded family plan shows both the per-member and per-plan maximum, as in "(Max: A
    // Member/B Family)". Every other plan shows only the per-plan figure.
    textView.setText(deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY) ?
      "(Max: " + deductible.getMaxMember() + " Member/" + deductible.getMaxFamily() + " Family)" :
      "(Max: " + deductible.getMaxFamily() + ")");

    LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.deductibleMembersLayout);
    // The member tables are cleared before filling, so calling getContent again on the same view
    // does not duplicate rows.
    layout.removeAllViews();
    for (List<String> list : deductible.getMembers()) {
      layout.addView(createDeductibleRowView(inflater, list.get(0), list.get(1), list.get(2)));
    }

    final TextView ccView = (TextView) rootView.findViewById(R.id.coinsuranceView);
    contentView = ccView;
    ccView.setText(" you pay " + deductible.getCoinsurance());
    // Taps go to the coinsurance help icon, or to the coinsurance text when the layout has no such
    // icon.
    View uiView = rootView.findViewById(R.id.coinsuranceHelp);
    if (uiView == null) {
      uiView = contentView;
    }
    final String helpText = deductible.getCoinsuranceInfo();
    uiView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIHelper.displayContextHelp(activity, rootView, helpTextPosition, helpText);
      }
    });

    // Returning false leaves the event unconsumed, so the click still fires. Because a touch
    // arrives before its click, the position is already updated when the popup opens.
    uiView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        helpTextPosition.set((int)event.getRawX(),(int)event.getRawY());
        return false;
      }
    });


    textView = (TextView) rootView.findViewById(R.id.oop_max);
    textView.setText(deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY) ?
      "(Max: " + deductible.getOopMaxMember() + " Member/" + deductible.getOopMaxFamily() + " Family)" :
      "(Max: " + deductible.getOopMaxFamily() + ")");

    layout = (LinearLayout) rootView.findViewById(R.id.oopDeductibleMembersLayout);
    layout.removeAllViews();
    for (List<String> list : deductible.getOopMembers()) {
      layout.addView(createDeductibleRowView(inflater, list.get(0), list.get(1), list.get(2)));
    }
    // This list is optional in the layout and is skipped when absent.
    layout = (LinearLayout) rootView.findViewById(R.id.memberNamesList);
    if (layout != null) {
      layout.removeAllViews();
      for (String name : deductible.getMemberNames()) {
        TextView tv = new TextView(activity);
        ThemeManager.makeBody(tv);
        tv.setGravity(Gravity.CENTER);
        tv.setText(name);
        layout.addView(tv);
      }
    }
    textView = (TextView) rootView.findViewById(R.id.last_updated);
    // The fetched date is shown as received, followed by " from:"; the carrier name goes in its
    // own view below.
    textView.setText(" " + this.lastUpdated + " from:");

    textView = (TextView) rootView.findViewById(R.id.carrier);
    ThemeManager.makeBody(textView);
    textView.setText(this.carrierName);
    // && binds tighter than ||, so the condition reads: INDIVIDUAL, or FAMILY with exactly one
    // deductible row, or FAMILY_AGG with at most two member names. In those cases one blank row is
    // appended after the real rows in both tables.
    if (deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL) ||
      deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY) &&
      deductible.getMembers().size() == 1 ||
      deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG) &&
        deductible.getMemberNames().size() <= 2) {
      layout = (LinearLayout) rootView.findViewById(R.id.deductibleMembersLayout);
      layout.addView(createDeductibleRowView(inflater, "", "", ""));
      layout = (LinearLayout) rootView.findViewById(R.id.oopDeductibleMembersLayout);
      layout.addView(createDeductibleRowView(inflater, "", "", ""));
    }
    return rootView;
  }

  // Builds one row of the name, spent and remaining columns. Inflating with a null parent means
  // the row gets its layout params from the LinearLayout it is later added to. The names "User"
  // and "Family" get bold amounts. A cell whose text is exactly "Unavailable" gets the link colour
  // and opens a help popup anchored to that cell.
  private View createDeductibleRowView(LayoutInflater inflater, String name, String spent, String remaining) {
    View rowView = inflater.inflate(R.layout.deductibles_row_layout, null, false);
    TextView nameField = (TextView)rowView.findViewById(R.id.ded_name);
    ThemeManager.makeBodyBold(nameField);
    nameField.setText(name);
    TextView amountField = (TextView)rowView.findViewById(R.id.ded_spent);
    final TextView spentTarget = amountField;
    ThemeManager.makeBody(amountField);
    amountField = (TextView)rowView.findViewById(R.id.ded_remaining);
    final TextView remainingTarget = amountField;
    ThemeManager.makeBody(amountField);
    if (name.equals("User") || name.equals("Family")) {
      ThemeManager.makeBodyBold(spentTarget);
      ThemeManager.makeBodyBold(remainingTarget);
    }
    if (spent.equals("Unavailable")) {
      spentTarget.setTextColor(activity.getResources().getColor(R.color.linkColor));
      spentTarget.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UIHelper.displayContextHelp(activity,
            rootView, spentTarget, "This information is not currently available from your carrier.");
        }
      });
    }
    spentTarget.setText(spent);
    if (remaining.equals("Unavailable")) {
      remainingTarget.setTextColor(activity.getResources().getColor(R.color.linkColor));
      remainingTarget.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UIHelper.displayContextHelp(activity,
            rootView, remainingTarget, "This information is not currently available from your carrier.");
        }
      });
    }
    remainingTarget.setText(remaining);
    return rowView;
  }
}
