/*
 * Builds a themed dialog with no title bar; its layout and buttons depend on the DialogType chosen
 * at construction. Callers set the message, title, labels, listeners, buttons and info URL first,
 * because onCreate reads them when the dialog is first shown. For INFO_CONTENT an inner task
 * fetches HTML from infoURL off the UI thread and places it in a WebView. Buttons without a
 * listener get one that only dismisses the dialog, and cancelling is turned off.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

public class MHCDialog extends Dialog {

    private static final String TAG = "MHCDialog";

    public enum DialogType {
        INFO_CONTENT,
        INFO_MESSAGE,
        ALERT,
        CONFIRM,
        MODAL_PLE
    };

    private DialogType type = DialogType.INFO_MESSAGE;
    String message;
    String title = "";
    String infoURL;
    String defaultText;
    private TextView positiveButton;
    private TextView negativeButton;
    private String posButtonLabel;
    private String negButtonLabel;
    WebView webview;
    ArrayList<Button> buttons;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MHCDialog(Context context) {
        super(context);
    }

    /**
     * One listener serves both buttons, so a CONFIRM dialog built this way runs the same code for
     * confirm and cancel unless setPositiveListener or setNegativeListener replaces one of them.
     */
    public MHCDialog(Context context, DialogType dialogType, View.OnClickListener listener ) {
        super(context);
        this.type = dialogType;
        this.negativeListener = listener;
        this.positiveListener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    public MHCDialog(Context context, DialogType dialogType) {
        super(context);
        this.type = dialogType;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public MHCDialog(Context context, DialogType dialogType, boolean noClose ) {

        super(context);

        this.type = dialogType;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The info-message layout is set first, so a type with no branch below, such as ALERT,
        // still gets a content view and a close button.
        setContentView(R.layout.dialog_infomessage_layout);
        negativeButton = (TextView)findViewById(R.id.infodialog_buttonView);

        if ( type.equals(DialogType.INFO_CONTENT) ) {

            setContentView(R.layout.dialog_infocontent_layout);
            negativeButton = (TextView)findViewById(R.id.infocontent_closeButton);
            // Fallback text: it is passed to the API helper as the default and is also used when
            // the fetch throws.
            defaultText = this.getContext().getString(R.string.infocontent_not_found);
            this.setTitle(this.getContext().getResources().getString(R.string.help));
            webview = new WebView(this.getContext());
            webview.setBackgroundColor(Color.TRANSPARENT);
            // onCreate runs on the UI thread, so the network call is moved to InfoContentTask;
            // infoURL must already be set.
            new InfoContentTask().execute((Void)null);

        } else if ( type.equals(DialogType.INFO_MESSAGE) ) {

            setContentView(R.layout.dialog_infomessage_layout);
            negativeButton = (TextView)findViewById(R.id.infodialog_buttonView);

            TextView messageView = (TextView) findViewById(R.id.infodialog_messageView);
            ThemeManager.makeBody(messageView);
            messageView.setText(message);

        } else if ( type.equals(DialogType.CONFIRM) ) {

            setContentView(R.layout.dialog_confirminfo_layout);
            positiveButton = (TextView)findViewById(R.id.confirmdialog_posButtonView);
            negativeButton = (TextView)findViewById(R.id.confirmdialog_negButtonView);

            TextView confirmView = (TextView) findViewById(R.id.confirmdialog_messageView);
            ThemeManager.makeBody(confirmView);
            confirmView.setText(message);

        } else if ( type.equals(DialogType.MODAL_PLE) ) {

            setContentView(R.layout.modaldialog_element_layout);
            TextView messageView = (TextView) findViewById(R.id.messageView);
            messageView.setText(message);

            // Each given button is added at full width, in list order, to the buttons block.
            if ( buttons != null ) {
                LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonsBlock);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                for (Button button : buttons) {
                    button.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    buttonLayout.addView(button, params);
                }
            }

            TextView dialogTitle = (TextView) findViewById(R.id.titleView);
            // A null or empty title leaves the layout's own title view untouched.
            if ( dialogTitle != null && title != null && !title.isEmpty() ) {
                dialogTitle.setTextColor( getContext().getResources().getColor(R.color.textColorDarkGrey) );
                dialogTitle.setTypeface(null, Typeface.NORMAL);
                dialogTitle.setText(title);
            }

        }

        // MODAL_PLE sets its own title view above, so only the other types are styled through
        // ThemeManager with the stored title.
        if ( ! type.equals(DialogType.MODAL_PLE)) {
            ThemeManager.styleDialog(this, title);
        }
        ThemeManager.makeLink(negativeButton);
        ThemeManager.makeLink(positiveButton);

        if ( negativeButton != null ) {
            if (negativeListener != null) {
                negativeButton.setOnClickListener(negativeListener);
            } else {
                negativeButton.setOnClickListener(getDefaultListener());
            }
            // A null or empty label keeps the text from the layout.
            if (negButtonLabel != null && ! negButtonLabel.isEmpty()) {
                negativeButton.setText(negButtonLabel);
            }
        }
        if ( positiveButton != null ) {
            if (positiveListener != null) {
                positiveButton.setOnClickListener(positiveListener);
            } else {
                positiveButton.setOnClickListener(getDefaultListener());
            }
            if (posButtonLabel != null && ! posButtonLabel.isEmpty()) {
                positiveButton.setText(posButtonLabel);
            }
        }

        // Applied last, so neither the back key nor an outside touch cancels the dialog; a custom
        // button listener must dismiss it itself.
        setCancelable(false);

    }

    /**
     * String arguments resolve to this overload, which only stores the text for onCreate to apply.
     * For INFO_CONTENT, onCreate replaces it with the help string.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each call returns a new listener that dismisses this dialog; onCreate uses it for any button
     * left without a listener.
     */
    public View.OnClickListener getDefaultListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        };

    }

    public void setListener(View.OnClickListener listener) {
        this.positiveListener = listener;
        this.negativeListener = listener;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }


    public void setNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }


    public void setInfoURL( String url ){

        infoURL = url;
    }

    public void setMessage( String message ){

        this.message = message;

    }

    /**
     * Sets both labels, so a CONFIRM dialog then shows the same text on both buttons.
     */
    public void setButtonLabel( String label ){

        posButtonLabel = label;
        negButtonLabel = label;
    }

    public void setPositiveButtonLabel( String label ) {
        posButtonLabel = label;
    }

    public void setNegativeButtonLabel( String label ) {
        negButtonLabel = label;
    }

    /**
     * Only the MODAL_PLE branch of onCreate reads this list.
     */
    public void setButtons( ArrayList<Button> buttons ) {
        this.buttons = buttons;
    }
    /**
     * Fetches the help HTML in doInBackground and inserts it on the UI thread in onPostExecute;
     * infoText carries the result between the two.
     */
    private class InfoContentTask extends AsyncTask<Void, Void, Boolean> {

        String infoText;

        @Override
        protected Boolean doInBackground(Void... nothing) {

            // Any exception falls back to defaultText and returns false; onPostExecute ignores the
            // flag and shows infoText either way.
            try {
                infoText = Utils.getAPIResultString(infoURL, defaultText);
            } catch( Exception ex ) {
                Log.e(TAG, ex.toString());
                infoText = defaultText;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);

            LinearLayout webViewLayout = (LinearLayout) findViewById(R.id.infocontent_webViewLayout);

            // With a null base URL, relative links resolve against about:blank. The WebView is
            // attached to the layout only here, after its content is loaded.
            webview.loadDataWithBaseURL(null, infoText, "text/html", "UTF-8", null);
            webViewLayout.addView(webview);

        }

    }
}
