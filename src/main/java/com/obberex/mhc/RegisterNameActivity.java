/*
 * Collects a date of birth, member ID, last name and first name, checks that each is filled in,
 * and sends them in a background RegistrationTask to the registerUser endpoint, with the ID
 * encrypted first. The task writes its results into the activity's fields on the worker thread.
 * onPostExecute then reads those fields to run an optional root check and to open either the login
 * screen or the credentials screen, or to show an error. A DatePickerDialog subclass uses
 * reflection on API level N to force spinner mode. The options menu shows only the info icon.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity class for Register name screen
 *
 */
public class RegisterNameActivity extends Activity {

	/**
	 * Filled by initiateRegistrationStep1 on the UI thread and read by RegistrationTask on its
	 * worker thread; once validated, dob holds yyyy-MM-dd rather than the displayed MM/dd/yyyy.
	 */
	String ssn, lastName, firstName, dob;
	String email;
	String username;
	/**
	 * username and userAlreadyRegistered are reset on every successful response, but email,
	 * passwordPolicy and disallowRootedDevices change only when the response carries their keys. A
	 * later submission can therefore keep values from an earlier one.
	 */
	boolean userAlreadyRegistered = false;
	/**
	 * Starts as an empty string, so the password_policy extra is not null when the response has no
	 * passwordPolicy key.
	 */
	String passwordPolicy = "";
	boolean disallowRootedDevices = false;
	
    private static final String TAG = "RegisterNameActivity";
    
