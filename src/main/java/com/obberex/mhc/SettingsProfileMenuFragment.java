/*
 * Loads the user's profile from the server and lets the user edit username, password, email,
 * phones, home address and notification preferences, then sends the edits back. ProfileSettingTask
 * fetches getUserInformation and fills the fragment's fields. Its onPostExecute themes the views,
 * binds the loaded values and assigns the view fields. The submit action then copies those views
 * into an UpdateProfileTask, which validates each editable section, posts setUserInformation and
 * reports through a dialog. Server display modes ("edit", "view", "hide") decide which sections
 * are editable, read-only or gone, both when binding and when validating.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.AESCipher;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.LoginUtil;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the two tasks. ProfileSettingTask writes the loaded values (the current*
 * fields, display modes and flags), its onPostExecute assigns the view fields, and
 * UpdateProfileTask reads both. An update therefore depends on the load having bound its views
 * first.
 */
public class SettingsProfileMenuFragment extends MhcFragment {
    private static final String TAG = "SettingsProfileMenuFrag";
    private View rootView;
    private String email;
    /**
     * Whether the periodic summary option is offered at all; periodicEmailSummary is the user's
     * current choice for it, applied to the checkbox only when the option is offered.
     */
    private boolean periodicEmailSummaryEnabled = false;
    private boolean periodicEmailSummary = false;
    private String periodicEmailSummaryDescription;
    private String periodicEmailSummaryLabel;
    /**
     * Username decrypted from the profile response. After a successful save it is compared with
     * the submitted name to decide whether username_key is rewritten.
     */
    String username = "";
    EditText usernameView;
    EditText passwordView;
    EditText newPasswordView;
    EditText newPasswordRepeatView;
    EditText newEmailView;
    EditText address1View;
    EditText address2View;
    EditText cityView;
    EditText stateView;
    EditText zipcodeView;
    EditText homePhoneView;
    EditText mobilePhoneView;
    EditText otherPhoneView;
    CheckBox periodicEmailCk;
    CheckBox challengesCommCk;
    CheckBox challengesLBCk;
    /**
     * Defaults used when the response omits these keys, so both challenge boxes start checked.
     */
    boolean optInChallengeCommunications = true;
    boolean optInChallengeLeaderboard = true;
    /**
     * Set from MhcUser when the profile is bound. It gates both the challenge checkboxes and
     * whether UpdateProfileTask sends the two challenge opt-ins.
     */
    boolean isChallengesModuleEnabled = false;
    boolean emailOptOutEnabled = false;
    String emailOptOutDescription;
    /**
     * Holds one of ALL_EML, IMP_EML or CRITICAL_EML as loaded; any other value leaves all three
     * email radio buttons unchecked.
     */
    String emailPreferences = ALL_EML;
    /**
     * Static so it can be set through setScrollToSection before this fragment exists. It is read
     * after the profile loads and reset to "" when it matched, so a later reload does not scroll
     * again.
     */
    static String scrollToSection = "";
    JSONArray optOutTopics;
    /**
     * Maps each opt-out topic id to its help text. Its key set is also the list of topics
     * getOptOutTopics reports, so a topic missing here is never sent.
     */
    HashMap<String,String> topicHelpMap = new HashMap<>();
    String passwordPolicy = "";
    String eulaURL = "";
    String phoneNumber = "";
    /**
     * Phone numbers as loaded, reduced to digits, which phoneNumbersChanged compares against the
     * edited fields. currentPreferredPhone holds the type string of the entry flagged preferred,
     * or "" if none was.
     */
    String currentHomePhone = "";
    String currentMobilePhone = "";
    String currentOtherPhone = "";
    String currentPreferredPhone = "";
    /**
     * Type strings used both in the server's phoneNumbers entries and as the result of
     * getPreferredPhone.
     */
    private static final String PH_HOME = "home";
    private static final String PH_MOBILE = "mobile";
    private static final String PH_OTHER = "other";
    RadioButton homeRb;
    RadioButton mobileRb;
    RadioButton otherRb;
    RadioButton allMessagesRb;
    RadioButton impMessagesRb;
    RadioButton criticalMessagesRb;
    /**
     * Values of emailPreferences, both as read from the profile and as sent back.
     */
    private static final String CRITICAL_EML = "critical";
    private static final String IMP_EML = "important";
    private static final String ALL_EML = "all";
    public static final String EMAIL_PREFERENCES = "EmailPreferences";
    /**
     * Address parts as loaded. A part the response omits stays null, and since equals(null) is
     * false, hasAddressChanged then reports a change for that part whatever the field holds.
     */
    String currentAddress1;
    String currentAddress2;
    String currentCity;
    String currentState;
    String currentZipCode;
    /**
     * Set by UpdateProfileTask when the address fails isAddressValid. It is then read on the UI
     * thread to mark the offending fields.
     */
    boolean hasAddressError = false;
    /**
     * Each section's mode. DISPLAY_EDIT lets the user change and submit the section, DISPLAY_VIEW
     * shows it disabled, and DISPLAY_HIDE removes its layout. UpdateProfileTask validates and
     * sends a section only in edit mode. Edit is the default when the response gives no mode.
     */
    String emailDisplayMode = "edit";
    String homeAddressDisplayMode = "edit";
    String phoneNumbersDisplayMode = "edit";
    String usernameDisplayMode = "edit";
    String passwordDisplayMode = "edit";
    private static final String DISPLAY_VIEW = "view";
    private static final String DISPLAY_EDIT = "edit";
    private static final String DISPLAY_HIDE = "hide";
    AlertDialog alertDialog;
    /**
     * These are inverted from the response's show* flags. When all four are true, the section
     * label info_use_lbl is hidden as well.
     */
    boolean hideSupportLink = false;
    boolean hidePrivacyLink = false;
    boolean hideTOULink = false;
    boolean hideEULALink = false;
    /**
     * This is set from storage after a biometric prompt or after a failed update. While it is
     * non-empty, a password change sends it as accesstoken instead of the encrypted current
     * password as cop.
     */
    String accessTokenForPassword = "";
    FingerprintAuthentication fingerprintAuthentication;
    BiometricAuthentication biometricAuthentication;


