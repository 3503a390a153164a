/*
 * Shows the system biometric prompt and reports only a successful match, by calling the
 * AuthCallback with true. authenticate creates a fresh CancellationSignal in a shared field. The
 * success and error callbacks clear it, and the prompt's cancel button uses it through cancel.
 * Cancelling therefore has an effect only while a prompt started by authenticate is still waiting
 * for a result.
 */
package com.obberex.mhc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.FingerprintHandler;

import java.util.concurrent.Executor;

/**
 * Biometric login from API 28 on: shows the system biometric prompt and reports a successful
 * authentication through the AuthCallback. Failures and errors stay inside the system prompt, and
 * cancelling it reports nothing, as FingerprintHandler does below API 28.
 */
@TargetApi(Build.VERSION_CODES.P)
public class BiometricAuthentication {
    private static final String TAG = "BiometricAuthentication";

    private final Activity activity;
    private final FingerprintHandler.AuthCallback authCallback;
    /**
     * Non-null only between authenticate and its success or error result.
     */
    private CancellationSignal cancellationSignal;

    public BiometricAuthentication(Activity activity, FingerprintHandler.AuthCallback authCallback) {
        this.activity = activity;
        this.authCallback = authCallback;
    }

    public void authenticate() {
        // Callbacks run on the main thread, where the callers update their views.
        Executor executor = activity.getMainExecutor();

        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Biometric Authentication")
                .setDescription("Confirm your identity to continue")
                .setNegativeButton(activity.getResources().getString(R.string.cancel), executor,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancel();
                            }
                        })
                .build();

        // Replaces any earlier signal, so cancel acts on the latest prompt.
        cancellationSignal = new CancellationSignal();
        prompt.authenticate(cancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Cleared before the callback so a later cancel does nothing.
                cancellationSignal = null;
                authCallback.processFinish(true);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                // Errors, including cancellation, are only logged; the AuthCallback is not called.
                Log.e(TAG, "Biometric authentication error " + errorCode + ": " + errString);
            }
        });
    }

    private void cancel() {
        // The null check makes a repeated cancel, or one after a result, do nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
