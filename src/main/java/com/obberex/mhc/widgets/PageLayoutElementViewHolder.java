/*
 * Base RecyclerView view holder for page layout elements; each subclass fills its item view from
 * the given item in bindData().
 */
package com.obberex.mhc.widgets;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PageLayoutElementViewHolder extends RecyclerView.ViewHolder {
    public PageLayoutElementViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bindData(PageLayoutElement item);
}
