package com.belvivo.dataschool;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.home;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-25: class notices, their templates, replies and feedback. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the class notices from the drawer and waits for the given number of rows. */
    private static ListView notices(MainActivity main, int rows) throws Exception {
        ListView list = openMenu(main, "ClassNotice").getView().findViewById(R.id.noticelist);
        waitUntil(() -> list.getCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JSONObject stored(String array, int index) throws Exception {
        return standIn.server.state().getJSONArray(array).getJSONObject(index);
    }

    @Test
    public void noticeListGroupedByDayNewestFirst() throws Exception {
        ListView list = notices(home("teacher1", "123456"), 3);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("冬季安全提醒", text(first, R.id.notice_title_textView));
        assertEquals("天气寒冷，请注意保暖。", text(first, R.id.notice_content_textView));
        assertTrue(text(first, R.id.catalog).startsWith("2026/12/10 "));
        assertEquals("期末考试安排", text(second, R.id.notice_title_textView));
        assertEquals(View.GONE, second.findViewById(R.id.catalog).getVisibility());
        assertEquals("元旦活动通知", text(third, R.id.notice_title_textView));
        assertTrue(text(third, R.id.catalog).startsWith("2026/12/08 "));
        assertEquals("一年级(1)班", standIn.server.lastRequest("SchoolNotice/GetClassNotice").getJSONObject("body").getString("className"));
    }
}
