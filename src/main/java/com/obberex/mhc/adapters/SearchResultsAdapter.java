package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.widgets.FullWidthButtonLayoutElement;
import com.obberex.mhc.widgets.MultiLabelItemLayoutElement;
import com.obberex.mhc.widgets.PageLayoutElement;
import com.obberex.mhc.widgets.PageLayoutElementViewHolder;

import java.util.List;

/**
 * Adapter for search results. The codes returned by getItemViewType choose the layout in
 * onCreateViewHolder, so the two switches must stay in step.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<PageLayoutElementViewHolder> {

    private static final String TAG = "SearchResultsAdapter";
    private LayoutInflater mInflater;
    private List<PageLayoutElement> mData;

    // data is passed into the constructor
    public SearchResultsAdapter(Context context, List<PageLayoutElement> data) {
        this.mInflater = LayoutInflater.from(context);
        // Holds the caller's list itself, not a copy. Changes to it show up in later counts and
        // binds.
        this.mData = data;
    }

    // inflates the cell layout from xml when needed
    @NonNull
    @Override
    public PageLayoutElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the right layout widget depending on the view type. All search results have either type MultiLabelItem or FullWidthButton. Nothing else gets included
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;
        switch (viewType) {
            // default sits with case 1, so any code other than 3, including 2, gets the
            // multi-label layout.
            default:
            case 1:
                view = mInflater.inflate(R.layout.ple_multilabelitem_layout, parent, false);
                viewHolder = new MultiLabelItemLayoutElement.MultiLabelItemViewHolder(view);
                break;
            case 3:
                view = mInflater.inflate(R.layout.ple_fullwidthbutton_layout, parent, false);
                viewHolder = new FullWidthButtonLayoutElement.FullWidthButtonViewHolder(view);
                break;
        }

        // Every case must build a PageLayoutElementViewHolder, or this cast throws.
        return (PageLayoutElementViewHolder) viewHolder;
    }

    // binds the data to the visible cell views
    @Override
    public void onBindViewHolder(@NonNull PageLayoutElementViewHolder holder, int position) {
        // get the data item based on position
        PageLayoutElement pageLayoutElement = mData.get(position);

        // set the text into the view
        holder.bindData(pageLayoutElement);
    }

    // total number of rows in the list
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // return a code for this cell's view type
    @Override
    public int getItemViewType(int position) {
        PageLayoutElement.LayoutElementType layoutElementType = mData.get(position).getElementType();
        // HTML elements share code 1 with unknown types, so both get the multi-label layout.
        switch (layoutElementType) {
            case HTMLLayoutElement:
                return 1;
            case MultiUserInputLayoutElement:
                return 2;
            case FullWidthButtonLayoutElement:
                return 3;
            default:
                return 1;
        }
    }

    // convenience method for getting data at click position
    PageLayoutElement getItem(int id) {
        // id is a list position, not an element id. Values outside 0 to getItemCount() - 1 throw.
        return mData.get(id);
    }
}
