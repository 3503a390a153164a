/*
 * Collects one or more user inputs described by JSON, renders them as a single inline input or as
 * a list with dividers, and submits their answers to the server. loadData builds the inputs and
 * registers this element as their text watcher, plus value-changed and unknown-checkbox listeners,
 * so it must run before getPageElementView. Those callbacks drive the save and cancel buttons,
 * with isSaveEnabled and isCancelEnabled caching the last state pushed to each button. On save,
 * local validation runs first. Only when it passes are answers serialized and posted; the server's
 * reply maps item errors back onto inputs by id or navigates to a returned link.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ImageHandler;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher itself so typing in any input re-evaluates both buttons through
 * afterTextChanged.
 */
public class UserInputLayoutElement extends PageLayoutElement implements TextWatcher {
    private static final String TAG = "UserInputLayoutElement";

    /**
     * Filled from "topText"; when empty, the header view is hidden rather than shown blank.
     */
    private String header = "";
    private String saveButtonTitle = "";
    private String cancelButtonTitle = "";
    private String progressIndicatorTitle = "";
    /**
     * When true (the default), save stays disabled until at least one input has text, but only
     * while supportsDisabledButtons is also true.
     */
    private boolean inputRequired = true;
    /**
     * Recomputed only when "inputs" is present. When it is false, disableSaveButton,
     * disableCancelButton and setSaveButtonState never disable anything.
     */
    private boolean supportsDisabledButtons = true;
    /**
     * Both flags start true so the first disable calls in loadPageElementView actually run;
     * starting false would make disableSaveButton return immediately and leave the button enabled.
     */
    private boolean isSaveEnabled = true;
    private boolean isCancelEnabled = true;
    /**
     * Passed to every input's validate call, so "validateRequiredInputs": false in the JSON
     * changes how each input judges its own value.
     */
    private boolean validateRequiredInputs = true;

    PageLayoutElementButton saveButton;
    PageLayoutElementButton cancelButton;

    protected LayoutElementType layoutElementType = LayoutElementType.MultiUserInputLayoutElement;

    public ArrayList<UserInputElement> userInputs = new ArrayList<UserInputElement>();
    private ArrayList<UserInputLayoutElement> elements = new ArrayList<UserInputLayoutElement>();
    /**
     * Set by hasErrorsInInputValues to the first invalid input in list order; the save handler
     * moves focus to it.
     */
    UserInputElement firstError;
    /**
     * The most recently built root view, kept so the cancel handler can clear focus on the whole
     * element.
     */
    View pageLayoutElementView;

    public UserInputLayoutElement(FragmentActivity Ac) {
        super(Ac);
    }

