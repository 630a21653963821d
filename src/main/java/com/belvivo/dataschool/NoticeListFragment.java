/*
 * Shows the current class's notices in a swipeable, pull-to-refresh list backed by NoticeAdapter.
 * loadNotices sends a request tagged 5, always from offset 0 and for more rows as the user scrolls
 * near the end. The sorted reply replaces the adapter's whole list. A confirmed delete sends a
 * request tagged 26, and its success removes the saved item. Non-teachers get the list's swipe
 * mode set to 0. Tapping a row opens NoticeDetailFragment with the notice's id, title and type.
 * The loading flag stops new list requests until the pending one is answered.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.DataItemList;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.MessageItem;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.Collections;

public class NoticeListFragment extends CommonFragment implements SwipeListViewListener {
    private static final String TAG = NoticeListFragment.class.getSimpleName();

    private SwipeListView listView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Created once and kept across view recreation, so onResume can size reloads from its current
     * count.
     */
    private NoticeAdapter adapter = null;
    /**
     * Notice saved when delete is confirmed. It is removed when the reply tagged 26 arrives; a
     * reload in between replaces the list's items, and then nothing is removed.
     */
    private MessageItem pendingDeleteItem = null;
    private Dialog deleteDialog = null;
    /**
     * True when msg.arg1 is larger than the number of items in the last list reply. Example: arg1
     * 40 with 35 items gives true, and 40 with 40 gives false.
     */
    private boolean reachedEnd;
    /**
     * Set when a list request is sent and cleared on its reply; while it is set, loadNotices
     * returns at once.
     */
    private boolean loading;
    /**
     * Read in onCreateView; loadNotices does nothing while this is null or has no current class.
     */
    private UserSession session;
    /**
     * Replaces the main content with a new detail fragment and adds the change to the back stack,
     * so Back returns here and onResume reloads the list.
     */
    private void openNoticeDetail(MessageItem notice) {
        NoticeDetailFragment detailFragment = new NoticeDetailFragment();

        Bundle bundle = new Bundle();
        // NoticeDetailFragment reads these three keys back from its arguments.
        bundle.putString("notice_id", notice.getRefId());
        bundle.putString("title", notice.getTitle());
        bundle.putString("notice_type", notice.getType());

        detailFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.content_main, detailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Only a MainActivity host can open a menu fragment; under any other activity the call does
     * nothing.
     */
    void navigateTo(String name) {
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenuFragment(name, null, true);
        }
    }

    // after confirmation, ask server to delete the specified notice; it is removed from the list if that succeeds
    private void confirmDelete(int position) {
        // The request sends the final local item, while pendingDeleteItem keeps it for the reply
        // handler, which removes it by object rather than by position.
        final MessageItem item = (MessageItem) adapter.getItem(position);
        pendingDeleteItem = item;
        Logger.logWarn(TAG, "Delete, " + item.getTitle());
        deleteDialog = showTwoButtonDialog(String.format(getString(R.string.delete_confirm), item.getTitle()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove notice
                        deleteDialog.dismiss();
                        deleteDialog = null;
                        // The reply tagged 26 hides this progress again, on both success and
                        // error.
                        showProgress(false);
                        // The request is tagged 26 so onMessageReceived can match it. requestCount is
                        // bumped like any other request.
                        new ApiClient(getActivity()).deleteNotice(handler, 26, ++requestCount, item.getRefId());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        deleteDialog = null;
                        // Cancel closes the open row and sends nothing.
                        listView.closeOpenedItems();
                    }
                });
    }

    @Override
    public void onListChanged() {
        Logger.logWarn(TAG, "onListChanged");
    }

    @Override
    public void onClickFrontView(int position) {
        Logger.logWarn(TAG, "onClickFrontView, position = " + position);

        // Opens the same detail screen that a tap routed through onClick opens.
        openNoticeDetail((MessageItem)adapter.getItem(position));
    }

    @Override
    public void onMove(int position, float x) {
        Logger.logWarn(TAG, "onMove, position = " + position + ", x = " + x);
    }

    // load notices from server
    void loadNotices(int start, int amount, boolean showLoading) {
        Logger.logWarn(TAG, "getNotification: mIsLoading" + loading);

        if (loading) {
            return;
        }

        // Without a session or a current class there is nothing to request, and the loading flag
        // stays clear so a later call can retry.
        if (session == null) {
            return;
        }
        if (session.getCurrentClass(getActivity()) == null) {
            return;
        }

        // Set before sending, so a second call made before the reply returns early.
        loading = true;

        // Reloads that keep rows on screen pass false, so no spinner appears.
        if(showLoading) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
        // Every caller in this class passes start 0 with a growing amount, so each reload fetches
        // the whole list again rather than the next page.
        new ApiClient(getActivity()).getClassNotice(handler, 5,
                ++requestCount,
                "",
                session.getCurrentClass(getActivity()).getClassName(),
                start, amount
        );
    }

    @Override
    public void onOpened(int position, boolean toRight) {
        Logger.logWarn(TAG, "onOpened, position = " + position + ", toRight = " + toRight);
    }


    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 5: {
                    // A failed reply carries no list: the rows stay and the load ends.
                    if (response.getErrorCode() != 10000) {
                        loading = false;
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                    // The reply replaces the adapter's rows instead of being appended to them.
                    DataItemList list = new DataItemList(response.getBodyArray());

                    loading = false;
                    reachedEnd = msg.arg1 > list.getItems().size();

                    Logger.logWarn(TAG, "request amount:" + msg.arg1 + "response amount" + list.getItems().size() + "mReachEnd" + reachedEnd);
                    refreshLayout.setRefreshing(false);

                    // Sorted by the items' own natural order. NoticeAdapter shows a catalog header
                    // only on a catalog's first row, so it expects rows of one catalog to be
                    // adjacent.
                    Collections.sort(list.getItems());
                    // setNotices clears the previous list object, so any earlier reference from
                    // getNotices becomes empty.
                    adapter.setNotices(list.getItems());
                    break;
                }

                case 26: {
                    // Progress and the open row are reset before the error check, so a failed
                    // delete still leaves the list usable.
                    hideProgress();
                    listView.closeOpenedItems();

                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                        return;
                    }

                    // Remove the specified notice
                    adapter.getNotices().remove(pendingDeleteItem);
                    // getNotices returns the live list, so the removal reaches the rows only after
                    // this call.
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or updating the list is logged and swallowed, so one bad
            // reply does not end the handler.
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
        Logger.logWarn(TAG, "onDismiss");
    }

    @Override
    public int onChangeSwipeMode(int position) {
        Logger.logWarn(TAG, "onChangeSwipeMode, position = " + position);
        return -1;
    }

    @Override
    public void onChoiceStarted() {
        Logger.logWarn(TAG, "onChoiceStarted");
    }

    @Override
    public void onStartOpen(int position, int opened, boolean toRight) {
        Logger.logWarn(TAG, "onStartOpen, position = " + position + ", right = " + toRight);
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
        Logger.logWarn(TAG, "onClosed, position = " + position + ", fromRight = " + fromRight);
    }

    @Override
    public void onChoiceEnded() {
        Logger.logWarn(TAG, "onChoiceEnded");
    }

    @Override
    public void onStartClose(int position, boolean fromRight) {
        Logger.logWarn(TAG, "onStartClose, position = " + position + ", right = " + fromRight);
    }

    @Override
    public void onFirstListItem() {
        Logger.logWarn(TAG, "onFirstListItem");
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
        Logger.logWarn(TAG, "onChoiceChanged, position = " + position + ", selected = " + selected);
    }

    @Override
    public void onLastListItem() {
        Logger.logWarn(TAG, "onLastListItem");
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();

        switch (id) {
            case R.id.swipe_front:
                try {
                    // The tag holds the row position set in NoticeAdapter.getView; a missing tag
                    // or an out-of-range position is caught and logged here.
                    int position = (Integer) view.getTag();
                    final MessageItem item = (MessageItem) adapter.getItem(position);
                    Logger.logWarn(TAG, "onClick, swipe_front position = " + position + ", Type = " + item.getType());

                    openNoticeDetail(item);
                } catch (Exception e) {
                    Logger.logErrorMessage(TAG, "onClick, swipe_front, " + e.toString());
                    e.printStackTrace();
                }
                break;

            case R.id.delete_textView:
                // The delete text's tag also holds the row position set in NoticeAdapter.getView.
                int position = (Integer) view.getTag();
                confirmDelete(position);
                break;

            case R.id.title_right_btn:
                // The title bar gets the add label only in the teacher branch of onCreateView.
                navigateTo("AddNotice");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_notice, container, false);

        listView = (SwipeListView) findView(R.id.noticelist);

        // create list adapter
        if (adapter == null) {
            adapter = new NoticeAdapter(this);
        }
        listView.setAdapter(adapter);

        // setup swiping
        listView.setSwipeListViewListener(this);
        // Subtracts from the screen width the size converted from 132 with 720 as the design
        // width. These are the same numbers NoticeAdapter uses for the delete text's width.
        listView.setLeftOffset(getResources().getDisplayMetrics().widthPixels - designToPx(getResources(), 132, 720));

        refreshLayout = (SwipeRefreshLayout)findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a session no request is sent, so the spinner is stopped right away.
                if(session != null) {
                    loadNotices(0, 20, true);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // The session is read before any load; the first load runs from onResume.
        session = AppStorage.getSchoolProfile(getActivity());
        if (session != null && session.isTeacher()) {
            setTitleBar(true, getString(R.string.title_class_notice), getString(R.string.add));
        } else {
            setTitleBar(true, getString(R.string.title_class_notice), null);
            // Non-teachers get swipe mode 0 and no add label in the title bar.
            listView.setSwipeMode(0);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // do nothing
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops within five rows of the end, the whole list is requested
                // again with 20 more rows. Example: with 40 rows and last visible position 36, it
                // asks for offset 0 and 60 items.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() >= view.getCount() - 5) {
                            loadNotices(0, view.getCount() + 20, true);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean bNeedLoading = false;
        int amount = 0;
        // reload at least the shown amount; show the loading indicator only if nothing is loaded yet
        if (adapter != null) {
            // Example: with 35 rows loaded it reloads 35 without the spinner; an empty adapter
            // reloads 20 with it.
            amount = adapter.getCount() > 20 ? adapter.getCount() : 20;
            bNeedLoading = adapter.getCount() == 0;
        } else {
            amount = 20;
            bNeedLoading = true;
        }



        // Runs on every resume, including a return from the detail screen; while a request is
        // pending, loadNotices drops this call.
        loadNotices(0, amount, bNeedLoading);
    }
}
