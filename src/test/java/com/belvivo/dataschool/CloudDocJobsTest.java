package com.belvivo.dataschool;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;

/** Jobs 54-59: cloud documents. */
@RunWith(RobolectricTestRunner.class)
public class CloudDocJobsTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private MainActivity main;

    /** Logs in as the teacher and opens the cloud documents, once their list has arrived. */
    private Fragment openCloudDocs() throws Exception {
        main = StandInServer.home("teacher1", "123456");
        Fragment docs = StandInServer.openMenu(main, "CloudDoc");
        waitUntil(() -> !rows().isEmpty());
        return docs;
    }

    /** The names the shown document list shows. */
    private List<String> rows() {
        RecyclerView list = fragment(main).getView().findViewById(R.id.doc_list_recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.doc_textView)).getText().toString());
        }
        return names;
    }

    private void tapRow(String name) {
        RecyclerView list = fragment(main).getView().findViewById(R.id.doc_list_recyclerView);
        list.getChildAt(rows().indexOf(name)).performClick();
    }

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        openCloudDocs();
        assertEquals(List.of("教学计划", "课表.pdf", "成绩.dat"), rows());
        assertEquals("", standIn.server.lastRequest("TeacherDocument/GetTeacherDocumentDocsHandler").getJSONObject("body").getString("DocsRefId"));
        tapRow("教学计划");
        waitUntil(() -> rows().equals(List.of("第一周.txt")));
        assertEquals("D-01", standIn.server.lastRequest("TeacherDocument/GetTeacherDocumentDocsHandler").getJSONObject("body").getString("DocsRefId"));
        assertEquals("教学计划", ((TextView) fragment(main).getView().findViewById(R.id.title_label)).getText().toString());
        main.onBackPressed();
        waitUntil(() -> rows().size() == 3);
    }
}