    @Override
    public boolean loadData(JSONObject elementData) throws JSONException {
        super.loadData(elementData);
        if (elementData.has("topText"))
            this.header = elementData.getString("topText");
        // Array order becomes both on-screen order and submission order. Each input gets its own
        // listener instances, but they all act on this element's shared button state.
        if (elementData.has("inputs")) {
            JSONArray inputs = elementData.getJSONArray("inputs");
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject elementInfo = inputs.getJSONObject(i);
                UserInputElement userInputElement = new UserInputElement();
                userInputElement.loadData(elementInfo);
                userInputElement.setTextWatcher(this);
                userInputElement.setUnknownListener(new UnknownListener());
                userInputElement.setValueChangedListener(new ValueChangedListener());

                this.userInputs.add(userInputElement);
            }
            // Is button state supported
            this.supportsDisabledButtons = supportsDisabledButtons();
        }
        if (elementData.has("saveButtonTitle"))
            this.saveButtonTitle = elementData.getString("saveButtonTitle");
        if (elementData.has("cancelButtonTitle"))
            this.cancelButtonTitle = elementData.getString("cancelButtonTitle");
        if (elementData.has("progressIndicatorTitle"))
            this.progressIndicatorTitle = elementData.getString("progressIndicatorTitle");
        if (elementData.has("inputRequired"))
            this.inputRequired = elementData.getBoolean("inputRequired");
        if (elementData.has("validateRequiredInputs"))
            this.validateRequiredInputs = elementData.getBoolean("validateRequiredInputs");
        // Always returns true; a value of the wrong type surfaces as a JSONException from the
        // org.json getters instead.
        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity Ac, int ActivityHeight) {
        LayoutInflater inflater = LayoutInflater.from(Ac);
        // Inflated with a null parent, so the returned view is not yet attached to any container.
        pageLayoutElementView = inflater.inflate(R.layout.page_element_layout, null);
        // Set the tag to something to indicate that its not rendered yet
        pageLayoutElementView.setTag("");
        // Kept separate from inflation so an existing view can be passed back in; the tag check
        // there skips re-rendering a view already built for this element.
        return loadPageElementView(Ac, ActivityHeight, pageLayoutElementView);
    }

    public View loadPageElementView(final FragmentActivity Ac, final int ActivityHeight, final View pageLayoutElementView) {
        View multiUserInputView = pageLayoutElementView.findViewById(R.id.inputBlockView);
        WebView webView = pageLayoutElementView.findViewById(R.id.element_webView);

        // For example, an ActivityHeight of 1600 with a multiplier of 0.5 gives 800. A result of
        // zero or less keeps the height from the layout XML, because only positive values are
        // applied further down.
        int desiredHeight = (int) (ActivityHeight * heightMultiplier);

        // The tag equals layoutElementID only after a full render, so an already built view is
        // returned untouched. Fresh views carry "" and fall through.
        if (pageLayoutElementView.getTag().toString().equals(layoutElementID)) {
            return pageLayoutElementView;
        }

        LinearLayout singleEleView = pageLayoutElementView.findViewById(R.id.single_ele_uiView);
        LinearLayout multiEleView = pageLayoutElementView.findViewById(R.id.multi_ele_uiView);
        TextView uiHeader = pageLayoutElementView.findViewById(R.id.ui_header);

        if (!this.header.isEmpty()) {
            ThemeManager.makeHeading1(uiHeader);
            uiHeader.setText(this.header);
            uiHeader.setVisibility(View.VISIBLE);
        } else {
            uiHeader.setVisibility(View.GONE);
        }
        // Exactly one input loads into the fixed single container. Any other count, including
        // zero, takes the list path, which with zero inputs shows an empty list.
        if (userInputs.size() == 1) {
            UserInputElement userInput = userInputs.get(0);
            multiEleView.setVisibility(View.GONE);
            userInput.createOrLoadUserInputElement(Ac, singleEleView);
            singleEleView.setVisibility(View.VISIBLE);
        } else {
            singleEleView.setVisibility(View.GONE);
            // Clearing first stops rows from being duplicated when the same view is loaded again.
            multiEleView.removeAllViews();

            // A divider is added after every input, including the last one.
            for (UserInputElement userInput : userInputs) {
                View userInputElementView = userInput.createOrLoadUserInputElement(Ac, null);
                multiEleView.addView(userInputElementView);
                LayoutInflater inflater = LayoutInflater.from(Ac);
                View dividerView = inflater.inflate(R.layout.page_element_divider_view, null);
                multiEleView.addView(dividerView);
            }

            multiEleView.setVisibility(View.VISIBLE);
        }

        /*
         * Save Button
         */
        saveButton = pageLayoutElementView.findViewById(R.id.ui_save);
        // With an empty title the button gets no text, theme or listeners, yet it is still looked
        // up and passed through the disable logic below.
        if (!this.saveButtonTitle.isEmpty()) {
            saveButton.setText(this.saveButtonTitle);
            ThemeManager.makePageLayoutElementButton(saveButton, Theme.PRIMARY_BUTTON);
            saveButton.setOnTouchListener(buttonTouchListener);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Validation shows errors on every invalid input. Focus is cleared before
                    // being requested so the view still reacts when that input already had focus.
                    if (hasErrorsInInputValues()) {
                        if (firstError != null) {
                            firstError.clearFocus();
                            firstError.requestFocus();
                        }
                        return;
                    } else {
                        // No errors so far
                        View rootView = (View) v.getParent();
                        View rootParent = (View) rootView.getParent();

                        try {
                            // this could return an exception if there was any validation error
                            JSONArray userInputs = getUserInputValues();
                            // Answers are serialized here before the task starts, while image
                            // files are collected later inside doInBackground through
                            // getFilesToUpload.
                            SubmitPageElementTask submitElementTask = new SubmitPageElementTask(Ac, userInputs.toString());
                            if (!progressIndicatorTitle.isEmpty()) {
                                submitElementTask.setStatusMessage(progressIndicatorTitle);
                            }
                            submitElementTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, "There is some error in the inputs. Aborting save!!!!" + e.toString());
                            try {
                                JSONObject error = new JSONObject();
                                error.put("errorMessage", "Invalid data in input field");
                                error.put("errorCode", "");
                                apiResponseHandler.setError(error);
                                apiResponseHandler.showError();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        /*
         * Cancel Button
         */
        cancelButton = pageLayoutElementView.findViewById(R.id.ui_cancel);
        if (!this.cancelButtonTitle.isEmpty()) {
            cancelButton.setText(this.cancelButtonTitle);
            ThemeManager.makePageLayoutElementButton(cancelButton, Theme.SECONDARY_BUTTON);
            cancelButton.setOnTouchListener(buttonTouchListener);
            // Cancel resets every input, then re-evaluates both buttons. Cancel turns off because
            // nothing differs from the start any more, and save follows whether any value remains.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearUserInputValues();
                    UserInputLayoutElement.this.pageLayoutElementView.clearFocus();
                    disableCancelButton();
                    setSaveButtonState();
                }
            });
        }

        // Sets the initial state: save is disabled when input is required and every field is
        // empty, and cancel is disabled when no input has changed. If any input is boolean, both
        // stay enabled.
        disableSaveButton();
        disableCancelButton();

        ThemeManager.makeInputBlock(multiUserInputView);
        if (desiredHeight > 0)
            multiUserInputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, desiredHeight));

        multiUserInputView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        pageLayoutElementView.setTag(layoutElementID);
        if (this.layoutHandler != null) {
            pageLayoutElementView.setTag(layoutElementID);
            // Reports the height only once. The listener removes itself on the first layout pass
            // with a positive measured height, so zero-height passes keep it waiting, and it
            // reports under the tag, which holds layoutElementID.
            pageLayoutElementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int measuredHeight = pageLayoutElementView.getMeasuredHeight();
                    if (measuredHeight > 0) {
                        pageLayoutElementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutHandler != null)
                            layoutHandler.setElementHeight(pageLayoutElementView.getTag().toString(), measuredHeight);
                    }
                }
            });
        }
        pageLayoutElementView.clearFocus();
        return pageLayoutElementView;
    }

    /**
     * Attached to each input's unknown checkbox. Checking it only re-enables save if some input
     * has text and input is required; unchecking disables save only when every input is empty. A
     * view that is not a CheckBox throws ClassCastException at the cast.
     */
    private class UnknownListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            if (checkBox.isChecked()) {
                enableSaveButton();
            } else {
                disableSaveButton();
            }
        }
    }

    /**
     * Unlike the enable and disable helpers, this ignores the cached flag and always writes a
     * state. It disables only when disabling is supported, input is required and all inputs are
     * empty; otherwise it enables.
     */
    private void setSaveButtonState() {
        if (this.saveButton == null) {
            return;
        }
        if (supportsDisabledButtons && this.inputRequired) {
            if (!hasAnyValue()) {
                // No value has been set
                this.saveButton.disable();
                this.isSaveEnabled = false;
                return;
            }
        }
        this.saveButton.enable();
        this.isSaveEnabled = true;
    }

    /**
     * No-op when save is already disabled or missing. Text in any input also leaves it enabled, so
     * callers can invoke this freely after every edit.
     */
    private void disableSaveButton() {
        if (!this.isSaveEnabled) {
            return;
        }
        if (this.saveButton == null) {
            return;
        }
        if (supportsDisabledButtons && this.inputRequired) {
            if (!hasAnyValue()) {
                // No value has been set
                this.saveButton.disable();
                this.isSaveEnabled = false;
            }
        }
    }

    /**
     * Re-enables only when inputRequired is set and some input has text. When inputRequired is
     * false the disable paths never turn save off, so the early return always applies.
     */
    private void enableSaveButton() {
        if (this.isSaveEnabled) {
            return;
        }
        if (this.inputRequired) {
            if (hasAnyValue()) {
                // A value has been set
                this.saveButton.enable();
                this.isSaveEnabled = true;
            }
        }
    }

    /**
     * Disables only when no input differs from its initial value; once disabled, only
     * enableCancelButton can bring it back.
     */
    private void disableCancelButton() {
        if (!this.isCancelEnabled) {
            return;
        }
        if (this.cancelButton == null) {
            return;
        }
        if (supportsDisabledButtons) {
            if (!hasUserInputChanged()) {
                // No value has changed
                this.cancelButton.disable();
                this.isCancelEnabled = false;
            }
        }
    }

    /**
     * No supportsDisabledButtons check is needed, because without it cancel is never disabled and
     * the early return always fires.
     */
    private void enableCancelButton() {
        if (this.isCancelEnabled) {
            return;
        }
        if (hasUserInputChanged()) {
            // A value has changed
            this.cancelButton.enable();
            this.isCancelEnabled = true;
        }
    }

    /**
     * The first input with data type "boolean" turns off button disabling for the whole element.
     * An empty list returns true.
     */
    private boolean supportsDisabledButtons() {
        for (UserInputElement userInput : this.userInputs) {
            if (userInput.getDataType().equals("boolean")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any input reports a change. An empty list gives false, which keeps cancel
     * disabled.
     */
    private boolean hasUserInputChanged() {
        for (UserInputElement userInput : this.userInputs) {
            if (userInput.hasValueChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With zero inputs this returns false, so a required element with no inputs keeps save
     * disabled.
     */
    public boolean hasAnyValue() {
        for (UserInputElement userInput : this.userInputs) {
            if (!userInput.getValueAsText().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inputs whose formatted answer is null are left out. For example, three inputs where the
     * second returns null yield a two-element array holding the first and third.
     */
    public JSONArray getUserInputValues() throws Exception {
        JSONArray userInputValues = new JSONArray();
        for (UserInputElement userInput : this.userInputs) {
            JSONObject answer = userInput.getFormattedAnswer();
            if (answer != null) {
                userInputValues.put(answer);
            }
        }
        return userInputValues;
    }

    /**
     * Only "image" inputs holding a file are included, keyed by item id; if two inputs share an
     * id, the later one's file wins.
     */
    public HashMap<String, File> getFilesToUpload() {
        HashMap<String, File> filesToUpload = new HashMap<String, File>();
        for (UserInputElement userInput : this.userInputs) {
            if (userInput.getDataType().equals("image")) {
                if (userInput.getImageFileToSave() != null) {
                    filesToUpload.put(userInput.getItemId(), userInput.getImageFileToSave());
                }
            }
        }
        return filesToUpload;
    }

    public void clearUserInputValues() {
        for (UserInputElement userInput : this.userInputs) {
            userInput.resetValue();
        }
    }

    /**
     * Checks every input without stopping early, so all errors appear at once. For example, with A
     * valid and B and C invalid, A's error is cleared, B and C show theirs, firstError becomes B
     * and the method returns true. Resetting firstError at the start stops an input from an
     * earlier failed save from being refocused.
     */
    public boolean hasErrorsInInputValues() {
        this.firstError = null;
        boolean hasErrors = false;
        for (UserInputElement userInput : this.userInputs) {
            String errorMessage = userInput.validate(validateRequiredInputs);
            if (!errorMessage.isEmpty()) {
                if (this.firstError == null) {
                    this.firstError = userInput;
                }
                userInput.displayError(errorMessage);
                hasErrors = true;
            } else {
                userInput.clearError();
            }
        }
        return hasErrors;
    }

    /**
     * Each server error goes to the first input whose item id matches "itemID"; unmatched ids are
     * ignored, and a malformed entry is logged and skipped without stopping the rest.
     */
    public void displayErrors(JSONArray errorMessages) {
        for (int i = 0; i < errorMessages.length(); i++) {
            try {
                JSONObject error = errorMessages.getJSONObject(i);
                for (UserInputElement userInput : this.userInputs) {
                    if (userInput.getItemId().equals(error.getString("itemID"))) {
                        userInput.displayError(error.getString("errorMessage"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public float getHeightMultiplier() {
        return heightMultiplier;
    }

    @Override
    public void setHeightMultiplier(float multiplier) {
        this.heightMultiplier = multiplier;
    }

    @Override
    public void applyTheme() {

    }

    public String getSaveButtonTitle() {
        return saveButtonTitle;
    }

    public void setSaveButtonTitle(String saveButtonTitle) {
        this.saveButtonTitle = saveButtonTitle;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public void setCancelButtonTitle(String cancelButtonTitle) {
        this.cancelButtonTitle = cancelButtonTitle;
    }

    public String getProgressIndicatorTitle() {
        return progressIndicatorTitle;
    }

    public void setProgressIndicatorTitle(String progressIndicatorTitle) {
        this.progressIndicatorTitle = progressIndicatorTitle;
    }

    /**
     * Only afterTextChanged does any work; this method and onTextChanged are required by
     * TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Passes the handler on to each input. Inputs exist only after loadData, so calling this
     * earlier reaches none of them.
     */
    @Override
    public void setImageHandler(ImageHandler imageHandler) {
        super.setImageHandler(imageHandler);
        for (UserInputElement userInput : userInputs) {
            userInput.setImageHandler(imageHandler);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying a field while another still has text leaves save enabled, because disable sees
        // a value and enable returns early. When all fields are empty, disable sets the flag false
        // and enable then finds no value, so save stays off. Cancel is only ever enabled here,
        // never disabled.
        if (s.toString().length() == 0) {
            disableSaveButton();
        }
        enableSaveButton();
        enableCancelButton();
    }

    /**
     * Posts the answers, layoutElementID and any pageParameters to provideUserInput, using a file
     * upload call when images are present.
     */
    private class SubmitPageElementTask extends MHCAsyncTask {
        String userInputAnswers;
        String inAppLink = "";
        /**
         * Server-side field errors. When present, onPostExecute shows them on the inputs instead
         * of following inAppLink.
         */
        JSONArray errors;

        public SubmitPageElementTask(Context activityCon, String userInputAnswers) {
            super(activityCon);
            this.userInputAnswers = userInputAnswers;
        }

        /**
         * Returns false after recording a non-success result or any exception on
         * apiResponseHandler, and true otherwise, even when the server returned field errors.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String apiURL = Utils.getUrlForApi("provideUserInput/");
                List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
                // The string concatenation makes a null id arrive as the text "null" rather than
                // being dropped.
                urlParams.add(new NameValuePair("layoutElementID", "" + layoutElementID));
                urlParams.add(new NameValuePair("userInputs", this.userInputAnswers));
                if (pageParameters != null && !pageParameters.isEmpty()) {
                    urlParams.add(new NameValuePair("pageParameters", pageParameters));
                }
                // Image files are sent with the inputs when present
                HashMap<String, File> filesToUpload = getFilesToUpload();
                JSONObject result;
                if (filesToUpload.size() > 0) {
                    // There are files to be uploaded
                    result = Utils.uploadFilesToServer(apiURL, urlParams, filesToUpload);
                } else {
                    result = Utils.getAPIResult(apiURL, urlParams);
                }
                // A missing "status" key makes getString throw; the catch below records that as an
                // API exception.
                if (result.getString("status").equals("success")) {
                    // Points are recorded before "data" is parsed, so they are kept even when
                    // field errors follow.
                    if (result.has("extraData") && apiResponseHandler != null) {
                        apiResponseHandler.setUnReportedPoints(result.getJSONObject("extraData"));
                    }
                    if (result.has("data")) {
                        JSONObject data = result.getJSONObject("data");
                        if (data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if (data.has("inAppLink")) {
                            inAppLink = data.getString("inAppLink");
                        }
                    }
                } else {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(result);
                    }
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                if (apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
            } else {
                if (apiResponseHandler != null) {
                    apiResponseHandler.displayEarnedPoints();
                    if (errors != null) {
                        displayErrors(errors);
                    } else {
                        apiResponseHandler.navigateLink(inAppLink);
                    }
                }
            }
        }
    }

    /**
     * Handles value changes reported by inputs outside the text watcher. Save follows whether any
     * value exists, while cancel is only ever enabled here.
     */
    private class ValueChangedListener implements UserInputElement.ValueChangedListener {
        @Override
        public void processValueChanged() {
            if (hasAnyValue()) {
                enableSaveButton();
                enableCancelButton();
            } else {
                disableSaveButton();
            }
        }
    }

    /**
     * Toggles the pressed look on touch down, and clears it on touch up or cancel. It returns
     * false so the touch is not consumed and click listeners still fire.
     */
    View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PageLayoutElementButton button = (PageLayoutElementButton) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    button.touch(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    button.touch(false);
                    break;
            }
            return false;
        }
    };
}
