/*
 * Backs a ListView of homework feedback rows, each showing a status label and a feedback time.
 * getView inflates a row only when no recycled view is passed in. It sizes the new row's text,
 * height and side padding once through bindItemView, then keeps the views in an ItemViewHolder tag
 * that later binds reuse. setFeedbacks swaps the whole list and triggers a redraw. The fragment
 * passed in supplies the strings, the resources and the inflater context.
 */
package com.belvivo.dataschool;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.List;

public class HomeworkFeedbackAdapter extends BaseAdapter {
    private List<HomeworkFeedback> feedbacks = null;
    private CommonFragment fragment = null;

    public HomeworkFeedbackAdapter(CommonFragment fragment, List<HomeworkFeedback> items) {
        this.fragment = fragment;
        feedbacks = items;
    }

    @Override
    public int getCount() {
        // A null list, as given at construction before any data arrives, counts as empty.
        return feedbacks == null ? 0 : feedbacks.size();
    }

    @Override
    public Object getItem(int position) {
        return feedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void bindItemView(View rootView, ItemViewHolder holder) {
        holder.stateText = (TextView) rootView.findViewById(R.id.state_textView);
        // Sizes come from ImageHelper.scaleToWidth with 720 as its last argument and are applied
        // as raw pixels. They are set once here, not on every bind.
        holder.stateText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(rootView.getResources(), 32, 720));

        holder.dateText = (TextView) rootView.findViewById(R.id.date_textView);
        holder.dateText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(rootView.getResources(), 28, 720));

        // The cast relies on the row being inflated with the ListView as parent, which getView
        // does with attachToRoot false.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) rootView.getLayoutParams();
        layoutParams.height = ImageHelper.scaleToWidth(fragment.getResources(), 120, 720);
        rootView.setLayoutParams(layoutParams);

        int margin = ImageHelper.scaleToWidth(rootView.getResources(), 30, 720);
        rootView.setPadding(margin, 0, margin, 0);
    }

    private String getStatusText(int status) {
        // Any status other than 1, 2 or 3, including 0, falls through to the unread string.
        String text = fragment.getString(R.string.unread);
        if (status == 1) {
            text = fragment.getString(R.string.read_done);
        } else if (status == 2) {
            text = fragment.getString(R.string.scored);
        } else if (status == 3) {
            text = fragment.getString(R.string.replied);
        }
        return text;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ItemViewHolder holder;
        View rootView;
        HomeworkFeedback item = feedbacks.get(i);
        if (null == convertView) {
            holder = new ItemViewHolder();
            rootView = LayoutInflater.from(fragment.getActivity()).inflate(
                    R.layout.item_homework_feedback, viewGroup, false);
            bindItemView(rootView, holder);
            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ItemViewHolder) rootView.getTag();
        }

        // Text is rebound on every call, since a recycled row still shows the previous item.
        holder.stateText.setText(getStatusText(item.getState()));
        holder.dateText.setText(item.getFeedbackTime());

        return rootView;
    }

    public void setFeedbacks(List<HomeworkFeedback> list) {
        feedbacks = list;
        notifyDataSetChanged();
    }

    static final class ItemViewHolder {
        TextView dateText;
        TextView stateText;
    }
}
