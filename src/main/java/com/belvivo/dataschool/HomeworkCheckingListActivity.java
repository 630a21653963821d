/*
 * Shows a swipe-to-refresh list of the students tied to a notice, with a detail fragment in the
 * feedback_main container for the student picked from that list. refreshData sends a class-members
 * request with code 41, and onResponse turns the "Students" array into HomeworkStudent rows with
 * spellings and a sort letter before handing them to the adapter. The loading flag is shared by
 * these two methods and stops a second request from starting while one is pending. The adapter
 * holds the selected student. A refresh keeps that selection only when the same student ref id
 * comes back. updateStudentStatus lets callers push new count and unread values into a row already
 * listed.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.example.sortlistview.CharacterParser;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkCheckingListActivity extends CommonActivity {

    private static final String logTag = HomeworkCheckingListActivity.class.getSimpleName();

    private ListView listView = null;

    private HomeworkStudentAdapter adapter = null;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set in refreshData and cleared only in the case 41 branch of onResponse, so until that
     * response arrives every further refresh call returns at once.
     */
    private boolean loading = false;

    /**
     * The detail fragment gets the notice id from this activity's intent, the student stored under
     * the HomeworkStudent simple class name, and "Click", which is true for a tap and false when
     * it is re-shown after a refresh; replace drops whatever fragment was there.
     */
    private void showDetailFragment(HomeworkStudent student, boolean openOnClick) {
        HomeworkFeedbackListFragment fragment = new HomeworkFeedbackListFragment();
        Bundle args = new Bundle();
        args.putString("notice_id", getIntent().getStringExtra("notice_id"));
        args.putParcelable(HomeworkStudent.class.getSimpleName(), student);
        args.putBoolean("Click", openOnClick);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.feedback_main, fragment);
        transaction.commit();
    }

    private void refreshData() {
        if (loading) {
            return;
        }
        loading = true;
        // Posted to the view's queue rather than called directly, so the spinner is turned on from
        // the UI thread even when this runs inside onResume.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ApiClient client = new ApiClient(this);
        // Request code 41 must match the case in onResponse; ++requestCount gives each request a
        // new sequence number, and the class name comes from the current class in the stored
        // school profile.
        client.getClassMembers(messageHandler, 41, ++requestCount, getIntent().getStringExtra("notice_id"), AppStorage.getSchoolProfile(this).getCurrentClass(this).getClassName());

        // The old detail is removed while reloading; onResponse shows it again only if the
        // selected student is still in the new list.
        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.feedback_main);
        if (curFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(curFrag).commit();
        }
    }

    @Override
    public void onResponse(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 41: {
                    loading = false;
                    // 10000 is the success code; on any other code the server's message is shown
                    // and the adapter keeps its old list.
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                    } else {
                        ArrayList<HomeworkStudent> students = new ArrayList<>();
                        JSONArray jsonArray = JsonUtils.getJsonArray(response.getBody(), "Students");
                        // A null or empty array leaves students empty, so the adapter ends up with
                        // no rows.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int index = 0; index < jsonArray.length(); index++) {
                                // A malformed entry is logged and skipped, and the loop goes on
                                // with the next index.
                                try {
                                    HomeworkStudent student = new HomeworkStudent(jsonArray.getJSONObject(index));
                                    String spelling = CharacterParser.getInstance().getSpelling(student.getStudentId());
                                    student.setWholeSpell(spelling);
                                    student.setSimpleSpell(CharacterParser.getInstance().getAbbreviation(student.getStudentId()));
                                    // The first character of the spelling is upper-cased and kept
                                    // only if it is A to Z, so "zhang" gives "Z", while "3ban" and
                                    // an empty spelling both give "#".
                                    String firstLetter = spelling.isEmpty() ? "#" : spelling.substring(0, 1).toUpperCase(Locale.US);
                                    student.setSortLetters(firstLetter.matches("[A-Z]") ? firstLetter.toUpperCase(Locale.US) : "#");
                                    students.add(student);
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(logTag, e.toString());
                                }
                            }
                        }
                        // Keep the selected student's detail only if that student is still in the list
                        HomeworkStudent oldStudent = adapter.getSelectedStudent();
                        if (oldStudent != null) {
                            boolean stillExist = false;
                            // Matched by ref id, because every row in students is a newly built
                            // object and never the same instance as the old selection.
                            for (HomeworkStudent student : students) {
                                if (student.getStudentRefId().equals(oldStudent.getStudentRefId())) {
                                    stillExist = true;
                                    break;
                                }
                            }
                            if (stillExist) {
                                // The old student object is passed, not its fresh copy, so the
                                // fragment gets the pre-refresh fields with "Click" set to false.
                                showDetailFragment(oldStudent, false);
                            } else {
                                adapter.setSelectedStudent(null);
                                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.feedback_main);
                                if (currentFragment != null) {
                                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                                }
                            }
                        }
                        // Set after the selection check so the new rows are drawn with the
                        // selection already kept or cleared.
                        adapter.setStudents(students);
                    }
                    // Runs for both the error and the success path, but not when an exception
                    // jumps to the catch below.
                    refreshLayout.setRefreshing(false);
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(logTag, "handleMessage, " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Finds the first row with the same ref id, copies in unread and count, and redraws only if
     * either value differed; an empty or null list, or no match, changes nothing.
     */
    public void updateStudentStatus(HomeworkStudent student, int count, int unread) {
        ArrayList<HomeworkStudent> students = adapter.getStudents();
        if (students != null && students.size() > 0) {
            for (HomeworkStudent listed : students) {
                if (listed.getStudentRefId().equals(student.getStudentRefId())) {
                    boolean changed = false;
                    if (listed.getUnread() != unread) {
                        listed.setUnread(unread);
                        changed = true;
                    }
                    if (listed.getCount() != count) {
                        listed.setCount(count);
                        changed = true;
                    }
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn: {
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_checking_list);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.member_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(logTag, "onRefresh");
                refreshData();
            }
        });

        listView = (ListView) findViewById(R.id.member_listView);
        // The adapter starts with no list, which makes getCount zero so the first onResume loads
        // data.
        if (adapter == null) {
            adapter = new HomeworkStudentAdapter(this, null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                HomeworkStudent student = (HomeworkStudent) adapter.getItem(position);
                // The selection is stored in the adapter and the list is redrawn before the detail
                // opens with "Click" set to true.
                adapter.setSelectedStudent(student);
                adapter.notifyDataSetChanged();
                showDetailFragment(student, true);
            }
        });

        // contains is called directly on the notice_type extra, so the launching intent must carry
        // it; a type containing the homework string gets the fixed check title, any other uses the
        // title extra.
        boolean isHomework = getIntent().getStringExtra("notice_type").contains(getString(R.string.homework));
        String title = isHomework ? getString(R.string.homework_check) : getIntent().getStringExtra("title");
        initTitleBar(true, title, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logWarn(logTag, "onResume");
        // Loads only while the list is empty, so coming back to a filled list does not reload it;
        // swiping is the way to refresh.
        if (adapter.getCount() == 0) {
            refreshData();
        }
    }
}
