/*
 * Collects first name, last name, date of birth and an ID value from a form, validates them, and
 * sends them to the login server's registerUser endpoint with isRecoverUser set, using an
 * MHCAsyncTask. The ID value is encrypted with AESCipher before it is sent, and the encrypted
 * username in the response is decrypted into the activity's username field. The background task
 * writes username and the two flag fields, and onPostExecute reads them on the UI thread. It then
 * opens LoginActivity with the username and an instruction, or shows the error text.
 * initiateUsernameRecovery must fill the input fields before it starts the task.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.AESCipher;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.RootCheckUtil;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class UsernameRecoveryActivity extends Activity {

	/**
	 * initiateUsernameRecovery copies the form values into these fields; the task reads them and
	 * writes username and both flags back for onPostExecute.
	 */
	String firstName, lastName, dob, ssn, username;
	boolean userAlreadyRegistered = false, disallowRootedDevices = false;
	TextView errorMsgView;

	private static final String TAG = "UsernameRecoveryActy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets are locked to landscape and phones to portrait for this screen.
		if (UIHelper.isTablet(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.register_name_layout);


		findViewById(R.id.reg_step1_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initiateUsernameRecovery();
			}
		});

		errorMsgView = (TextView)findViewById(R.id.reg_step1_errorView);

		findViewById(R.id.support_textView).setVisibility(View.GONE);

		final TextView dobView = (TextView) findViewById(R.id.reg_dob);
		dobView.setTag(dobView.getText().toString());
		dobView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty field opens the picker on today's date; otherwise the text must be in
				// MM/dd/yyyy, the layout that both this fallback and the date callback produce.
				String date = ((TextView) v).getText().toString();
				if (date.isEmpty()) {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"MM/dd/yyyy");
					date = sdf.format(calendar.getTime());
				}

				final String[] data = date.split("/");

				// DatePickerDialog months are zero-based, so "03/07/1985" splits into month 2, day
				// 7 and year 1985.
				int month = Integer.parseInt(data[0]) - 1;
				int day = Integer.parseInt(data[1]);
				int year = Integer.parseInt(data[2]);

				DatePickerDialog.OnDateSetListener paymentdt_listener =
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view,
												  int year, int monthOfYear, int dayOfMonth) {

								// Time.set takes the zero-based month as the picker gives it; the
								// result is formatted back to MM/dd/yyyy so the split above and
								// Utils.validateDate see the same layout.
								Time chosenDate = new Time();
								chosenDate.set(dayOfMonth, monthOfYear, year);
								long dtDob = chosenDate.toMillis(true);
								CharSequence strDate = DateFormat
										.format("MM/dd/yyyy", dtDob);
								dobView.setText(strDate.toString());

								// Clears the required-field error that initiateUsernameRecovery
								// may have set on this view.
								dobView.setError(null);

							}
						};
				DatePickerDialog dialog = UIHelper.getHoloDatePicker(UsernameRecoveryActivity.this, paymentdt_listener, year, month, day);
				dialog.setMessage("Select Date of Birth");
				// Limits the picker to today and earlier, so a future date cannot be picked.
				dialog.getDatePicker().setMaxDate(
						Calendar.getInstance().getTimeInMillis());
				dialog.show();

			}
		});


		TextView tvSsn = (TextView) findViewById(R.id.reg_ssn);
		// Plain text input and the member ID hint replace what the layout sets for this field.
		tvSsn.setInputType(InputType.TYPE_CLASS_TEXT);
		tvSsn.setHint(getResources().getString(R.string.memberid_hint));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actions_bar_menu, menu);


		//Hiding other icons from action bar
		menu.findItem(R.id.action_edit).setVisible(false);
		// Only the info action stays visible in this activity's action bar.
		menu.findItem(R.id.action_cancel).setVisible(false);
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_submit).setVisible(false);

		MenuItem info = menu.findItem(R.id.action_infoContent);
		ThemeManager.styleInfoIconDefault(info);
		TextView tv = (TextView) info.getActionView();
		int pvr = UIHelper.getPadding(getApplicationContext(), 10);
		int phr = UIHelper.getPadding(getApplicationContext(), 20);
		// The info view gets the 10-based padding on left, top and bottom and the 20-based padding
		// on its right.
		tv.setPadding(pvr,pvr,phr,pvr);

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayInfoContent();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private void displayInfoContent() {
		String url = Utils.getUrlForApi("getInfoContent/" + "UsernameRecovery" + "/");
		UIHelper.showInfoContentDialog(this, url);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// No enter animation is used; the closing activity slides out to the right.
		overridePendingTransition(0, R.anim.slide_out_right);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's up arrow, enabled in onResume, goes through onBackPressed so it gets
		// the same exit animation.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.action_infoContent) {
			UIHelper.showInfoContentDialog(this, Utils.getUrlForApi("getInfoContent/" + "UsernameRecovery" + "/"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();
		ActionBar ab = getActionBar();
		UIHelper.setActionBarTitle(this, "Username");

		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();

		UIHelper.trackPage(this, "Recover Username");
	}

	/**
	 * Each failed check overwrites focusView, so focus ends on the last failing field in check
	 * order (dob, ID, last name, first name), while every failing field shows its own error. The
	 * task starts only when every check passes.
	 */
	public void initiateUsernameRecovery() {

		View focusView = null;

		TextView tvDob = (TextView) findViewById(R.id.reg_dob);
		dob = tvDob.getText().toString();
		if (TextUtils.isEmpty(dob)) {
			tvDob.setError(getString(R.string.error_field_required));
			focusView = tvDob;
		} else if (!Utils
				.validateDate(dob)) {
			tvDob.setError(getString(R.string.error_invalid_date));
			focusView = tvDob;
		} else {
			// A valid date is sent as yyyy-MM-dd, so "03/07/1985" becomes "1985-03-07".
			dob = Utils.formatDateString(dob,
					"MM/dd/yyyy", "yyyy-MM-dd");
		}

		TextView tvSsn = (TextView) findViewById(R.id.reg_ssn);
		ssn = tvSsn.getText().toString();
		if (TextUtils.isEmpty(ssn)) {
			tvSsn.setError(getString(R.string.error_field_required));
			focusView = tvSsn;
		}

		EditText editText = (EditText) findViewById(R.id.reg_lastname);
		lastName = editText.getText().toString();
		if (TextUtils.isEmpty(lastName)) {
			editText.setError(getString(R.string.error_field_required));
			focusView = editText;
			UIHelper.addTextWatcher(editText);
		}

		editText = (EditText) findViewById(R.id.reg_firstname);
		firstName = editText.getText().toString();
		if (TextUtils.isEmpty(firstName)) {
			editText.setError(getString(R.string.error_field_required));
			focusView = editText;
			UIHelper.addTextWatcher(editText);
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else {
			new UsernameRecoveryTask(this).execute((Void) null);
		}

	}

	private void initiateLoginProcess() {
		Intent i = new Intent(this, LoginActivity.class);
		// username stays null when no response has carried both "ou" and "shio".
		i.putExtra("username_key", username);
		if (userAlreadyRegistered)
			i.putExtra("login_instr", "Username recovered. Please Login.");
		else
			i.putExtra("login_instr", "You are not registered. Please Register.");
		startActivity(i);
	}


	private class UsernameRecoveryTask extends MHCAsyncTask {

		/**
		 * Stays empty unless a failure sets it; onPostExecute shows error text only when it is
		 * non-empty.
		 */
		String message = "";

		public UsernameRecoveryTask(Context mContext) {
			super(mContext);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				AESCipher aesCipher = new AESCipher();
				String oid = "", shio = "";
				// If encryption throws, the request is not sent and the generic server error is
				// shown.
				try {
					String[] ssnDataResult = aesCipher.encrypt(ssn);
					// Element 0 of the encryption result is sent as "oid" and element 1 as "shio".
					oid = ssnDataResult[0];
					shio = ssnDataResult[1];
				} catch (Exception e) {
					Log.e(TAG, "Error encrypting data: " + e.toString());
					message = getResources().getString(R.string.server_err);
					return false;
				}

				String url = Utils
						.getUrlForLoginServerApi("registerUser/");

				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new NameValuePair("firstName", firstName));
				params2.add(new NameValuePair("lastName", lastName));
				params2.add(new NameValuePair("oid", oid));
				params2.add(new NameValuePair("shio", shio));
				params2.add(new NameValuePair("dob", dob));
				params2.add(new NameValuePair("isRecoverUser", "y"));

				JSONObject result = Utils
						.getAPIResult(url, params2);
				// Only the status is logged; the response carries the encrypted username and its key
				Log.e(TAG, "status: " + result.optString("status"));

				// A response without "status" makes getString throw, so the outer catch shows the
				// server error. A status other than "success" uses the server's message, or
				// "Active user not found." as the fallback.
				if (!result.getString("status").equals("success")) {
					message = Utils.getErrorMessage(result, "Active user not found.");
					return false;
				}

				JSONObject data = result.getJSONObject("data");
				// username is decrypted only when both keys are present.
				if (data.has("ou") && data.has("shio"))
					username = AESCipher.decrypt(data.getString("ou"), data.getString("shio"));

				if (data.has("userIsAlreadyRegistered")) {
					userAlreadyRegistered = data.getBoolean("userIsAlreadyRegistered");
				}

				boolean disallowGuiCaching = false;
				if (data.has("disallowGUICaching")) {
					disallowGuiCaching = data.getBoolean("disallowGUICaching");
				}
				// Written as "true" or "false" on each response that passes the status check, with
				// false when the key is absent.
				UIHelper.storeValue(getApplicationContext(), "|no|guich|", "" + disallowGuiCaching);

				if (data.has("disallowRootedDevices")) {
					// When the key is absent, the flag keeps its earlier value.
					disallowRootedDevices = data.getBoolean("disallowRootedDevices");
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				message = getResources().getString(R.string.server_err);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			// The root check runs before success is examined, so on a rooted device the login
			// screen and the error text are both skipped.
			if(disallowRootedDevices){
				RootCheckUtil rootCheckUtil = new RootCheckUtil(mContext);
				if(rootCheckUtil.isRooted()){
					UIHelper.handleRootedDevice(mContext, rootCheckUtil.getErrorCode());
					return;
				}
			}

			if (success) {

				initiateLoginProcess();
			} else {
				if (!message.isEmpty()) {
					errorMsgView.setText(message);
					errorMsgView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
