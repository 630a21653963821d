package com.afollestad.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stands in for afollestad's SectionedViewHolder (sectioned-recyclerview is served by no registry
 * here): the holder of a section header or item row.
 */
public class SectionedViewHolder extends RecyclerView.ViewHolder {

    public SectionedViewHolder(View itemView) {
        super(itemView);
    }
}
