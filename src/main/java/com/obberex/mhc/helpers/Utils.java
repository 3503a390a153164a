package com.obberex.mhc.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.FingerprintAuthentication;
import com.obberex.mhc.MenuItemListActivity;
import com.obberex.mhc.PhoneNavigationActivity;
import com.obberex.mhc.RecommendBiometricAuthActivity;
import com.obberex.mhc.data.MhcUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by every screen: API URLs and calls (form-encoded POSTs through
 * MhcWebService, answers parsed as JSON), page themes, JSON reading, date and amount formatting,
 * image and file storage, and the hand-off from login to the navigation shell.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Status written into the JSON built for a call that got no usable answer. Callers only test
     * for "success", so any other value reads as a failure.
     */
    static final String STATUS_SUCCESS = "success";
    static final String STATUS_ERROR = "error";

    /**
     * Codes for a call that got no usable answer: no body (connection failure or an HTTP status
     * other than 200), or a body that is not a JSON object. They match the codes MhcFragment uses
     * for the same failures.
     */
    static final String API_ERROR = "apiError";
    static final String JSON_ERROR = "jsonError";
    static final String INVALID_SESSION = "invalidSession";

    /**
     * Cached server images live here, one file per image URL.
     */
    static final String IMAGE_DIR = "mhc-images";

    /**
     * Time zone of the store's order window (see getTodayDateInPacificTime).
     */
    static final String PACIFIC_TIME_ZONE = "America/Los_Angeles";

    private Utils() {

    }

    /**
     * API host (Config.getServer, the hostname globalLogin returned) plus Config.apiVersion plus
     * the API name, e.g. "logout/" gives "https://www.health-portal.example/api/v3/logout/".
     */
    public static String getUrlForApi(String apiName) {
        return buildApiUrl(Config.getServer(), apiName);
    }

    /**
     * Same as getUrlForApi but on the login host (Config.getLoginServer), used by globalLogin,
     * refreshToken, registration and the password screens.
     */
    public static String getUrlForLoginServerApi(String apiName) {
        return buildApiUrl(Config.getLoginServer(), apiName);
    }

    /**
     * URL of the help text for a page: "getInfoContent/<page>/" on the API host. The page name
     * is used as given, so callers pass spaces already encoded ("Hospital%20Details").
     */
    public static String getInfoURL(String page) {
        return getUrlForApi("getInfoContent/" + page + "/");
    }

    /**
     * A trailing slash on the stored host is dropped, so "https://host/" and "https://host" give
     * the same URL.
     */
    private static String buildApiUrl(String host, String apiName) {
        if (host == null) {
            host = "";
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + Config.apiVersion + (apiName == null ? "" : apiName);
    }

    /**
     * POSTs the parameters form-encoded (session cookie attached by MhcWebService) and returns
     * the answer as JSON. Never returns null: when there is no answer, or it is not a JSON object,
     * the result is {"status":"error","errorCode":"apiError"|"jsonError","errorMessage":...}, so
     * callers take their error path. A null list sends an empty body. Runs on the caller's
     * thread, so it must not be called from the UI thread.
     */
    public static JSONObject getAPIResult(String url, List<NameValuePair> params) {
        String response = MhcWebService.sendPost(url, encodeParameters(params));
        return parseAPIResponse(url, response);
    }

    /**
     * Returns the raw body of a POST with no parameters (the info-content pages answer with
     * HTML). defaultText is returned when there is no body, or when the body is a JSON reply
     * whose status is not "success" (an error such as an expired session).
     */
    public static String getAPIResultString(String url, String defaultText) {
        String response = MhcWebService.sendPost(url, null);
        if (response == null || response.trim().isEmpty()) {
            return defaultText;
        }
        String trimmed = response.trim();
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(trimmed);
                if (json.has("status") && !STATUS_SUCCESS.equals(json.optString("status"))) {
                    Log.e(TAG, "Info content not available: " + getErrorMessage(json, ""));
                    return defaultText;
                }
            } catch (JSONException e) {
                // not JSON: the body is the content itself
            }
        }
        return response;
    }

    /**
     * Multipart POST of the parameters and the files (part name = map key) through the same host
     * and cookies as getAPIResult, with the same JSON result and failure JSON. All files go with
     * one content type, guessed from the first file name (image/jpeg when it cannot be told).
     */
    public static JSONObject uploadFilesToServer(String url, List<NameValuePair> params, HashMap<String, File> files) {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        String mimeType = null;
        for (File file : files.values()) {
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
            break;
        }
        if (mimeType == null) {
            mimeType = "image/jpeg";
        }
        String response = MhcWebService.uploadMultipartData(url, params, files, mimeType);
        return parseAPIResponse(url, response);
    }

    /**
     * Downloads url into file (overwritten) with the session cookies. True only when the server
     * answered HTTP 200 and the body was written; any failure gives false.
     */
    public static boolean downloadFile(String url, File file, String mimeType) {
        try {
            boolean result = MhcWebService.downloadFileFromServer(url, file);
            if (!result) {
                Log.e(TAG, "Download of " + mimeType + " failed: " + url);
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Download of " + mimeType + " failed: " + url, e);
            return false;
        }
    }

    /**
     * Calls the API apiName (without its trailing slash, e.g. "getQuiz") and, when that call
     * succeeds, the theme of pageId (see makeAPIAndMultipleThemeCalls). Returns the API's JSON.
     */
    public static JSONObject makePageAPIAndThemeCalls(String apiName, List<NameValuePair> params, String pageId) {
        return makeAPIAndMultipleThemeCalls(apiName, params, new String[]{pageId});
    }

    /**
     * Calls the API apiName (without its trailing slash) and returns its JSON. When it succeeds,
     * the theme of each page id is fetched with getThemeElements/ (pageId, formFactor) and put in
     * MhcUser's server-side theme cache under the page id, where ThemeManager.loadTheme finds
     * it. Pages already cached are not fetched again. A failed theme call is only logged.
     */
    public static JSONObject makeAPIAndMultipleThemeCalls(String apiName, List<NameValuePair> params, String[] pageIds) {
        JSONObject result = getAPIResult(getUrlForApi(apiName + "/"), params);
        if (STATUS_SUCCESS.equals(result.optString("status"))) {
            loadThemes(pageIds);
        }
        return result;
    }

    /**
     * Calls each API in apiMethods with the parameter list at the same index (null for none), then
     * the themes as in makeAPIAndMultipleThemeCalls. The map holds each API's JSON under its
     * method name, plus:
     * - "status": {"status":"success"}, or {"status":"error"} when any call got no usable answer or
     *   reported an invalid session, which concerns the whole batch. Other failures stay in the
     *   API's own JSON.
     * - "result": the JSON of the first such failing call (only when the batch failed).
     * - "extraData": present when any successful call sent extraData. The objects are merged and
     *   their unreportedPointChange values added up.
     * Themes are fetched only when the batch succeeded.
     */
    public static HashMap<String, JSONObject> makeMultipleAPIAndThemeCalls(List<String> apiMethods,
                                                                           List<List<NameValuePair>> apiParams,
                                                                           String[] pageIds) {
        HashMap<String, JSONObject> results = new HashMap<String, JSONObject>();
        JSONObject failure = null;
        JSONObject extraData = null;

        for (int i = 0; i < apiMethods.size(); i++) {
            String method = apiMethods.get(i);
            List<NameValuePair> params = (apiParams != null && i < apiParams.size()) ? apiParams.get(i) : null;

            JSONObject result = getAPIResult(getUrlForApi(method + "/"), params);
            results.put(method, result);

            if (STATUS_SUCCESS.equals(result.optString("status"))) {
                JSONObject extra = result.optJSONObject("extraData");
                if (extra != null) {
                    extraData = mergeExtraData(extraData, extra);
                }
            } else if (failure == null) {
                String errorCode = parseJSON(result, "errorCode", "");
                if (errorCode.equals(API_ERROR) || errorCode.equals(JSON_ERROR) || errorCode.equals(INVALID_SESSION)) {
                    failure = result;
                }
            }
        }

        JSONObject status = new JSONObject();
        try {
            status.put("status", failure == null ? STATUS_SUCCESS : STATUS_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        results.put("status", status);

        if (failure != null) {
            results.put("result", failure);
        } else {
            if (extraData != null) {
                results.put("extraData", extraData);
            }
            loadThemes(pageIds);
        }

        return results;
    }

    /**
     * Copies the keys of extra into merged (created when null). unreportedPointChange values are
     * added together; for other keys the first value wins.
     */
    private static JSONObject mergeExtraData(JSONObject merged, JSONObject extra) {
        if (merged == null) {
            merged = new JSONObject();
        }
        try {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("unreportedPointChange")) {
                    int points = parseJSONGetInt(merged, key, 0) + parseJSONGetInt(extra, key, 0);
                    merged.put(key, points);
                } else if (!merged.has(key)) {
                    merged.put(key, extra.get(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return merged;
    }

    /**
     * Fetches the theme of every page id not yet cached. Each id is also recorded among the pages
     * of the menu the user is in (MhcUser.menuPages), so that MhcFragment keeps its theme while
     * the user stays in that menu. Null or empty ids are skipped.
     */
    private static void loadThemes(String[] pageIds) {
        if (pageIds == null) {
            return;
        }
        MhcUser user = MhcUser.getInstance();
        Map<String, JSONObject> themes = user.getServerSideThemes();

        for (String pageId : pageIds) {
            if (pageId == null || pageId.isEmpty()) {
                continue;
            }

            rememberMenuPage(user, pageId);

            if (themes.containsKey(pageId)) {
                continue;
            }

            List<NameValuePair> vars = new ArrayList<NameValuePair>();
            vars.add(new NameValuePair("pageId", pageId));
            vars.add(new NameValuePair("formFactor", user.getFormFactor()));
            JSONObject json = getAPIResult(getUrlForApi(Constants.THEME_API + "/"), vars);

            try {
                if (STATUS_SUCCESS.equals(json.optString("status"))) {
                    JSONObject themeElements = json.getJSONObject("data").getJSONObject("themeElements");
                    synchronized (themes) {
                        themes.put(pageId, themeElements);
                    }
                } else {
                    Log.e(TAG, "Theme of page " + pageId + " not loaded: " + getErrorMessage(json, ""));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Theme of page " + pageId + " not loaded: " + e.toString());
            }
        }
    }

    private static void rememberMenuPage(MhcUser user, String pageId) {
        MhcUser.Menu menu = user.getLastSelected();
        if (menu == null || user.menuPages == null) {
            return;
        }
        HashSet<String> pages = user.menuPages.get(menu);
        if (pages == null) {
            pages = new HashSet<String>();
            user.menuPages.put(menu, pages);
        }
        pages.add(pageId);
    }

    /**
     * "name=value&name=value", both URL-encoded in UTF-8. A null value is sent as empty; a null or
     * empty list gives null, which MhcWebService sends as an empty body.
     */
    private static String encodeParameters(List<NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder data = new StringBuilder();
        try {
            for (NameValuePair p : params) {
                if (data.length() > 0) {
                    data.append('&');
                }
                String value = p.getValue();
                data.append(URLEncoder.encode(p.getName(), "UTF-8"));
                data.append('=');
                data.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        return data.toString();
    }

    private static JSONObject parseAPIResponse(String url, String response) {
        if (response == null || response.trim().isEmpty()) {
            Log.e(TAG, "No answer from " + url);
            return buildErrorResult(API_ERROR, R.string.err_connecting_server, "Error connecting to server");
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            Log.e(TAG, "Answer from " + url + " is not JSON: " + e.toString());
            return buildErrorResult(JSON_ERROR, R.string.server_err, "Server error");
        }
    }

    /**
     * The message comes from the app's strings when MhcUser holds a context, otherwise the
     * English fallback is used.
     */
    private static JSONObject buildErrorResult(String errorCode, int messageId, String fallbackMessage) {
        String message = fallbackMessage;
        Context context = MhcUser.getInstance().getContext();
        if (context != null) {
            try {
                message = context.getResources().getString(messageId);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        JSONObject error = new JSONObject();
        try {
            error.put("status", STATUS_ERROR);
            error.put("errorCode", errorCode);
            error.put("errorMessage", message);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return error;
    }

    /**
     * The value of key as text, or defaultValue when json is null, the key is missing or its value
     * is JSON null. Numbers and booleans come back in their text form.
     */
    public static String parseJSON(JSONObject json, String key, String defaultValue) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * The value of key as a boolean (true/false or the strings "true"/"false"), or defaultValue
     * when it is missing, null or anything else.
     */
    public static boolean parseJSONBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * The value of key as an int (numbers are truncated, numeric strings are read), or
     * defaultValue when it is missing, null or not a number.
     */
    public static int parseJSONGetInt(JSONObject json, String key, int defaultValue) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * The reply's "errorMessage", or defaultMessage when the reply is null or has no non-empty
     * message.
     */
    public static String getErrorMessage(JSONObject json, String defaultMessage) {
        String message = parseJSON(json, "errorMessage", "");
        if (message.trim().isEmpty()) {
            return defaultMessage;
        }
        return message;
    }

    /**
     * Hands the reply's extraData to MhcUser: its unreportedPointChange is added to the points not
     * yet shown, which the next displayEarnedPoints shows as "+N" and resets.
     */
    public static void setUnReportedPoints(JSONObject extraData) {
        if (extraData == null || !extraData.has("unreportedPointChange")) {
            return;
        }
        int change = parseJSONGetInt(extraData, "unreportedPointChange", 0);
        if (change != 0) {
            MhcUser user = MhcUser.getInstance();
            user.setUnreportedPointChange(user.getUnreportedPointChange() + change);
        }
    }

    /**
     * The first object in list whose idField equals id, or null. The field is read through its
     * getter ("id" through getId(), "questionID" through getQuestionID(), name matched without
     * regard to case); the value is compared as text.
     */
    public static Object getObjectMatchingID(List<?> list, String idField, String id) {
        if (list == null || idField == null || id == null) {
            return null;
        }
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            Object value = readProperty(item, idField);
            if (value != null && id.equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static Object readProperty(Object item, String name) {
        String getter = "get" + name;
        for (Method m : item.getClass().getMethods()) {
            if (m.getParameterTypes().length == 0 && m.getName().equalsIgnoreCase(getter)) {
                try {
                    return m.invoke(item);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Re-formats a date, e.g. ("2024-03-05", "yyyy-MM-dd", "MM/dd/yyyy") gives "03/05/2024".
     * Text after the date (a time part not in fromFormat) is ignored. A null value gives "", and a
     * value that does not parse comes back unchanged.
     */
    public static String formatDateString(String value, String fromFormat, String toFormat) {
        if (value == null) {
            return "";
        }
        Date date = parseDate(value, fromFormat);
        if (date == null) {
            return value;
        }
        return new SimpleDateFormat(toFormat, Locale.US).format(date);
    }

    /**
     * A "yyyy-MM-dd" date (e.g. a race start or raffle deadline) as a Calendar at the start of
     * that day, local time. Null when the text does not parse.
     */
    public static Calendar formatStringToDate(String value) {
        Date date = parseDate(value, "yyyy-MM-dd");
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Today's date in the given format, e.g. "MM/dd/yyyy".
     */
    public static String getTodayDate(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * Today's date as "yyyy-MM-dd" in US Pacific time, the zone of the store's order window.
     */
    public static String getTodayDateInPacificTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(PACIFIC_TIME_ZONE));
        return sdf.format(new Date());
    }

    /**
     * True only when both dates parse in format and date1 is strictly before date2. Equal dates,
     * and a date that does not parse (including ""), give false.
     */
    public static boolean isDate1BeforeDate2(String date1, String date2, String format) {
        Date d1 = parseDate(date1, format);
        Date d2 = parseDate(date2, format);
        if (d1 == null || d2 == null) {
            return false;
        }
        return d1.before(d2);
    }

    /**
     * True when the date parses in format and is after today (compared at the precision of the
     * format, so today itself is not in the future). Text that does not parse gives false.
     */
    public static boolean isDateInFuture(String date, String format) {
        Date d = parseDate(date, format);
        Date today = parseDate(getTodayDate(format), format);
        if (d == null || today == null) {
            return false;
        }
        return d.after(today);
    }

    /**
     * True when the text is a real calendar date written exactly as MM/dd/yyyy ("02/30/1990" and
     * "2/3/1990" are false).
     */
    public static boolean validateDate(String date) {
        if (date == null || !date.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        sdf.setLenient(false);
        try {
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static Date parseDate(String value, String format) {
        if (value == null || format == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            return sdf.parse(value.trim(), new ParsePosition(0));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * A dollar amount with thousands separators and no cents when it is whole: "1500" gives
     * "$1,500", "125.5" gives "$125.50", "-20" gives "-$20". "$" and "," in the input are ignored.
     * Text that is not a number comes back unchanged ("" for null).
     */
    public static String formatAmountAsString(String amount) {
        Double value = parseAmount(amount);
        if (value == null) {
            return amount == null ? "" : amount;
        }
        return formatWithPrefix(value, "$", false);
    }

    /**
     * Like formatAmountAsString but always with two decimals: "250" gives "$250.00".
     */
    public static String formatAmountAsStringWithCents(String amount) {
        Double value = parseAmount(amount);
        if (value == null) {
            return amount == null ? "" : amount;
        }
        return formatWithPrefix(value, "$", true);
    }

    /**
     * An amount in the store's currency: the currency prefix, then the amount with thousands
     * separators and cents only when it is not whole, e.g. (1250, "$") gives "$1,250" and
     * (12.5, "") gives "12.50".
     */
    public static String formatMHCurrency(double amount, String currencyPrefix) {
        return formatWithPrefix(amount, currencyPrefix == null ? "" : currencyPrefix, false);
    }

    /**
     * A whole number with thousands separators: 12345 gives "12,345".
     */
    public static String formatNumberAsString(long number) {
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /**
     * A number given as text, with thousands separators and at most two decimals, trailing zeros
     * dropped: "2.0" gives "2", "1500.25" gives "1,500.25". Text that is not a number comes back
     * unchanged ("" for null).
     */
    public static String formatNumberString(String number) {
        Double value = parseAmount(number);
        if (value == null) {
            return number == null ? "" : number;
        }
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * The number formatted for the country (ISO code, e.g. "US": "5551234567" gives
     * "(555) 123-4567"). A number that cannot be formatted comes back unchanged ("" for null).
     */
    public static String formatTelephoneNumber(String phone, String countryCode) {
        if (phone == null || phone.trim().isEmpty()) {
            return "";
        }
        String formatted = null;
        try {
            formatted = PhoneNumberUtils.formatNumber(phone, countryCode);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return (formatted == null || formatted.isEmpty()) ? phone : formatted;
    }

    /**
     * First letter upper case, the rest lower case: "SHIPPED" and "shipped" give "Shipped". Null
     * gives "".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1).toLowerCase(Locale.US);
    }

    private static Double parseAmount(String amount) {
        if (amount == null) {
            return null;
        }
        String cleaned = amount.replace("$", "").replace(",", "").trim();
        if (cleaned.isEmpty()) {
            return null;
        }
        try {
            double value = Double.parseDouble(cleaned);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return null;
            }
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * prefix + |value| with separators, the minus sign in front of the prefix. Cents are shown
     * always (alwaysCents) or only when the value rounded to cents is not whole.
     */
    private static String formatWithPrefix(double value, String prefix, boolean alwaysCents) {
        double rounded = Math.round(Math.abs(value) * 100.0) / 100.0;
        boolean whole = rounded == Math.floor(rounded);
        String pattern = (alwaysCents || !whole) ? "#,##0.00" : "#,##0";
        String text = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(rounded);
        return (value < 0 && rounded != 0 ? "-" : "") + prefix + text;
    }

    /**
     * Saves the image downloaded from url in the app's internal storage, where
     * loadImageFromStorage finds it again. Returns the file path, or null when it could not be
     * written.
     */
    public static String saveToInternalStorage(Context context, String url, Bitmap bitmap) {
        if (context == null || url == null || url.isEmpty() || bitmap == null) {
            return null;
        }
        File file = getImageFile(context, url);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Image not saved: " + url, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * The image saved for url by saveToInternalStorage, or null when there is none.
     */
    public static Bitmap loadImageFromStorage(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return null;
        }
        File file = getImageFile(context, url);
        if (!file.exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Image not loaded: " + url, e);
            return null;
        }
    }

    /**
     * One file per URL, named after the URL's MD5 digest, so different URLs ending in the same
     * file name do not collide.
     */
    private static File getImageFile(Context context, String url) {
        File dir = new File(context.getFilesDir(), IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir, "img_" + name + ".png");
    }

    /**
     * An empty, uniquely named JPEG file for a camera picture, in the app's external pictures
     * folder (internal files when there is no external storage). Both are FileProvider paths.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * A readable file path for a picked image. file: URIs give their path; content: URIs give the
     * media store's file path when it is readable, otherwise the content is copied into the app's
     * cache folder and that copy's path is returned. Null when nothing can be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (extension == null) {
                extension = "jpg";
            }
            File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + "." + extension);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[4 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Picked image not readable: " + uri, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Decodes an inline image, "data:image/png;base64,...." (or a URL-encoded data URI without
     * ";base64"). Null when it is not a data URI or does not decode.
     */
    public static Bitmap getImageFromDataURI(String dataURI) {
        if (dataURI == null || !dataURI.startsWith("data:")) {
            return null;
        }
        int comma = dataURI.indexOf(',');
        if (comma < 0) {
            return null;
        }
        String header = dataURI.substring(5, comma);
        String payload = dataURI.substring(comma + 1);
        try {
            byte[] bytes;
            if (header.endsWith(";base64")) {
                bytes = Base64.decode(payload, Base64.DEFAULT);
            } else {
                bytes = URLDecoder.decode(payload, "UTF-8").getBytes("ISO-8859-1");
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, "Data URI not decoded: " + e.toString());
            return null;
        }
    }

    /**
     * Opens the navigation shell after login: MenuItemListActivity on a tablet,
     * PhoneNavigationActivity on a phone, as the only screen of a fresh task (the login screen is
     * closed). The shell gets "from_login" (it shows the landing page), "nav_link" = inAppLink or,
     * when that is empty, the nav_link the calling screen was started with (a deep link that
     * arrived before login), plus the caller's "pageParameters" and "from_notification" extras.
     */
    public static void startApp(Context context, String inAppLink) {
        if (context == null) {
            return;
        }
        Class<?> shell = UIHelper.isTablet(context) ? MenuItemListActivity.class : PhoneNavigationActivity.class;
        Intent intent = new Intent(context, shell);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_login", true);

        Bundle callerExtras = null;
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            callerExtras = ((Activity) context).getIntent().getExtras();
        }

        String link = inAppLink;
        if ((link == null || link.isEmpty()) && callerExtras != null) {
            link = callerExtras.getString("nav_link");
        }
        if (link != null && !link.isEmpty()) {
            intent.putExtra("nav_link", link);
        }

        if (callerExtras != null) {
            if (callerExtras.containsKey("pageParameters")) {
                intent.putExtra("pageParameters", callerExtras.getString("pageParameters"));
            }
            if (callerExtras.containsKey("from_notification")) {
                intent.putExtra("from_notification", String.valueOf(callerExtras.get("from_notification")));
            }
        }

        context.startActivity(intent);
        offerBiometricLogin(context);

        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * After a sign-in, asks once, over the shell, whether to use biometric login
     * (RecommendBiometricAuthActivity stores the answer as "use_bioauth"): when the portal allows
     * it, an access token is stored for it, the question was not answered yet and the device can
     * authenticate (BiometricManager, or the fingerprint sensor before API 29).
     */
    private static void offerBiometricLogin(Context context) {
        if (!"true".equals(UIHelper.getStoredValue(context, "allow_bio_auth", "false"))
                || UIHelper.getDecryptedValue(context, "access_token", "").isEmpty()
                || !UIHelper.getStoredValue(context, "use_bioauth", "").isEmpty()) {
            return;
        }
        boolean canAuthenticate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            canAuthenticate = manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            canAuthenticate = new FingerprintAuthentication().deviceSupportsFingerprintAuth(context);
        }
        if (canAuthenticate) {
            Intent intent = new Intent(context, RecommendBiometricAuthActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * The licence agreement (MhcUser's EULA URL) in a dialog that cannot be cancelled. Accept
     * sends acknowledgeEULA/ through AcknowledgeEULATask, whose delegate hears the outcome.
     * Decline closes the dialog without acknowledging and without calling the delegate, so the
     * app is not started.
     */
    public static void showEULADialog(final Activity activity, final AcknowledgeEULATask.AcknowledgeEULAResponse delegate) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.acknowledge_eula_layout);

        WebView webView = dialog.findViewById(R.id.eulaWebView);
        webView.loadUrl(MhcUser.getInstance().getEulaURL());

        View agreeLink = dialog.findViewById(R.id.eula_agreeLink);
        if (agreeLink != null) {
            agreeLink.setVisibility(View.GONE);
        }

        View acceptButton = dialog.findViewById(R.id.eula_agreeButton);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                new AcknowledgeEULATask(activity, delegate).execute((Void) null);
            }
        });

        View declineButton = dialog.findViewById(R.id.eula_disagreeButton);
        declineButton.setVisibility(View.VISIBLE);
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ThemeManager.styleDialog(dialog, "End User License Agreement");

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * True for a web link (http or https), which is kept whole and resolved to an in-app link
     * later, as opposed to an app link such as "com.obberex://Points/".
     */
    public static boolean linkNeedsToBeResolved(String link) {
        if (link == null) {
            return false;
        }
        String lower = link.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Adds one to the counter stored under key (a missing or non-numeric value counts as 0).
     */
    public static void incrementStoredValue(Context context, String key) {
        int count = 0;
        try {
            count = Integer.parseInt(UIHelper.getStoredValue(context, key, "0").trim());
        } catch (Exception e) {
            count = 0;
        }
        UIHelper.storeValue(context, key, "" + (count + 1));
    }
}
