/*
 * Shows one resource's server-provided HTML in a web view. onCreateView sets the title from the
 * selected menu item, reads the resource ID and optional page parameters from the fragment
 * arguments, and checks the matching navigation entry. onActivityCreated then starts a task that
 * fetches the resource and its theme together. The task keeps the HTML and name in fields, and its
 * post-execute step applies the theme, updates the title and loads the HTML into the root view.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClientResourcesMenuFragment extends MhcFragment{
    private View rootView;
    private static final String TAG = "ClientResMenuFragment";

    /**
     * resourceID stays "0" when the arguments lack user_item_id, and pageParameters stays empty
     * and then is not sent.
     */
    String resourceID = "0";
    String resourceName = "";
    String contentHTML;
    String pageParameters = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UserMenuItem resource = MhcUser.getInstance().getUserMenuItem(MhcUser.getInstance().getSelectedMenuPosition());
        if(resource != null) {
            setTitle(resource.getName());
            resourceName = resource.getName();
        }
        rootView = inflater.inflate(R.layout.webview_layout, container, false);

        // containsKey is called directly on getArguments(), so the fragment must be created with
        // arguments.
        if (getArguments().containsKey("user_item_id")) {
            resourceID = getArguments().getString("user_item_id");
        }
        if (getArguments().containsKey("pageParameters")) {
            pageParameters = getArguments().getString("pageParameters");
        }

        MhcUser user = MhcUser.getInstance();
        // The nav link is matched by path, e.g. ID "12" gives "resources/resource-12". A result of
        // -1 means no entry, and the menu is then left unchanged.
        int menuPosition = user.getNavLinkPositionInMenu("resources/resource-" + resourceID);
        if(menuPosition > -1 && user.getMenuListView() != null) {
            user.getMenuListView().setItemChecked(menuPosition, true);
            user.getMenuListView().setSelection(menuPosition);
            user.setSelectedMenuPosition(menuPosition);
        }

        // The instance is retained across configuration changes, so the fetched HTML and name
        // fields survive.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        task = new FetchResourceContentTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_infoContent);
        // The info action is hidden on this screen; the menu is expected to contain it, since the
        // found item is used without a check.
        item.setVisible(false);
    }

    private class FetchResourceContentTask extends MHCAsyncTask {

        public FetchResourceContentTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                pageIds = new String[1];
                pageIds[0] = Constants.RESOURCE;

                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                params2.add(new NameValuePair("resourceID", resourceID));
                // Page parameters are sent only when non-empty, so the server sees just the
                // resource ID otherwise.
                if(pageParameters != null && !pageParameters.isEmpty())
                    params2.add(new NameValuePair("pageParameters", pageParameters));

                JSONObject response = Utils.makePageAPIAndThemeCalls("getResource", params2, Constants.RESOURCE);
                if (!response.getString("status").equals("success")) {
                    setError(response);
                    return false;
                } else {

                    if(response.has("extraData")) {
                        setUnReportedPoints(response.getJSONObject("extraData"));
                    }

                    JSONObject data = response.getJSONObject("data");
                    // contentHTML is required, and a missing key fails the load. The name is
                    // optional; without it the menu item's name is kept.
                    contentHTML = data.getString("contentHTML");
                    if(data.has("name"))
                        resourceName = data.getString("name");
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }

            if(getActivity() != null && !getActivity().isFinishing()) {
                loadTheme(Constants.RESOURCE);

                // The title is reset only when the server's name differs from the one already
                // shown.
                if(!resourceName.equals(getTitle()))
                    setTitle(resourceName);

                displayEarnedPoints();

                if (contentHTML != null && !contentHTML.isEmpty()) {
                    // The root view is cast to WebView, so webview_layout's root must be a
                    // WebView; empty or absent HTML leaves it blank.
                    UIHelper.loadWebView(getActivity(), (WebView) rootView, contentHTML);
                }
            }
        }
    }
}
