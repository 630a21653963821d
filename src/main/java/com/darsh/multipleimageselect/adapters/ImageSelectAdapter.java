/*
 * Fills a grid of image tiles for multiple selection. Each tile loads its image path with Glide.
 * When the item's selected flag is set, the tile is dimmed and marked with a check icon. The
 * inflater, items, itemSize and context come from BaseSelectAdapter, and rows are recycled through
 * a ViewHolder kept in the tag.
 */
package com.darsh.multipleimageselect.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

public class ImageSelectAdapter extends BaseSelectAdapter<Image> {

    private static final String TAG = ImageSelectAdapter.class.getSimpleName();

    public ImageSelectAdapter(Context context, ArrayList<Image> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select, null);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view_image_select);
            viewHolder.alphaView = convertView.findViewById(R.id.view_alpha);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The image and the dimming overlay get the same itemSize, so the overlay covers the whole
        // tile.
        viewHolder.imageView.getLayoutParams().width = itemSize;
        viewHolder.imageView.getLayoutParams().height = itemSize;
        viewHolder.alphaView.getLayoutParams().width = itemSize;
        viewHolder.alphaView.getLayoutParams().height = itemSize;

        // Both branches set the alpha and the foreground, so a recycled tile never keeps the mark
        // of its previous item. The cast requires the item layout's root to be a FrameLayout.
        if (items.get(position).selected) {
            viewHolder.alphaView.setAlpha(0.5f);
            ((FrameLayout) convertView).setForeground(ContextCompat.getDrawable(context, R.drawable.ic_done_white));
        } else {
            viewHolder.alphaView.setAlpha(0f);
            ((FrameLayout) convertView).setForeground(null);
        }

        // Only a placeholder is requested here, with no crop, so the image keeps the ImageView's
        // own scaling.
        com.bumptech.glide.Glide.with(context)
                .load(items.get(position).path)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.image_placeholder))
                .into(viewHolder.imageView);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public View alphaView;
    }
}
