/*
 * Page layout element that holds a vertical list of child elements. loadData builds each child
 * from the "layoutElements" JSON array through PageLayoutElement.create and the child's own
 * loadData. getPageElementView inflates the container, hands each child the shared API response
 * handler, page parameters and image handler, adds the children's views and reports the
 * container's measured height to the layout handler once it is laid out. applyTheme styles the
 * container and then each child in turn.
 */
package com.obberex.mhc.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollAreaLayoutElement extends PageLayoutElement {
    private static final String TAG = "ScrollAreaLayoutElement";

    public ScrollAreaLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject layoutElementData) throws JSONException {
        super.loadData(layoutElementData);
        // Children are read only for the ScrollAreaLayoutElement type; other types, or data
        // without "layoutElements", return true with no children.
        if (this.layoutElementType.equals(LayoutElementType.ScrollAreaLayoutElement)) {
            if (layoutElementData.has("layoutElements")) {
                JSONArray elementsArray = layoutElementData.getJSONArray("layoutElements");
                for (int i = 0; i < elementsArray.length(); i++) {
                    JSONObject subData = elementsArray.getJSONObject(i);
                    PageLayoutElement subElement = PageLayoutElement.create(this.context, subData, getParentPage());
                    // The first child that cannot be created or loaded stops the loop with false,
                    // and children added before it stay in elements.
                    if (subElement == null) {
                        return false;
                    }
                    if (!subElement.loadData(subData)) {
                        return false;
                    }
                    this.elements.add(subElement);
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void applyTheme() {
        // getPageElementView must run first, since this styles the inflated pageLayoutElementView.
        ThemeManager.styleScrollAreaBlock(this.pageLayoutElementView);
        Iterator it = this.elements.iterator();
        while (it.hasNext()) {
            ((PageLayoutElement) it.next()).applyTheme();
        }
    }

    @Override
    public View getPageElementView(FragmentActivity parentActivity, int page) {
        this.pageLayoutElementView = LayoutInflater.from(parentActivity).inflate(R.layout.ple_scrollarea_layout, null);
        this.pageLayoutElementView.setTag("");
        loadPageElementView(parentActivity, page, this.pageLayoutElementView);
        return this.pageLayoutElementView;
    }

    public View loadPageElementView(FragmentActivity parentActivity, int page, final View v) {
        v.setTag(this.layoutElementID);
        // The inflated root must be a LinearLayout. Each child gets the handlers and parameters
        // before its own view is built.
        LinearLayout areaElementView = (LinearLayout) v;
        for (PageLayoutElement element : this.elements) {
            element.setApiResponseHandler(this.apiResponseHandler);
            element.setPageParameters(this.pageParameters);
            element.setImageHandler(this.imageHandler);
            areaElementView.addView(element.getPageElementView(parentActivity, page));
        }
        v.setTag(this.layoutElementID);
        v.setTag(this.layoutElementID);
        // Reports the measured height once, after the first layout pass.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int elementHeight = v.getMeasuredHeight();
                // A zero height keeps the listener attached until a later pass gives a size; the
                // tag set above is the key passed to setElementHeight.
                if (elementHeight > 0) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (ScrollAreaLayoutElement.this.layoutHandler != null) {
                        ScrollAreaLayoutElement.this.layoutHandler.setElementHeight(v.getTag().toString(), elementHeight);
                    }
                }
            }
        });
        v.clearFocus();
        return v;
    }

    public ArrayList<PageLayoutElement> getElements() {
        // Returns the live list, so callers' changes affect what loadPageElementView adds.
        return this.elements;
    }

    public void setElements(ArrayList<PageLayoutElement> elements) {
        this.elements = elements;
    }
}
