package com.darsh.multipleimageselect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Stands in for darsh's MultipleImageSelect generic grid adapter (served by no registry here): the
 * base of AlbumSelectAdapter and ImageSelectAdapter, holding their items. Cells are square, a
 * third of the screen width, as AlbumSelectActivity shows them in three columns.
 */
public abstract class BaseSelectAdapter<T> extends BaseAdapter {
    protected ArrayList<T> items;
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemSize;

    public BaseSelectAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemSize = context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
