/*
 * Lists the students' replies to one notice for a single status page, chosen by the "Type"
 * argument (0 unread, 1 read, 2 reply, 3 marking). loadReplies sends request 66. onMessageReceived
 * rebuilds the whole list and writes its size back into the HomeworkStatisticsFragment found in
 * content_main. onResume decides whether to reload by comparing the list size with that parent's
 * counter for this type, so a count changed on another page triggers a refresh. On the reply page,
 * title bar buttons toggle a select mode and open the remarking page with the checked replies.
 * Taps on the reply and marking pages open a reply's detail.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkReplyListFragment extends CommonFragment {
    private SwipeRefreshLayout refreshLayout = null;

    private boolean loading = false;
    private UserSession userInfo = null;
    private ListView listView = null;
    private ReplyListAdapter adapter = null;
    private View noDataView = null;
    private int listType = 0;

    private HomeworkStatisticsFragment statusFragment = null;

    /**
     * Writes a fetched count into the matching counter of the statistics fragment and redraws it
     * only on a change. For example, 5 items on the reply page while the parent holds 4 sets its
     * reply count to 5 and calls updateCounts. Nothing happens if content_main holds another
     * fragment or if listType is outside 0 to 3.
     */
    private void updateParentCount(int count) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (fragment instanceof HomeworkStatisticsFragment) {
            HomeworkStatisticsFragment statisticsFragment = (HomeworkStatisticsFragment) fragment;
            boolean shouldUpdate = true;
            switch (listType) {
                case 0: // Unread
                    if (count == statisticsFragment.getUnreadCount()) // Don't update if count the same
                        shouldUpdate = false;
                    else
                        statisticsFragment.setUnreadCount(count);
                    break;
                case 1: // Read
                    if (count == statisticsFragment.getReadCount()) // Don't update if count the same
                        shouldUpdate = false;
                    else
                        statisticsFragment.setReadCount(count);
                    break;
                case 2: // Reply
                    if (count == statisticsFragment.getReplyCount()) // Don't update if count the same
                        shouldUpdate = false;
                    else
                        statisticsFragment.setReplyCount(count);
                    break;
                case 3: // Marking
                    if (count == statisticsFragment.getMarkingCount()) // Don't update if count the same
                        shouldUpdate = false;
                    else
                        statisticsFragment.setMarkingCount(count);
                    break;
                default:
                    shouldUpdate = false;
                    break;
            }
            if (shouldUpdate)
                statisticsFragment.updateCounts();
        }
    }

    /**
     * Opens one reply, passing this page's title (empty when absent) and the reply as a Parcelable
     * keyed by its class's simple name. The back stack entry is named after the statistics class.
     */
    private void openReplyDetail(HomeworkReplyItemData reply) {
        HomeworkDetailReplyFragment fragment = new HomeworkDetailReplyFragment();
        Bundle args = new Bundle();
        args.putString("Title", getArguments().getString("Title", ""));
        args.putParcelable(HomeworkReplyItemData.class.getSimpleName(), reply);
        fragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkDetailReplyFragment.class.getSimpleName());
        transaction.addToBackStack(HomeworkStatisticsFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * Opens the remarking page with the checked replies, keyed by the item class's simple name. It
     * uses the same back stack naming as openReplyDetail.
     */
    private void openSelectedReplies(ArrayList<HomeworkReplyItemData> replies) {
        HomeworkRemarkingFragment fragment = new HomeworkRemarkingFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(HomeworkReplyItemData.class.getSimpleName(), replies);
        fragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkRemarkingFragment.class.getSimpleName());
        transaction.addToBackStack(HomeworkStatisticsFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * Only the reply page (type 2) offers selection. In select mode two right buttons, cancel and
     * remarking, are shown; otherwise a single select button appears. Every other type gets a
     * plain title. This uses statusFragment, which onCreateView sets only when the statistics
     * fragment is in content_main.
     */
    private void updateActionButtons() {
        if (listType == 2) {  // Reply list
            if (adapter.isSelectMode()) { // Select mode, add two right action buttons
                statusFragment.setTitleBarWithRight(true, getString(R.string.homework_check_reply),
                        getString(R.string.cancel),
                        getString(R.string.remarking));
            } else {
                statusFragment.setTitleBarWithRight(true, getString(R.string.homework_check_reply), getString(R.string.select), null);
            }
        } else { // Can not go into select mode
            statusFragment.setTitleBar(true, getString(R.string.homework_check_reply), null);
        }
    }

    /**
     * Only one request is in flight at a time. The loading flag is cleared only in
     * onMessageReceived. Without a current class on the profile, nothing is sent and the spinner is not
     * shown.
     */
    public void loadReplies() {
        if (loading || userInfo == null || userInfo.getCurrentClass(getActivity()) == null) return;
        loading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // requestCount is bumped before each request, yet the result replaces the whole list in
        // setItems rather than appending to it.
        ++requestCount;
        // Code 66 must match onMessageReceived. listType is sent so that the server returns only
        // replies of this page's status.
        new ApiClient(getActivity()).checkStudentJob(handler, 66,
                requestCount,
                getArguments().getString("RefID"),
                userInfo.getCurrentClass(getActivity()).getClassName(),
                listType);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse result) {
        try {
            // Replies to other codes are ignored and leave the loading flag set.
            if (msg.what != 66) return;
            loading = false;
            if (result.getErrorCode() != 10000)
                showMessageDialog(result.getErrorMessage());
            else {
                // Entries that fail to parse are logged and skipped, so the list can be shorter
                // than the server array. That shorter size is what goes to the parent counter.
                ArrayList<HomeworkReplyItemData> items = new ArrayList<HomeworkReplyItemData>();
                JSONArray replies = result.getBodyArray();
                if (replies != null && replies.length() > 0)
                    for (int i = 0; i < replies.length(); ++i) {
                        try {
                            items.add(new HomeworkReplyItemData(replies.getJSONObject(i)));
                        } catch (JSONException e) {
                            Logger.logErrorMessage(TAG, e.toString());
                        }
                    }
                // Replaces the whole list; a null or empty array clears it.
                adapter.setItems(items);
                updateParentCount(items.size());
            }

            refreshLayout.setRefreshing(false);
            // Follows the adapter count, so after a server error the old items and their
            // visibility stay as they were.
            noDataView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Acts as a toggle. Leaving select mode first unchecks every item, so the next
            // selection starts empty.
            case R.id.title_right_btn:
                // Clear all selected
                if (adapter.isSelectMode() && adapter.getItems() != null) {
                    for (int i = 0; i < adapter.getItems().size(); ++i) {
                        adapter.getItems().get(i).setChecked(false);
                    }
                }
                adapter.setSelectMode(!adapter.isSelectMode());

                adapter.notifyDataSetChanged();
                updateActionButtons();
                break;
            // Gathers the checked items in list order. Nothing opens when none is checked.
            case R.id.title_right_second_btn:
                if (adapter.getItems() != null) {
                    ArrayList<HomeworkReplyItemData> selectedReplies = new ArrayList<>();
                    for (int i = 0; i < adapter.getItems().size(); ++i)
                        if (adapter.getItems().get(i).isChecked()) {
                            Logger.logWarn(TAG, adapter.getItems().get(i).getStudentName());
                            selectedReplies.add(adapter.getItems().get(i));
                        }

                    if (selectedReplies.size() > 0)
                        openSelectedReplies(selectedReplies);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        userInfo = AppStorage.getSchoolProfile(getActivity());
        Bundle arguments = getArguments();
        // Must be read before any request, since loadReplies, updateParentCount and the tap
        // handling all depend on it. A missing "Type" reads as 0, the unread page.
        listType = arguments.getInt("Type");

        rootView = inflater.inflate(R.layout.fragment_homework_check_reply_list, container, false);

        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                loadReplies();

            }
        });
        noDataView = findView(R.id.no_data_container);
        listView = (ListView) findView(R.id.data_listView);
        // The adapter is kept across view recreation, so items survive and onResume can compare
        // their count with the parent's counter.
        if (adapter == null)
            adapter = new ReplyListAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the reply (2) and marking (3) pages react to taps. In select mode a tap
                // toggles the item's check mark; otherwise it opens the reply.
                if (listType >= 2) {
                    HomeworkReplyItemData data = (HomeworkReplyItemData) adapter.getItem(position);
                    if (adapter.isSelectMode()) { // Select mode
                        data.setChecked(!data.isChecked());
                        adapter.notifyDataSetChanged();
                    } else { // Normal mode, open reply detail page
                        openReplyDetail(data);
                    }
                }
            }
        });

        // The statistics fragment hosting this page sits in content_main. It is kept for
        // updateActionButtons and for the count checks in onResume, and stays null if another
        // fragment is there.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (fragment instanceof HomeworkStatisticsFragment) {
            statusFragment = (HomeworkStatisticsFragment) fragment;
        }
        layoutViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logWarn(TAG, "onResume, " + getArguments().getInt("Type"));

        // Pager pages next to the shown one are resumed too. Only the page the user sees goes on
        // to load data and set the title bar.
        if (!getUserVisibleHint()) return;

        // Reloads when the list is empty or when the isUserVisible flag is set. The flag is
        // consumed here: it is cleared, and any selection is discarded before the reload.
        if (adapter.getCount() == 0 || isUserVisible()) {
            if (isUserVisible()) { // Clear select state
                setUserVisible(false);
                if (adapter.isSelectMode()) {
                    if (adapter.getItems() != null) {
                        for (int i = 0; i < adapter.getItems().size(); ++i) {
                            adapter.getItems().get(i).setChecked(false);
                        }
                    }
                    adapter.setSelectMode(false);
                    adapter.notifyDataSetChanged();
                }
            }
            if (adapter.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            }
            loadReplies();
        } else {
            noDataView.setVisibility(View.GONE);
            if (statusFragment != null) { // Check if need to refresh data
                switch (listType) {
                    case 0: // Unread
                        if (adapter.getCount() != statusFragment.getUnreadCount())
                            loadReplies();
                        break;
                    case 1: // Read
                        if (adapter.getCount() != statusFragment.getReadCount())
                            loadReplies();
                        break;
                    case 2: // Reply
                        if (adapter.getCount() != statusFragment.getReplyCount())
                            loadReplies();
                        break;
                    case 3: // Marking
                        if (adapter.getCount() != statusFragment.getMarkingCount())
                            loadReplies();
                        break;

                }
            }

        }
        // All pages share the parent's title bar, so the page now shown sets its buttons each time
        // it resumes.
        if (statusFragment != null) { // Refresh action button
            updateActionButtons();
        }
    }

    /**
     * Swiping to a page that is already resumed does not trigger onResume again, so it is called
     * here to rerun the reload and title bar logic. The isResumed check keeps it from running
     * before the views exist.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    private static final String TAG = HomeworkReplyListFragment.class.getSimpleName();

    /**
     * Empty-state sizes are given in 720-wide design units.
     */
    private void layoutViews() {
        adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }
}
