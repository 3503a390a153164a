/*
 * Page layout element with one search field whose results appear in an embedded
 * CollectionLayoutElement. loadData reads the field's key, label, hint and placeholder and creates
 * the collection. getPageElementView inflates the layout, wires the keyboard's search action to
 * performSearch and keeps the results area hidden. performSearch starts a FetchSearchResultsTask,
 * which posts the query to the getSearchResults API. The task then either reports errors through
 * the apiResponseHandler or loads a list result into the collection, switching between the hint
 * and a "no records" alert.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.helpers.APIResponseHandler;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLayoutElement extends PageLayoutElement {
    private static final String TAG = "SearchLayoutElement";
    /**
     * Created in loadData, so setApiResponseHandler and setPageParameters, which forward to it,
     * must be called after loadData.
     */
    CollectionLayoutElement collectionLayoutElement;
    View errorLayout;
    String fieldKey;
    String hintText;
    String label;
    LinearLayout resultsContainer = null;

    /**
     * One task per search: doInBackground sends the request and keeps the response's errors and
     * results, and onPostExecute updates the views from them.
     */
    private class FetchSearchResultsTask extends MHCAsyncTask {
        JSONArray errors;
        JSONArray results;

        String queryStr;

        public FetchSearchResultsTask(Context context, String queryStr) {
            super(context);
            this.queryStr = queryStr;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = Utils.getUrlForApi("getSearchResults/");
                List<NameValuePair> postData = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                // Appending to an empty builder turns layoutElementID into its string form.
                sb.append("");
                sb.append(SearchLayoutElement.this.layoutElementID);
                postData.add(new NameValuePair("layoutElementID", sb.toString()));
                JSONObject parameters = new JSONObject();
                // The query is sent as a JSON object keyed by the field key, so key "term" and
                // query "abc" give {"term":"abc"}.
                parameters.put(SearchLayoutElement.this.fieldKey, this.queryStr);
                postData.add(new NameValuePair("parameters", parameters.toString()));
                if (SearchLayoutElement.this.pageParameters != null && !SearchLayoutElement.this.pageParameters.isEmpty()) {
                    postData.add(new NameValuePair("pageParameters", SearchLayoutElement.this.pageParameters));
                }
                JSONObject responseObject = Utils.getAPIResult(url, postData);
                // A response without "status" throws a JSONException, which is caught below and
                // reported through setAPIException rather than setError.
                if (!responseObject.getString("status").equals("success")) {
                    if (SearchLayoutElement.this.apiResponseHandler != null) {
                        SearchLayoutElement.this.apiResponseHandler.setError(responseObject);
                    }
                    return Boolean.valueOf(false);
                }
                if (responseObject.has("extraData") && SearchLayoutElement.this.apiResponseHandler != null) {
                    SearchLayoutElement.this.apiResponseHandler.setUnReportedPoints(responseObject.getJSONObject("extraData"));
                }
                if (responseObject.has("data")) {
                    JSONObject resultsObject = responseObject.getJSONObject("data");
                    // Both keys are optional; a missing key leaves its field null, which
                    // onPostExecute treats as nothing to render.
                    if (resultsObject.has("errorMessages")) {
                        this.errors = resultsObject.getJSONArray("errorMessages");
                    }
                    if (resultsObject.has("layoutElements")) {
                        this.results = resultsObject.getJSONArray("layoutElements");
                    }
                }
                return Boolean.valueOf(true);
            } catch (Exception e) {
                Log.e(SearchLayoutElement.TAG, "Exception", e);
                if (SearchLayoutElement.this.apiResponseHandler != null) {
                    SearchLayoutElement.this.apiResponseHandler.setAPIException();
                }
                return Boolean.valueOf(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A failure ends in showError. On success with no handler nothing is updated, because
            // results are rendered only inside the handler branch.
            if (!success.booleanValue()) {
                if (SearchLayoutElement.this.apiResponseHandler != null) {
                    SearchLayoutElement.this.apiResponseHandler.showError();
                }
            } else if (SearchLayoutElement.this.apiResponseHandler != null) {
                SearchLayoutElement.this.apiResponseHandler.displayEarnedPoints();
                // Any errorMessages in the data suppress rendering, even when results came back.
                if (this.errors == null && this.results != null) {
                    try {
                        for (int i = 0; i < this.results.length(); i++) {
                            JSONObject element = this.results.getJSONObject(i);
                            LayoutElementType layoutElementType = null;
                            if (element.has("layoutElementType")) {
                                layoutElementType = LayoutElementType.fromString(element.getString("layoutElementType"));
                            }
                            // Entries of other types are ignored. When several list entries
                            // arrive, each reloads the same collection, so the last one decides
                            // what is shown.
                            if (layoutElementType != null && layoutElementType.equals(LayoutElementType.ListLayoutElement)) {
                                JSONArray layoutElements = null;
                                if (element.has("layoutElements")) {
                                    layoutElements = element.getJSONArray("layoutElements");
                                }
                                // A list with no layoutElements hides the results and shows the
                                // no-records alert. A non-empty list is loaded, themed and shown
                                // with the hint restored.
                                if (layoutElements == null || layoutElements.length() <= 0) {
                                    SearchLayoutElement.this.resultsContainer.setVisibility(View.GONE);
                                    SearchLayoutElement.this._setAlert();
                                } else {
                                    SearchLayoutElement.this.collectionLayoutElement.loadData(element);
                                    SearchLayoutElement.this.collectionLayoutElement.applyTheme();
                                    SearchLayoutElement.this.resultsContainer.setVisibility(View.VISIBLE);
                                    SearchLayoutElement.this._setHint();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the remaining entries from being processed and
                        // is only logged.
                        Log.e(SearchLayoutElement.TAG, "Exception", e);
                    }
                }
            }
        }
    }

    String queryString;
    String placeholder;
    TextView searchError;
    TextView searchHint;

    public SearchLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject layoutElementData) throws JSONException {
        super.loadData(layoutElementData);
        if (layoutElementData.has("searchFields")) {
            // Only the first "searchFields" entry is used; an empty array makes getJSONObject(0)
            // throw, and the JSONException reaches the caller.
            JSONObject fieldData = layoutElementData.getJSONArray("searchFields").getJSONObject(0);
            if (fieldData.has("fieldKey")) {
                this.fieldKey = fieldData.getString("fieldKey");
            }
            if (fieldData.has("helpText")) {
                this.hintText = fieldData.getString("helpText");
            }
            if (fieldData.has("label")) {
                this.label = fieldData.getString("label");
            }
            if (fieldData.has("placeholder")) {
                this.placeholder = fieldData.getString("placeholder");
            }
        }
        // Each loadData call creates a new collection and registers this element with it.
        this.collectionLayoutElement = new CollectionLayoutElement(this.context);
        this.collectionLayoutElement.setSearchLayoutElement(this);
        return true;
    }

    @Override
    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        super.setApiResponseHandler(apiResponseHandler);
        this.collectionLayoutElement.setApiResponseHandler(apiResponseHandler);
    }

    @Override
    public void setPageParameters(String pageParameters) {
        super.setPageParameters(pageParameters);
        this.collectionLayoutElement.setPageParameters(pageParameters);
    }

    @Override
    public void applyTheme() {
        ThemeManager.styleSearch(this.pageLayoutElementView);
    }

    @Override
    public View getPageElementView(FragmentActivity parentActivity, int page) {
        this.pageLayoutElementView = LayoutInflater.from(parentActivity).inflate(R.layout.ple_search_layout, null);
        this.pageLayoutElementView.setTag("");
        loadPageElementView(parentActivity, page, this.pageLayoutElementView);
        this.resultsContainer = (LinearLayout) this.pageLayoutElementView.findViewById(R.id.searchResults);
        // The collection's view is added once here; later searches call its loadData and
        // applyTheme rather than adding another view.
        this.resultsContainer.addView(this.collectionLayoutElement.getPageElementView(parentActivity, page));
        // Results stay hidden until a search returns a non-empty list.
        this.resultsContainer.setVisibility(View.GONE);
        // Height is reported only if a layout handler is already set; only in that case is the tag
        // changed from "" to the element ID.
        if (this.layoutHandler != null) {
            final View v = this.pageLayoutElementView;
            this.pageLayoutElementView.setTag(this.layoutElementID);
            // Reports the measured height once, after the first layout pass.
            this.pageLayoutElementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int elementHeight = v.getMeasuredHeight();
                    if (elementHeight > 0) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (SearchLayoutElement.this.layoutHandler != null) {
                            SearchLayoutElement.this.layoutHandler.setElementHeight(v.getTag().toString(), elementHeight);
                        }
                    }
                }
            });
        }
        return this.pageLayoutElementView;
    }

    /**
     * pageLayoutElementView must already be set, because the error views are looked up in it
     * rather than in v; getPageElementView sets it before calling. Returns pageLayoutElementView.
     */
    public View loadPageElementView(FragmentActivity activity, int page, final View v) {
        if (!(this.label == null || this.label.isEmpty())) {
            ((TextView) v.findViewById(R.id.searchLabel)).setText(this.label);
        }
        this.searchHint = (TextView) v.findViewById(R.id.searchHint);
        if (!(this.hintText == null || this.hintText.isEmpty())) {
            this.searchHint.setText(this.hintText);
        }
        this.searchError = (TextView) this.pageLayoutElementView.findViewById(R.id.ui_err_mesg);
        this.errorLayout = this.pageLayoutElementView.findViewById(R.id.ui_alert_layout);
        this.errorLayout.setVisibility(View.GONE);
        // The input sits inside the searchInputView container, so it is found in two steps.
        EditText searchField = (EditText) v.findViewById(R.id.searchInputView).findViewById(R.id.search_input);
        if (!(this.placeholder == null || this.placeholder.isEmpty())) {
            searchField.setHint(this.placeholder);
        }
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions lets the default editor handling run; for
                // search, the keyboard is hidden first.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Stored so getQueryString returns the last submitted query.
                SearchLayoutElement.this.queryString = v.getText().toString();
                SearchLayoutElement.this.performSearch(SearchLayoutElement.this.queryString);
                return true;
            }
        });
        return this.pageLayoutElementView;
    }

    /**
     * Restores the hint under the field and hides the alert after a non-empty result.
     */
    private void _setHint() {
        if (this.hintText == null || this.hintText.isEmpty()) {
            this.searchHint.setText("");
        } else {
            this.searchHint.setText(this.hintText);
        }
        this.searchHint.setVisibility(View.VISIBLE);
        this.errorLayout.setVisibility(View.GONE);
    }

    /**
     * Swaps the hint for the no_records message after an empty result.
     */
    private void _setAlert() {
        this.searchHint.setVisibility(View.GONE);
        this.searchError.setText(this.context.getResources().getString(R.string.no_records));
        this.errorLayout.setVisibility(View.VISIBLE);
    }

    public void performSearch(String queryString) {
        // Each call starts a separate task; doInBackground does not read the single null argument.
        new FetchSearchResultsTask(this.context, queryString).execute(new Void[]{null});
    }

    public String getFieldKey() {
        return this.fieldKey;
    }

    public String getQueryString() {
        return this.queryString;
    }
}
