/*
 * Asks the server in the background for the authorization URIs that link an external app, then
 * opens one of them. doInBackground builds the callback URI, using a default when none is given,
 * and adds the optional success and failure in-app links as query parameters. It sends this with
 * the app id and stores both returned URIs. onPostExecute reports errors and earned points through
 * the APIResponseHandler and launches the mobile URI, falling back to the web URI. The handler is
 * used on both paths, so it must be set through a constructor or setApiResponseHandler before
 * execution.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obberex.mhc.helpers.APIResponseHandler;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Requests the authorization URIs for linking an external app and opens them.
 */
class LinkAccountTask extends MHCAsyncTask {

    private static final String TAG = "LinkAccountTask";

    /**
     * authURL and mobileAuthURL are set by doInBackground from authorizationURI and
     * mobileAuthorizationURI in the response data.
     */
    String authURL;
    String mobileAuthURL;
    String appID;
    String callbackURI;

    APIResponseHandler apiResponseHandler = null;
    boolean relink = false;
    String successInAppLink;
    String failureInAppLink;

    public LinkAccountTask(Context aContext, APIResponseHandler handler, String appId, String callbackURI) {
        super(aContext);
        relink = relink;
        apiResponseHandler = handler;
        appID = appId;
        this.callbackURI = callbackURI;
    }

    /**
     * This constructor leaves callbackURI null, so doInBackground uses the default callback and
     * appends the in-app links to it.
     */
    public LinkAccountTask(Context aContext, APIResponseHandler handler, String appId, String successInAppLink, String failureInAppLink) {
        super(aContext);
        relink = relink;
        apiResponseHandler = handler;
        appID = appId;
        this.successInAppLink = successInAppLink;
        this.failureInAppLink = failureInAppLink;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url;

        try {
            url = Utils.getUrlForApi("linkExternalApp/");
            List<NameValuePair> arguments = new ArrayList<NameValuePair>();
            arguments.add(new NameValuePair("appID", appID));
            // A null or empty callback falls back to the app's own ActivityDevicesApps URI.
            if (callbackURI == null || callbackURI.isEmpty()) {
                callbackURI = "com.obberex://ActivityDevicesApps/";
            }

            Uri uri = Uri.parse(callbackURI);
            Uri.Builder builder = uri.buildUpon();
            if (successInAppLink != null && !successInAppLink.isEmpty()) {
                builder.appendQueryParameter("successInAppLink", successInAppLink);
            }
            if (failureInAppLink != null && !failureInAppLink.isEmpty()) {
                builder.appendQueryParameter("failureInAppLink", failureInAppLink);
            }

            callbackURI = builder.build().toString();
            arguments.add(new NameValuePair("callbackURI", callbackURI));

            JSONObject json = Utils.getAPIResult(url, arguments);
            if (!json.getString("status").equals("success")) {
                apiResponseHandler.setError(json);
                return false;
            }

            if (json.has("extraData"))
                apiResponseHandler.setUnReportedPoints(json.getJSONObject("extraData"));

            // Both URIs are required; a missing key throws and the task reports failure.
            JSONObject data = json.getJSONObject("data");
            authURL = data.getString("authorizationURI");
            mobileAuthURL = data.getString("mobileAuthorizationURI");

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
            apiResponseHandler.showError();
            return;
        }
        apiResponseHandler.displayEarnedPoints();

        // Stays empty when the mobile URI opens, so only the fallback path launches a second
        // intent.
        String launchUrl = "";

        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // mobile URI, which the catch turns into the web fallback.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileAuthURL));
            mContext.startActivity(myIntent);
        } catch (Exception e) {
            // No app handles the mobile URI, fall back to the web authorization URL
            Log.e(TAG, "Activity App is not installed");
            launchUrl = authURL;
        }

        if (launchUrl.isEmpty())
            return;

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
        mContext.startActivity(myIntent);
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }
}
