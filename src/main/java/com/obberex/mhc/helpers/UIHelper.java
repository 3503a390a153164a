package com.obberex.mhc.helpers;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.AssessmentsTabbedFragment;
import com.obberex.mhc.ChallengesTabbedFragment;
import com.obberex.mhc.FragmentFactory;
import com.obberex.mhc.HealthCoachTabbedFragment;
import com.obberex.mhc.IncentivesTabbedFragment;
import com.obberex.mhc.LoginActivity;
import com.obberex.mhc.LogoutTask;
import com.obberex.mhc.MHCDialog;
import com.obberex.mhc.MenuItemListActivity;
import com.obberex.mhc.PhoneNavigationActivity;
import com.obberex.mhc.PointsTabbedFragment;
import com.obberex.mhc.RafflesTabbedFragment;
import com.obberex.mhc.ReimbursementsTabbedFragment;
import com.obberex.mhc.StoreTabbedFragment;
import com.obberex.mhc.TopicOptOutDialogFragment;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.widgets.Icon;
import com.obberex.mhc.widgets.MessageCountView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: values kept on the device, the session, the user's menu,
 * in-app navigation, device measurements, dialogs, web views and the questionnaire views.
 */
public class UIHelper {

    private static final String TAG = "UIHelper";

    /**
     * One preferences file holds every stored value, plain or encrypted.
     */
    private static final String PREFS_NAME = "mhc_preferences";
    private static final String LOGIN_STATUS_KEY = "user_login_status";
    private static final String LOGGED_IN = "logged";
    private static final String SESSION_COOKIE = "sessionid";

    /**
     * Values at rest: AES-GCM with a random 12-byte IV, stored as Base64(IV followed by cipher
     * text). The key is derived with PBKDF2 from the package name and the device id, salted with
     * the salt of the kind of value (Constants.*_SALT), so every kind has its own key.
     */
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final Map<String, SecretKeySpec> derivedKeys = new HashMap<String, SecretKeySpec>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * The portal API that returns the signed-in user's modules (the navigation menu).
     */
    public static final String USER_MODULES_API = "getUserModules/";

