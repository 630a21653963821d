package com.belvivo.dataschool;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;

/** Jobs 47-53: lesson-resource drafts and certificates. */
@RunWith(RobolectricTestRunner.class)
public class DraftCertificateJobsTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void draftListByDateRangeAndTag() throws Exception {
        DraftListFragment list = (DraftListFragment) StandInServer.openMenu(StandInServer.home("teacher1", "123456"), "DocResorceDraft");
        View root = list.getView();
        RecyclerView rows = root.findViewById(R.id.draft_title_recyclerView);
        waitUntil(() -> standIn.server.lastRequest("DocResource/GetDraftTitleList") != null);
        assertEquals("教案", text(root, R.id.draft_tag_value_textView));
        pickDate(root, R.id.draft_start_container, 2024, 8, 1);
        pickDate(root, R.id.draft_end_container, 2024, 8, 30);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("认识图形", rowText(rows, 0, R.id.draft_title_name_textView));
        root.findViewById(R.id.draft_tag_container).performClick();
        pickListItem(1);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1 && "拼音复习".equals(rowText(rows, 0, R.id.draft_title_name_textView)));
        JSONObject sent = body("DocResource/GetDraftTitleList");
        assertEquals("2024-09-01 00:00:01", sent.getString("StartDate"));
        assertEquals("2024-09-30 23:59:59", sent.getString("EndDate"));
        assertEquals("课件", sent.getString("TAG"));
    }

    private JSONObject body(String path) throws Exception {
        return standIn.server.lastRequest(path).getJSONObject("body");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView rows, int position, int id) {
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    /** Taps a date field and sets the date in the picker it opens (month 0-based, as DatePicker). */
    private static void pickDate(View root, int id, int year, int month, int day) {
        root.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a row of the showing single-select list dialog. */
    private static void pickListItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.select_listView);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }
}
