/*
 * Screen where a user enters an identifier to ask the login server for a password reset. The
 * submit action, from its action view or from item selection, copies the text field into
 * userIdentifier and starts ResetPasswordTask. That task posts the identifier to the
 * initiatePasswordReset endpoint and sets the shared message and backToLogin fields. When it ends,
 * a dialog shows the message. Its OK button closes the screen only if backToLogin is still true.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	
	private static final String TAG = "ResetPasswordFragment";
	String userIdentifier;
	/**
	 * Set false only when the server answers with a non-success status. The user then stays here
	 * to correct the identifier.
	 */
	boolean backToLogin = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation is locked: landscape on tablets, portrait on everything else.
		if(UIHelper.isTablet(this)==true)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.reset_password_layout);
	}

	@Override
	public void onResume(){
		super.onResume();	
		ActionBar actionBar = getActionBar();
		// Runs on every resume, so the title and page tracking repeat each time the screen returns
		// to the foreground.
		UIHelper.setActionBarTitle(this, "Reset Password");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		UIHelper.trackPage(this, "Reset Password");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the exit animation: no enter animation and a right slide-out for this screen.
		overridePendingTransition(0, R.anim.slide_out_right);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The shared action bar menu is reused. Edit, delete and info are hidden so only cancel
		// and submit remain.
		inflater.inflate(R.menu.actions_bar_menu, menu);
		
		(menu.findItem(R.id.action_edit)).setVisible(false);
		(menu.findItem(R.id.action_delete)).setVisible(false);
		(menu.findItem(R.id.action_infoContent)).setVisible(false);
		final int borderPadding = UIHelper.getPadding(this, 10);
		
		MenuItem cancelMenuItem = menu.findItem(R.id.action_cancel);
		ThemeManager.styleMenuItemDefault(cancelMenuItem, getResources().getString(R.string.action_bar_cancel));
		TextView cancelTV = (TextView) cancelMenuItem.getActionView();
		// Taps land on the custom action view, so this listener closes the screen directly.
		cancelTV.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 finish();
			 }
		});
		cancelTV.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
		cancelMenuItem.setVisible(true);
		
		MenuItem menuItem = menu.findItem(R.id.action_submit);
		ThemeManager.styleMenuItemDefault(menuItem, getResources().getString(R.string.action_bar_submit));
		TextView tv = (TextView) menuItem.getActionView();
		tv.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 processResetPassword();
			 }
		});
		tv.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
		menuItem.setVisible(true);
		
		return true;
	}

	private void processResetPassword(){
		// The text is read at submit time; empty text is sent unchanged.
		TextView userIdTV = (TextView) findViewById(R.id.resetpassword_editText);
		userIdentifier = userIdTV.getText().toString();
		// Each tap starts a new task.
		new ResetPasswordTask(this).execute((Void)null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Up is routed through onBackPressed so it gets the same slide-out animation.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		else if(id == R.id.action_cancel) {
			finish();
			return true;
		}
		else if(id == R.id.action_submit) {
			// Same steps as processResetPassword, for when the item itself is selected.
			TextView userIdTV = (TextView) findViewById(R.id.resetpassword_editText);
			userIdentifier = userIdTV.getText().toString();
			new ResetPasswordTask(this).execute((Void)null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private class ResetPasswordTask extends MHCAsyncTask {
		
		/**
		 * Starts as the success text and is replaced on either failure path.
		 */
		String message = getResources().getString(R.string.check_email_for_instr);
		
		public ResetPasswordTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reset on each run so that an earlier failed attempt does not keep the screen
				// open.
				backToLogin = true;
				String resetPwdUrl = Utils.getUrlForLoginServerApi("initiatePasswordReset/");
				List<NameValuePair> resetPwdJsonData = new ArrayList<NameValuePair>();
				resetPwdJsonData.add(new NameValuePair("userIdentifier", userIdentifier));
				JSONObject jsonResponse = Utils.getAPIResult(resetPwdUrl, resetPwdJsonData);
				// JSONObject.getString throws when "status" is absent, which leads to the server
				// error path below.
				String status = jsonResponse.getString("status");
				if(!status.equals("success")) {
					backToLogin = false;
					// The server's error text is used when present, with the no-active-user string
					// as the fallback.
					message = Utils.getErrorMessage(jsonResponse, getResources().getString(R.string.no_active_user));
					return false;
				}
			} catch (Exception e) {
				// backToLogin stays true here, so after a server error the OK button closes the
				// screen.
				Log.e(TAG, "Exception", e);
				message = getResources().getString(R.string.server_err);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is shown whether the task succeeded or not; the result decides nothing
			// here.
			showMessage(message);
		}
	}
	
	public void finishActivity() {
		if(backToLogin)
			finish();		
	}
	
	public void showMessage(String message) {
		final MHCDialog dialog = new MHCDialog(this, MHCDialog.DialogType.INFO_MESSAGE, true);
		View.OnClickListener clkListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishActivity();
			}
		};
		dialog.setTitle(getResources().getString(R.string.reset_password));
		dialog.setListener(clkListener);
		dialog.setMessage(message);
		dialog.setButtonLabel(getResources().getString(R.string.ok));
		// Skipped when the activity is already finishing, for example after cancel was tapped
		// while the task ran.
		if(!isFinishing())
			dialog.show();
	}
}
