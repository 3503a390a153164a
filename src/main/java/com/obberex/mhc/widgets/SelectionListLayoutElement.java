/*
 * Builds a page element that shows a grid of selectable tiles described by JSON, with optional
 * primary and secondary buttons, and posts the chosen item IDs to the server. loadData must run
 * before getPageElementView, because the view is built from the fields it parses.
 * getPageElementView inflates the layout, and loadPageElementView fills the table, wires tile and
 * button clicks, and evens out tile heights after the first layout pass. Tile clicks keep
 * numSelections current, and that count drives the primary button state and the required-selection
 * check. A button click, or a tile tap in auto-submit mode, calls processDataForSubmission, which
 * starts a background task and passes its outcome to the response handler for errors, points and
 * navigation.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionListLayoutElement extends PageLayoutElement {
    private static final String TAG = "SelectionListLE";

    //properties
    private JSONArray selectionItems;
    String topText = "";
    String secondaryText = "";
    /**
     * Tiles per table row. Each tile gets weight 1/numberOfColumns, so with 3 columns each tile
     * takes a third of the row.
     */
    int numberOfColumns = 1;
    boolean selectionRequired = false;
    /**
     * When false, selecting one tile clears every other selected tile, so at most one stays
     * selected.
     */
    boolean multipleSelectionAllowed = false;
    private String primaryButtonTitle = "";
    String primaryButtonID = "";
    private String secondaryButtonTitle = "";
    String secondaryButtonID = "";
    private String progressIndicatorTitle = "";
    /**
     * When non-empty and only single selection is allowed, tapping a tile submits at once and
     * sends this value as the button ID.
     */
    String submitOnSelectButtonID = "";
    boolean isAutoSubmit = false;

    //UI controls
    ArrayList<PageLayoutElementTile> selectionTiles = new ArrayList<PageLayoutElementTile>();
    /**
     * Looked up in loadPageElementView; setPrimaryButtonState dereferences primaryButton, so it
     * needs the view to have been built first.
     */
    PageLayoutElementButton primaryButton, secondaryButton;

    /**
     * Count of selected tiles. It starts from the items' "selected" flags and is then kept in step
     * by tile clicks and clearOtherSelections.
     */
    int numSelections =0;
    /**
     * Opacity for the background drawable, from 0 to 255, where 255 is fully opaque. It is stored
     * so the async delegate can apply the value passed to styleBackground.
     */
    int alpha = 255;

    /**
     * Callback for a background image fetched from the server. A failed fetch is ignored, and
     * nothing is set if the view has not been created yet.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String serverImageFileName, Bitmap serverImage) {
            if (!success) return;

            BitmapDrawable backgroundImage = new BitmapDrawable(context.getResources(), serverImage);
            if (pageLayoutElementView != null) {
                pageLayoutElementView.setBackground(backgroundImage);
                // The alpha is set on the drawable just installed, so it must follow
                // setBackground.
                pageLayoutElementView.getBackground().setAlpha(alpha);
            }
        }
    };

    /**
     * Marks the button pressed on down and unpressed on up or cancel. It returns false so the
     * event is not consumed and the click listener still fires.
     */
    View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            PageLayoutElementButton btn = (PageLayoutElementButton) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    btn.touch(true);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    btn.touch(false);
                }
            }

            return false;
        }
    };

    /**
     * Each button's tag holds the ID set in loadPageElementView. Only the primary button is
     * blocked when a required selection is missing; any other button submits whatever is selected,
     * even nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String buttonID = view.getTag().toString();
            if (buttonID.equals(primaryButtonID) && hasErrors()) {
                UIHelper.showError(context, "required", "At least one selection is required.");
            } else {
                processDataForSubmission(buttonID);
            }
        }
    };


    public SelectionListLayoutElement(FragmentActivity context) {
        super(context);
    }

    /**
     * Tries the image from local storage first; if that yields null, it fetches the image from the
     * server and the delegate applies it later. The local branch needs pageLayoutElementView to be
     * inflated already. A null or empty name leaves both the background and alpha unchanged.
     */
    public void styleBackground(String backgroundImage, int opacity) {
        if (backgroundImage==null || backgroundImage.isEmpty()) return;

        alpha = opacity;
        Bitmap bi = Utils.loadImageFromStorage(context, backgroundImage);
        if (bi != null) {
            BitmapDrawable backgroundImageDrawable = new BitmapDrawable(context.getResources(), bi);
            pageLayoutElementView.setBackground(backgroundImageDrawable);
            pageLayoutElementView.getBackground().setAlpha(opacity);
        } else {
            FetchServerSideImage fsi = new FetchServerSideImage(context,backgroundImage,null, 0, 0, delegate);
            fsi.execute((Void) null);
        }
    }

    /**
     * Every key is optional, and an absent key keeps its default. For example,
     * submitOnSelectButtonID "next" with multipleSelectionAllowed false turns on auto-submit; with
     * multiple selection allowed it stays off.
     */
    public boolean loadData(JSONObject data) throws JSONException {
        super.loadData(data);

        if (layoutElementType.equals(LayoutElementType.SelectionListLayoutElement) &&
                data.has("selectionItems")) {
            selectionItems = data.getJSONArray("selectionItems");
        }

        if (data.has("topText")) topText = data.getString("topText");
        if (data.has("secondaryText")) secondaryText = data.getString("secondaryText");
        if (data.has("numberOfColumns")) numberOfColumns = data.getInt("numberOfColumns");
        if (data.has("selectionRequired")) selectionRequired = data.getBoolean("selectionRequired");
        if (data.has("multipleSelectionAllowed")) multipleSelectionAllowed = data.getBoolean("multipleSelectionAllowed");
        if (data.has("primaryButtonTitle")) primaryButtonTitle = data.getString("primaryButtonTitle");
        if (data.has("primaryButtonID")) primaryButtonID = data.getString("primaryButtonID");
        if (data.has("secondaryButtonTitle")) secondaryButtonTitle = data.getString("secondaryButtonTitle");
        if (data.has("secondaryButtonID")) secondaryButtonID = data.getString("secondaryButtonID");
        if (data.has("progressIndicatorTitle")) progressIndicatorTitle = data.getString("progressIndicatorTitle");

        if (data.has("submitOnSelectButtonID")) submitOnSelectButtonID = data.getString("submitOnSelectButtonID");

        if (!submitOnSelectButtonID.isEmpty() && !multipleSelectionAllowed) isAutoSubmit=true;

        return true;
    }

    /**
     * After styling the block, each tile redraws itself through displayState so it shows its
     * current selected state.
     */
    public void applyTheme() {
        ThemeManager.styleSelectionListBlock(this, pageLayoutElementView);

        for (PageLayoutElementTile tile : selectionTiles) {
            tile.displayState();
        }
    }

    /**
     * The tag set here is replaced with layoutElementID in loadPageElementView.
     */
    public View getPageElementView(FragmentActivity activity, int id) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.ple_selectionlist_layout, null);
        pageLayoutElementView.setTag("");

        return loadPageElementView(activity, id, pageLayoutElementView);
    }

    /**
     * Each row of tiles is framed above and below by a band of three full-width views: a 1px
     * "vDiv", a 2px "divider" and another 1px "vDiv". Inside a row, tiles are separated by
     * 1px-wide "hDiv" views.
     */
    public View loadPageElementView(FragmentActivity activity, int id, View view) {

        final View pageView = view;
        pageView.setTag(layoutElementID);

        TableLayout itemsTableLayout = (TableLayout) view.findViewById(R.id.itemsTableView);

        view.setTag(layoutElementID);

        //get top text view
        TextView topTextTV = (TextView) view.findViewById(R.id.titleTextView);
        if (!topText.isEmpty()) {
            topTextTV.setText(topText);
        } else {
            topTextTV.setVisibility(View.GONE);
        }

        //get secondary text view
        TextView secondaryTextTV = (TextView) view.findViewById(R.id.bodyTextView);
        if (!secondaryText.isEmpty()) {
            secondaryTextTV.setText(secondaryText);
        } else {
            secondaryTextTV.setVisibility(View.GONE);
        }

        if (selectionItems!=null) {
            // Width 0 plus an equal weight makes the row's width split evenly among its cells.
            TableRow.LayoutParams tileLayout = new TableRow.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F/numberOfColumns);

            ViewGroup.LayoutParams horizontalDividerTableLP = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            TableRow.LayoutParams vDividerTableRowLP = new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams dividerTableLP = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 2);

            TableLayout tl = (TableLayout) view.findViewById(R.id.itemsTableView);
            TableRow.LayoutParams trLayout = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // This band sits above the first row, and every completed row adds the same band below
            // it.
            View divider0 = new View(context);
            divider0.setLayoutParams(horizontalDividerTableLP);
            divider0.setTag("vDiv");
            tl.addView(divider0);
            View divider00 = new View(context);
            divider00.setLayoutParams(dividerTableLP);
            divider00.setTag("divider");
            tl.addView(divider00);
            View divider01 = new View(context);
            divider01.setLayoutParams(horizontalDividerTableLP);
            divider01.setTag("vDiv");
            tl.addView(divider01);

            TableRow tr = new TableRow(context);
            tr.setLayoutParams(trLayout);
            tl.addView(tr);

            // Number of tiles placed in the current row; it returns to 0 each time a row fills.
            int rowManager = 0;
            View div0;

            // Each item is handled in its own try, so one malformed item is logged and the loop
            // goes on to the next.
            for (int i = 0; i < selectionItems.length(); i++) {
                try {
                    JSONObject selectionItem = selectionItems.getJSONObject(i);
                    PageLayoutElementTile p = new PageLayoutElementTile(context);
                    if (selectionItem.has("itemLine1")) p.setCenterText(selectionItem.getString("itemLine1"));
                    if (selectionItem.has("itemID")) p.setItemID(selectionItem.getString("itemID"));

                    if (selectionItem.has("selected")) {
                        p.setSelected(Utils.parseJSONBoolean(selectionItem, "selected", false));
                    }
                    // Counting preselected tiles means a preselected item already satisfies
                    // selectionRequired.
                    if (p.isSelected()) numSelections++;
                    p.setVisibility(View.VISIBLE);

                    selectionTiles.add(p);

                    // In auto-submit mode the tile is forced to selected rather than toggled, so
                    // tapping an already selected tile still submits it. In other modes the tap
                    // toggles the tile and adjusts the count.
                    p.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PageLayoutElementTile ple = (PageLayoutElementTile) view;

                            if (isAutoSubmit) {
                                clearOtherSelections(ple);

                                ple.setSelected(true);
                                ple.displayState();
                                processDataForSubmission(submitOnSelectButtonID);
                                return;
                            }

                            ple.toggleState();
                            if (ple.isSelected()) {
                                numSelections++;
                            } else {
                                numSelections--;
                            }

                            // Example: A is selected and B is tapped. The count rises to 2, then
                            // clearOtherSelections deselects A and resets the count to 1.
                            if (!multipleSelectionAllowed) {
                                // clear other selections
                                clearOtherSelections(ple);
                            }

                            setPrimaryButtonState();
                        }
                    });

                    p.setLayoutParams(tileLayout);
                    tr.addView(p);

                    rowManager++;

                    // When the row is full, a band is added and a new row is opened only if items
                    // remain. With 4 items and 2 columns, a second row opens after item 2, and no
                    // empty row follows item 4, because 4 tiles match 4 items.
                    if (rowManager == numberOfColumns) {
                        div0 = new View(context);
                        div0.setLayoutParams(horizontalDividerTableLP);
                        div0.setTag("vDiv");
                        tl.addView(div0);
                        div0 = new View(context);
                        div0.setLayoutParams(dividerTableLP);
                        div0.setTag("divider");
                        tl.addView(div0);
                        div0 = new View(context);
                        div0.setLayoutParams(horizontalDividerTableLP);
                        div0.setTag("vDiv");
                        tl.addView(div0);

                        rowManager = 0;

                        if (selectionTiles.size() < selectionItems.length()) {
                            tr = new TableRow(context);
                            tr.setLayoutParams(trLayout);
                            tl.addView(tr);
                        }

                    } else {
                        // vertical divider between tiles in the same row
                        div0 = new View(context);
                        // A tile that does not complete its row gets a 1px divider to its right.
                        div0.setTag("hDiv");
                        div0.setLayoutParams(vDividerTableRowLP);
                        tr.addView(div0);
                    }
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                }
            }

            // pad the last row with empty cells
            if (rowManager != 0 && rowManager < numberOfColumns) {
                // Pads the short last row with empty weighted cells so the remaining tiles keep
                // their column width. With 5 items and 3 columns, rowManager is 2, so one empty
                // cell and its divider are added.
                for (int i = rowManager; i < numberOfColumns; i++) {
                    div0 = new View(context);
                    div0.setLayoutParams(tileLayout);
                    tr.addView(div0);
                    div0 = new View(context);
                    div0.setTag("hDiv");
                    div0.setLayoutParams(vDividerTableRowLP);
                    tr.addView(div0);
                }
            }
        }

        // Both buttons are always looked up, but each is given text, tag, theme and listeners only
        // when its title is non-empty.
        primaryButton = (PageLayoutElementButton)view.findViewById(R.id.primaryButtonView);
        if (!primaryButtonTitle.isEmpty()) {
            primaryButton.setText(primaryButtonTitle);
            primaryButton.setTag(primaryButtonID);
            ThemeManager.makePageLayoutElementButton(primaryButton, Theme.PRIMARY_BUTTON);
            primaryButton.setOnTouchListener(buttonTouchListener);
            primaryButton.setOnClickListener(onClickListener);
        }

        secondaryButton = (PageLayoutElementButton)view.findViewById(R.id.secondaryButtonView);
        if (!secondaryButtonTitle.isEmpty()) {
            secondaryButton.setText(secondaryButtonTitle);
            secondaryButton.setTag(secondaryButtonID);
            ThemeManager.makePageLayoutElementButton(secondaryButton, Theme.SECONDARY_BUTTON);
            secondaryButton.setOnTouchListener(buttonTouchListener);
            secondaryButton.setOnClickListener(onClickListener);
        }

        view.setTag(layoutElementID);
        final ViewTreeObserver observer= view.getViewTreeObserver();
        // Waits for a measured height above 0, reports it to layoutHandler under the element ID
        // held in the tag, and then sets every tile to the tallest label height, adding 40 for
        // tiles with a shadow. For example, labels of 60 and 90, where the 90 tile has a shadow,
        // give every tile 130.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = pageView.getMeasuredHeight();

                if(height > 0) {
                    // Removing the listener makes this run once, instead of after every layout
                    // pass, including passes caused by the setSize calls below.
                    pageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (layoutHandler!=null) {
                        layoutHandler.setElementHeight(pageView.getTag().toString(),height);
                    }


                    int candidateHeight = 0;
                    for (PageLayoutElementTile tile:selectionTiles) {
                        int h = tile.getCenterLabel().getHeight();
                        if (tile.hasShadow()) h+=40;
                        if (h>candidateHeight) candidateHeight = h;
                    }
                    for (PageLayoutElementTile tile:selectionTiles) {
                        tile.setSize(candidateHeight);
                    }
                }
            }
        });

        view.clearFocus();

        return view;

    }

    /**
     * Disables the primary button while a required selection is missing; otherwise it enables it.
     */
    private void setPrimaryButtonState() {
        // enable/disable primary button
        if (selectionRequired && numSelections == 0) {
            primaryButton.disable();
        } else {
            primaryButton.enable();
        }
    }

    /**
     * Tiles are matched by item ID, so any tile sharing ple's ID is left as it is. The count is
     * then rebuilt from ple alone as 0 or 1.
     */
    private void clearOtherSelections(PageLayoutElementTile ple) {
        for (PageLayoutElementTile tile : selectionTiles) {
            if (tile.getItemID().equals(ple.getItemID())) {
                continue;
            } else {
                if (tile.isSelected()) {
                    tile.setSelected(false);
                    tile.displayState();
                }
            }
        }

        numSelections = 0;
        if (ple.isSelected()) { numSelections = 1;}
    }

    /**
     * Reports an error only when a selection is required and none is counted.
     */
    public boolean hasErrors() {
        if (selectionRequired && numSelections == 0) {
            return true;
        }

        return false;
    }

    /**
     * Collects the selected IDs in tile order. For example, tiles a, b and c with a and c selected
     * give {"selectedChoiceIDs":["a","c"]}. An empty array is still sent. If building or starting
     * the task throws, an "Invalid data" error goes to apiResponseHandler, and the inner try
     * catches any failure from the handler itself.
     */
    private void processDataForSubmission(String buttonID) {
        try {
            JSONArray selectedChoiceIDs = new JSONArray();
            for (PageLayoutElementTile tile : selectionTiles) {
                if (tile.isSelected()) {
                    selectedChoiceIDs.put(tile.getItemID());
                }
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put("selectedChoiceIDs", selectedChoiceIDs);

            SubmitSelectionsTask task = new SubmitSelectionsTask(context, buttonID,jsonData.toString());
            if (!progressIndicatorTitle.isEmpty()) task.setStatusMessage(progressIndicatorTitle);

            task.execute((Void) null);
        }
        catch(Exception e) {
            Log.e("SelectionListLE", "There is some error in the inputs. Aborting save!!!!" + e.toString());
            try {
                JSONObject error = new JSONObject();
                error.put("errorMessage", "Invalid data");
                error.put("errorCode", "");
                apiResponseHandler.setError(error);
                apiResponseHandler.showError();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }


    /**
     * doInBackground performs the request and fills errors and inAppLink, which onPostExecute
     * reads afterwards.
     */
    private class SubmitSelectionsTask extends MHCAsyncTask {
        String selections;

        String inAppLink = "";
        String buttonID = "";
        /**
         * Set only when the server's data holds errorMessages; when present, navigation is
         * skipped.
         */
        JSONArray errors;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = Utils.getUrlForApi("provideUserSelections/");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("layoutElementID", "" + layoutElementID));
                nameValuePairs.add(new NameValuePair("buttonID", "" + buttonID));
                nameValuePairs.add(new NameValuePair("userSelections", selections));


                // Page parameters are sent only when present and non-empty.
                if (pageParameters != null && !pageParameters.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("pageParameters", pageParameters));
                }


                JSONObject result = Utils.getAPIResult(url, nameValuePairs);

                // A status other than "success" hands the whole result to the handler as an error
                // and returns false. Exceptions, such as a missing "status" key, go through
                // setAPIException instead.
                if (!result.getString("status").equals("success")) {
                    if (apiResponseHandler!=null) apiResponseHandler.setError(result);
                    return false;
                } else {
                    // extraData, when present, is passed on as unreported points.
                    if (result.has("extraData")) {
                        if (apiResponseHandler!=null) apiResponseHandler.setUnReportedPoints(result.getJSONObject("extraData"));
                    }
                    if ((result.has("data"))){
                        JSONObject resultData = result.getJSONObject("data");
                        if (resultData.has("errorMessages")) {
                            errors = resultData.getJSONArray("errorMessages");
                        }

                        if (resultData.has("inAppLink")) {
                            inAppLink = resultData.getString("inAppLink");
                        }
                    }
                }
            } catch(Exception e) {
                Log.e("SelectionListLE", "Exception", e);
                if (apiResponseHandler!=null) apiResponseHandler.setAPIException();
                return false;
            }

            return true;
        }

        /**
         * On failure the handler shows the stored error. On success it shows earned points and
         * navigates to inAppLink, which is "" when the server sent none, but only if there were no
         * errorMessages. With no handler, nothing happens.
         */
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                if (apiResponseHandler!=null) apiResponseHandler.showError();
                return;
            }

            if (apiResponseHandler!=null) {apiResponseHandler.displayEarnedPoints();
                if (errors==null) {
                    apiResponseHandler.navigateLink(inAppLink);
                }
            }
        }

        /**
         * id becomes the buttonID field and data the JSON selections string sent as
         * "userSelections".
         */
        public SubmitSelectionsTask(Context context, String id, String data) {
            super(context);
            selections = data;
            buttonID = id;
        }
    }

}
