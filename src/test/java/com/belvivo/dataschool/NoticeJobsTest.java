/*
 * Robolectric tests for class notices, as a teacher and as a parent: the day-grouped list,
 * reloading after a failure, swipe to delete, the detail with text, voice, pictures and counts,
 * the composer's checks, publishing, templates, the list of students who responded, replies, and
 * parent feedback and its history. Helpers drive the screens the way a user would: opening drawer
 * entries, tapping rows, holding the talk button while a recording file is prepared ahead of time,
 * answering the photo picker's intent by hand, adding text and tapping send. Results are checked
 * on screen and in StandInServer's stored JSON and last request bodies. settle and waitUntil
 * between steps let posted work and asynchronous replies arrive.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.home;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.pull;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Class notices, their templates, replies and feedback. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    /**
     * JUnit builds a new rule for each test, so notices and feedback one test adds or deletes are
     * gone in the next.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Bytes that begin with the AMR file header; uploads and downloads are compared by that prefix
     * only.
     */
    private static final byte[] AMR = "#!AMR\n\0\0\0\0".getBytes();

    /** Lets the views lay out. */
    private static void settle() {
        // 100 ms of main looper time is enough to run posted work and lay rows out, so getChildAt
        // returns them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the class notices from the drawer and waits for the given number of rows. */
    private static ListView notices(MainActivity main, int rows) throws Exception {
        // Waits for the exact row count, then settles, because getChildAt only sees rows that have
        // been laid out.
        ListView list = openMenu(main, "ClassNotice").getView().findViewById(R.id.noticelist);
        waitUntil(() -> list.getCount() == rows);
        settle();
        return list;
    }

    /** Taps a notice row; returns the detail screen once its messages have arrived. */
    private static Fragment openNotice(MainActivity main, ListView list, int row, int items) throws Exception {
        // The tap goes to the row's front layer, the part that moves when the row is swiped; after
        // settling, the current fragment is the detail.
        list.getChildAt(row).findViewById(R.id.swipe_front).performClick();
        settle();
        RecyclerView messages = fragment(main).getView().findViewById(R.id.content_recyclerView);
        // The count covers every recycler entry, position 0 included, so a notice with two
        // messages shows 3.
        waitUntil(() -> messages.getAdapter().getItemCount() == items);
        settle();
        return fragment(main);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The view of a recycler row, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(View root, int position) {
        // A holder is created and bound straight from the adapter, so any position can be read
        // even if off screen; the view returned is not attached to the list.
        RecyclerView list = root.findViewById(R.id.content_recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void choose(int index) {
        // Picks an entry in the latest dialog's list; the index follows the dialog's own order.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        items.performItemClick(null, index, 0);
        settle();
    }

    private JSONObject stored(String array, int index) throws Exception {
        // Indexes count from 0, so index 3 after three stored notices is the one just published.
        return standIn.server.state().getJSONArray(array).getJSONObject(index);
    }

    private JSONObject sent(String endpoint) throws Exception {
        // lastRequest gives null when the endpoint was never called, which the tests check
        // directly; here it must have been called.
        return standIn.server.lastRequest(endpoint).getJSONObject("body");
    }

    /** Holds the talk button for the given time, Robolectric's MediaRecorder recording. */
    private static void record(View root, int millis) throws Exception {
        // Without mounted external storage the recording would not go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The voice icon switches the input to the talk button; it is clicked again afterwards to
        // switch back.
        root.findViewById(R.id.voice_imageView).performClick();
        View talk = root.findViewById(R.id.mutil_inpit_btn_speak);
        // the file the recorder writes, named by the press time (this second or, just after, the next);
        // its length as the device reads it
        new File(AppStorage.getDataDir()).mkdirs();
        // The file name follows the second of the press, which may roll over before the press is
        // handled, so a file is written for this second and the next; the loop runs exactly twice.
        for (long time = System.currentTimeMillis(), end = time + 1000; time <= end; time += 1000) {
            String path = AppStorage.getDataDir() + File.separator + "takecar_voice_"
                    + new SimpleDateFormat("yyyMMdd_HHmmss").format(new Date(time)) + ".amr";
            Files.write(new File(path).toPath(), AMR);
            // The duration the app reads back from the file; 2500 ms ends up stored as 2 and 3200
            // ms as 3, while 500 ms is refused.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
        // The press length is the gap between the down and up event times, equal to millis.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10, 10, 0));
        root.findViewById(R.id.voice_imageView).performClick();
        settle();
    }

    /** A photo file as the gallery or camera leaves it. */
    private static String photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 JPEG at quality 90 is enough for the app to treat the file as a photo.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Taps the photo grid's add cell and picks the given number of gallery photos, or the camera for 0. */
    private void addPhotos(Activity activity, View root, int count) throws Exception {
        GridView grid = root.findViewById(R.id.photos);
        // The last grid cell is the add cell; in the dialog that follows, entry 0 is the gallery
        // and entry 1 the camera.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        choose(count == 0 ? 1 : 0);
        ShadowActivity shadow = shadowOf(activity);
        // The picker is never run: the test answers its request with a result it builds itself.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        if (count == 0) {
            // The camera writes to the temp file the app provides, so a photo is created there and
            // the result carries no extra.
            photo(AppStorage.getTempImageFile());
        } else {
            ArrayList<Image> images = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                images.add(new Image(i, "p" + i + ".jpg", photo(new File(context.getCacheDir(), "p" + i + ".jpg")), true));
            }
            // Gallery picks come back as a list of Image objects under the key images, each
            // pointing to a real JPEG in the cache dir.
            result.putParcelableArrayListExtra("images", images);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        settle();
    }

    private static void say(View root, String words) {
        ((TextView) root.findViewById(R.id.comment_editText)).setText(words);
        root.findViewById(R.id.add_imageView).performClick();
        settle();
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Starts the activity the given one asked to start, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric only records the intent, so the activity is built from it as the system
        // would start it.
        T next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return next;
    }

    @Test
    public void noticeListGroupedByDayNewestFirst() throws Exception {
        // A notice whose time reads in neither form is left out; the others still show.
        standIn.server.state().getJSONArray("Notices").put(new JSONObject(standIn.server.find("Notices", "RefId", "N-0002").toString())
                .put("RefId", "N-0004").put("InsertTime", "2026/12/09"));
        // Three rows, not four: the copy with the unreadable time is left out.
        ListView list = notices(home("teacher1", "123456"), 3);
        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("冬季安全提醒", text(first, R.id.notice_title_textView));
        assertEquals("天气寒冷，请注意保暖。", text(first, R.id.notice_content_textView));
        // The day heading shows on the first row of each day; the second row shares the day, so
        // its heading is GONE.
        assertTrue(text(first, R.id.catalog).startsWith("2026/12/10 "));
        assertEquals("期末考试安排", text(second, R.id.notice_title_textView));
        assertEquals(View.GONE, second.findViewById(R.id.catalog).getVisibility());
        assertEquals("元旦活动通知", text(third, R.id.notice_title_textView));
        assertTrue(text(third, R.id.catalog).startsWith("2026/12/08 "));
        // The request names the class from the logged-in user's profile.
        assertEquals("一年级(1)班", sent("SchoolNotice/GetClassNotice").getString("className"));
    }

    @Test
    public void noticeListLoadsAgainAfterAFailedLoad() throws Exception {
        MainActivity main = home("teacher1", "123456");
        ListView list = notices(main, 3);
        SwipeRefreshLayout swipe = fragment(main).getView().findViewById(R.id.swipelayout);
        // The removed array is kept so it can be put back; without it the load fails but the 3
        // rows already shown stay.
        JSONArray stored = (JSONArray) standIn.server.state().remove("Notices");
        pull(fragment(main));
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(3, list.getCount());
        // One notice fewer and the array is restored; getting 2 rows shows that a failed load does
        // not block the next one.
        stored.remove(0);
        standIn.server.state().put("Notices", stored);
        pull(fragment(main));
        waitUntil(() -> list.getCount() == 2);
    }

    /** Swipes a row open and taps its delete button. */
    private static void swipeAndDelete(ListView list, int row) {
        View cell = list.getChildAt(row);
        // Starts 20 px from the right edge at the row's middle and drags left a quarter, then
        // half, of the list width, 10 ms apart.
        float y = cell.getTop() + cell.getHeight() / 2f, x = list.getWidth() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - list.getWidth() / 4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x - list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x - list.getWidth() / 2f, y, 0));
        settle();
        // A negative offset of the front layer shows the row has swiped open, uncovering the
        // delete button.
        assertTrue(cell.findViewById(R.id.swipe_front).getTranslationX() < 0);
        cell.findViewById(R.id.delete_textView).performClick();
    }

    @Test
    public void teacherDeletesOwnNoticeBySwipe() throws Exception {
        ListView list = notices(home("teacher1", "123456"), 3);
        swipeAndDelete(list, 2);
        assertEquals(context.getString(R.string.delete_confirm, "元旦活动通知"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Row 2 is not this teacher's notice, so the server refuses and the list keeps its 3 rows.
        waitUntil(() -> "只能删除自己发布的通知".equals(dialogText()));
        assertEquals(3, list.getCount());
        swipeAndDelete(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> list.getCount() == 2);
        // Row 0, the newest, is the one deleted, and its reference id is what the request sends.
        assertEquals("N-0002", sent("SchoolNotice/DeleteNotice").getString("NoticeRefId"));
        assertEquals(2, standIn.server.state().getJSONArray("Notices").length());
        assertEquals("期末考试安排", ((com.belvivo.dataschool.data.MessageItem) list.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void noticeDetailWithMessagesPicturesVoiceAndCounts() throws Exception {
        MainActivity main = home("teacher1", "123456");
        // Row 1 is the notice with two messages, which gives 3 recycler entries.
        View root = openNotice(main, notices(main, 3), 1, 3).getView();
        assertEquals("下周一开始期末考试，请家长督促复习。", text(row(root, 1), R.id.message_textView));
        // The voice row keeps the full file address, built from the server's host, as its tag.
        assertEquals("http://www.campus-portal.example/CampusApps/Files/notice1.amr", row(root, 2).findViewById(R.id.voice_imageView).getTag());
        GridView pictures = root.findViewById(R.id.photos);
        assertEquals("http://www.example-host.example/SchoolApps/Files/notice1.png", pictures.getAdapter().getItem(0));
        // Read, replied and unread counts come from the detail request for this notice.
        assertEquals("已读1人，已回复2人，未读2人", text(root, R.id.statistic_textView));
        assertEquals("N-0001", sent("SchoolNotice/GetClassNoticeHandler").getString("ClassNoticeRefId"));
        // The address in the tag returns the AMR bytes when downloaded.
        assertTrue(new String(download("http://www.campus-portal.example/CampusApps/Files/notice1.amr")).startsWith("#!AMR"));
    }

    @Test
    public void noticeDetailOfDeletedNoticeShowsError() throws Exception {
        MainActivity main = home("teacher1", "123456");
        ListView list = notices(main, 3);
        // The list still shows the notice after it is removed from state, so opening it makes the
        // detail request fail and its message appears as a dialog.
        standIn.server.state().getJSONArray("Notices").remove(0);
        list.getChildAt(1).findViewById(R.id.swipe_front).performClick();
        waitUntil(() -> "记录不存在或已删除".equals(dialogText()));
    }

    /** Opens the composer from the drawer, with its rows laid out. */
    private static Fragment composer(MainActivity main) throws Exception {
        Fragment composer = openMenu(main, "AddNotice");
        settle();
        return composer;
    }

    private static void pickType(View root) throws Exception {
        root.findViewById(R.id.type_container).performClick();
        // The type list fills in asynchronously; picking before its 3 entries exist would fail, so
        // it waits for them.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.select_listView) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_listView)).getCount() == 3);
        choose(0);
    }

    private static void send(View root) {
        // The first title button sends; the second opens the templates from the composer, or the
        // feedback history on a parent's notice.
        root.findViewById(R.id.title_right_btn).performClick();
        settle();
    }

    @Test
    public void teacherPublishesNoticeWithTextVoiceAndPictures() throws Exception {
        MainActivity main = home("teacher1", "123456");
        View root = composer(main).getView();
        pickType(root);
        ((TextView) root.findViewById(R.id.title_value_editText)).setText("运动会通知");
        say(root, "本周六举行运动会。");
        // 2.5 seconds, long enough to be kept as a voice message.
        record(root, 2500);
        addPhotos(main, root, 1);
        // One gallery photo and one camera photo give the two images checked after sending.
        addPhotos(main, root, 0);
        assertEquals("一年级(1)班", text(root, R.id.class_value_textView));
        assertEquals("通知", text(root, R.id.type_value_textView));
        send(root);
        waitUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new notice is appended to the stored array, after the three existing ones.
        JSONObject notice = stored("Notices", 3);
        assertEquals("运动会通知", notice.getString("Title"));
        assertEquals("通知", notice.getString("Type"));
        assertEquals("[\"一年级(1)班\"]", notice.getJSONArray("ClassName").toString());
        JSONArray messages = notice.getJSONArray("MessageContent");
        assertEquals("本周六举行运动会。", messages.getJSONObject(0).getString("strContent"));
        // The voice message is the second entry, with type 2 and its length in whole seconds, 2
        // for 2500 ms.
        assertEquals(2, messages.getJSONObject(1).getInt("messageType"));
        assertEquals(2, messages.getJSONObject(1).getInt("duration"));
        // voiceAmrUrl is a path on the server, so the host prefix is added before downloading.
        assertTrue(new String(download("http://www.campus-portal.example/CampusApps" + messages.getJSONObject(1).getString("voiceAmrUrl"))).startsWith("#!AMR"));
        assertEquals(2, notice.getJSONArray("Imgs").length());
        // Reopening the list shows 4 rows with the new notice first.
        ListView list = notices(main, 4);
        assertEquals("运动会通知", text(list.getChildAt(0), R.id.notice_title_textView));
    }

    @Test
    public void composerChecks() throws Exception {
        MainActivity main = home("teacher1", "123456");
        View root = composer(main).getView();
        // An empty composer is checked in order: type, then class, then title, each reported
        // alone.
        send(root);
        assertEquals(context.getString(R.string.select_type), dialogText());
        pickType(root);
        root.findViewById(R.id.class_container).performClick();
        ListView classes = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        // The checkbox of a freshly bound row is toggled; as the next sends show, this changes the
        // class selection even though the dialog is cancelled.
        CheckBox first = classes.getAdapter().getView(0, null, classes).findViewById(R.id.name_checkBox);
        first.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_textView).performClick();
        send(root);
        assertEquals(context.getString(R.string.class_label_hint), dialogText());
        first.setChecked(true);
        send(root);
        assertEquals(context.getString(R.string.title_label_hint), dialogText());
        // 500 ms is refused with a toast.
        record(root, 500);
        assertEquals(context.getString(R.string.voices_recode_err), ShadowToast.getTextOfLatestToast());
        say(root, "");
        // The failed recording and the empty text add nothing, so the composer still holds 4
        // entries.
        assertEquals(4, ((RecyclerView) root.findViewById(R.id.content_recyclerView)).getAdapter().getItemCount());
        // Six photos reach the limit, so tapping the add cell again shows the limit message with
        // 6.
        addPhotos(main, root, 6);
        GridView grid = root.findViewById(R.id.photos);
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        assertEquals(context.getString(R.string.pic_limit, 6), dialogText());
        // None of the failed checks ever sent a notice.
        assertNull(standIn.server.lastRequest("SchoolNotice/SendNoticeHandler"));
    }

    @Test
    public void templateLoadsIntoComposerAndIsSent() throws Exception {
        MainActivity main = home("teacher1", "123456");
        View root = composer(main).getView();
        root.findViewById(R.id.title_right_second_btn).performClick();
        // The template list is started for a result, so its choice can be handed back to the
        // composer.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        NoticeTemplateListActivity templates = Robolectric.buildActivity(NoticeTemplateListActivity.class, request).setup().get();
        ListView list = templates.findViewById(R.id.template_listView);
        waitUntil(() -> list.getCount() == 2);
        settle();
        assertEquals("家长会通知", text(list.getChildAt(0), R.id.title_textView));
        // Tapping a template finishes the list with a result, which the test passes back to the
        // main activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(templates.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(templates).getResultIntent());
        // The composer loads the template's details and then holds 6 entries.
        waitUntil(() -> ((RecyclerView) root.findViewById(R.id.content_recyclerView)).getAdapter().getItemCount() == 6);
        settle();
        assertEquals("T-0001", sent("SchoolNotice/GetTemplateDetailHandler").getString("TemplateRefId"));
        assertEquals("家长会通知", text(root, R.id.title_value_editText));
        assertEquals("通知", text(root, R.id.type_value_textView));
        assertEquals("本周五下午三点召开家长会。", text(row(root, 3), R.id.message_textView));
        send(root);
        waitUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject notice = stored("Notices", 3);
        assertEquals("家长会通知", notice.getString("Title"));
        // The template's voice is the second message and is downloaded to check that it is still
        // an AMR file.
        String voice = notice.getJSONArray("MessageContent").getJSONObject(1).getString("voiceAmrUrl");
        assertTrue(new String(download("http://www.campus-portal.example/CampusApps" + voice)).startsWith("#!AMR"));
        assertEquals(1, notice.getJSONArray("Imgs").length());
    }

    /** Teacher: the notice's statistic line opens the students who responded. */
    private HomeworkCheckingListActivity responders() throws Exception {
        MainActivity main = home("teacher1", "123456");
        View root = openNotice(main, notices(main, 3), 1, 3).getView();
        // The statistic line opens the list of students who responded.
        root.findViewById(R.id.statistic_textView).performClick();
        HomeworkCheckingListActivity checking = next(main, HomeworkCheckingListActivity.class);
        ListView students = checking.findViewById(R.id.member_listView);
        waitUntil(() -> students.getCount() == 2);
        settle();
        return checking;
    }

    @Test
    public void teacherSeesStudentsWhoResponded() throws Exception {
        ListView students = responders().findViewById(R.id.member_listView);
        View first = students.getChildAt(0), second = students.getChildAt(1);
        assertEquals("李小红", text(first, R.id.title));
        // Each student row shows the initial of the name as its heading and the number of entries
        // as its value.
        assertEquals("L", text(first, R.id.catalog));
        assertEquals("共1条", text(first, R.id.value));
        assertEquals("张小明", text(second, R.id.title));
        assertEquals("Z", text(second, R.id.catalog));
        assertEquals("共2条", text(second, R.id.value));
        // The count of unread entries shows only on rows that have any.
        assertEquals("1", text(second, R.id.unread_value));
        assertEquals("N-0001", sent("SchoolNotice/ClassMembersHandler").getString("NoticeRefId"));
    }

    /** Teacher: taps a student in the responders' list; returns the feedback list once loaded. */
    private static ListView feedbackOf(HomeworkCheckingListActivity checking, int student, int entries) throws Exception {
        ListView students = checking.findViewById(R.id.member_listView);
        // Tapping a student loads that student's feedback into the same activity's second list.
        students.performItemClick(students.getChildAt(student), student, student);
        settle();
        ListView list = checking.findViewById(R.id.feedback_listView);
        waitUntil(() -> list.getCount() == entries);
        settle();
        return list;
    }

    @Test
    public void teacherListsOneStudentsFeedback() throws Exception {
        HomeworkCheckingListActivity checking = responders();
        ListView list = feedbackOf(checking, 1, 2);
        assertEquals("已读", text(list.getChildAt(0), R.id.state_textView));
        assertEquals("2026/12/10 19:00:00", text(list.getChildAt(0), R.id.date_textView));
        assertEquals("未读", text(list.getChildAt(1), R.id.state_textView));
        assertEquals("S-0101", sent("SchoolNotice/GetStudentFeedbackListHandler").getString("StudentRefId"));
        // With two entries the list stays on screen; with one, the conversation opens at once in
        // mode 1 with that feedback.
        assertNull(shadowOf(checking).getNextStartedActivity());
        feedbackOf(checking, 0, 1);
        Intent opened = shadowOf(checking).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("MODE", -1));
        assertEquals("F-0003", ((com.belvivo.dataschool.data.HomeworkFeedback) opened.getParcelableExtra("HomeworkFeedback")).getFeedbackRefId());
    }

    @Test
    public void teacherReadsFeedbackAndReplies() throws Exception {
        HomeworkCheckingListActivity checking = responders();
        ListView list = feedbackOf(checking, 1, 2);
        // Row 1 is the unread entry; opening it changes its stored State to 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        HomeworkSubmitActivity conversation = next(checking, HomeworkSubmitActivity.class);
        View root = fragment(conversation).getView();
        RecyclerView messages = root.findViewById(R.id.content_recyclerView);
        waitUntil(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals("孩子已复习完第一单元", text(row(root, 1), R.id.message_textView));
        assertEquals(1, stored("Feedbacks", 1).getInt("State"));
        // Sending with no message makes no request.
        send(root);
        assertNull(standIn.server.lastRequest("SchoolNotice/PatriarchFeedbackHandler"));
        say(root, "复习得很好");
        send(root);
        // Both must hold: the reply row has appeared and the success toast is shown.
        waitUntil(() -> messages.getAdapter().getItemCount() == 3 && "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject reply = sent("SchoolNotice/PatriarchFeedbackHandler");
        assertEquals("N-0001", reply.getString("NoticeRefId"));
        assertEquals("F-0002", reply.getString("FeedbackRefId"));
        // After the reply the stored State becomes 3.
        assertEquals(3, stored("Feedbacks", 1).getInt("State"));
        assertEquals("复习得很好", text(row(root, 2), R.id.message_textView));
        // The reply is stored as the second message, with the teacher's account as its sender.
        assertEquals("teacher1", stored("Feedbacks", 1).getJSONArray("MessageContent").getJSONObject(1).getString("strRefId"));
    }

    /** Parent: the notice detail of the first class notice with feedback. */
    private static MainActivity parentOnNotice() throws Exception {
        MainActivity main = home("parent1", "654321");
        // Row 1 is the notice the parent's child already has feedback on, with 3 entries in its
        // detail.
        openNotice(main, notices(main, 3), 1, 3);
        return main;
    }

    @Test
    public void parentSubmitsFeedbackWithTextVoiceAndPhotos() throws Exception {
        MainActivity main = parentOnNotice();
        fragment(main).getView().findViewById(R.id.title_right_btn).performClick();
        HomeworkSubmitActivity submit = next(main, HomeworkSubmitActivity.class);
        View root = fragment(submit).getView();
        // An empty form sends nothing, as the next line checks.
        send(root);
        assertNull(standIn.server.lastRequest("SchoolNotice/PatriarchFeedbackHandler"));
        say(root, "已经准备好了");
        record(root, 3200);
        addPhotos(submit, root, 1);
        addPhotos(submit, root, 0);
        send(root);
        waitUntil(submit::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // A first feedback is sent with an empty FeedbackRefId and stored after the three existing
        // ones.
        assertEquals("", sent("SchoolNotice/PatriarchFeedbackHandler").getString("FeedbackRefId"));
        JSONObject feedback = stored("Feedbacks", 3);
        assertEquals("N-0001", feedback.getString("NoticeRefId"));
        assertEquals("S-0101", feedback.getString("StudentRefId"));
        assertEquals("已经准备好了", feedback.getJSONArray("MessageContent").getJSONObject(0).getString("strContent"));
        // 3200 ms is stored as 3 seconds.
        assertEquals(3, feedback.getJSONArray("MessageContent").getJSONObject(1).getInt("duration"));
        assertEquals(2, feedback.getJSONArray("Imgs").length());
    }

    @Test
    public void parentFeedbackPhotoLimit() throws Exception {
        MainActivity main = parentOnNotice();
        fragment(main).getView().findViewById(R.id.title_right_btn).performClick();
        HomeworkSubmitActivity submit = next(main, HomeworkSubmitActivity.class);
        View root = fragment(submit).getView();
        // Six photos reach the limit, so the next tap on the add cell shows the limit message.
        addPhotos(submit, root, 6);
        GridView grid = root.findViewById(R.id.photos);
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        assertEquals(context.getString(R.string.pic_limit, 6), dialogText());
    }

    @Test
    public void parentSeesFeedbackHistory() throws Exception {
        MainActivity main = parentOnNotice();
        fragment(main).getView().findViewById(R.id.title_right_second_btn).performClick();
        HomeworkSubmitActivity history = next(main, HomeworkSubmitActivity.class);
        ListView list = history.findViewById(R.id.feedback_listView);
        waitUntil(() -> list.getCount() == 2);
        settle();
        assertEquals(View.GONE, history.findViewById(R.id.no_data_container).getVisibility());
        // The history request sends the parent's account as the StudentRefId.
        assertEquals("parent1", sent("SchoolNotice/GetStudentFeedbackListHandler").getString("StudentRefId"));
        // Tapping the second entry opens its conversation in the same activity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        View root = fragment(history).getView();
        waitUntil(() -> ((RecyclerView) root.findViewById(R.id.content_recyclerView)).getAdapter().getItemCount() == 2);
        assertEquals("孩子已复习完第一单元", text(row(root, 1), R.id.message_textView));
        // View type 3 marks a message the parent wrote.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.content_recyclerView)).getAdapter().getItemViewType(1)); // own message
    }

    @Test
    public void parentWithoutFeedbackSeesNoData() throws Exception {
        MainActivity main = home("parent1", "654321");
        // Row 0 has only 2 entries in its detail and no feedback yet, so the history shows the
        // no-data view.
        openNotice(main, notices(main, 3), 0, 2);
        fragment(main).getView().findViewById(R.id.title_right_second_btn).performClick();
        HomeworkSubmitActivity history = next(main, HomeworkSubmitActivity.class);
        waitUntil(() -> standIn.server.lastRequest("SchoolNotice/GetStudentFeedbackListHandler") != null);
        settle();
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_data_container).getVisibility());
    }
}
