/*
 * Shows a list of strings, each as a centered TextView whose height, width and text size are
 * computed through ImageHelper.scaleToWidth with 720. Styling is applied only when a view is
 * created; recycled views just receive new text.
 */
package com.belvivo.dataschool.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> items;

    /**
     * The list is kept by reference, and a null list gives an empty adapter.
     */
    public TextListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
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
        TextView textView;
        // A new TextView is created only when nothing is recycled. A recycled convertView already
        // carries the size, colors and background, so it is only cast back.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setHeight(ImageHelper.scaleToWidth(context.getResources(), 80, 720));
            textView.setWidth(ImageHelper.scaleToWidth(context.getResources(), 340, 720));
            textView.setTextColor(ContextCompat.getColorStateList(context ,R.color.black_fontcolor_selector));
            textView.setBackgroundResource(R.drawable.single_select_item_selector);
            textView.setGravity(Gravity.CENTER);
            // COMPLEX_UNIT_PX makes the scaled value a size in raw pixels rather than sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(context.getResources(), 34, 720));
        } else {
            textView = (TextView) convertView;
        }
        // Text is set on every call, including for recycled views, so no row keeps the text of an
        // earlier position.
        textView.setText(items.get(position));
        return textView;
    }
}
