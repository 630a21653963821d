/*
 * Grid adapter for one category's menu items, where each cell shows a remote icon and a marquee
 * title at a fixed height chosen by the caller. MoreAppMenuFragment also reads GRID_COLUMNS for
 * the grid's column count and its row-height calculation, so a change to it affects both the cell
 * layout and the computed grid height.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belvivo.dataschool.data.DrawerMenuItem;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class MoreGridAdapter extends BaseAdapter
{
	private static final String TAG = MoreGridAdapter.class.getSimpleName();

	public static final int GRID_COLUMNS = 3;

	/** 数据源 */
	private ArrayList<DrawerMenuItem> items = null;

	/** 上下文 */
	private Context context;

	private int itemHeight = 0;

	/**
	 * 构造
	 */
	public MoreGridAdapter(Context context , ArrayList<DrawerMenuItem> data, int itemHeight)
	{
		this.context = context;
		this.items = data;
		this.itemHeight = itemHeight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount()
	{
		Logger.logWarn(TAG, "getCount() = " + (items == null ? 0 : items.size()));
		return items == null ? 0 : items.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position)
	{
		// Every item reports id 0.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A new cell is inflated on every call and convertView is not used.
		View view = LayoutInflater.from(context).inflate(R.layout.item_more_grid, parent, false);
		DrawerMenuItem item = items.get(position);

		// 测量与适配
		SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.item_icon_imageView);
		ImageHelper.setViewLayout(720, view, R.id.item_icon_imageView, 120, 120, 0, 0, 0, 14, 0, 0, 0, 0);
		iconView.setImageURI(Uri.parse(item.getIconUrl()));

		ImageHelper.setTextSizeAndText(720, view, R.id.item_title_textView, 30, item.getTitle());
		// Selecting the title is what starts its marquee scrolling.
		view.findViewById(R.id.item_title_textView).setSelected(true);	// 启动跑马灯
		
		// Inflating with the GridView as parent gives the cell AbsListView.LayoutParams, so this
		// cast holds; the height is then forced to itemHeight so each cell matches the row height
		// the fragment uses for the grid.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams)view.getLayoutParams();
		params.height = itemHeight;
		view.setLayoutParams(params);
		
		int p = ImageHelper.scaleToWidth(view.getResources(), 10, 720);
		view.setPadding(p, 0, p, 0);
		 
		return view;
	}
}
