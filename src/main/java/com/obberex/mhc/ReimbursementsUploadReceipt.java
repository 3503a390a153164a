/*
 * Parses the JSON arguments into fields once in onCreate, then builds a form whose rows depend on
 * the action code. The two chooser results come back through onActivityResult, and each choice
 * clears the other, so selectedFile and reusedReceiptID are never both set. save() checks the form
 * and starts UploadReceiptTask, which reads period, receipt, selectedFile and reusedReceiptID on
 * its background thread. setFragmentActivity must be called before show(), because the task, the
 * receipt image viewer and the reuse dialog all use that activity.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to upload a receipt for a reimbursement period ("action" 1), edit one ("action" 2) or view
 * one read-only ("action" 3). The period comes as the JSON string "reimbursementPeriod", the receipt
 * for actions 2 and 3 as "reimbursementReceipt", and for actions 1 and 2 the programs
 * ("reimbursablePrograms", each {id, name}) and every period ("allPeriods") whose receipts can be
 * reused. The image is picked from the device, or an earlier receipt is reused through
 * ReimbursementsReuseReceipt. Saving posts to uploadReimbursementReceipt and reopens the Available
 * tab.
 */
public class ReimbursementsUploadReceipt extends DialogFragment {

    private static final String TAG = "ReimbursementsUploadReceipt";

    /**
     * Values of the "action" argument; they pick the title, whether fields are editable, the
     * cancel label and whether a Submit link exists.
     */
    public static final int ACTION_UPLOAD = 1;
    public static final int ACTION_EDIT = 2;
    public static final int ACTION_VIEW = 3;

    /**
     * Request codes that let onActivityResult tell the system image picker's answer from the reuse
     * dialog's.
     */
    private static final int REQUEST_SELECT_IMAGE = 1;
    private static final int REQUEST_REUSE_RECEIPT = 2;

    int action = ACTION_UPLOAD;
    JSONObject period;
    JSONObject receipt;
    /**
     * Starts as an empty array so a missing argument means loops over zero items: no programs in
     * the spinner and no reuse link.
     */
    JSONArray programs = new JSONArray();
    JSONArray allPeriods = new JSONArray();
    FragmentActivity fragmentActivity;

    View rootView;
    Spinner programSpinner;
    EditText amountView;
    TextView fileNameView;
    TextView errorView;

    /**
     * The new image to upload, or the id of an earlier receipt to reuse; at most one is set.
     */
    File selectedFile;
    /**
     * Empty means no receipt is reused; the click listener, save() and the task all test it with
     * isEmpty().
     */
    String reusedReceiptID = "";

