/*
 * Builds and drives one form field from a JSON description. loadData copies the description into
 * fields, and createOrLoadUserInputElement inflates or reuses a layout, makes one of its image,
 * boolean, selection-list or text blocks visible, and then calls loadInitialValue to fill it from
 * the selection items or the saved answers. Afterwards, getValueAsText reads what is on screen,
 * hasValueChanged compares that with the initialValueText baseline, validate applies the null and
 * range rules, and getFormattedAnswer turns the value into the JSON answer to submit. The views
 * found while building, the selection tiles with their running count and the unknown flag are
 * shared by all of these. loadData has to run before the view is built, and most later calls read
 * views found during building.
 */
package com.obberex.mhc.widgets;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.PageLayoutFragment;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.ImageHandler;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User input element view object. Each element consists of a label, input field, help
 * message, and error message.
 *
 */

public class UserInputElement {
    private static final String TAG = "UserInputElement";

    /**
     * These values are compared with dataType, except SELECTION, which is matched against
     * displayType, so a selection list keeps its own dataType for the answers it submits.
     */
    public static final String TEXT = "text";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String BOOLEAN = "boolean";
    public static final String MULTI_LINE = "multipleLine";
    public static final String SELECTION = "selection";
    public static final String IMAGE = "image";

    /**
     * Set through setId and attached to the text input as its tag when the view is built.
     */
    private int id;
    private String itemID = "";
    private String label = "";
    private String helpText = "";
    private String placeholderText = "";
    private String dataType = TEXT;
    private String displayType = "";
    /**
     * A value above 1 turns a non-number text field into a multi-line field fixed at exactly this
     * many lines.
     */
    private int numOfLines = 1;
    /**
     * Holds the JSON tile descriptions. When this is non-null, loadInitialValue takes the
     * selection path even if displayType is not SELECTION.
     */
    private JSONArray selectionItems;
    /**
     * Tiles per table row. Each tile gets weight 1/numberOfColumns, so 3 columns give each tile
     * about a third of the row.
     */
    int numberOfColumns = 1;
    boolean selectionRequired = false;
    boolean multipleSelectionAllowed = false;
    ArrayList<PageLayoutElementTile> selectionTiles = new ArrayList<PageLayoutElementTile>();
    /**
     * Running count of selected tiles, updated at load, on each tap and by clearOtherSelections.
     * validate reads it for selectionRequired instead of recounting the tiles.
     */
    int numSelections = 0;
    /**
     * code and fieldData are copied unchanged into the submitted answer whenever they are
     * non-null.
     */
    String code = null;
    String fieldData = null;
    boolean isAutoSubmit = false;
    boolean required = false;
    boolean displayUnknownSelector = false;
    boolean isUnknown = false;
    boolean isMultiElement = false;
    /**
     * Baseline that hasValueChanged compares with getValueAsText. It is written in the same text
     * form getValueAsText produces, e.g. "a b" for two selected tiles, or the displayed date text
     * for a date field.
     */
    String initialValueText = "";
    EditText userInputView = null;
    CustomCheckBox checkboxView;
    ImageView imagePreview = null;
    /**
     * Saved answers, each with a dataType and a value. Only entries whose dataType is "unknown" or
     * equals this element's dataType change the view.
     */
    private JSONArray currentAnswers;
    boolean nullAllowed = true;
    String nullErrorMessage = "value cannot be null";
    /**
     * validate reads these JSON objects directly for their allowed, min, max and errorMessage
     * keys.
     */
    JSONObject nullCheck = null;
    JSONObject rangeCheck = null;
    String rangeErrorMessage = "value out of range";
    TextWatcher textWatcher = null;
    ImageHandler imageHandler = null;
    /**
     * Set by the delete button. After that, getValueAsText reports "true" and getImageFileToSave
     * returns null whatever imageFile holds.
     */
    boolean deleteImage = false;
    /**
     * Set by a capture or selection result or by setImageFile, and cleared when a saved image
     * answer is loaded.
     */
    File imageFile = null;
    String savedImageURL = "";
    OnClickListener unknownListener;
    /**
     * Only taps on selection tiles call this listener.
     */
    ValueChangedListener valueChangedListener;
    /**
     * Root view from the most recent build. displayError, clearError, setUnknown and the unknown
     * check in getValueAsText look up their views under it, so they need a build to have happened
     * first.
     */
    View userElementView;

    /**
     * Notified after a selection tile tap, once the count and single-selection rule have been
     * applied.
     */
    public interface ValueChangedListener {
        public void processValueChanged();
    }

