/*
 * Robolectric tests for lesson-resource drafts and teacher certificates, run against the
 * StandInServer rule. Robolectric does not launch activities that another one starts, so each test
 * takes the intent queued by getNextStartedActivityForResult, builds the edit or submit activity
 * from it, and hands results back with receiveResult. Draft tests narrow the list by date range
 * and tag, then create, edit and delete drafts, checking the request bodies and the "Drafts" array
 * in server state. Certificate tests fill the form that CertificateSubmitActivity builds from the
 * server's category fields, then browse and delete the upload history and reach the server's error
 * answers. The helpers at the end handle dates, photos, lookups and the layout that RecyclerView
 * rows need.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.belvivo.dataschool.StandInServer.pickInDialog;
import static com.belvivo.dataschool.StandInServer.swipeAndTapDelete;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lesson-resource drafts and certificates. */
@RunWith(RobolectricTestRunner.class)
public class DraftCertificateJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from its own StandInServer
     * state.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void draftListByDateRangeAndTag() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        // Narrowing the range to September 2024 leaves one draft with the default tag.
        RecyclerView rows = draftsOfSeptember(main, 1);
        View root = StandInServer.fragment(main).getView();
        assertEquals("教案", text(root, R.id.draft_tag_value_textView));
        assertEquals("认识图形", rowText(rows, 0, R.id.draft_title_name_textView));
        root.findViewById(R.id.draft_tag_container).performClick();
        // Tag entry 1 is the one sent as 课件, and with it only 拼音复习 remains.
        pickInDialog(1);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1 && "拼音复习".equals(rowText(rows, 0, R.id.draft_title_name_textView)));
        JSONObject sent = body("DocResource/GetDraftTitleList");
        // The picked range is sent as the first second of September 1 through the last second of
        // September 30.
        assertEquals("2024-09-01 00:00:01", sent.getString("StartDate"));
        assertEquals("2024-09-30 23:59:59", sent.getString("EndDate"));
        assertEquals("课件", sent.getString("TAG"));
        // the list's view is rebuilt while a reload is in flight: the new view loads the list again
        root.findViewById(R.id.draft_tag_container).performClick();
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
        Fragment list = StandInServer.fragment(main);
        // Detaching and reattaching with commitNow rebuilds the fragment's view at once, while the
        // reload started by the tag pick is still in flight.
        main.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        // The new view has its own RecyclerView, which must fill from its own load.
        RecyclerView again = list.getView().findViewById(R.id.draft_title_recyclerView);
        waitUntil(() -> again.getAdapter().getItemCount() == 1);
        assertEquals("认识图形", rowText(again, 0, R.id.draft_title_name_textView));
    }

    @Test
    public void newDraftWithTextAndPictureShowsInList() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        // The menu key is spelled DocResorceDraft, as the app names that menu entry.
        DraftListFragment list = (DraftListFragment) StandInServer.openMenu(main, "DocResorceDraft");
        // Waits for the first list request, so that the list is loaded before the new-draft screen
        // is opened.
        waitUntil(() -> standIn.server.lastRequest("DocResource/GetDraftTitleList") != null);
        list.getView().findViewById(R.id.title_right_btn).performClick();
        // The edit screen is started for result; its intent is taken from the shadow and the
        // activity is built by hand.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        DocResourceDraftEditActivity edit = Robolectric.buildActivity(DocResourceDraftEditActivity.class, open).setup().get();
        RecyclerView items = edit.findViewById(R.id.content_recyclerView);
        row(items, 0).<EditText>findViewById(R.id.title_value_editText).setText("观察植物");
        row(items, 1).findViewById(R.id.type_container).performClick();
        // Type entry 0 is the tag sent as 教案.
        pickInDialog(0);
        row(items, 2).<EditText>findViewById(R.id.item_eidtText).setText("种一颗豆子。");
        edit.findViewById(R.id.photo_imageView).performClick();
        // Entry 0 of the photo dialog opens the gallery, whose result is handed back on the next
        // line.
        pickInDialog(0);
        Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images",
                new ArrayList<>(Collections.singletonList(new Image(1, "bean.jpg", jpeg("bean.jpg"), true)))));
        // Adding the picture raises the editor's item count to five.
        assertEquals(5, items.getAdapter().getItemCount());
        edit.findViewById(R.id.title_right_btn).performClick();
        waitUntil(edit::isFinishing);
        JSONObject sent = body("DocResource/UploadFinalDraft");
        assertEquals("观察植物", sent.getString("Title"));
        assertEquals("教案", sent.getString("TAG"));
        assertEquals("种一颗豆子。", sent.getJSONArray("Data").getJSONObject(0).getString("Content"));
        String picture = sent.getJSONArray("Data").getJSONObject(1).getString("Content");
        // The picture is uploaded first, and its server URL, not the local path, becomes the
        // content of the second Data element.
        assertTrue(picture.startsWith("http://www.campus-portal.example/SchoolApps/Files/"));
        // The stored draft is looked up by the RefId sent in the upload.
        JSONObject stored = standIn.server.find("Drafts", "APPDocResourceDraftRefId", sent.getString("APPDocResourceDraftRefId"));
        assertEquals("观察植物", stored.getString("Title"));
        // Passing the editor's result code back to main makes the list reload and show the new
        // draft.
        shadowOf(main).receiveResult(open, shadowOf(edit).getResultCode(), null);
        RecyclerView rows = list.getView().findViewById(R.id.draft_title_recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("观察植物", rowText(rows, 0, R.id.draft_title_name_textView));
    }

    @Test
    public void editDraftLoadsAndSaves() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        RecyclerView rows = draftsOfSeptember(main, 1);
        row(rows, 0).performClick();
        DocResourceDraftEditActivity edit = Robolectric.buildActivity(DocResourceDraftEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView items = edit.findViewById(R.id.content_recyclerView);
        // The editor loads D-0001 and shows title, tag and text as three items; the wait covers
        // both the count and the loaded title.
        waitUntil(() -> items.getAdapter().getItemCount() == 3 && "认识图形".equals(text(row(items, 0), R.id.title_value_editText)));
        assertEquals("教案", text(row(items, 1), R.id.type_value_textView));
        assertEquals("教学目标：认识三角形和正方形。", text(row(items, 2), R.id.item_eidtText));
        row(items, 2).<EditText>findViewById(R.id.item_eidtText).setText("认识三角形。");
        edit.findViewById(R.id.title_right_btn).performClick();
        waitUntil(edit::isFinishing);
        // Saving writes the edited text into the first Data element of the stored draft.
        assertEquals("认识三角形。", standIn.server.find("Drafts", "APPDocResourceDraftRefId", "D-0001")
                .getJSONArray("Data").getJSONObject(0).getString("Content"));
    }

    @Test
    public void deleteDraftBySwipe() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        RecyclerView rows = draftsOfSeptember(main, 1);
        swipeAndTapDelete(rows, 0);
        // The confirmation names the draft's title.
        assertEquals(main.getString(R.string.delete_confirm, "认识图形"), StandInServer.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        // The delete request identifies the draft by its RefId.
        assertEquals("D-0001", body("DocResource/DeleteDraft").getString("APPDocResourceDraftRefId"));
        assertNull(standIn.server.find("Drafts", "APPDocResourceDraftRefId", "D-0001"));
    }

    @Test
    public void draftBelowADeletedOneOpensItself() throws Exception {
        // Giving D-0002 the default tag puts it into the September list too, so two rows show.
        standIn.server.find("Drafts", "APPDocResourceDraftRefId", "D-0002").put("TAG", "教案");
        MainActivity main = StandInServer.home("teacher1", "123456");
        RecyclerView rows = draftsOfSeptember(main, 2);
        swipeAndTapDelete(rows, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        // After the first row is deleted, row 0 is the former second draft; opening it must
        // request D-0002, not the deleted row's id.
        row(rows, 0).performClick();
        Robolectric.buildActivity(DocResourceDraftEditActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        waitUntil(() -> standIn.server.lastRequest("DocResource/GetDraftContent") != null);
        assertEquals("D-0002", body("DocResource/GetDraftContent").getString("APPDocResourceDraftRefId"));
    }

    @Test
    public void draftChecksAndServerErrors() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        RecyclerView rows = draftsOfSeptember(main, 1);
        StandInServer.fragment(main).getView().findViewById(R.id.title_right_btn).performClick();
        DocResourceDraftEditActivity edit = Robolectric.buildActivity(DocResourceDraftEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Saving with no title shows the title hint before anything is sent.
        edit.findViewById(R.id.title_right_btn).performClick();
        assertEquals(edit.getString(R.string.draft_title_hint), StandInServer.dialogText());
        RecyclerView items = edit.findViewById(R.id.content_recyclerView);
        row(items, 0).<EditText>findViewById(R.id.title_value_editText).setText("观察植物");
        edit.findViewById(R.id.title_right_btn).performClick();
        // With a title but no tag, the tag-select message is shown.
        assertEquals(edit.getString(R.string.draft_tag_select), StandInServer.dialogText());
        // a chosen picture that is gone stops the upload with a message (the next one would take its url)
        ShadowDialog.getLatestDialog().dismiss();
        row(items, 1).findViewById(R.id.type_container).performClick();
        pickInDialog(0);
        // This file is never created, so reading it must fail.
        File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg");
        edit.findViewById(R.id.photo_imageView).performClick();
        pickInDialog(0);
        // The missing picture comes first, so that the readable second picture cannot fill the
        // missing one's slot.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images",
                new ArrayList<>(List.of(new Image(1, null, gone.getPath(), true), new Image(2, null, jpeg("bean.jpg"), true)))));
        edit.findViewById(R.id.title_right_btn).performClick();
        // Waits for either outcome, finishing or a message, so that the assertion below reports
        // which one happened.
        waitUntil(() -> edit.isFinishing() || StandInServer.dialogText() != null);
        assertEquals(edit.getString(R.string.file_read_fail), StandInServer.dialogText());
        // A failed picture read stops the upload before the draft itself is sent.
        assertNull(standIn.server.lastRequest("DocResource/UploadFinalDraft"));
        // Removes the first stored draft behind the list's back; the row stays on screen.
        standIn.server.state().getJSONArray("Drafts").remove(0);
        swipeAndTapDelete(rows, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Deleting a draft the server no longer has gives the not-found message and leaves the row
        // in place.
        waitUntil(() -> "草稿不存在".equals(StandInServer.dialogText()));
        assertEquals(1, rows.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        row(rows, 0).performClick();
        Robolectric.buildActivity(DocResourceDraftEditActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // Opening that same row asks the server for its content and gets the same not-found
        // message.
        waitUntil(() -> standIn.server.lastRequest("DocResource/GetDraftContent") != null && "草稿不存在".equals(StandInServer.dialogText()));
    }

    @Test
    public void uploadCertificateWithDynamicForm() throws Exception {
        // Category 0 is the one stored as 获奖证书; its fields are name, level, date and photos, in
        // that order.
        CertificateSubmitActivity form = certificateForm(StandInServer.home("teacher1", "123456"), 0);
        LinearLayout fields = form.findViewById(R.id.option_container);
        assertEquals("证书名称", text(fields.getChildAt(0), R.id.label_textView));
        fields.getChildAt(0).<EditText>findViewById(R.id.value_editText).setText("优秀班主任");
        fields.getChildAt(1).findViewById(R.id.item_container).performClick();
        // Level entry 1 is stored as 省级.
        pickInDialog(1);
        // Month 4 is May because DatePicker months start at 0, so the stored date is 2024-05-20.
        pickDate(fields.getChildAt(2).findViewById(R.id.item_container), 2024, 4, 20);
        addPhotos(form, fields.getChildAt(3), jpeg("award.jpg"));
        form.findViewById(R.id.next_button).performClick();
        waitUntil(form::isFinishing);
        assertEquals(form.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        JSONArray certificates = standIn.server.state().getJSONArray("Certificates");
        // The new certificate is appended, so it is the last element.
        JSONObject stored = certificates.getJSONObject(certificates.length() - 1);
        assertEquals("获奖证书", stored.getString("Category"));
        JSONArray data = stored.getJSONArray("Data");
        assertEquals("优秀班主任", data.getJSONObject(0).getString("textValue"));
        assertEquals("省级", data.getJSONObject(1).getString("textValue"));
        assertEquals("2024-05-20", data.getJSONObject(2).getString("textValue"));
        // Photo URLs are stored as server-relative paths beginning with /Files/.
        assertTrue(data.getJSONObject(3).getJSONArray("picturesUrl").getString(0).startsWith("/Files/"));
    }

    @Test
    public void certificateHelpPage() throws Exception {
        CertificateSubmitActivity form = certificateForm(StandInServer.home("teacher1", "123456"), 0);
        form.findViewById(R.id.title_right_btn).performClick();
        // The help button replaces the form's fragment with a WebViewFragment, which loads the
        // category's help page.
        waitUntil(() -> StandInServer.fragment(form) instanceof WebViewFragment);
        WebView page = StandInServer.fragment(form).getView().findViewById(R.id.webView);
        assertEquals("http://www.portal.example/apps/Help/award.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void certificateHistoryAndOneCertificate() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        CertificateSubmitActivity history = certificateHistory(main);
        RecyclerView rows = history.findViewById(R.id.certificate_recyclerView);
        // A history row's title is the category and its review status separated by two spaces.
        assertEquals("继续教育  已审核", rowText(rows, 0, R.id.certificate_title_textView));
        row(rows, 0).performClick();
        CertificateSubmitActivity one = Robolectric.buildActivity(CertificateSubmitActivity.class,
                shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout fields = one.findViewById(R.id.option_container);
        waitUntil(() -> fields.getChildCount() == 1);
        EditText course = fields.getChildAt(0).findViewById(R.id.value_editText);
        assertEquals("班主任培训", course.getText().toString());
        // An uploaded certificate opens read-only: its field is disabled and the bottom submit
        // area is invisible.
        assertFalse(course.isEnabled());
        assertEquals(View.INVISIBLE, one.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("C-0001", body("CertificateResource/GetUploadedCertificateResourceContentHandler").getString("CertificateResourceRefId"));
    }

    @Test
    public void deleteCertificateBySwipe() throws Exception {
        CertificateSubmitActivity history = certificateHistory(StandInServer.home("teacher1", "123456"));
        RecyclerView rows = history.findViewById(R.id.certificate_recyclerView);
        swipeAndTapDelete(rows, 0);
        assertEquals(history.getString(R.string.delete_confirm, "继续教育"), StandInServer.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        // Deleting the only certificate leaves the server's list empty.
        assertEquals(0, standIn.server.state().getJSONArray("Certificates").length());
    }

    @Test
    public void certificateBelowADeletedOneOpensItself() throws Exception {
        JSONArray stored = standIn.server.state().getJSONArray("Certificates");
        // Copies the first certificate under the RefId C-0002, so that after the first row is
        // deleted the second row still holds a certificate.
        stored.put(new JSONObject(stored.getJSONObject(0).toString()).put("CertificateResourceRefId", "C-0002"));
        CertificateSubmitActivity history = certificateHistory(StandInServer.home("teacher1", "123456"));
        RecyclerView rows = history.findViewById(R.id.certificate_recyclerView);
        swipeAndTapDelete(rows, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        row(rows, 0).performClick();
        Robolectric.buildActivity(CertificateSubmitActivity.class, shadowOf(history).getNextStartedActivityForResult().intent).setup();
        waitUntil(() -> standIn.server.lastRequest("CertificateResource/GetUploadedCertificateResourceContentHandler") != null);
        // The remaining row must open its own certificate, C-0002.
        assertEquals("C-0002", body("CertificateResource/GetUploadedCertificateResourceContentHandler").getString("CertificateResourceRefId"));
    }

    @Test
    public void certificateSentAgainWithAPhotoAddedAfterAServerError() throws Exception {
        CertificateSubmitActivity form = certificateForm(StandInServer.home("teacher1", "123456"), 0);
        LinearLayout fields = form.findViewById(R.id.option_container);
        fields.getChildAt(0).<EditText>findViewById(R.id.value_editText).setText("优秀班主任");
        fields.getChildAt(1).findViewById(R.id.item_container).performClick();
        pickInDialog(1);
        addPhotos(form, fields.getChildAt(3), jpeg("award.jpg"));
        form.findViewById(R.id.next_button).performClick();
        // The missing date is reported after the send is attempted, so this message is waited for;
        // the local checks in certificateFieldChecksAndServerErrors are read at once.
        waitUntil(() -> "请填写获奖日期".equals(StandInServer.dialogText()));
        pickDate(fields.getChildAt(2).findViewById(R.id.item_container), 2024, 4, 20);
        // A second photo is added after the error, next to the first one.
        addPhotos(form, fields.getChildAt(3), jpeg("award2.jpg"));
        form.findViewById(R.id.next_button).performClick();
        waitUntil(form::isFinishing);
        JSONArray certificates = standIn.server.state().getJSONArray("Certificates");
        JSONObject data = certificates.getJSONObject(certificates.length() - 1).getJSONArray("Data").getJSONObject(3);
        // The resent certificate carries both photos, neither lost nor doubled.
        assertEquals(2, data.getJSONArray("picturesUrl").length());
    }

    @Test
    public void certificateFieldChecksAndServerErrors() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        CertificateSubmitActivity form = certificateForm(main, 0);
        LinearLayout fields = form.findViewById(R.id.option_container);
        View submit = form.findViewById(R.id.next_button);
        // Required fields are checked locally and in form order, so each submit reports the first
        // field still missing.
        submit.performClick();
        assertEquals("请输入证书名称", StandInServer.dialogText());
        fields.getChildAt(0).<EditText>findViewById(R.id.value_editText).setText("优秀班主任");
        submit.performClick();
        assertEquals("请选择获奖级别", StandInServer.dialogText());
        fields.getChildAt(1).findViewById(R.id.item_container).performClick();
        pickInDialog(0);
        submit.performClick();
        assertEquals(form.getString(R.string.image_view), StandInServer.dialogText());
        String photo = jpeg("award.jpg");
        // Adds six photos in one gallery result, which reaches the limit.
        addPhotos(form, fields.getChildAt(3), photo, photo, photo, photo, photo, photo);
        GridView photos = fields.getChildAt(3).findViewById(R.id.photos);
        // With six photos, tapping the last grid cell shows the six-picture limit instead of
        // opening the gallery.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        assertEquals(form.getString(R.string.pic_limit, 6), StandInServer.dialogText());
        submit.performClick();
        // This message is waited for, and the form stays open after it.
        waitUntil(() -> "请填写获奖日期".equals(StandInServer.dialogText()));
        assertFalse(form.isFinishing());
        // Removes category 0 from the server, so that requests naming it fail.
        standIn.server.state().getJSONArray("CertificateCategories").remove(0);
        form.findViewById(R.id.title_right_btn).performClick();
        // The help button of a removed category gives the type-not-found message.
        waitUntil(() -> "证书类型不存在".equals(StandInServer.dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        CertificateSubmitActivity gone = certificateForm(main, 0);
        waitUntil(() -> "证书类型不存在".equals(StandInServer.dialogText()));
        // A form opened for a removed category shows the message, and confirming it finishes the
        // form.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(gone.isFinishing());
    }

    /** Opens the certificate categories and taps one; returns its form once the category's fields or an error arrived. */
    private CertificateSubmitActivity certificateForm(MainActivity main, int category) throws Exception {
        // The categories load asynchronously, so the grid is waited on before being tapped.
        GridView grid = StandInServer.openMenu(main, "CerSubmit").getView().findViewById(R.id.certificate_category_gridView);
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, category, 0);
        CertificateSubmitActivity form = Robolectric.buildActivity(CertificateSubmitActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout fields = form.findViewById(R.id.option_container);
        // Also returns when only a dialog appeared, so that tests can open a form whose category
        // is gone.
        waitUntil(() -> fields.getChildCount() > 0 || StandInServer.dialogText() != null);
        return form;
    }

    /** Opens the certificate categories, then their upload history; returns it once its list arrived. */
    private CertificateSubmitActivity certificateHistory(MainActivity main) throws Exception {
        // The title button of the categories screen opens the upload history.
        StandInServer.openMenu(main, "CerSubmit").getView().findViewById(R.id.title_right_btn).performClick();
        CertificateSubmitActivity history = Robolectric.buildActivity(CertificateSubmitActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView rows = history.findViewById(R.id.certificate_recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        return history;
    }

    /** Taps the image field's add cell, chooses the gallery and hands back the chosen files. */
    private static void addPhotos(Activity activity, View field, String... paths) {
        GridView photos = field.findViewById(R.id.photos);
        // The add cell is the grid's last item, and dialog entry 0 picks the gallery.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        pickInDialog(0);
        ArrayList<Image> images = new ArrayList<>();
        // Each Image gets the current list size as its id, so the ids run 0, 1, 2 and so on in
        // path order.
        for (String path : paths) images.add(new Image(images.size(), null, path, true));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", images));
    }

    /** Opens the drafts and sets the date range to September 2024. */
    private RecyclerView draftsOfSeptember(MainActivity main, int count) throws Exception {
        View root = StandInServer.openMenu(main, "DocResorceDraft").getView();
        RecyclerView rows = root.findViewById(R.id.draft_title_recyclerView);
        // The first request is awaited so that the date picks below come after the initial load.
        waitUntil(() -> standIn.server.lastRequest("DocResource/GetDraftTitleList") != null);
        // Months start at 0, so 8 is September and the range runs from the 1st to the 30th.
        pickDate(root.findViewById(R.id.draft_start_container), 2024, 8, 1);
        pickDate(root.findViewById(R.id.draft_end_container), 2024, 8, 30);
        // The count is the number of drafts that the test expects in the range.
        waitUntil(() -> rows.getAdapter().getItemCount() == count);
        return rows;
    }

    private JSONObject body(String path) throws Exception {
        // Throws a NullPointerException if no request to this path has been recorded.
        return standIn.server.lastRequest(path).getJSONObject("body");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView rows, int position) {
        // Robolectric leaves the RecyclerView unlaid-out, so it is measured and laid out at
        // 720×4000. Without this, findViewHolderForAdapterPosition returns null for rows that have
        // not been bound.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A small JPEG file, as the gallery hands in its path. */
    private static String jpeg(String name) throws Exception {
        // Uses the app's files directory; a repeated name overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40×30 bitmap compressed at quality 90 gives a small but decodable JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private static String rowText(RecyclerView rows, int position, int id) {
        return text(row(rows, position), id);
    }

    /** Taps a date field and sets the date in the picker it opens (month 0-based, as DatePicker). */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Only the positive button passes the date on to the app's listener; updateDate by itself
        // does not.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