    private MHCAsyncTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing "action" argument falls back to an upload.
        action = args.getInt("action", ACTION_UPLOAD);
        try {
            // A JSONException skips the remaining keys, but the values parsed before it stay set.
            period = new JSONObject(args.getString("reimbursementPeriod"));
            if (args.containsKey("reimbursementReceipt"))
                receipt = new JSONObject(args.getString("reimbursementReceipt"));
            if (args.containsKey("reimbursablePrograms"))
                programs = new JSONArray(args.getString("reimbursablePrograms"));
            if (args.containsKey("allPeriods"))
                allPeriods = new JSONArray(args.getString("allPeriods"));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Needed for showing a receipt image and for the calls; set it before show().
     */
    public void setFragmentActivity(FragmentActivity activity) {
        this.fragmentActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed here, before the dialog is styled.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Action 1 gives "Upload Receipt", 2 gives "Edit Receipt", and any other value gives
        // "Receipt".
        String title = action == ACTION_UPLOAD ? "Upload Receipt" : action == ACTION_EDIT ? "Edit Receipt" : "Receipt";
        ThemeManager.styleDialog(getDialog(), title);

        int padding = UIHelper.getPadding(getActivity(), 10);

        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        scrollView.addView(form);
        rootView = scrollView;

        // A JSONException stops adding rows at the failing key. The error view and buttons come
        // after the catch, so the dialog can still be closed.
        try {
            addLabel(form, "Period");
            // Both dates arrive as yyyy-MM-dd and are shown as MM/dd/yyyy, joined by " - ".
            addValue(form, Utils.formatDateString(period.getString("periodStartDate"), "yyyy-MM-dd", "MM/dd/yyyy")
                    + " - " + Utils.formatDateString(period.getString("periodEndDate"), "yyyy-MM-dd", "MM/dd/yyyy"));

            addLabel(form, "Program");
            if (action == ACTION_VIEW) {
                addValue(form, receipt.getString("programName"));
            } else {
                programSpinner = new Spinner(getActivity());
                programSpinner.setId(R.id.spinner);
                ArrayList<String> names = new ArrayList<String>();
                // Stays 0, the first program, unless the receipt's program name matches. The loop
                // keeps overwriting it, so when names repeat, the last match wins.
                int selected = 0;
                for (int i = 0; i < programs.length(); i++) {
                    String name = programs.getJSONObject(i).getString("name");
                    names.add(name);
                    if (receipt != null && name.equals(receipt.getString("programName"))) selected = i;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                programSpinner.setAdapter(adapter);
                // Spinner positions equal indexes into programs, and save() relies on that to look
                // up the program id.
                programSpinner.setSelection(selected);
                ThemeManager.styleSpinner(programSpinner);
                form.addView(programSpinner);
            }

            addLabel(form, "Amount");
            if (action == ACTION_VIEW) {
                addValue(form, Utils.formatAmountAsStringWithCents(receipt.getString("amount")));
            } else {
                amountView = new EditText(getActivity());
                amountView.setId(R.id.amountView);
                amountView.setHint("Amount");
                // Digits with an optional decimal point; the keyboard offers no sign.
                amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ThemeManager.styleField(amountView);
                // When editing, the amount is prefilled with the raw string from the receipt.
                if (receipt != null) amountView.setText(receipt.getString("amount"));
                form.addView(amountView);
            }

            addLabel(form, "Receipt");
            // For a new upload this stays empty until an image or a reused receipt is chosen.
            fileNameView = addValue(form, receipt != null ? receipt.getString("fileName") : "");
            fileNameView.setId(R.id.filename_view);
            if (receipt != null) {
                // The uploaded image opens from its file name until another image is chosen.
                final String imageURL = receipt.getString("imageURL");
                ThemeManager.makeLink(fileNameView);
                fileNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After another image or a reused receipt is picked, the label names that
                        // choice, so the click no longer opens the old imageURL.
                        if (selectedFile == null && reusedReceiptID.isEmpty())
                            UIHelper.displayUploadedReceipt(fragmentActivity, rootView, imageURL);
                    }
                });
            }

            if (action == ACTION_VIEW) {
                addLabel(form, "Status");
                addValue(form, receipt.getString("statusText"));
                addValue(form, getResources().getString(R.string.updated_lbl) + " "
                        + Utils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yyyy"));
            } else {
                TextView chooseView = addLink(form, "Choose an image");
                chooseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // GET_CONTENT with the openable category returns a content URI, which
                        // onActivityResult turns into a file path.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
                    }
                });
                // The reuse link appears only when at least one period has a non-empty "receipts"
                // array.
                if (hasReceiptsToReuse()) {
                    TextView reuseView = addLink(form, getResources().getString(R.string.reuse_receipt));
                    reuseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showReuseReceipt();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Hidden until showFormError makes it visible.
        errorView = new TextView(getActivity());
        errorView.setId(R.id.errorView);
        ThemeManager.makeBody(errorView);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        form.addView(errorView);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, padding, 0, 0);
        form.addView(buttons);