    /**
     * Called when the biometric or fingerprint prompt finishes. It reads the stored access token
     * and puts it in the current-password field, so passwordError no longer asks for the current
     * password. It then moves focus to the new-password field so the user can type the new one
     * next.
     */
    FingerprintHandler.AuthCallback authCallback = new FingerprintHandler.AuthCallback() {
        @Override
        public void processFinish(boolean output) {
            accessTokenForPassword = UIHelper.getDecryptedValue(context, "access_token", "");
            EditText passwordView = rootView.findViewById(R.id.settings_passwordView);
            passwordView.setText(accessTokenForPassword);
            EditText newPasswordView = rootView.findViewById(R.id.settings_newPasswordView);
            newPasswordView.requestFocus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.profile));
        rootView = inflater.inflate(R.layout.settings_profile_layout, container, false);
        rootView.findViewById(R.id.listBlockView).setVisibility(View.GONE); // Hide the ListBlock layout until all the theme settings are done
        // setRetainInstance keeps this fragment object, with its loaded fields, across
        // configuration changes of the activity.
        setRetainInstance(true);
        return rootView;
    }

    /**
     * Only EMAIL_PREFERENCES has an effect. Any other value is ignored by the load and stays set
     * until replaced.
     */
    public static void setScrollToSection(String s){
        scrollToSection = s;
    }

    /**
     * Wires the link and fingerprint click handlers, starts the profile load and decides whether
     * the biometric section shows. The load runs in the background, so listBlockView stays hidden
     * until ProfileSettingTask.onPostExecute has themed and filled it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View eulaView = rootView.findViewById(R.id.eula_linkView);
        eulaView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEULADialog();
            }
        });

        TextView supportView = rootView.findViewById(R.id.support_textView);
        supportView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIHelper.sendSupportEmail(context);
            }
        });

        View privacyView = rootView.findViewById(R.id.privacy_textView);
        privacyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIHelper.displayURLPopup(getActivity(), rootView, "https://www.vendor.example/privacy.html");
            }
        });

        View tosView = rootView.findViewById(R.id.termsofuse_textView);
        tosView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIHelper.displayURLPopup(getActivity(), rootView, "https://www.vendor.example/tos.html");
            }
        });

        final View fingprintView = rootView.findViewById(R.id.fp_passwordView);
        fingprintView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchFPAuthentication();
            }
        });

        // The profile request runs off the UI thread. Everything that depends on its data is done
        // in ProfileSettingTask.onPostExecute, not in the rest of this method.
        task = new ProfileSettingTask(context);
        task.execute((Void)null);

        // There are two stored flags. allow_bio_auth (default "false") decides whether the
        // biometric section appears at all. use_bioauth, written by UpdateProfileTask after a
        // successful save, sets the checkbox and the fingerprint link.
        String useBioALPref = UIHelper.getStoredValue(context, "allow_bio_auth", "false");
        String bioAuthPrefValue = UIHelper.getStoredValue(getActivity(), "use_bioauth");
        boolean deviceSupportsFPAuth = false;

        // From Android P the BiometricAuthentication path is taken and support is assumed without
        // a device check. From M to O, FingerprintAuthentication checks the hardware. Below M the
        // flag stays false, so the section never shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            biometricAuthentication = new BiometricAuthentication(getActivity(), authCallback);
            deviceSupportsFPAuth = true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintAuthentication = new FingerprintAuthentication();
            deviceSupportsFPAuth = fingerprintAuthentication.deviceSupportsFingerprintAuth(getActivity());
        }

        // The biometric header and layout show only when allow_bio_auth is "true" and the version
        // branch above reported support.
        if (useBioALPref.equals("true") && deviceSupportsFPAuth) {
            rootView.findViewById(R.id.bioauth_HdrView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bioauth_layout).setVisibility(View.VISIBLE);
            CheckBox bioauthCk = rootView.findViewById(R.id.settings_bioauthCkView);
            if (bioAuthPrefValue.equals("true")) {
                bioauthCk.setChecked(true);
            }
            // The fingerprint link appears only when an access token is stored, because a
            // successful prompt just copies that token into the password field.
            final String token = UIHelper.getDecryptedValue(context, "access_token", "");
            if (deviceSupportsFPAuth && bioAuthPrefValue.equals("true") && !token.isEmpty()) {
                fingprintView.setVisibility(View.VISIBLE);
            }
        }

        rootView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);

    }

    /**
     * Uses the same version split as onActivityCreated and creates the helper if it is still null;
     * both paths report to authCallback.
     */
    private void launchFPAuthentication(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (biometricAuthentication == null) {
                biometricAuthentication = new BiometricAuthentication(getActivity(), authCallback);
            }
            biometricAuthentication.authenticate();
        }
        else {
            if (fingerprintAuthentication == null) {
                fingerprintAuthentication = new FingerprintAuthentication();
            }
            fingerprintAuthentication.authenticateUsingFingerprint(getActivity(), authCallback);
        }
    }


    /**
     * Hides the info action and turns the submit action's view into the save button. Each tap
     * builds a fresh UpdateProfileTask, so its per-submit fields (message, errorCode, the "false"
     * defaults) start clean. Passing true allows one refresh-and-retry after an invalid token.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem info = menu.findItem(R.id.action_infoContent);
        info.setVisible(false);

        MenuItem actionItem = menu.findItem(R.id.action_submit);
        TextView tvActionItem = (TextView) actionItem.getActionView();
        tvActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task = new UpdateProfileTask(context, true);
                setProfileOptionsToUpdate((UpdateProfileTask)task);
                task.execute((Void)null);
            }
        });
        actionItem.setVisible(true);
    }

    /**
     * Copies the view values into the task on the UI thread, both for a tap and for the retry in
     * UpdateProfileTask.onPostExecute. The null checks skip views that onPostExecute has not
     * assigned. passwordView is assigned only in password edit mode, and the email radio buttons
     * only when emailOptOutEnabled, which is why that flag guards them.
     */
    private void setProfileOptionsToUpdate(UpdateProfileTask updateProfileTask) {
        if (usernameView != null) {
            updateProfileTask.setUsername(usernameView.getText().toString());
        }
        if (passwordView != null) {
            updateProfileTask.setPassword(passwordView.getText().toString(),
                    newPasswordView.getText().toString());
        }
        if (newEmailView != null) {
            updateProfileTask.setEmail(newEmailView.getText().toString());
        }

        if (emailOptOutEnabled) {
            updateProfileTask.setEmailPreferences(allMessagesRb.isChecked(),
                    impMessagesRb.isChecked(), criticalMessagesRb.isChecked());
        }
        if (periodicEmailCk != null) {
            updateProfileTask.setPeriodicEmailPreferences(periodicEmailCk.isChecked());
        }
        if (isChallengesModuleEnabled) {
            updateProfileTask.setChallengeCommunications(challengesCommCk.isChecked(), challengesLBCk.isChecked());
        }
    }

    /**
     * Fetches the profile for this fragment. doInBackground only fills fields from the response;
     * onPostExecute, on the UI thread, binds them to views.
     */
    private class ProfileSettingTask extends MHCAsyncTask {

        public ProfileSettingTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {

                pageIds = new String[]{Constants.SETTINGS_PROFILE};

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // useShio=true goes with the request. When the response carries both ou and shio,
                // they are decrypted into username further down.
                params.add(new NameValuePair("useShio", Boolean.TRUE.toString()));

                JSONObject obj = Utils.makePageAPIAndThemeCalls("getUserInformation", params, Constants.SETTINGS_PROFILE);

                // status, and on success data, email and periodicEmailSummaryEnabled, are read
                // without has() checks. If any of them is missing, the JSONException lands in the
                // catch below and the load returns false. Every other key is optional and leaves
                // its field default in place.
                String status = obj.getString("status");
                if (status.equals("success")) {
                    JSONObject data = obj.getJSONObject("data");
                    email = data.getString("email");
                    periodicEmailSummaryEnabled = data.getBoolean("periodicEmailSummaryEnabled");
                    if (data.has("periodicEmailSummary")) {
                        periodicEmailSummary = data.getBoolean("periodicEmailSummary");
                    }
                    if (data.has("periodicEmailSummaryDescription")) {
                        periodicEmailSummaryDescription = data.getString("periodicEmailSummaryDescription");
                    }
                    if (data.has("periodicEmailSummaryLabel")) {
                        periodicEmailSummaryLabel = data.getString("periodicEmailSummaryLabel");
                    }
                    if (data.has("optInChallengeCommunications")) {
                        optInChallengeCommunications = data.getBoolean("optInChallengeCommunications");
                    }
                    if (data.has("optInChallengeLeaderboard")) {
                        optInChallengeLeaderboard = data.getBoolean("optInChallengeLeaderboard");
                    }
                    if (data.has("phoneNumber")) {
                        phoneNumber = data.getString("phoneNumber");
                    }
                    // Each entry needs type and preferred, or the load fails. phoneNumber is read
                    // only when type is home, mobile or other, and is stored as digits, e.g.
                    // "(200) 555-0100" becomes "2005550100". A later entry of the same type
                    // overwrites an earlier one. The last entry flagged preferred sets
                    // currentPreferredPhone, even for an unknown type.
                    if (data.has("phoneNumbers")) {
                        JSONArray phones = data.getJSONArray("phoneNumbers");

                        for (int i = 0; i < phones.length(); i++) {
                            JSONObject phObj = phones.getJSONObject(i);
                            if (phObj.getString("type").equals(PH_HOME)) {
                                currentHomePhone = getCleanedPhoneNumber(phObj.getString("phoneNumber"));
                            }
                            if (phObj.getString("type").equals(PH_MOBILE)) {
                                currentMobilePhone = getCleanedPhoneNumber(phObj.getString("phoneNumber"));
                            }
                            if (phObj.getString("type").equals(PH_OTHER)) {
                                currentOtherPhone = getCleanedPhoneNumber(phObj.getString("phoneNumber"));
                            }
                            if (phObj.getBoolean("preferred")) {
                                currentPreferredPhone = phObj.getString("type");
                            }
                        }
                    }
                    if (data.has("homeAddress")) {
                        JSONObject addressJSON = data.getJSONObject("homeAddress");
                        if (addressJSON.has("streetAddress1")) {
                            currentAddress1 = addressJSON.getString("streetAddress1");
                        }
                        if (addressJSON.has("streetAddress2")) {
                            currentAddress2 = addressJSON.getString("streetAddress2");
                        }
                        if (addressJSON.has("city")) {
                            currentCity = addressJSON.getString("city");
                        }
                        if (addressJSON.has("state")) {
                            currentState = addressJSON.getString("state");
                        }
                        if (addressJSON.has("zipCode")) {
                            currentZipCode = addressJSON.getString("zipCode");
                        }
                    }
                    if (data.has("emailDisplayMode")) {
                        emailDisplayMode = data.getString("emailDisplayMode");
                    }
                    if (data.has("homeAddressDisplayMode")) {
                        homeAddressDisplayMode = data.getString("homeAddressDisplayMode");
                    }
                    if (data.has("phoneNumbersDisplayMode")) {
                        phoneNumbersDisplayMode = data.getString("phoneNumbersDisplayMode");
                    }
                    if (data.has("usernameDisplayMode")) {
                        usernameDisplayMode = data.getString("usernameDisplayMode");
                    }
                    if (data.has("passwordDisplayMode")) {
                        passwordDisplayMode = data.getString("passwordDisplayMode");
                    }
                    if (data.has("emailOptOutEnabled")) {
                        emailOptOutEnabled = data.getBoolean("emailOptOutEnabled");
                    }
                    if (data.has("emailOptOutDescription")) {
                        emailOptOutDescription = data.getString("emailOptOutDescription");
                    }
                    if (data.has("emailPreferences")) {
                        emailPreferences = data.getString("emailPreferences");
                    }
                    if (data.has("optOutTopics")) {
                        optOutTopics = data.getJSONArray("optOutTopics");
                    }
                    if (data.has("passwordPolicy")) {
                        passwordPolicy = data.getString("passwordPolicy");
                    }
                    if (data.has("eulaURL")) {
                        eulaURL = data.getString("eulaURL");
                    }
                    // A link is shown unless the response explicitly sets its show flag to false.
                    if (data.has("showSupportLink")) {
                        hideSupportLink = !data.getBoolean("showSupportLink");
                    }
                    if (data.has("showPrivacyLink")) {
                        hidePrivacyLink = !data.getBoolean("showPrivacyLink");
                    }
                    if (data.has("showTermsOfUseLink")) {
                        hideTOULink = !data.getBoolean("showTermsOfUseLink");
                    }
                    if (data.has("showEULALink")) {
                        hideEULALink = !data.getBoolean("showEULALink");
                    }
                    // Both ou and shio are needed. With either missing, username stays "" and the
                    // username field is later filled with an empty name.
                    if (data.has("ou") && data.has("shio")) {
                        AESCipher lCipher = new AESCipher();
                        username = lCipher.decrypt(data.getString("ou"),
                                data.getString("shio"));
                    }
                    return true;

                } else {
                    setError(obj);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }

        /**
         * Runs on the UI thread. It applies the page theme, styles every section, binds the loaded
         * values and applies each display mode, and only then reveals listBlockView. The view
         * fields that UpdateProfileTask reads are first assigned here.
         */
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The fragment may have been detached while the request ran, and every step below
            // needs getActivity().
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (!success) {
                showError();
            } else {
                loadTheme(Constants.SETTINGS_PROFILE);
                ThemeManager.styleListBlock(rootView);

                ThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_homephoneView));
                ThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_mobilephoneView));
                ThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_otherphoneView));

                newEmailView = rootView.findViewById(R.id.settings_newEmailView);
                ThemeManager.styleField(newEmailView);

                // In hide mode the label and field are removed and the loaded name is not stored.
                // Otherwise the name fills the field and is also saved encrypted as username_key,
                // and view mode disables the field.
                usernameView = rootView.findViewById(R.id.settings_usernameView);
                if (usernameDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.settings_usernameLblView).setVisibility(View.GONE);
                    rootView.findViewById(R.id.settings_usernameView).setVisibility(View.GONE);
                }
                else {
                    ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id
                            .settings_usernameLblView));
                    ThemeManager.styleField(usernameView);
                    usernameView.setText(username);
                    UIHelper.storeEncryptedValue(getActivity(), "username_key", username);
                    if (usernameDisplayMode.equals(DISPLAY_VIEW)) {
                        usernameView.setEnabled(false);
                    }
                }
                // The password views are assigned only in edit mode. In other modes passwordView
                // stays null, which setProfileOptionsToUpdate checks before reading the fields.
                if (passwordDisplayMode.equals(DISPLAY_EDIT)) {
                    ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.settings_passwordLblView));
                    passwordView = rootView.findViewById(R.id.settings_passwordView);
                    ThemeManager.styleField(passwordView);
                    newPasswordView = rootView.findViewById(R.id.settings_newPasswordView);
                    ThemeManager.styleField(newPasswordView);
                    newPasswordRepeatView = rootView.findViewById(R.id.settings_newPasswordRepeatView);
                    ThemeManager.styleField(newPasswordRepeatView);
                }
                else {
                    rootView.findViewById(R.id.password_layout).setVisibility(View.GONE);
                }

                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id
                        .settings_newEmailLblView));

                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.settings_phonesLblView));
                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.settings_addressLblView));
                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id
                        .settings_emailPrefLblView));
                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.settings_contentLblView));
                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id
                        .settings_challengesPrefHdrView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_passwordPolicy));
                ThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_email_pref_lbl));
                ThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.preferred_LblView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.home_phone_LblView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.mobile_phone_LblView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.other_phone_LblView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.all_messages_lbl));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.imp_messages_lbl));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.critical_messages_lbl));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id
                        .settings_periodicEmailLlbView));
                ThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_content_pref_lbl));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id
                        .settings_challengesComm_lblView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id
                        .settings_challengesLB_lblView));
                // Each hidden link also hides the divider beside it; the privacy and terms links
                // share link_divView2.
                TextView supportTV = rootView.findViewById(R.id.support_textView);
                if (hideSupportLink) {
                    supportTV.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView1).setVisibility(View.GONE);
                }
                else {
                    ThemeManager.makeLink(supportTV);
                }
                TextView privacyTV = rootView.findViewById(R.id.privacy_textView);
                if (hidePrivacyLink) {
                    privacyTV.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView2).setVisibility(View.GONE);
                }
                else {
                    ThemeManager.makeLink(privacyTV);
                }
                TextView tosTV = rootView.findViewById(R.id.termsofuse_textView);
                if (hideTOULink) {
                    tosTV.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView2).setVisibility(View.GONE);
                }
                else {
                    ThemeManager.makeLink(tosTV);
                }
                TextView eulaTV = rootView.findViewById(R.id.eula_linkView);
                if (hideEULALink) {
                    eulaTV.setVisibility(View.GONE);
                }
                else {
                    ThemeManager.makeLink(eulaTV);
                }
                if (hideEULALink && hideTOULink && hidePrivacyLink && hideSupportLink) {
                    rootView.findViewById(R.id.info_use_lbl).setVisibility(View.GONE);
                }
                TextView fpTV = rootView.findViewById(R.id.fp_passwordView);
                ThemeManager.makeLink(fpTV);

                ThemeManager.styleDivider(rootView.findViewById(R.id.link_divView1), Theme.LINK_DIVIDER, Theme.COLOR);
                ThemeManager.styleDivider(rootView.findViewById(R.id.link_divView2), Theme.LINK_DIVIDER, Theme.COLOR);

                ThemeManager.makeExplanation((TextView) rootView.findViewById(R.id.email_pref_descView));
                ThemeManager.makeExplanation((TextView) rootView.findViewById(R.id
                        .settings_periodicEmailDescView));
                ThemeManager.makeExplanation((TextView) rootView.findViewById(R.id
                        .settings_contentPref_InstrView));
                ThemeManager.makeExplanation((TextView) rootView.findViewById(R.id.settings_passwordPolicy));
                ThemeManager.makeExplanation((TextView) rootView.findViewById(R.id.info_use_lbl));

                // The checkbox fields are assigned whether or not their sections show, so
                // setProfileOptionsToUpdate can read periodicEmailCk without a mode check.
                periodicEmailCk = rootView.findViewById(R.id.settings_periodicEmailCkView);
                ThemeManager.styleCheckmark(getActivity(), periodicEmailCk, null);
                challengesCommCk = rootView.findViewById(R.id.settings_challengesCommCkView);
                ThemeManager.styleCheckmark(getActivity(), challengesCommCk, null);
                challengesLBCk = rootView.findViewById(R.id.settings_challengesLBCkView);
                ThemeManager.styleCheckmark(getActivity(), challengesLBCk, null);

                ThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.bioauth_HdrView));
                ThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_fpLoginLblView));
                CheckBox bioauthCk = rootView.findViewById(R.id.settings_bioauthCkView);
                ThemeManager.styleCheckmark(getActivity(), bioauthCk, null);

                // Email
                newEmailView = rootView.findViewById(R.id.settings_newEmailView);
                // Email is always bound to the field. View mode disables it and hide removes
                // email_layout, and in both cases UpdateProfileTask does not send it.
                newEmailView.setText(email);
                if (emailDisplayMode.equals(DISPLAY_VIEW)) {
                    newEmailView.setEnabled(false);
                } else if (emailDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.email_layout).setVisibility(View.GONE);
                }

                // There are three outcomes. With neither option enabled, the whole
                // email_pref_layout is hidden. Otherwise the periodic block shows only when
                // periodicEmailSummaryEnabled, and the all/important/critical buttons only when
                // emailOptOutEnabled. For example, opt-out on and summary off hides
                // settings_emailPrefLayoutView but shows the three buttons, preset from
                // emailPreferences.
                if (periodicEmailSummaryEnabled || emailOptOutEnabled) {
                    if (!periodicEmailSummaryEnabled) {
                        rootView.findViewById(R.id.settings_emailPrefLayoutView).setVisibility(View.GONE);
                    } else {
                        if (periodicEmailSummary) {
                            CheckBox periodicEmailCk = rootView.findViewById(R.id.settings_periodicEmailCkView);
                            periodicEmailCk.setChecked(true);
                        }
                        TextView periodicEmaillbl = rootView.findViewById(R.id.settings_periodicEmailLlbView);
                        periodicEmaillbl.setText(periodicEmailSummaryLabel);
                        TextView periodicEmailDescription = rootView.findViewById(R.id.settings_periodicEmailDescView);
                        periodicEmailDescription.setText(periodicEmailSummaryDescription);

                    }
                    if (!emailOptOutEnabled) {
                        rootView.findViewById(R.id.email_options_layout).setVisibility(View.GONE);
                    } else {
                        ThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_email_pref_lbl));
                        TextView emailOptOutDescView = rootView.findViewById(R.id.email_pref_descView);
                        emailOptOutDescView.setText(emailOptOutDescription);
                        // Each button gets a MessagesSelectorListener, which keeps exactly one of
                        // the three checked after a click.
                        allMessagesRb = rootView.findViewById(R.id.radioButton_allMessages);
                        ThemeManager.styleRadioButton(getActivity(), allMessagesRb);
                        allMessagesRb.setOnClickListener(new MessagesSelectorListener());
                        impMessagesRb = rootView.findViewById(R.id.radioButton_impMessages);
                        ThemeManager.styleRadioButton(getActivity(), impMessagesRb);
                        impMessagesRb.setOnClickListener(new MessagesSelectorListener());
                        criticalMessagesRb = rootView.findViewById(R.id.radioButton_criticalMessages);
                        ThemeManager.styleRadioButton(getActivity(), criticalMessagesRb);
                        criticalMessagesRb.setOnClickListener(new MessagesSelectorListener());
                        if (!emailPreferences.isEmpty()) {
                            if (emailPreferences.equals(ALL_EML)) {
                                allMessagesRb.setChecked(true);
                            } else if (emailPreferences.equals(IMP_EML)) {
                                impMessagesRb.setChecked(true);
                            } else if (emailPreferences.equals(CRITICAL_EML)) {
                                criticalMessagesRb.setChecked(true);
                            }
                        }
                    }
                } else {
                    rootView.findViewById(R.id.email_pref_layout).setVisibility(View.GONE);
                }
                // One row is inflated per topic. Its checkbox is tagged "topic_ck_" plus the id so
                // getOptOutTopics can find it later with findViewWithTag. The box starts checked
                // when the topic is not opted out, so checked means the user receives it. A
                // malformed topic stops the loop, and rows added before it stay.
                if ((optOutTopics != null) && (optOutTopics.length() > 0)) {
                    try {
                        rootView.findViewById(R.id.content_pref_layout).setVisibility(View.VISIBLE);
                        LinearLayout optOutsLayout = rootView.findViewById(R.id.optouts_layout);
                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        for (int i = 0; i < optOutTopics.length(); i++) {
                            JSONObject topic = optOutTopics.getJSONObject(i);
                            Log.e(TAG, " TOPIC >>> " + topic.toString());
                            String topicId = topic.getString("id");
                            String name = topic.getString("name");
                            String optOutText = topic.getString("optOutText");
                            boolean isOptedOut = topic.getBoolean("isOptOut");
                            topicHelpMap.put(topicId, optOutText);

                            View view = inflater.inflate(R.layout.optout_topics_list_item, null);
                            Icon helpView = view.findViewById(R.id.topic_helpView);
                            ThemeManager.setIcon(helpView, Theme.HELP_ICON);
                            TextView nameView = view.findViewById(R.id.topic_nameView);
                            ThemeManager.makeBody(nameView);
                            nameView.setText(name);
                            View helpIcon = view.findViewById(R.id.topic_helpView);
                            helpIcon.setTag(topicId);
                            helpIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag holds the topic id set above, so one listener serves
                                    // every row by looking its text up in topicHelpMap.
                                    String helpText = topicHelpMap.get(v.getTag());
                                    UIHelper.displayContextHelp(getActivity(), rootView, v, helpText);
                                }
                            });
                            CheckBox ck = view.findViewById(R.id.topic_CkView);
                            ThemeManager.styleCheckmark(getActivity(), ck, null);
                            ck.setTag("topic_ck_" + topicId);
                            if (!isOptedOut) {
                                ck.setChecked(true);
                            }
                            optOutsLayout.addView(view);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                // The challenge rows start hidden and are shown only for users with the CHALLENGES
                // module. Each box is checked from the loaded opt-in value.
                isChallengesModuleEnabled = MhcUser.getInstance().isModuleEnabled(MhcUser.Menu.CHALLENGES);
                if (isChallengesModuleEnabled){
                    rootView.findViewById(R.id.settings_challengesPrefHdrView).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.settings_challengesCommLayoutView).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.settings_challengesLBLayoutView).setVisibility(View.VISIBLE);
                    if (optInChallengeCommunications){
                        CheckBox commCk = rootView.findViewById(R.id.settings_challengesCommCkView);
                        commCk.setChecked(true);
                    }
                    if (optInChallengeLeaderboard){
                        CheckBox commCk = rootView.findViewById(R.id.settings_challengesLBCkView);
                        commCk.setChecked(true);
                    }
                }

                // Phones
                homePhoneView = rootView.findViewById(R.id.settings_homephoneView);
                // The formatter is attached before setText, so the loaded digits are formatted for
                // display. Every later read strips the text back to digits with
                // getCleanedPhoneNumber, and FocusChangeListener checks the length on blur.
                homePhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                homePhoneView.setOnFocusChangeListener(new FocusChangeListener());
                homePhoneView.setText(currentHomePhone);
                mobilePhoneView = rootView.findViewById(R.id.settings_mobilephoneView);
                mobilePhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                mobilePhoneView.setOnFocusChangeListener(new FocusChangeListener());
                mobilePhoneView.setText(currentMobilePhone);
                otherPhoneView = rootView.findViewById(R.id.settings_otherphoneView);
                otherPhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                otherPhoneView.setOnFocusChangeListener(new FocusChangeListener());
                otherPhoneView.setText(currentOtherPhone);

                homeRb = rootView.findViewById(R.id.radioButton_home);
                ThemeManager.styleRadioButton(getActivity(), homeRb);
                homeRb.setOnClickListener(new RadioButtonClickedListener());
                mobileRb = rootView.findViewById(R.id.radioButton_mobile);
                ThemeManager.styleRadioButton(getActivity(), mobileRb);
                mobileRb.setOnClickListener(new RadioButtonClickedListener());
                otherRb = rootView.findViewById(R.id.radioButton_other);
                ThemeManager.styleRadioButton(getActivity(), otherRb);
                otherRb.setOnClickListener(new RadioButtonClickedListener());


                // A preferred type other than home, mobile or other leaves all three buttons
                // unchecked.
                if (!currentPreferredPhone.isEmpty()) {
                    if (currentPreferredPhone.equals(PH_HOME)) {
                        homeRb.setChecked(true);
                    } else if (currentPreferredPhone.equals(PH_MOBILE)) {
                        mobileRb.setChecked(true);
                    } else if (currentPreferredPhone.equals(PH_OTHER)) {
                        otherRb.setChecked(true);
                    }
                }

                // In view mode the radio buttons are disabled along with the fields, so the
                // preferred phone cannot change either.
                if (phoneNumbersDisplayMode.equals(DISPLAY_VIEW)) {
                    homePhoneView.setEnabled(false);
                    mobilePhoneView.setEnabled(false);
                    otherPhoneView.setEnabled(false);
                    homeRb.setEnabled(false);
                    mobileRb.setEnabled(false);
                    otherRb.setEnabled(false);
                }
                else if (phoneNumbersDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.phones_layout).setVisibility(View.GONE);
                }

                // Address
                address1View = rootView.findViewById(R.id.settings_address1);
                ThemeManager.styleField(address1View);
                address1View.setOnFocusChangeListener(new AddressFocusChangeListener());
                address1View.setText(currentAddress1);

                address2View = rootView.findViewById(R.id.settings_address2);
                ThemeManager.styleField(address2View);
                address2View.setText(currentAddress2);

                cityView = rootView.findViewById(R.id.settings_city);
                ThemeManager.styleField(cityView);
                cityView.setOnFocusChangeListener(new AddressFocusChangeListener());
                cityView.setText(currentCity);

                stateView = rootView.findViewById(R.id.settings_state);
                ThemeManager.styleField(stateView);
                stateView.setOnFocusChangeListener(new AddressFocusChangeListener());
                stateView.setText(currentState);

                zipcodeView = rootView.findViewById(R.id.settings_zipcode);
                ThemeManager.styleField(zipcodeView);
                zipcodeView.setOnFocusChangeListener(new AddressFocusChangeListener());
                zipcodeView.setText(currentZipCode);

                if (homeAddressDisplayMode.equals(DISPLAY_VIEW)) {
                    address1View.setEnabled(false);
                    address2View.setEnabled(false);
                    cityView.setEnabled(false);
                    stateView.setEnabled(false);
                    zipcodeView.setEnabled(false);
                }
                else if (homeAddressDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.address_layout).setVisibility(View.GONE);
                }

                // An empty policy leaves the layout's own text in place.
                if (passwordPolicy.length() > 0) {
                    TextView policyView = rootView.findViewById(R.id.settings_passwordPolicy);
                    policyView.setText(passwordPolicy);
                }

                rootView.findViewById(R.id.listBlockView).setVisibility(View.VISIBLE);
                // Touching the page outside a field clears focus, which fires the phone and
                // address blur checks. Returning false leaves the touch to normal handling, so
                // scrolling still works.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        View focusedView = getActivity().getCurrentFocus();
                        if (focusedView != null && focusedView.hasFocus()) {
                            focusedView.clearFocus();
                        }
                        return false;
                    }
                });

                // Scrolls once to the email preferences when another screen asked for it. The root
                // view is cast to ScrollView, so the layout root must be one. The scroll is posted
                // so it runs after layout, when the section's getTop is known.
                if (scrollToSection.equals(EMAIL_PREFERENCES)) {
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                    final ScrollView scrollView = (ScrollView) rootView;
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            View emailPreferenceLayout = rootView.findViewById(R.id.email_pref_layout);
                            scrollView.scrollTo(0, emailPreferenceLayout.getTop());
                        }
                    });
                    scrollToSection = "";
                }
            }
        }
    }

    /**
     * Reuses the acknowledge layout in read-only form: the accept and decline buttons are hidden,
     * and the agree link just dismisses. Because of setCancelable(false), back presses and outside
     * taps do not close the dialog, so that link is the only way out. The page shown is eulaURL
     * from the profile response.
     */
    private void showEULADialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.acknowledge_eula_layout);

        WebView webView = dialog.findViewById(R.id.eulaWebView);
        webView.loadUrl(eulaURL);

        View acceptButton = dialog.findViewById(R.id.eula_agreeButton);
        acceptButton.setVisibility(View.GONE);
        View declineButton = dialog.findViewById(R.id.eula_disagreeButton);
        declineButton.setVisibility(View.GONE);
        TextView agreeLink = dialog.findViewById(R.id.eula_agreeLink);
        ThemeManager.makeLink(agreeLink);
        agreeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        agreeLink.setVisibility(View.VISIBLE);
        String buttonGroup = "End User License Agreement";
        ThemeManager.styleDialog(dialog, buttonGroup);

        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Handles one submission. The setters run on the UI thread before execute, and doInBackground
     * validates each edit-mode section, appending "- text\n" lines to message. Any such line means
     * the request is never sent and the method returns true, so onPostExecute shows the lines in
     * the dialog instead of the saved message. Server failures return false and take the error
     * path.
     */
    private class UpdateProfileTask extends MHCAsyncTask {
        String message = "";
        String newUsername = "";
        String currentPassword = "";
        String newPassword = "";
        String newEmail = "";
        String emailPreferences = "";
        String userPeriodicEmailSetting = "false";
        String optInChallengeCommunicationsStr = "false";
        String optInChallengeLeaderboardStr = "false";
        /**
         * True for the user's tap and false for the retry, which limits the refresh-and-retry to
         * once per tap.
         */
        boolean refreshTokenIfRequired = false;
        /**
         * Holds the server's errorCode on failure, or "" when the failure was an exception;
         * onPostExecute checks it for "invalidToken".
         */
        String errorCode = "";

        public UpdateProfileTask(Context context, boolean refreshTokenIfRequired) {
            super(context);
            this.refreshTokenIfRequired = refreshTokenIfRequired;
        }

        public void setUsername(String newUsername) {
            this.newUsername = newUsername;
        }

        public void setPassword(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }

        public void setEmail(String newEmail) {
            this.newEmail = newEmail;
        }

        /**
         * Takes the first checked button in the order all, important, critical. With none checked,
         * emailPreferences stays "", and that empty value is still sent when emailOptOutEnabled.
         */
        public void setEmailPreferences(boolean allMessages, boolean importantMessages, boolean criticalMessages) {
            if (allMessages) {
                this.emailPreferences = ALL_EML;
            } else if (importantMessages) {
                this.emailPreferences = IMP_EML;
            } else if (criticalMessages) {
                this.emailPreferences = CRITICAL_EML;
            }
        }

        /**
         * Only ever sets "true". An unchecked box leaves the "false" default, which is enough
         * because each tap builds a new task.
         */
        public void setPeriodicEmailPreferences(boolean userPeriodicEmailSetting) {
            if (userPeriodicEmailSetting) {
                this.userPeriodicEmailSetting = "true";
            }
        }

        /**
         * Follows the same rule for the two challenge flags: each becomes "true" only when its box
         * is checked.
         */
        public void setChallengeCommunications(boolean comm, boolean lb) {
            if (comm) {
                this.optInChallengeCommunicationsStr = "true";
            }
            if (lb) {
                this.optInChallengeLeaderboardStr = "true";
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // params collects only parts that pass validation and, for phones and address,
                // that actually changed. Each section is skipped unless its display mode is edit.
                AESCipher lCipher = new AESCipher();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Only in edit mode. usernameError reads the view directly. encrypt returns a
                // pair that is sent as "newou" and "shio", and it is sent even when the name is
                // unchanged.
                if (usernameDisplayMode.equals(DISPLAY_EDIT)) {
                    String usernameError = usernameError();
                    if (usernameError.isEmpty()) {
                        String[] encrypted = lCipher.encrypt(newUsername);
                        params.add(new NameValuePair("newou", encrypted[0]));
                        params.add(new NameValuePair("shio", encrypted[1]));
                    } else {
                        message += usernameError;
                    }
                }
                // A password change needs an empty passwordError and a typed new password. The
                // current password is proved either by the biometric access token or by the
                // encrypted current password sent as cop. With both new fields empty, nothing is
                // sent even if the current field has text.
                if (passwordDisplayMode.equals(DISPLAY_EDIT)) {
                    String passwordError = passwordError();
                    if (passwordError.isEmpty()) {
                        if (!newPassword.isEmpty()) {
                            String[] encrypted = lCipher.encrypt(newPassword);
                            params.add(new NameValuePair("newop", encrypted[0]));
                            params.add(new NameValuePair("shio", encrypted[1]));
                            if (!accessTokenForPassword.isEmpty()) {
                                params.add(new NameValuePair("accesstoken", accessTokenForPassword));
                            }
                            else {
                                String[] encryptedExistingPW = lCipher.encrypt((currentPassword));
                                params.add(new NameValuePair("cop", encryptedExistingPW[0]));
                            }
                        }
                    } else {
                        message += passwordError;
                    }
                }
                // An empty email field is skipped rather than sent.
                if (emailDisplayMode.equals(DISPLAY_EDIT) && !newEmail.isEmpty()) {
                    params.add(new NameValuePair("newEmail", newEmail));
                }
                // Topics are sent whenever the profile had an optOutTopics array, changed or not.
                // An empty array gives "[]".
                if (optOutTopics != null) {
                    params.add(new NameValuePair("topicOptOuts", getOptOutTopics()));
                }
                // The two checks add at most one line each. The full three-entry list is sent only
                // when the preferred type or any digits differ from what was loaded. For example,
                // retyping "0001112222" as "000-111-2222" is the same after cleaning, so nothing
                // is sent.
                if (phoneNumbersDisplayMode.equals(DISPLAY_EDIT)) {
                    if (!isPhoneNumberValid(homePhoneView) ||
                            !isPhoneNumberValid(mobilePhoneView) ||
                            !isPhoneNumberValid(otherPhoneView)) {
                        message += "- " + context.getResources().getString(R.string.phone_instr) + "\n";
                    }
                    String prefPhone = getPreferredPhone();
                    if (!isPreferredNumberValid(prefPhone)) {
                        message += "- " + context.getResources().getString(R.string.preferred_ph_err) + "\n";
                    }
                    boolean phoneSetChanged = !currentPreferredPhone.equals(prefPhone);
                    boolean changed = phoneNumbersChanged();

                    if (phoneSetChanged || changed) {
                        params.add(new NameValuePair("phoneNumbers", getPhoneNumbersJSONString(prefPhone)));
                    }
                }

                // An invalid address adds its line and sets hasAddressError so onPostExecute marks
                // the fields. A valid address is sent only if some part differs from what was
                // loaded.
                if (homeAddressDisplayMode.equals(DISPLAY_EDIT)) {
                    if (!isAddressValid()) {
                        message += "- " + context.getResources().getString(R.string.address_instr) + "\n";
                        hasAddressError = true;
                    } else {
                        if (hasAddressChanged()) {
                            params.add(new NameValuePair("homeAddress", getAddressJSONString()));
                        }
                    }
                }

                // Any validation line stops here, before the preference params and the network
                // call. Returning true routes the lines to the message dialog.
                if (message.length() > 0) {
                    return true;
                }
                // These preference params are sent on every accepted submit while their feature is
                // on, not only when changed.
                if (emailOptOutEnabled) {
                    params.add(new NameValuePair("emailPreferences", this.emailPreferences));
                }
                if (periodicEmailSummaryEnabled) {
                    params.add(new NameValuePair("periodicEmailSummary", this.userPeriodicEmailSetting));
                }
                if (isChallengesModuleEnabled){
                    params.add(new NameValuePair("optInChallengeCommunications",
                            this.optInChallengeCommunicationsStr));
                    params.add(new NameValuePair("optInChallengeLeaderboard",
                            this.optInChallengeLeaderboardStr));
                }

                for (NameValuePair p : params) {
                    Log.e(TAG, "Name: " + p.getName());
                }
                JSONObject obj = Utils.getAPIResult(Utils.getUrlForApi("setUserInformation/"), params);
                String status = obj.getString("status");
                Log.e(TAG, "status: " + status);
                if (!status.equals("success")) {
                    errorCode = obj.getString("errorCode");
                    // The stored token and the biometric copy are cleared. With
                    // refreshTokenIfRequired set, the LoginUtil refresh runs here in the
                    // background, and onPostExecute then resubmits once.
                    if (errorCode.equals("invalidToken")) {
                        UIHelper.storeEncryptedValue(context, "access_token", "");
                        accessTokenForPassword = "";
                        if (refreshTokenIfRequired) {
                            LoginUtil loginUtil = new LoginUtil(mContext, null);
                            loginUtil.refreshAccessToken();
                        }
                    } else if (errorCode.equals("invalidCredential")) {
                        errorMessage = "The current password is incorrect.";
                    } else {
                        setError(obj);
                    }
                    return false;
                }

                // A successful reply may carry new session and token values. Each is stored only
                // if present: tokens encrypted, their expirations as plain values.
                if (obj.has("data")) {
                    JSONObject data = obj.getJSONObject("data");
                    if (data.has("sessionKey")) {
                        UIHelper.handleSessionKey(context, data.getString("sessionKey"), null);
                    }
                    if (data.has("accessToken")) {
                        UIHelper.storeEncryptedValue(context,"access_token", "" + data.getString("accessToken"));
                    }
                    if (data.has("accessTokenExpiration")) {
                        UIHelper.storeValue(context, "access_token_exp", "" + data.getString("accessTokenExpiration"));
                    }
                    if (data.has("refreshToken")) {
                        UIHelper.storeEncryptedValue(context,"refresh_token", "" + data.getString("refreshToken"));
                    }
                    if (data.has("refreshTokenExpiration")) {
                        UIHelper.storeValue(context, "refresh_token_exp", "" + data.getString("refreshTokenExpiration"));
                    }
                }

                // username still holds the name from the load, so the stored username_key is
                // rewritten only when the submitted name differs.
                if (!newUsername.equals(username)) {
                    UIHelper.storeEncryptedValue(getActivity(), "username_key", newUsername);
                }

                return true;
            } catch (Exception e) {
                // An exception anywhere, such as a missing status or errorCode key, ends in false
                // with errorCode possibly still "", which skips the retry branch.
                Log.e(TAG, e.toString());
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                // On the retry path the new task gets refreshTokenIfRequired false, so a second
                // invalidToken falls through to the normal error display. accessTokenForPassword
                // is re-read from storage first. The retry therefore uses whatever token is stored
                // after the refresh, or falls back to cop when none is.
                if (errorCode.equals("invalidToken") && refreshTokenIfRequired) {
                    refreshTokenIfRequired = false;
                    accessTokenForPassword = UIHelper.getDecryptedValue(context, "access_token", "");
                    task = new UpdateProfileTask(context, false);
                    setProfileOptionsToUpdate((UpdateProfileTask)task);
                    task.execute((Void)null);
                    return;
                }
                // On any other failure, an empty stored token means the biometric route is
                // unavailable. The fingerprint link is hidden, the password field is cleared, and
                // the biometric message replaces errorMessage before showError.
                accessTokenForPassword = UIHelper.getDecryptedValue(context, "access_token", "");
                if (accessTokenForPassword.isEmpty()) {
                    rootView.findViewById(R.id.fp_passwordView).setVisibility(View.GONE);
                    EditText passwordView = rootView.findViewById(R.id.settings_passwordView);
                    passwordView.setText("");
                    errorMessage = "Biometric authentication failed. Enter your current password instead.";
                }
                showError();
            } else {
                // Validation errors also arrive here, with message non-empty. Only a real save
                // replaces message with changes_saved and records the biometric checkbox.
                if ((message.length() == 0)) {
                    message = context.getResources().getString(R.string.changes_saved);
                    CheckBox bioauthCk = rootView.findViewById(R.id.settings_bioauthCkView);
                    // When the checkbox is visible, use_bioauth follows it and the fingerprint
                    // link is shown or hidden to match, so the change takes effect without a
                    // reload.
                    if (bioauthCk.getVisibility() == View.VISIBLE) {
                        final View fpTV = rootView.findViewById(R.id.fp_passwordView);
                        if (bioauthCk.isChecked()) {
                            UIHelper.storeValue(getActivity(), "use_bioauth", "true");
                            fpTV.setVisibility(View.VISIBLE);
                        }
                        else {
                            UIHelper.storeValue(getActivity(), "use_bioauth", "false");
                            fpTV.setVisibility(View.GONE);
                        }
                    }
                }
                if (hasAddressError) {
                    markInvalidAddressFields();
                }
                // The three password fields are cleared on every submit that reaches this branch,
                // including ones stopped by validation.
                EditText passwordView = rootView.findViewById(R.id.settings_passwordView);
                passwordView.setText("");
                EditText newPasswordView = rootView.findViewById(R.id.settings_newPasswordView);
                newPasswordView.setText("");
                EditText newPasswordRepeatView = rootView.findViewById(R.id.settings_newPasswordRepeatView);
                newPasswordRepeatView.setText("");
                UIHelper.showMessageDialog(context, context.getResources().getString(R.string.update_account), message);

            }
        }
    }


    private String usernameError() {
        // Only an empty field fails; a name made of spaces passes. The line format matches the
        // other validators so their results can be concatenated into one message.
        String newUsername = usernameView.getText().toString();

        if (newUsername.isEmpty()) {
            return "- " + context.getResources().getString(R.string.username_invalid) + "\n";
        }
        return "";
    }

    /**
     * Returns "" when both new-password fields are empty, even if the current password was
     * typed. A mismatch and a missing current password can both be reported together, one "-
     * message\n" line each.
     */
    private String passwordError() {
        // Example: current empty, new "a" and repeat "" gives only the mismatch line, because the
        // missing-current check needs both new fields filled.
        String currentPassword = passwordView.getText().toString();
        String newPassword = newPasswordView.getText().toString();
        String newPasswordRepeat = newPasswordRepeatView.getText().toString();
        String message = "";
        if (currentPassword.isEmpty() && !newPassword.isEmpty() && !newPasswordRepeat.isEmpty()) {
            message += "- " + context.getResources().getString(R.string.provide_current_password) + "\n";
        }
        if (newPassword.isEmpty() && newPasswordRepeat.isEmpty()) {
            return "";
        }
        if (!newPassword.equals(newPasswordRepeat)) {
            message += "- " + context.getResources().getString(R.string.password_mismatch) + "\n";
        }

        return message;
    }

    /**
     * Builds the topicOptOuts value with List.toString, giving one "[id, optOut]" pair per key of
     * topicHelpMap, where optOut is "false" when the row's box is checked. For example, topic 7
     * checked and 9 unchecked gives "[[7, false], [9, true]]". The pair order follows the HashMap,
     * not the screen.
     */
    private String getOptOutTopics() {
        if (optOutTopics != null) {
            List<String> optOutTopicList = new ArrayList<>();
            Log.e(TAG, "topicHelpMap KEYSET >>>> " + topicHelpMap.keySet());
            for (String topicId : topicHelpMap.keySet()) {
                List<String> topic = new ArrayList<>();
                CheckBox ck = rootView.findViewWithTag("topic_ck_" + topicId);
                String optOut = "true";
                if (ck.isChecked()) {
                    optOut = "false";
                }
                topic.add("" + topicId);
                topic.add(optOut);
                optOutTopicList.add(topic.toString());
            }
            return optOutTopicList.toString();
        }
        return "";
    }

    /**
     * An empty field is valid; otherwise the digits must number exactly 10. Text with no digits,
     * such as "abc", fails, and so does "12-34" with four digits.
     */
    private boolean isPhoneNumberValid(EditText edView) {
        //(123) 456-7890
        String text = edView.getText().toString();
        String value = getCleanedPhoneNumber(text);
        if (text.length() > 0 && value.length() == 0) {
            return false;
        }
        else if (value.length() != 0 && value.length() != 10) {
            return false;
        }
        return true;
    }

    private String getCleanedPhoneNumber(String phNumber) {
        // Keeps only the digits 0-9, so "+1 (800)" becomes "1800". The cleaned string is what gets
        // compared, validated and sent.
        String cleanedPhoneNumber = phNumber.replaceAll("[^0-9]", "");
        return cleanedPhoneNumber;
    }

    /**
     * True if any of the three fields holds at least one digit, so an all-empty phone section
     * needs no preferred choice.
     */
    private boolean hasPhoneNumbers() {
        String text = getCleanedPhoneNumber(homePhoneView.getText().toString());
        if (text.length() > 0) {
            return true;
        }
        text = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
        if (text.length() > 0) {
            return true;
        }
        text = getCleanedPhoneNumber(otherPhoneView.getText().toString());
        if (text.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares digits only, so reformatting a number is not a change. The fields are checked in
     * home, mobile, other order and the first difference returns true.
     */
    private boolean phoneNumbersChanged() {
        String editedPhone = getCleanedPhoneNumber(homePhoneView.getText().toString());
        if (!editedPhone.equals(currentHomePhone)) {
            return true;
        }
        editedPhone = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
        if (!editedPhone.equals(currentMobilePhone)) {
            return true;
        }
        editedPhone = getCleanedPhoneNumber(otherPhoneView.getText().toString());
        if (!editedPhone.equals(currentOtherPhone)) {
            return true;
        }
        return false;

    }

    /**
     * Emits all three types in home, mobile, other order, empty numbers included. preferred is
     * true only on phPreferred's type, so when phPreferred is "" all three are false. A
     * JSONException would leave the array with only the entries built so far.
     */
    private String getPhoneNumbersJSONString(String phPreferred) {
        JSONArray phones = new JSONArray();
        try {
            String editedPhone = getCleanedPhoneNumber(homePhoneView.getText().toString());
            JSONObject homePh = new JSONObject();
            homePh.put("type", PH_HOME);
            homePh.put("phoneNumber", editedPhone);
            homePh.put("preferred", phPreferred.equals(PH_HOME));
            phones.put(homePh);

            editedPhone = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
            JSONObject mobilePh = new JSONObject();
            mobilePh.put("type", PH_MOBILE);
            mobilePh.put("phoneNumber", editedPhone);
            mobilePh.put("preferred", phPreferred.equals(PH_MOBILE));
            phones.put(mobilePh);

            editedPhone = getCleanedPhoneNumber(otherPhoneView.getText().toString());
            JSONObject otherPh = new JSONObject();
            otherPh.put("type", PH_OTHER);
            otherPh.put("phoneNumber", editedPhone);
            otherPh.put("preferred", phPreferred.equals(PH_OTHER));
            phones.put(otherPh);
        } catch (JSONException e) {
            // nothing
        }
        return phones.toString();
    }

    /**
     * Returns the checked type, or "" when none is checked; the click listeners keep at most one
     * checked.
     */
    private String getPreferredPhone() {
        if (homeRb.isChecked()) {
            return PH_HOME;
        } else if (mobileRb.isChecked()) {
            return PH_MOBILE;
        } else if (otherRb.isChecked()) {
            return PH_OTHER;
        }
        return "";
    }

    /**
     * With no digits anywhere, no preferred phone is needed. Otherwise a type must be chosen and
     * its own field must hold digits. For example, home filled but mobile chosen with mobile empty
     * returns false.
     */
    private boolean isPreferredNumberValid(String preferredPhone) {
        if (!hasPhoneNumbers()) return true;

        if (preferredPhone.isEmpty()) {
            return false;
        }
        String editedPhone = getCleanedPhoneNumber(homePhoneView.getText().toString());
        if (preferredPhone.equals(PH_HOME) && editedPhone.length() > 0) {
            return true;
        }
        editedPhone = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
        if (preferredPhone.equals(PH_MOBILE) && editedPhone.length() > 0) {
            return true;
        }
        editedPhone = getCleanedPhoneNumber(otherPhoneView.getText().toString());
        if (preferredPhone.equals(PH_OTHER) && editedPhone.length() > 0) {
            return true;
        }
        return false;

    }


    /**
     * The rule is all-or-nothing for address1, city, state and zip: either all are filled with a
     * zip of exactly five characters, or all are empty. address2 is not checked, and only the
     * zip's length is tested, not its characters. For example, a full address with zip "1234"
     * fails.
     */
    private boolean isAddressValid() {
        String address1 = address1View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipCode = zipcodeView.getText().toString();
        if (address1.length() > 0 && city.length() > 0 && state.length() > 0 && zipCode.length() == 5) {
            return true;
        }
        if (address1.length() == 0 && city.length() == 0 && state.length() == 0 &&
                zipCode.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares raw text, so unlike the phones a change in spaces or case counts. address2 is
     * included here, though isAddressValid ignores it.
     */
    private boolean hasAddressChanged() {
        String address1 = address1View.getText().toString();
        String address2 = address2View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipCode = zipcodeView.getText().toString();
        if (!address1.equals(currentAddress1)) {
            return true;
        }
        if (!address2.equals(currentAddress2)) {
            return true;
        }
        if (!city.equals(currentCity)) {
            return true;
        }
        if (!state.equals(currentState)) {
            return true;
        }
        if (!zipCode.equals(currentZipCode)) {
            return true;
        }
        return false;
    }

    /**
     * All five parts are sent, empty ones as "", as one JSON object string in the homeAddress
     * param.
     */
    private String getAddressJSONString() {
        String address1 = address1View.getText().toString();
        String address2 = address2View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipCode = zipcodeView.getText().toString();

        JSONObject addressJSON = new JSONObject();
        try {
            addressJSON.put("streetAddress1", address1);
            addressJSON.put("streetAddress2", address2);
            addressJSON.put("city", city);
            addressJSON.put("state", state);
            addressJSON.put("zipCode", zipCode);
        } catch (JSONException e) {
            // nothing
        }
        return addressJSON.toString();
    }

    /**
     * The same two valid cases as isAddressValid clear every error. Otherwise each empty required
     * field gets "Data missing", and a non-empty zip of the wrong length gets the zip message. In
     * that branch, errors already on filled fields are left as they are.
     */
    private void markInvalidAddressFields() {
        String address1 = address1View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipCode = zipcodeView.getText().toString();
        if (address1.length() > 0 && city.length() > 0 && state.length() > 0 && zipCode.length() == 5) {
            address1View.setError(null);
            cityView.setError(null);
            stateView.setError(null);
            zipcodeView.setError(null);
        }
        else if (address1.length() == 0 && city.length() == 0 && state.length() == 0 &&
                        zipCode.length() == 0) {
            address1View.setError(null);
            cityView.setError(null);
            stateView.setError(null);
            zipcodeView.setError(null);
        }
        else {
            if (address1.isEmpty()) {
                address1View.setError("Data missing");
            }
            if (city.isEmpty()) {
                cityView.setError("Data missing");
            }
            if (state.isEmpty()) {
                stateView.setError("Data missing");
            }
            if (zipCode.isEmpty()) {
                zipcodeView.setError("Data missing");
            } else if (zipCode.length() != 5) {
                zipcodeView.setError("Zip Code is invalid");
            }
        }
    }

    /**
     * Clears all three email buttons and re-checks the clicked one, so exactly one stays selected,
     * even when the clicked button was already checked.
     */
    private class MessagesSelectorListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            allMessagesRb.setChecked(false);
            impMessagesRb.setChecked(false);
            criticalMessagesRb.setChecked(false);
            RadioButton rb = (RadioButton) view;
            rb.setChecked(true);
        }
    }

    /**
     * Applies the same single-choice rule to the preferred-phone buttons. FocusChangeListener may
     * later uncheck the chosen one, leaving none checked.
     */
    private class RadioButtonClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            homeRb.setChecked(false);
            mobileRb.setChecked(false);
            otherRb.setChecked(false);
            RadioButton rb = (RadioButton) view;
            rb.setChecked(true);
        }
    }

    /**
     * On blur of a phone field, a digit count other than 0 or 10 sets the phone_instr error.
     * Emptying a field unchecks its own preferred button, so a blank number cannot stay preferred.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                EditText text = (EditText) view;
                if (text == null) return;
                String value = text.getText().toString();
                String cleanedPhoneNumber = getCleanedPhoneNumber(value);
                if (cleanedPhoneNumber.length() != 0 && cleanedPhoneNumber.length() != 10) {
                    text.setError(context.getResources().getString(R.string.phone_instr));
                }
                else {
                    if (view.getId() == R.id.settings_homephoneView) {
                        if (cleanedPhoneNumber.length() == 0 && homeRb.isChecked()) {
                            homeRb.setChecked(false);
                        }
                    }
                    if (view.getId() == R.id.settings_mobilephoneView) {
                        if (cleanedPhoneNumber.length() == 0 && mobileRb.isChecked()) {
                            mobileRb.setChecked(false);
                        }
                    }
                    if (view.getId() == R.id.settings_otherphoneView) {
                        if (cleanedPhoneNumber.length() == 0 && otherRb.isChecked()) {
                            otherRb.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same all-or-nothing rule as isAddressValid on each blur, and a valid state
     * clears every error. When the address is incomplete, the field just left loses its error if
     * it has text. Only leaving the zip field marks the missing parts, so errors appear once the
     * user reaches the end of the address.
     */
    private class AddressFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                String address1 = address1View.getText().toString();
                String city = cityView.getText().toString();
                String state = stateView.getText().toString();
                String zipCode = zipcodeView.getText().toString();
                if (address1.length() > 0 && city.length() > 0 && state.length() > 0 && zipCode
                        .length() == 5) {
                    address1View.setError(null);
                    cityView.setError(null);
                    stateView.setError(null);
                    zipcodeView.setError(null);
                }
                else if (address1.length() == 0 && city.length() == 0 && state.length() == 0 &&
                        zipCode.length() == 0) {
                    address1View.setError(null);
                    cityView.setError(null);
                    stateView.setError(null);
                    zipcodeView.setError(null);
                }
                else {
                    EditText text = (EditText) view;
                    if (!text.getText().toString().isEmpty()) {
                        text.setError(null);
                    }
                    if (view.getId() == R.id.settings_zipcode) {
                        if (address1.isEmpty()) {
                            address1View.setError("Data missing");
                        }
                        if (city.isEmpty()) {
                            cityView.setError("Data missing");
                        }
                        if (state.isEmpty()) {
                            stateView.setError("Data missing");
                        }
                        if (zipCode.isEmpty()) {
                            zipcodeView.setError("Data missing");
                        } else if (zipCode.length() != 5) {
                            zipcodeView.setError("Zip Code is invalid");
                        }
                    }
                }
            }
        }
    }

    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;
        private int limit;

        public CustomTextWatcher (EditText e, int limitNumber) {
            mEditText = e;
            limit = limitNumber;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            String str = mEditText.getText().toString();
            if (str.length() >= limit) {
                if (str.length() > limit) {
                    mEditText.removeTextChangedListener(this);
                    mEditText.setText(mEditText.getText().toString().substring(0, limit));
                    mEditText.addTextChangedListener(this);
                }
                View nextView = mEditText.focusSearch(View.FOCUS_RIGHT);
                if (nextView != null) {
                    nextView.requestFocus();
                }
                else {
                    mEditText.clearFocus();
                }
            }
        }

    }
}
