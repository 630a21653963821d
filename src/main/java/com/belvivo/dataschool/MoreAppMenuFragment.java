/*
 * Shows the user's navigation menus grouped by category, one header and a three-column grid per
 * category, stacked in a scroll view with pull-to-refresh. Menus are kept in the static map
 * AppCache.categoryMenus. If the map is empty, the view fetches menus from the server (reply
 * message 40); otherwise it builds the screen straight from the map and restores the saved scroll
 * offset. A successful reply rebuilds both the map and the views, and tapping a grid item hands it
 * to MainActivity as a fragment or a web page.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.DrawerMenuItem;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 更多：按类别划分显示功能菜单
 */
public class MoreAppMenuFragment extends CommonFragment
{
	private static final String TAG = MoreAppMenuFragment.class.getSimpleName();

	private LinearLayout contentContainer = null;

	private View progressBar = null;

	private ScrollView scrollView = null;

	private SwipeRefreshLayout swipeRefreshLayout = null;

	/**
	 * True while a menu request is pending; the initial load and the refresh listener both set it,
	 * and message 40 clears it.
	 */
	private boolean loading = false;

	private LayoutInflater inflater = null;

	// 保存当前滚动位置，当导航到其他页之后再返回时，列表滚动到该位置
	private int scrollPosition = -1;

