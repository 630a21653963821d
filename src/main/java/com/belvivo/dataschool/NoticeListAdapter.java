/*
 * Feeds the homework list's RecyclerView from a flat list in which header items and homework rows
 * are already interleaved in display order. getItemViewType picks the layout for each position.
 * onCreateViewHolder inflates and sizes the matching holder once, and onBindViewHolder fills it
 * and stores the bound position as the row's tag. Row clicks go through this adapter's onClick,
 * which reads that tag and forwards it to the listener set by the fragment. setItems replaces the
 * list wholesale, and getItems exposes the live list.
 */
package com.belvivo.dataschool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeworkItem;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Builds one list that mixes date group headers (view type 0, items where isHeader is true) and
 * homework rows (view type 1), with click listeners attached to homework rows only.
 */
public class NoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<HomeworkItem> items = new ArrayList<>();
    private CommonFragment fragment = null;
    private boolean showStatus;
    private OnItemClickListener itemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches a homework row's views and sizes them once at creation, so binds only set text,
     * images and status.
     */
    public static class NoticeViewHolder extends RecyclerView.ViewHolder {

        View contentContainer;
        TextView titleView;
        TextView contentView;
        TextView statusView;
        SimpleDraweeView thumbnail;

        public NoticeViewHolder(View itemView, boolean showStatus) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.notice_thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.notice_title_textView);
            contentView = (TextView) itemView.findViewById(R.id.notice_content_textView);
            statusView = (TextView) itemView.findViewById(R.id.notice_status_textView);
            // INVISIBLE rather than GONE keeps the status slot's space, so rows lay out the same
            // whether or not status is shown.
            statusView.setVisibility(showStatus ? View.VISIBLE : View.INVISIBLE);

            // Layout and text sizes are given as values paired with 720 and applied by ImageHelper
            // when the holder is built, not on each bind.
            ImageHelper.setViewLayout(720, itemView, R.id.notice_title_textView,
                    0, 0, 0, 14, 0, 15, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, itemView,
                    R.id.notice_title_textView, 32, null);

            ImageHelper.setViewLayout(720, itemView, R.id.notice_status_textView,
                    100, 0, 0, 16, 0, 0, 0, 5, 0, 5);
            ImageHelper.setTextSizeAndText(720, itemView,
                    R.id.notice_status_textView, 26, null);

            ImageHelper.setTextSizeAndText(720, itemView,
                    R.id.notice_content_textView, 28, null);

            ImageHelper.setViewLayout(720, itemView, R.id.notice_thumbnail,
                    80, 130, 20, 0, 20, 0, 0, 25, 0, 25);
            ImageHelper.setViewLayout(720, itemView, R.id.notice_arrow_imageView,
                    12, 22, 20, 0, 20, 0, 0, 0, 0, 0);

        }
    }

    /**
     * Holds the single text view of a date header row.
     */
    public static class CatalogViewHolder extends RecyclerView.ViewHolder {

        TextView catalogView;

        public CatalogViewHolder(View itemView) {
            super(itemView);
            catalogView = (TextView) itemView.findViewById(R.id.catalog);
            ImageHelper.setViewLayout(720, itemView, R.id.catalog,
                    0, 50, 0, 0, 0, 0, 0, 0, 0, 0);

            ImageHelper.setTextSizeAndText(720, itemView, R.id.catalog,
                    28, null);
        }
    }

    public NoticeListAdapter(CommonFragment fragment, boolean showStatus) {
        this.fragment = fragment;
        this.showStatus = showStatus;
    }

    public ArrayList<HomeworkItem> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public long getItemId(int i) {
        // Every position reports the same id 0, so ids do not tell rows apart.
        return 0;
    }

    public void setItems(ArrayList<HomeworkItem> list) {
        // When a different list is passed, the previous one is cleared. Any caller still holding
        // it, such as a list taken from getItems, then sees it empty. Passing the same list skips
        // the clear.
        ArrayList<HomeworkItem> old = items;
        items = list;
        if (old != null && old != items) {
            old.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // items starts as an empty list, so null is seen here only if setItems was given null.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header items are the ones the list fragment inserts before each date group.
        if (items.get(position).isHeader()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            // The tag is the position stored at the last bind, so it matches the adapter position
            // only until the list changes and rows are rebound.
            itemClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View rootView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_catalog, viewGroup, false);
            return new CatalogViewHolder(rootView);
        } else if (viewType == 1) {
            View rootView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_homework_list, viewGroup, false);
            // Only homework rows get the click listener; header rows are not clickable.
            rootView.setOnClickListener(this);
            return new NoticeViewHolder(rootView, showStatus);
        }

        // getItemViewType returns only 0 or 1, so this line is not reached.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HomeworkItem item = items.get(i);
        switch (viewHolder.getItemViewType()) {
            case 1:
                NoticeViewHolder holder = (NoticeViewHolder) viewHolder;
                holder.titleView.setText(item.getTitle());
                holder.contentView.setText(item.getContent());
                // The thumbnail is loaded by Fresco's SimpleDraweeView from the item's type icon.
                holder.thumbnail.setImageURI(item.getTypeIcon());

                if (showStatus) {
                    // Status values outside 0 to 3 leave the text and background unchanged. On a
                    // recycled holder, those still belong to the row bound before.
                    switch (item.getHwStatus()) {
                        case 0:
                            holder.statusView.setText(fragment.getString(R.string.homework_unread));
                            holder.statusView.setBackgroundResource(R.drawable.corner_round_red);
                            break;
                        case 1:
                            holder.statusView.setText(fragment.getString(R.string.homework_status_wait_submit));
                            holder.statusView.setBackgroundResource(R.drawable.corner_round_hot_pink);
                            break;
                        case 2:
                            holder.statusView.setText(fragment.getString(R.string.homework_status_submitted));
                            holder.statusView.setBackgroundResource(R.drawable.corner_round_orange);
                            break;
                        case 3:
                            holder.statusView.setText(fragment.getString(R.string.homework_status_score_done));
                            holder.statusView.setBackgroundResource(R.drawable.corner_round_blue_light);
                            break;
                    }
                }

                break;
            case 0:
                CatalogViewHolder catalogViewHolder = (CatalogViewHolder) viewHolder;
                catalogViewHolder.catalogView.setText(item.getDateGroup());

                break;
            default:
                break;
        }

        // Set for every view type after binding; onClick reads it back as the position.
        viewHolder.itemView.setTag(i);
    }
}
