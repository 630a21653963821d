package com.afollestad.sectionedrecyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Stands in for afollestad's SectionedRecyclerViewAdapter (sectioned-recyclerview is served by no
 * registry here): lays the sections out as a header row (view type -2) followed by the section's
 * item rows (view type -1), and maps adapter positions to section and relative position. There are
 * no footers and sections are always expanded.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section, boolean expanded);

    public abstract void onBindFooterViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    /** Lets a header take a whole row of the grid. */
    public void setGridLayoutManager(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == -2 ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /** Section and relative position of an adapter position; the relative position of a header is -1. */
    private int[] sectionAndPosition(int position) {
        int section = 0;
        while (position > getItemCount(section)) {
            position -= getItemCount(section) + 1;
            section++;
        }
        return new int[] {section, position - 1};
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getItemCount(section) + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAndPosition(position)[1] == -1 ? -2 : -1;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int[] sectionAndRelative = sectionAndPosition(position);
        if (sectionAndRelative[1] == -1) {
            onBindHeaderViewHolder(holder, sectionAndRelative[0], true);
        } else {
            onBindViewHolder(holder, sectionAndRelative[0], sectionAndRelative[1], position);
        }
    }
}