	/**
	 * 每个类别的菜单按每行3个显示
	 */
	private View createCategoryView(String category, ArrayList<DrawerMenuItem> menuItems)
	{
		// Returns null only when an exception occurs while building, and callers skip such
		// categories.
		View view = null;
		try {
			view = inflater.inflate(R.layout.item_more, null, false);
			ImageHelper.setViewLayout(720, view, R.id.more_category_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
			ImageHelper.setTextSizeAndText(720, view, R.id.more_category_textView, 32, category);
			GridView gridView = (GridView) view.findViewById(R.id.more_item_gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					DrawerMenuItem menuItem = menuItems.get(position);
					openMenuItem(menuItem);
					// The offset is stored on the fragment, not the view, so it is still set when
					// onCreateView runs again and restores it.
					scrollPosition = scrollView.getScrollY();
				}
			});
			gridView.setNumColumns(MoreGridAdapter.GRID_COLUMNS);
			gridView.setVerticalSpacing(designToPx(getResources(), 0, 720));	// 每行间距
			MoreGridAdapter adapter = new MoreGridAdapter(getActivity(), menuItems, designToPx(getResources(), 226, 720));
			gridView.setAdapter(adapter);
			// 计算网格的总高度
			int rows = 0;
			int count = gridView.getCount();
			// Row count is the item count divided by the column count, rounded up: 7 items in 3
			// columns give 7 % 3 = 1, so 7 / 3 + 1 = 3 rows.
			if (count % MoreGridAdapter.GRID_COLUMNS != 0) {
				rows = count / MoreGridAdapter.GRID_COLUMNS + 1;
			} else {
				rows = count / MoreGridAdapter.GRID_COLUMNS;
			}
			// Each row is 226 design units, matching the item height given to MoreGridAdapter, and
			// the spacing term is zero like the vertical spacing set above; 3 rows give 678, so
			// every row is laid out at once inside the outer ScrollView.
			int h = rows * 226 + (rows - 1) * 0;
			Logger.logWarn(TAG, "row = " + rows + ", height = " + h);
			adaptView(720, view, R.id.more_item_gridView, 0, h, 20, 0, 20, 0, 0, 0, 0, 0);
		} catch (Exception e) {
			Logger.logErrorMessage(TAG, e.toString());
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * 打开菜单项
	 */
	private void openMenuItem(DrawerMenuItem menuItem)
	{
		if (menuItem == null) {
			return;
		}
		MainActivity activity = (MainActivity) getActivity();
		// Type 1 opens an in-app menu fragment, types 2 and 3 open a web page and pass the type
		// along, and any other type is ignored.
		if (menuItem.getType() == 1) {
			activity.openMenuFragment(menuItem.getLink(), menuItem.getTitle(), true);
		} else if (menuItem.getType() == 2 || menuItem.getType() == 3) {
			activity.openWebPage(menuItem.getLink(), menuItem.getTitle(), menuItem.getType(), true);
		}
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse response)
	{
		ArrayList<DrawerMenuItem> menuItems = null;
		JSONArray results = null;
		DrawerMenuItem item = null;
		switch (msg.what) {
			case 40:
				loading = false;
				swipeRefreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
				// A server error keeps the current categories on screen and only shows the
				// message.
				if (response.getErrorCode() != 10000) { // 服务器错误
					showMessageDialog(response.getErrorMessage());
				} else { // 服务器调用成功
					contentContainer.removeAllViews();

					// 返回结果集
					results = JsonUtils.getJsonArray(response.getBody(), "Menus");
					// The shared cache is emptied before refilling, so the reply replaces every
					// category; items join their category's list in response order.
					AppCache.categoryMenus.clear();
					for (int i = 0; i < results.length(); i++) {
						try {
							item = new DrawerMenuItem(results.getJSONObject(i));
							if (AppCache.categoryMenus.containsKey(item.getCategory())) {
								menuItems = AppCache.categoryMenus.get(item.getCategory());
								menuItems.add(item);
							} else {
								menuItems = new ArrayList<DrawerMenuItem>();
								menuItems.add(item);
								AppCache.categoryMenus.put(item.getCategory(), menuItems);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Categories appear in HashMap key order, not in the order the server sent
					// them; a category whose view fails to build is left out.
					for (String category : AppCache.categoryMenus.keySet()) {
						menuItems = AppCache.categoryMenus.get(category);
						if (createCategoryView(category, menuItems) == null) {
							continue;
						}
						contentContainer.addView(createCategoryView(category, menuItems));
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(layoutInflater, container, savedInstanceState);
		rootView = layoutInflater.inflate(R.layout.fragment_more, container, false);
		inflater = LayoutInflater.from(getActivity());

		contentContainer = (LinearLayout) findView(R.id.more_content_container);
		progressBar = findView(R.id.more_progressBar);
		scrollView = (ScrollView) findView(R.id.more_scrollView);

		swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				// 正在获取
				if (loading) {
					return;
				}

				loading = true;
				swipeRefreshLayout.setRefreshing(true);
				ApiClient apiClient = new ApiClient(getActivity());
				apiClient.getUserNavMenu(handler, 40, ++requestCount);
			}
		});

		// The map lives in AppCache, so it may already hold menus from an earlier visit.
		if (AppCache.categoryMenus == null) {
			AppCache.categoryMenus = new HashMap<String, ArrayList<DrawerMenuItem>>();
		}

		// A network fetch happens only when the cache is empty; a filled cache is reused until the
		// user pulls to refresh.
		if (AppCache.categoryMenus.keySet().size() == 0) {
			loading = true;
			ApiClient apiClient = new ApiClient(getActivity());
			apiClient.getUserNavMenu(handler, 40, ++requestCount);
		} else {
			progressBar.setVisibility(View.GONE);
			ArrayList<DrawerMenuItem> menuItems = null;
			for (String category : AppCache.categoryMenus.keySet()) {
				menuItems = AppCache.categoryMenus.get(category);
				// 创建每一个类别
				View view = createCategoryView(category, menuItems);
				if (view == null) {
					continue;
				}
				contentContainer.addView(view);
			}
			// 恢复列表的滚动位置
			if (scrollPosition != -1) {
				// Posted so the scroll runs after the new category views are laid out; the offset
				// is then reset so it is applied once.
				scrollView.post(new Runnable() {
					@Override
					public void run()
					{
						scrollView.scrollTo(0, scrollPosition);
						scrollPosition = -1;
					}
				});
			}
		}

		// The title is read from the Title argument, with a capital T.
		String title = getArguments().getString("Title");
		setTitleBar(true, title, null);
		return this.rootView;
	}
}
