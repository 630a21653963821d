package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.data.VerifyCode;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

/**
 * Shows each scanned code's number as a centred TextView, whose size and text size are scaled
 * through ImageHelper against a width of 720. It reads the list it was given directly, so callers
 * change that list and then call notifyDataSetChanged.
 */
public class ScannedItemAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * May be null, in which case getCount reports 0.
     */
    private ArrayList<VerifyCode> items = null;

    public ScannedItemAdapter(Context context, ArrayList<VerifyCode> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        // A new view is built only when none can be recycled; a recycled view just gets new text.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setHeight(ImageHelper.scaleToWidth(context.getResources(), 75, 720));
            textView.setWidth(ImageHelper.scaleToWidth(context.getResources(), 340, 720));
            textView.setTextColor(ContextCompat.getColorStateList(context, R.color.black_fontcolor_selector));
            textView.setBackgroundResource(R.drawable.single_select_item_selector);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(context.getResources(), 32, 720));
        } else {
            textView = (TextView)convertView;
        }

        // Only the code number is shown, not the valid code.
        textView.setText(items.get(position).getCodeNum());
        return textView;
    }
}