        // View mode gets the Close label, the others Cancel; both only dismiss the dialog.
        TextView cancel = addLink(buttons, getResources().getString(action == ACTION_VIEW ? R.string.close : R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // With no Submit in view mode, save() runs only when the spinner and amount field exist.
        if (action != ACTION_VIEW) {
            TextView save = addLink(buttons, getResources().getString(R.string.action_bar_submit));
            // A left padding of three paddings sets Submit apart from Cancel.
            save.setPadding(padding * 3, 0, 0, 0);
            save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save();
                }
            });
        }

        return rootView;
    }

    private TextView addLabel(LinearLayout form, String text) {
        TextView view = new TextView(getActivity());
        ThemeManager.makeBodyEmphasis(view);
        view.setText(text);
        view.setPadding(0, UIHelper.getPadding(getActivity(), 8), 0, 0);
        form.addView(view);
        return view;
    }

    private TextView addValue(LinearLayout form, String text) {
        TextView view = new TextView(getActivity());
        ThemeManager.makeBody(view);
        view.setText(text);
        form.addView(view);
        return view;
    }

    private TextView addLink(LinearLayout form, String text) {
        TextView view = new TextView(getActivity());
        ThemeManager.makeLink(view);
        view.setText(text);
        view.setPadding(0, UIHelper.getPadding(getActivity(), 8), 0, 0);
        form.addView(view);
        return view;
    }

    /**
     * A period without "receipts" throws. The caller's catch then skips the reuse link and the
     * rows after it.
     */
    private boolean hasReceiptsToReuse() throws JSONException {
        for (int i = 0; i < allPeriods.length(); i++) {
            if (allPeriods.getJSONObject(i).getJSONArray("receipts").length() > 0) return true;
        }
        return false;
    }

    private void showReuseReceipt() {
        Bundle args = new Bundle();
        // Every period is passed as one JSON string for the reuse dialog to list.
        args.putString("periods", allPeriods.toString());
        ReimbursementsReuseReceipt reuseReceipt = new ReimbursementsReuseReceipt();
        reuseReceipt.setArguments(args);
        reuseReceipt.setFragmentActivity(fragmentActivity);
        // Registers this form as the target under REQUEST_REUSE_RECEIPT; onActivityResult expects
        // "selectedReceiptID" and "selectedFilename" extras with that code.
        reuseReceipt.setTargetFragment(this, REQUEST_REUSE_RECEIPT);
        reuseReceipt.show(getFragmentManager(), "reuse_receipt_frag");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the current choice unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        if (requestCode == REQUEST_SELECT_IMAGE) {
            Uri imageURI = data.getData();
            // When the URI cannot be resolved to a path, the pick is ignored and the earlier
            // choice stays.
            String path = Utils.getPathFromUri(getActivity(), imageURI);
            if (path != null) {
                selectedFile = new File(path);
                // Picking an image drops any reused receipt, and the reuse branch below clears
                // selectedFile, so at most one of the two is sent.
                reusedReceiptID = "";
                fileNameView.setText(selectedFile.getName());
            }
        } else if (requestCode == REQUEST_REUSE_RECEIPT) {
            reusedReceiptID = data.getStringExtra("selectedReceiptID");
            selectedFile = null;
            fileNameView.setText(data.getStringExtra("selectedFilename"));
        }
    }

    /**
     * The program and amount are required, and a new receipt also needs an image or a reused
     * receipt. Problems are shown in the form and nothing is sent.
     */
    private void save() {
        String required = getResources().getString(R.string.error_field_required);
        // Trimmed, so an amount of only blanks counts as empty.
        String amount = amountView.getText().toString().trim();

        // The spinner reports a negative position when it has nothing selected.
        if (programs.length() == 0 || programSpinner.getSelectedItemPosition() < 0) {
            showFormError("Program: " + required);
            return;
        }
        if (amount.isEmpty()) {
            showFormError("Amount: " + required);
            return;
        }
        // Only a new upload needs an image or reused receipt; an edit may post just the program
        // and amount.
        if (action == ACTION_UPLOAD && selectedFile == null && reusedReceiptID.isEmpty()) {
            showFormError("Receipt: " + required);
            return;
        }
        // Hides any error from an earlier attempt before sending.
        errorView.setVisibility(View.GONE);

        try {
            // The spinner position indexes programs directly, for example position 2 gives the
            // third program's "id".
            JSONObject program = programs.getJSONObject(programSpinner.getSelectedItemPosition());
            task = new UploadReceiptTask(program.getString("id"), amount);
            task.execute((Void) null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showFormError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the receipt, with the image as a file part when one was chosen. Success closes the form
     * and reopens the Available tab; failure shows the server's error.
     */
    private class UploadReceiptTask extends MHCAsyncTask {
        /**
         * errorCode and errorMessage stay "" unless the request fails; onPostExecute passes them
         * to UIHelper.showError.
         */
        String programID;
        String amount;
        String errorCode = "";
        String errorMessage = "";

        public UploadReceiptTask(String programID, String amount) {
            super(fragmentActivity);
            this.programID = programID;
            this.amount = amount;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = Utils.getUrlForApi("uploadReimbursementReceipt/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("periodID", period.getString("id")));
                nameValuePairs.add(new NameValuePair("programID", programID));
                nameValuePairs.add(new NameValuePair("amount", amount));
                // Only an edit names the receipt it changes; an upload sends no receiptID.
                if (action == ACTION_EDIT)
                    nameValuePairs.add(new NameValuePair("receiptID", receipt.getString("id")));
                // The reused receipt goes as a plain field. selectedFile is null in that case, so
                // no file part is sent.
                if (!reusedReceiptID.isEmpty())
                    nameValuePairs.add(new NameValuePair("reuseReceiptID", reusedReceiptID));

                JSONObject response;
                // A chosen image is posted as the "receiptImage" file part; otherwise the fields
                // go through the plain API call.
                if (selectedFile != null) {
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("receiptImage", selectedFile);
                    response = Utils.uploadFilesToServer(url, nameValuePairs, files);
                } else {
                    response = Utils.getAPIResult(url, nameValuePairs);
                }

                // Any "status" other than "success" counts as a failure, with the server's message
                // and code kept for display.
                if (!response.getString("status").equals("success")) {
                    errorMessage = Utils.getErrorMessage(response, "");
                    errorCode = Utils.parseJSON(response, "errorCode", "");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                errorCode = "apiError";
                errorMessage = fragmentActivity.getResources().getString(R.string.server_err);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                UIHelper.showError(fragmentActivity, errorCode, errorMessage);
                return;
            }
            // the form's dismiss, not the task's own (which closes the progress dialog)
            ReimbursementsUploadReceipt.this.dismiss();
            // Opens the Available tab after the form closes, in tablet or phone layout as the
            // activity reports.
            UIHelper.navigateLink(fragmentActivity, "reimbursement/available", UIHelper.isTablet(fragmentActivity), true);
        }
    }
}
