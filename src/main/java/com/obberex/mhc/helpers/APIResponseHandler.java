package com.obberex.mhc.helpers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiver of the outcome of a server call made on behalf of a screen (MhcFragment implements it).
 * Tasks and page layout elements report failures through setError/setAPIException followed by
 * showError, pass a response's "extraData" to setUnReportedPoints and finish with
 * displayEarnedPoints.
 */
public interface APIResponseHandler {

    /**
     * Opens an in-app link.
     */
    void navigateLink(String link);

    /**
     * Takes the optional "extraData" object of a response (unreportedPointChange,
     * modalDialogLayoutElement, clientActions).
     */
    void setUnReportedPoints(JSONObject extraData);

    /**
     * Shows a page layout element described by the given JSON in a modal dialog.
     */
    void displayModalPageLayoutElement(JSONObject extraData);

    /**
     * Shows any pending point change and processes the extra data stored by setUnReportedPoints.
     */
    void displayEarnedPoints();

    /**
     * Runs the server's client actions, each an object with "name" and "parameters".
     */
    void handleClientActions(JSONArray clientActions);

    /**
     * Keeps the errorCode and errorMessage of a failed response for showError.
     */
    void setError(JSONObject error);

    /**
     * Records that the call itself failed (no usable response).
     */
    void setAPIException();

    /**
     * Shows the error recorded by setError or setAPIException.
     */
    void showError();
}
