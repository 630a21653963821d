/*
 * Robolectric tests that drive the cloud-documents screen against the StandInServer rule. The rule
 * answers the app's requests and exposes its stored state and the last request body per path. Most
 * tests log in through openCloudDocs and then act through helpers that all read the fragment's
 * doc_list_recyclerView: rows, tapRow, swipeToDelete and chooseNew. Each test then checks both the
 * screen and what the server recorded or now holds. Several tests change server state or files
 * partway through to reach error dialogs. The field main must be set, by openCloudDocs or by the
 * test itself, before any helper that reads it.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import droidninja.filepicker.FilePickerActivity;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.pickInDialog;
import static com.belvivo.dataschool.StandInServer.swipeAndTapDelete;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud documents. */
@RunWith(RobolectricTestRunner.class)
public class CloudDocJobsTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own
     * StandInServer and server-state edits do not carry over to later tests.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Application context, used to resolve string resources for expected messages and to reach the
     * package manager shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openCloudDocs or by a test that builds MainActivity itself; every row and dialog
     * helper dereferences it.
     */
    private MainActivity main;

    /** Logs in as the teacher and opens the cloud documents, once their list has arrived. */
    private void openCloudDocs() throws Exception {
        // Logs in and lands on the home activity, which later steps use as the host of the
        // documents fragment.
        main = StandInServer.home("teacher1", "123456");
        StandInServer.openMenu(main, "CloudDoc");
        // The list arrives asynchronously, so rows() stays empty until the first listing response
        // has been bound.
        waitUntil(() -> !rows().isEmpty());
    }

    /** The names the shown document list shows. */
    private List<String> rows() {
        // The view is looked up on every call because navigating into a folder or back can rebind
        // the fragment's view.
        RecyclerView list = fragment(main).getView().findViewById(R.id.doc_list_recyclerView);
        List<String> names = new ArrayList<>();
        // Counts only the attached child views, so a name's index here is the child index that
        // tapRow and swipeToDelete use; rows laid out off screen would not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.doc_textView)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the next activity start recorded on main, polling until one exists.
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
     * return consecutive starts.
     */
    private Intent waitForStarted() throws InterruptedException {
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitForDialog(String message) throws InterruptedException {
        try {
            // Polls until the latest dialog shows exactly this text.
            waitUntil(() -> message.equals(dialogText()));
        } catch (AssertionError e) {
            // When waiting times out, the AssertionError is swallowed and this assertion fails
            // again with the expected and actual dialog texts in its message.
            assertEquals(message, dialogText());
        }
    }

    /** Swipes the named row to the left, as far as its delete button, then taps that button. */
    private void swipeToDelete(String name) {
        // indexOf gives -1 for a name not shown, which makes the swipe target an invalid row.
        swipeAndTapDelete(fragment(main).getView().findViewById(R.id.doc_list_recyclerView), rows().indexOf(name));
    }

    /** Taps "new" in the title bar and then the given entry of its list. */
    private void chooseNew(int entry) {
        fragment(main).getView().findViewById(R.id.title_right_btn).performClick();
        // Entry 0 creates a folder, 1 opens the file picker and 2 opens the gallery, as the tests
        // below use them.
        pickInDialog(entry);
    }

    private static String decode(JSONObject document) throws Exception {
        // The MIME decoder accepts line separators inside the Base64 text, which the basic decoder
        // rejects; the bytes are read back as UTF-8.
        return new String(Base64.getMimeDecoder().decode(document.getString("DocumentByteArray")), StandardCharsets.UTF_8);
    }

    private void tapRow(String name) {
        RecyclerView list = fragment(main).getView().findViewById(R.id.doc_list_recyclerView);
        // A name that is not shown gives index -1, getChildAt returns null and the click throws a
        // NullPointerException.
        list.getChildAt(rows().indexOf(name)).performClick();
    }

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        openCloudDocs();
        assertEquals(List.of("教学计划", "课表.pdf", "成绩.dat"), rows());
        // A listing of the top level is requested with an empty DocsRefId.
        assertEquals("", standIn.server.lastRequest("TeacherDocument/GetTeacherDocumentDocsHandler").getJSONObject("body").getString("DocsRefId"));
        tapRow("教学计划");
        waitUntil(() -> rows().equals(List.of("第一周.txt")));
        // Opening a folder requests its listing with that folder's RefId, D-01.
        assertEquals("D-01", standIn.server.lastRequest("TeacherDocument/GetTeacherDocumentDocsHandler").getJSONObject("body").getString("DocsRefId"));
        assertEquals("教学计划", ((TextView) fragment(main).getView().findViewById(R.id.title_label)).getText().toString());
        main.onBackPressed();
        // Going back reloads the top level, which shows three rows again.
        waitUntil(() -> rows().size() == 3);

        // Removes the first two stored entries directly in server state. Index 1 is removed before
        // index 0 so that the second removal still hits the original first entry. The screen is
        // not reloaded, so the folder row stays tappable, and the server then answers with the
        // folder-missing message.
        JSONArray stored = standIn.server.state().getJSONArray("TeacherDocuments");
        stored.remove(1);
        stored.remove(0);
        tapRow("教学计划");
        waitForDialog("文件夹不存在");
    }

    @Test
    public void downloadOpensChooserAndKeepsSameLengthCopy() throws Exception {
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the app finds a
        // viewer and starts a chooser rather than showing the no-app message that downloadMessages
        // expects.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        openCloudDocs();
        // Drops the starts queued by login and navigation, so that waitForStarted returns the
        // chooser.
        shadowOf(main).clearNextStartedActivities();
        tapRow("课表.pdf");
        // The downloaded copy is expected under the doc directory in a subfolder named after the
        // document's RefId.
        File local = new File(AppStorage.getDocDir() + "/D-03/课表.pdf");
        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(viewer, open.getComponent());
        assertEquals("application/pdf", open.getType());
        assertEquals("%PDF-1.4 课表", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        // The new bytes have the same UTF-8 length as the old ones, since each CJK character is
        // three bytes. After the second tap the file on disk still holds the old text, so a
        // present copy of that length is opened without being fetched again.
        standIn.server.putFile("D-03", "%PDF-1.4 新表".getBytes(StandardCharsets.UTF_8));
        tapRow("课表.pdf");
        waitForStarted();
        assertEquals("%PDF-1.4 课表", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadMessages() throws Exception {
        // Round-tripping through toString makes an independent copy, so changing RefId and name
        // leaves D-04 itself as it was.
        JSONObject gone = new JSONObject(standIn.server.find("TeacherDocuments", "RefId", "D-04").toString());
        // The copy gets a path that the test expects the download to fail on with the
        // file-not-found message.
        standIn.server.state().getJSONArray("TeacherDocuments").put(gone.put("RefId", "D-09").put("DocumentName", "旧.txt")
                .put("DocumentPath", "http://www.campus-portal.example/SchoolApps/Files/gone"));
        openCloudDocs();
        tapRow("成绩.dat");
        // A .dat file has no known type, so the unknown-format message is shown.
        waitForDialog(context.getString(R.string.unknown_file_format));
        // Each message is closed before the next tap, so the next wait sees the new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        tapRow("课表.pdf");
        // No PDF viewer is registered in this test, so the no-app message is shown, formatted with
        // "PDF".
        waitForDialog(String.format(context.getString(R.string.error_no_support_app_example_wps), "PDF"));
        ShadowDialog.getLatestDialog().dismiss();
        tapRow("旧.txt");
        waitForDialog(context.getString(R.string.download_fail_file_not_found));
    }

    @Test
    public void newFolderIgnoresEmptyNameThenShowsInList() throws Exception {
        openCloudDocs();
        chooseNew(0);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty name keeps the dialog open and creates nothing.
        nameDialog.findViewById(R.id.dialog_confirm_button_textView).performClick();
        assertTrue(nameDialog.isShowing());
        ((TextView) nameDialog.findViewById(R.id.dialog_name_editText)).setText("家长会");
        nameDialog.findViewById(R.id.dialog_confirm_button_textView).performClick();
        waitUntil(() -> rows().contains("家长会"));
        assertFalse(nameDialog.isShowing());
        JSONObject folder = standIn.server.find("TeacherDocuments", "DocumentName", "家长会");
        assertEquals("文件夹", folder.getString("Type"));
        // A folder made at the top level is stored with an empty ParentRefId.
        assertEquals("", folder.getString("ParentRefId"));

        chooseNew(0);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_name_editText)).setText("教学计划");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button_textView).performClick();
        waitForDialog("已有同名的文件或文件夹");
    }

    @Test
    public void uploadPickedFilesAndGalleryPhotos() throws Exception {
        openCloudDocs();
        tapRow("教学计划");
        waitUntil(() -> rows().equals(List.of("第一周.txt")));
        // A document in external storage, whose path is returned below as the picker's result.
        File doc = new File(Environment.getExternalStorageDirectory(), "第二周.txt");
        Files.write(doc.toPath(), "第二周：拼音".getBytes(StandardCharsets.UTF_8));
        chooseNew(1);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The file picker is asked to allow at most six files.
        assertEquals(6, picker.getIntExtra("MAX_COUNT", 0));
        // Hands the picker's result back as if the user had chosen the file, under the
        // SELECTED_DOCS key.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_DOCS", new ArrayList<>(List.of(doc.getPath()))));
        waitUntil(() -> rows().contains("第二周.txt"));
        assertEquals(context.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        JSONObject sent = standIn.server.lastRequest("TeacherDocument/FilesUploadHandler").getJSONObject("body");
        // Since the upload happens inside the opened folder, it carries that folder's RefId and
        // name, and the stored file gets D-01 as parent.
        assertEquals("D-01", sent.getString("DocsRefId"));
        assertEquals("教学计划", sent.getString("DocsName"));
        // The file content travels Base64-encoded in the first element of the Document array.
        assertEquals("第二周：拼音", decode(sent.getJSONArray("Document").getJSONObject(0)));
        JSONObject stored = standIn.server.find("TeacherDocuments", "DocumentName", "第二周.txt");
        assertEquals("文件", stored.getString("Type"));
        assertEquals("D-01", stored.getString("ParentRefId"));

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/sports.jpg");
        photo.getParentFile().mkdirs();
        // Writes a real 8×6 JPEG with the JVM's ImageIO, which is available because Robolectric
        // runs on the JVM.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        chooseNew(2);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumSelectActivity.class.getName(), gallery.getComponent().getClassName());
        ArrayList<Image> images = new ArrayList<>(List.of(new Image(1, "sports.jpg", photo.getPath(), true)));
        // The gallery's result is a parcelable list of Image under the "images" key.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        waitUntil(() -> rows().contains("sports.jpg"));
        // A file that came from the gallery is stored with the image type rather than the file
        // type.
        assertEquals("图片", standIn.server.find("TeacherDocuments", "DocumentName", "sports.jpg").getString("Type"));

        // Keeps the last upload request so that the next step can show that no new one is sent.
        JSONObject photoRequest = standIn.server.lastRequest("TeacherDocument/FilesUploadHandler");
        chooseNew(1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_DOCS", new ArrayList<>()));
        // Runs any work posted to the main looper, so that a pending upload would already have
        // been recorded by the assertSame below.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty file-picker selection sends nothing, so the last upload request is still the
        // very same object.
        assertSame(photoRequest, standIn.server.lastRequest("TeacherDocument/FilesUploadHandler"));
        chooseNew(2);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", new ArrayList<Image>()));
        // An empty gallery selection shows a please-choose message instead of silently sending
        // nothing.
        waitForDialog("请选择要上传的文件");
    }

    @Test
    public void deleteBySwipe() throws Exception {
        openCloudDocs();
        swipeToDelete("课表.pdf");
        // The confirmation text is the delete_confirm format filled with the row's name.
        assertEquals(String.format(context.getString(R.string.delete_confirm), "课表.pdf"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> !rows().contains("课表.pdf"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(standIn.server.find("TeacherDocuments", "RefId", "D-03"));
        // The delete request carries the entry's type, here the file type.
        assertEquals("文件", standIn.server.lastRequest("TeacherDocument/DeleteTeacherDocumentHandler").getJSONObject("body").getString("Type"));
        // After a row is removed, the remaining rows must still map to their own entries: tapping
        // the .dat row has to give its unknown-format message.
        tapRow("成绩.dat");
        waitForDialog(context.getString(R.string.unknown_file_format));
        ShadowDialog.getLatestDialog().dismiss();

        swipeToDelete("教学计划");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // A folder that still holds a file is refused with a not-empty message, and the list is
        // left as it was.
        waitForDialog("文件夹不为空，不能删除");
        assertEquals(List.of("教学计划", "成绩.dat"), rows());
    }

    @Test
    public void fileFromAnotherAppIsSavedIntoChosenFolder() throws Exception {
        File doc = new File(context.getCacheDir(), "周报.docx");
        Files.write(doc.toPath(), "周报内容".getBytes(StandardCharsets.UTF_8));
        // Logs in without opening the home screen, so that MainActivity can be built below with
        // the VIEW intent.
        StandInServer.login("teacher1", "123456");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "application/msword");
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        Intent cloud;
        // MainActivity may start other activities first, so starts are consumed until the one for
        // CloudDocActivity appears.
        do {
            cloud = waitForStarted();
        } while (!CloudDocActivity.class.getName().equals(cloud.getComponent().getClassName()));
        // The shared file's Uri is passed on unchanged as the intent data.
        assertEquals(Uri.fromFile(doc), cloud.getData());

        // Robolectric does not launch started activities by itself, so the host is built from the
        // forwarded intent.
        CloudDocActivity host = Robolectric.buildActivity(CloudDocActivity.class, cloud).setup().get();
        // In this mode folders are shown in a ListView rather than the RecyclerView used for
        // browsing.
        ListView folders = fragment(host).getView().findViewById(R.id.doc_list_listView);
        waitUntil(() -> folders.getCount() == 3);
        // Taps the first top-level entry; the checks below show that this is the folder with RefId
        // D-01.
        folders.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again because opening the folder can rebuild the fragment's view.
        ListView inner = fragment(host).getView().findViewById(R.id.doc_list_listView);
        waitUntil(() -> inner.getCount() == 1);
        // a file that is gone by the time of the upload: the progress ends with a message
        File moved = new File(doc.getPath() + ".moved");
        // Moves the file away so that reading it fails during the upload.
        assertTrue(doc.renameTo(moved));
        fragment(host).getView().findViewById(R.id.title_right_second_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForDialog(context.getString(R.string.file_read_fail));
        // The progress dialog is closed before the read-failure message is shown.
        assertFalse(progress.isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Puts the file back, so that the second attempt can read and upload it.
        assertTrue(moved.renameTo(doc));
        fragment(host).getView().findViewById(R.id.title_right_second_btn).performClick();
        waitForDialog(context.getString(R.string.upload_success));
        JSONObject stored = standIn.server.find("TeacherDocuments", "DocumentName", "周报.docx");
        assertEquals("D-01", stored.getString("ParentRefId"));
        assertEquals("文件", stored.getString("Type"));
        // A single shared file goes to FileUploadHandler, not FilesUploadHandler, and its Base64
        // content sits directly in the request body.
        JSONObject sent = standIn.server.lastRequest("TeacherDocument/FileUploadHandler").getJSONObject("body");
        assertEquals("教学计划", sent.getString("DocsName"));
        assertEquals("周报内容", decode(sent));

        // Confirming the success message finishes the host with RESULT_OK, and feeding that result
        // back to main finishes main as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        shadowOf(main).receiveResult(cloud, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileFromAnotherAppNeedsLogin() {
        // Without a login, a VIEW intent makes MainActivity show the login_first toast, start
        // LoginActivity and finish.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(context.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
