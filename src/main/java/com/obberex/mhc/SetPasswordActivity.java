/*
 * Lets a user change their password: the screen collects the current, new and confirmation
 * passwords, checks them locally, then posts them in a background task to the login server's
 * resetPassword endpoint and opens the login screen on success. On devices with biometric or
 * fingerprint support, and when the user has enabled it and an access token is stored, a
 * successful scan puts that stored token in place of the current password. The activity fields
 * username, currPassword, newPassword and accessTokenForPassword are shared state: the UI fills
 * them before the task starts, and the task reads them and may reset the token. A failed first
 * request is retried once with a re-read token before an error is shown.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.AESCipher;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.LoginUtil;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SetPasswordActivity extends FragmentActivity {

    FingerprintAuthentication fingerprintAuthentication;
    BiometricAuthentication biometricAuthentication;
    String username;
    TextView errorView;
    String currPassword;
    String newPassword;
    /**
     * Stays empty unless a scan succeeds or a task re-reads storage; when non-empty, the request
     * sends it in place of the current password.
     */
    String accessTokenForPassword = "";
    private static final String TAG = "SetPasswordActivity";

    /**
     * Runs after a fingerprint or biometric attempt; a failed attempt leaves all fields untouched.
     */
    FingerprintHandler.AuthCallback authCallback = new FingerprintHandler.AuthCallback() {
        @Override
        public void processFinish(boolean authResult) {
            if (!authResult)
                return;
            // The stored token is shown in the current-password field only so the local
            // empty-field check passes; the request sends this field's value, not the field text.
            accessTokenForPassword = UIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "");
            EditText passwordView = findViewById(R.id.curr_passwordView);
            passwordView.setText(accessTokenForPassword);

            passwordView = findViewById(R.id.new_passwordView);
            passwordView.requestFocus();
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Tablets are locked to landscape and other devices to portrait before the layout is set.
        if (UIHelper.isTablet(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.set_password_layout);

        // Both extras are optional; without username_key the username stays null and is still
        // passed to the cipher later.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("username_key")) {
                username = extras.getString("username_key");
            }

            if (extras.containsKey("password_policy")) {
                String instr = extras.getString("password_policy");
                TextView instrView = findViewById(R.id.passwordPolicyView);
                instrView.setText(instr);
            }
        }

        View btn = findViewById(R.id.cancelButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        btn = findViewById(R.id.saveButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePassword();
            }
        });

        errorView = findViewById(R.id.errorView);

        // Defaults to "false", so the fingerprint option stays hidden unless the setting was
        // stored as "true".
        String loginFPTimerValue = UIHelper.getStoredValue(getApplicationContext(), "allow_bio_auth", "false");
        boolean loginFPTimerEnabled = loginFPTimerValue.equals("true");

        String FPAuthorized = UIHelper.getStoredValue(getApplicationContext(), "use_bioauth");
        String encryptedAccessToken = UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");

        boolean fpAuthSupported = false;
        // From Android P on, biometric support is assumed; from M to O the device is asked; below
        // M support stays false and the option is never shown.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            biometricAuthentication = new BiometricAuthentication(SetPasswordActivity.this, authCallback);
            fpAuthSupported = true;
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintAuthentication = new FingerprintAuthentication();
            fpAuthSupported = fingerprintAuthentication.deviceSupportsFingerprintAuth(SetPasswordActivity.this);
        }

        // All four conditions must hold for the fingerprint view to appear, including a non-empty
        // decrypted stored token.
        if (loginFPTimerEnabled && fpAuthSupported && FPAuthorized.equals("true")
                && !encryptedAccessToken.isEmpty()) {
            // A stored access token can stand in for the current password after fingerprint authentication.
            View fpAuth = findViewById(R.id.fp_passwordView);
            fpAuth.setVisibility(View.VISIBLE);
            fpAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchFPAuthentication();
                }
            });
        }

    }

    /**
     * The view that calls this is visible only when support was found, which needs Android M or
     * later, so the else branch runs only on M to O. The helpers are created lazily in case
     * onCreate did not create them.
     */
    private void launchFPAuthentication() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (biometricAuthentication == null)
                biometricAuthentication = new BiometricAuthentication(SetPasswordActivity.this, authCallback);
            biometricAuthentication.authenticate();
        }
        else {
            if (fingerprintAuthentication == null)
                fingerprintAuthentication = new FingerprintAuthentication();
            fingerprintAuthentication.authenticateUsingFingerprint(SetPasswordActivity.this, authCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and tracked page both use the fixed "Reset Password" label, and the Up arrow
        // is routed to onBackPressed in onOptionsItemSelected.
        ActionBar actionBar = getActionBar();
        UIHelper.setActionBarTitle(this, "Reset Password");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
        UIHelper.trackPage(this, "Reset Password");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a slide to the right.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Treats the Up arrow exactly like the back button, so it gets the same slide-out
                // animation.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Reuses the shared action-bar menu and hides its five action items, leaving only what
        // that menu adds beyond them.
        inflater.inflate(R.menu.actions_bar_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_edit);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_cancel);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_delete);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_submit);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_infoContent);
        menuItem.setVisible(false);
        return true;
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Reads all three fields into the shared fields before any check, because the task reads
     * currPassword and newPassword from there. Example: current empty, new "abc", confirm "abd"
     * gives two lines, the provide-current-password message and the mismatch message; the
     * unspecified message is not added since both new fields are non-empty.
     */
    private void validatePassword() {
        EditText etView = findViewById(R.id.curr_passwordView);
        currPassword = etView.getText().toString();

        etView = findViewById(R.id.new_passwordView);
        newPassword = etView.getText().toString();

        etView = this.findViewById(R.id.new_confirmPasswordView);
        String confirmPassword = etView.getText().toString();

        String error = "";

        if (currPassword.isEmpty()) {
            error = getResources().getString(R.string.provide_current_password) + "\n";
        }

        if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
            error += getResources().getString(R.string.password_unspecified) + "\n";
        }

        // The mismatch check runs only when both new fields are filled, so an empty field reports
        // one error rather than two.
        if (!newPassword.isEmpty() && !confirmPassword.isEmpty() && !newPassword.equals(confirmPassword)) {
            error += getResources().getString(R.string.password_mismatch) + "\n";
        }

        if (error.length() > 0) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        } else {
            // Starts with refreshTokenIfRequired true, which allows one automatic retry after a
            // failure.
            new SetNewPasswordTask(SetPasswordActivity.this, true).execute((Void) null);
        }
    }

    /**
     * Sends the reset request off the main thread; the retry is decided in onPostExecute.
     */
    private class SetNewPasswordTask extends MHCAsyncTask {

        /**
         * Holds the text shown on failure; an empty message on the final failure closes the
         * screen.
         */
        String message = "";
        boolean refreshTokenIfRequired = false;
        public SetNewPasswordTask(Context context, boolean refreshTokenIfRequired) {
            super(context);
            this.refreshTokenIfRequired = refreshTokenIfRequired;
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            try {

                AESCipher aesCipher = new AESCipher();
                String encryptedUsername = "";
                String salt = "";
                String encryptedCurrPassword = "";
                String encryptedNewPassword = "";
                try {

                    // The second element of the username's result is sent as the shio value; the
                    // second elements from the password encryptions are not used.
                    String encryptedData[] = aesCipher.encrypt(username);
                    encryptedUsername = encryptedData[0];
                    salt = encryptedData[1];
                    encryptedCurrPassword = aesCipher.encrypt(currPassword)[0];
                    encryptedNewPassword = aesCipher.encrypt(newPassword)[0];

                } catch (Exception ex) {
                    // The error is only logged, so the request goes ahead with any values still
                    // empty.
                    Log.e(TAG, "Error encrypting data: " + ex.toString());
                }

                String url = Utils.getUrlForLoginServerApi("resetPassword/");

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new NameValuePair("ou", encryptedUsername));

                // A token from the fingerprint path replaces the encrypted current password, so
                // the server gets either accesstoken or cop, never both.
                if (!accessTokenForPassword.isEmpty())
                    params.add(new NameValuePair("accesstoken", accessTokenForPassword));
                else
                    params.add(new NameValuePair("cop", encryptedCurrPassword));
                params.add(new NameValuePair("newop", encryptedNewPassword));
                params.add(new NameValuePair("shio", salt));

                JSONObject json = Utils.getAPIResult(url, params);

                // Any status other than "success" makes the task return false; errorCode and
                // errorMessage are read only on this path.
                if (!json.getString("status").equals("success")) {

                    String errorCode = json.getString("errorCode");

                    // On invalidToken the stored and in-memory tokens are cleared, so a later
                    // retry sends the current password unless the refresh stores a new token.
                    if (errorCode.equals("invalidToken")) {
                        //unauthorized usage... delete the access token in phone
                        UIHelper.storeEncryptedValue(SetPasswordActivity.this, "access_token", "");
                        accessTokenForPassword = "";

                        message = "Failed to save new password. Try again.";
                        // Only the first attempt asks LoginUtil to refresh the token; the return
                        // value is false either way, and onPostExecute then starts the retry.
                        if (refreshTokenIfRequired) {
                            LoginUtil loginUtil = new LoginUtil(mContext, null);
                            loginUtil.refreshAccessToken();
                            return false;
                        }
                    } else {
                        message = json.getString("errorMessage");
                    }

                    return false;
                }

                // Each of the five items in data is optional and saved only if present; tokens go
                // to encrypted storage, expirations to plain storage.
                if (json.has("data")) {
                    JSONObject jsonObj = json.getJSONObject("data");
                    if (jsonObj.has("sessionKey")) {
                        String sessionkey = jsonObj.getString("sessionKey");

                        UIHelper.handleSessionKey(mContext, sessionkey, null);
                    }
                    if (jsonObj.has("accessToken")) {
                        UIHelper.storeEncryptedValue(mContext, "access_token", "" + jsonObj.getString("accessToken"));
                    }
                    if (jsonObj.has("accessTokenExpiration")) {
                        UIHelper.storeValue(mContext, "access_token_exp", "" + jsonObj.getString("accessTokenExpiration"));
                    }
                    if (jsonObj.has("refreshToken")) {
                        UIHelper.storeEncryptedValue(mContext, "refresh_token", "" + jsonObj.getString("refreshToken"));
                    }
                    if (jsonObj.has("refreshTokenExpiration")) {
                        UIHelper.storeValue(mContext, "refresh_token_exp", "" + jsonObj.getString("refreshTokenExpiration"));
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                message = getResources().getString(R.string.server_err);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                initiateLoginProcess();
            } else {

                // Clearing the flag here as well as passing false means the second task can never
                // start a third.
                if (refreshTokenIfRequired) {
                    refreshTokenIfRequired = false;
                    accessTokenForPassword = UIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "");
                    new SetNewPasswordTask(SetPasswordActivity.this, false).execute((Void) null);
                } else {

                    // On the final failure, an empty stored token means the fingerprint route can
                    // no longer work, so it is hidden and the user must type the current password.
                    accessTokenForPassword = UIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "");
                    if (accessTokenForPassword.isEmpty()) {
                        // No usable access token: hide the fingerprint option and ask for the current password.
                        View fpAuth = findViewById(R.id.fp_passwordView);
                        fpAuth.setVisibility(View.GONE);
                        EditText passwordView = findViewById(R.id.curr_passwordView);
                        passwordView.setText("");
                        passwordView.requestFocus();
                    }

                    // A non-empty message keeps the screen open for correction; an empty one
                    // closes it.
                    if (message.length() > 0) {
                        errorView.setText(message);
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        finishActivity();
                    }
                }
            }
        }
    }

    /**
     * Passes the username and a notice to the login screen; this activity itself is not finished
     * here.
     */
    private void initiateLoginProcess() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username_key", username);
        intent.putExtra("login_instr", "Password reset. Please Login.");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, 0);
    }
}
