package com.obberex.mhc.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCDialog;
import com.obberex.mhc.PageLayoutFragment;
import com.obberex.mhc.helpers.APIResponseHandler;
import com.obberex.mhc.helpers.ImageHandler;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server-driven page-layout elements. create() picks the class for the element's
 * "layoutElementType"; loadData() reads the keys every element has (layoutElementID,
 * layoutElementType, pinToBottom, heightMultiplier). The base class itself renders the two kinds
 * that need no class of their own: an HTML block (HTMLLayoutElement, shown in the WebView of
 * page_element_layout, the layout UserInputLayoutElement shares) and a modal dialog
 * (ModalDialogLayoutElement, shown as an MHCDialog of type MODAL_PLE as soon as its view is asked
 * for).
 */
public class PageLayoutElement {

    private static final String TAG = "PageLayoutElement";

    /**
     * Receives the measured height of an element, keyed by its layoutElementID.
     */
    public interface LayoutHandler {
        void setElementHeight(String elementID, int height);
    }

    /**
     * The constant names are the "layoutElementType" strings the server sends.
     */
    public enum LayoutElementType {
        HTMLLayoutElement,
        MultiUserInputLayoutElement,
        ListLayoutElement,
        ScrollAreaLayoutElement,
        SelectionListLayoutElement,
        SearchLayoutElement,
        SegmentedControlLayoutElement,
        MultiLabelItemLayoutElement,
        FullWidthButtonLayoutElement,
        ModalDialogLayoutElement;

        /**
         * Returns null for a null or unknown name.
         */
        public static LayoutElementType fromString(String typeName) {
            if (typeName == null) return null;
            for (LayoutElementType type : values()) {
                if (type.name().equals(typeName)) {
                    return type;
                }
            }
            return null;
        }
    }

    protected FragmentActivity context;
    protected ArrayList<PageLayoutElement> elements = new ArrayList<PageLayoutElement>();
    protected View pageLayoutElementView;
    protected APIResponseHandler apiResponseHandler;
    protected String pageParameters;
    protected LayoutHandler layoutHandler;
    protected ImageHandler imageHandler;
    protected String layoutElementID = "";
    protected LayoutElementType layoutElementType;
    /**
     * Share of the int passed to getPageElementView that the element's block takes; 0 keeps the
     * layout's own height.
     */
    protected float heightMultiplier = 0;
    protected boolean pinToBottom = false;
    protected PageLayoutFragment parentPage;

    // HTMLLayoutElement
    String html = "";

    // ModalDialogLayoutElement
    String title = "";
    String message = "";
    ArrayList<String> buttonTitles = new ArrayList<String>();
    ArrayList<String> buttonLinks = new ArrayList<String>();
    MHCDialog modalDialog;

    public PageLayoutElement(FragmentActivity context) {
        this.context = context;
    }

    /**
     * Builds the element object for the JSON's "layoutElementType" without loading it; the caller
     * runs loadData. Returns null for a missing or unknown type, which callers report as an older
     * app version.
     */
    public static PageLayoutElement create(FragmentActivity context, JSONObject elementData, PageLayoutFragment parentPage) throws JSONException {
        if (elementData == null || !elementData.has("layoutElementType")) {
            return null;
        }
        LayoutElementType type = LayoutElementType.fromString(elementData.getString("layoutElementType"));
        if (type == null) {
            return null;
        }

        PageLayoutElement element;
        switch (type) {
            case HTMLLayoutElement:
            case ModalDialogLayoutElement:
                element = new PageLayoutElement(context);
                break;
            case MultiUserInputLayoutElement:
                element = new UserInputLayoutElement(context);
                break;
            case ListLayoutElement:
                element = new CollectionLayoutElement(context);
                break;
            case ScrollAreaLayoutElement:
                element = new ScrollAreaLayoutElement(context);
                break;
            case SelectionListLayoutElement:
                element = new SelectionListLayoutElement(context);
                break;
            case SearchLayoutElement:
                element = new SearchLayoutElement(context);
                break;
            case SegmentedControlLayoutElement:
                element = new SegmentedControlLayoutElement(context);
                break;
            case MultiLabelItemLayoutElement:
                element = new MultiLabelItemLayoutElement(context);
                break;
            case FullWidthButtonLayoutElement:
                element = new FullWidthButtonLayoutElement(context);
                break;
            default:
                return null;
        }
        element.layoutElementType = type;
        element.parentPage = parentPage;
        return element;
    }

