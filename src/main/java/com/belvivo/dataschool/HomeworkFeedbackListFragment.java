/*
 * Shows one student's feedback entries for a notice in a pull-to-refresh list, and opens the
 * submission screen for a chosen entry. requestList sends the request tagged 42 and sets loading,
 * which blocks repeat requests until onMessageReceived handles the reply with that tag. The reply
 * is parsed into HomeworkFeedback objects and handed to the adapter. The entry count and unread
 * count are reported back to the hosting HomeworkCheckingListActivity. The student and the
 * notice_id come from the fragment arguments, so onCreateView must read them before onResume
 * triggers the first request.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkFeedbackListFragment extends CommonFragment {
    private static final String TAG = HomeworkFeedbackListFragment.class.getSimpleName();
    private SwipeRefreshLayout refreshLayout;
    private HomeworkStudent student;
    private ListView listView = null;
    private HomeworkFeedbackAdapter adapter = null;
    private boolean loading = false;
    private boolean openOnClick = false;
    private View noDataView = null;

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            // Only replies tagged 42, the code requestList passes, are handled; any other message
            // leaves loading unchanged.
            if (msg.what != 42) {
                return;
            }
            // loading is cleared before the error check, so a failed request can be retried by the
            // next pull or resume.
            loading = false;
            if (response.getErrorCode() != 10000) {
                showMessageDialog(response.getErrorMessage());
            } else {
                ArrayList<HomeworkFeedback> feedbacks = new ArrayList<>();
                int unreadCount = 0;
                JSONArray items = JsonUtils.getJsonArray(response.getBody(), "Students");
                // A missing or empty Students array yields an empty list, which makes the no-data
                // view visible.
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            HomeworkFeedback entry = new HomeworkFeedback(items.getJSONObject(i));
                            // Entries with state 0 are counted as unread, matching the state the
                            // adapter labels with the unread string.
                            if (entry.getState() == 0) {
                                unreadCount += 1;
                            }
                            feedbacks.add(entry);
                        } catch (JSONException e) {
                            Logger.logErrorMessage(TAG, e.toString());
                        }
                    }
                }
                adapter.setFeedbacks(feedbacks);
                noDataView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);

                ((HomeworkCheckingListActivity) getActivity()).updateStudentStatus(
                        student, feedbacks.size(), unreadCount);
            }
            // Runs for both success and error replies, stopping the spinner that requestList
            // started.
            refreshLayout.setRefreshing(false);
            // opened from a click with a single entry: go straight to it
            if (openOnClick && adapter.getCount() == 1) {
                openSubmit((HomeworkFeedback) adapter.getItem(0));
                openOnClick = false;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
        }
    }

    private void openSubmit(HomeworkFeedback entry) {
        Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
        intent.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
        intent.putExtra(HomeworkFeedback.class.getSimpleName(), entry);
        // notice_id is forwarded from this fragment's own arguments rather than taken from the
        // entry.
        intent.putExtra("notice_id", getArguments().getString("notice_id"));
        intent.putExtra("MODE", 1);
        startActivity(intent);
    }

    private void requestList() {
        if (loading) {
            return;
        }
        loading = true;
        // setRefreshing is posted to the view's message queue, so the spinner is switched on even
        // when this runs from onResume.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // requestCount is inherited and goes up once for each request actually sent.
        ++requestCount;
        new ApiClient(getActivity()).getStudentFeedbackList(handler,
                42,
                requestCount,
                getArguments().getString("notice_id"),
                student.getStudentRefId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_homework_feedback_list, container, false);

        noDataView = findView(R.id.no_data_container);

        refreshLayout = (SwipeRefreshLayout) findView(R.id.feedback_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                requestList();
            }
        });

        listView = (ListView) findView(R.id.feedback_listView);
        // The adapter survives view recreation, so entries already loaded are shown again before
        // the next reply arrives.
        if (adapter == null) {
            adapter = new HomeworkFeedbackAdapter(this, null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeworkFeedback entry = (HomeworkFeedback) adapter.getItem(position);
                openSubmit(entry);
            }
        });

        student = getArguments().getParcelable(HomeworkStudent.class.getSimpleName());
        // When Click is true, the first reply holding a single entry opens it directly (see
        // onMessageReceived).
        openOnClick = getArguments().getBoolean("Click", false);

        setupNoDataView();

        return rootView;
    }

    private void setupNoDataView() {
        adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.no_data_textView, 40, null);

        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment whose user visible hint is set fetches on resume. The no-data view is
        // updated first from whatever the adapter already holds.
        if (getUserVisibleHint()) {
            noDataView.setVisibility((adapter.getCount() == 0)? View.VISIBLE : View.GONE);
            requestList();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
