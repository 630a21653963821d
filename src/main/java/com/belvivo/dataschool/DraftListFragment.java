/*
 * Lists drafts filtered by a start date, an end date and a tag, and lets the user open, create or
 * swipe-delete them. onCreateView first asks the server for the tag list (request 28). That reply
 * picks the first tag and calls loadDrafts, which sends request 29 with the three filter values
 * read from their TextViews and fills a DraftTitleAdapter from the reply. Changing a date or tag,
 * or getting RESULT_OK back from the editor, reloads with reset; pulling to refresh reloads
 * without it. A confirmed swipe action sends request 75, and its reply removes that row; all
 * replies arrive in onMessageReceived, keyed by those request numbers.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpRequestTask;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.DraftResource;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DraftListFragment extends CommonFragment{
    private static final String TAG = DraftListFragment.class.getSimpleName();
    /**
     * Used to parse the shown dates for the pickers and to format the defaults; the picker
     * callbacks write the same yyyy-MM-dd shape.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set when a list request is sent and cleared by its reply, by a reset or by onDestroyView;
     * while it is set, loads without reset are ignored.
     */
    private boolean isLoading;
    /**
     * Filled by the request 28 reply and kept with the fragment, so a recreated view skips that
     * request.
     */
    private ArrayList<String> tags  = new ArrayList<String>();

    private RecyclerView recyclerView = null;
    /**
     * Created once and reused when the view is recreated, so the rows it holds survive.
     */
    private DraftTitleAdapter adapter = null;
    private SwipeActionCallback swipeCallback = null;    
    private View noDataView = null;
    private TextView startDateView = null;
    private TextView endDateView = null;
    private TextView tagView = null;
    /**
     * The filter values are kept across view recreation; onCreateView sets the dates only while
     * they are still null.
     */
    private String startDate = null;
    private String endDate = null;
    private String selectedTag = null;
    private Dialog dialog = null;
    /**
     * The last list request, kept so that a newer load or onDestroyView can cancel it.
     */
    private HttpRequestTask loadTask = null;

    /**
     * The position travels with request 75 and comes back in the reply's arg2, where case 75 uses
     * it to remove the row.
     */
    private void deleteDraft(final int position) {

        showProgress();
        DraftResource item = adapter.getItems().get(position);
        ApiClient client = new ApiClient(this.getActivity());
        client.deleteDraft(handler, 75, ++requestCount, position,
                item.getDraftRefId());

    }

    /**
     * A null draftID means a new draft, so only an existing draft passes its id and the selected
     * tag. Request code 0 is used, and onActivityResult reloads on any RESULT_OK whatever the
     * code.
     */
    private void openDraftEditor(String draftID) {

        Intent intent = new Intent(getActivity(), DocResourceDraftEditActivity.class);

        if(draftID != null) {
            intent.putExtra("APPDocResourceDraftRefId", draftID);
            intent.putExtra("Tag", selectedTag);
        }
        intent.putExtra("Title", this.getArguments().getString("Title"));
        intent.putStringArrayListExtra("Tags", tags);
        startActivityForResult(intent, 0);

    }

    /**
     * Sizes and spaces the filter rows and the no-data hint through adaptView and adaptTextView,
     * and sends clicks on the three filter containers to onClick.
     */
    private void layoutViews() {

        //日期选择
        adaptView(720, rootView, R.id.draft_start_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.draft_start_label_textView, 26, null);
        adaptTextView(720, rootView, R.id.draft_start_value_textView, 26, null);
        adaptView(720, rootView, R.id.draft_start_container, 0, 80, 0, 0, 2, 0, 0, 0, 0, 0);
        findView(R.id.draft_start_container).setOnClickListener(this);
        
        adaptView(720, rootView, R.id.draft_end_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.draft_end_label_textView, 26, null);
        adaptTextView(720, rootView, R.id.draft_end_value_textView, 26, null);
        adaptView(720, rootView, R.id.draft_end_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        findView(R.id.draft_end_container).setOnClickListener(this);

        adaptView(720, rootView, R.id.draft_tag_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.draft_tag_label_textView, 26, null);
        adaptView(720, rootView, R.id.draft_tag_value_textView, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.draft_tag_value_textView, 26, null);
        adaptView(720, rootView, R.id.draft_tag_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        findView(R.id.draft_tag_container).setOnClickListener(this);
        
        //无数据提示
        adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);

    }

    /**
     * Starts a list request for the current filters. With reset false, a load already in flight
     * wins and the call does nothing; with reset true, the flag is cleared, the old task cancelled
     * and the adapter emptied first, so the newest filters take over.
     */
    private void loadDrafts(boolean reset) {
        if(reset)
        {
            isLoading = false;
        }

        if(isLoading)
        {
            return;
        }

        isLoading = true;
        
        // The refresh indicator is switched on through the view's queue; the case 29 reply
        // switches it off.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

              
        try {
            if(loadTask != null)
            {
                loadTask.cancel(true);
                loadTask = null;
            }

        } catch (Exception e) {
        }
        
        if(reset) {
            if(adapter != null) {
                // null empties the list at once; getItemCount treats it as zero until the reply
                // sets a new list.
                adapter.setItems(null);
            }
        }
        
        ApiClient apiClient = new ApiClient(getActivity());
        // The filters come from the TextViews, not the fields, and are widened to whole days: the
        // start text is sent with 00:00:01 and the end text with 23:59:59, so both end days count.
        loadTask = apiClient.getDraftTitleList(handler,
                29, ++requestCount, startDateView.getText().toString() + " 00:00:01",
                endDateView.getText().toString() + " 23:59:59", tagView.getText().toString());
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse serverResponse) {
        // msg.what is the request number given to the ApiClient call: 28 for tags, 29 for the
        // draft list, 75 for a delete.
        switch (msg.what) {
            case 28:
                // 10000 is the only error code whose body is read; any other code shows the
                // server's message.
                if (serverResponse.getErrorCode() == 10000) {
                    JSONArray jsonArray = JsonUtils.getJsonArray(serverResponse.getBody(), "TAG");
                    // A new list replaces the old one, and entries that fail to read are logged
                    // and skipped.
                    tags = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        try {
                            tags.add(jsonArray.getString(i));
                            Logger.logWarn(TAG, jsonArray.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.logErrorMessage(TAG, e.toString());
                        }
                    }
                    // With no tags nothing is loaded, and both the new-draft button and the tag
                    // picker stay inactive because each checks the tag count.
                    if (tags.size() > 0) {
                        selectedTag = tags.get(0);
                        // tagView must be set before loadDrafts, which sends its text as the tag
                        // filter.
                        tagView.setText(selectedTag);
                        loadDrafts(false);
                    }
                } else {
                    showMessageDialog(serverResponse.getErrorMessage());
                }
                break;
            case 29:
            {
                // Cleared on every list reply, error or not, so a later load can start.
                isLoading = false;
                if (serverResponse.getErrorCode() != 10000) {
                    showMessageDialog(serverResponse.getErrorMessage());
                } else {
                    JSONArray array = serverResponse.getBodyArray();

                    ArrayList<DraftResource> items = new ArrayList<DraftResource>();

                    // A null body array gives an empty list, which shows the no-data view.
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                DraftResource doc = new DraftResource(array.getJSONObject(i));
                                items.add(doc);
                            } catch (JSONException e) {
                                Logger.logErrorMessage(TAG, e.toString());
                                e.printStackTrace();
                            }
                        }
                    }

                    // The adapter keeps this list and clears the one it held before.
                    adapter.setItems(items);
                    noDataView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
                }
                refreshLayout.setRefreshing(false);
                break;
            }

            case 75: {
                hideProgress();

                if (serverResponse.getErrorCode() == 10000) {
                    // arg2 carries the position that deleteDraft sent.
                    int position = msg.arg2;

                    // The row is removed from the adapter's live list, and only that row is
                    // notified, so the rows below move up without a full rebind.
                    adapter.getItems().remove(position);

                    adapter.notifyItemRemoved(position);
                    noDataView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                    break;
                }

                showMessageDialog(serverResponse.getErrorMessage());
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result from the editor reloads from scratch, so new or edited drafts appear.
        if (resultCode == Activity.RESULT_OK) {
            try {
                loadDrafts(true);
            } catch (Exception e) {
                Logger.logErrorMessage(TAG, e.toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        Logger.logWarn(TAG, "onClick, " + v.getId());
        
        switch (v.getId()) {
            case R.id.title_right_btn: {

                // A new draft needs a tag list, so the button does nothing until request 28 has
                // returned at least one tag.
                if(tags.size() >= 1) {
                    openDraftEditor(null);
                }

                break;
            }
            case R.id.draft_start_container:
                try {
                    // The picker opens at the date now shown; if parsing fails, the empty catch
                    // takes over and no picker appears.
                    Date date = dateFormat.parse(startDateView.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    DatePickerDialog picker = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // DatePicker months start at 0, hence month + 1: month 0 with
                                    // day 5 is written as -01-05 after the year.
                                    startDate = String.format(Locale.CHINA, "%04d-%02d-%02d",
                                        year, month + 1, dayOfMonth);
                                    startDateView.setText(startDate);
                                    // Reset, because the new filter must replace any load still in
                                    // progress.
                                    loadDrafts(true);
                                }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                    picker.show();
                } catch (Exception e) {

                }

                break;
            case R.id.draft_end_container:
                try {
                    Date date = dateFormat.parse(endDateView.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    DatePickerDialog picker = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    endDate = String.format(Locale.CHINA, "%04d-%02d-%02d",
                                            year, month + 1, dayOfMonth);
                                    endDateView.setText(endDate);
                                    loadDrafts(true);
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE));

                    picker.show();
                } catch (Exception e) {

                }

                break;
            case R.id.draft_tag_container:
                // With a single tag there is nothing to choose, so the list dialog opens only for
                // two or more tags.
                if (tags.size() > 1) {
                    dialog = showListDialog(getString(R.string.draft_tag_select), tags,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // dialog is the field assigned from showListDialog's return
                                    // value, so it refers to the dialog holding this list.
                                    dialog.dismiss();
                                    selectedTag = tags.get(position);
                                    tagView.setText(selectedTag);
                                    loadDrafts(true);
                                }
                            });
                    break;
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        rootView = inflater.inflate(R.layout.fragment_doc_resource_draft_list, container, false);
        startDateView = (TextView)findView(R.id.draft_start_value_textView);
        endDateView = (TextView)findView(R.id.draft_end_value_textView);
        tagView = (TextView)findView(R.id.draft_tag_value_textView);
        noDataView = findView(R.id.no_data_container);

        setTitleBar(true, getArguments().getString("Title"), getString(R.string.new_draft));

        // Defaults apply only while the fields are null: the start is one month before today and
        // the end is today, both formatted by dateFormat.
        if(startDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            startDate = dateFormat.format(new Date(calendar.getTimeInMillis()));
        }
        startDateView.setText(startDate);

        if(endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = dateFormat.format(new Date(calendar.getTimeInMillis()));
        }
        endDateView.setText(endDate);

        refreshLayout = (SwipeRefreshLayout)findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                // Without reset, a pull while a load is in flight adds no request.
                loadDrafts(false);
            }
        });
        
        recyclerView = (RecyclerView)findView(R.id.draft_title_recyclerView);

        // The adapter and its click listener are made once, and later views reuse both along with
        // their rows.
        if(adapter == null) {
            adapter = new DraftTitleAdapter();

            adapter.setOnItemClickListener(new DraftTitleAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position is the clicked holder's adapter position, passed on by
                    // DraftTitleAdapter.onClick.
                    DraftResource doc = adapter.getItems().get(position);
                    openDraftEditor(doc.getDraftRefId());
                }
            });
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Swipe actions go through SwipeActionCallback, and a click on the right action asks for
        // confirmation before deleting.
        swipeCallback = new SwipeActionCallback(getContext(), new SwipeActionListener() {
            @Override
            public void onRightActionClicked(final int position) {
                Logger.logWarn(TAG, "onRightClicked = " + position);
                
                DraftResource draft = adapter.getItems().get(position);
                String message = String.format(getString(R.string.delete_confirm), draft.getTitle());

                dialog = showTwoButtonDialog(message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The null check and the reset make a second click on the same dialog do
                        // nothing; position is the one captured when the action was clicked.
                        if(dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                            deleteDraft(position);
                        }
                    }
                }, null);

            }
        }, getString(R.string.delete), 4);
        
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        // Hands the canvas to the swipe callback on every draw of the list, so it can paint its
        // action buttons.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeCallback.drawCurrentActions(c);
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        
        // Tags are fetched only once; on a recreated view the kept tags and selectedTag are
        // restored and the list reloads directly.
        if (tags.size() == 0) {
            ApiClient client = new ApiClient(getActivity());
            client.getDraftTags(handler, 28, ++requestCount);
        } else {
            if (selectedTag == null) {
                selectedTag = tags.get(0);
            }

            if (selectedTag != null) {
                tagView.setText(selectedTag);
            }
            
            loadDrafts(false);
        }
        
        // Runs last, after every view it uses has been found.
        layoutViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels an in-flight list request so its reply does not touch views that have been
        // destroyed. Its reply never clears isLoading then, so that is done here, and the next
        // view loads the list again.
        isLoading = false;
        try {
            if(loadTask != null)
            {
                loadTask.cancel(true);
                loadTask = null;
            }

        } catch (Exception e) {
        }
    }

}
