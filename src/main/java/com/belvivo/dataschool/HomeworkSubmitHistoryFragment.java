/*
 * Lists the feedback students have sent for one notice, with pull-to-refresh and a placeholder
 * when there is nothing to show. loadFeedback sends a request tagged 42 with the "notice_id"
 * argument and the stored user id, and the reply comes back through onMessageReceived under that
 * same code. The reply's "Students" array is parsed into HomeworkFeedback objects, passed to the
 * adapter, and used to toggle the placeholder and stop the spinner. The loading flag stops a
 * second request while one is pending, and only a reply clears it. Tapping an entry hands it to
 * the host HomeworkSubmitActivity to show in detail.
 */
package com.belvivo.dataschool;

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
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkSubmitHistoryFragment extends CommonFragment {
    private static final String TAG = HomeworkSubmitHistoryFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView = null;
    private HomeworkFeedbackAdapter adapter = null;
    /**
     * True from the moment a request is sent until onMessageReceived handles code 42.
     */
    private boolean loading = false;

    private View emptyView = null;

    private void loadFeedback() {
        // Pull gestures made while a request is pending send nothing new.
        if (loading == true) {
            return;
        }
        loading = true;
        // Posted so that the spinner is turned on from the view's message queue instead of
        // directly inside this call.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // Incremented before every request and sent along with it.
        requestCount++;
        // 42 is the message code that onMessageReceived matches to handle this reply.
        new ApiClient(getActivity()).getStudentFeedbackList(handler,
                42, requestCount,
                getArguments().getString("notice_id"),
                AppStorage.getUserInfo(getActivity()).getUserId());
    }

    private void styleEmptyView() {
        adaptView(720, rootView, R.id.no_data_textView, 0,0, 20,0,20,0, 0,0,0,0);
        adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
        adaptView(720, rootView, R.id.no_data_imageView, 258,238, 20,0,20,20, 0,0,0,0);
    }

    //================================
    // - Start of onCreateView
    //================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        // Show content

        rootView = inflater.inflate(R.layout.fragment_homework_submit_history, container, false);

        emptyView = findView(R.id.no_data_container);
        refreshLayout = (SwipeRefreshLayout)findView(R.id.feedback_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                loadFeedback();
            }
        });
        listView = (ListView)findView(R.id.feedback_listView);
        // Kept across view re-creation, so a list that is already filled is shown again without a
        // new request.
        if (adapter == null) {
            // Starts with no feedback; the list is filled through setFeedbacks once a reply
            // arrives.
            adapter = new HomeworkFeedbackAdapter(this, null);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HomeworkFeedback feedback = (HomeworkFeedback)adapter.getItem(position);
                // The host activity must be a HomeworkSubmitActivity, or this cast throws.
                HomeworkSubmitActivity activity = (HomeworkSubmitActivity)getActivity();
                Bundle args = new Bundle();
                args.putParcelable(HomeworkFeedback.class.getSimpleName(), feedback);
                // The detail fragment gets the tapped entry, MODE 1 and the same notice_id this
                // fragment received.
                args.putInt("MODE", 1);
                args.putString("notice_id", getArguments().getString("notice_id"));
                activity.showFeedbackFragment(args, true);
            }
        });
        // Only an empty adapter triggers a load here, and the placeholder stays visible until the
        // reply decides.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            loadFeedback();
        } else {
            emptyView.setVisibility(View.GONE);
        }

        setTitleBar(true, getString(R.string.submit_history), null);

        // Style content view
        styleEmptyView();

        return rootView;
    }

    //================================
    // - Start of onClick
    //================================

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    //================================
    // - Start of onMessageReceived
    //================================

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 42:
                    // Cleared before the error check, so both failed and successful replies allow
                    // the next refresh.
                    loading= false;
                    // Any code other than 10000 shows the server's message and leaves the current
                    // list as it is.
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                    } else {
                        ArrayList<HomeworkFeedback> feedbacks = new ArrayList<HomeworkFeedback>();
                        JSONArray jsonArray = JsonUtils.getJsonArray(response.getBody(), "Students");
                        // A missing or empty "Students" array gives an empty list, which clears
                        // the adapter and shows the placeholder.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry is parsed on its own, so one malformed entry is
                                // logged and skipped without losing the others.
                                try {
                                    feedbacks.add(new HomeworkFeedback(jsonArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }
                        adapter.setFeedbacks(feedbacks);
                        emptyView.setVisibility(adapter.getCount() == 0? View.VISIBLE: View.GONE);
                    }
                    // Reached on both the error and the success path, so the spinner stops either
                    // way.
                    refreshLayout.setRefreshing(false);
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown while handling the reply is logged and not rethrown.
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }
}
