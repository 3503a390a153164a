/*
 * Fetches the user's combined deductible and HSA balance data on a background task and builds the
 * accounts screen from it. onCreateView inflates the layout hidden, and onActivityCreated starts
 * HSAAccountsTask. Its doInBackground calls the API together with three theme pages, keeps the
 * last carrier entry, its in-network chart URL, plan type and link status in fragment fields, and
 * stores the HSA accounts on the shared MhcUser instance. onPostExecute reads those fields and
 * that list to theme the views and add one row per HSA account. It then shows either the
 * deductibles module (tablet) or a WebView chart with a details link (phone), and reveals the main
 * layout last.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSAandDeductiblesMenuFragment extends MhcFragment {

    /**
     * Hidden in onCreateView and made visible only at the end of a successful onPostExecute; the
     * tablet branch declares a local of the same name that shadows this field.
     */
    View mainLayout;

    /**
     * Ends up holding the last element of carrierAccounts; stays null when there is none, which
     * hides the deductibles section and can select the "data not available" text.
     */
    JSONObject carrier;

    /**
     * Only used on tablets, where it is filled from the carrier JSON and bound to the chosen
     * layout.
     */
    DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();

    /**
     * Reset for each carrier, so it holds the last carrier's first in-network chart URL, or null;
     * onPostExecute appends the chart size to it before loading.
     */
    String vChartURL;

    /**
     * Defaults to true and is overwritten by the response's hasLinkedAccount flag; false shows the
     * link-accounts prompt.
     */
    boolean hasLinkedAccounts = true;
    /**
     * Unlike vChartURL, these are only overwritten when a carrier has the key, so a value from an
     * earlier carrier can remain; the empty default means no alert icon.
     */
    String linkStatus = "";
    String linkErrorMessage = "";

    public enum PlanType {INDIVIDUAL, FAMILY, FAMILY_AGG};
    public enum Network { IN_NETWORK, OUT_OF_NETWORK };

    private static final String TAG = "HSAandDeductiblesMenuFragment";
    private View rootView;
    /**
     * Stays INDIVIDUAL unless a carrier reports familyAggregate or familyEmbedded. It is reset
     * for each carrier, so the last carrier decides.
     */
    private PlanType plan = PlanType.INDIVIDUAL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setTitle(getResources().getString(R.string.accounts));
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.hsa_and_carrier_accounts_layout, container, false);
        mainLayout = rootView.findViewById(R.id.main_layout);
        // Kept hidden until the task has loaded data, so a failed load never shows half-built
        // content.
        mainLayout.setVisibility(View.GONE);
        // A retained fragment keeps its instance across configuration changes, so the fields
        // filled by the task survive a rotation.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The task runs its network work off the UI thread; its result is applied in
        // onPostExecute.
        task = new HSAAccountsTask(context);
        task.execute((Void)null);
    }

    private class HSAAccountsTask extends MHCAsyncTask {

        public HSAAccountsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                MhcUser user = MhcUser.getInstance();
                // The deductible data and the three theme pages (accounts, in-network details,
                // out-of-network details) come back in one combined call.
                pageIds = new String[] {Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS, Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK, Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_OUT_OF_NETWORK};
                JSONObject result = Utils.makeAPIAndMultipleThemeCalls("getUserDeductibleAndHSACombined", null, pageIds);
                // A non-success status records the error and returns false, so onPostExecute shows
                // the error and leaves the layout hidden.
                if(! result.getString("status").equals("success")){
                    setError(result);
                    return Boolean.FALSE;
                }
                if(result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

                result = result.getJSONObject("data");

                // getBoolean throws when the key is missing; the catch below turns that into a
                // failed task.
                hasLinkedAccounts = result.getBoolean("hasLinkedAccount");

                String resource = "Balances";

                infoURL = Utils.getInfoURL(resource);

                if(result.has("carrierAccounts")) {
                    JSONArray carrierAccounts = result.getJSONArray("carrierAccounts");

                    // Each pass overwrites carrier, so only the last carrier is displayed; earlier
                    // ones can still leave their linkStatus and linkErrorMessage behind.
                    for(int i = 0 ; i < carrierAccounts.length() ; i++) {
                        carrier = carrierAccounts.getJSONObject(i);
                        vChartURL = null;
                        if(carrier.has("networks")) {
                            JSONArray networksArray = carrier.getJSONArray("networks");
                            // Networks other than inNetwork are skipped, and the loop stops at the
                            // first inNetwork entry that has a URL. With [outOfNetwork with URL A,
                            // inNetwork without URL, inNetwork with URL B], vChartURL becomes B.
                            for(int j = 0 ; j < networksArray.length(); j++) {
                                JSONObject networkObj = networksArray.getJSONObject(j);
                                if(! networkObj.getString("networkType").equals("inNetwork"))
                                    continue;
                                if(networkObj.has("vChartURL"))  {
                                    vChartURL = networkObj.getString("vChartURL");
                                    break;
                                }
                            }
                        }
                        // Reset per carrier; any planType other than the two family values leaves
                        // INDIVIDUAL.
                        plan = PlanType.INDIVIDUAL;
                        if(carrier.has("planType")) {
                            String planTYpe = carrier.getString("planType");
                            if(planTYpe.equals("familyAggregate")) {
                                plan = PlanType.FAMILY_AGG;
                            } else if(planTYpe.equals("familyEmbedded")) {
                                plan = PlanType.FAMILY;
                            }
                        }
                        if(carrier.has("linkStatus")) {
                            linkStatus = carrier.getString("linkStatus");
                        }
                        if(carrier.has("linkErrorMessage")) {
                            linkErrorMessage = carrier.getString("linkErrorMessage");
                        }
                    }

                }
                // Every field is read with getString, which throws on a missing key, so one
                // incomplete HSA entry fails the whole task.
                ArrayList<UserExternalAccount> accounts = new ArrayList<UserExternalAccount>();
                if(result.has("HSAAccounts")) {
                    JSONArray accountsJson = result.getJSONArray("HSAAccounts");
                    for(int i = 0 ; i < accountsJson.length() ; i++) {
                        JSONObject obj = accountsJson.getJSONObject(i);
                        UserExternalAccount account = new UserExternalAccount();
                        account.setAccountName(obj.getString("name"));
                        account.setAccountValue(obj.getString("balanceString"));
                        account.setBalanceDate(obj.getString("balanceDate"));
                        account.setFetchedDate(obj.getString("fetchedDate"));
                        account.setId(obj.getString("userAccountID"));
                        account.setInfoURL(obj.getString("infoURL"));
                        account.setLinkStatus(obj.getString("linkStatus"));
                        account.setLinkErrorMessage(obj.getString("linkErrorMessage"));

                        account.setType(UserExternalAccount.AccountType.HSA);

                        accounts.add(account);

                    }
                }
                // The user's list is replaced even when empty, so onPostExecute can hide the HSA
                // block by checking its size.
                user.setExternalAccountList(accounts);
            }
            catch (Exception e) {
                // Any JSON or network exception is logged and reported as failure rather than
                // crashing the background thread.
                Log.e(TAG, "Exception", e);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @SuppressLint("CutPasteId")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // On failure the error is shown and nothing else runs, so mainLayout stays hidden.
            if(!success) {
                showError();
                return;
            }
            MhcUser user = MhcUser.getInstance();
            // The task can finish after the fragment's activity has gone or is closing; touching
            // views then is skipped.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Applies the accounts page theme fetched together with the data.
            loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS);
            displayEarnedPoints();

            //hsa accounts theme
            ThemeManager.makeContentBlock(rootView.findViewById(R.id.hsa_accounts_linearlayout));

            //deductibles theme
            ThemeManager.makeContentBlock(rootView.findViewById(R.id.deductible_chart_layout ));

            //configure link theme
            ThemeManager.makeLink((TextView) rootView.findViewById(R.id.hsacarrier_configLblView));
            ThemeManager.makeBody((TextView)rootView.findViewById(R.id.hsacarrier_configDescLblView));

            //deductible details theme
            ThemeManager.makeFiguresLabel((TextView)rootView.findViewById(R.id.balanceView));
            ThemeManager.makeBody((TextView)rootView.findViewById(R.id.networkTypeView));

            // No HSA accounts: the HSA block is hidden entirely.
            if(user.getExternalAccountList().size() <= 0) {
                rootView.findViewById(R.id.hsa_accounts_linearlayout).setVisibility(View.GONE);
            }


            // Without a carrier the deductible details section is hidden; the null check guards
            // layouts that lack this view.
            if(carrier == null) {
                View detailView = rootView.findViewById(R.id.ded_section_layout);
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                }
            }

            float density = context.getResources().getDisplayMetrics().density;
            // 10 dp in pixels; at density 2.0 this is 20 px.
            int padding = (int) (10 * density);


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout hsaLayout = (LinearLayout)rootView.findViewById(R.id.hsa_accounts_linearlayout);
            LinearLayout subLayout;
            // Only HSA-typed accounts produce a row, each inflated into hsaLayout and themed field
            // by field.
            for(UserExternalAccount account : user.getExternalAccountList()) {
                subLayout = new LinearLayout(context);
                subLayout.setOrientation(LinearLayout.VERTICAL);
                subLayout.setPadding(padding, padding, padding, padding);
                subLayout.setTag(account.getType());

                if(account.getType().equals(UserExternalAccount.AccountType.HSA)) {
                    View v = inflater.inflate(R.layout.hsa_and_carrier_hsaaccount, hsaLayout, false);
                    TextView textView = (TextView)v.findViewById(R.id.hsa_nameTextView);
                    ThemeManager.makeFiguresLabel(textView);
                    textView.setText(account.getAccountName());
                    textView = (TextView)v.findViewById(R.id.hsa_amountTextView);
                    ThemeManager.makeFiguresValue(textView);
                    textView.setText(account.getAccountValue());
                    textView = (TextView)v.findViewById(R.id.hsa_asofTextView);
                    ThemeManager.makeBody(textView);
                    textView.setText(getResources().getString(R.string.balance_as_of) + " " + account.getBalanceDate());

                    // An account whose link failed gets an alert icon whose tag carries the error
                    // message shown in a dialog on tap.
                    if(account.getLinkStatus().equals("error")) {
                        Icon alertImage = (Icon)v.findViewById(R.id.alertImageView);
                        ThemeManager.setIcon(alertImage, Theme.ALERT_ICON);
                        alertImage.setVisibility(View.VISIBLE);
                        alertImage.setTag(account.getLinkErrorMessage());
                        alertImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UIHelper.showMessageDialog(context, view.getTag().toString());
                            }
                        });
                    }

                    hsaLayout.addView(v);

                    // With more than one account a divider follows every row, the last included; a
                    // single account gets none.
                    if(1 < user.getExternalAccountList().size()) {
                        ThemeManager.addListDivider(getActivity(), hsaLayout);
                    }
                }

            }

            if(carrier != null) {
                // Tablets render the deductibles module inline; phones show a chart and a link to
                // a separate detail screen.
                if (UIHelper.isTablet(getActivity())) {
                    try {
                        // A load error is only logged; the layout is still chosen and initialised
                        // afterwards.
                        ddm.loadData(carrier);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }

                    View mainLayout;

                    // The layout is chosen from the module's plan, while the balance label below
                    // uses this fragment's plan field.
                    if(ddm.getPlan().equals(PlanType.FAMILY_AGG)) {
                        mainLayout = rootView.findViewById(R.id.agg_layout);
                        mainLayout.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.family_layout).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.agg_layout).setVisibility(View.GONE);
                        mainLayout = rootView.findViewById(R.id.family_layout);
                        mainLayout.setVisibility(View.VISIBLE);
                    }

                    // In-network starts selected before the module is initialised on this layout.
                    View selectedView = mainLayout.findViewById(R.id.inNetworkChoice);
                    selectedView.setSelected(true);

                    ddm.init(getActivity(), mainLayout);

                    TextView amountView = (TextView) mainLayout.findViewById(R.id.balanceView);
                    if(amountView != null) {
                        if(plan == PlanType.FAMILY_AGG) {
                            amountView.setText(context.getResources().getString(R.string.balance_for) + " Family");
                        } else {
                            amountView.setText(context.getResources().getString(R.string.balance_for) + " " + user.getFirstName());
                        }
                    }

                } else {
                    TextView tv = (TextView) rootView.findViewById(R.id.detailsLinkView);
                    ThemeManager.makeLink(tv);
                    if (tv != null) {
                        // The tap opens a detail activity with the whole carrier JSON as param1; a
                        // view without a tag gives detail_id the string "null".
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Bundle arguments = new Bundle();
                                arguments.putString("detail_type", "ExternalAccountDetail");
                                arguments.putString("detail_id", "" + view.getTag());
                                arguments.putString("param1", carrier.toString());
                                UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                            }
                        });
                    }

                    TextView textView = (TextView) rootView.findViewById(R.id.networkTypeView);
                    if (textView != null) {
                        // The label is fixed to in-network because the chart URL was taken from
                        // the in-network entry.
                        textView.setText("In Network");
                    }

                    WebView webView = (WebView) rootView.findViewById(R.id.carrier_chartView);
                    if (webView != null) {
                        webView.getSettings().setJavaScriptEnabled(true);
                        // Half the device width by the device height divided by 2.5, in pixels. On
                        // a 1080x1920 screen at density 3.0 this gives 540x768 px.
                        int width = UIHelper.getDeviceWidth(getActivity()) / 2;
                        int height = (int) (UIHelper.getDeviceHeight(getActivity()) / 2.5);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                        layoutParams.gravity = Gravity.CENTER;
                        webView.setLayoutParams(layoutParams);

                        // Chart size in dp is appended to the chart URL
                        if (vChartURL != null) {
                            // The pixel size is converted back to dp, so the example above appends
                            // "180/256/70/S/".
                            vChartURL += (int) (width / density) + "/" + (int) (height / density) + "/70/S/";
                            webView.loadUrl(vChartURL);
                        }
                    }

                    textView = (TextView) rootView.findViewById(R.id.balanceView);
                    if (textView != null) {
                        // Family-aggregate plans label the balance as the family's; all other
                        // plans use the user's first name.
                        if(plan == PlanType.FAMILY_AGG) {
                            textView.setText(context.getResources().getString(R.string.balance_for) + " Family");
                        } else {
                            textView.setText(context.getResources().getString(R.string.balance_for) + " " + user.getFirstName());
                        }
                    }
                }

            } //end if on carrier

            // The carrier alert needs both an error status and a non-empty message; unlike the HSA
            // rows, an empty message shows no icon.
            if(linkStatus.equals("error") && ! linkErrorMessage.isEmpty()) {
                Icon alertImage = (Icon)rootView.findViewById(R.id.ded_alertImageView);
                ThemeManager.setIcon(alertImage, Theme.ALERT_ICON);
                alertImage.setVisibility(View.VISIBLE);
                alertImage.setTag(linkErrorMessage);
                alertImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIHelper.showMessageDialog(context, view.getTag().toString());
                    }
                });
            }

            // Not linked gives the link prompt; linked with no carrier and no HSA accounts gives
            // "not available"; otherwise the text stays empty and the view is left untouched.
            String configText = "";
            if(! hasLinkedAccounts) {
                configText = context.getResources().getString(R.string.link_accounts);
            } else if(hasLinkedAccounts && carrier == null && user.getExternalAccountList().size() <= 0) {
                configText = context.getResources().getString(R.string.balance_data_not_available);
            }

            if(! configText.isEmpty()) {
                TextView tv = (TextView) rootView.findViewById(R.id.configTextView);
                ThemeManager.makeHeading2(tv);
                tv.setVisibility(View.VISIBLE);
                tv.setText(configText);
            }

            TextView tv = (TextView) rootView.findViewById(R.id.hsacarrier_configLblView);
            // The configure link navigates to the HSACarrier screen, passing the two-pane flag
            // through.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
                }
            });

            // This is the field set in onCreateView, not the tablet branch's local; it is revealed
            // only after all content is built.
            mainLayout.setVisibility(View.VISIBLE);

        }
    }

}
