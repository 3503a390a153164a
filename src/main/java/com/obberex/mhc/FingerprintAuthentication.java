package com.obberex.mhc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.obberex.mhc.helpers.FingerprintHandler;

/**
 * Fingerprint login on API 23 to 27, where the system biometric prompt does not exist:
 * FingerprintHandler shows the app's own fingerprint dialog and reports success through the
 * AuthCallback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthentication {

    public FingerprintAuthentication() {
    }

    /**
     * True when the device has a fingerprint sensor, at least one enrolled fingerprint, and the app
     * may use it.
     */
    public boolean deviceSupportsFingerprintAuth(Context context) {
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Starts a fingerprint scan behind FingerprintHandler's dialog. Nothing happens on a device
     * without fingerprint support.
     */
    public void authenticateUsingFingerprint(Activity activity, FingerprintHandler.AuthCallback authCallback) {
        if (!deviceSupportsFingerprintAuth(activity)) {
            return;
        }
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        FingerprintHandler handler = new FingerprintHandler(activity);
        // No CryptoObject: the scan itself is the check, and the stored token is released only on
        // success.
        handler.startAuth(manager, null, authCallback);
    }
}
