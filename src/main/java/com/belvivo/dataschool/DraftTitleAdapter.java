/*
 * Shows draft titles and dates in a RecyclerView and turns row clicks into OnItemClickListener
 * calls with the row's adapter position. The adapter itself is the click listener on every row,
 * and bindHolder stores the holder as the row view's tag so that onClick can find it. setItems
 * replaces the list and getItems hands out the live list, so callers can remove entries directly
 * as long as they notify the adapter.
 */
package com.belvivo.dataschool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.belvivo.dataschool.data.DraftResource;
import com.belvivo.dataschool.utils.ImageHelper;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class DraftTitleAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private static final String TAG = DraftTitleAdapter.class.getSimpleName();
    /**
     * Starts empty; setItems may set it to null, which getItemCount reads as zero.
     */
    private ArrayList<DraftResource> items = new ArrayList<DraftResource>();
    private OnItemClickListener itemClickListener = null;

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.draft_title_name_textView);
            dateView = (TextView)itemView.findViewById(R.id.draft_title_date_textView);

            ImageHelper.setViewLayout(720, itemView, R.id.draft_title_name_textView, 0, 0, 20, 0, 20, 12, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.draft_title_name_textView, 30, null);
            ImageHelper.setViewLayout(720, itemView, R.id.draft_title_date_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.draft_title_date_textView, 24, null);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            // The row height is fixed through scaleToWidth; the cast holds because inflation was
            // given the parent.
            layoutParams.height = ImageHelper.scaleToWidth(itemView.getResources(), 130, 720);
            itemView.setLayoutParams(layoutParams);

        }
    }

    @Override
    public int getItemCount() {
        if(items == null) return 0;
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }

    /**
     * Returns the live list, not a copy, and changes made through it show only after a notify
     * call.
     */
    public ArrayList<DraftResource> getItems() {

        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Each row view gets this adapter as its click listener once, when the row is created.
     */
    public TitleViewHolder createHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft_title, parent, false);
        itemView.setOnClickListener(this);
        return new TitleViewHolder(itemView);
    }

    public void bindHolder(final TitleViewHolder holder, final int position) {
        DraftResource item = items.get(position);
        holder.nameView.setText(item.getTitle());
        holder.dateView.setText(item.getDate());
        // The tag holds the holder. onClick reads its adapter position, which follows the rows
        // below a notifyItemRemoved without a rebind.
        holder.itemView.setTag(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TitleViewHolder)holder, position);
    }

    /**
     * Keeps data and clears the old list unless it is the same object, so lists obtained earlier
     * from getItems become empty.
     */
    public void setItems(ArrayList<DraftResource> data) {

        ArrayList<DraftResource> originList = items;
        items = data;

        if(originList != null && originList != items)
            originList.clear();

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(itemClickListener != null)
            itemClickListener.onItemClick(v, ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition());
    }
}
