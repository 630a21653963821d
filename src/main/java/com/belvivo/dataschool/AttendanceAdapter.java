/*
 * Feeds a list view with rows that each show an AttendanceData entry's item name as the label and
 * its selected value as the value. Each row view is inflated once, sized from a 720-unit design
 * width, and reused through a holder kept in the view's tag. updateRecord copies a new selected
 * value onto the entry with the same item name and refreshes the list. setRecords swaps in a whole
 * new backing list and empties the previous one.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class AttendanceAdapter extends BaseAdapter {

    private ArrayList<AttendanceData> records;
    private Context context = null;
    private LayoutInflater inflater;

    private static final String TAG = AttendanceAdapter.class.getSimpleName();

    public AttendanceAdapter(Context mcontext, ArrayList<AttendanceData> data){
        context = mcontext;
        inflater = LayoutInflater.from(mcontext);
        records = data;
    }

    /**
     * Runs only for freshly inflated rows, so each row view is scaled once. All sizes are in units
     * of a 720-wide design: the row is 80 units high with 30 units of padding on each side.
     */
    private void bindItemLayout(View view){
        ImageHelper.setViewLayout(720, view, R.id.agent_right_arrow_imageView, 12, 22,
                30, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.agent_label_textView,
                30, null);
        ImageHelper.setTextSizeAndText(720, view, R.id.agent_value_textView,
                30, null);

        // The view already has layout params here because getView inflates it against the parent
        // without attaching it.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ImageHelper.scaleToWidth(context.getResources(), 80, 720);
        view.setLayoutParams(layoutParams);

        int defaultPadding = ImageHelper.scaleToWidth(view.getResources(), 30, 720);
        view.setPadding(defaultPadding, 0, defaultPadding, 0);
    }

    /**
     * Matches entries by item name and stops at the first match. If no entry matches, or the list
     * is null, nothing changes and no refresh is sent.
     */
    public void updateRecord(AttendanceData mRecord) {
        if (records == null) return;

        boolean isFound = false;
        for (AttendanceData record : records) {
            if (record.getItemName().equals(mRecord.getItemName())) {
                record.setSelectedValue(mRecord.getSelectedValue());
                isFound = true;
                break;
            }
        }

        if (isFound) {
            notifyDataSetChanged();
            Logger.logWarn(TAG, "mAgentAdapter.notifyDataSetChanged()");
        }
    }

    /**
     * The adapter takes over the list passed in. The previous list is emptied unless it is the
     * same object, since clearing it would then wipe the new data too.
     */
    public void setRecords(ArrayList<AttendanceData> mAttendanceRecords) {

        ArrayList<AttendanceData> oldItems = records;
        records = mAttendanceRecords;

        if (oldItems != null && oldItems != records) {
            oldItems.clear();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(records==null)
            return 0;
        else
            return records.size();
    }

    @Override
    public Object getItem(int position) {
        if(records == null){
            return null;
        }else{
            return records.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        AttendanceHolder holder;
        if(view == null){
            view = inflater.inflate(R.layout.item_agent, parent, false);
            holder = new AttendanceHolder();
            holder.label = (TextView) view.findViewById(R.id.agent_label_textView);
            holder.value = (TextView) view.findViewById(R.id.agent_value_textView);
            bindItemLayout(view);
            view.setTag(holder);
        }else{
            holder = (AttendanceHolder)view.getTag();
        }

        // Reaching here means getCount returned a positive size, so records is not null.
        AttendanceData item = records.get(position);

        holder.label.setText(item.getItemName());
        holder.value.setText(item.getSelectedValue());

        Logger.logWarn(TAG, "item.getSelectedValue() = " + item.getSelectedValue());
        return view;
    }

    /**
     * Caches the two text views so a recycled row skips the findViewById lookups.
     */
    public class AttendanceHolder {
        TextView label;
        TextView value;
    }
}
