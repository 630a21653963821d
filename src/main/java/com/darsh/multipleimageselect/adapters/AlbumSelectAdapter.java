/*
 * Fills a grid of album tiles, each showing the album name and its cover image loaded with Glide.
 * It uses the inflater, items, itemSize and context that come from BaseSelectAdapter. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.darsh.multipleimageselect.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Album;

import java.util.ArrayList;

public class AlbumSelectAdapter extends BaseSelectAdapter<Album> {

    public AlbumSelectAdapter(Context context, ArrayList<Album> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row looks its views up once and stores them in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_album_select, null);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view_album_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_view_album_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The size is reapplied on every bind, whether the row is new or recycled, so tiles follow
        // the current itemSize.
        viewHolder.imageView.getLayoutParams().width = itemSize;
        viewHolder.imageView.getLayoutParams().height = itemSize;

        viewHolder.nameView.setText(items.get(position).name);

        // Glide shows the placeholder until the cover loads, then center-crops the cover to the
        // square tile.
        com.bumptech.glide.Glide.with(context)
                .load(items.get(position).cover)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.image_placeholder)
                        .centerCrop())
                .into(viewHolder.imageView);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameView;
    }
}
