/*
 * Pager adapter that shows a list of Views supplied by the caller as pages. It adds each stored
 * View to the pager itself rather than inflating new ones. Replacing the list empties the old list
 * and triggers a refresh, and because every item reports POSITION_NONE, the pager drops and
 * re-adds all pages on each refresh.
 */
package com.belvivo.dataschool;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.utils.Logger;

import java.util.ArrayList;

public class CoverAdapter extends PagerAdapter
{
	/**
	 * 列表
	 */
	private ArrayList<View> views = null;

	/**
	 * 设置列表的内容
	 * 
	 * @param views
	 */
	public void setViews(ArrayList<View> views)
	{
		// When a different list is passed, the old list object is cleared after the swap, so
		// anything else holding it sees it empty; passing the same list leaves it intact.
		ArrayList<View> old = this.views;
		this.views = views;
		if (old != null) {
			if (old != this.views) {
				old.clear();
			}
		}
		this.notifyDataSetChanged();
	}

	public CoverAdapter(ArrayList<View> views)
	{
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		return this.views == null ? 0 : this.views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A View can have only one parent, so it is first detached from the pager holding it and
		// then added at index 0; for positions below the list size the modulo keeps the index,
		// e.g. 2 % 3 = 2.
		if (this.views.get(position % this.views.size()).getParent() != null) {
			((ViewPager) this.views.get(position % this.views.size()).getParent()).removeView(this.views.get(position % this.views.size()));
		}
		((ViewPager) container).addView(this.views.get(position % this.views.size()), 0);
		Logger.logWarn("ds_NewsCoverAdapter", "position = " + position + ", mList.size() = " + this.views.size() + ", position % mList.size() = "
				+ (position % this.views.size()));
		return this.views.get(position % this.views.size());
	}

	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