    /**
     * Opens the date picker on the initial touch-down of a date field. Returning false leaves the
     * event unconsumed, so the EditText's own touch handling still runs.
     */
    private  class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (dataType.equals(DATE)) {
                    showCalendar((EditText) v);
                }
            }
            return false;
        }
    }

    /**
     * Passed to ImageHandler for both capture and selection. On success it keeps the file for
     * getImageFileToSave and shows it in the preview. On failure nothing changes, so any earlier
     * file stays in place.
     */
    PageLayoutFragment.ImageHandlerResponse imageHandlerResponse = new PageLayoutFragment.ImageHandlerResponse() {
        @Override
        public void processFinish(boolean success, File imageFile) {

            if (!success)
                return;

            UserInputElement.this.imageFile = imageFile;
            // The file is decoded at full resolution with no sampling options.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            imagePreview.setImageBitmap(bitmap);
            imagePreview.setVisibility(View.VISIBLE);
            imagePreview.requestLayout();
        }
    };

    /**
     * Receives the result of the download started in showSavedImagePreview. A failed download
     * hides the preview entirely instead of leaving it empty.
     */
    FetchServerSideImage.AsyncResponse imageDownloadResponse = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imagePath, Bitmap bitmap) {

            // ImagePreview may be null - guard against nullpointer exception
            if (imagePreview == null)
                return;

            if (!success) {
                imagePreview.setVisibility(View.GONE);
                return;
            }

            imagePreview.setImageBitmap(bitmap);
            imagePreview.setVisibility(View.VISIBLE);
            imagePreview.requestLayout();
        }
    };

    /**
     * Shows the preview at once and fills it asynchronously through FetchServerSideImage. A null
     * or empty URL leaves the preview untouched. It reads imagePreview, which the image branch of
     * createOrLoadUserInputElement sets before loadInitialValue reaches this method.
     */
    public void showSavedImagePreview() {

        if (savedImageURL == null || savedImageURL.isEmpty())
            return;

        imagePreview.setVisibility(View.VISIBLE);
        FetchServerSideImage fetchServerSideImage = new FetchServerSideImage(imagePreview.getContext(),
                savedImageURL, null, 0, 100, imageDownloadResponse);
        // Starts the fetch. The bitmap arrives later in imageDownloadResponse.
        fetchServerSideImage.execute((Void) null);
    }


    /**
     * Copies each key that is present into its field and leaves absent keys at their current
     * values, so a second call merges rather than resets. A value of the wrong type throws
     * JSONException, for example "yes" for required.
     */
    public void loadData(JSONObject userInputData) throws JSONException {
        if (userInputData.has("itemID"))
            itemID = userInputData.getString("itemID");
        if (userInputData.has("label"))
            label = userInputData.getString("label");
        if (userInputData.has("dataType"))
            dataType = userInputData.getString("dataType");
        if (userInputData.has("displayType"))
            displayType = userInputData.getString("displayType");
        if (userInputData.has("placeholder"))
            placeholderText = userInputData.getString("placeholder");
        if (userInputData.has("helpText"))
            helpText = userInputData.getString("helpText");
        // numberOfLines arrives as a string. An empty string keeps the default of 1, "3" sets
        // three lines, and non-numeric text throws NumberFormatException.
        if (userInputData.has("numberOfLines")) {
            String numLines = userInputData.getString("numberOfLines");
            if (!numLines.isEmpty())
                numOfLines = Integer.parseInt(numLines);
        }
        if (userInputData.has("numberOfColumns"))
            numberOfColumns = userInputData.getInt("numberOfColumns");
        if (userInputData.has("selectionRequired"))
            selectionRequired = userInputData.getBoolean("selectionRequired");
        if (userInputData.has("multipleSelectionAllowed"))
            multipleSelectionAllowed = userInputData.getBoolean("multipleSelectionAllowed");
        if (userInputData.has("selectionItems"))
            selectionItems = userInputData.getJSONArray("selectionItems");
        if (userInputData.has("code"))
            code = userInputData.getString("code");
        if (userInputData.has("fieldData"))
            fieldData = userInputData.getString("fieldData");
        if (userInputData.has("currentAnswers"))
            currentAnswers = userInputData.getJSONArray("currentAnswers");
        // Only nullCheck and rangeCheck are read from validation. The rangeCheck keys min and max
        // are read later, inside validate.
        if (userInputData.has("validation")) {
            JSONObject validation = userInputData.getJSONObject("validation");
            if (validation.has("nullCheck")) {
                nullCheck = validation.getJSONObject("nullCheck");
                if (nullCheck.has("allowed"))
                    nullAllowed = nullCheck.getBoolean("allowed");
                if (nullCheck.has("errorMessage"))
                    nullErrorMessage = nullCheck.getString("errorMessage");
            }
            if (validation.has("rangeCheck")) {
                rangeCheck = validation.getJSONObject("rangeCheck");
                if (rangeCheck.has("errorMessage"))
                    rangeErrorMessage = rangeCheck.getString("errorMessage");
            }
        }
        if (userInputData.has("required"))
            required = userInputData.getBoolean("required");
        if (userInputData.has("displayUnknownSelector"))
            displayUnknownSelector = userInputData.getBoolean("displayUnknownSelector");
    }

    /**
     * Reuses inputView when one is given and otherwise inflates a new view with no parent. Branch
     * order matters: an IMAGE or BOOLEAN dataType wins over a SELECTION displayType, and
     * everything else becomes a text field. The method ends with the help text and
     * loadInitialValue, so the returned view already shows the current answer.
     */
    public View createOrLoadUserInputElement(final Context context, View inputView) {
        if (inputView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inputView = inflater.inflate(R.layout.page_ui_element_layout, null);
        }


        // Kept so that error display, focus and the unknown lookup can find child views later.
        userElementView = inputView;
        TextView labelView;
        View textInputBlock = inputView.findViewById(R.id.textInputBlock);
        View boolInputBlock = inputView.findViewById(R.id.booleanInputBlock);
        View imageInputBlock = inputView.findViewById(R.id.imageInputBlock);
        View listInputBlock = inputView.findViewById(R.id.listInputBlock);

        // Image elements get capture, choose and delete buttons, all sharing imagePreview.
        if (dataType.equals(IMAGE)) {

            if (!label.isEmpty()) {
                labelView = (TextView) inputView.findViewById(R.id.ui_image_label);
                ThemeManager.makeInputBooleanLabel(labelView);
                labelView.setText(label);
            }

            imagePreview = (ImageView) inputView.findViewById(R.id.imageView);

            PageLayoutElementButton takeImageBtn = (PageLayoutElementButton) inputView.findViewById(R.id.uploadImage);
            ThemeManager.makePageLayoutElementButton(takeImageBtn, Theme.SECONDARY_BUTTON);
            takeImageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (imageHandler != null) {
                        // The result comes back in imageHandlerResponse. Without a handler, the
                        // tap does nothing.
                        imageHandler.initiateImageCapture(imageHandlerResponse);
                    }

                }
            });

            PageLayoutElementButton chooseImageBtn = (PageLayoutElementButton) inputView.findViewById(R.id.chooseImage);
            ThemeManager.makePageLayoutElementButton(chooseImageBtn, Theme.SECONDARY_BUTTON);
            chooseImageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (imageHandler != null) {
                        imageHandler.initiateImageSelection(imageHandlerResponse);
                    }

                }
            });

            PageLayoutElementButton deleteImageBtn = (PageLayoutElementButton) inputView.findViewById(R.id.deleteImage);
            ThemeManager.makePageLayoutElementButton(deleteImageBtn, Theme.SECONDARY_BUTTON);
            deleteImageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only flags the deletion and hides the preview. imageFile is kept, but
                    // getImageFileToSave ignores it while the flag is set.
                    deleteImage = true;
                    imagePreview.setVisibility(View.INVISIBLE);
                }
            });

            imageInputBlock.setVisibility(View.VISIBLE);
            boolInputBlock.setVisibility(View.GONE);
            textInputBlock.setVisibility(View.GONE);

        } else if (dataType.equals(BOOLEAN)) {

            // Booleans never show the unknown box or the required marker, and because required is
            // cleared, validate never returns "Value required" for them.
            displayUnknownSelector = false;
            required = false;

            if (!label.isEmpty()) {
                labelView = (TextView) inputView.findViewById(R.id.ui_bool_label);
                ThemeManager.makeInputBooleanLabel(labelView);
                labelView.setText(label);
            }

            checkboxView = (CustomCheckBox) inputView.findViewById(R.id.ui_checkbox);

            boolInputBlock.setVisibility(View.VISIBLE);
            textInputBlock.setVisibility(View.GONE);
            imageInputBlock.setVisibility(View.GONE);

        } else if (displayType.equals(SELECTION)) {
            // Selection lists do not use the unknown selector. The required marker here also
            // appears when only selectionRequired is set.
            displayUnknownSelector = false;

            labelView = (TextView) inputView.findViewById(R.id.ui_list_label);
            ThemeManager.makeInputFieldLabel(labelView);
            if (!label.isEmpty()) {
                labelView.setText(label);
                setRequiredIconIfNecessary(labelView);
                labelView.setVisibility(View.VISIBLE);
            } else
                labelView.setVisibility(View.GONE);

            boolInputBlock.setVisibility(View.GONE);
            textInputBlock.setVisibility(View.GONE);
            imageInputBlock.setVisibility(View.GONE);
            listInputBlock.setVisibility(View.VISIBLE);

            loadSelectionList(context, listInputBlock);
        } else {

            textInputBlock.setVisibility(View.VISIBLE);
            boolInputBlock.setVisibility(View.GONE);
            imageInputBlock.setVisibility(View.GONE);

            labelView = (TextView) inputView.findViewById(R.id.ui_label);
            if (!label.isEmpty()) {
                ThemeManager.makeInputFieldLabel(labelView);
                labelView.setText(label);
                setRequiredIconIfNecessary(labelView);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }

            userInputView = (EditText) inputView.findViewById(R.id.ui_input);
            userInputView.setTag(Integer.valueOf(getId()));
            ThemeManager.styleInputField(userInputView, Theme.FIELD, false);
            userInputView.setHint(placeholderText);
            userInputView.setLines(numOfLines);
            // Number fields get decimal numeric input whatever numOfLines says. Text and date
            // fields with more than one line are fixed at exactly numOfLines lines.
            if (dataType.equals(NUMBER)) {
                // Configure input to allow for decimal numbers
                userInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (numOfLines > 1) {
                userInputView.setMinLines(numOfLines);
                userInputView.setMaxLines(numOfLines);
                userInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                userInputView.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Clearing the touch listener matters when a reused view last held a date field;
            // otherwise that field would still open the calendar.
            if (dataType.equals(DATE)) {
                TouchListener touchListener = new TouchListener();
                userInputView.setOnTouchListener(touchListener);
            } else {
                userInputView.setOnTouchListener(null);
            }

            // Ticking the unknown box clears and disables the text, and unticking re-enables the
            // field without restoring the cleared text. unknownListener runs after isUnknown and
            // the field have been updated.
            if (displayUnknownSelector) {
                CheckBox unknownCkBox = (CheckBox) inputView.findViewById(R.id.unknown_ckView);
                unknownCkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox unknown = (CheckBox) view;
                        if (unknown.isChecked()) {
                            isUnknown = true;
                            userInputView.setText("");
                            userInputView.setEnabled(false);
                        } else {
                            isUnknown = false;
                            userInputView.setEnabled(true);
                        }
                        if (unknownListener != null)
                            unknownListener.onClick(view);
                    }
                });
                unknownCkBox.setVisibility(View.VISIBLE);
                ThemeManager.styleCheckmark(context, unknownCkBox, Theme.INPUT_FIELD_HINT);
            }

            // The watcher is attached only here, so it must be set before the view is built.
            if (textWatcher != null)
                userInputView.addTextChangedListener(textWatcher);
        }

        TextView helpMesgView = (TextView) inputView.findViewById(R.id.ui_help_mesg);
        if (!helpText.isEmpty()) {
            ThemeManager.makeInputFieldHint(helpMesgView);
            helpMesgView.setText(helpText);
            helpMesgView.setVisibility(View.VISIBLE);
        } else {
            helpMesgView.setVisibility(View.GONE);
        }

        // Runs last, after every view reference has been found, so the saved value can be written
        // into them.
        loadInitialValue();

        return inputView;
    }

    /**
     * Does nothing until a view has been built.
     */
    public void requestFocus() {
        if (userElementView != null)
            userElementView.requestFocus(View.FOCUS_DOWN);
    }

    public void clearFocus() {
        if (userElementView != null)
            userElementView.clearFocus();
    }

    /**
     * Appends " *" to the label and colours only the asterisk. For the label "Age" the text
     * becomes "Age *" and the span covers index 4 to 5, the asterisk. A theme colour of -1 is
     * treated as no colour, leaving the asterisk in the label's own colour.
     */
    private void setRequiredIconIfNecessary(TextView labelView) {
        if (required || selectionRequired) {

            SpannableStringBuilder spannableLabel = new SpannableStringBuilder(label + " *");

            int fontColor = ThemeManager.getFontAttribute(Theme.INPUT_FIELD_ALERT, Theme.FONT_COLOR);
            if (fontColor != -1)
                spannableLabel.setSpan(new ForegroundColorSpan(fontColor), label.length() + 1, label.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            labelView.setText(spannableLabel);
        }
    }

    /**
     * Lays the tiles into TableRows of numberOfColumns cells, with tagged separator views between
     * cells and after each row, and records which items start selected. Each item is wrapped in
     * its own try, so one malformed item is logged and skipped while the rest still load.
     */
    private void loadSelectionList(Context context, View listInputBlock) {

        if (selectionItems != null) {
            int col = 0;
            // A width of 0 plus a weight splits each row evenly. With numberOfColumns 4, every
            // tile gets weight 0.25.
            float colWeight = 1f / numberOfColumns;
            LayoutParams tileParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, colWeight);
            LayoutParams rowParams = new LayoutParams(LayoutParams.FILL_PARENT, 1);
            LayoutParams colSeparatorParams = new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT);
            LayoutParams rowSeparatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            TableLayout itemsTable = (TableLayout) listInputBlock.findViewById(R.id.itemsTableView);

            //
            //    Top Row Separator
            //      |        |
            //
            TableRow.LayoutParams paramsTableRow = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // The table opens with the same vDiv, divider, vDiv group that closes every full row.
            View vSeparator = new View(context);
            vSeparator.setLayoutParams(rowParams);
            vSeparator.setTag("vDiv");
            itemsTable.addView(vSeparator);

            View hSeparator = new View(context);
            hSeparator.setLayoutParams(rowSeparatorParams);
            hSeparator.setTag("divider");
            itemsTable.addView(hSeparator);

            vSeparator = new View(context);
            vSeparator.setLayoutParams(rowParams);
            vSeparator.setTag("vDiv");
            itemsTable.addView(vSeparator);

            TableRow currentChild = new TableRow(context);
            currentChild.setLayoutParams(paramsTableRow);
            itemsTable.addView(currentChild);

            for (int i = 0; i < selectionItems.length(); i++) {
                try {
                    JSONObject tileData = selectionItems.getJSONObject(i);
                    PageLayoutElementTile tile = new PageLayoutElementTile(context, true);

                    if (tileData.has("itemLine1"))
                        tile.setCenterText(tileData.getString("itemLine1"));
                    if (tileData.has("itemID"))
                        tile.setItemID(tileData.getString("itemID"));
                    if (tileData.has("leadingSelectedIcon"))
                        tile.setLeadingSelectedIcon(tileData.getString("leadingSelectedIcon"));
                    if (tileData.has("leadingDeselectedIcon"))
                        tile.setLeadingDeselectedIcon(tileData.getString("leadingDeselectedIcon"));
                    if (tileData.has("leadingSelectedImageURL"))
                        tile.setLeadingSelectedImageURL(tileData.getString("leadingSelectedImageURL"));
                    if (tileData.has("leadingDeselectedImageURL"))
                        tile.setLeadingDeselectedImageURL(tileData.getString("leadingDeselectedImageURL"));
                    if (tileData.has("leadingSelectedImageWidth"))
                        tile.setLeadingSelectedImageWidth(tileData.getInt("leadingSelectedImageWidth"));
                    if (tileData.has("leadingDeselectedImageWidth"))
                        tile.setLeadingDeselectedImageWidth(tileData.getInt("leadingDeselectedImageWidth"));
                    if (tileData.has("leadingSelectedImageHeight"))
                        tile.setLeadingSelectedImageHeight(tileData.getInt("leadingSelectedImageHeight"));
                    if (tileData.has("leadingDeselectedImageHeight"))
                        tile.setLeadingDeselectedImageHeight(tileData.getInt("leadingDeselectedImageHeight"));

                    if (tileData.has("trailingSelectedIcon"))
                        tile.setTrailingSelectedIcon(tileData.getString("trailingSelectedIcon"));
                    if (tileData.has("trailingDeselectedIcon"))
                        tile.setTrailingDeselectedIcon(tileData.getString("trailingDeselectedIcon"));
                    if (tileData.has("trailingSelectedImageURL"))
                        tile.setTrailingSelectedImageURL(tileData.getString("trailingSelectedImageURL"));
                    if (tileData.has("trailingDeselectedImageURL"))
                        tile.setTrailingDeselectedImageURL(tileData.getString("trailingDeselectedImageURL"));
                    if (tileData.has("trailingSelectedImageWidth"))
                        tile.setTrailingSelectedImageWidth(tileData.getInt("trailingSelectedImageWidth"));
                    if (tileData.has("trailingDeselectedImageWidth"))
                        tile.setTrailingDeselectedImageWidth(tileData.getInt("trailingDeselectedImageWidth"));
                    if (tileData.has("trailingSelectedImageHeight"))
                        tile.setTrailingSelectedImageHeight(tileData.getInt("trailingSelectedImageHeight"));
                    if (tileData.has("trailingDeselectedImageHeight"))
                        tile.setTrailingDeselectedImageHeight(tileData.getInt("trailingDeselectedImageHeight"));

                    // Selected IDs are collected with a trailing space each, which gives the same
                    // space-separated format that getValueAsText builds for multiple selection.
                    if (tileData.has("selected")) {
                        boolean isSelected = Utils.parseJSONBoolean(tileData, "selected", false);
                        tile.setSelected(isSelected);
                        if (isSelected) {
                            initialValueText += tile.itemID + " ";
                        }
                    }

                    // The count comes from tile.isSelected() rather than the JSON flag, so it
                    // matches whatever state the tile ends up in.
                    if (tile.isSelected())
                        numSelections++;

                    tile.setVisibility(View.VISIBLE);
                    tile.displayState();

                    selectionTiles.add(tile);

                    // The tile toggles first so the count reflects its new state. In single-select
                    // mode, clearOtherSelections then resets the count. Example: with A selected,
                    // tapping B raises the count to 2, and clearing A brings it back to 1.
                    tile.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PageLayoutElementTile t = (PageLayoutElementTile) v;

                            t.toggleState();
                            if (t.isSelected())
                                numSelections++;
                            else
                                numSelections--;

                            if (!multipleSelectionAllowed)
                                clearOtherSelections(t);

                            if (valueChangedListener != null)
                                valueChangedListener.processValueChanged();
                        }
                    });
                    tile.setLayoutParams(tileParams);
                    currentChild.addView(tile);
                    col++;

                    // When a row fills, it is closed with separators, and a new row is started
                    // only while fewer tiles exist than items, so a full last row leaves no empty
                    // TableRow.
                    if (col == numberOfColumns) {
                        col = 0;

                        View separator = new View(context);
                        separator.setLayoutParams(rowParams);
                        separator.setTag("vDiv");
                        itemsTable.addView(separator);

                        // Insert a row separator after each row
                        vSeparator = new View(context);
                        vSeparator.setLayoutParams(rowSeparatorParams);
                        vSeparator.setTag("divider");
                        itemsTable.addView(vSeparator);

                        // Add vertical divider after row separator
                        separator = new View(context);
                        separator.setLayoutParams(rowParams);
                        separator.setTag("vDiv");
                        itemsTable.addView(separator);

                        // Create a new row
                        if (selectionTiles.size() < selectionItems.length()) {
                            currentChild = new TableRow(context);
                            currentChild.setLayoutParams(paramsTableRow);
                            itemsTable.addView(currentChild);
                        }
                    } else {
                        // Insert column separator
                        hSeparator = new View(context);
                        hSeparator.setTag("hDiv");
                        hSeparator.setLayoutParams(colSeparatorParams);
                        currentChild.addView(hSeparator);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            // Removes the trailing space, so "a b " becomes "a b".
            initialValueText = initialValueText.trim();

            // Add empty tiles to pad the row
            if (col != 0 && col < numberOfColumns) {
                for (int i = col; i < numberOfColumns; i++) {
                    View v = new View(context);
                    v.setLayoutParams(tileParams);
                    currentChild.addView(v);
                    hSeparator = new View(context);
                    hSeparator.setTag("hDiv");
                    hSeparator.setLayoutParams(colSeparatorParams);
                    currentChild.addView(hSeparator);

                }
            }

        }
    }

    /**
     * Deselects all other selected items within the group list
     *
     * @param tile the selected tile.
     */
    private void clearOtherSelections(PageLayoutElementTile tile) {
        // Tiles are matched by itemID, so any tile that shares the tapped tile's ID is left alone.
        for (PageLayoutElementTile t : selectionTiles) {
            if (t.getItemID().equals(tile.getItemID()) || !t.isSelected())
                continue;
            t.setSelected(false);
            t.displayState();
        }
        // Afterwards only the tapped tile can still be selected, so the count is 1 if the tap
        // turned it on and 0 if it turned it off.
        numSelections = tile.isSelected() ? 1 : 0;
    }

    /**
     * Hides the help text and shows the message with the alert icon. Selections use the list alert
     * area and other elements the field alert area, and text inputs are also restyled into their
     * error state. The view must already be built.
     */
    public void displayError(String errorMesg) {

        TextView helpTextView = (TextView) userElementView.findViewById(R.id.ui_help_mesg);
        helpTextView.setVisibility(View.GONE);

        TextView errorView = (TextView) userElementView.findViewById(R.id.ui_err_mesg);
        Icon jIcon = (Icon) userElementView.findViewById(R.id.ui_alertIcon);
        View alertLayout = userElementView.findViewById(R.id.ui_alert_layout);

        if (displayType.equals(SELECTION)) {
            errorView = (TextView) userElementView.findViewById(R.id.ui_list_err_mesg);
            jIcon = (Icon) userElementView.findViewById(R.id.ui_list_alertIcon);
            alertLayout = userElementView.findViewById(R.id.ui_list_alert_layout);
        }

        errorView.setText(errorMesg);
        ThemeManager.makeInputFieldAlert(errorView);
        ThemeManager.setIcon(jIcon, Theme.ALERT_ICON, false);
        alertLayout.setVisibility(View.VISIBLE);

        if (userInputView != null)
            ThemeManager.styleInputField(userInputView, Theme.FIELD, true);
    }

    /**
     * Hides both alert areas whatever kind of element this is, and shows the help text again only
     * when there is some.
     */
    public void clearError() {
        if (!helpText.isEmpty()) {
            TextView helpTextView = (TextView) userElementView.findViewById(R.id.ui_help_mesg);
            helpTextView.setVisibility(View.VISIBLE);
        }
        userElementView.findViewById(R.id.ui_alert_layout).setVisibility(View.GONE);
        userElementView.findViewById(R.id.ui_list_alert_layout).setVisibility(View.GONE);
        if (userInputView != null)
            ThemeManager.styleInputField(userInputView, Theme.FIELD, false);

    }

    /**
     * Keeps the checkbox, the enabled state of the text field and isUnknown in step. It is used
     * while loading answers, where no click event fires, and expects both the unknown box and the
     * text field to exist.
     */
    private void setUnknown(boolean unknown) {

        CheckBox checkbox = (CheckBox) userElementView.findViewById(R.id.unknown_ckView);
        checkbox.setChecked(unknown);
        userInputView.setEnabled(!unknown);
        isUnknown = unknown;

        // If text is not enabled, then do not display the previous text.
        if (isUnknown)
            userInputView.setText("");
    }

    /**
     * Unknown applies only while the text is empty, so text present with isUnknown set counts as a
     * normal value. When there is no text field, the flag alone decides.
     */
    private boolean isUnknownValue() {
        return isUnknown && (userInputView == null || userInputView.getText().length() == 0);
    }

    /**
     * Takes one of three paths. With selection items, it re-syncs the tiles with their selected
     * flags. With no saved answers, it clears the controls and the baseline. Otherwise it applies
     * each saved answer in turn, and an error in one entry is caught so the remaining entries
     * still apply.
     */
    private void loadInitialValue() {

        if (selectionItems != null) {
            for (int i = 0; i < selectionItems.length(); i++) {
                try {
                    JSONObject selection = selectionItems.getJSONObject(i);
                    String itemId = "";

                    if (selection.has("itemID")) {
                        itemId = selection.getString("itemID");
                    }

                    boolean selected = false;
                    if (selection.has("selected")) {
                        selected = Utils.parseJSONBoolean(selection, "selected", false);
                    }

                    PageLayoutElementTile thisTile = null;
                    for (PageLayoutElementTile t : selectionTiles) {
                        if (t.getItemID().equals(itemId)) {
                            thisTile = t;
                            break;
                        }
                    }
                    // Only tiles whose state differs are changed, which keeps numSelections
                    // correct. A tile going from off to on adds 1 and one going from on to off
                    // subtracts 1, and this is how resetValue undoes the user's taps.
                    if (thisTile != null && thisTile.isSelected() != selected) {
                        thisTile.setSelected(selected);
                        numSelections += selected ? 1 : -1;
                        thisTile.displayState();
                    }
                } catch (Exception e) {

                }
            }
        } else if (currentAnswers == null) {
            if (userInputView != null) {
                Editable edit = userInputView.getText();
                edit.clear();
            }
            if (checkboxView != null)
                checkboxView.setChecked(false);
            if (selectionItems != null) {
                for (PageLayoutElementTile t : selectionTiles) {
                    if (t.isSelected()) {
                        t.setSelected(false);
                        t.displayState();
                    }
                }
                numSelections = 0;
            }
            // With no saved answer, the baseline is empty, so any typed text makes hasValueChanged
            // true.
            initialValueText = "";
        } else {
            for (int i = 0; i < currentAnswers.length(); i++) {
                try {
                    JSONObject answer = currentAnswers.getJSONObject(i);

                    // This local dataType holds the answer's type, while this.dataType below is
                    // the element's own type.
                    String dataType = answer.getString("dataType");

                    // Mark the element as unknown if the answer was unknown
                    if (dataType.equals("unknown")) {
                        isUnknown = true;
                        initialValueText = "unknown";
                    }

                    // Set unknown check box as checked/unchecked based on return answer
                    if (displayUnknownSelector) {
                        if (dataType.equals("unknown")) {
                            setUnknown(true);
                            continue;
                        } else {
                            setUnknown(false);
                        }
                    }

                    // Answers of any other type are ignored, for example a number answer on a text
                    // element.
                    if (this.dataType.equals(answer.getString("dataType"))) {

                        if (this.dataType.equals(TEXT) && userInputView != null) {

                            String value = Utils.parseJSON(answer, "value", "");
                            userInputView.setText(value);
                            // Places the cursor after the loaded text.
                            userInputView.setSelection(value.length());
                            initialValueText = value;

                        } else if (this.dataType.equals(NUMBER) && userInputView != null) {
                            // Convert the number to a string and strip the trailing ".0" of
                            // whole numbers
                            String value = String.valueOf(answer.getDouble("value")).replaceAll(".0$", "");
                            // For a saved 12 the text becomes "12", while 2.5 stays "2.5".
                            userInputView.setText(value);
                            userInputView.setSelection(userInputView.getText().length());
                            initialValueText = value;
                        } else if (this.dataType.equals(DATE) && userInputView != null) {
                            // Saved dates are year-month-day and are shown as month/day/year, the
                            // format showCalendar and validate expect in the field.
                            String date = Utils.parseJSON(answer, "value", "");
                            String formattedDate = Utils.formatDateString(date, "yyyy-MM-dd", "MM/dd/yyyy");
                            userInputView.setText(formattedDate);
                            userInputView.setSelection(userInputView.getText().length());
                            initialValueText = formattedDate;
                        } else if (this.dataType.equals(BOOLEAN) && checkboxView != null) {
                            // The box takes the parsed boolean, while the baseline keeps the raw
                            // answer text and defaults to "false".
                            boolean checked = Utils.parseJSONBoolean(answer, "value", false);
                            checkboxView.setChecked(checked);
                            initialValueText = Utils.parseJSON(answer, "value", "false");
                        } else if (this.dataType.equals(IMAGE)) {

                            // Set the saved image url, the reset the image file to capture a
                            // new image or null if not set
                            imageFile = null;
                            // A new capture starts from nothing, and the saved URL drives the
                            // preview download.
                            savedImageURL = Utils.parseJSON(answer, "value", "");
                            showSavedImagePreview();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Puts the controls back to the saved answer, or the tiles back to their selected flags, and
     * removes any error display.
     */
    public void resetValue() {
        loadInitialValue();
        clearError();
    }

    /**
     * Returns the user input value as a string
     *
     * @return Returns the user input value as a string
     */
    public String getValueAsText() {

        // The checks run in a fixed order: unknown box, text field, checkbox, image, then
        // selection list, so the first control present decides the result.
        if (displayUnknownSelector) {
            CheckBox checkbox = (CheckBox) userElementView.findViewById(R.id.unknown_ckView);
            if (checkbox.isChecked())
                return "unknown";
        }

        if (userInputView != null) {
            String val = userInputView.getText().toString();
            // With no text, an unknown flag set from a saved answer still reports "unknown".
            if (val.isEmpty() && isUnknown)
                val = "unknown";
            return val;
        }

        if (checkboxView != null) {
            if (checkboxView.isChecked())
                return Boolean.TRUE.toString();
            else
                return Boolean.FALSE.toString();
        }

        // Image state is reported only as "true" or "". The file itself is obtained through
        // getImageFileToSave.
        if (dataType.equals(IMAGE)) {

            // If the delete image option was selected, then return true
            if (deleteImage)
                return "true";

            // If there is no image file, then there was no value
            if (imageFile == null)
                return "";

            return "true";
        }

        if (displayType.equals(SELECTION)) {
            String selectedData = "";
            // Single select returns the first selected ID in tile order. Multiple select joins all
            // selected IDs with spaces in tile order, e.g. "a c" for tiles a and c.
            if (!multipleSelectionAllowed) {
                for (PageLayoutElementTile t : selectionTiles) {
                    if (t.isSelected()) {
                        return t.getItemID();
                    }
                }
                return selectedData;
            } else {
                for (PageLayoutElementTile t : selectionTiles) {
                    if (t.isSelected()) {
                        selectedData += t.getItemID() + " ";
                    }
                }
                return selectedData.trim();
            }
        }
        return "";
    }

    /**
     * Text fields compare getValueAsText with the loaded baseline. Any element with a boolean
     * checkbox always reports a change. Images report a change only when a new file exists, and
     * selections compare getValueAsText with the baseline.
     */
    public boolean hasValueChanged() {
        // Because getValueAsText returns "unknown" while the box is ticked, ticking unknown on a
        // field loaded with a value counts as a change.
        if (userInputView != null) {
            String curValue = getValueAsText();
            if (!curValue.equals(initialValueText))
                return true;
        } else if (checkboxView != null) {
            return true;
        } else if (imageFile != null) {
            // imageFile is set only by capture, selection or setImageFile, and cleared when a
            // saved image answer is loaded.
            return true;
        } else if (selectionItems != null) {
            return !getValueAsText().equals(initialValueText);
        }
        return false;
    }

    /**
     * Returns "" when the value passes and otherwise the error message to show. "Value required"
     * is only returned when checkRequired is true. A JSONException while reading the rules, or
     * number text that does not parse, is logged, and the value is treated as valid.
     */
    public String validate(boolean checkRequired) {

        // Read before the try, so it uses the same ordering rules as getValueAsText, including
        // "unknown" from the box.
        String curValue = getValueAsText();

        try {
            // If the user selected unknown, then do not do any additional
            // validation of the field.
            if (isUnknownValue())
                return "";

            // An empty value can fail only the required or nullCheck rules here. The type checks
            // below skip empty text, except the selection count.
            if (curValue.isEmpty()) {

                if (required && checkRequired)
                    return "Value required";

                // Reads nullCheck directly. A missing or empty errorMessage falls back to the
                // default text.
                if (nullCheck != null && nullCheck.has("allowed") && !nullCheck.getBoolean("allowed")) {
                    String errorMessage = "";
                    if (nullCheck.has("errorMessage"))
                        errorMessage = nullCheck.getString("errorMessage");

                    if (errorMessage == null || errorMessage.isEmpty())
                        errorMessage = "Value cannot be null";

                    return errorMessage;
                }
            }

            if (dataType.equals(NUMBER)) {
                if (!curValue.isEmpty() && rangeCheck != null) {
                    // Bounds are inclusive: a value equal to min or max passes. Text that is not a
                    // number passes here, as it does without a range check; the answer built for
                    // submitting then refuses it.
                    double val = Double.parseDouble(curValue);
                    boolean isOutOfRange = false;
                    // With min 0 and max 120, an input of 120 passes and 120.5 fails.
                    if (rangeCheck.has("min") && val < rangeCheck.getDouble("min"))
                        isOutOfRange = true;
                    if (rangeCheck.has("max") && val > rangeCheck.getDouble("max"))
                        isOutOfRange = true;
                    if (isOutOfRange) {
                        String errorMessage = "Value out of range";
                        if (rangeCheck.has("errorMessage"))
                            errorMessage = rangeCheck.getString("errorMessage");
                        return errorMessage;
                    }
                }
            } else if (dataType.equals(DATE)) {
                // The field holds month/day/year text, which is converted to year-month-day so it
                // can be compared with the rule's min and max in that format.
                String formattedDate = Utils.formatDateString(curValue, "MM/dd/yyyy", "yyyy-MM-dd");
                if (!curValue.isEmpty() && rangeCheck != null) {
                    boolean isOutOfRange = false;
                    // The value fails when the date falls before min, or when max falls before the
                    // date.
                    if (rangeCheck.has("min") && Utils.isDate1BeforeDate2(formattedDate, rangeCheck.getString("min"), "yyyy-MM-dd"))
                        isOutOfRange = true;
                    if (rangeCheck.has("max") && Utils.isDate1BeforeDate2(rangeCheck.getString("max"), formattedDate, "yyyy-MM-dd"))
                        isOutOfRange = true;
                    if (isOutOfRange) {
                        String errorMessage = "Value out of range";
                        if (rangeCheck.has("errorMessage"))
                            errorMessage = rangeCheck.getString("errorMessage");
                        return errorMessage;
                    }
                }
            } else if (displayType.equals(SELECTION)) {
                // Uses the running count rather than scanning the tiles.
                if (selectionRequired && numSelections == 0)
                    return "Selection is required";
            } else {
                // Other types check text length. With min 2 and max 5, "abc" passes and "abcdef"
                // fails.
                if (!curValue.isEmpty() && rangeCheck != null) {
                    boolean isOutOfRange = false;
                    if (rangeCheck.has("min")) {
                        int val = rangeCheck.getInt("min");
                        if (curValue.length() < val)
                            isOutOfRange = true;
                    }
                    if (rangeCheck.has("max")) {
                        int val = rangeCheck.getInt("max");
                        if (curValue.length() > val)
                            isOutOfRange = true;
                    }
                    if (isOutOfRange) {
                        String errorMessage = "Value out of range";
                        if (rangeCheck.has("errorMessage"))
                            errorMessage = rangeCheck.getString("errorMessage");
                        return errorMessage;
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    /**
     * Builds an object with itemID and answers, plus code and fieldData when present. Selections
     * give one answer per selected tile, which may be none, and all other elements give exactly
     * one. itemID is put as a double, so a non-numeric itemID throws NumberFormatException to the
     * caller.
     */
    public JSONObject getFormattedAnswer() throws Exception {

        // This will hold one or more answer values
        JSONArray answers = new JSONArray();

        if (displayType.equals(UserInputElement.SELECTION)) {

            for (PageLayoutElementTile t : selectionTiles) {
                if (t.isSelected()) {
                    JSONObject answer = new JSONObject();
                    answer.put("dataType", dataType);
                    answer.put("value", t.getItemID());
                    answers.put(answer);
                }
            }
        } else {
            JSONObject answer = new JSONObject();

            // If unknown is selected, then the value is true
            if (isUnknownValue()) {
                answer.put("dataType", "unknown");
                answer.put("value", true);
            } else {

                answer.put("dataType", dataType);

                String value = getValueAsText();
                if (dataType.equals(UserInputElement.BOOLEAN)) {
                    // Boolean.parseBoolean yields true only for "true", ignoring case, and false
                    // for anything else.
                    answer.put("value", Boolean.parseBoolean(value));
                } else if (dataType.equals(UserInputElement.NUMBER)) {
                    // Empty number text is sent as JSON null. Non-numeric text throws
                    // NumberFormatException out of this method.
                    if (!value.isEmpty())
                        answer.put("value", Double.parseDouble(value));
                    else
                        answer.put("value", JSONObject.NULL);
                } else if (dataType.equals(UserInputElement.DATE)) {
                    // Converts the displayed month/day/year back to year-month-day for submission.
                    String formattedDate = Utils.formatDateString(value, "MM/dd/yyyy", "yyyy-MM-dd");
                    answer.put("value", formattedDate);
                } else {
                    answer.put("value", value);
                }
            }
            answers.put(answer);
        }

        // This includes a single or multiple answers
        JSONObject dataContent = new JSONObject();
        dataContent.put("itemID", Double.parseDouble(itemID));
        dataContent.put("answers", answers);

        if (code != null)
            dataContent.put("code", code);
        if (fieldData != null)
            dataContent.put("fieldData", fieldData);

        return dataContent;
    }

    /**
     * Seeds the picker from the field's month/day/year text, or today's date when it is empty, and
     * writes the chosen date back in the same format. It reads userInputView but writes to
     * dateView, and the touch listener passes that same field as dateView. The text is expected to
     * hold three slash-separated numbers.
     */
    private void showCalendar(final EditText dateView) {

        String currentDateStr = userInputView.getText().toString();

        // Default to today's date when no date was entered
        if (currentDateStr == null || currentDateStr.isEmpty()) {
            currentDateStr = Utils.getTodayDate("MM/dd/yyyy");
        }

        String currentDateComponents[] = currentDateStr.split("/");

        // Index 0 is the month, 1 the day and 2 the year.
        int year = Integer.valueOf(currentDateComponents[2]);
        int month = Integer.valueOf(currentDateComponents[0]);
        int day = Integer.valueOf(currentDateComponents[1]);

        // DatePicker months count from 0, so the text month 3 becomes 2.
        month--;

        OnDateSetListener listener = new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Time chosenDate = new Time();
                // monthOfYear arrives 0-based, which Time.set also expects, so no adjustment is
                // needed on the way back.
                chosenDate.set(dayOfMonth, monthOfYear, year);
                long dtDob = chosenDate.toMillis(true);
                CharSequence strDate = DateFormat.format("MM/dd/yyyy", dtDob);
                dateView.setText(strDate.toString());
            }
        };

        // Launch Date Picker Dialog
        Dialog picker = UIHelper.getHoloDatePicker(dateView.getContext(),
                listener, year, month, day);
        picker.show();
    }

    /**
     * A delete request wins over any captured or chosen file.
     */
    public File getImageFileToSave() {

        // Do not capture a new image if delete image was requested
        if (deleteImage)
            return null;

        return imageFile;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMultiElement() {
        return isMultiElement;
    }

    public void setMultiElement(boolean isMultiElement) {
        this.isMultiElement = isMultiElement;
    }

    /**
     * Returns the loaded baseline, not what is on screen now.
     */
    public String getUserInputValue() {
        return initialValueText;
    }

    /**
     * Replaces the baseline that hasValueChanged compares against.
     */
    public void setUserInputValue(String userInputValue) {
        this.initialValueText = userInputValue;
    }

    public String getItemId() {
        return itemID;
    }

    public void setItemId(String itemId) {
        this.itemID = itemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Must be set before the view is built, because the watcher is attached only while building.
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    /**
     * Without a handler, the capture and choose buttons do nothing.
     */
    public void setImageHandler(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    public ImageHandler getImageHandler() {
        return imageHandler;
    }

    /**
     * Sets the file that hasValueChanged and getImageFileToSave see, without updating the preview.
     */
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Called after a click on the unknown box has already updated isUnknown and the text field.
     */
    public void setUnknownListener(OnClickListener unknownListener) {
        this.unknownListener = unknownListener;
    }

    /**
     * Called after a tile tap has updated numSelections and applied the single-selection rule.
     */
    public void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }
}
