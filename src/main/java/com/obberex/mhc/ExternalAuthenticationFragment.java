/*
 * Shows a client login page in a WebView, loaded from the "clientAuthURL" intent extra, and offers
 * biometric login when stored settings allow it. Biometric login is offered only when
 * "allow_bio_auth" and "use_bioauth" are "true" and a decrypted access token is stored. A
 * successful prompt calls back into authCallback, which runs UserLoginTask to log in with the
 * stored username and token and then load user modules. On success the task shows the EULA dialog
 * if it is not yet accepted, or starts the app directly. The okToDisplayDialog flag, set once in
 * onCreate, gates the session-timeout dialog and every prompt.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.LoginUtil;
import com.obberex.mhc.helpers.RootCheckUtil;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

public class ExternalAuthenticationFragment extends FragmentActivity {

	private static final String TAG = "ExternalAuthFragment";
	private String clientLoginURL;
	/**
	 * Created in onCreate and shared with LoginUtil in the login task; its error code is read when
	 * login reports a rooted device.
	 */
	RootCheckUtil rootCheckUtil = null;
	private MHCAsyncTask userLoginTask = null;
	/**
	 * Set while the session-timeout dialog is pending, so onCreate skips the automatic prompt;
	 * cleared when that dialog's OK is pressed.
	 */
	private boolean fromSessionTimeout = false;
	FingerprintAuthentication fingerprintAuthentication = null;
	FingerprintHandler.AuthCallback authCallback = null;
	boolean bioAuthEligible = false;
	/**
	 * False when the current orientation differs from the one just requested (landscape for
	 * tablets, portrait otherwise), so this instance holds back its dialogs and prompts.
	 */
	boolean okToDisplayDialog = true;
	BiometricAuthentication biometricAuthentication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int orientation = getResources().getConfiguration().orientation;
		if (UIHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				okToDisplayDialog = false;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				okToDisplayDialog = false;
		}

		setContentView(R.layout.external_auth_layout);

		final Bundle extras = getIntent().getExtras();
		// Without a non-empty URL there is nothing to load, so the activity closes before any
		// views or biometric setup are touched.
		if (null != extras && extras.containsKey("clientAuthURL")) {
			clientLoginURL = extras.getString("clientAuthURL");
		}
		// finish() only schedules the close, so onCreate returns right after it.
		if (null == clientLoginURL || clientLoginURL.isEmpty()) {
			finishActivity();
			return;
		}
		// The timeout dialog is shown before bioAuthEligible is set further down; its OK handler
		// reads the flag at click time, by which point onCreate has finished.
		if (null != extras && extras.containsKey("session_timeout")) {
			fromSessionTimeout = true;
			displaySessionTimeout();
		}
		View changeClient = findViewById(R.id.changeclient_view);
		UIHelper.addTouchFeedback(changeClient);
		changeClient.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes an empty "cguid" value before closing.
				UIHelper.storeValue(ExternalAuthenticationFragment.this,
						"cguid", "");
				finishActivity();
			}
		});

		WebView wv = (WebView) findViewById(R.id.auth_webview);
		UIHelper.loadWebViewURL(this, wv, clientLoginURL, okToDisplayDialog);

		rootCheckUtil = new RootCheckUtil(this);

		authCallback = new FingerprintHandler.AuthCallback() {
			@Override
			public void processFinish(boolean finish) {
				// Only a successful prompt starts the login task; a false result leaves the screen
				// as it is.
				if (finish) {
					MhcUser mhcUser = MhcUser.getInstance();
					mhcUser.setSeenActivityCard(false);
					userLoginTask = new UserLoginTask(ExternalAuthenticationFragment.this);
					userLoginTask.execute((Void) null);
				}
			}
		};
		final String bioAuthEnabled = UIHelper.getStoredValue(
				getApplicationContext(), "allow_bio_auth", "false");
		final String accessToken = UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
		final String useBioAuth = UIHelper.getStoredValue(getApplicationContext(), "use_bioauth");
		// All three conditions must hold; without a stored access token the background login would
		// have nothing to send.
		if (bioAuthEnabled.equals("true") && !accessToken.isEmpty() && useBioAuth.equals("true")) {
			boolean supports = false;
			// On API 28 and above support is assumed without a device check; on API 23 to 27 the
			// fingerprint helper decides, and below API 23 support stays false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				supports = true;
				biometricAuthentication = new BiometricAuthentication(ExternalAuthenticationFragment.this, authCallback);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				fingerprintAuthentication = new FingerprintAuthentication();
				supports = fingerprintAuthentication
						.deviceSupportsFingerprintAuth(this);
			}
			if (supports) {
				bioAuthEligible = true;
				View bioAuthLoginView = findViewById(R.id.bioauth_loginView);
				bioAuthLoginView.setVisibility(View.VISIBLE);
				bioAuthLoginView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						launchFPAuthentication();
					}
				});
				// The prompt opens at once only when no timeout dialog is waiting and dialogs are
				// allowed; otherwise the visible button or the dialog's OK opens it later.
				if (!fromSessionTimeout && okToDisplayDialog) {
					launchFPAuthentication();
				}
			}
		}
	}
	
	private void launchFPAuthentication(){
		if (!okToDisplayDialog){
			return;
		}
		// Helpers are created lazily, so this works even when onCreate took the other API branch
		// or skipped setup. The else branch is reached only on API 23 to 27, because the login
		// button is shown only when support was found there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (biometricAuthentication == null) {
				biometricAuthentication = new BiometricAuthentication(ExternalAuthenticationFragment.this, authCallback);
			}
			biometricAuthentication.authenticate();
		} else {
			if (fingerprintAuthentication == null) {
				fingerprintAuthentication = new FingerprintAuthentication();
			}
			fingerprintAuthentication.authenticateUsingFingerprint(this,
					authCallback);
		}
	}

	public void finishActivity() {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the title and disables home/up navigation, so this screen offers no back arrow in
		// the action bar.
		ActionBar actionBar = getActionBar();
		UIHelper.setActionBarTitle(this, "");
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();
		UIHelper.trackPage(this,
				getResources().getString(R.string.clientselector_title));
	}

	private class UserLoginTask extends MHCAsyncTask {

		String message = "";
		/**
		 * Kept as a field so onPostExecute can tell a rooted-device result apart from other
		 * failures.
		 */
		int loginStatus = LoginUtil.LOGIN_SUCCESS;
		LoginUtil loginUtil = null;
		String username = "";

		public UserLoginTask (Context context){
			super(context);
		}

		/**
		 * Returns false with message set on any failure. A non-success login code takes
		 * LoginUtil's error text, while an exception during login or while loading modules takes
		 * the generic server error.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			String accessToken = "";
			try {
				accessToken = UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
				username = UIHelper.getDecryptedValue(getApplicationContext(), "username_key", "");
				loginUtil = new LoginUtil(ExternalAuthenticationFragment.this, rootCheckUtil);
				// Uses the decrypted username and access token rather than a password.
				loginStatus = loginUtil.login(username, null, accessToken, null, true);
				if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
					message = loginUtil.getErrorMessage();
					return false;
				}

			} catch (Exception e) {
				Log.e(TAG, "Login Exception!" + e.toString());
				message = getResources().getString(R.string.err_connecting_server);
				return false;
			}

			try{
				UIHelper.getUserModules();
			}catch(Exception e){
				Log.e(TAG, "UserModules Exception", e);
				message = getResources().getString(R.string.err_connecting_server);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (success) {
				if (!MhcUser.getInstance().isEulaAccepted()) {
					showEULADialog();
				} else {
					Utils.startApp(ExternalAuthenticationFragment.this, "");
				}
			} else { // login task failed
				// A rooted result is handled by the root check's error code, not a dialog; any
				// other failure with an empty message shows nothing.
				if (loginStatus == LoginUtil.LOGIN_ROOTED) {
					UIHelper.handleRootedDevice(ExternalAuthenticationFragment.this, rootCheckUtil.getErrorCode());
				} else if (!message.isEmpty()){
					UIHelper.showMessageDialog(
							mContext,
							mContext.getResources().getString(R.string.unable_to_login),
							message,
							null, null);
				}
			}
		}
	}

	public void showEULADialog() {
		// The app is started in the callback whatever success value the acknowledgement reports.
		Utils.showEULADialog(this, new AcknowledgeEULATask.AcknowledgeEULAResponse() {

			@Override
			public void processFinish(boolean success) {
				Utils.startApp(ExternalAuthenticationFragment.this, "");
			}
		});
	}

	public void displaySessionTimeout() {
		if (!okToDisplayDialog){
			return;
		}
		final MHCDialog dialog = new MHCDialog(this, MHCDialog.DialogType.INFO_MESSAGE);
		View.OnClickListener okButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				fromSessionTimeout = false;
				dialog.dismiss();
				// OK launches the prompt for this API level when biometric login is available.
				if (bioAuthEligible) {
					launchFPAuthentication();
				}

			}
		};
		dialog.setTitle(getResources().getString(R.string.session_timedout));
		dialog.setMessage(getResources().getString(R.string.pl_login));
		dialog.setNegativeButtonLabel(getResources().getString(R.string.ok_lbl));
		dialog.setNegativeListener(okButtonListener);
		dialog.show();
	}
}
