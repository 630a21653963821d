/*
 * Shows a news screen: a swipeable strip of cover articles sits as the header of a pull-to-refresh
 * article list, and tapping a cover or an item opens its page through MainActivity. Covers and
 * news are requested through ApiClient with the handler, and their replies come back to
 * onMessageReceived under what-codes 4 and 3. The adapters and loaded data live in fields that
 * outlast the view, so a recreated view reuses them instead of requesting again. The loading flag
 * keeps one news request in flight at a time, and the scroll, refresh and resume paths all funnel
 * into loadNews.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.Article;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsFragment extends CommonFragment
{
	private static final String TAG = NewsFragment.class.getSimpleName();
	private SwipeRefreshLayout swipeLayout;
	private NewsAdapter newsAdapter;
	private ListView newsList;
	/**
	 * Replaced by a new list on each cover reply; CoverAdapter receives the new list through
	 * setViews.
	 */
	private ArrayList<View> coverViews = new ArrayList<View>();
	private CoverAdapter coverAdapter;
	private ViewPager coverPager;
	private CircleIndicator indicator;
	private View noDataView = null;
	
	/**
	 * Set from each news reply by comparing msg.arg1 with the number of parsed articles.
	 */
	private boolean noMoreData;
	/**
	 * True from the moment loadNews sends a request until the what-3 reply arrives; while it is
	 * set, further loadNews calls return at once.
	 */
	private boolean loading;
	/**
	 * Set only through refreshNews; onResume checks it.
	 */
	private boolean forceRefresh;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    super.onCreateView(inflater, container, savedInstanceState);
	    Logger.logWarn(TAG, "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_news, container, false);
		setTitleBar(true, getString(R.string.title_school_news), null);

		// The adapters survive view recreation, so a request is only made when the matching
		// adapter is first created.
		boolean needLoadCover = false;
		boolean needLoadNews = false;
		if (coverAdapter == null)
		{
			coverAdapter = new CoverAdapter(coverViews);
			needLoadCover = true;
		}
		
		newsList = (ListView)findView(R.id.newslist);
		// The header goes in before setAdapter, which older ListView versions require.
		newsList.addHeaderView(createPagerHeader());
		noDataView = findView(R.id.no_data_container);
		if (newsAdapter == null)
		{
		    needLoadNews = true;
			newsAdapter = new NewsAdapter(getActivity());
		}
		else
		{
		    // A reused adapter already holds data, so the empty-state view must be restored here;
		    // a new adapter leaves it to the first news reply.
		    noDataView.setVisibility(newsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
		newsList.setAdapter(newsAdapter);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItemAtPosition accounts for the header row, so position maps to the right
                // Article.
                Article article = (Article)parent.getItemAtPosition(position);
                CommonActivity activity = (CommonActivity)getActivity();
                if (activity instanceof MainActivity)
                    ((MainActivity)activity).openWebPage("http://apps.portal.example/SchoolApps" + article.getUrl(), article.getTitle(), 2, true);
            }
        });
		swipeLayout = (SwipeRefreshLayout)findView(R.id.swipelayout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
			    Logger.logWarn(TAG, "onRefresh");
				refresh();
			}
		});
		
		if (needLoadCover)
		    loadCovers();
	    if (needLoadNews)
	        loadNews(20);
	    
	    // Load more news once the list has been scrolled to its end
	    newsList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // getCount includes the header row, so this fires when the last row, header
                // included, is visible and scrolling stops.
                if ((scrollState == SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() >= view.getCount() - 1))
                {
                    Logger.logWarn(TAG, "onScrollStateChanged");
                    // The request always starts at offset 0 with a larger page size. With 20
                    // articles plus the header, getCount is 21 and 41 is requested. If a request
                    // is already running, loadNews ignores the call.
                    loadNews(newsList.getCount() + 20);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

	    setupNoDataViews();
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logWarn(TAG, "onResume, getForceRefresh() = " + getForceRefresh());
		// Refreshes on every resume while the flag stays true.
		if (getForceRefresh())
		{
	    	refresh();
		}
	}
	
	private void refresh()
	{
	    try
	    {
            loadCovers();
            loadNews(20);
	    }
        catch (Exception e)
        {
            Logger.logErrorMessage(TAG, "refresh(), " + e.toString());
            e.printStackTrace();
        }
	}

	/**
	 * Flags the news to be reloaded in onResume.
	 */
	public void refreshNews(boolean force)
	{
		forceRefresh = force;
	}

	public boolean getForceRefresh()
	{
		return forceRefresh;
	}
	
	/**
	 * The article is stored as the view's tag so the click listener can recover it from the
	 * clicked view.
	 */
	private View createCoverView(Article article)
	{
		View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_news_cover, null);
		SimpleDraweeView imageView = (SimpleDraweeView)v.findViewById(R.id.cover_imageView);
		imageView.setTag(article);
		imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Article article = (Article)v.getTag();
                CommonActivity activity = (CommonActivity)getActivity();
                if (activity instanceof MainActivity)
                	((MainActivity)activity).openWebPage("http://apps.portal.example/SchoolApps" + article.getUrl(), article.getTitle(), 2, true);
            }
        });
		
		// The decode height uses the same scaleToWidth(416, 720) value as the header height, so
		// the image is decoded at the size the pager shows.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("http://apps.portal.example/SchoolApps" + article.getCover()))
				.setProgressiveRenderingEnabled(true)
				.setLocalThumbnailPreviewsEnabled(true)
				.setResizeOptions(new ResizeOptions(ImageHelper.scaleToWidth(getResources(), 720, 720), ImageHelper.scaleToWidth(getResources(), 416, 720)))
				.build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(imageView.getController())
				.build();
		imageView.setController(controller);
		
        adaptView(720, v, R.id.cover_textView, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0);
		adaptTextView(720, v, R.id.cover_textView, 28, article.getTitle());

		return v;
	}

	
	private View createPagerHeader()
	{
		// Inflating against newsList without attaching gives the view list layout params, whose
		// height is then overridden below.
		View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_news_cover_pager, newsList, false);

		ViewGroup.LayoutParams vp = v.getLayoutParams();
        vp.height = ImageHelper.scaleToWidth(getResources(), 416, 720);
        v.setLayoutParams(vp);
        
        ImageHelper.setViewLayout(720, v, R.id.indicator, 0, 40, 0, 0, 0, 64, 0, 0, 0, 0);
		coverPager = (ViewPager)v.findViewById(R.id.coverpager);
		coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
            @Override
            public void onPageScrollStateChanged(int state)
            {
            	// Keep swiping the covers from starting a pull-to-refresh
            	switch (state)
            	{
            	// Dragging a cover disables pull-to-refresh. Idle turns it back on, and settling
            	// leaves it as set.
            	case ViewPager.SCROLL_STATE_DRAGGING:
            		swipeLayout.setEnabled(false);
            		break;

           		case ViewPager.SCROLL_STATE_IDLE:
            		swipeLayout.setEnabled(true);
            		break;
            	}
            }
        });
		// The adapter outlives the view: the indicator of an earlier view stops following it.
		if (indicator != null)
			coverAdapter.unregisterDataSetObserver(indicator.getDataSetObserver());
		indicator = (CircleIndicator)v.findViewById(R.id.indicator);
		coverPager.setAdapter(coverAdapter);
		indicator.setViewPager(coverPager);
		// Lets the indicator dots follow the number of covers whenever setViews changes them.
		coverAdapter.registerDataSetObserver(indicator.getDataSetObserver());
		
		return v;
	}
	
	private void setupNoDataViews()
    {
        adaptView(720, rootView, R.id.gallery_no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.gallery_no_data_textView, 45, null);
        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }
	
	void loadCovers()
	{
		ApiClient api = new ApiClient(getActivity());
		// Both loaders bump the same requestCount. Cover loads are not guarded by the loading
		// flag, so refresh() can send a cover request while a news request is pending.
		api.getSchoolNewsCover(handler, 4, ++requestCount);
	}
	
	private void loadNews(int pageSize)
	{
		Logger.logWarn(TAG, "getNews: mIsLoading = " + loading);
		if (loading)
			return;
		loading = true;
		// Posted so setRefreshing runs after the current layout pass. When called from
		// onCreateView, the layout has not been measured yet.
		swipeLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeLayout.setRefreshing(true);
            }
        });
		ApiClient api = new ApiClient(getActivity());
		// The what-code 3 routes the reply to the news branch of onMessageReceived.
		api.getSchoolNews(handler, 3, ++requestCount, 0, pageSize);
	}
	
	@Override
    public void onMessageReceived(Message msg, ServerResponse response)
    {
        switch (msg.what)
        {
        // Reply to getSchoolNewsCover, matching the 4 passed in loadCovers.
        case 4:
            // Replies with an error code other than 10000 leave the current covers in place.
            if (response.getErrorCode() != 10000)
                return;

            try
            {
                JSONArray jsonArray = response.getBodyArray();
                coverViews = new ArrayList<View>();
                ArrayList<Article> articles = new ArrayList<Article>();
                if (jsonArray != null)
                {
                    // A malformed entry is logged and skipped, so the pager shows only the covers
                    // that parsed.
                    for (int i = 0; i < jsonArray.length(); ++i)
                    {
                        try
                        {
                            Article article = new Article(jsonArray.getJSONObject(i));
                            articles.add(article);
                            
                            View cover = createCoverView(article);
                            coverViews.add(cover);
                        }
                        catch (JSONException e)
                        {
                            Logger.logErrorMessage(TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                // With no covers, a default drawable fills the header so the pager area is not
                // blank.
                if (coverViews.size() > 0)
                	findView(R.id.newscover).setBackgroundResource(0);
                else
                	findView(R.id.newscover).setBackgroundResource(R.drawable.news_cover_default);
                coverAdapter.setViews(coverViews);
            }
            catch (Exception e)
            {
                Logger.logErrorMessage(TAG, e.toString());
                e.printStackTrace();
            }
            break;
            
        // Reply to getSchoolNews, matching the 3 passed in loadNews.
        case 3:
            // Cleared before the error check so a failed reply does not block later loads.
            loading = false;
            if (response.getErrorCode() != 10000)
            {
                // On error, the spinner stops and the list keeps its previous articles.
                swipeLayout.setRefreshing(false);
                return;
            }

            JSONArray jsonArray = response.getBodyArray();
            ArrayList<Article> articles = new ArrayList<Article>();
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    try
                    {
                        articles.add(new Article(jsonArray.getJSONObject(i)));
                    }
                    catch (JSONException e)
                    {
                        Logger.logErrorMessage(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            }
            // Each reply carries the full list from offset 0, so the adapter receives the whole
            // set each time rather than an appended page.
            newsAdapter.setNews(articles);
            // For example, if arg1 is 41 and only 30 articles parsed, the flag becomes true.
            noMoreData = msg.arg1 > articles.size();
            swipeLayout.setRefreshing(false);
            // Recomputed after every successful reply, so an empty result shows the no-data view.
            noDataView.setVisibility(newsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            break;
        }
    }
}
