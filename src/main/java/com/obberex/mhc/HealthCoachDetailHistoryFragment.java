/*
 * Shows the recorded history of one health risk and lets the user add entries or delete
 * self-reported ones. MyRiskHistoryTask fetches the history, units, read-only flag and note in the
 * background, then rebuilds the row list, the buttons and a chart WebView sized to the screen. The
 * add dialog runs SubmitBiometricDataTask, and the confirm dialog runs RemoveBiometricDataTask
 * with the ids gathered in valuesToDelete. Both call reloadHistory on success, which reruns the
 * fetch so the list, the checkbox list and the selection are rebuilt from the server's data.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCoachDetailHistoryFragment extends MhcFragment {

	private static final String TAG = "HlthCoachDetHistoryFrag";
	private View rootView;
	TextView add;
	TextView edit;
	TextView cancel;
	TextView delete;
	/**
	 * When healthRiskId is non-empty it is sent to the API. Otherwise userHealthRiskId is sent in
	 * its place, so the empty default is what picks the branch.
	 */
	private String healthRiskId = "";
	private String userHealthRiskId = "";
	/**
	 * Each fetch that returns a "history" key replaces this array. If the key is absent, the
	 * previous or empty array is rendered again.
	 */
	private JSONArray history = new JSONArray();
	private String riskSummaryURL;
	/**
	 * Stays empty unless the server sends a value other than the literal string "null". It is
	 * appended to each displayed value and shown in the add dialog.
	 */
	private String units = "";
	private String dataType;
	private boolean readOnly = false;
	private String riskName = "";
	private String note = "";
	/**
	 * Holds only the checkboxes of user-entered rows. Edit and cancel show or hide the parent rows
	 * of just these checkboxes, so screening rows never become selectable.
	 */
	private ArrayList<CheckBox> checkboxArray = new ArrayList<CheckBox>();
	/**
	 * Record ids of the checked rows, kept in sync by each checkbox's click handler. It is cleared
	 * when the list is rebuilt, on cancel, and after a successful removal.
	 */
	private ArrayList<String> valuesToDelete = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.history));
		rootView = inflater.inflate(R.layout.health_coach_detail_history, container, false);
		ThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));
		ThemeManager.makeSectionBlock(rootView.findViewById(R.id.healthriskhistory_buttonsView));
		// Kept hidden until onPostExecute has rendered the data. setRetainInstance keeps this
		// fragment instance across configuration changes.
		rootView.setVisibility(View.GONE);
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		add = (TextView)rootView.findViewById(R.id.healthriskhistory_addView);
		ThemeManager.makeLink(add);
		edit = (TextView)rootView.findViewById(R.id.healthriskhistory_editView);
		ThemeManager.makeLink(edit);
		cancel = (TextView)rootView.findViewById(R.id.healthriskhistory_cancelView);
		ThemeManager.makeLink(cancel);
		delete = (TextView)rootView.findViewById(R.id.healthriskhistory_deleteView);
		ThemeManager.makeLink(delete);
		// Assumes arguments were set. Each key is optional, and a missing key leaves the field
		// default in place.
		if (getArguments().containsKey("detail_id")) {
			healthRiskId = getArguments().getString("detail_id");
		}
		if (getArguments().containsKey("user_item_id")) {
			userHealthRiskId = getArguments().getString("user_item_id");
		}
		if (getArguments().containsKey("param1")) {
			riskName = getArguments().getString("param1");
		}
		if (getArguments().containsKey("param2")) {
			riskSummaryURL = getArguments().getString("param2");
		}
		
		// task, context and infoURL are inherited from MhcFragment. The fetch starts only once the
		// views it fills have been looked up above.
		task = new MyRiskHistoryTask(context);
		task.execute((Void) null);
		infoURL = Utils.getUrlForApi("getInfoContent/HealthRiskHistory/");		
	}	

	private class MyRiskHistoryTask extends MHCAsyncTask {

		public MyRiskHistoryTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				if (!healthRiskId.isEmpty()) {
					urlParams.add(new NameValuePair("healthRiskID", healthRiskId));
				} else {
					urlParams.add(new NameValuePair("userHealthRiskID", userHealthRiskId));
				}

				// The same "33" code is also passed to loadTheme and placed in the chart URL.
				JSONObject jResult = Utils.makePageAPIAndThemeCalls("getUserHealthRiskHistory", urlParams, "33");

				// Any status other than "success" is stored through setError, so that
				// onPostExecute can report it with showError.
				if (!jResult.getString("status").equals("success")) {
					setError(jResult);
					return false;
				}
				JSONObject data = jResult.getJSONObject("data");
				if (data.has("dataType")) {
					dataType = data.getString("dataType");
				}
				if (data.has("history")) {
					history = data.getJSONArray("history");
				}
				if (data.has("units")) {
					// The server can send the literal text "null". Skipping it keeps units empty
					// rather than displaying that word after each value.
					if (!data.getString("units").equals("null")) {
						units = data.getString("units");
					}
				}
				if (data.has("readOnly")) {
					readOnly = data.getBoolean("readOnly");
				}
				if (data.has("note")) {
					note = data.getString("note");
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}

			// The task can finish after the activity is gone or finishing. Touching views then is
			// skipped.
			if (getActivity() != null && !getActivity().isFinishing()) {

				loadTheme("33");

				displayEarnedPoints();
				TextView tv = (TextView)rootView.findViewById(R.id.healthriskhistory_nameView);
				ThemeManager.styleSectionTitleHd1(tv);
				tv.setText(riskName);
				// Cancel and delete start hidden. They appear only in edit mode, which the edit
				// button enters.
				if (!readOnly) {
					add.setVisibility(View.VISIBLE);
					add.setClickable(true);
					add.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							_addBiometricValue();
						}
					});

					edit.setVisibility(View.VISIBLE);
					edit.setClickable(true);
					edit.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							_editBiometricValue();
						}
					});

					cancel.setVisibility(View.GONE);
					cancel.setClickable(true);
					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							_cancelEditBiometricValue();
						}
					});

					delete.setVisibility(View.GONE);
					delete.setClickable(true);
					delete.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							_deleteBiometricValue();
						}
					});
				} else {
					rootView.findViewById(R.id.healthriskhistory_buttonsView).setVisibility(View.GONE);
					add.setVisibility(View.GONE);
					edit.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}

				final WebView myWebView = (WebView) rootView.findViewById(R.id.healthriskhistory_chartView);
				myWebView.getSettings().setJavaScriptEnabled(true);
				// The chart URL is riskSummaryURL followed by width/height in density-independent
				// units, the code and a size letter. A phone of 1080x1920 px at density 3 gives
				// 360 and 1920/15 = 128, so it appends "360/128/33/S/". A tablet of 1600x2560 at
				// density 2 gives 1280/2 = 640 and 640/2 = 320, so it appends "640/320/33/L/".
				String url = riskSummaryURL;

				Point dimensions = UIHelper.getDeviceSize(getActivity());
				float screenDensity = context.getResources().getDisplayMetrics().density;
				if (UIHelper.isPhone(context)) {
					int width = (int) (dimensions.x / screenDensity);
					int height = (int) (dimensions.y / (screenDensity * 5));
					url = url + width + "/" + height + "/33/S/";
				} else {
					int width = (int) ((dimensions.x * .8) / screenDensity);
					int height = (int) ((dimensions.y * .25) / screenDensity);
					url = url + width + "/" + height + "/33/L/";
				}
				myWebView.loadUrl(url);

				// The note row is made visible only for a non-empty note.
				if (note != null && !note.isEmpty()) {
					TextView tv2 = (TextView) rootView.findViewById(R.id.healthriskhistory_noteView);
					ThemeManager.makeBody(tv2);
					tv2.setText(note);
					TableRow tr = (TableRow) rootView.findViewById(R.id.healthriskhistory_noteTRView);
					tr.setVisibility(View.VISIBLE);
				}
				try {
					LinearLayout list = (LinearLayout) rootView.findViewById(R.id.healthriskhistory_layoutView);
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// This method runs again on every reload. Without clearing, rows would be
					// duplicated and stale checkboxes and ids would remain.
					list.removeAllViews();
					checkboxArray.clear();
					valuesToDelete.clear();

					if (history != null && history.length() > 0) {

						for (int i = 0; i < history.length(); i++) {
							JSONObject record = history.getJSONObject(i);
							View item = inflater.inflate(R.layout.health_coach_detail_history_item, null);
							CheckBox ck = (CheckBox)item.findViewById(R.id.ckView);
							ThemeManager.styleCheckmark(context, ck, null);
							// The record id is kept in the tag, so the shared click logic can add
							// or remove it from valuesToDelete.
							ck.setTag(record.getString("id"));
							ck.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									CheckBox ck = (CheckBox)v;
									String id = v.getTag().toString();
									if (ck.isChecked()) {
										valuesToDelete.add(id);
									} else {
										valuesToDelete.remove(id);
									}
								}
							});

							TextView dateView = (TextView)item.findViewById(R.id.dateView);
							ThemeManager.makeBody(dateView);
							dateView.setText(" " + Utils.formatDateString(record.getString("date"), "yyyy-MM-dd", "MM/dd/yyyy"));
							TextView valueView = (TextView)item.findViewById(R.id.valueView);
							ThemeManager.makeBodyBold(valueView);
							String value = record.getString("displayValue");
							boolean valueUnknown = record.getBoolean("valueUnknown");
							// A value flagged unknown, or sent as the text "null", displays as
							// "Unknown". Otherwise units are appended, so "120" with units "lbs"
							// shows "120 lbs". Empty units leave a trailing space.
							if (valueUnknown || value.equals("null")) {
								value = "Unknown";
							} else {
								value = value + " " + units;
							}
							valueView.setText(value);

							TextView typeView = (TextView) item.findViewById(R.id.typeView);
							ThemeManager.makeBody(typeView);
							boolean userEntered = record.getBoolean("userEntered");

							if (userEntered) {
								typeView.setText(context.getResources().getString(R.string.self_reported));
							} else {
								typeView.setText(context.getResources().getString(R.string.health_screening));
							}

							// Only self-reported rows are registered for edit mode, so only their
							// ids can be selected for deletion.
							if (userEntered) {
								checkboxArray.add(ck);
							}

							list.addView(item);
							ThemeManager.addListDivider(context, list);
						}

						ThemeManager.styleListBlock(list);
					}

					// This is reached even when the history is empty. A JSONException in any
					// record jumps past it and leaves the fragment hidden.
					rootView.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					Log.e(TAG, "Exception: ", e);
				}
			}
		}
	}

	/**
	 * Builds the add-value dialog. The date starts at today's date and can be changed with a date
	 * picker. Submitting validates the input and, on success, starts SubmitBiometricDataTask.
	 */
	private void _addBiometricValue() {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_biometric_values_layout);
		TextView labeldateV = (TextView) dialog.findViewById(R.id.addbio_dateTextView);
		ThemeManager.makeBodyEmphasis(labeldateV);
		
		final TextView instrDateIncorrectView = (TextView) dialog.findViewById(R.id.addbio_instrDateIncorrect);
		ThemeManager.styleFont(instrDateIncorrectView, Theme.ALERT_TEXT);
		final TextView reqView = (TextView) dialog.findViewById(R.id.addbio_instrReqView);
		ThemeManager.styleFont(reqView, Theme.ALERT_TEXT);
		
		TextView labelV = (TextView) dialog.findViewById(R.id.addbio_valueTextView);
		ThemeManager.makeBodyEmphasis(labelV);
		labelV.setText(riskName);
		
		TextView unitsView = (TextView) dialog.findViewById(R.id.addbio_valueUnitsView);
		ThemeManager.makeBody(unitsView);
		unitsView.setText(units);
		
		final EditText valueView = (EditText) dialog.findViewById(R.id.addbio_valueView);
		ThemeManager.styleField(valueView);
		
		final TextView dateView = (TextView) dialog.findViewById(R.id.addbio_dateView);
		ThemeManager.styleField(dateView);
		
		// The MM/dd/yyyy text set here is parsed back by the date click handler, and it is sent to
		// the server as entered.
		String defaultDate = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
		dateView.setText(defaultDate);
		
		dateView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dateString = dateView.getText().toString();
				String[] dateArray = dateString.split("/");

				// The MM/dd/yyyy text splits into month, day and year. The month is reduced by one
				// because the picker takes zero-based months.
				int mMonth = Integer.parseInt(dateArray[0]) - 1;
				int mDay = Integer.parseInt(dateArray[1]);
				int mYear = Integer.parseInt(dateArray[2]);	
				
				OnDateSetListener mDateSetListener =
						new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Time time = new Time();
						// The picker supplies a zero-based month, which Time.set also expects. The
						// result is reformatted to MM/dd/yyyy so the next click can parse it
						// again.
						time.set(dayOfMonth, monthOfYear, year);
						CharSequence formattedDate = DateFormat.format("MM/dd/yyyy", time.toMillis(true));
						dateView.setText(formattedDate.toString());
					}
				};
				DatePickerDialog dialog = UIHelper.getHoloDatePicker(context, mDateSetListener, mYear, mMonth, mDay);
				dialog.setMessage(context.getResources().getString(R.string.select_date));
				dialog.show();
			}
		});
		
		TextView submitButton = (TextView) dialog.findViewById(R.id.addbio_submitButton);
		ThemeManager.makeLink(submitButton);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String date = dateView.getText().toString();
				boolean incorrectDate = Utils.isDateInFuture(date, "MM/dd/yyyy");
				String value = valueView.getText().toString();
				// Both checks always run, so both warnings can show at once. On any failure the
				// dialog stays open for correction.
				boolean success = true;
				if (value.isEmpty()) {
					success = false;
					reqView.setVisibility(View.VISIBLE);
				} else {
					reqView.setVisibility(View.GONE);
				}
				if (incorrectDate) {
					success = false;
					instrDateIncorrectView.setVisibility(View.VISIBLE);
				} else {
					instrDateIncorrectView.setVisibility(View.GONE);
				}
				if (success) {
					// Only a non-empty value with a date that is not in the future is submitted.
					dialog.dismiss();
					SubmitBiometricDataTask task = new SubmitBiometricDataTask(context);
					task.setData(value, date);
					task.execute((Void) null);
				}

			}
		});

		TextView cancelButton = (TextView) dialog.findViewById(R.id.addbio_cancelButton);
		ThemeManager.makeLink(cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		ThemeManager.styleDialog(dialog, context.getResources().getString(R.string.add_value));

		dialog.show();
	}

	/**
	 * Posts one new entry for this risk, using the same id choice as the fetch. On success it
	 * reloads the history.
	 */
	class SubmitBiometricDataTask extends MHCAsyncTask {

		private static final String TAG = "SubmitBiometricDataTask";
		String value = "";
		String dateAdded = "";

		public SubmitBiometricDataTask(Context context) {
			super(context);
		}

		/**
		 * Must be called before execute, since doInBackground reads these fields.
		 */
		public void setData(String newValue, String newDateAdded) {
			value = newValue;
			dateAdded = newDateAdded;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url = Utils.getUrlForApi("addUserHealthRiskHistoryEntry/");

				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				if (!healthRiskId.isEmpty()) {
					urlParams.add(new NameValuePair("healthRiskID", healthRiskId));
				} else {
					urlParams.add(new NameValuePair("userHealthRiskID", userHealthRiskId));
				}
				urlParams.add(new NameValuePair("value", value));
				urlParams.add(new NameValuePair("date", dateAdded));

				// The value text is sent unchanged. Only emptiness was checked before submitting.
				JSONObject results = Utils.getAPIResult(url, urlParams);

				if (!results.getString("status").equals("success")) {
					setError(results);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}

			// Reloading rebuilds the list and resets the buttons to their non-edit state.
			reloadHistory();
		}
	}

	/**
	 * Enters edit mode by swapping add and edit for cancel and delete. It reveals the rows holding
	 * the selectable checkboxes.
	 */
	private void _editBiometricValue() {
		add.setVisibility(View.GONE);
		edit.setVisibility(View.GONE);
		cancel.setVisibility(View.VISIBLE);
		delete.setVisibility(View.VISIBLE);
		if (checkboxArray != null && checkboxArray.size() != 0) {
			for (CheckBox ck : checkboxArray) {
				View ckParent = (View)ck.getParent();
				ckParent.setVisibility(View.VISIBLE);
				ck.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Leaves edit mode and empties the selection. The checkbox rows are hidden, but the checked
	 * state of each box is not changed here.
	 */
	private void _cancelEditBiometricValue() {
		add.setVisibility(View.VISIBLE);
		edit.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.GONE);
		delete.setVisibility(View.GONE);
		valuesToDelete.clear();
		if (checkboxArray != null && checkboxArray.size() != 0) {
			for (CheckBox ck : checkboxArray) {
				View ckParent = (View)ck.getParent();
				ckParent.setVisibility(View.GONE);
			}
		}
	}

	private void _deleteBiometricValue() {
		_confirmDelete();			
	}

	/**
	 * Asks for confirmation. The message depends on whether any rows are selected, and Accept
	 * starts RemoveBiometricDataTask in either case.
	 */
	private void _confirmDelete() {
		final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);

		OnClickListener continueListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				RemoveBiometricDataTask task = new RemoveBiometricDataTask(context);
				
				task.execute((Void) null);
			}
		};

		dialog.setTitle(context.getResources().getString(R.string.confirm));
		if (valuesToDelete.size() == 0) {
			dialog.setMessage(getString(R.string.no_items_to_delete_alert));
		} else {
			dialog.setMessage(getString(R.string.delete_riskhistory_alert));
		}
		dialog.setPositiveButtonLabel(context.getResources().getString(R.string.accept));
		dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
		dialog.setPositiveListener(continueListener);
		dialog.show();
	}

	/**
	 * Sends every selected id in a single request. It clears the selection and reloads the history
	 * on success.
	 */
	class RemoveBiometricDataTask extends MHCAsyncTask {

		private static final String TAG = "RemoveBiometricDataTask";

		public RemoveBiometricDataTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The selected ids become one JSON array string. For example, ids "7" and "9" are
				// sent as ["7","9"] in a single parameter.
				JSONArray valuesToRemove = new JSONArray(valuesToDelete);
				String url = Utils.getUrlForApi("removeUserHealthRiskHistoryEntry/");
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				urlParams.add(new NameValuePair("userHealthRiskHistoryID", valuesToRemove.toString()));
				JSONObject results = Utils.getAPIResult(url, urlParams);

				if (!results.getString("status").equals("success")) {
					setError(results);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}

			// Cleared now so the old ids are gone right away. The reload's rebuild clears it once
			// more.
			valuesToDelete.clear();
			reloadHistory();
		}
	}

	/**
	 * Replaces the inherited task field with a new fetch. A task instance can only run once, so a
	 * new one is needed each time.
	 */
	private void reloadHistory() {
		task = new MyRiskHistoryTask(context);
		task.execute((Void) null);
	}
}
