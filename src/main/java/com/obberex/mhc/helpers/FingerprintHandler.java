/*
 * Runs a fingerprint check behind a custom dialog and reports success through AuthCallback.
 * startAuth must be called first: it stores the callback, creates the CancellationSignal, shows
 * the dialog and starts FingerprintManager.authenticate with this object as listener. The
 * framework callbacks then update or dismiss the views that showFingerprintDialog looked up. Both
 * the error path and the cancel button cancel and clear the shared signal.
 */
package com.obberex.mhc.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler
        extends FingerprintManager.AuthenticationCallback {
    private static final String TAG = "FingerprintHandler";
    Dialog dialog;
    ImageView iconView;
    TextView instrView, errorView, cancelView, titleView;
    private CancellationSignal cancellationSignal;
    private Context context;
    private AuthCallback authCallback;

    // Constructor
    public FingerprintHandler(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startAuth(FingerprintManager manager,
                          FingerprintManager.CryptoObject cryptoObject, AuthCallback callback) {
        authCallback = callback;
        cancellationSignal = new CancellationSignal();
        // Without USE_FINGERPRINT permission it returns before showing anything, and the callback
        // is never invoked.
        if (context.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        showFingerprintDialog(context);
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Clearing the signal means a later tap on the cancel view only dismisses the dialog.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        // Error code 5 just closes the dialog; any other error keeps it open, switching it to a
        // disabled message with the image area hidden and the button relabelled.
        if (errMsgId == 5) {
            if (dialog != null)
                dialog.dismiss();
            return;
        }
        titleView.setText(context.getResources().getString(R.string.fp_disabled));
        instrView.setText(context.getResources().getString(R.string.fp_disabled_error));
        imgLayout.setVisibility(View.GONE);
        cancelView.setText(context.getResources().getString(R.string.done_lbl));
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only puts the dialog into an error state; the dialog stays open for
        // another attempt.
        String err = context.getResources().getString(R.string.fp_error_line1) + "\n"
                + context.getResources().getString(R.string.fp_error_line2);
        showError(err);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        dialog.dismiss();
        // Only success reaches the callback, and always with true.
        authCallback.processFinish(true);
    }

    private void showError(String error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        errorView.setText(error);
        errorView.setTextColor(errorView.getResources().getColor(R.color.red, null));
    }

    /**
     * Image container hidden by onAuthenticationError; it is assigned only once
     * showFingerprintDialog has run.
     */
    View imgLayout;

    private void showFingerprintDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fingerprint, null);
        iconView = view.findViewById(R.id.fp_imageView);
        instrView = view.findViewById(R.id.fp_instr1);
        errorView = view.findViewById(R.id.fp_instr2);
        titleView = view.findViewById(R.id.fp_title);
        cancelView = view.findViewById(R.id.cancel_view);
        imgLayout = view.findViewById(R.id.img_layout);
        ((View)view.findViewById(R.id.cancel_view)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
                dialog.dismiss();
            }
        });

        // get the device screen width and height
        int width = UIHelper.getDeviceWidth((Activity)context);
        int height = UIHelper.getDeviceHeight((Activity)context);

        // make width the larger of the two dimensions
        if (width <= height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        int w, h;
        if (UIHelper.isTablet(context)) {
            h = height / 3;
            w = width / 3;
        } else {
            h = (int) (height * 0.8);
            w = (int) (width * 0.4);

        }
        dialog.setContentView(view);
        // setLayout takes width then height, so h is used as the window width and w as its height.
        dialog.getWindow().setLayout(h, w);
        // Touches outside do not dismiss the dialog, leaving the cancel view to cancel the scan.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public interface AuthCallback {
        void processFinish(boolean status);
    }
}
