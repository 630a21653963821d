/*
 * Shows a grid or list of remote images, one per URL string. Each row is inflated from
 * item_image_remote and its SimpleDraweeView is given the item's URL, so the image loads through
 * Fresco. Items are supplied later through setItems rather than in the constructor, and the count
 * is 0 until then.
 */
package com.belvivo.dataschool.common;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ImageAdapter2 extends BaseAdapter {
    private static final String TAG = ImageAdapter2.class.getSimpleName();
    private Context context;
    private ArrayList<String> items;
    private int imageSize;

    public ImageAdapter2(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * The list is kept by reference. The caller must notify the adapter itself after changing or
     * replacing it.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    /**
     * Logs the count on every call. When it returns 0 for a null list, getView and getItem are not
     * called, so they do not need their own null checks.
     */
    public int getCount() {
        if (items == null) {
            Logger.logWarn(TAG, "getCount() = " + 0);
            return 0;
        } else {
            Logger.logWarn(TAG, "getCount() = " + items.size());
            return items.size();
        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call, even when a convertView is passed in.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_image_remote, parent, false);

        SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(R.id.photo_imageView);

        // imageSize is passed for both the width and the height argument.
        ImageHelper.setViewLayout(720, itemView, R.id.photo_imageView, imageSize, imageSize, 0, 0, 0, 0, 0, 0, 0, 0);
        imageView.setBackgroundResource(R.drawable.common_bg_selector);
        // Each string must parse as a URI. Fresco fetches and decodes the image asynchronously
        // after the view is returned.
        imageView.setImageURI(Uri.parse(items.get(position)));

        return itemView;
    }

}
