/*
 * Shows the detail of one class notice: a pull-to-refresh list of its messages and images and, for
 * teachers, a line of read and reply counts. onCreateView reads the notice id from the arguments,
 * sets up the list and calls loadNotices, which sends a request tagged 45. onMessageReceived turns
 * the reply into chat messages and image URLs for HomeworkMessageAdapter and fills the count line.
 * The loading flag stops loadNotices from sending again until a reply arrives. The title bar
 * buttons and the count line open other homework screens through onClick, passing the same notice
 * id on.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter2;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeDetailFragment extends CommonFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Read from the "notice_id" argument in onCreateView and sent with every load.
     */
    private String noticeId;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Kept across view recreation because onCreateView creates it only when null, so a recreated
     * view shows the earlier items until the new reply arrives.
     */
    private HomeworkMessageAdapter listAdapter;
    private TextView statisticView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by loadNotices and cleared by the reply tagged 45, whether it succeeds or fails; until
     * then later loadNotices calls return at once.
     */
    private boolean loading = false;
    private static final String TAG = NoticeDetailFragment.class.getSimpleName();

    // request notice messages from server; the reply is handled in onMessageReceived
    private void loadNotices() {
        // A second pull while a request is pending is ignored, so one reply ends the spinner
        // started by the first call.
        if (loading) {
            return;
        }

        loading = true;
        // Posted to the layout's queue rather than called directly, so it also takes effect when
        // this runs from onCreateView before the layout is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // get notices from server
        new ApiClient(getActivity()).getClassNoticeDetail(handler,
                45,
                ++requestCount,
                noticeId,
                AppStorage.getSchoolProfile(getActivity()).getCurrentClass(getActivity())
                .getClassName());
    }

    private void openCheckingList() {
        // Copies the id, type and title from this fragment's own arguments, which
        // NoticeListFragment.openNoticeDetail fills, into the checking list activity's extras.
        Bundle bundle = getArguments();

        Intent i = new Intent(getActivity(), HomeworkCheckingListActivity.class);
        i.putExtra("notice_id", bundle.getString("notice_id"));
        i.putExtra("notice_type", bundle.getString("notice_type"));
        i.putExtra("title", bundle.getString("title"));
        startActivity(i);
    }

    private void openSubmitHistory() {
        Intent i = new Intent(getActivity(), HomeworkSubmitActivity.class);
        // Both submit screens start the same activity. They differ only in the action string,
        // which is a fragment class's simple name, and in the MODE extra.
        i.setAction(HomeworkSubmitHistoryFragment.class.getSimpleName());
        i.putExtra("notice_id", getArguments().getString("notice_id"));
        startActivity(i);
    }

    private void openSubmitWithMode() {
        Intent i = new Intent(getActivity(), HomeworkSubmitActivity.class);
        i.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
        i.putExtra("notice_id", getArguments().getString("notice_id"));
        i.putExtra("MODE", 0);
        startActivity(i);
    }

    private void setupStatistic() {
        // Scales the count line through the fragment's adaptView and adaptTextView helpers; both
        // read from rootView, so this must run after rootView is inflated.
        adaptView(720, rootView, R.id.statistic_textView, 0, 90, 0, 0, 0, 0, 20, 0, 20, 0);
        adaptTextView(720, rootView, R.id.statistic_textView, 34, null);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            // Only replies tagged 45 are handled here. Any exception while parsing or binding is
            // logged by the outer catch.
            switch (msg.what) {
                case 45:
                    // Cleared before the error check so a failed reply still lets the next refresh
                    // send a request.
                    loading = false;
                    // Any error code other than 10000 shows the server's message and leaves the
                    // current items in place.
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                    } else {
                        ArrayList<ChatMessage> messages = new ArrayList<>();

                        // Each message type is remapped by whether its reference id equals the
                        // logged-in user's id. Type 0 becomes 3 for the user and 4 otherwise, type
                        // 2 becomes 5 or 6, and other types pass through. Example: a type-2
                        // message whose ref id matches the user becomes 5.
                        JSONArray array = JsonUtils.getJsonArray(response.getBody(), "MessageContent");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); ++i) {
                                try {
                                    // An entry that fails to parse is logged and skipped, so one
                                    // bad entry does not drop the rest.
                                    ChatMessage message = new ChatMessage(array.getJSONObject(i));
                                    if (message.getMessageType() == 0) {
                                        if (AppStorage.getUserInfo(getActivity()).getUserId().equals(message.getRefId())) {
                                            message.setMessageType(3);
                                        } else {
                                            message.setMessageType(4);
                                        }
                                    } else if (message.getMessageType() == 2) {
                                        if (AppStorage.getUserInfo(getActivity()).getUserId().equals(message.getRefId())) {
                                            message.setMessageType(5);
                                        } else {
                                            message.setMessageType(6);
                                        }
                                    }
                                    messages.add(message);
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }

                        ArrayList<String> images = new ArrayList<>();
                        // Each name from "Imgs" is appended directly to a fixed prefix with no
                        // separator added, so a name such as "/a.jpg" produces the prefix followed
                        // by "/a.jpg".
                        array = JsonUtils.getJsonArray(response.getBody(), "Imgs");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); ++i) {
                                try {
                                    String name = array
                                            .getString(i);
                                    String url = "http://www.example-host.example/SchoolApps" + name;
                                    images.add(url);
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }

                        // onItemClick later reads this same photo adapter, so image clicks resolve
                        // to these URLs by position.
                        listAdapter.getPhotoAdapter().setItems(images);
                        listAdapter.setItems(messages);

                        // Only teachers see the count line. The three counts default to 0 when
                        // missing, and the shorter format is used when "Unread" is 0. Example:
                        // Unreaded 12, Reply 3, Unread 0 formats notice_state_statistic_no_unread
                        // with 12 and 3.
                        if (AppStorage.getSchoolProfile(getActivity()).isTeacher()) {
                            int unreaded = JsonUtils.getInt(response.getBody(), "Unreaded", 0);
                            int reply = JsonUtils.getInt(response.getBody(), "Reply", 0);
                            int unread = JsonUtils.getInt(response.getBody(), "Unread", 0);
                            if (unread == 0) {
                                statisticView.setText(String.format(getString(R.string.notice_state_statistic_no_unread),
                                        unreaded, reply));
                            } else {
                                statisticView.setText(String.format(getString(R.string.notice_state_statistic),
                                        unreaded, reply, unread));
                            }
                            statisticView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reached after both the error and the success branch, so the spinner stops
                    // either way.
                    refreshLayout.setRefreshing(false);
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click before the ids below are matched.
        super.onClick(view);

        int id = view.getId();
        switch (id) {
            // The two title buttons get their labels only in the non-teacher branch of
            // onCreateView.
            case R.id.title_right_btn:
                openSubmitWithMode();
                break;

            case R.id.title_right_second_btn:
                openSubmitHistory();
                break;

            // The count line gets this fragment as its listener in onCreateView.
            case R.id.statistic_textView:
                openCheckingList();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_notice_detail, container, false);
        // The arguments must be set before this fragment's view is created;
        // NoticeListFragment.openNoticeDetail sets them.
        noticeId = getArguments().getString("notice_id");

        refreshLayout = (SwipeRefreshLayout) findView(R.id.content_swipelayout);
        // A pull goes through loadNotices, which ignores it while a request is pending.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                loadNotices();
            }
        });

        statisticView = (TextView) findView(R.id.statistic_textView);
        statisticView.setOnClickListener(this);

        recyclerView = (RecyclerView) findView(R.id.content_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (listAdapter == null) {
            // Created only once, so a recreated view reattaches the same adapter and items; the
            // null argument and mode 1 are passed as they stand.
            listAdapter = new HomeworkMessageAdapter(this, null, 1);
        }
        recyclerView.setAdapter(listAdapter);

        // Runs on every view creation, including a return from the back stack.
        loadNotices();

        // Teachers get a plain title bar. Others get submit and check buttons, which reach
        // openSubmitWithMode and openSubmitHistory through onClick.
        if (AppStorage.getSchoolProfile(getActivity()).isTeacher()) {
            setTitleBar(true, getArguments().getString("title"), null);
        } else {
            setTitleBarWithRight(true,
                    getArguments().getString("title"),
                    getString(R.string.submit),
                    getString(R.string.check));
        }

        setupStatistic();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops any SoundPlayer playback when the view goes away. An exception from stop is
        // swallowed so that tearing down the view never fails on it.
        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used as an index into the photo adapter's items, so it matches only when the
        // click comes from a view backed by that adapter.
        ImageAdapter2 photoAdapter = listAdapter.getPhotoAdapter();
        if (photoAdapter != null) {
            String imageUrl = (String) photoAdapter.getItem(position);
            showRemoteImageDialog(imageUrl);
        }
    }
}
