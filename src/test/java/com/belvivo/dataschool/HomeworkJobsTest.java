package com.belvivo.dataschool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.home;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-36: homework, its replies and their grades. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobsTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listGroupedByDay() throws Exception {
        RecyclerView rows = homeworkList(home("parent1", "654321"));
        assertEquals(Arrays.asList("2026-12-02 星期三", "口算练习", "2026-12-01 星期二", "背诵古诗"), texts(rows, R.id.catalog, R.id.notice_title_textView));
        assertEquals("一年级(1)班", standIn.server.lastRequest("StudentJobs/GetClassNoticeHandler").getJSONObject("body").getString("className"));
    }

    @Test
    public void teacherDeletesBySwipe() throws Exception {
        RecyclerView rows = homeworkList(home("teacher1", "123456"));
        swipeAndTapDelete(rows, 1);
        assertEquals(context.getString(R.string.delete_confirm, "口算练习"), dialogText());
        confirm();
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("2026-12-01 星期二", "背诵古诗"), texts(rows, R.id.catalog, R.id.notice_title_textView));
        assertNull(standIn.server.find("Homework", "RefId", "HW-0002"));
        assertNull(standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0002"));
    }

    @Test
    public void teacherSeesDetailAndStatistics() throws Exception {
        MainActivity main = home("teacher1", "123456");
        openRow(main, homeworkList(main), 1);
        waitUntil(() -> shown(main).contains("完成口算第5页"));
        assertTrue(shown(main).containsAll(Arrays.asList("王芳", "口算练习", "2026-12-02 17:00:00")));
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkStatisticsFragment);
        assertTrue(shown(main).containsAll(Arrays.asList("未读(1)", "待回复(1)", "待评分(1)", "已评分(0)")));
    }

    @Test
    public void teacherChecksRepliesByStatus() throws Exception {
        MainActivity main = statistics(home("teacher1", "123456"), 1);
        String[] students = {"张小明", "陈大伟", "李小红", null};
        int[] tabs = {R.id.unread_container, R.id.wait_reply_container, R.id.wait_score_container, R.id.score_done_container};
        for (int tab = 0; tab < 4; tab++) {
            main.findViewById(tabs[tab]).performClick();
            ListView list = replyList(main, tab);
            int type = tab;
            waitUntil(() -> standIn.server.lastRequest("StudentJobs/TChecksStudentJobsHandler").toString().contains("\"Type\":" + type));
            waitUntil(() -> list.getAdapter().getCount() == (students[type] == null ? 0 : 1));
            if (students[tab] != null) {
                assertTrue(shown(list).contains(students[tab]));
            }
        }
        assertTrue(shown(main).containsAll(Arrays.asList("未读(1)", "待回复(1)", "待评分(1)", "已评分(0)")));
    }

    // ---- helpers

    private static RecyclerView homeworkList(MainActivity main) throws InterruptedException {
        Fragment list = openMenu(main, "HomeWork");
        RecyclerView rows = list.getView().findViewById(R.id.homework_recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return rows;
    }

    private static void openRow(MainActivity main, RecyclerView rows, int position) throws InterruptedException {
        rows.getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens homework row 1 (口算练习), then its statistics screen. */
    private static MainActivity statistics(MainActivity main, int position) throws InterruptedException {
        openRow(main, homeworkList(main), position);
        waitUntil(() -> main.findViewById(R.id.homework_detail_main_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static ListView replyList(MainActivity main, int tab) {
        HomeworkStatisticsFragment statistics = (HomeworkStatisticsFragment) fragment(main);
        return statistics.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("Type") == tab).findFirst().get()
                .getView().findViewById(R.id.data_listView);
    }

    /** Swipes a row to the left as a finger does, then taps the delete button it uncovers. */
    private static void swipeAndTapDelete(RecyclerView rows, int position) {
        View row = rows.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f, right = rows.getWidth() - 4;
        long t = SystemClock.uptimeMillis();
        touch(rows, MotionEvent.ACTION_DOWN, t, right, y);
        for (int i = 1; i <= 10; i++) {
            touch(rows, MotionEvent.ACTION_MOVE, t + i * 16, right - i * rows.getWidth() / 12f, y);
            draw(rows);
        }
        touch(rows, MotionEvent.ACTION_UP, t + 200, right - 10 * rows.getWidth() / 12f, y);
        draw(rows);
        touch(rows, MotionEvent.ACTION_DOWN, t + 300, right, y);
        touch(rows, MotionEvent.ACTION_UP, t + 350, right, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the confirm button of the showing dialog. */
    private static void confirm() {
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the given ids in the list's rows, in order. */
    private static List<String> texts(ViewGroup list, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                View view = list.getChildAt(i).findViewById(id);
                if (view != null) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
        }
        return texts;
    }

    /** The texts of the shown TextViews under a screen or view. */
    private static List<String> shown(Object root) {
        List<String> texts = new ArrayList<>();
        collect(root instanceof MainActivity ? ((MainActivity) root).findViewById(R.id.content_main) : (View) root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
