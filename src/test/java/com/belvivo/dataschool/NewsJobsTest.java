/*
 * Robolectric tests for the school news list in NewsFragment: its first page, loading more at the
 * end of the list, pull to refresh, the cover pager, opening an article in WebViewFragment, and
 * how it handles a failed or empty reply. Each test logs in, and openNews opens the news entry
 * from the drawer and waits for rows, storing the activity and list in fields that rowText and the
 * tests then read. Data is shaped by editing StandInServer's JSON state before or between loads,
 * and request bodies are read back from its last requests.
 */
package com.belvivo.dataschool;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.pull;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school news list with its covers, and an article. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Set by openNews, so rowText and any use of these fields need openNews to have run first in
     * the same test.
     */
    private MainActivity main;
    private ListView list;

    private NewsFragment openNews() throws Exception {
        main = StandInServer.home("teacher1", "123456");
        NewsFragment news = (NewsFragment) StandInServer.openMenu(main, "SchoolNew");
        list = news.getView().findViewById(R.id.newslist);
        // More than 1 because, in every count these tests check, position 0 is an extra row ahead
        // of the news; an empty reply still leaves a count of 1.
        waitUntil(() -> list.getCount() > 1);
        return news;
    }

    private String rowText(int position, int id) {
        // A null convertView makes the adapter inflate and bind a fresh row, which works for
        // positions that are not laid out and is never attached to the list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The cover page of the pager showing the given title. */
    private View cover(ViewPager covers, String title) {
        // Only pages the pager has already created as children are searched, so a page not yet
        // built gives null; callers wrap this in waitUntil when the pager may still be rebuilding.
        for (int i = 0; i < covers.getChildCount(); i++) {
            View page = covers.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.cover_textView)).getText().toString())) return page;
        }
        return null;
    }

    @Test
    public void newsListCoversRefreshAndMore() throws Exception {
        // Editing the stored array before the screen opens means the first load already sees the 3
        // initial news plus 22 older ones, 25 in all.
        JSONArray stored = standIn.server.state().getJSONArray("SchoolNews");
        for (int i = 0; i < 22; i++) {
            stored.put(new JSONObject().put("RefId", "OLD-" + i).put("Title", "旧闻" + i).put("Content", "")
                    .put("AuditTime", "2026/08/01 08:00:00").put("Url", "/News/Detail.html?RefId=OLD-" + i).put("Cover", ""));
        }
        NewsFragment news = openNews();
        // 21 rows: the 20 news asked for in the request's length, plus the row at position 0.
        assertEquals(21, list.getCount());
        assertEquals("秋季运动会圆满落幕", rowText(1, R.id.item_news_title_textView));
        assertEquals("全校师生参加了为期两天的运动会。", rowText(1, R.id.item_news_summary_textView));
        // The date is shown with dashes and a space between day and time.
        assertEquals("2026-10-20 09:30:00", rowText(1, R.id.item_news_date_textView));
        assertEquals(20, standIn.server.lastRequest("schoolnews/GetSchoolNews").getJSONObject("body").getInt("length"));
        ViewPager covers = news.getView().findViewById(R.id.coverpager);
        // The 22 added entries have an empty Cover, and the pager ends up with 2 pages.
        assertEquals(2, covers.getAdapter().getCount());
        assertTrue(cover(covers, "秋季运动会圆满落幕") != null && cover(covers, "新学期开学典礼") != null);

        // scrolling stops at the end of the list: the next page is asked for
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list.getCount() == 26);
        // The next request asks for 41, which matches the 21 rows then shown plus 20; the reply
        // holds all 25 news, giving 26 rows.
        assertEquals(41, standIn.server.lastRequest("schoolnews/GetSchoolNews").getJSONObject("body").getInt("length"));
        // Position 25 is the 25th news item, the last one stored, so the list keeps the stored
        // order after the initial three.
        assertEquals("旧闻21", rowText(25, R.id.item_news_title_textView));

        // Changes the title of the first stored item, then returns to the top and pulls to
        // refresh.
        stored.getJSONObject(0).put("Title", "运动会获奖名单");
        list.setSelection(0);
        pull(news);
        waitUntil(() -> rowText(1, R.id.item_news_title_textView).equals("运动会获奖名单"));
        // A refresh starts over with one page, so the count drops back from 26 to 21.
        assertEquals(21, list.getCount());
        // The covers are rebuilt from the refreshed data, so the new title appears on a page.
        waitUntil(() -> cover(covers, "运动会获奖名单") != null);
    }

    @Test
    public void rowAndCoverOpenTheArticle() throws Exception {
        NewsFragment news = openNews();
        // Position 2 is the second news item, since position 0 is the extra row.
        list.performItemClick(null, 2, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebViewFragment page = (WebViewFragment) fragment(main);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webView));
        // The article address combines the portal host with the item's Url path, and a Referer
        // header is sent with it.
        assertEquals("http://apps.portal.example/SchoolApps/News/Detail.html?RefId=N-002", web.getLastLoadedUrl());
        assertEquals("http://classcard.example", web.getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("家长开放日通知", ((TextView) page.getView().findViewById(R.id.title_label)).getText().toString());

        // Back returns to the news screen; its fragment and views are looked up again, not reused
        // from before.
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        news = (NewsFragment) fragment(main);
        ViewPager covers = news.getView().findViewById(R.id.coverpager);
        waitUntil(() -> cover(covers, "秋季运动会圆满落幕") != null);
        // The image on the cover page is what opens the article, here the third news item.
        cover(covers, "秋季运动会圆满落幕").findViewById(R.id.cover_imageView).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        page = (WebViewFragment) fragment(main);
        web = shadowOf((WebView) page.getView().findViewById(R.id.webView));
        assertEquals("http://apps.portal.example/SchoolApps/News/Detail.html?RefId=N-003", web.getLastLoadedUrl());
    }

    @Test
    public void serverErrorIgnoredAndEmptyShowsNoData() throws Exception {
        NewsFragment news = openNews();
        // With the array removed the news request fails; the list must keep its 4 rows, show no
        // dialog and stop the refresh spinner.
        standIn.server.state().remove("SchoolNews");
        pull(news);
        // The fragment's private loading flag is read by reflection, so the checks wait until the
        // failed load has fully ended.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(news, "loading"));
        assertEquals(4, list.getCount());
        assertNull(dialogText());
        assertFalse(((SwipeRefreshLayout) news.getView().findViewById(R.id.swipelayout)).isRefreshing());

        // An empty array shows the no-data view and leaves only the single row at position 0.
        standIn.server.state().put("SchoolNews", new JSONArray());
        pull(news);
        View noData = news.getView().findViewById(R.id.no_data_container);
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getCount());
    }
}
