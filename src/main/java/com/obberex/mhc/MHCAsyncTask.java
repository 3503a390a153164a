/*
 * Shows a translucent, centered progress dialog while a background task runs, and removes it when
 * the task ends or is cancelled. Subclasses supply doInBackground. Call setStatusMessage and
 * showProgress before execute, because onPreExecute reads them once. The dialog field is static,
 * so all tasks share one dialog: while one is showing, another task shows nothing, and whichever
 * task finishes first dismisses it for all.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;

public abstract class MHCAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be an Activity, because onPreExecute casts it to check isFinishing before showing.
     */
    protected final Context mContext;
    private static Dialog mProgressDialog;
    private String statusMessage = "";
    private boolean showProgress = true;

    public MHCAsyncTask(Context ctx) {

        mContext = ctx;

    }

    public void setStatusMessage( String msg ) {
        statusMessage = msg;
    }

    public void showProgress(boolean show) {
        showProgress = show;
    }

    @Override
    protected void onPreExecute() {

        if ( mProgressDialog == null && showProgress ) {

            mProgressDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mhcView = inflater.inflate(R.layout.progress_dialog_layout, null);

            // With an empty message the status view keeps the visibility set in its layout.
            if ( ! statusMessage.isEmpty() ) {
                TextView textView = (TextView) mhcView.findViewById(R.id.status_message);
                textView.setText(statusMessage);
                textView.setVisibility(View.VISIBLE);
            }

            mProgressDialog.setContentView(mhcView);
            Window window = mProgressDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(true);

            // Not shown for a finishing Activity, but the shared field still holds the dialog
            // until dismiss clears it.
            if ( mContext != null && !((Activity)mContext).isFinishing() ) mProgressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if ( mProgressDialog != null ) {
            // Exceptions from dismiss, such as when the window is already gone, are ignored so the
            // field is always cleared.
            try { mProgressDialog.dismiss(); } catch( Exception ex ) {}
            mProgressDialog = null;
        }
    }

    public void dismiss() {
        if ( mProgressDialog != null ) {
            try { mProgressDialog.dismiss(); } catch( Exception ex ) {}
            mProgressDialog = null;
        }
    }

    @Override
    protected void onCancelled() {
        dismiss();
    }

}
