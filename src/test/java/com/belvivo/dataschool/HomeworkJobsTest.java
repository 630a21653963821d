/*
 * Robolectric tests that drive MainActivity's homework screens for a teacher account and a parent
 * account, talking to StandInServer. Tests edit the server state directly, through JSON arrays
 * such as Homework, HomeworkReplies and Accounts, to set up a case or force an error. They then
 * check both the visible texts and what the server stored or received, where lastRequest returns
 * the body sent to an endpoint. Each test gets a MainActivity from home, moves between screens
 * with taps and dialogs, and uses waitUntil for asynchronous loads. After a tap that swaps
 * fragments, it idles the main looper. Private helpers at the end make photos, voice recordings,
 * extra replies and lists of shown texts.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.cunoraz.tagview.TagView;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.home;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.pickInDialog;
import static com.belvivo.dataschool.StandInServer.swipeAndTapDelete;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework, its replies and their grades. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobsTest {
    /**
     * JUnit builds a new test class instance for every test method, so each test gets its own
     * StandInServer, and state edits never carry over between tests.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Used only to resolve string resources, so expected dialog texts are compared in the same
     * locale the app shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The extra homework is a copy made by parsing HW-0001's toString(), so renaming it and
     * changing its Date leave HW-0001 itself untouched.
     */
    @Test
    public void listGroupedByDay() throws Exception {
        // A homework whose time reads in neither form is left out; the others still show.
        standIn.server.state().getJSONArray("Homework").put(new JSONObject(standIn.server.find("Homework", "RefId", "HW-0001").toString())
                .put("RefId", "HW-0003").put("Date", "2026-12-03"));
        // Rows come in two kinds: day headers (R.id.catalog) and homework titles. texts reads
        // whichever of the two ids each laid-out child has, in child order.
        RecyclerView rows = homeworkList(home("parent1", "654321"));
        // Each day header is followed by its titles, with the newer day first, and the copied
        // HW-0003 is absent.
        assertEquals(Arrays.asList("2026-12-02 星期三", "口算练习", "2026-12-01 星期二", "背诵古诗"), texts(rows, R.id.catalog, R.id.notice_title_textView));
        // The list request names the account's class in body.className.
        assertEquals("一年级(1)班", standIn.server.lastRequest("StudentJobs/GetClassNoticeHandler").getJSONObject("body").getString("className"));
    }

    @Test
    public void teacherDeletesBySwipe() throws Exception {
        RecyclerView rows = homeworkList(home("teacher1", "123456"));
        // Position 0 is a day header, so row 1 is the first homework.
        swipeAndTapDelete(rows, 1);
        // The confirm text is delete_confirm formatted with the homework's title.
        assertEquals(context.getString(R.string.delete_confirm, "口算练习"), dialogText());
        confirm();
        // That day had a single homework, so its header disappears with it: the count goes from 4
        // to 2.
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("2026-12-01 星期二", "背诵古诗"), texts(rows, R.id.catalog, R.id.notice_title_textView));
        // Deleting a homework also removes the replies tied to it, shown here by JOB-0002
        // disappearing.
        assertNull(standIn.server.find("Homework", "RefId", "HW-0002"));
        assertNull(standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0002"));
    }

    @Test
    public void teacherSeesDetailAndStatistics() throws Exception {
        MainActivity main = home("teacher1", "123456");
        homeworkList(main);
        openRow(main, 1);
        // Detail content arrives asynchronously, so the test waits for the body text before
        // checking the other fields.
        waitUntil(() -> shown(main).contains("完成口算第5页"));
        assertTrue(shown(main).containsAll(Arrays.asList("王芳", "口算练习", "2026-12-02 17:00:00")));
        // For a teacher, the detail screen's bottom button leads to the statistics screen.
        main.findViewById(R.id.bottom_btn_textView).performClick();
        // Idling runs the fragment transaction that the click posted to the main looper; without
        // it, fragment(main) would still return the detail screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkStatisticsFragment);
        // The seeded replies give one entry each to unread, awaiting reply and awaiting score, and
        // none to graded.
        assertTrue(shown(main).containsAll(Arrays.asList("未读(1)", "待回复(1)", "待评分(1)", "已评分(0)")));
    }

    @Test
    public void teacherChecksRepliesByStatus() throws Exception {
        MainActivity main = statistics(home("teacher1", "123456"), 1);
        // Expected student per tab, in the order of tabs below; null means the tab must come back
        // empty.
        String[] students = {"张小明", "陈大伟", "李小红", null};
        int[] tabs = {R.id.unread_container, R.id.wait_reply_container, R.id.wait_score_container, R.id.score_done_container};
        for (int tab = 0; tab < 4; tab++) {
            main.findViewById(tabs[tab]).performClick();
            ListView list = replyList(main, tab);
            // Copied into a fresh local because the lambdas below need an effectively final
            // variable.
            int type = tab;
            // Each tab must send its index as "Type". String.valueOf also gives "null" for a
            // missing request, so the wait keeps polling instead of throwing.
            waitUntil(() -> String.valueOf(standIn.server.lastRequest("StudentJobs/TChecksStudentJobsHandler")).contains("\"Type\":" + type));
            waitUntil(() -> list.getAdapter().getCount() == (students[type] == null ? 0 : 1));
            if (students[tab] != null) {
                assertTrue(shown(list).contains(students[tab]));
            }
        }
    }

    @Test
    public void teacherAssignsHomework() throws Exception {
        MainActivity main = home("teacher1", "123456");
        homeworkList(main);
        // On the list screen the right title button opens the add screen; on that screen the same
        // id submits the form.
        main.findViewById(R.id.title_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkAddFragment);
        main.findViewById(R.id.type_change_imageView).performClick();
        // The type choices come from GetNoticeType, so the dialog is only used once that request
        // was made and the dialog is showing.
        waitUntil(() -> standIn.server.lastRequest("StudentJobs/GetNoticeType") != null && listDialog() != null);
        pickInDialog(1);
        // Class position 0 is already ticked when the dialog opens, so ticking position 1 gives
        // the two classes asserted below.
        main.findViewById(R.id.class_add_imageView).performClick();
        tickClass(1);
        assertEquals("数学", text(main, R.id.type_value_textView));
        assertEquals("一年级(1)班, 一年级(2)班", text(main, R.id.class_value_textView));
        ((TextView) main.findViewById(R.id.title_value_editText)).setText("认识钟表");
        ((TextView) main.findViewById(R.id.content_editText)).setText("在家认识钟表");
        // With seconds = 3, the metadata reports a duration of 3000 ms, and the length label shows
        // "3".
        record(main, 3);
        assertEquals("3", text(main, R.id.voice_length_textView));
        addPhotos(main, photo("clock.jpg"));
        main.findViewById(R.id.title_right_btn).performClick();
        // A successful post returns to the list, which must then contain the new title.
        waitUntil(() -> fragment(main) instanceof HomeworkListFragment && texts(rows(main), R.id.notice_title_textView).contains("认识钟表"));
        assertEquals("作业已发布", ShadowToast.getTextOfLatestToast());
        JSONObject sent = standIn.server.lastRequest("StudentJobs/NewClassNoticeHandler").getJSONObject("body");
        // The recording is sent inline as a base64 data URI of the recorded bytes. Line breaks are
        // removed before comparing, so the check holds whether or not the encoder wraps its
        // output.
        assertEquals(amrDataUri(), sent.getJSONArray("Voices").getJSONObject(0).getString("voiceAmr").replace("\n", ""));
        JSONObject stored = standIn.server.find("Homework", "Title", "认识钟表");
        // Several ticked classes are stored as one JSON array, in the order they were ticked in
        // the dialog.
        assertEquals("[\"一年级(1)班\",\"一年级(2)班\"]", stored.getJSONArray("ClassName").toString());
        assertEquals("数学", stored.getString("Type"));
        assertEquals("在家认识钟表", stored.getString("strContent"));
        assertEquals(1, stored.getJSONArray("Imgs").length());
        // Duration is stored as a string of whole seconds.
        assertEquals("3", stored.getJSONArray("Voices").getJSONObject(0).getString("Duration"));
    }

    @Test
    public void assignChecksAndServerRefusal() throws Exception {
        MainActivity main = home("teacher1", "123456");
        homeworkList(main);
        main.findViewById(R.id.title_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting an empty form shows the type hint first, because the checks run as type, then
        // class, then title, and none of them sends a request.
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.homework_type_hint), dialogText());
        main.findViewById(R.id.type_change_imageView).performClick();
        waitUntil(() -> listDialog() != null);
        pickInDialog(0);
        main.findViewById(R.id.class_add_imageView).performClick();
        // Toggling position 0 unticks the one preset class, so the next submit fails on the class
        // check.
        tickClass(0);
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.class_label_hint), dialogText());
        main.findViewById(R.id.class_add_imageView).performClick();
        tickClass(0);
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.title_label_hint), dialogText());
        // Six photos fill the grid. Tapping its last cell afterwards shows the pic_limit dialog
        // with 6 instead of the source picker.
        addPhotos(main, photo("1.jpg"), photo("2.jpg"), photo("3.jpg"), photo("4.jpg"), photo("5.jpg"), photo("6.jpg"));
        GridView grid = main.findViewById(R.id.photos);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals(context.getString(R.string.pic_limit, 6), dialogText());
        confirm();
        record(main, 2);
        // Removing the recording asks for confirmation, and only after that is its container
        // hidden.
        main.findViewById(R.id.voice_container).findViewById(R.id.remove_imageView).performClick();
        assertEquals(context.getString(R.string.confirm_delete_voice), dialogText());
        confirm();
        assertEquals(View.GONE, main.findViewById(R.id.voice_container).getVisibility());
        // With no classes on the teacher account, the server refuses the post.
        standIn.server.find("Accounts", "LoginName", "teacher1").put("Classes", new JSONArray());
        ((TextView) main.findViewById(R.id.title_value_editText)).setText("口算");
        main.findViewById(R.id.title_right_btn).performClick();
        // Even after a refusal, the screen returns to the list. The toast carries the server's
        // message, and the Homework array keeps its two entries.
        waitUntil(() -> fragment(main) instanceof HomeworkListFragment);
        assertEquals("不是本班成员", ShadowToast.getTextOfLatestToast());
        assertEquals(2, standIn.server.state().getJSONArray("Homework").length());
    }

    @Test
    public void teacherViewsOneReply() throws Exception {
        MainActivity main = replyDetail(home("teacher1", "123456"));
        assertTrue(shown(main).containsAll(Arrays.asList("李小红", "口算完成", "2026-12-02 19:30:00", "完成口算第5页")));
        // An ungraded reply offers the score button and hides the appraisal block.
        assertEquals(View.VISIBLE, main.findViewById(R.id.do_score_textView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appraise_container).getVisibility());
        // For the teacher, the detail request names the reply's student id. Compare the parent
        // case below, which sends a different value.
        assertEquals("[\"S-0102\"]", standIn.server.lastRequest("StudentJobs/SGetNoticeDetailsHandler").getJSONObject("body").getJSONArray("SUserRefId").toString());
    }

    @Test
    public void teacherGradesOneReply() throws Exception {
        MainActivity main = replyDetail(home("teacher1", "123456"));
        main.findViewById(R.id.do_score_textView).performClick();
        // Waits until the praise tags have loaded, since the tags come from a request.
        TagView praise = remarking(main);
        main.findViewById(R.id.star_three_imageView).performClick();
        // Praise tags 0 and 2 and criticism tag 1 give the lists asserted below. Three stars give
        // Score 3.
        praise.getChildAt(0).performClick();
        praise.getChildAt(2).performClick();
        ((TagView) main.findViewById(R.id.criticize_tagView)).getChildAt(1).performClick();
        ((TextView) main.findViewById(R.id.content_editText)).setText("继续努力");
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.confirm_submit_remarking), dialogText());
        confirm();
        // After grading, the app returns to the reply detail, which now shows the appraisal.
        waitUntil(() -> fragment(main) instanceof HomeworkDetailReplyFragment && main.findViewById(R.id.appraise_container).isShown());
        assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
        JSONObject appraise = standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0002").getJSONObject("Appraise");
        // The whole object is compared as a string, so key order and the order of tags inside each
        // array are part of the check.
        assertEquals("{\"Score\":3,\"GoodAppraise\":[\"书写工整\",\"按时完成\"],\"BadAppraise\":[\"粗心大意\"],\"Comment\":\"继续努力\"}", appraise.toString());
        // The comment is shown after the teacher's name and a "老师：" prefix.
        assertEquals("王芳老师：继续努力", text(main, R.id.teacher_comment_textView));
        // Stars light up to the score: with 3, the third star is selected and the fourth is not.
        assertTrue(main.findViewById(R.id.star_three_imageView).isSelected() && !main.findViewById(R.id.star_four_imageView).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.do_score_textView).getVisibility());
        // Going back reloads the statistics: one reply moves from awaiting score to graded.
        main.onBackPressed();
        waitUntil(() -> shown(main).contains("已评分(1)"));
        assertTrue(shown(main).containsAll(Arrays.asList("未读(1)", "待回复(1)", "待评分(0)")));
    }

    @Test
    public void teacherGradesRepliesInBatch() throws Exception {
        // A second reply for another student, so the awaiting-score tab holds two entries.
        reply("JOB-0003", "HW-0002", "S-0103", "陈大伟");
        MainActivity main = statistics(home("teacher1", "123456"), 1);
        main.findViewById(R.id.wait_score_container).performClick();
        ListView list = replyList(main, 2);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The right button turns on select mode. It becomes cancel, and the second button becomes
        // the grading action.
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(Arrays.asList(context.getString(R.string.cancel), context.getString(R.string.remarking)),
                Arrays.asList(text(main, R.id.title_right_btn), text(main, R.id.title_right_second_btn)));
        // Grading with nothing selected does not leave the statistics screen.
        main.findViewById(R.id.title_right_second_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkStatisticsFragment);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        main.findViewById(R.id.title_right_second_btn).performClick();
        // The grading form is submitted unchanged. The assertions below show that both replies get
        // Score 5.
        remarking(main);
        main.findViewById(R.id.title_right_btn).performClick();
        confirm();
        waitUntil(() -> shown(main).contains("已评分(2)"));
        // Both selected replies are graded in one request, with their ids in list order.
        assertEquals("[\"JOB-0002\",\"JOB-0003\"]", standIn.server.lastRequest("StudentJobs/StudentJobGradeHandler").getJSONObject("body").getJSONArray("JobRefId").toString());
        assertEquals(5, standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0003").getJSONObject("Appraise").getInt("Score"));
        assertEquals(5, standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0002").getJSONObject("Appraise").getInt("Score"));
    }

    @Test
    public void selectCancelsAfterFailedReplyLoad() throws Exception {
        MainActivity main = statistics(home("teacher1", "123456"), 1);
        ListView unread = replyList(main, 0);
        // The unread tab loads before the homework is renamed, so only the later tab load fails.
        waitUntil(() -> unread.getAdapter().getCount() == 1);
        // Changing the stored RefId makes every later request for HW-0002 fail with 作业不存在.
        standIn.server.find("Homework", "RefId", "HW-0002").put("RefId", "HW-0009");
        main.findViewById(R.id.wait_score_container).performClick();
        replyList(main, 2);
        waitUntil(() -> "作业不存在".equals(dialogText()));
        confirm();
        // The two taps turn select mode on and then off. The label must read select again even
        // though the tab's list failed to load.
        main.findViewById(R.id.title_right_btn).performClick();
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.select), text(main, R.id.title_right_btn));
    }

    @Test
    public void parentSeesHomeworkReplyAndGrade() throws Exception {
        // putFile stores the bytes and returns their URL. MediaInfo(2000, 0) gives the shadow
        // player a 2000 ms length for that URL, so playback can finish.
        String voice = standIn.server.putFile("JOB-0001.amr", AMR);
        standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0001").put("Voices",
                new JSONArray().put(new JSONObject().put("Url", voice).put("Duration", "2").put("Length", "2")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The homework gets its own 3000 ms recording, used for the switching check at the end.
        String note = standIn.server.putFile("HW-0001.amr", AMR);
        standIn.server.find("Homework", "RefId", "HW-0001").put("Voices",
                new JSONArray().put(new JSONObject().put("Url", note).put("Duration", "3").put("Length", "3")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        // Rows are header, 口算练习, header, 背诵古诗, so position 3 is the homework this parent's student
        // already replied to and had graded.
        openRow(main, 3);
        waitUntil(() -> shown(main).contains("床前明月光"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(main).containsAll(Arrays.asList("背诵古诗", "背诵《静夜思》", "张小明", "已背诵", "按时完成", "王芳老师：很好")));
        // The seeded grade lights four stars, and the fifth stays off.
        assertTrue(main.findViewById(R.id.star_four_imageView).isSelected() && !main.findViewById(R.id.star_five_imageView).isSelected());
        // The bottom reply button stays hidden while this student already has a reply.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_btn_container).getVisibility());
        // The parent's detail request sends this fixed id rather than a student id such as S-0101.
        assertEquals("[\"7A1C2E10-0002-4000-8000-000000000002\"]", standIn.server.lastRequest("StudentJobs/SGetNoticeDetailsHandler").getJSONObject("body").getJSONArray("SUserRefId").toString());
        View play = main.findViewById(R.id.student_reply_voice_icon_container);
        assertEquals("2", text(main, R.id.student_reply_voice_length_textView));
        // The icon stays selected while playing. 2100 ms is past the 2000 ms length, so the
        // completion clears the selection.
        play.performClick();
        assertTrue(play.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(play.isSelected());

        // Tapping the teacher's voice while the reply's plays moves the highlight over to it.
        play.performClick();
        View teacherVoice = main.findViewById(R.id.voice_icon_container);
        teacherVoice.performClick();
        assertTrue(teacherVoice.isSelected() && !play.isSelected());
    }

    @Test
    public void parentSubmitsReply() throws Exception {
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 1);
        // Opening the homework as a parent records the student's id in its Read array on the
        // server.
        waitUntil(() -> main.findViewById(R.id.teacher_main_container).isShown());
        assertTrue(standIn.server.find("Homework", "RefId", "HW-0002").getJSONArray("Read").toString().contains("S-0101"));
        // For a parent, the bottom button opens the reply form.
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkReplyFragment);
        ((TextView) main.findViewById(R.id.title_value_editText)).setText("口算做完了");
        ((TextView) main.findViewById(R.id.content_editText)).setText("第5页全对");
        record(main, 4);
        addPhotos(main, photo("page5.jpg"));
        main.findViewById(R.id.title_right_btn).performClick();
        // A successful submit switches to the reply detail, which shows the new content, and the
        // reply button is hidden from then on.
        waitUntil(() -> fragment(main) instanceof HomeworkDetailReplyFragment && shown(main).contains("第5页全对"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_btn_container).getVisibility());
        JSONObject stored = standIn.server.find("HomeworkReplies", "Title", "口算做完了");
        assertEquals("S-0101", stored.getString("StudentRefId"));
        assertEquals(1, stored.getJSONArray("Imgs").length());
        assertEquals("4", stored.getJSONArray("Voices").getJSONObject(0).getString("Duration"));
        JSONObject sent = standIn.server.lastRequest("StudentJobs/SJobsReplyHandler").getJSONObject("body");
        // ClassNoticeRefId ties the reply to the homework that was opened.
        assertEquals("HW-0002", sent.getString("ClassNoticeRefId"));
        assertEquals(amrDataUri(), sent.getJSONArray("Voices").getJSONObject(0).getString("voiceAmr").replace("\n", ""));
    }

    @Test
    public void parentModifiesReply() throws Exception {
        // An existing reply with title 第一稿, one photo and a 2-second recording, all stored through
        // putFile.
        reply("JOB-0004", "HW-0002", "S-0101", "张小明");
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 1);
        waitUntil(() -> shown(main).contains("第一稿"));
        main.findViewById(R.id.modify_imageView).performClick();
        assertEquals(context.getString(R.string.confirm_modify_homework_reply), dialogText());
        // After confirming, the form opens filled from the reply: its title and the "2" voice
        // length.
        confirm();
        assertTrue(fragment(main) instanceof HomeworkReplyFragment);
        assertEquals("第一稿", text(main, R.id.title_value_editText));
        assertEquals("2", text(main, R.id.voice_length_textView));
        ((TextView) main.findViewById(R.id.title_value_editText)).setText("第二稿");
        main.findViewById(R.id.title_right_btn).performClick();
        waitUntil(() -> fragment(main) instanceof HomeworkDetailReplyFragment && shown(main).contains("第二稿"));
        JSONObject sent = standIn.server.lastRequest("StudentJobs/UpdateSJobsReplyHandler").getJSONObject("body");
        assertEquals("JOB-0004", sent.getString("JobRefId"));
        // The existing photo and recording are sent again. The recording arrives as the same
        // base64 data URI, so the app fetched the stored bytes and re-encoded them.
        assertEquals(1, sent.getJSONArray("Imgs").length());
        assertEquals(amrDataUri(), sent.getJSONArray("Voices").getJSONObject(0).getString("voiceAmr").replace("\n", ""));
        assertEquals("第二稿", standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0004").getString("Title"));
    }

    @Test
    public void modifyReplyWhoseVoiceIsGone() throws Exception {
        // The reply's voice URL points to a file the server never received, so fetching it for
        // resubmission fails.
        reply("JOB-0004", "HW-0002", "S-0101", "张小明").getJSONArray("Voices").getJSONObject(0).put("Url", "http://www.campus-portal.example/SchoolApps/Files/lost.amr");
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 1);
        waitUntil(() -> shown(main).contains("第一稿"));
        main.findViewById(R.id.modify_imageView).performClick();
        confirm();
        main.findViewById(R.id.title_right_btn).performClick();
        // The failure shows download_fail_unknown_reason filled with the voice label. The form
        // stays open and no update request is sent.
        waitUntil(() -> String.format(context.getString(R.string.download_fail_unknown_reason), context.getString(R.string.voice)).equals(dialogText()));
        assertTrue(fragment(main) instanceof HomeworkReplyFragment);
        assertNull(standIn.server.lastRequest("StudentJobs/UpdateSJobsReplyHandler"));
    }

    @Test
    public void parentDeletesReply() throws Exception {
        reply("JOB-0004", "HW-0002", "S-0101", "张小明");
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 1);
        waitUntil(() -> shown(main).contains("第一稿"));
        main.findViewById(R.id.delete_imageView).performClick();
        assertEquals(context.getString(R.string.confirm_delete_homework_reply), dialogText());
        confirm();
        // After deletion the student's reply block is hidden.
        waitUntil(() -> !main.findViewById(R.id.student_main_container).isShown());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0004"));
    }

    @Test
    public void gradedReplyCannotBeModifiedOrDeleted() throws Exception {
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 3);
        waitUntil(() -> shown(main).contains("床前明月光"));
        // A reply that is already graded is refused on the device itself, with the same dialog for
        // modify and delete.
        main.findViewById(R.id.modify_imageView).performClick();
        assertEquals(context.getString(R.string.cannot_modify_delete_homework_reply), dialogText());
        confirm();
        main.findViewById(R.id.delete_imageView).performClick();
        assertEquals(context.getString(R.string.cannot_modify_delete_homework_reply), dialogText());
        confirm();
        // Added only after the graded detail has loaded, so the list shows it when the test goes
        // back and opens row 1.
        JSONObject job = reply("JOB-0004", "HW-0002", "S-0101", "张小明");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openRow(main, 1);
        waitUntil(() -> shown(main).contains("第一稿"));
        // The grade is added after the screen has loaded, so the app still offers modify and
        // delete, and only the server refuses them. This works because reply() put this very
        // object into the state array.
        job.put("Appraise", new JSONObject().put("Score", 2));
        main.findViewById(R.id.delete_imageView).performClick();
        confirm();
        waitUntil(() -> "作业已评分，不能修改或删除".equals(dialogText()));
        confirm();
        main.findViewById(R.id.modify_imageView).performClick();
        confirm();
        main.findViewById(R.id.title_right_btn).performClick();
        waitUntil(() -> "作业已评分，不能修改或删除".equals(dialogText()));
        // Neither refused request changed the stored title.
        assertEquals("第一稿", job.getString("Title"));
    }

    @Test
    public void replyChecksAndServerErrors() throws Exception {
        MainActivity main = home("parent1", "654321");
        homeworkList(main);
        openRow(main, 1);
        waitUntil(() -> main.findViewById(R.id.teacher_main_container).isShown());
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first check on an empty reply form is the title.
        main.findViewById(R.id.title_right_btn).performClick();
        assertEquals(context.getString(R.string.title_label_hint), dialogText());
        confirm();
        addPhotos(main, photo("1.jpg"), photo("2.jpg"), photo("3.jpg"), photo("4.jpg"), photo("5.jpg"), photo("6.jpg"));
        GridView grid = main.findViewById(R.id.photos);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals(context.getString(R.string.pic_limit, 6), dialogText());
        confirm();
        // Added after the form opened, so the server sees this submit as a second reply and
        // refuses it. The app stays on the form.
        reply("JOB-0004", "HW-0002", "S-0101", "张小明");
        ((TextView) main.findViewById(R.id.title_value_editText)).setText("重复");
        main.findViewById(R.id.title_right_btn).performClick();
        waitUntil(() -> "已回复过这份作业".equals(dialogText()));
        assertTrue(fragment(main) instanceof HomeworkReplyFragment);
    }

    @Test
    public void serverErrorsShowDialogs() throws Exception {
        MainActivity main = home("teacher1", "123456");
        RecyclerView rows = homeworkList(main);
        // Removes the second stored homework, so both deleting and opening row 1 get 作业不存在.
        standIn.server.state().getJSONArray("Homework").remove(1);
        swipeAndTapDelete(rows, 1);
        confirm();
        waitUntil(() -> "作业不存在".equals(dialogText()));
        confirm();
        // A failed delete leaves all four list items in place.
        assertEquals(4, rows.getAdapter().getItemCount());
        openRow(main, 1);
        waitUntil(() -> "作业不存在".equals(dialogText()));
        confirm();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3's homework still exists, so its detail opens.
        openRow(main, 3);
        waitUntil(() -> main.findViewById(R.id.homework_detail_main_container).isShown());
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView replies = replyList(main, 0);
        waitUntil(() -> replies.getAdapter().getCount() == 1);
        main.findViewById(R.id.score_done_container).performClick();
        ListView graded = replyList(main, 3);
        waitUntil(() -> graded.getAdapter().getCount() == 1);
        // The graded reply now points at a homework id that doesn't exist. The test then checks
        // that tapping it still shows the teacher part of the reply detail.
        standIn.server.find("HomeworkReplies", "JobRefId", "JOB-0001").put("ClassNoticeRefId", "HW-0009");
        graded.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> main.findViewById(R.id.teacher_main_container).isShown());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.wait_reply_container).performClick();
        // With the homework renamed, loading the awaiting-reply tab fails.
        standIn.server.find("Homework", "RefId", "HW-0001").put("RefId", "HW-0009");
        replyList(main, 1);
        waitUntil(() -> "作业不存在".equals(dialogText()));
        standIn.server.find("Accounts", "LoginName", "teacher1").put("Classes", new JSONArray());
        // Moving to another menu entry and back reloads the list, which now fails because the
        // account has no classes.
        openMenu(main, "SchoolNew");
        openMenu(main, "HomeWork");
        waitUntil(() -> "不是本班成员".equals(dialogText()));
    }

    // ---- helpers

    private static final byte[] AMR = "#!AMR\n voice".getBytes();

    /**
     * The form a recording takes in request bodies: the data-URI prefix followed by standard
     * Base64 of AMR with no line breaks.
     */
    private static String amrDataUri() {
        return "data:audio/amr;base64," + Base64.getEncoder().encodeToString(AMR);
    }

    /** Puts a reply into the stand-in's state, as if sent from another device; it has a photo and a voice note. */
    private JSONObject reply(String id, String homework, String student, String name) throws Exception {
        // A fresh 8×8 photo and the AMR bytes are uploaded with putFile, and their returned URLs
        // go into Imgs and Voices. Date, Title and strContent are fixed, and Appraise is left out,
        // so the reply counts as ungraded.
        JSONObject job = new JSONObject().put("JobRefId", id).put("ClassNoticeRefId", homework).put("StudentRefId", student)
                .put("StudentName", name).put("StudentIcon", "").put("Title", "第一稿").put("strContent", "写了一半")
                .put("Date", "2026-12-03 08:00:00")
                .put("Imgs", new JSONArray().put(standIn.server.putFile(id + ".jpg", Files.readAllBytes(photo(id + ".jpg").toPath()))))
                .put("Voices", new JSONArray().put(new JSONObject().put("Url", standIn.server.putFile(id + ".amr", AMR)).put("Duration", "2").put("Length", "2")));
        // The same object is stored and returned, so a caller's later edits change the server
        // state directly.
        standIn.server.state().getJSONArray("HomeworkReplies").put(job);
        return job;
    }

    /** Opens homework row 1 (口算练习) as the teacher, its statistics, tab 2 and the one reply there. */
    private static MainActivity replyDetail(MainActivity main) throws InterruptedException {
        statistics(main, 1);
        main.findViewById(R.id.wait_score_container).performClick();
        ListView list = replyList(main, 2);
        // In this fixture only one reply awaits a score, so its row is at position 0.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The detail loads asynchronously. The student part being shown marks that loading has
        // finished.
        waitUntil(() -> main.findViewById(R.id.student_main_container).isShown());
        return main;
    }

    /** Waits for the grading screen's tags; returns the praise tags. */
    private static TagView remarking(MainActivity main) throws InterruptedException {
        // Runs the pending fragment transaction before checking which screen is current.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof HomeworkRemarkingFragment);
        TagView praise = main.findViewById(R.id.praise_tagView);
        // The praise tags come from a request. The count of 3 is what the grading tests rely on
        // when they tap positions 0 to 2.
        waitUntil(() -> praise.getChildCount() == 3);
        return praise;
    }

    /** Records a voice note on the screen's talk button, as long as given (Robolectric's MediaRecorder). */
    private static void record(MainActivity main, int seconds) throws Exception {
        // With storage reported as not mounted, recording would not proceed here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The exact moment the recording starts is not known. So, for both the JVM clock and the
        // Robolectric clock, a file is written for each second from 2 s before to 3 s after "now".
        // That is six names per clock, matching the pattern takecar_voice_yyyMMdd_HHmmss.amr. Each
        // file holds AMR and reports seconds × 1000 as its duration, for example "3000" for 3.
        for (long now : new long[] {System.currentTimeMillis(), ShadowSystem.currentTimeMillis()}) {
            for (long t = now - 2000; t <= now + 3000; t += 1000) {
                File file = new File(AppStorage.getDataDir() + File.separator + "takecar_voice_" + new SimpleDateFormat("yyyMMdd_HHmmss").format(new Date(t)) + ".amr");
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), AMR);
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
            }
        }
        View talk = main.findViewById(R.id.mutil_inpit_btn_speak);
        long t = SystemClock.uptimeMillis();
        // The button is held for 3000 ms of event time whatever seconds is. The length shown comes
        // from the metadata above.
        touch(talk, MotionEvent.ACTION_DOWN, t, 5, 5);
        touch(talk, MotionEvent.ACTION_UP, t + 3000, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are the same value. recycle returns the event to Android's pool
        // once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static File photo(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // An 8×8 black JPEG in the app's cache directory. The same name is overwritten on every
        // call.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Taps the photo grid's add cell, picks the gallery and hands back the photos as the picker does. */
    private static void addPhotos(MainActivity main, File... files) {
        GridView grid = main.findViewById(R.id.photos);
        // The last grid cell opens the source choice. Choice 0 starts the album activity for a
        // result.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        pickInDialog(0);
        // The started intent is taken and answered directly, in place of running the picker. The
        // selection goes back under the "images" extra as Image objects built from the files'
        // names and paths.
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        ArrayList<Image> images = new ArrayList<>();
        for (File file : files) {
            images.add(new Image(0, file.getName(), file.getPath(), true));
        }
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks or unticks a class in the class dialog, then confirms it. */
    private static void tickClass(int position) {
        // The row view is built afresh from the adapter, and toggling its checkbox changes the
        // adapter's selection. The tests then show that closing through cancel_textView applies
        // that selection.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView classes = dialog.findViewById(R.id.select_listView);
        ((CheckBox) classes.getAdapter().getView(position, null, classes).findViewById(R.id.name_checkBox)).toggle();
        dialog.findViewById(R.id.cancel_textView).performClick();
    }

    /** The showing list dialog, or null. */
    private static Dialog listDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with the select list counts, so an earlier alert dialog is never
        // mistaken for it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.select_listView) != null ? dialog : null;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static RecyclerView homeworkList(MainActivity main) throws InterruptedException {
        // openMenu returns the list fragment opened from the HomeWork menu entry.
        Fragment list = openMenu(main, "HomeWork");
        RecyclerView rows = list.getView().findViewById(R.id.homework_recyclerView);
        // Waits for laid-out children as well as adapter items, because texts and
        // findViewByPosition only see rows that exist as views.
        waitUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return rows;
    }

    private static void openRow(MainActivity main, int position) throws InterruptedException {
        // findViewByPosition returns null for a row that is not laid out, which would throw here.
        rows(main).getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the homework row at the position, then its statistics screen. */
    private static MainActivity statistics(MainActivity main, int position) throws InterruptedException {
        homeworkList(main);
        openRow(main, position);
        // The detail must be visible before its bottom button leads anywhere.
        waitUntil(() -> main.findViewById(R.id.homework_detail_main_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.bottom_btn_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView rows(MainActivity main) {
        // Reads from whatever fragment is current, so callers use it only while the list is
        // showing.
        return fragment(main).getView().findViewById(R.id.homework_recyclerView);
    }

    private static ListView replyList(MainActivity main, int tab) {
        HomeworkStatisticsFragment statistics = (HomeworkStatisticsFragment) fragment(main);
        // The statistics screen has one child fragment per tab, marked by the argument Type set to
        // the tab's index. get() throws if that tab's fragment doesn't exist yet.
        return statistics.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("Type") == tab).findFirst().get()
                .getView().findViewById(R.id.data_listView);
    }

    /** Taps the confirm button of the showing dialog. */
    private static void confirm() {
        // Always acts on the latest dialog. Idling then runs whatever the confirm posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the given ids in the list's rows, in order. */
    private static List<String> texts(ViewGroup list, int... ids) {
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, and a child that lacks an id just contributes nothing
        // for it.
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
        // For an activity the walk starts at content_main; otherwise the given object must be a
        // View.
        collect(root instanceof MainActivity ? ((MainActivity) root).findViewById(R.id.content_main) : (View) root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any of its ancestors is hidden, so a hidden subtree
        // adds nothing at all.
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
