package com.obberex.mhc.widgets;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button across the whole width of the page. Built from JSON it follows its "inAppLink"; built by
 * code (the load-more button of CollectionLayoutElement) it runs the listener given to
 * setClickListener. The button is added to the ple_fullwidthbutton_layout container, the same way
 * for a page view and for a search-result row.
 */
public class FullWidthButtonLayoutElement extends PageLayoutElement {

    private static final String TAG = "FullWidthButtonLE";

    String buttonTitle = "";
    String inAppLink = "";
    View.OnClickListener clickListener;
    PageLayoutElementButton button;

    public FullWidthButtonLayoutElement(FragmentActivity context) {
        super(context);
        // Set here as well, because the load-more button never runs loadData.
        layoutElementType = LayoutElementType.FullWidthButtonLayoutElement;
    }

    @Override
    public boolean loadData(JSONObject elementData) throws JSONException {
        super.loadData(elementData);
        if (elementData.has("buttonTitle")) buttonTitle = elementData.getString("buttonTitle");
        if (elementData.has("inAppLink")) inAppLink = elementData.getString("inAppLink");
        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity activity, int width) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.ple_fullwidthbutton_layout, null);
        pageLayoutElementView.setTag(layoutElementID);
        button = addButton(pageLayoutElementView);
        bindButton(button, this);
        reportHeight(pageLayoutElementView);
        return pageLayoutElementView;
    }

    @Override
    public void applyTheme() {
        if (button != null) {
            ThemeManager.makePageLayoutElementButton(button, Theme.PRIMARY_BUTTON);
        }
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
        if (button != null) button.setText(buttonTitle);
    }

    /**
     * Replaces the default action, which follows inAppLink.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        if (button != null) button.setOnClickListener(getClickListener());
    }

    View.OnClickListener getClickListener() {
        if (clickListener != null) return clickListener;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.navigateLink(inAppLink);
                }
            }
        };
    }

    /**
     * Adds a full-width button to the container inflated from ple_fullwidthbutton_layout.
     */
    static PageLayoutElementButton addButton(View container) {
        PageLayoutElementButton button = new PageLayoutElementButton(container.getContext());
        button.setGravity(Gravity.CENTER);
        int padding = (int) (12 * container.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        ((ViewGroup) container).addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    static void bindButton(PageLayoutElementButton button, FullWidthButtonLayoutElement element) {
        button.setText(element.buttonTitle);
        button.setOnClickListener(element.getClickListener());
    }

    /**
     * Row of SearchResultsAdapter for a full-width button, such as the load-more button.
     */
    public static class FullWidthButtonViewHolder extends PageLayoutElementViewHolder {
        PageLayoutElementButton button;

        public FullWidthButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            button = addButton(itemView);
        }

        @Override
        public void bindData(PageLayoutElement item) {
            if (!(item instanceof FullWidthButtonLayoutElement)) return;
            FullWidthButtonLayoutElement element = (FullWidthButtonLayoutElement) item;
            bindButton(button, element);
            ThemeManager.makePageLayoutElementButton(button, Theme.PRIMARY_BUTTON);
        }
    }
}
