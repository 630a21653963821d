/*
 * Shows notice templates in a pull-to-refresh list and returns the one tapped to the calling
 * activity. loadTemplates guards against overlapping loads with a flag and requests the list with
 * tag 46. The reply's "TemplateList" array is parsed into Template objects and handed to the
 * adapter, and the no-data view is toggled. A tap puts the chosen Template into the result intent
 * and finishes the activity. The adapter field outlives view re-creation, so a fetch happens only
 * while it holds no templates.
 */
package com.belvivo.dataschool;

import android.app.Activity;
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
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TemplateListFragment extends CommonFragment {
    final static private String logTag = TemplateListFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the request until its reply arrives, so a pull-to-refresh during the first load
     * does not send a second request.
     */
    private boolean loading;
    private ListView listView;
    private TemplateAdapter adapter = null;
    private View noDataContainer = null;

    private void loadTemplates() {
        if (loading) return;
        loading = true;
        // Posting runs setRefreshing later on the view's queue; when loading starts from
        // onCreateView, that is after the method has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // The request tag 46 must match the case in onMessageReceived; requestCount is bumped before
        // each request.
        new ApiClient(getActivity()).getTemplateList(handler, 46, ++requestCount);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 46:
                    // Cleared on every tagged reply, error or success, so a later pull can try
                    // again.
                    loading = false;
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                    } else {
                        ArrayList<Template> templates = new ArrayList<Template>();
                        JSONArray array = JsonUtils.getJsonArray(response.getBody(), "TemplateList");
                        // A missing or empty array leaves the list empty, which clears the adapter
                        // and shows the no-data view. With three entries where one fails to parse,
                        // two templates show and one error is logged.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    templates.add(new Template(array.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(logTag, e.toString());
                                }
                            }
                        }
                        adapter.setTemplates(templates);
                        noDataContainer.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                    // The spinner stops on both the error and the success path.
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(logTag, "handleMessage, " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_notice_template_list, container, false);

        noDataContainer = findView(R.id.no_data_container);

        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(logTag, "onRefresh");
                loadTemplates();
            }
        });

        listView = (ListView) findView(R.id.template_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
                final ArrayList<Template> templates = adapter.getTemplates();
                Intent retIntent = new Intent();
                // The position indexes straight into the adapter's list, and the Template is
                // stored under its class's simple name as the extra key.
                retIntent.putExtra(Template.class.getSimpleName(), templates.get(position));
                getActivity().setResult(Activity.RESULT_OK, retIntent);
                getActivity().finish();
            }
        });

        // Reusing the adapter across view re-creation keeps loaded templates, so the request below
        // runs only when the count is 0.
        if (adapter == null) adapter = new TemplateAdapter(this);
        listView.setAdapter(adapter);

        if (adapter.getCount() == 0) {
            loadTemplates();
        }

        setTitleBar(true, getString(R.string.template), null);
        return rootView;
    }
}
