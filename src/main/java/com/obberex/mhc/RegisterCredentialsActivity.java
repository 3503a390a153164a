/*
 * Collects a username, email and password to finish registration and sends them to the login
 * server. onCreate fills the username and email from intent extras and shows an optional password
 * policy. The register button runs initiateRegistrationStep2, which validates the fields and, only
 * if all pass, starts RegisterCredentialsTask. The task encrypts the username and password with
 * AESCipher and posts them with the email to setUserInformation. On success a dialog appears whose
 * OK button opens LoginActivity with the username; on failure the message goes into the error
 * view.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.AESCipher;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterCredentialsActivity extends Activity {

    private static final String TAG = "RegisterCredActivity";

    /**
     * initiateRegistrationStep2 fills these from the form, and RegisterCredentialsTask reads them
     * later on its background thread, so validation must run before the task starts.
     */
    String emailAddress;
    String confirmPassword;
    String password;
    String username;
    /**
     * Prefill values from the "username_key" and "email_key" extras; each stays null if its key is
     * absent.
     */
    String currentUsername;
    String currentEmail;
    TextView errorMsgView;
    /**
     * Defaults to "", so the length check in onCreate leaves the policy view untouched when no
     * "password_policy" extra is given.
     */
    String passwordPolicy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_credentials_layout);
        if (UIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("username_key")) {
                currentUsername = extras.getString("username_key");
            }
            if (extras.containsKey("email_key")) {
                currentEmail = extras.getString("email_key");
            }
            if (extras.containsKey("password_policy")) {
                passwordPolicy = extras.getString("password_policy");
            }
        }

        // These locals shadow the fields of the same names; onCreate only prefills the views, and
        // the fields are set later from those views.
        EditText username = (EditText) findViewById(R.id.reg_username);
        username.setText(currentUsername);

        EditText emailAddress = (EditText) findViewById(R.id.reg_email_address);
        emailAddress.setText(currentEmail);

        if (passwordPolicy.length() > 0) {
            TextView passwordView = (TextView) findViewById(R.id.reg_passwordPolicyView);
            passwordView.setText(passwordPolicy);
        }

        Button registerButton = (Button) findViewById(R.id.reg_step2_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateRegistrationStep2();
            }
        });

        errorMsgView = (TextView) findViewById(R.id.reg_step2_errorView);

        // The root view and the activity are passed to displayURLPopup by each of the three links
        // below.
        final View rootView = (View) findViewById(R.id.login_form);
        final Activity activity = this;

        TextView supportField = (TextView) findViewById(R.id.support_textView);
        supportField.setText("Support");
        supportField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.displayURLPopup(activity, rootView, "https://www.support-portal.example/support.html");
            }
        });
        TextView privacyField = (TextView) findViewById(R.id.privacy_textView);
        privacyField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.displayURLPopup(activity, rootView, "https://www.health-app.example/privacy.html");
            }
        });
        TextView tosField = (TextView) findViewById(R.id.termsofuse_textView);
        tosField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.displayURLPopup(activity, rootView, "https://www.health-app.example/tos.html");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_bar_menu, menu);
        // Edit, cancel, delete and submit are hidden, leaving the info item, which is styled and
        // given its own click listener.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_submit).setVisible(false);

        MenuItem item = menu.findItem(R.id.action_infoContent);
        ThemeManager.styleInfoIconDefault(item);
        TextView view = (TextView) item.getActionView();
        // Despite its name, fontsize is the padding for the left, top and bottom, from getPadding
        // with 10; the right side gets the value for 20.
        int fontsize = UIHelper.getPadding(getApplicationContext(), 10);
        int padding = UIHelper.getPadding(getApplicationContext(), 20);
        view.setPadding(fontsize, fontsize, padding, fontsize);
        // An item with an action view handles its own clicks instead of going through
        // onOptionsItemSelected, so this listener serves taps on the info icon; both paths open
        // the same Credentials info content.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayInfoContent();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void displayInfoContent() {
        String urlTarget = Utils.getUrlForApi("getInfoContent/Credentials/");
        UIHelper.showInfoContentDialog(this, urlTarget);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home arrow enabled in onResume goes through onBackPressed, so it gets the same
        // slide-out animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_infoContent) {
            String urlTarget = Utils.getUrlForApi("getInfoContent/Credentials/");
            UIHelper.showInfoContentDialog(this, urlTarget);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UIHelper.setActionBarTitle(this, "Credentials");
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
        // track this page view for usage and analytics
        UIHelper.trackPage(this, "Register Credentials");
    }

    public void initiateRegistrationStep2() {

        // The checks run in order: email, confirm password, password, match, username. Each
        // failing field gets an error, and focusView ends on the last failure. Example: with email
        // and username both empty, both show "required" and focus lands on username. The task
        // starts only when no check fails.
        View focusView = null;

        EditText editText = (EditText) findViewById(R.id.reg_email_address);
        emailAddress = editText.getText().toString();

        if (TextUtils.isEmpty(emailAddress)) {
            editText.setError(getString(R.string.error_field_required));
            focusView = editText;
        }

        editText = (EditText) findViewById(R.id.reg_confirm_password);
        confirmPassword = editText.getText().toString();

        if (TextUtils.isEmpty(confirmPassword)) {
            editText.setError(getString(R.string.error_field_required));
            focusView = editText;
        }

        editText = (EditText) findViewById(R.id.reg_password);
        password = editText.getText().toString();

        if (TextUtils.isEmpty(password)) {
            editText.setError(getString(R.string.error_field_required));
            focusView = editText;
        }

        // This runs even when one side is empty. An empty password with a filled confirmation
        // therefore also marks the confirmation field.
        if (!password.equals(confirmPassword)) {
            editText = (EditText) findViewById(R.id.reg_confirm_password);
            editText.setError(getResources().getString(R.string.passwords_must_match));
            focusView = editText;
        }

        editText = (EditText) findViewById(R.id.reg_username);
        username = editText.getText().toString();

        if (TextUtils.isEmpty(username)) {
            editText.setError(getString(R.string.error_field_required));
            focusView = editText;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // call the login server to have the credentials set
            new RegisterCredentialsTask(this).execute((Void) null);

        }

    }
    /**
     * The username just registered is passed to LoginActivity under "username_key".
     */
    private void initiateLoginProcess() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username_key", username);
        startActivity(intent);
         overridePendingTransition(R.anim.slide_in_left, 0);
    }

    /**
     * The dialog's single button dismisses it, and that dismissal is what opens LoginActivity.
     */
    private void showDialog(String title, String mesage) {
        final MHCDialog mhcDialog = new MHCDialog(this, MHCDialog.DialogType.INFO_MESSAGE);
        mhcDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mhcDialog.dismiss();
                initiateLoginProcess();
            }
        });
        mhcDialog.setTitle(title);
        mhcDialog.setMessage(mesage);
        mhcDialog.setButtonLabel(this.getResources().getString(R.string.ok));
        mhcDialog.show();
    }

    private class RegisterCredentialsTask extends MHCAsyncTask {

        /**
         * Every outcome of doInBackground sets this, and onPostExecute reads it on the UI thread.
         */
        String message = "";

        public RegisterCredentialsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                AESCipher cypher = new AESCipher();
                String urlTarget = Utils.getUrlForLoginServerApi("setUserInformation/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The username is encrypted, and elements 0 and 1 of the result are sent as
                // "newou" and "shio". For the password only element 0 is sent, as "newop". The
                // email is sent as entered, under "newEmail".
                String[] userCred = cypher.encrypt(username);
                nameValuePairs.add(new com.obberex.mhc.helpers.NameValuePair("newou", userCred[0]));
                nameValuePairs.add(new com.obberex.mhc.helpers.NameValuePair("shio", userCred[1]));

                userCred = cypher.encrypt(password);
                nameValuePairs.add(new com.obberex.mhc.helpers.NameValuePair("newop", userCred[0]));
                nameValuePairs.add(new com.obberex.mhc.helpers.NameValuePair("newEmail", emailAddress));

                JSONObject response = Utils.getAPIResult(urlTarget, nameValuePairs);

                // Utils.getErrorMessage is given the response, with the reg_not_completed string
                // as its default.
                if (!response.getString("status").equals("success")) {
                    message = Utils.getErrorMessage(response, getResources().getString(R.string.reg_not_completed));
                    return false;
                }

                message = getResources().getString(R.string.reg_successful);

            } catch (Exception e) {
                // Any exception from encryption, the request or JSON parsing ends here with the
                // generic server_err message.
                Log.e(TAG, "Exception", e);
                message = getResources().getString(R.string.server_err);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Success shows the "Please Login" dialog. On failure the text goes into errorMsgView,
            // which becomes visible only when there is text to show.
            if (success) {
                showDialog("Please Login", message);
            } else if (!message.isEmpty()) {
                errorMsgView.setText(message);
                errorMsgView.setVisibility(View.VISIBLE);
            }
        }

    }
}
