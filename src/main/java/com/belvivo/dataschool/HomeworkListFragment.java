/*
 * Lists homework notices for the current class in a RecyclerView, grouped under date headers, with
 * a swipe action that offers delete and a create button shown to teachers. loadList sends the
 * request tagged 5. onMessageReceived parses that reply, sorts it and builds a flat list in which
 * a header item precedes each date group, then hands it to NoticeListAdapter. A swipe calls
 * confirmDelete, which stores selectedPosition and sends the request tagged 26 once confirmed. The
 * reply to that request removes the row and drops any header left with no rows. The loading flag
 * and the refresh spinner are shared by pull-to-refresh and by the load started at view creation.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkItem;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkListFragment extends CommonFragment {
    private static final String TAG = HomeworkListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private NoticeListAdapter adapter = null;
    private SwipeRefreshLayout refreshLayout;
    private boolean loading;
    private SwipeActionCallback swipeHelper = null;
    private int selectedPosition = -1;
    private Dialog deleteDialog = null;
    private UserSession session;
    private View noDataView = null;

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            // Replies are told apart by the tags passed to ApiClient: 5 from loadList and 26 from
            // confirmDelete. Other tags are ignored.
            switch (msg.what) {
                case 5:
                    try {
                        // The return still runs the finally block, so loading is cleared and the
                        // spinner stops on an error reply too.
                        if (response.getErrorCode() != 10000) {
                            showMessageDialog(response.getErrorMessage());
                            return;
                        }
                        ArrayList<HomeworkItem> items = new ArrayList<>();
                        final JSONArray body = response.getBodyArray();
                        for (int i = 0; i < body.length(); ++i) {
                            try {
                                items.add(new HomeworkItem(body.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // sort and insert a catalog header before each new date group
                        Collections.sort(items);
                        ArrayList<HomeworkItem> catalogItems = new ArrayList<HomeworkItem>();
                        // Each item's date group is looked up among entries already emitted, so a
                        // header is added only the first time a group appears. For sorted items A
                        // and B in group g1 and C in g2, the result is header g1, A, B, header g2,
                        // C.
                        for (int i = 0; i < items.size();) {
                            HomeworkItem item = items.get(i);
                            boolean hasHeader = false;
                            for (int j = 0; j < catalogItems.size(); j++) {
                                if (catalogItems.get(j).getDateGroup().equals(item.getDateGroup())) {
                                    hasHeader = true;
                                    break;
                                }
                            }

                            if (!hasHeader) {
                                // Header items carry the group's label and the first item's date,
                                // and report isHeader true, so the adapter renders them as catalog
                                // rows.
                                catalogItems.add(
                                        new HomeworkItem(true, item.getDateGroup(), item.getDate()));
                            }
                            catalogItems.add(item);
                            ++i;
                        }

                        // setItems clears the previous list object, so no other reference to it
                        // should be relied on afterwards.
                        adapter.setItems(catalogItems);
                        noDataView.setVisibility((adapter.getItemCount() == 0)? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Logger.logErrorMessage(TAG, e.toString());
                    } finally {
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                case 26:
                    // The progress started by the dialog's confirm button is hidden before the
                    // result is checked, so it also closes on error.
                    hideProgress();
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                        return;
                    }
                    // items is the adapter's live list, and selectedPosition indexes it as it
                    // stood when the delete was confirmed.
                    ArrayList<HomeworkItem> items = adapter.getItems();
                    items.remove(selectedPosition);
                    // re-calculate the catalog
                    ArrayList<HomeworkItem> catalogItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); ++i) {
                        HomeworkItem item = items.get(i);
                        if (item.isHeader()) {
                            if (i + 1 < items.size() && !items.get(i + 1).isHeader()) {
                                catalogItems.add(item);
                            }
                        } else {
                            catalogItems.add(item);
                        }
                    }
                    // Passing a new list makes setItems clear the old one, which is the same
                    // object as items above.
                    adapter.setItems(catalogItems);
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    private void confirmDelete(final int position) {
        // Stored for the delete reply, which removes the item at this index.
        selectedPosition = position;
        final HomeworkItem item = adapter.getItems().get(position);
        // Header rows cannot be deleted: the swipe is ignored and no dialog is shown.
        if (item.isHeader()) {
            // cannot delete
            return;
        }

        Logger.logWarn(TAG, "Delete, " + item.getTitle());
        // The dialog is kept in deleteDialog so either button can dismiss it; both buttons clear
        // the field afterwards.
        deleteDialog = showTwoButtonDialog(
                String.format(getString(R.string.delete_confirm), item.getTitle()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        deleteDialog = null;
                        showProgress(false);
                        // The final item captured above supplies the refId, and the reply comes
                        // back tagged 26 to onMessageReceived.
                        new ApiClient(getActivity()).deleteClassNotice(handler,
                                26,
                                ++requestCount, item.getRefId());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                });
    }

    /**
     * requestCount increments on every call that gets past the guards, and the request uses code 5,
     * which onMessageReceived parses as the full list.
     */
    private void loadList(int fetchCount, int pageSize, boolean progressVisible) {
        Logger.logWarn(TAG, "getHomeworkList: mIsLoading" + loading);
        if (loading) {
            return;
        }

        // Without a current class no request is sent and loading stays false, so a later call can
        // retry; a spinner started by a pull is stopped.
        if (session == null || session.getCurrentClass(getActivity()) == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // loading stays true until the tag 5 reply arrives, where the finally block resets it.
        loading = true;
        if (progressVisible) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
        ++requestCount;
        new ApiClient(getActivity()).getStudentClassNotice(handler,
                5,
                requestCount,
                "",
                session.getCurrentClass(getActivity()).getClassName(),
                fetchCount, pageSize);
    }

    /**
     * Teachers open the notice detail. It replaces this fragment in content_main and is pushed on
     * the back stack under this class's tag, so pressing back returns here and recreates this
     * view.
     */
    private void openDetail(HomeworkItem entry) {
        HomeworkDetailFragment fragment = new HomeworkDetailFragment();
        Bundle bundle = new Bundle();

        bundle.putString("Title", getArguments().getString("Title", ""));
        bundle.putString("RefID", entry.getRefId());
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkDetailFragment.class.getSimpleName());
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    private void openCreate() {
        HomeworkAddFragment fragment = new HomeworkAddFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkAddFragment.class.getSimpleName());
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    /**
     * Non-teachers open the reply screen with the same Title and RefID arguments as openDetail.
     */
    private void openEdit(HomeworkItem entry) {
        HomeworkDetailReplyFragment fragment = new HomeworkDetailReplyFragment();
        Bundle bundle = new Bundle();

        bundle.putString("Title", getArguments().getString("Title", ""));
        bundle.putString("RefID", entry.getRefId());
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkDetailReplyFragment.class.getSimpleName());
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        session = AppStorage.getSchoolProfile(getActivity());
        rootView = inflater.inflate(R.layout.fragment_homework_list, container, false);

        noDataView = findView(R.id.no_data_container);
        recyclerView = (RecyclerView) findView(R.id.homework_recyclerView);
        // The adapter and its click listener are created once and kept when the view is recreated
        // after a back-stack return.
        if (adapter == null) {
            // Status labels are shown only for students.
            adapter = new NoticeListAdapter(this, session.isStudent());
            adapter.setOnItemClickListener(new NoticeListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    HomeworkItem item = adapter.getItems().get(position);
                    if (item.isHeader()) {
                        return;
                    }
                    if (session.isTeacher()) {
                        openDetail(item);
                    } else {
                        // Opening an unread notice sets the user-visible flag. The check near the
                        // end of onCreateView reads that flag to force a reload when this view is
                        // created again.
                        if (item.getHwStatus() == 0) {
                            setUserVisible(true);
                        }
                        openEdit(item);
                    }
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // The last argument is 4 for teachers and 0 for others. The only callback supplied is the
        // right action, which opens the delete dialog.
        swipeHelper = new SwipeActionCallback(getContext(),
                new SwipeActionListener() {
                    @Override
                    public void onRightActionClicked(int position) {
                        Logger.logWarn(TAG, "onRightClicked = " + position);
                        confirmDelete(position);
                    }
                },
                getString(R.string.delete),
                session.isTeacher() ? 4 : 0);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The helper draws the swipe action buttons during the decoration's draw pass, beneath the
        // row views.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                swipeHelper.drawCurrentActions(canvas);
            }
        });

        // Decoration line separator
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Refresh layout
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null session stops the spinner here; loadList also stops it when no current
                // class is set.
                if (session != null) {
                    loadList(0, 2000, true);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        setTitleBar(true,
                getArguments().getString("Title", ""),
                (session == null || !session.isTeacher()) ? null : getString(R.string.add));

        // A load runs when the adapter is empty, as on first creation, or when the flag set by
        // opening an unread notice is present. The flag is then cleared, so the next return does
        // not reload for that reason.
        if (adapter.getItemCount() == 0 || isUserVisible()) {
            loadList(0, 2000, true);
            if (isUserVisible()) {
                setUserVisible(false);
            }
        }

        setupNoDataView();

        return rootView;
    }

    private void setupNoDataView() {
        adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.no_data_textView, 45, null);

        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The title bar's right button is given text only for teachers, and this case opens
            // the create screen.
            case R.id.title_right_btn:
                openCreate();
                break;
        }
    }
}