    /** The view that shows registration error messages. */
    TextView errorMsgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_name_layout);
	    // Tablets are locked to landscape and everything else to portrait.
	    if (UIHelper.isTablet(this)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }        

	    Button submitButton = (Button) findViewById(R.id.reg_step1_button);
	    submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateRegistrationStep1();
			}
	    });
		
	    errorMsgView = (TextView) findViewById(R.id.reg_step1_errorView);

	    
		final TextView dobView = (TextView) findViewById(R.id.reg_dob);
		String dobStr = dobView.getText().toString();
		dobView.setTag(dobStr);

		dobView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the picked date back as MM/dd/yyyy and clears any error that validation
				// put on the field.
				DatePickerDialog.OnDateSetListener odsListener = new DatePickerDialog.OnDateSetListener() {

			        @Override
			        public void onDateSet(DatePicker view, int year,
			                int monthOfYear, int dayOfMonth) {

			            Time chosenDate = new Time();
			            // Time.set takes a zero-based month, so picking 4 July 1985 arrives as
			            // monthOfYear 6 and is shown as "07/04/1985".
			            chosenDate.set(dayOfMonth, monthOfYear, year);
			            long dtDob = chosenDate.toMillis(true);
			            CharSequence strDate = DateFormat.format("MM/dd/yyyy",
			                    dtDob);
			            TextView tvDob = dobView;
			            tvDob.setText(strDate.toString());
			            tvDob.setError(null);
			        }
			    };

			    // Default date in picker
				String dobStr = ((TextView) v).getText().toString();
				// An empty field opens the picker on today's date, formatted the same way so that
				// the split below still works.
				if (dobStr.isEmpty()) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
					dobStr = df.format(c.getTime());
				}
				// Expects three slash-separated numbers in MM/dd/yyyy order, as the listener
				// writes them. For example, "07/04/1985" gives year 1985, month 6 (zero-based) and
				// day 4.
				String[] tokens = dobStr.split("/");
			    int year = Integer.parseInt(tokens[2]);
			    int monthOfYear = Integer.parseInt(tokens[0]) - 1;
			    int dayOfMonth = Integer.parseInt(tokens[1]);

			    DatePickerDialog datePicker = UIHelper.getHoloDatePicker(RegisterNameActivity.this, odsListener, year, monthOfYear, dayOfMonth);
			    datePicker.setMessage(getResources().getString(R.string.select_dob));
			    datePicker.show();
			}
		    
		});
		
		final TextView ssnView = (TextView) findViewById(R.id.reg_ssn);
		// TYPE_CLASS_TEXT lets the member ID field accept letters as well as digits.
		ssnView.setInputType(InputType.TYPE_CLASS_TEXT);
		ssnView.setHint(getResources().getString(R.string.memberid_hint));

		// Set up the register form.
		final View rootView = (View) findViewById(R.id.login_form);		
		TextView textView = (TextView) findViewById(R.id.support_textView);
		textView.setText("Support");
		final Activity activity = this;
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.displayURLPopup(activity, rootView, "https://www.support.example/help.html");
			}
			
		});		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.actions_bar_menu, menu);
		// Of the shared action-bar menu, only the info item stays visible here.
		menu.findItem(R.id.action_edit).setVisible(false);
		menu.findItem(R.id.action_cancel).setVisible(false);
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_submit).setVisible(false);
		
		MenuItem item = menu.findItem(R.id.action_infoContent);
		ThemeManager.styleInfoIconDefault(item);
		TextView infoContentTextView = (TextView) item.getActionView();
		// Left, top and bottom all use the value computed for 10, and the right side uses the one
		// for 20.
		int paddingLeft = UIHelper.getPadding(this.getApplicationContext(), 10);
		int paddingTop = paddingLeft;
		int paddingRight = UIHelper.getPadding(this.getApplicationContext(), 20);
		int paddingBottom = paddingLeft;
		infoContentTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		infoContentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayInfoContent();
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void displayInfoContent() {
		UIHelper.showInfoContentDialog(this, Utils.getUrlForApi("getInfoContent/Registration/"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the title, the up arrow and page tracking are
		// applied again each time.
		UIHelper.setActionBarTitle(this, "Register");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	    UIHelper.trackPage(this, "Register Name");
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		// Plays a slide-out-to-the-right exit after the activity finishes.
		overridePendingTransition(0, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // The action-bar up arrow behaves exactly like Back, including its animation.
	    if (id == android.R.id.home) {
	    	onBackPressed();
	    	return true;
	    } else if (id == R.id.action_infoContent) {
	    	UIHelper.showInfoContentDialog(this, Utils.getUrlForApi("getInfoContent/Registration/"));
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Only on API level N, this swaps the DatePicker's internal delegate for a spinner delegate
     * when it is not one already, then sets the date again and shows spinners instead of the
     * calendar. Any reflection failure is swallowed, which leaves the dialog as the superclass
     * built it.
     */
    private static final class FixedHoloDatePickerDialog extends DatePickerDialog {
 
        private FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                try {
                    // Reads the dialog's private picker, found by name or else by type through
                    // findField.
                    DatePicker datePicker = (DatePicker) findField(DatePickerDialog.class, DatePicker.class, "mDatePicker").get(this);
                    Field delegatorField = findField(DatePicker.class, Class.forName("android.widget.DatePicker$DatePickerDelegate"), "mDelegate");
                    Object delegator = delegatorField.get(datePicker);
                    Class delegatorClassNougat = Class.forName("android.widget.DatePickerSpinnerDelegate");

                    // The replacement happens only when the current delegate is not already the
                    // spinner class.
                    if (delegator.getClass() != delegatorClassNougat) {
                        // The old delegate and its child views are cleared first, so none of them
                        // stay in the picker next to the ones the new delegate creates.
                        delegatorField.set(datePicker, null);
                        datePicker.removeAllViews();

                        Constructor spinnerDelegatorConstructor = delegatorClassNougat.getDeclaredConstructor(new Class[]{
                                DatePicker.class, Context.class, AttributeSet.class, int.class, int.class});
                        spinnerDelegatorConstructor.setAccessible(true);

                        // Default date picker style attribute and no style resource
                        Object spinnerDelegator = spinnerDelegatorConstructor.newInstance(new Object[]{
                                datePicker, context, null, android.R.attr.datePickerStyle, 0});
                        delegatorField.set(datePicker, spinnerDelegator);

                        // The new delegate starts without the date or listener, so init restores
                        // both, with the dialog itself as the date-changed listener.
                        datePicker.init(year, monthOfYear, dayOfMonth, this);
                        datePicker.setCalendarViewShown(false);
                        datePicker.setSpinnersShown(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Tries the exact field name first, then returns the first declared field whose type
         * equals fieldClass exactly. It returns null if neither is found, and the caller's get
         * then throws into its catch-all.
         */
        private Field findField(Class objectClass, Class fieldClass, String expectedName) {
            try {
                Field field = objectClass.getDeclaredField(expectedName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            } // ignore

            // search for it if it wasn't found under the expectedName
            for (Field field : objectClass.getDeclaredFields()) {
                if (field.getType() == fieldClass) {
                    field.setAccessible(true);
                    return field;
                }
            }
            return null;
        }		
    }

    
	/**
	 * Checks date of birth, ID, last name and first name in that order. Every failing check
	 * overwrites focusView, so focus lands on the failing field checked last. The task starts only
	 * when all four pass.
	 */
	public void initiateRegistrationStep1() {
		// Reset error condition
		boolean cancel = false;
		View focusView = null;

		final TextView dobView = (TextView) findViewById(R.id.reg_dob);
		dob = dobView.getText().toString();
		if (TextUtils.isEmpty(dob)) {
			dobView.setError(getString(R.string.error_field_required));
			focusView = dobView;
			cancel = true;
		} else if (!Utils.validateDate(dob)) {
			dobView.setError(getString(R.string.error_invalid_date));
			focusView = dobView;
			cancel = true;
		} else {
			// For example, "07/04/1985" becomes "1985-07-04", the form sent as the dob parameter.
			dob = Utils.formatDateString(dob, "MM/dd/yyyy", "yyyy-MM-dd");
		}
		

		final EditText ssnView = (EditText) findViewById(R.id.reg_ssn);		
		ssn = ssnView.getText().toString();
		// Only the ID is trimmed. The names are checked untrimmed, so a name made only of spaces
		// passes TextUtils.isEmpty.
		ssn = ssn.trim();
		if (TextUtils.isEmpty(ssn)) {
			ssnView.setError(getString(R.string.error_field_required));
			focusView = ssnView;
			cancel = true;
		}

		EditText lastNameView = (EditText) findViewById(R.id.reg_lastname);

		lastName = lastNameView.getText().toString();
		if (TextUtils.isEmpty(lastName)) {
			lastNameView.setError(getString(R.string.error_field_required));
			UIHelper.addTextWatcher(lastNameView);
			focusView = lastNameView;
			cancel = true;
		}; 
		

		EditText firstNameView = (EditText) findViewById(R.id.reg_firstname);
		
		firstName = firstNameView.getText().toString();
		if (TextUtils.isEmpty(firstName)) {
			firstNameView.setError(getString(R.string.error_field_required));
			UIHelper.addTextWatcher(firstNameView);
			focusView = firstNameView;
			cancel = true;
		}
	

		if (cancel) {
			// There was an error; don't attempt process and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			new RegistrationTask(this).execute((Void) null);
		}

	}

	/**
	 * Runs the registerUser call off the UI thread. It stores its outputs in the enclosing
	 * activity's fields and keeps any error text in message for onPostExecute.
	 */
	private class RegistrationTask extends MHCAsyncTask {
		String message = "";
		Context context;

		public RegistrationTask(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AESCipher cipher = new AESCipher();
				String shio = "";
				String oid = "";
				try {
					// encrypt returns a pair of strings: index 0 is sent as oid and index 1 as
					// shio.
					String[] encryptedData = cipher.encrypt(ssn);
					oid = encryptedData[0];
					shio = encryptedData[1];
				} catch (Exception e) {
					// When encryption fails, oid and shio stay empty strings and the request is
					// still sent.
					Log.e(TAG, "Error encrypting data: " + e.toString());
				}
				String url = Utils.getUrlForLoginServerApi("registerUser/");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("firstName", firstName));
				nameValuePairs.add(new NameValuePair("lastName", lastName));
				nameValuePairs.add(new NameValuePair("oid", oid));
				nameValuePairs.add(new NameValuePair("shio", shio));
				nameValuePairs.add(new NameValuePair("dob", dob));
				// isRecoverUser "n" marks this as a new registration request rather than a
				// recovery.
				nameValuePairs.add(new NameValuePair("isRecoverUser", "n"));
				JSONObject mainObject = Utils.getAPIResult(url, nameValuePairs);
				String status = mainObject.getString("status");
				if (status.equals("success")) {
					JSONObject dataObject = mainObject.getJSONObject("data");
					// Cleared before reading the response, so a missing key leaves null or false
					// rather than an earlier result.
					username = null;
					userAlreadyRegistered = false;

					// Both ou and shio are needed to decrypt the username. If either is missing,
					// username stays null and reaches the next screen as a null extra.
					if (dataObject.has("ou") && dataObject.has("shio")) {
						String ou = dataObject.getString("ou");
						String ushio = dataObject.getString("shio");
						username = AESCipher.decrypt(ou, ushio);
					}
					if (dataObject.has("email")) {
						email = dataObject.getString("email");
					}

					if (dataObject.has("userIsAlreadyRegistered")) {
						userAlreadyRegistered = dataObject.getBoolean("userIsAlreadyRegistered");
					}

					if (dataObject.has("passwordPolicy")) {
						passwordPolicy = dataObject.getString("passwordPolicy");
					}

					if (dataObject.has("disallowRootedDevices")) {
						disallowRootedDevices = dataObject.getBoolean("disallowRootedDevices");
					}

					boolean disallowGUICaching = false;
					if (dataObject.has("disallowGUICaching")) {
						disallowGUICaching = dataObject.getBoolean("disallowGUICaching");
					}
					// Written on every successful response as the text "true" or "false",
					// defaulting to "false" when the key is absent.
					UIHelper.storeValue(getApplicationContext(), "|no|guich|", "" + disallowGUICaching);

					if (dataObject.has("sessionKey")) {
						// createInstance must run before CookieSyncManager.getInstance below, and
						// sync pushes the new cookie to storage.
						CookieSyncManager.createInstance(RegisterNameActivity.this.getApplicationContext());
						CookieManager cookieMgr = CookieManager.getInstance();
						cookieMgr.setAcceptCookie(true);
						String sessionKey = dataObject.getString("sessionKey");
						// The cookie is scoped to the host of the registerUser URL, so WebView
						// requests to that host carry the session.
						cookieMgr.setCookie(new URL(url).getHost(), "sessionid=" + sessionKey);

						CookieSyncManager.getInstance().sync();
					}
					
				} else {
					// A non-success status takes its text from the response, with a fixed fallback
					// passed to Utils.getErrorMessage.
					message = Utils.getErrorMessage(mainObject, "Active user not found.");
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				message = getResources().getString(R.string.server_err);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// The root check runs before the outcome is looked at, so on a rooted device a set
			// flag blocks navigation and error display alike.
			if (disallowRootedDevices) {
				RootCheckUtil rootCheckUtil = new RootCheckUtil(context);
				if (rootCheckUtil.isRooted()) {
				    UIHelper.handleRootedDevice(context, rootCheckUtil.getErrorCode());
					return;
				}
			}
			
			if (success) {
				if (userAlreadyRegistered) {
					// If already registered, send the user to the login screen.
					initiateLoginProcess();
				} else {
					initiateRegisterCredentials();
				}
			} else {
				// An empty message leaves the error view as it was.
				if (!message.isEmpty()) {
					errorMsgView.setText(message);
					errorMsgView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	
	/**
	 * Passes the decrypted username, the email and the password policy from the response to the
	 * credentials step.
	 */
	private void initiateRegisterCredentials() {
	    Intent intentBundle = new Intent(this, RegisterCredentialsActivity.class);
		intentBundle.putExtra("username_key", username);
		intentBundle.putExtra("email_key", email);
		intentBundle.putExtra("password_policy", passwordPolicy);
		startActivity(intentBundle);
		overridePendingTransition(R.anim.slide_in_left, 0);
	}
	
	/**
	 * For an account that already exists, this goes to login with the username filled in and a
	 * fixed instruction line.
	 */
	private void initiateLoginProcess() {
	    Intent intentBundle = new Intent(this, LoginActivity.class);
		intentBundle.putExtra("username_key", username);
		intentBundle.putExtra("login_instr", "User Account Found. Please Login.");
		startActivity(intentBundle);
		overridePendingTransition(R.anim.slide_in_left, 0);
	}
	
	/**
	 * Opens an email chooser addressed to support.
	 *
	 */
	public void sendSupportEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@mail.example")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.supportSubject));
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.supportBody));
		// NEW_TASK lets the chosen email app start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The chooser shows every app that handles the mailto intent instead of opening a default
		// one.
		startActivity(Intent.createChooser(intent, "Send email"));
	}		

}