    /**
     * Reads the keys common to all elements, plus the content of the kinds the base class renders.
     * Subclasses call this first.
     */
    public boolean loadData(JSONObject elementData) throws JSONException {
        if (elementData.has("layoutElementID")) {
            layoutElementID = elementData.getString("layoutElementID");
        }
        if (elementData.has("layoutElementType")) {
            LayoutElementType type = LayoutElementType.fromString(elementData.getString("layoutElementType"));
            if (type != null) {
                layoutElementType = type;
            }
        }
        if (elementData.has("pinToBottom")) {
            pinToBottom = elementData.getBoolean("pinToBottom");
        }
        if (elementData.has("heightMultiplier")) {
            heightMultiplier = (float) elementData.getDouble("heightMultiplier");
        }

        if (LayoutElementType.HTMLLayoutElement.equals(layoutElementType)) {
            if (elementData.has("html")) html = elementData.getString("html");
        } else if (LayoutElementType.ModalDialogLayoutElement.equals(layoutElementType)) {
            if (elementData.has("title")) title = elementData.getString("title");
            if (elementData.has("message")) message = elementData.getString("message");
            buttonTitles.clear();
            buttonLinks.clear();
            if (elementData.has("buttons")) {
                JSONArray buttons = elementData.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    buttonTitles.add(button.getString("title"));
                    buttonLinks.add(button.has("inAppLink") ? button.getString("inAppLink") : "");
                }
            }
        }
        return true;
    }

    /**
     * The base class styles nothing of its own; container elements pass the call to their children.
     */
    public void applyTheme() {
        for (PageLayoutElement element : elements) {
            element.applyTheme();
        }
    }

    /**
     * The int is the page's screen width as PageLayoutFragment passes it; a heightMultiplier above 0
     * sizes the HTML block to that share of it. A modal element shows its dialog here and returns an
     * empty, hidden view.
     */
    public View getPageElementView(FragmentActivity activity, int activityHeight) {
        if (LayoutElementType.ModalDialogLayoutElement.equals(layoutElementType)) {
            showModalDialog(activity);
            pageLayoutElementView = new View(activity);
            pageLayoutElementView.setVisibility(View.GONE);
            return pageLayoutElementView;
        }

        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.page_element_layout, null);
        pageLayoutElementView.setTag(layoutElementID);
        pageLayoutElementView.findViewById(R.id.inputBlockView).setVisibility(View.GONE);

        WebView webView = pageLayoutElementView.findViewById(R.id.element_webView);
        // Links in the block open through the page's handler instead of inside the block.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.navigateLink(url);
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        int desiredHeight = (int) (activityHeight * heightMultiplier);
        if (desiredHeight > 0) {
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, desiredHeight));
        }
        webView.setVisibility(View.VISIBLE);

        reportHeight(pageLayoutElementView);
        return pageLayoutElementView;
    }

    /**
     * Each button dismisses the dialog and then follows its in-app link through the response
     * handler; the dialog cannot be cancelled otherwise.
     */
    private void showModalDialog(FragmentActivity activity) {
        modalDialog = new MHCDialog(activity, MHCDialog.DialogType.MODAL_PLE);
        modalDialog.setTitle(title);
        modalDialog.setMessage(message);

        ArrayList<Button> buttons = new ArrayList<Button>();
        for (int i = 0; i < buttonTitles.size(); i++) {
            final String link = buttonLinks.get(i);
            Button button = new Button(activity);
            button.setText(buttonTitles.get(i));
            ThemeManager.makeLink(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modalDialog.dismiss();
                    if (apiResponseHandler != null && !link.isEmpty()) {
                        apiResponseHandler.navigateLink(link);
                    }
                }
            });
            buttons.add(button);
        }
        modalDialog.setButtons(buttons);
        modalDialog.show();
    }

    /**
     * Reports the view's height to the layout handler once, after the first layout pass that
     * measures it above 0, under the view's tag.
     */
    protected void reportHeight(final View v) {
        if (layoutHandler == null) return;
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = v.getMeasuredHeight();
                if (height > 0) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutHandler != null) {
                        layoutHandler.setElementHeight(v.getTag().toString(), height);
                    }
                }
            }
        });
    }

    /**
     * Returns the values of the user-input element with this id, searching nested elements; null
     * when no such element is here.
     */
    public JSONArray getUserInputValues(String elementID) {
        if (this instanceof UserInputLayoutElement && layoutElementID.equals(elementID)) {
            try {
                return ((UserInputLayoutElement) this).getUserInputValues();
            } catch (Exception e) {
                return null;
            }
        }
        for (PageLayoutElement element : elements) {
            JSONArray values = element.getUserInputValues(elementID);
            if (values != null) {
                return values;
            }
        }
        return null;
    }

    /**
     * Shows the errors on the user-input element with this id, here or in nested elements.
     */
    public void displayErrorsInElement(String elementID, JSONArray errors) {
        if (this instanceof UserInputLayoutElement && layoutElementID.equals(elementID)) {
            ((UserInputLayoutElement) this).displayErrors(errors);
            return;
        }
        for (PageLayoutElement element : elements) {
            element.displayErrorsInElement(elementID, errors);
        }
    }

    /**
     * Called when the page stops: stops a loading HTML block, closes an open modal dialog and passes
     * the call to nested elements.
     */
    public void onStop() {
        if (modalDialog != null && modalDialog.isShowing()) {
            modalDialog.dismiss();
        }
        if (LayoutElementType.HTMLLayoutElement.equals(layoutElementType) && pageLayoutElementView != null) {
            WebView webView = pageLayoutElementView.findViewById(R.id.element_webView);
            if (webView != null) webView.stopLoading();
        }
        for (PageLayoutElement element : elements) {
            element.onStop();
        }
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }

    public void setPageParameters(String pageParameters) {
        this.pageParameters = pageParameters;
    }

    public void setImageHandler(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    public void setLayoutHandler(LayoutHandler layoutHandler) {
        this.layoutHandler = layoutHandler;
    }

    public PageLayoutFragment getParentPage() {
        return parentPage;
    }

    public String getLayoutElementID() {
        return layoutElementID;
    }

    public LayoutElementType getElementType() {
        return layoutElementType;
    }

    public boolean isPinToBottom() {
        return pinToBottom;
    }

    public float getHeightMultiplier() {
        return heightMultiplier;
    }

    public void setHeightMultiplier(float heightMultiplier) {
        this.heightMultiplier = heightMultiplier;
    }
}
