package com.obberex.mhc.widgets;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list row of up to five text lines ("itemLine1" to "itemLine5"), each styled by its line
 * selector of the theme's multi-label item block. A row with an "inAppLink" shows a chevron and
 * follows the link when tapped. Search results show these rows through MultiLabelItemViewHolder;
 * a collection outside search mode adds the view from getPageElementView.
 */
public class MultiLabelItemLayoutElement extends PageLayoutElement {

    private static final String TAG = "MultiLabelItemLE";

    static final String[] LINE_KEYS = {"itemLine1", "itemLine2", "itemLine3", "itemLine4", "itemLine5"};
    static final String[] LINE_STYLES = {Theme.ITEM_LINE1, Theme.ITEM_LINE2, Theme.ITEM_LINE3, Theme.ITEM_LINE4, Theme.ITEM_LINE5};

    /**
     * One entry per line key; a line the data does not have is "".
     */
    ArrayList<String> lines = new ArrayList<String>();
    String inAppLink = "";
    RowViews rowViews;

    public MultiLabelItemLayoutElement(FragmentActivity context) {
        super(context);
        for (int i = 0; i < LINE_KEYS.length; i++) lines.add("");
    }

    @Override
    public boolean loadData(JSONObject elementData) throws JSONException {
        super.loadData(elementData);
        for (int i = 0; i < LINE_KEYS.length; i++) {
            if (elementData.has(LINE_KEYS[i]) && !elementData.isNull(LINE_KEYS[i])) {
                lines.set(i, elementData.getString(LINE_KEYS[i]));
            }
        }
        if (elementData.has("inAppLink") && !elementData.isNull("inAppLink")) {
            inAppLink = elementData.getString("inAppLink");
        }
        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity activity, int width) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.ple_multilabelitem_layout, null);
        pageLayoutElementView.setTag(layoutElementID);
        rowViews = new RowViews(pageLayoutElementView);
        rowViews.bind(this);
        reportHeight(pageLayoutElementView);
        return pageLayoutElementView;
    }

    @Override
    public void applyTheme() {
        if (rowViews != null) rowViews.applyTheme();
    }

    public String getInAppLink() {
        return inAppLink;
    }

    /**
     * The views of one row, added to the container inflated from ple_multilabelitem_layout: the
     * line labels in a column, and a chevron icon after them.
     */
    static class RowViews {
        View rootView;
        ArrayList<TextView> lineViews = new ArrayList<TextView>();
        Icon chevron;

        RowViews(View container) {
            rootView = container;
            float density = container.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(container.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) (12 * density);
            row.setPadding(padding, padding, padding, padding);

            LinearLayout column = new LinearLayout(container.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < LINE_KEYS.length; i++) {
                TextView line = new TextView(container.getContext());
                column.addView(line, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lineViews.add(line);
            }
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            chevron = new Icon(container.getContext());
            chevron.setPadding((int) (8 * density), 0, 0, 0);
            row.addView(chevron, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ((ViewGroup) container).addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            UIHelper.addTouchFeedback(rootView);
        }

        /**
         * Empty lines are hidden; the row is clickable only when it has a link.
         */
        void bind(final MultiLabelItemLayoutElement item) {
            for (int i = 0; i < lineViews.size(); i++) {
                TextView line = lineViews.get(i);
                String text = item.lines.get(i);
                line.setText(text);
                line.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }

            if (item.inAppLink.isEmpty()) {
                chevron.setVisibility(View.GONE);
                rootView.setOnClickListener(null);
                rootView.setClickable(false);
            } else {
                chevron.setVisibility(View.VISIBLE);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.apiResponseHandler != null) {
                            item.apiResponseHandler.navigateLink(item.inAppLink);
                        }
                    }
                });
            }
        }

        void applyTheme() {
            ThemeManager.styleBlockNoPadding(rootView, Theme.MULTILABEL_ITEM_BOCK);
            for (int i = 0; i < lineViews.size(); i++) {
                ThemeManager.styleFont(lineViews.get(i), Theme.MULTILABEL_ITEM_BOCK, LINE_STYLES[i]);
            }
            ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
        }
    }

    /**
     * Row of SearchResultsAdapter. Other element kinds given to it (such as an HTML block, which
     * the adapter also puts in this holder) show no lines.
     */
    public static class MultiLabelItemViewHolder extends PageLayoutElementViewHolder {
        RowViews rowViews;

        public MultiLabelItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rowViews = new RowViews(itemView);
        }

        @Override
        public void bindData(PageLayoutElement item) {
            MultiLabelItemLayoutElement element;
            if (item instanceof MultiLabelItemLayoutElement) {
                element = (MultiLabelItemLayoutElement) item;
            } else {
                element = new MultiLabelItemLayoutElement(item.context);
            }
            rowViews.bind(element);
            rowViews.applyTheme();
        }
    }
}
