package com.belvivo.dataschool.common;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private static final String TAG = ImageAdapter.class.getSimpleName();
    private Context context;
    /**
     * These lists are the caller's own: removals and clearItems change them directly.
     */
    private ArrayList<String> paths;
    private ArrayList<Image> images;
    /**
     * Thumbnail edge length in units of a 720-wide design, scaled through ImageHelper.
     */
    private int itemSize;
    private boolean selectable = false;

    public ImageAdapter(Context context, ArrayList<String> paths, int itemSize, boolean selectable) {

        this.context = context;
        this.paths = paths;
        this.itemSize = itemSize;
        this.selectable = selectable;
    }

    /**
     * Paths stay null here, so items come from setImages, or the grid holds only the add cell when
     * selectable.
     */
    public ImageAdapter(Context context, int itemSize, boolean selectable) {

        this.context = context;
        this.itemSize = itemSize;
        this.selectable = selectable;
    }

    /**
     * Builds the trailing add cell: an add icon stretched to fill the square, with its remove
     * button hidden.
     */
    private View createLocalItemView(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.pic_imageView);
        ImageView removeImageView = (ImageView) view.findViewById(R.id.remove_imageView);

        ImageHelper.setViewLayout(720, view, R.id.pic_imageView, itemSize, itemSize, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setViewLayout(720, view, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 10, 10);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.add_icon);
        removeImageView.setVisibility(View.GONE);

        return view;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    /**
     * Only one list is cleared, paths taking precedence. With both lists null it returns early
     * without a refresh.
     */
    public void clearItems() {

        if(paths != null) {
            paths.clear();
        }
        else if(images != null) {
            images.clear();
        }
        else {
            return;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // Images are counted only when paths is null, as getView reads paths whenever it is set.
        // Example: selectable with paths null and 3 images gives 1 + 3 = 4 cells, the last being
        // the add cell.
        int count = selectable ? (paths == null ? 1 : paths.size() + 1) : (paths == null ? 0 : paths.size());

        if(selectable) {
            if(paths == null) {
                count += images == null ? 0 : images.size();
            }
        }
        else {
            if(paths == null) {
                count += images == null ? 0 : images.size();
            }
        }
        Logger.logWarn(TAG, "getCount() = " + count);
        return count;
    }

    /**
     * This reads the same list as getView. When selectable, the add-cell position equals the list
     * size, which is past the end of the list.
     */
    @Override
    public Object getItem(int position) {

        ArrayList<?> container = paths != null ? paths : images;
        return container.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every item reports id 0.
        return 0;
    }

    /**
     * A fresh view is inflated on every call and convertView is never reused. In selectable mode
     * the last position is the add cell: its path stays null, so the early return hands back that
     * cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        String path = null;
        if(selectable) {
            if(position == getCount() - 1) {
                view = createLocalItemView(parent);
            }
            else {
                path = paths == null ? images.get(position).path : paths.get(position);
            }
        }
        else {

            path = paths == null ? images.get(position).path : paths.get(position);
        }

        if(path == null) {
            return view;
        }

        // A substring test, so any path containing a web scheme anywhere counts as remote.
        if(path.contains("http://") || path.contains("https://")) {

            View remoteView = LayoutInflater.from(context).inflate(R.layout.item_image_remote, parent, false);
            SimpleDraweeView imageView = (SimpleDraweeView) remoteView.findViewById(R.id.photo_imageView);

            ImageHelper.setViewLayout(720, remoteView, R.id.photo_imageView, itemSize, itemSize, 0, 0, 0, 0, 0, 0, 0, 0);
            imageView.setBackgroundResource(R.drawable.common_bg_selector);
            imageView.setImageURI(Uri.parse(path));
            ImageView removeImageView = (ImageView) remoteView.findViewById(R.id.remove_imageView);
            ImageHelper.setViewLayout(720, remoteView, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 10, 10);
            if (selectable) {
                removeImageView.setVisibility(View.VISIBLE);
                // The position is stored on the button when the cell is built; after a removal,
                // notifyDataSetChanged rebuilds the cells, so every tag is current again.
                removeImageView.setTag(position);
                removeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unboxes the Integer tag. remove(int) deletes by index, not by value.
                        int itemPosition = (int)view.getTag();
                        ArrayList<?> container = paths != null ? paths : images;
                        container.remove(itemPosition);
                        notifyDataSetChanged();
                    }
                });
            }
            else {
                removeImageView.setVisibility(View.GONE);
            }

            // square item sized to the design width
            ViewGroup.LayoutParams viewLayoutParams = remoteView.getLayoutParams();
            // Overrides the root's XML size so the whole cell, not just the photo, is a square of
            // the scaled item size.
            viewLayoutParams.height = ImageHelper.scaleToWidth(remoteView.getResources(), itemSize, 720);
            viewLayoutParams.width = viewLayoutParams.height;
            remoteView.setLayoutParams(viewLayoutParams);

            return remoteView;
        }
        else {
            View localView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            ImageView imageView = (ImageView) localView.findViewById(R.id.pic_imageView);
            ImageView removeImageView = (ImageView) localView.findViewById(R.id.remove_imageView);

            ImageHelper.setViewLayout(720, localView, R.id.pic_imageView, itemSize, itemSize, 0, 0, 0, 0, 0, 0, 0, 0);
            ImageHelper.setViewLayout(720, localView, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 10, 10);

            // CENTER_CROP fills the square without distortion, and the placeholder shows until
            // Glide finishes loading.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(path)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.image_placeholder))
                    .into(imageView);

            if (selectable) {
                removeImageView.setVisibility(View.VISIBLE);
                removeImageView.setTag(position);
                removeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int itemPosition = (int)view.getTag();
                        ArrayList<?> container = paths != null ? paths : images;
                        container.remove(itemPosition);
                        notifyDataSetChanged();
                    }
                });
            }
            else {
                removeImageView.setVisibility(View.GONE);
            }

            return localView;
        }
    }
}