    /**
     * The FileProvider authority declared in the manifest.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.obberex.mhc.fileprovider";

    private static final String DEFAULT_HIGHLIGHT_COLOR = "#7ABBE7";
    private static final int DEFAULT_PADDING_DP = 10;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores value under key as plain text; a null value is stored as "".
     */
    public static void storeValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value == null ? "" : value).apply();
    }

    /**
     * The plain value stored under key, or "" when there is none. Never null.
     */
    public static String getStoredValue(Context context, String key) {
        return getStoredValue(context, key, "");
    }

    /**
     * The plain value stored under key, or defaultValue when there is none.
     */
    public static String getStoredValue(Context context, String key, String defaultValue) {
        String value = getPreferences(context).getString(key, null);
        return value == null ? defaultValue : value;
    }

    /**
     * Stores value encrypted. An empty or null value clears the key (stored as ""), which
     * getDecryptedValue reads back as its default.
     */
    public static void storeEncryptedValue(Context context, String key, String value) {
        if (value == null || value.isEmpty()) {
            storeValue(context, key, "");
            return;
        }
        try {
            storeValue(context, key, encrypt(context, key, value));
        } catch (GeneralSecurityException e) {
            // Never fall back to storing the plain value.
            Log.e(TAG, "Value not stored for " + key + ": " + e.toString());
            storeValue(context, key, "");
        }
    }

    /**
     * The decrypted value stored under key, or defaultValue when there is none or it cannot be
     * decrypted (for example after the key material changed).
     */
    public static String getDecryptedValue(Context context, String key, String defaultValue) {
        String stored = getStoredValue(context, key, "");
        if (stored.isEmpty()) {
            return defaultValue;
        }
        try {
            return decrypt(context, key, stored);
        } catch (Exception e) {
            Log.e(TAG, "Value not readable for " + key + ": " + e.toString());
            return defaultValue;
        }
    }

    /**
     * The salt for the kind of value kept under key. Values without a kind of their own (the
     * session) use the auth token salt.
     */
    private static String getSalt(String key) {
        if (Constants.ACCESS_TOKEN.equals(key)) {
            return Constants.ACCESSTOKEN_SALT;
        } else if (Constants.REFRESH_TOKEN.equals(key)) {
            return Constants.REFRESHTOKEN_SALT;
        } else if (Constants.AUTH_CODE.equals(key)) {
            return Constants.AUTHCODE_SALT;
        } else if (Constants.FULLNAME_KEY.equals(key)) {
            return Constants.FULLNAME_SALT;
        } else if (Constants.USERNAME_KEY.equals(key)) {
            return Constants.USERNAME_SALT;
        }
        return Constants.AUTHTOKEN_SALT;
    }

    private static synchronized SecretKeySpec getKey(Context context, String key) throws GeneralSecurityException {
        String salt = getSalt(key);
        SecretKeySpec keySpec = derivedKeys.get(salt);
        if (keySpec == null) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            char[] secret = (context.getPackageName() + "|" + (deviceId == null ? "" : deviceId)).toCharArray();
            PBEKeySpec pbeKeySpec = new PBEKeySpec(secret, salt.getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(pbeKeySpec).getEncoded();
            pbeKeySpec.clearPassword();
            keySpec = new SecretKeySpec(keyBytes, "AES");
            derivedKeys.put(salt, keySpec);
        }
        return keySpec;
    }

    private static String encrypt(Context context, String key, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(context, key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

        byte[] stored = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    private static String decrypt(Context context, String key, String storedValue) throws GeneralSecurityException {
        byte[] stored = Base64.decode(storedValue, Base64.NO_WRAP);
        if (stored.length <= IV_LENGTH) {
            throw new GeneralSecurityException("stored value too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(context, key), new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Stores the session cookie ("sessionid=<key>"), encrypted; "" clears it.
     */
    public static void storeSession(Context context, String session) {
        storeEncryptedValue(context, Constants.SESSION_KEY, session);
    }

    /**
     * The stored session cookie, "sessionid=<key>", in the form MhcWebService appends to the
     * Cookie header; "" when there is no session.
     */
    public static String getSession(Context context) {
        return getDecryptedValue(context, Constants.SESSION_KEY, "");
    }

    /**
     * Keeps the session key the portal returned: stored as the session cookie and set in the
     * cookie store for server (the API host) or, when server is null or empty, for the API host
     * and the login host from Config.
     */
    public static void handleSessionKey(Context context, String sessionKey, String server) {
        if (sessionKey == null || sessionKey.isEmpty()) {
            return;
        }
        String cookie = SESSION_COOKIE + "=" + sessionKey;
        storeSession(context, cookie);

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (server != null && !server.isEmpty()) {
                cookieManager.setCookie(server, cookie);
            } else {
                cookieManager.setCookie(Config.getServer(), cookie);
                cookieManager.setCookie(Config.getLoginServer(), cookie);
            }
            cookieManager.flush();
        } catch (Exception e) {
            // The stored session still goes out with every request.
            Log.e(TAG, "Session cookie not set: " + e.toString());
        }
    }

    /**
     * Records the sign-in state; LoginActivity passes "logged" after a successful sign-in.
     */
    public static void saveUserLoginStatus(Context context, String status) {
        storeValue(context, LOGIN_STATUS_KEY, status);
    }

    public static boolean isUserLoggedIn(Context context) {
        return LOGGED_IN.equals(getStoredValue(context, LOGIN_STATUS_KEY));
    }

    /**
     * Ends the signed-in state on this device: the session and the sign-in state are cleared,
     * the menu is emptied and the login screen opens as a new task. The cookie store is emptied
     * unless the client asked to preserve cookies (an external sign-in's own cookies), in which
     * case only the session cookie goes. The tokens stay, so a biometric sign-in remains possible
     * where the user allowed it.
     */
    public static void logout(Context context) {
        MhcUser user = MhcUser.getInstance();

        storeSession(context, "");
        saveUserLoginStatus(context, "");
        if (user.isPreserveCookies()) {
            expireSessionCookie(Config.getServer());
            expireSessionCookie(Config.getLoginServer());
        } else {
            try {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                Log.e(TAG, "Cookies not cleared: " + e.toString());
            }
        }

        if (user.getMenuItemList() != null) {
            user.getMenuItemList().clear();
        }
        if (user.getMenuAdapter() != null) {
            user.getMenuAdapter().notifyDataSetChanged();
        }

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void expireSessionCookie(String server) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(server, SESSION_COOKIE + "=; Max-Age=0");
            cookieManager.flush();
        } catch (Exception e) {
            Log.e(TAG, "Session cookie not cleared: " + e.toString());
        }
    }

    /**
     * An invalid session sends the user to the login screen, which tells them the session timed
     * out. Any other error with a message is shown in a dialog; an error without a message (for
     * example a failed background poll) is only logged.
     */
    public static void showError(Context context, String errorCode, String errorMessage) {
        if (context == null) {
            return;
        }
        if ("invalidSession".equals(errorCode)) {
            storeSession(context, "");
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("session_timeout", "true");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }
        if (errorMessage == null || errorMessage.isEmpty()) {
            Log.e(TAG, "Error without message: " + errorCode);
            return;
        }
        showMessageDialog(context, context.getResources().getString(R.string.alert), errorMessage);
    }

    /**
     * Login was refused because the device looks rooted: the session is dropped and the user is
     * told why, with the check that found it.
     */
    public static void handleRootedDevice(Context context, int errorCode) {
        storeSession(context, "");
        saveUserLoginStatus(context, "");
        String message = "This app cannot be used on a rooted or modified device (check " + errorCode + ").";
        showMessageDialog(context, context.getResources().getString(R.string.unable_to_login), message, null, null);
    }

    /**
     * A device whose smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display size in pixels for the current orientation.
     */
    public static Point getDeviceSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getDeviceWidth(Context context) {
        return getDeviceSize(context).x;
    }

    public static int getDeviceHeight(Context context) {
        return getDeviceSize(context).y;
    }

    /**
     * dp in pixels, rounded.
     */
    public static int getPadding(Context context, int dp) {
        return Math.round(convertDpToPixel(dp, context));
    }

    /**
     * The standard padding, 10 dp, in pixels.
     */
    public static int getPadding(Context context) {
        return getPadding(context, DEFAULT_PADDING_DP);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The largest power of two that, used as inSampleSize, keeps the decoded image at least
     * reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean canAccessLocation(Context context) {
        if (context == null) {
            return false;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Draws view, measured at its natural size, into a new bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so clicks still arrive.
     */
    public static void addTouchFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });
    }

    /**
     * Clears the field's error as soon as the user types something into it.
     */
    public static void addTextWatcher(final TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && textView.getError() != null) {
                    textView.setError(null);
                }
            }
        });
    }

    /**
     * Opens the dialer with the digits (and a leading +) of the number shown.
     */
    public static void dialPhone(Context context, String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        String digits = phoneNumber.replaceAll("[^0-9+]", "");
        if (digits.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits));
        startExternalActivity(context, intent);
    }

    /**
     * Opens an e-mail to the support address with the support subject and body.
     */
    public static void sendSupportEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Config.supportEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.supportSubject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.supportBody));
        startExternalActivity(context, Intent.createChooser(intent, "Send email"));
    }

    private static void startExternalActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app for " + intent.toString());
        }
    }

    /**
     * Sets the title in the action bar's custom view (titleView) or, without one, as the action
     * bar title.
     */
    public static void setActionBarTitle(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        View customView = actionBar.getCustomView();
        TextView titleView = customView == null ? null : (TextView) customView.findViewById(R.id.titleView);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            actionBar.setTitle(title);
        }
    }

    /**
     * Records that a screen was shown.
     */
    public static void trackPage(Context context, String screenName) {
        Log.i(TAG, "Screen shown: " + screenName + " (" + (context == null ? "" : context.getClass().getSimpleName()) + ")");
    }

    /**
     * Logs the device facts that decide the layout (size, density, orientation, form factor).
     */
    public static void catLog(Activity activity) {
        if (activity == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Log.i(TAG, "Device " + Build.MANUFACTURER + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT
                + ", " + metrics.widthPixels + "x" + metrics.heightPixels + " px, density " + metrics.density
                + ", " + (isTablet(activity) ? "tablet" : "phone")
                + (isInLandscapeMode(activity) ? ", landscape" : ", portrait"));
    }

    public static void showMessageDialog(Context context, String message) {
        showMessageDialog(context, "", message, null, null);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message, null, null);
    }

    /**
     * An information dialog with one button. buttonLabel replaces the button text when not empty;
     * listener, when given, runs after the dialog is dismissed. Nothing is shown for a finishing
     * activity.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         final View.OnClickListener listener, String buttonLabel) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setTitle(title == null ? "" : title);
        dialog.setMessage(message);
        if (buttonLabel != null && !buttonLabel.isEmpty()) {
            dialog.setButtonLabel(buttonLabel);
        }
        if (listener != null) {
            dialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick(v);
                }
            });
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Dialog not shown: " + message);
        }
    }

    /**
     * The help dialog, filled with the HTML the info URL returns (getInfoContent/...).
     */
    public static void showInfoContentDialog(Context context, String infoURL) {
        if (context == null) {
            return;
        }
        if (infoURL == null || infoURL.isEmpty()) {
            showMessageDialog(context, context.getResources().getString(R.string.help),
                    context.getResources().getString(R.string.infocontent_not_found));
            return;
        }
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_CONTENT);
        dialog.setInfoURL(infoURL);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Info dialog not shown: " + infoURL);
        }
    }

    /**
     * A spinner-style (holo) date picker opened on the given date; month is 0-based.
     */
    public static DatePickerDialog getHoloDatePicker(Context context, DatePickerDialog.OnDateSetListener listener,
                                                     int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, listener, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        return dialog;
    }

    /**
     * The app's progress indicator as a dialog (not yet shown), cancelled by back or an outside
     * touch.
     */
    public static Dialog getProgressDialog(Context context) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog_layout, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Takes one second off a countdown shown as two-digit seconds, minutes, hours and days,
     * borrowing from the next unit. It stops at 00 00 00 00.
     */
    public static void countDown(TextView seconds, TextView minutes, TextView hours, TextView days) {
        int sec = parseCount(seconds);
        int min = parseCount(minutes);
        int hr = parseCount(hours);
        int day = parseCount(days);

        if (sec > 0) {
            sec--;
        } else if (min > 0) {
            sec = 59;
            min--;
        } else if (hr > 0) {
            sec = 59;
            min = 59;
            hr--;
        } else if (day > 0) {
            sec = 59;
            min = 59;
            hr = 23;
            day--;
        }

        seconds.setText(twoDigits(sec));
        minutes.setText(twoDigits(min));
        hours.setText(twoDigits(hr));
        days.setText(twoDigits(day));
    }

    private static int parseCount(TextView view) {
        String text = view.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private static String twoDigits(int value) {
        return (value < 10) ? ("0" + value) : ("" + value);
    }

    /**
     * As Utils.setUnReportedPoints.
     */
    public static void setUnReportedPoints(JSONObject extraData) {
        Utils.setUnReportedPoints(extraData);
    }

    /**
     * Shows the page at url in a pop-up over rootView, with a Close link.
     */
    public static void displayURLPopup(Activity activity, View rootView, String url) {
        WebView webView = new WebView(activity);
        configureWebView(activity, webView, null);
        webView.loadUrl(url);
        showWebPopup(activity, rootView, webView);
    }

    /**
     * Shows an uploaded receipt image, fetched from url with the session's cookies, in a pop-up
     * over contentView, scaled to the pop-up's width.
     */
    public static void displayUploadedReceipt(Activity activity, View contentView, String url) {
        WebView webView = new WebView(activity);
        configureWebView(activity, webView, null);
        String html = "<html><body style=\"margin:0\"><img style=\"width:100%;height:auto\" src=\""
                + TextUtils.htmlEncode(url) + "\"/></body></html>";
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        showWebPopup(activity, contentView, webView);
    }

    private static void showWebPopup(Activity activity, View anchorView, WebView webView) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View parent = anchorView != null ? anchorView : activity.getWindow().getDecorView();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        int padding = getPadding(activity);
        layout.setPadding(padding, padding, padding, padding);

        TextView closeView = new TextView(activity);
        closeView.setText(activity.getResources().getString(R.string.close));
        closeView.setGravity(Gravity.END);
        closeView.setPadding(padding, 0, 0, padding);
        ThemeManager.makeLink(closeView);
        layout.addView(closeView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        Point size = getDeviceSize(activity);
        final PopupWindow popup = new PopupWindow(layout, (int) (size.x * 0.9), (int) (size.y * 0.8), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows helpText in a small pop-up at position (screen coordinates, usually where the user
     * touched the help icon), kept inside the screen. A touch outside closes it.
     */
    public static void displayContextHelp(Activity activity, View rootView, Point position, String helpText) {
        if (activity == null || activity.isFinishing() || helpText == null || helpText.isEmpty()) {
            return;
        }
        PopupWindow popup = makeHelpPopup(activity, helpText);
        View contentView = popup.getContentView();
        Point size = getDeviceSize(activity);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = position == null ? 0 : position.x - popup.getWidth() / 2;
        int y = position == null ? 0 : position.y;
        x = Math.max(0, Math.min(x, size.x - popup.getWidth()));
        y = Math.max(0, Math.min(y, size.y - contentView.getMeasuredHeight()));
        View parent = rootView != null ? rootView : activity.getWindow().getDecorView();
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Shows helpText in a small pop-up below anchor.
     */
    public static void displayContextHelp(Activity activity, View rootView, View anchor, String helpText) {
        if (activity == null || activity.isFinishing() || helpText == null || helpText.isEmpty()) {
            return;
        }
        PopupWindow popup = makeHelpPopup(activity, helpText);
        if (anchor != null) {
            popup.showAsDropDown(anchor);
        } else {
            View parent = rootView != null ? rootView : activity.getWindow().getDecorView();
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    private static PopupWindow makeHelpPopup(Activity activity, String helpText) {
        TextView textView = new TextView(activity);
        ThemeManager.makeBody(textView);
        textView.setText(helpText);
        int padding = getPadding(activity);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(Color.WHITE);

        int width = (int) (getDeviceWidth(activity) * (isTablet(activity) ? 0.4 : 0.8));
        final PopupWindow popup = new PopupWindow(textView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        return popup;
    }

    /**
     * Shows html in webView on a transparent background and returns webView. An in-app link
     * (com.obberex://...) in the text opens in the app; other links open in the browser.
     */
    public static WebView loadWebView(final Context context, WebView webView, String html) {
        if (webView == null) {
            return null;
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isInAppLink(url) && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    navigateLink(activity, url, isTwoPane(activity));
                } else {
                    startExternalActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
        return webView;
    }

    /**
     * Loads url (the client's sign-in page) into webView. The progress indicator shows while a
     * page loads when showProgress is true. The redirect back into the app (com.obberex://...,
     * which carries the sign-in code) goes to LoginActivity.
     */
    public static void loadWebViewURL(final Activity activity, WebView webView, String url, boolean showProgress) {
        final Dialog progress = showProgress ? getProgressDialog(activity) : null;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (isInAppLink(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), activity, LoginActivity.class);
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                super.onPageStarted(view, link, favicon);
                if (progress != null && !progress.isShowing() && !activity.isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Loads url into webView, with the progress indicator while a page loads when showProgress is
     * true. In-app links open in the app; other pages stay in the web view.
     */
    public static void showWebViewWithProgressIndicator(Context context, WebView webView, String url, boolean showProgress) {
        if (webView == null) {
            return;
        }
        Dialog progress = showProgress ? getProgressDialog(context) : null;
        configureWebView(context, webView, progress);
        webView.loadUrl(url);
    }

    private static void configureWebView(final Context context, WebView webView, final Dialog progress) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isInAppLink(url) && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    navigateLink(activity, url, isTwoPane(activity));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progress != null && !progress.isShowing()
                        && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                    progress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Opens the PDF at filePath in a PDF viewer, through the app's FileProvider. Throws
     * ActivityNotFoundException when no viewer is installed.
     */
    public static void showPDF(Context context, String filePath) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Loads the signed-in user's modules from the portal (getUserModules/) and makes them the
     * menu: a header row, the rows in the order given, a footer row. Runs the request on the
     * caller's thread (a background thread); the menu itself is replaced on the main thread,
     * before anything the caller posts there afterwards. Throws when the request fails, leaving
     * the menu as it was.
     *
     * The answer's data: "menuItems", an array of rows, each with "name", optional "inAppLink",
     * "isSectionName" (a section heading; the rows after it are in that section), "isClickable"
     * (a section heading that opens its link), "sectionName" (overrides the current section) and
     * "isLandingPage"; optional "landingPageInAppLink", "helpCenterLink" and "unreadMessageCount".
     */
    public static void getUserModules() throws Exception {
        JSONObject response = Utils.getAPIResult(Utils.getUrlForApi(USER_MODULES_API), null);
        if (!"success".equals(response.optString("status"))) {
            throw new Exception("User modules not loaded: " + response.optString("errorCode") + " "
                    + Utils.getErrorMessage(response, ""));
        }

        JSONObject data = response.getJSONObject("data");
        JSONArray rows = data.getJSONArray("menuItems");

        final ArrayList<UserMenuItem> items = new ArrayList<UserMenuItem>();
        // Row 0 is the header (user name and logo) and the last row the footer.
        items.add(new UserMenuItem("", false));

        int landingPosition = -1;
        String section = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String name = row.getString("name");
            boolean isSectionName = row.optBoolean("isSectionName", false);
            boolean isClickable = row.optBoolean("isClickable", false);

            if (isSectionName) {
                section = name;
            }

            UserMenuItem item = new UserMenuItem(name, isSectionName);
            item.setSectionName(row.optString("sectionName", section));
            item.setClickableSectionName(isSectionName && isClickable);
            String inAppLink = row.optString("inAppLink", "");
            if (!inAppLink.isEmpty()) {
                item.setInAppLink(inAppLink);
            }
            // A plain section heading opens nothing, so it gets no module.
            if (!isSectionName || isClickable) {
                item.updateUIMenuName();
            }
            if (row.optBoolean("isLandingPage", false)) {
                landingPosition = items.size();
            }
            items.add(item);
        }

        items.add(new UserMenuItem("", false));

        final int landingPagePosition = landingPosition;
        final String landingPageInAppLink = data.optString("landingPageInAppLink", "");
        final String helpCenterLink = data.optString("helpCenterLink", "");
        final int unreadMessageCount = data.optInt("unreadMessageCount");

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MhcUser user = MhcUser.getInstance();
                user.setMenuItemList(items);
                user.setLandingPagePosition(landingPagePosition);
                user.setLandingPageInAppLink(landingPageInAppLink);
                user.setHelpCenterLink(helpCenterLink);
                user.setUnreadMessageCount(unreadMessageCount);
                if (user.getMenuAdapter() != null) {
                    user.getMenuAdapter().notifyDataSetChanged();
                }
                refreshUnreadMessageCount();
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            runnable.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * The module an in-app link opens, from its first part ("Points/point-12" gives POINTS), or
     * null when the link names no module. Letter case does not count.
     */
    public static MhcUser.Menu getModuleFromLink(String inAppLink) {
        List<String> parts = new ParsedLink(inAppLink).parts;
        if (parts.isEmpty()) {
            return null;
        }
        String name = parts.get(0);
        for (int i = 0; i < MODULE_LINKS.length; i++) {
            if (MODULE_LINKS[i].equalsIgnoreCase(name)) {
                return MODULE_OF_LINK[i];
            }
        }
        return null;
    }

    private static final String[] MODULE_LINKS = {
            Constants.HOME_LINK, Constants.ACTIVITY_TRACKER_LINK, Constants.ASSESSMENT_LINK,
            Constants.HEALTH_COACH_LINK, Constants.INCENTIVES_LINK, Constants.POINTS_LINK,
            Constants.EARNED_REWARDS_LINK, Constants.RAFFLES_LINK, Constants.STORE_LINK,
            Constants.CHALLENGES_LINK, Constants.HSA_DEDUCTIBLES_LINK, Constants.REIMBURSEMENT_LINK,
            Constants.IDCARDS_LINK, Constants.BENEFIT_SUMMARIES_LINK, Constants.DOCTORS_LINK,
            Constants.HOSPITALS_LINK, Constants.URGENTCARE_LINK, Constants.PROFILE_LINK,
            Constants.DEPENDENTS_LINK, Constants.SETTINGS_HSA_LINK, Constants.SETTINGS_DEVICES_LINK,
            Constants.LOGOUT_LINK, Constants.HELP_CENTER_LINK, Constants.MESSAGE_CENTER_LINK
    };

    private static final MhcUser.Menu[] MODULE_OF_LINK = {
            MhcUser.Menu.HOME, MhcUser.Menu.ACTIVITY_TRACKER, MhcUser.Menu.ASSESSMENT,
            MhcUser.Menu.HEALTH_COACH, MhcUser.Menu.INCENTIVES, MhcUser.Menu.POINTS,
            MhcUser.Menu.EARNED_REWARDS, MhcUser.Menu.RAFFLES, MhcUser.Menu.STORE,
            MhcUser.Menu.CHALLENGES, MhcUser.Menu.HSA_DEDUCTIBLES, MhcUser.Menu.REIMBURSEMENTS,
            MhcUser.Menu.ID_CARDS, MhcUser.Menu.SUMMARY, MhcUser.Menu.DOCTORS,
            MhcUser.Menu.HOSPITALS, MhcUser.Menu.URGENT_CARE, MhcUser.Menu.SETTINGS_PROFILE,
            MhcUser.Menu.SETTINGS_DEPENDENTS, MhcUser.Menu.SETTINGS_HSA_CARRIERS, MhcUser.Menu.SETTINGS_TRACKER_APPS,
            MhcUser.Menu.LOGOUT, MhcUser.Menu.HELP_CENTER, MhcUser.Menu.MESSAGE_CENTER
    };

    /**
     * Marks the menu row whose in-app link is link as the selected one, when the menu has such a
     * row.
     */
    public static void selectLinkInNavMenu(String link) {
        MhcUser user = MhcUser.getInstance();
        int position = user.getNavLinkPositionInMenu(link);
        if (position > -1) {
            selectMenuPosition(position);
        }
    }

    private static void selectMenuPosition(int position) {
        MhcUser user = MhcUser.getInstance();
        user.setSelectedMenuPosition(position);
        user.setLastSelected(user.getMenuAtPosition(position));
        ListView listView = user.getMenuListView();
        if (listView != null && position < listView.getCount()) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
    }

    /**
     * Shows the user's unread message count: on the message center menu row ("Notifications (3)";
     * no count when there are none) and on the home screen's message count, when it is shown.
     */
    public static void refreshUnreadMessageCount() {
        MhcUser user = MhcUser.getInstance();
        int count = user.getUnreadMessageCount();

        int position = user.getMenuPosition(MhcUser.Menu.MESSAGE_CENTER);
        UserMenuItem item = user.getUserMenuItem(position);
        if (item != null && item.getName() != null) {
            String name = item.getName().replaceAll("\\s\\(\\d+\\)$", "");
            item.setName(count > 0 ? name + " (" + count + ")" : name);
            if (user.getMenuAdapter() != null) {
                user.getMenuAdapter().notifyDataSetChanged();
            }
        }

        ListView listView = user.getMenuListView();
        if (listView != null) {
            View countView = listView.getRootView().findViewById(R.id.messageCount);
            if (countView instanceof MessageCountView) {
                ((MessageCountView) countView).init(count > 0 ? "" + count : "");
            }
        }
    }

    /**
     * Opens the app's navigation shell: MenuItemListActivity on a tablet, PhoneNavigationActivity
     * on a phone, with extras (nav_link, pageParameters, from_notification...). Without a loaded
     * menu (for example after the process was restarted) the app starts over at the login
     * screen, with the same extras, so the user is signed in again first.
     */
    public static void launchMHCApp(Context context, Bundle extras) {
        Intent intent;
        if (MhcUser.getInstance().getMenuItemList().isEmpty()) {
            intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(context, isTablet(context) ? MenuItemListActivity.class : PhoneNavigationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Whether a deep link can be opened at once, without signing in: the user is signed in, with
     * a session and a loaded menu, and the link carries no external sign-in code.
     */
    public static boolean isOkToNavigateLink(Activity activity, String link) {
        if (activity == null || link == null || link.isEmpty()) {
            return false;
        }
        if (!getDecryptedValue(activity, Constants.AUTH_CODE, "").isEmpty()) {
            return false;
        }
        return isUserLoggedIn(activity)
                && !getSession(activity).isEmpty()
                && !MhcUser.getInstance().getMenuItemList().isEmpty();
    }

    /**
     * Opens a screen made by FragmentFactory from args ("detail_type", "detail_id",
     * "user_item_id", ...). With twoPane it goes to the detail pane (menuitem_detail_container),
     * otherwise to the phone's content frame (frame_container). A menu screen ("Menu") replaces
     * what is shown and clears the back stack; any other screen is put on the back stack, so back
     * returns to the screen that opened it.
     */
    public static void startNewActivity(Activity activity, Bundle args, boolean twoPane) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || args == null) {
            return;
        }
        int containerId = getContainerId(activity, twoPane);
        boolean isMenu = FragmentFactory.MENU_ITEM_TYPE.equals(args.getString("detail_type"));
        if (containerId == 0) {
            // No pane for screens: the screen covers the activity, and back returns to it.
            showFragment((FragmentActivity) activity, args, android.R.id.content, true, false);
        } else {
            showFragment((FragmentActivity) activity, args, containerId, !isMenu, isMenu);
        }
    }

    /**
     * Opens the menu row item on the phone (its in-app link, or its module), as the root screen.
     * bundle (for example isLandingPage) goes to the screen's arguments.
     */
    public static void drawerMenuNav(Activity activity, UserMenuItem item, Bundle bundle) {
        if (activity == null || item == null) {
            return;
        }
        MhcUser user = MhcUser.getInstance();
        int position = user.getMenuItemList().indexOf(item);
        Bundle args = (bundle == null) ? new Bundle() : bundle;

        if (item.getInAppLink() != null && !item.getInAppLink().isEmpty()) {
            navigateLink(activity, item.getInAppLink(), false, false, args);
            if (position > -1) {
                selectMenuPosition(position);
            }
            return;
        }

        int containerId = getContainerId(activity, false);
        if (!(activity instanceof FragmentActivity) || containerId == 0) {
            return;
        }
        args.putString("detail_type", FragmentFactory.MENU_ITEM_TYPE);
        args.putString("detail_id", "" + position);
        args.putBoolean("two_pane", false);
        if (item.getUiMenuName() != null) {
            args.putString("module_name", item.getUiMenuName().name());
        }
        if (position > -1) {
            selectMenuPosition(position);
        }
        showFragment((FragmentActivity) activity, args, containerId, false, true);
    }

    public static void navigateLink(Activity activity, String link, boolean twoPane) {
        navigateLink(activity, link, twoPane, true, null);
    }

    public static void navigateLink(Activity activity, String link, boolean twoPane, boolean addToBackStack) {
        navigateLink(activity, link, twoPane, addToBackStack, null);
    }

    /**
     * Opens the screen an in-app link names. The link is "[com.obberex://]Module[/sub][?query]":
     * - Module is a link name from Constants (Home, Points, WellnessIncentives, Store,
     *   MessageCenter, HSACarrier, ...), matched without regard to case; it opens that module,
     *   and a sub part naming a tab (Points/Summary, reimbursement/available,
     *   Challenges/progress) opens the module on that tab.
     * - A sub part "kind-id" opens a detail screen whatever the first part is: point-, incentive-
     *   (reward detail), item-, order- (store), raffle-, reward- or fulfillment- (earned reward),
     *   message-, resource-, page- (page layout), group- (page layout group), survey-, caregap-,
     *   caregoal-, quiz-, risk-, biometric- (health coach) and app- (link a tracker app);
     *   topic- opens the opt-out dialog of that message topic over the shown screen.
     *   MyActivityTracker/NoLinkedAccounts opens the screen for members without a linked tracker.
     * - ActivityDevicesApps/<link> opens the tracker apps settings, which return to <link> after
     *   linking. Logout signs the user out.
     * - "pageParameters" in the query goes to the screen as it is.
     * Web links (http, https) open in the browser. Outside the navigation shell the app is opened
     * on the link. A link naming no screen is logged and ignored.
     *
     * With addToBackStack the screen goes on the back stack; without it, it replaces the shown
     * screen (a module then also clears the back stack). extraArgs, when given, are added to the
     * screen's arguments. The menu row of the link, or of its module, is marked selected.
     */
    public static void navigateLink(Activity activity, String link, boolean twoPane, boolean addToBackStack, Bundle extraArgs) {
        if (activity == null || activity.isFinishing() || link == null || link.trim().isEmpty()) {
            return;
        }
        ParsedLink parsed = new ParsedLink(link);
        if (parsed.isWeb) {
            startExternalActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())));
            return;
        }
        if (parsed.parts.isEmpty()) {
            return;
        }

        int containerId = getContainerId(activity, twoPane);
        boolean inShell = activity instanceof PhoneNavigationActivity || activity instanceof MenuItemListActivity;
        if (!(activity instanceof FragmentActivity) || (containerId == 0 && !inShell)) {
            // Not inside the navigation shell: open the app on the link.
            Bundle extras = new Bundle();
            extras.putString("nav_link", link);
            launchMHCApp(activity.getApplicationContext(), extras);
            return;
        }

        String sub = parsed.parts.size() > 1 ? parsed.parts.get(1) : "";
        if (sub.toLowerCase(Locale.US).startsWith("topic-") && sub.length() > 6) {
            // A message topic: its opt-out dialog opens over the screen that is shown.
            TopicOptOutDialogFragment dialog = new TopicOptOutDialogFragment();
            dialog.setTopic(sub.substring(6));
            dialog.setFragmentActivity((FragmentActivity) activity);
            dialog.show(activity.getFragmentManager(), "topic_opt_out");
            return;
        }

        MhcUser.Menu module = getModuleFromLink(parsed.parts.get(0));
        if (module == MhcUser.Menu.LOGOUT && parsed.parts.size() == 1) {
            new LogoutTask(activity).execute((Void) null);
            return;
        }

        Bundle args = getLinkArguments(parsed, module);
        if (args == null) {
            Log.e(TAG, "No screen for in-app link " + link);
            return;
        }
        if (extraArgs != null) {
            args.putAll(extraArgs);
        }

        MhcUser user = MhcUser.getInstance();
        String path = parsed.getPath();
        if (!args.containsKey("isLandingPage") && !user.getLandingPageInAppLink().isEmpty()
                && path.equalsIgnoreCase(new ParsedLink(user.getLandingPageInAppLink()).getPath())) {
            args.putBoolean("isLandingPage", true);
        }

        int position = user.getNavLinkPositionInMenu(path);
        if (position < 0 && module != null) {
            position = user.getMenuPosition(module);
        }
        if (position > -1) {
            selectMenuPosition(position);
        }

        boolean isMenu = FragmentFactory.MENU_ITEM_TYPE.equals(args.getString("detail_type"));
        if (containerId == 0) {
            // A shell without a pane for screens: the screen covers the activity, and back
            // returns to it.
            showFragment((FragmentActivity) activity, args, android.R.id.content, true, false);
        } else {
            showFragment((FragmentActivity) activity, args, containerId, addToBackStack, isMenu && !addToBackStack);
        }
    }

    /**
     * The FragmentFactory arguments for a link, or null when it names no screen.
     */
    private static Bundle getLinkArguments(ParsedLink parsed, MhcUser.Menu module) {
        List<String> parts = parsed.parts;
        String sub = parts.size() > 1 ? parts.get(1) : "";
        String pageParameters = parsed.getPageParameters();
        Bundle args = new Bundle();

        int dash = sub.indexOf('-');
        if (dash > 0 && dash < sub.length() - 1) {
            String kind = sub.substring(0, dash).toLowerCase(Locale.US);
            String id = sub.substring(dash + 1);
            String detailType = null;
            String idKey = "user_item_id";

            if (kind.equals("point")) {
                detailType = FragmentFactory.POINT_DETAIL_ITEM_TYPE;
                args.putString("param2", "Points");
            } else if (kind.equals("incentive")) {
                detailType = FragmentFactory.INCENTIVE_DETAIL_ITEM_TYPE;
                args.putString("param2", "Incentives");
            } else if (kind.equals("item")) {
                detailType = FragmentFactory.STOREITEM_DETAIL_ITEM_TYPE;
            } else if (kind.equals("order")) {
                detailType = FragmentFactory.STOREORDER_DETAIL_ITEM_TYPE;
            } else if (kind.equals("raffle")) {
                detailType = FragmentFactory.RAFFLE_DETAIL_ITEM_TYPE;
            } else if (kind.equals("reward") || kind.equals("fulfillment")) {
                detailType = FragmentFactory.FULFILLMENT_DETAIL_ITEM_TYPE;
            } else if (kind.equals("message")) {
                detailType = FragmentFactory.MESG_DETAIL_ITEM_TYPE;
            } else if (kind.equals("resource")) {
                detailType = FragmentFactory.RESOURCE;
            } else if (kind.equals("page")) {
                detailType = FragmentFactory.PAGE_LAYOUT_ITEM_TYPE;
            } else if (kind.equals("group")) {
                detailType = FragmentFactory.PAGE_GROUP_ITEM_TYPE;
            } else if (kind.equals("survey")) {
                detailType = FragmentFactory.SURVEY_ITEM_TYPE;
            } else if (kind.equals("caregap")) {
                detailType = FragmentFactory.CAREGAP_ITEM_TYPE;
            } else if (kind.equals("caregoal")) {
                detailType = FragmentFactory.CAREGOAL_ITEM_TYPE;
            } else if (kind.equals("quiz")) {
                detailType = FragmentFactory.QUIZ_ITEM_TYPE;
                idKey = "detail_id";
            } else if (kind.equals("risk")) {
                detailType = FragmentFactory.HEALTH_RISK_DETAIL_ITEM_TYPE;
                idKey = "detail_id";
            } else if (kind.equals("biometric")) {
                detailType = FragmentFactory.BIOMETRIC_VAL_DETAIL_ITEM_TYPE;
                idKey = "detail_id";
            } else if (kind.equals("app")) {
                detailType = FragmentFactory.LINK_TRACKER_ACCOUNTS_ITEM_TYPE;
                idKey = "detail_id";
                if (parts.size() > 2) {
                    args.putString("nav_link", joinParts(parts, 2));
                }
            }

            if (detailType != null) {
                args.putString("detail_type", detailType);
                args.putString(idKey, id);
                if (!pageParameters.isEmpty()) {
                    args.putString("pageParameters", pageParameters);
                }
                return args;
            }
        }

        if (module == MhcUser.Menu.ACTIVITY_TRACKER && sub.equalsIgnoreCase("NoLinkedAccounts")) {
            args.putString("detail_type", FragmentFactory.NO_LINKED_ACCOUNTS_ITEM_TYPE);
            return args;
        }

        if (module == null) {
            return null;
        }

        if (module == MhcUser.Menu.SETTINGS_TRACKER_APPS) {
            if (parts.size() > 1) {
                args.putString("nav_link", joinParts(parts, 1));
            }
        } else if (!sub.isEmpty()) {
            setStartTab(module, sub);
        }

        args.putString("detail_type", FragmentFactory.MENU_ITEM_TYPE);
        args.putString("detail_id", "" + MhcUser.getInstance().getMenuPosition(module));
        args.putString("module_name", module.name());
        if (!pageParameters.isEmpty()) {
            args.putString("pageParameters", pageParameters);
        }
        return args;
    }

    /**
     * Makes the module's tabbed screen open on the tab sub names, when it has such a tab.
     */
    private static void setStartTab(MhcUser.Menu module, String sub) {
        String tab;
        switch (module) {
            case INCENTIVES:
                tab = matchTab(sub, IncentivesTabbedFragment.SUMMARY_TAB, IncentivesTabbedFragment.AVAILABLE_TAB,
                        IncentivesTabbedFragment.COMPLETED_TAB);
                if (tab != null) IncentivesTabbedFragment.setStartTab(tab);
                break;
            case POINTS:
                tab = matchTab(sub, PointsTabbedFragment.SUMMARY_TAB, PointsTabbedFragment.AVAILABLE_TAB,
                        PointsTabbedFragment.REWARDS_TAB, PointsTabbedFragment.HISTORY_TAB);
                if (tab != null) PointsTabbedFragment.setStartTab(tab);
                break;
            case REIMBURSEMENTS:
                tab = matchTab(sub, ReimbursementsTabbedFragment.SUMMARY_TAB, ReimbursementsTabbedFragment.AVAILABLE_TAB,
                        ReimbursementsTabbedFragment.HISTORY_TAB);
                if (tab != null) ReimbursementsTabbedFragment.setStartTab(tab);
                break;
            case STORE:
                tab = matchTab(sub, StoreTabbedFragment.ITEMS_TAB, StoreTabbedFragment.ORDERS_TAB);
                if (tab != null) StoreTabbedFragment.setStartTab(tab);
                break;
            case RAFFLES:
                tab = matchTab(sub, RafflesTabbedFragment.CURRENT_TAB, RafflesTabbedFragment.UPCOMING_TAB,
                        RafflesTabbedFragment.HISTORY_TAB);
                if (tab != null) RafflesTabbedFragment.setStartTab(tab);
                break;
            case CHALLENGES:
                tab = matchTab(sub, ChallengesTabbedFragment.RACE_TAB, ChallengesTabbedFragment.PROGRESS_TAB,
                        ChallengesTabbedFragment.LEADERS_TAB);
                if (tab != null) ChallengesTabbedFragment.setStartTab(tab);
                break;
            case HEALTH_COACH:
                tab = matchTab(sub, HealthCoachTabbedFragment.BIOMETRICS_TAB, HealthCoachTabbedFragment.RISKS_TAB,
                        HealthCoachTabbedFragment.UNAVAILABLE_TAB);
                if (tab != null) HealthCoachTabbedFragment.setStartTab(tab);
                break;
            case ASSESSMENT:
                tab = matchTab(sub, AssessmentsTabbedFragment.AVAILABLE_TAB, AssessmentsTabbedFragment.HISTORY_TAB);
                if (tab != null) AssessmentsTabbedFragment.setStartTab(tab);
                break;
            default:
                break;
        }
    }

    /**
     * The tab sub names, comparing letters and digits only and without regard to case. null when
     * none matches.
     */
    private static String matchTab(String sub, String... tabs) {
        String wanted = sub.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.US);
        if (wanted.isEmpty()) {
            return null;
        }
        for (String tab : tabs) {
            String name = tab.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.US);
            if (name.equals(wanted)) {
                return tab;
            }
        }
        return null;
    }

    private static String joinParts(List<String> parts, int from) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < parts.size(); i++) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }

    /**
     * The container new screens go to: the detail pane when twoPane and the layout has one,
     * else the phone's content frame, else the detail pane; 0 outside the navigation shell.
     */
    private static int getContainerId(Activity activity, boolean twoPane) {
        boolean hasDetailPane = activity.findViewById(R.id.menuitem_detail_container) != null;
        boolean hasFrame = activity.findViewById(R.id.frame_container) != null;
        if (twoPane && hasDetailPane) {
            return R.id.menuitem_detail_container;
        }
        if (hasFrame) {
            return R.id.frame_container;
        }
        if (hasDetailPane) {
            return R.id.menuitem_detail_container;
        }
        return 0;
    }

    private static boolean isTwoPane(Activity activity) {
        return activity.findViewById(R.id.menuitem_detail_container) != null;
    }

    private static void showFragment(FragmentActivity activity, Bundle args, int containerId,
                                     boolean addToBackStack, boolean clearBackStack) {
        if (!args.containsKey("two_pane")) {
            args.putBoolean("two_pane", containerId == R.id.menuitem_detail_container);
        }
        Fragment fragment = FragmentFactory.createFragment(args);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (clearBackStack && fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    private static boolean isInAppLink(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith(Constants.CUSTOM_URL_SCHEME.toLowerCase(Locale.US));
    }

    /**
     * An in-app link split into its path parts and its query; web links are only flagged.
     */
    private static class ParsedLink {
        final List<String> parts = new ArrayList<String>();
        String query = "";
        boolean isWeb = false;

        ParsedLink(String link) {
            String text = (link == null) ? "" : link.trim();
            String lower = text.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                isWeb = true;
                return;
            }
            if (isInAppLink(text)) {
                text = text.substring(Constants.CUSTOM_URL_SCHEME.length());
            }
            int queryStart = text.indexOf('?');
            if (queryStart >= 0) {
                query = text.substring(queryStart + 1);
                text = text.substring(0, queryStart);
            }
            for (String part : text.split("/")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }

        String getPath() {
            return joinParts(parts, 0);
        }

        /**
         * Everything after "pageParameters=", which the shells append last and unencoded; ""
         * when absent.
         */
        String getPageParameters() {
            String key = "pageParameters=";
            int start = query.indexOf(key);
            return (start < 0) ? "" : query.substring(start + key.length());
        }
    }

    /**
     * Sets the question's answered state from its answer: the chosen choices or "other" text of a
     * multi-answer question, the choice or "other" text of a choice-with-other question, else a
     * current answer ("u", unknown, counts as one).
     */
    public static void determineIfQuestionIsAnswered(Question question) {
        boolean answered;
        switch (question.getQuestionType()) {
            case MULTI_ANSWER:
            case MULTI_ANSWER_WITH_OTHER:
                answered = !question.getAnswers().isEmpty() || question.hasOtherAnswer();
                break;
            case MULTI_CHOICE_WITH_OTHER:
                answered = question.hasCurrentAnswer() || question.hasOtherAnswer();
                break;
            default:
                answered = question.hasCurrentAnswer();
                break;
        }
        question.setAnswered(answered);
    }

    /**
     * A choice question: the question text over its choices. The choices sit in a layout tagged
     * with the question id; each choice is a TextView whose id is the choice id and whose tag is
     * the highlight colour, with the chosen ones highlighted and selected. A yes/no question
     * shown as a check ("boolean") is a pair of icons instead (no_iconView, yes_iconView, tagged
     * with the question id), one of them visible. A quiz question answered before shows whether
     * that answer was right, in an icon tagged "icon_" + the question id.
     */
    public static View getMultiChoiceQuestionView(Context context, Question question, View.OnClickListener listener) {
        if (question.isAnswerToBeChecked()) {
            return getCheckQuestionView(context, question, listener);
        }
        LinearLayout layout = newQuestionLayout(context);

        LinearLayout textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        textRow.addView(makeQuestionTextView(context, question),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Quiz questions carry no data type; their earlier answer is marked right or wrong.
        if (question.getDataType() == null && question.isAnswered()) {
            Icon resultIcon = new Icon(context);
            ThemeManager.setIcon(resultIcon, question.isCurrentAnswerCorrect()
                    ? Theme.CHECKMARK_COMPLETE_ICON : Theme.CHECKMARK_INCOMPLETE_ICON);
            resultIcon.setTag("icon_" + question.getQuestionID());
            int padding = getPadding(context, 5);
            resultIcon.setPadding(padding, 0, padding, 0);
            textRow.addView(resultIcon, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(textRow, matchWidth());
        layout.addView(makeChoicesView(context, question, listener), matchWidth());
        return layout;
    }

    /**
     * A choice question with an "other" text field (other_editText, tagged questionID#other) under
     * the choices, filled with the "other" answer.
     */
    public static View getMultiChoiceQuestionWithInputView(Context context, Question question, View.OnClickListener listener,
                                                           TextView.OnEditorActionListener editorListener,
                                                           View.OnFocusChangeListener focusListener) {
        LinearLayout layout = newQuestionLayout(context);
        layout.addView(makeQuestionTextView(context, question), matchWidth());
        layout.addView(makeChoicesView(context, question, listener), matchWidth());

        EditText otherView = new EditText(context);
        otherView.setId(R.id.other_editText);
        otherView.setTag(question.getQuestionID() + "#other");
        otherView.setSingleLine(true);
        otherView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        otherView.setInputType(InputType.TYPE_CLASS_TEXT);
        otherView.setHint("Other");
        otherView.setText(question.getOtherAnswer());
        ThemeManager.styleField(otherView);
        otherView.setOnEditorActionListener(editorListener);
        otherView.setOnFocusChangeListener(focusListener);
        layout.addView(otherView, matchWidth());
        return layout;
    }

    /**
     * A free-text question: the question text over a text area (tagged with the question id)
     * showing the answer; listener opens the editor when it is tapped.
     */
    public static View getMultiLineQuestionView(Context context, Question question, View.OnClickListener listener) {
        LinearLayout layout = newQuestionLayout(context);
        layout.addView(makeQuestionTextView(context, question), matchWidth());

        TextView answerView = new TextView(context);
        answerView.setTag(question.getQuestionID());
        answerView.setMinLines(3);
        answerView.setGravity(Gravity.TOP | Gravity.START);
        answerView.setText(question.isUnknown() ? "" : question.getCurrentAnswer());
        ThemeManager.styleField(answerView);
        answerView.setClickable(true);
        answerView.setOnClickListener(listener);
        layout.addView(answerView, matchWidth());
        return layout;
    }

    /**
     * A date question: the question text, the date (MM/dd/yyyy, tagged with the question id),
     * which opens a date picker, and, when "unknown" is allowed, an Unknown check box (tagged with
     * the question id) that clears the date. dateSetListener hears the date view after each
     * change; unknownListener hears the check box.
     */
    public static View getDateQuestionView(final Context context, final Question question,
                                           final View.OnClickListener unknownListener,
                                           final View.OnClickListener dateSetListener) {
        LinearLayout layout = newQuestionLayout(context);
        layout.addView(makeQuestionTextView(context, question), matchWidth());

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        final TextView dateView = new TextView(context);
        dateView.setTag(question.getQuestionID());
        dateView.setHint(context.getResources().getString(R.string.select_date));
        dateView.setText(question.isUnknown() ? "" : question.getCurrentAnswer());
        ThemeManager.styleField(dateView);
        inputRow.addView(dateView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        final CheckBox unknownView = question.isUnknownAllowed() ? new CheckBox(context) : null;

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unknownView != null && unknownView.isChecked()) {
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                String current = dateView.getText().toString();
                String[] fields = current.split("/");
                if (fields.length == 3) {
                    try {
                        calendar.set(Integer.parseInt(fields[2]), Integer.parseInt(fields[0]) - 1, Integer.parseInt(fields[1]));
                    } catch (NumberFormatException e) {
                        // not a date yet: open on today
                    }
                }
                DatePickerDialog picker = getHoloDatePicker(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        dateView.setText(String.format(Locale.US, "%02d/%02d/%04d", month + 1, day, year));
                        dateSetListener.onClick(dateView);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });

        if (unknownView != null) {
            unknownView.setTag(question.getQuestionID());
            unknownView.setText(context.getResources().getString(R.string.unknown));
            unknownView.setChecked(question.isUnknown());
            dateView.setEnabled(!question.isUnknown());
            unknownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean unknown = unknownView.isChecked();
                    if (unknown) {
                        dateView.setText("");
                        dateSetListener.onClick(dateView);
                    }
                    dateView.setEnabled(!unknown);
                    unknownListener.onClick(v);
                }
            });
            inputRow.addView(unknownView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        layout.addView(inputRow, matchWidth());
        return layout;
    }

    /**
     * A typed answer: the question text and an input field (question_inputView, tagged with the
     * question id) followed by the units; a height in inches gets a feet and an inches field
     * (tagged questionID#ft and questionID#inches). When "unknown" is allowed an Unknown check box
     * (tagged with the question id) sits in the same row as the field. A single-row question has
     * its text beside the field.
     */
    public static View getQuestionView(Context context, Question question,
                                       TextView.OnEditorActionListener editorListener,
                                       View.OnFocusChangeListener focusListener,
                                       View.OnClickListener unknownListener) {
        LinearLayout layout = newQuestionLayout(context);
        if (question.isSingleRow()) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(makeQuestionTextView(context, question),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        } else {
            layout.addView(makeQuestionTextView(context, question), matchWidth());
        }

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        String answer = question.isUnknown() ? "" : question.getCurrentAnswer();
        boolean unknown = question.isUnknown();
        String questionID = question.getQuestionID();

        if (question.getDataType() == Question.DataType.INCHES) {
            String feet = "";
            String inches = "";
            if (!answer.isEmpty()) {
                try {
                    int total = (int) Math.round(Double.parseDouble(answer));
                    feet = "" + (total / 12);
                    inches = "" + (total % 12);
                } catch (NumberFormatException e) {
                    inches = answer;
                }
            }
            EditText feetView = makeAnswerField(context, questionID + "#ft", feet, InputType.TYPE_CLASS_NUMBER,
                    editorListener, focusListener);
            feetView.setId(R.id.question_inputView);
            feetView.setEnabled(!unknown);
            inputRow.addView(feetView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            inputRow.addView(makeUnitsView(context, "ft"));

            EditText inchesView = makeAnswerField(context, questionID + "#inches", inches, InputType.TYPE_CLASS_NUMBER,
                    editorListener, focusListener);
            inchesView.setEnabled(!unknown);
            inputRow.addView(inchesView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            inputRow.addView(makeUnitsView(context, "in"));
        } else {
            int inputType;
            if (question.getDataType() == Question.DataType.NUMBER) {
                inputType = InputType.TYPE_CLASS_NUMBER;
            } else if (question.getDataType() == Question.DataType.DECIMAL) {
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            } else {
                inputType = InputType.TYPE_CLASS_TEXT;
            }
            EditText inputView = makeAnswerField(context, questionID, answer, inputType, editorListener, focusListener);
            inputView.setId(R.id.question_inputView);
            inputView.setEnabled(!unknown);
            inputRow.addView(inputView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            if (question.getUnits() != null && !question.getUnits().isEmpty()) {
                inputRow.addView(makeUnitsView(context, question.getUnits()));
            }
        }

        if (question.isUnknownAllowed()) {
            CheckBox unknownView = new CheckBox(context);
            unknownView.setTag(questionID);
            unknownView.setText(context.getResources().getString(R.string.unknown));
            unknownView.setChecked(unknown);
            unknownView.setOnClickListener(unknownListener);
            inputRow.addView(unknownView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (question.isSingleRow()) {
            layout.addView(inputRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        } else {
            layout.addView(inputRow, matchWidth());
        }
        return layout;
    }

    /**
     * The yes/no check: the "no" icon shows while the answer is not "Yes", the "yes" icon while it
     * is; tapping the visible one makes listener record the other answer.
     */
    private static View getCheckQuestionView(Context context, Question question, View.OnClickListener listener) {
        LinearLayout layout = newQuestionLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        boolean isYes = question.hasCurrentAnswer()
                && question.getCurrentAnswer().equals(question.getChoiceID("Yes"));
        int padding = getPadding(context, 5);

        Icon noIcon = new Icon(context);
        noIcon.setId(R.id.no_iconView);
        noIcon.setTag(question.getQuestionID());
        ThemeManager.setIcon(noIcon, Theme.CHECKBOX_UNCHECKED);
        noIcon.setPadding(0, 0, padding, 0);
        noIcon.setOnClickListener(listener);
        noIcon.setVisibility(isYes ? View.GONE : View.VISIBLE);

        Icon yesIcon = new Icon(context);
        yesIcon.setId(R.id.yes_iconView);
        yesIcon.setTag(question.getQuestionID());
        ThemeManager.setIcon(yesIcon, Theme.CHECKBOX_CHECKED);
        yesIcon.setPadding(0, 0, padding, 0);
        yesIcon.setOnClickListener(listener);
        yesIcon.setVisibility(isYes ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(noIcon, iconParams);
        layout.addView(yesIcon, iconParams);
        layout.addView(makeQuestionTextView(context, question),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return layout;
    }

    private static LinearLayout newQuestionLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getPadding(context, 5);
        layout.setPadding(0, padding, 0, padding);
        return layout;
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The question text with its emphasis in bold and its trailer after it; the plain question
     * text when there is no formatted text.
     */
    private static TextView makeQuestionTextView(Context context, Question question) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        String formatted = question.getFormattedQuestionText();
        text.append(formatted == null || formatted.isEmpty() ? nonNull(question.getQuestionText()) : formatted);

        String emphasis = nonNull(question.getFormattedQuestionTextEmphasis());
        if (!emphasis.isEmpty()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            int start = text.length();
            text.append(emphasis);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String trailer = nonNull(question.getFormattedQuestionTextTrailer());
        if (!trailer.isEmpty()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(trailer);
        }

        TextView textView = new TextView(context);
        ThemeManager.styleQuestionnaireFont(textView, Theme.QUESTIONNAIRE_BODY);
        textView.setText(text);
        return textView;
    }

    private static LinearLayout makeChoicesView(Context context, Question question, View.OnClickListener listener) {
        LinearLayout choicesView = new LinearLayout(context);
        choicesView.setOrientation(question.isSingleRow() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        choicesView.setTag(question.getQuestionID());

        String highlight = question.getHighlightColor();
        if (highlight == null || highlight.isEmpty()) {
            highlight = DEFAULT_HIGHLIGHT_COLOR;
        }
        int selectedColor = getHighlightColor(highlight, question.getSelectedAnswerOpacity());
        int padding = getPadding(context, 8);

        for (AbstractMap.SimpleEntry<Integer, String> choice : question.getChoices()) {
            TextView choiceView = new TextView(context);
            choiceView.setId(choice.getKey());
            choiceView.setText(choice.getValue());
            choiceView.setTag(highlight);
            choiceView.setPadding(padding, padding, padding, padding);
            ThemeManager.styleQuestionnaireFont(choiceView, Theme.QUESTIONNAIRE_ANSWER);
            choiceView.setClickable(true);
            choiceView.setOnClickListener(listener);
            if (isChosen(question, choice.getKey())) {
                choiceView.setSelected(true);
                choiceView.setBackgroundColor(selectedColor);
            }
            if (question.isSingleRow()) {
                choicesView.addView(choiceView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else {
                choicesView.addView(choiceView, matchWidth());
            }
        }
        return choicesView;
    }

    private static boolean isChosen(Question question, int choiceID) {
        String id = String.valueOf(choiceID);
        Question.Type type = question.getQuestionType();
        if (type == Question.Type.MULTI_ANSWER || type == Question.Type.MULTI_ANSWER_WITH_OTHER) {
            return question.getAnswers().contains(id);
        }
        return id.equals(question.getCurrentAnswer());
    }

    private static int getHighlightColor(String color, int opacity) {
        int parsed;
        try {
            parsed = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            parsed = Color.parseColor(DEFAULT_HIGHLIGHT_COLOR);
        }
        int alpha = Math.max(0, Math.min(255, opacity));
        return Color.argb(alpha, Color.red(parsed), Color.green(parsed), Color.blue(parsed));
    }

    private static EditText makeAnswerField(Context context, String tag, String value, int inputType,
                                            TextView.OnEditorActionListener editorListener,
                                            View.OnFocusChangeListener focusListener) {
        EditText field = new EditText(context);
        field.setTag(tag);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setText(value);
        ThemeManager.styleField(field);
        field.setOnEditorActionListener(editorListener);
        field.setOnFocusChangeListener(focusListener);
        return field;
    }

    private static TextView makeUnitsView(Context context, String units) {
        TextView unitsView = new TextView(context);
        ThemeManager.styleQuestionnaireFont(unitsView, Theme.QUESTIONNAIRE_FIG_LABEL);
        unitsView.setText(units);
        int padding = getPadding(context, 5);
        unitsView.setPadding(padding, 0, padding, 0);
        return unitsView;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
