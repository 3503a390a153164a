/*
 * Page element that shows a list of child elements built from JSON and pages through further
 * results from the server. It has two modes. Without a search element, child views and optional
 * dividers go straight into a LinearLayout, with the load-more button as a separate last view.
 * With a search element, a RecyclerView adapter shares the elements list, and the load-more button
 * is kept as its last entry. Data flows loadData, then getPageElementView. Each button tap runs
 * FetchMoreResultsTask, which requests rows at offset displayedCount and passes them to
 * loadAdditionalData. setSearchLayoutElement must be called before loadData to choose the mode.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.adapters.SearchResultsAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionLayoutElement extends PageLayoutElement {

	private static final String TAG = "ListLayoutElement";

	int pagination = 0;
	/**
	 * countRows is the server's total and displayedCount is the number of rows built so far. The
	 * load-more button appears only while the second is below the first.
	 */
	int countRows = 0;
	int displayedCount = 0;
	/**
	 * A value of 0 means no divider views are added between rows.
	 */
	int dividerColor = 0;
	/**
	 * Set on tap and cleared in onPostExecute, so taps made while a request is running are
	 * ignored.
	 */
	boolean fetching = false;

	View loadMoreButtonView;
	FullWidthButtonLayoutElement loadMoreButton;

	SearchLayoutElement searchLayoutElement;
	SearchResultsAdapter adapter;
	RecyclerView recyclerView;
	LinearLayout container;

	public CollectionLayoutElement(FragmentActivity context) {
		super(context);
		HashMap<String, Integer> lle = MhcUser.getInstance().theme.getElement(Theme.COLLECTION_BLOCK);
		if (lle != null) {
			if (lle.containsKey(Theme.DIVIDER_COLOR)) dividerColor = lle.get(Theme.DIVIDER_COLOR);
		}
	}

	@Override
	public boolean loadData(JSONObject layoutElements) throws JSONException {
		super.loadData(layoutElements);
		
		if (layoutElements.has("pagination")) {
			pagination = layoutElements.getInt("pagination");
		}		
		
		// A missing or null totalCount keeps the earlier count (0 at first), so no load-more
		// button is made.
		if (layoutElements.has("totalCount") && !layoutElements.isNull("totalCount")){
			countRows = layoutElements.getInt("totalCount");
		}

		if (layoutElements.has("layoutElements")) {
			JSONArray plesJSON = layoutElements.getJSONArray("layoutElements");


			// Reloading replaces all children and restarts the count.
			elements.clear();
			displayedCount = 0;
			ArrayList<PageLayoutElement> ples = getPageLayoutElements(plesJSON);
			// If any child fails to create or load, the whole load reports false. For example, 5
			// JSON entries giving 4 elements returns false.
			if (ples.size() != plesJSON.length()) return false;

			elements.addAll(ples);
			displayedCount = displayedCount + elements.size();

			// Example: with a totalCount of 50 and 20 rows built, the button is created.
			if (displayedCount < countRows) {
				loadMoreButton = new FullWidthButtonLayoutElement(context);
				loadMoreButton.setButtonTitle(context.getResources().getString(R.string.more_results));

				loadMoreButton.setClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (fetching) return;
						fetching = true;
						FetchMoreResultsTask task = new FetchMoreResultsTask(context);
						task.execute((Void) null);
					}
				});

				// In search mode the button becomes the last entry in the list. In plain mode it
				// is added as a view in loadPageElementView.
				if (searchLayoutElement != null) {
					elements.add(loadMoreButton);
				}
			}

			// The adapter exists only after loadPageElementView has run in search mode, so the
			// first load does not notify it.
			if (searchLayoutElement != null && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		return true;
	}

	@Override
	public void applyTheme() {

		// In search mode the RecyclerView gets its shadow styling in loadPageElementView instead.
		if (searchLayoutElement==null) {
			ThemeManager.styleShadowContainer(container, Theme.COLLECTION_BLOCK);
		}

		if (elements != null) {
			for (PageLayoutElement ele : elements) {
				ele.applyTheme();
			}
		}
	}

	private ArrayList<PageLayoutElement> getPageLayoutElements(
			JSONArray ples) throws JSONException {
		ArrayList<PageLayoutElement> els = new ArrayList<PageLayoutElement>();
		for(int i = 0; i < ples.length(); i++) {
			JSONObject ple = ples.getJSONObject(i);
			// A null result or a failed loadData drops that entry, which the callers then see as a
			// count mismatch.
			PageLayoutElement pleObject = PageLayoutElement.create(context, ple, getParentPage());
			if(pleObject != null && pleObject.loadData(ple)) {
                pleObject.setApiResponseHandler(apiResponseHandler);
				pleObject.setPageParameters(pageParameters);
				pleObject.setLayoutHandler(layoutHandler);
				els.add(pleObject);
			}
		}
		return els;
	}

	@Override
	public View getPageElementView(FragmentActivity context, int selectedPosition) {
		pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.ple_collection_layout, null);
		pageLayoutElementView.setTag("");
		loadPageElementView(context,selectedPosition,pageLayoutElementView);
		return pageLayoutElementView;
	}

	public View loadPageElementView(FragmentActivity context, int selectedPosition, View viewFromXML) {

		// In plain mode the children go in first, each followed by its divider, and the load-more
		// button goes in last.
		if (searchLayoutElement==null) {
			container = (LinearLayout) viewFromXML.findViewById(R.id.itemsListView);
			LinearLayout.LayoutParams DividerparamsView = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);

			for (PageLayoutElement ple : elements) {

				ple.setApiResponseHandler(apiResponseHandler);
				ple.setLayoutHandler(layoutHandler);
				ple.setPageParameters(pageParameters);

				View dView = ple.getPageElementView(context, selectedPosition);
				container.addView(dView);

				if (dividerColor != 0) {
					View v = new View(this.context);
					v.setLayoutParams(DividerparamsView);
					v.setBackgroundColor(dividerColor);
					container.addView(v);
				}
			}

			if (loadMoreButton != null) {
				loadMoreButtonView = loadMoreButton.getPageElementView(context, selectedPosition);
				container.addView(loadMoreButtonView);
				loadMoreButton.applyTheme();
			}



		} else {
			recyclerView = (RecyclerView) viewFromXML.findViewById(R.id.itemsRecyclerView);
			// The adapter is given the same elements list, so later changes to elements appear
			// after notifyDataSetChanged.
			adapter = new SearchResultsAdapter(context, elements);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);

			ThemeManager.styleShadowContainer(recyclerView, Theme.COLLECTION_BLOCK);

			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL);
			recyclerView.addItemDecoration(dividerItemDecoration);
		}


		return pageLayoutElementView;
	}

	/**
	 * Appends a page fetched by FetchMoreResultsTask. It returns false without changing the list
	 * when any entry could not be built.
	 */
	public boolean loadAdditionalData(JSONArray plesJSON) throws JSONException {
		ArrayList<PageLayoutElement> ples = getPageLayoutElements(plesJSON);
		if (ples.size() != plesJSON.length()) return false;

		// The count is raised before any views are added and becomes the offset of the next
		// request. For example, 20 + 20 gives an offset of 40.
		displayedCount = displayedCount + ples.size();



		LinearLayout.LayoutParams DividerparamsView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);

		if (searchLayoutElement==null) {
			// The button is taken out and added back after the new rows so that it stays last. It
			// is not added back once every row is shown.
			container.removeView(loadMoreButtonView);

			for (PageLayoutElement ple : ples) {
				ple.setApiResponseHandler(apiResponseHandler);
				ple.setLayoutHandler(layoutHandler);
				View dView = ple.getPageElementView(context, 0);
				container.addView(dView);
				ple.applyTheme();

				if (dividerColor != 0) {
					View v = new View(this.context);
					v.setLayoutParams(DividerparamsView);
					v.setBackgroundColor(dividerColor);
					container.addView(v);
				}
			}

			if (displayedCount < countRows) {
				if (loadMoreButtonView != null) container.addView(loadMoreButtonView);
			}
		} else {
			if (displayedCount < countRows) {
				// The button is appended to the new batch so that it ends up last after addAll.
				if (loadMoreButton != null) ples.add(loadMoreButton);
			}


			if (elements.size() > 0) {
				// The last entry is taken to be the load-more button, since a fetch only starts
				// from that button.
				elements.remove(elements.size() - 1); // remove load more button
				elements.addAll(ples);
				adapter.notifyDataSetChanged();
			}
		}

		return true;
	}

	public void setSearchLayoutElement(SearchLayoutElement searchLayoutElement) {
		this.searchLayoutElement = searchLayoutElement;
	}


	public void loadRecyclerView() {

	}

	/**
	 * Runs the fetch in the background, reading and writing the outer element's fields.
	 */
	private class FetchMoreResultsTask extends MHCAsyncTask {


		public FetchMoreResultsTask(Context context) {
			super(context);
		}

		JSONArray errors, layoutElements;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				String url = Utils.getUrlForApi("getFromDataSource/");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// Search mode sends the search element's ID and, when both are set, a JSON object
				// that maps the field key to the query.
				if (searchLayoutElement != null) {
					nameValuePairs.add(new NameValuePair("layoutElementID", searchLayoutElement.getLayoutElementID() + ""));
					if (searchLayoutElement.getQueryString() != null && searchLayoutElement.getFieldKey() !=null) {
						JSONObject queryJSON = new JSONObject();
						queryJSON.put(searchLayoutElement.getFieldKey(), searchLayoutElement.getQueryString());
						nameValuePairs.add(new NameValuePair("parameters", queryJSON.toString()));
					}
				} else {
					nameValuePairs.add(new NameValuePair("layoutElementID", layoutElementID + ""));
				}


				// The offset is the number of rows already built, so the server returns the next
				// rows.
				nameValuePairs.add(new NameValuePair("offset", displayedCount + ""));

				if (pageParameters != null && ! pageParameters.isEmpty()) {
					nameValuePairs.add(new NameValuePair("pageParameters", pageParameters));
				}

				JSONObject jObject	= Utils.getAPIResult(url, nameValuePairs);

                String status = jObject.getString("status");

                // Any status other than "success" is passed to the handler as an error.
                if (!status.equals("success")) {
					if (apiResponseHandler != null) apiResponseHandler.setError(jObject);
					return false;
				} else {

					if (jObject.has("extraData")) {
						if (apiResponseHandler != null) apiResponseHandler.setUnReportedPoints(jObject.getJSONObject("extraData"));
					}

					if (jObject.has("data")) {
						JSONObject jData = jObject.getJSONObject("data");

						if (jData.has("errorMessages")) {
							errors = jData.getJSONArray("errorMessages");
						}

						if (jData.has("layoutElements")) {
							layoutElements = jData.getJSONArray("layoutElements");
						}
					}
                }
			} catch (Exception e) {
				// Any exception, such as a network, parse or missing-status failure, is reported
				// as an API exception and ends the task unsuccessfully.
				Log.e(TAG, "Exception",e);
				if (apiResponseHandler != null) apiResponseHandler.setAPIException();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// The flag is cleared first so the button works again after a failure as well.
			fetching = false;

			if (!success) {
				if (apiResponseHandler != null) apiResponseHandler.showError();
			} else {
				if (apiResponseHandler != null) {
					apiResponseHandler.displayEarnedPoints();
				}

				// A successful reply without layoutElements only reports earned points.
				if (layoutElements != null) {
					try {
						// false means some entries could not be turned into elements, so the user
						// is asked to upgrade instead.
						if (!loadAdditionalData(layoutElements)) {
							UIHelper.showMessageDialog(CollectionLayoutElement.this.context, "You are using an older version of the app. To access the contents of this page, please visit the Play Store and upgrade to the latest version.");
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
