/*
 * Shows a dialog for picking one earlier receipt to reuse, grouped under the date range of its
 * reimbursement period. The periods arrive as a JSON string argument parsed in onCreate, and
 * onCreateView builds a header per non-empty period and a tappable row per receipt. Tapping a row
 * or its file name marks it through selectRow, which records the id and file name; Done sends
 * these to the target fragment's onActivityResult and Cancel closes without a result. Callers must
 * set the target fragment, and call setFragmentActivity before the file-name link is used.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReimbursementsReuseReceipt extends DialogFragment {

    private static final String TAG = "ReimbursementsReuseReceipt";

    /**
     * Parsed from the periods argument; stays null if that string is not valid JSON.
     */
    JSONArray periods;
    /**
     * Supplied by setFragmentActivity and used only to show the receipt image from the file-name
     * link.
     */
    FragmentActivity fragmentActivity;

    View rootView;

    /**
     * The value "0" means no row has been picked yet; done checks it to skip sending a result.
     */
    String selectedReceiptID = "0";
    String selectedFilename = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The argument holds a JSON array of periods, each with a date range and a receipts
            // array.
            periods = new JSONArray(getArguments().getString("periods"));
        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.reimbursements_reuse_receipt, container);

        ThemeManager.styleDialog(getDialog(), getResources().getString(R.string.reuse_receipt));

        TextView cancel = (TextView)rootView.findViewById(R.id.cancelLink);
        ThemeManager.makeLink(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelForm();
            }
        });

        TextView done = (TextView)rootView.findViewById(R.id.doneLink);
        ThemeManager.makeLink(done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                done();
            }
        });

        try {
            LinearLayout listView = (LinearLayout)rootView.findViewById(R.id.receipts_list);
            ThemeManager.styleListBlock(listView);
            listView.removeAllViews();

            // If periods is null after a failed parse this throws, and the catch below, which
            // takes any Exception, leaves the list empty.
            int periodCount = periods.length();
            for (int i=0; i<periodCount; i++){
                JSONObject period = periods.getJSONObject(i);

                JSONArray receipts = period.getJSONArray("receipts");
                int len = receipts.length();
                // Periods without receipts get no date header, so only groups with something to
                // choose from appear.
                if (len == 0) continue;

                String startDate = period.getString("periodStartDate");
                String endDate = period.getString("periodEndDate");
                TextView dateView = new TextView(getActivity());
                ThemeManager.makeSectionBlock(dateView);
                ThemeManager.makeBodyBold(dateView);
                dateView.setGravity(Gravity.CENTER);
                dateView.setText(Utils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yy") +"-"+ Utils.formatDateString(endDate, "yyyy-MM-dd", "MM/dd/yy"));
                listView.addView(dateView);

                for (int j=0; j<len; j++){
                    final JSONObject receipt = receipts.getJSONObject(j);
                    final String receiptID = receipt.getString("id");

                    // Inflated with attachToRoot false so it can be filled before addView attaches
                    // it.
                    View itemView = inflater.inflate(R.layout.reimbursements_reuse_receipt_item, listView, false);

                    //program name
                    TextView programView = (TextView)itemView.findViewById(R.id.program_name_view);
                    ThemeManager.makeBodyEmphasis(programView);
                    programView.setText(receipt.getString("programName"));

                    //filename
                    TextView filenameView = (TextView)itemView.findViewById(R.id.filename_view);
                    ThemeManager.makeLink(filenameView);
                    String filename = receipt.getString("fileName");
                    filenameView.setText(filename);
                    filenameView.setTag(receipt.getString("imageURL"));
                    filenameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The file name sits inside the row, so its parent is the row carrying
                            // the id and file name tag; tapping it both selects that row and shows
                            // the image.
                            selectRow((View)view.getParent());
                            UIHelper.displayUploadedReceipt(fragmentActivity, rootView, view.getTag().toString());
                        }
                    });

                    //upload date
                    TextView uploadDateView = (TextView)itemView.findViewById(R.id.upload_date_view);
                    ThemeManager.makeBody(uploadDateView);
                    uploadDateView.setText(getResources().getString(R.string.updated_lbl) +" "+ Utils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy"));

                    // Split at the first comma in selectRow. The text before it becomes the id,
                    // and everything after it becomes the filename.
                    itemView.setTag(receiptID +","+ filename);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectRow(view);
                        }
                    });

                    listView.addView(itemView);

                    ThemeManager.addListDivider(getActivity(), listView);
                }
            }

            listView.invalidate();

        }catch(Exception e){
            e.printStackTrace();
        }


        return rootView;
    }


    /**
     * Keeps at most one row selected. Tapping the row already selected returns early and keeps the
     * choice; otherwise every selected child of the list, headers and dividers included, is
     * cleared before this row is marked.
     */
    private void selectRow(View view){
        if (view.isSelected()) return;

        ViewGroup listView = (ViewGroup)view.getParent();

        int count = listView.getChildCount();
        for(int i=0; i<count; i++){
            View child = listView.getChildAt(i);

            if (child.isSelected()) child.setSelected(false);
        }

        view.setSelected(true);

        String tag = view.getTag().toString();
        // The limit of 2 keeps commas in the file name, so a tag of "42,a,b.pdf" gives id "42" and
        // file name "a,b.pdf".
        String[] parts = tag.split(",", 2);
        selectedReceiptID = parts[0];
        selectedFilename = parts[1];
    }


    public void setFragmentActivity(FragmentActivity activity){
        this.fragmentActivity = activity;
    }


    /**
     * Close the dialog without selecting a receipt.
     */
    private void cancelForm(){
        this.dismiss();
    }


    /**
     * Pass the selected receipt to the target fragment and close the dialog.
     */
    private void done(){
        // Done with nothing picked just closes, the same as Cancel.
        if (selectedReceiptID.equals("0")){
            this.dismiss();
            return;
        }

        // The extras go onto the host activity's own intent, which is then passed straight to the
        // target fragment; the target fragment and request code must have been set by whoever
        // showed this dialog.
        Intent i = getActivity().getIntent();
        i.putExtra("selectedReceiptID", ""+ selectedReceiptID);
        i.putExtra("selectedFilename", selectedFilename);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);

        this.dismiss();
    }
}
