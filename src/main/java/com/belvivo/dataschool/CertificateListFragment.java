/*
 * Shows the user's certificates in a pull-to-refresh list, fetches them from the server, and lets
 * the user open one for editing or swipe a row to delete it. Requests go through ApiClient with
 * the fragment's handler, and replies come back in onMessageReceived, where what 33 carries the
 * list and what 34 a delete. The adapter field outlives the view, so a rebuilt view reuses the
 * loaded rows and only fetches when the list is empty. An edit screen returning RESULT_OK triggers
 * a reload, and the no-data view is updated after each load, delete and view build.
 */
package com.belvivo.dataschool;

import android.app.Activity;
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

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateListFragment extends CommonFragment
{
  private static final String TAG = CertificateListFragment.class.getSimpleName();
  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerView recyclerView = null;
  private CertificateListAdapter adapter = null;
  private SwipeActionCallback swipeDeleteCallback = null;
  private View noDataContainer = null;
  private Dialog deleteDialog = null;
  /**
   * Set while a list request is pending, so repeated refresh gestures do not send a second
   * request. It is cleared only when reply 33 arrives.
   */
  private boolean loading = false;
  
  public CertificateListFragment() {}
  
  private void showDeleteConfirm(final int position)
  {
    // The item is captured before the dialog opens, and position travels with the delete request
    // so the reply removes that same index.
    final CertificateListData data = adapter.getCertificates().get(position);
    deleteDialog = showTwoButtonDialog(String.format(getString(R.string.delete_confirm), data.getCategory()), new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The null check and the reset below make a second tap after dismissal do nothing, so each
        // dialog sends at most one delete request.
        if(deleteDialog != null)
        {
          deleteDialog.dismiss();
          deleteDialog = null;
          showProgress();
          ApiClient client = new ApiClient(getActivity());
          client.deleteCertificateContent(handler, 34, ++requestCount, position, data.getCertificateResourceRefId());
        }
      }
    }, null);
  }
  private void openSubmitActivity(Bundle data)
  {
    Intent intent = new Intent(getActivity(), CertificateSubmitActivity.class);
    if(data != null)
      intent.putExtras(data);
    intent.setAction(CertificateEditFragment.class.getSimpleName());
    // Request code 0 is not checked on return; onActivityResult reloads the list for any
    // RESULT_OK.
    startActivityForResult(intent, 0);
  }
  private void loadCertificates()
  {
    if(loading)
      return;
    loading = true;
    // The spinner is turned on through post, so it runs from the view's message queue rather than
    // inside this call.
    swipeRefreshLayout.post(new Runnable()
    {
      @Override
      public void run()
      {
        swipeRefreshLayout.setRefreshing(true);
      }
    });
    ApiClient client = new ApiClient(getActivity());
    // Request id 33 is matched in onMessageReceived; requestCount is raised on every send.
    client.getCertificateResourceList(handler, 33, ++requestCount);
  }
  
  private void setupNoDataView()
  {
    adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
    adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
    adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
  }
  
  @Override
  public void onMessageReceived(Message msg, ServerResponse serverResponse)
  {
    switch(msg.what)
    {
      case 33:
      {
        loading = false;
        // Only error code 10000 counts as success. Any other code shows the server's message and
        // leaves the current rows untouched.
        if(serverResponse.getErrorCode() != 10000)
          showMessageDialog(serverResponse.getErrorMessage());
        else
        {
          ArrayList<CertificateListData> certificates = new ArrayList<>();
          JSONArray array = serverResponse.getBodyArray();
          if(array != null && array.length() > 0)
          {
            for(int i = 0; i < array.length(); ++i)
            {
              // A malformed entry is logged and skipped, so one bad item does not drop the rest.
              // An empty or missing array yields an empty list and the no-data view.
              try
              {
                JSONObject item = array.getJSONObject(i);
                CertificateListData data = new CertificateListData(item);
                certificates.add(data);
              }
              catch(JSONException je)
              {
                Logger.logErrorMessage(TAG, je.toString());
              }
            }
          }
          adapter.setCertificates(certificates);
        }
        // The spinner is turned off and the no-data view updated on both the success and the error
        // path.
        swipeRefreshLayout.setRefreshing(false);
        noDataContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        break;
      }
      case 34:
      {
        hideProgress();
        if(serverResponse.getErrorCode() != 10000)
          showMessageDialog(serverResponse.getErrorMessage());
        else
        {
          // arg2 carries the position of the deleted item
          int position = msg.arg2;
          // Removal and notifyItemRemoved use the same index, in this order, so the RecyclerView
          // sees the list already shortened. For example, deleting index 2 of 5 leaves 4 rows, and
          // the later rows shift up.
          adapter.getCertificates().remove(position);
          adapter.notifyItemRemoved(position);
          noDataContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        break;
      }
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if(resultCode == Activity.RESULT_OK)
       loadCertificates();
  }
  
  @Override
  public void onClick(View v)
  {
    super.onClick(v);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_certificate_list, container, false);
    swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        Logger.logWarn(TAG, "onRefresh");
        loadCertificates();
      }
    });
    noDataContainer = findView(R.id.no_data_container);
    recyclerView = (RecyclerView) findView(R.id.certificate_recyclerView);
    // The adapter is built once per fragment instance and kept when the view is recreated, so its
    // rows and click listener survive. The RecyclerView, the swipe helper and the decorations are
    // set up again on every call.
    if(adapter == null)
    {
      adapter = new CertificateListAdapter(null);
      adapter.setOnItemClickListener(new CertificateListAdapter.OnItemClickListener()
      {
        @Override
        public void onItemClick(View v, int position)
        {
          // The tapped item goes into the bundle as a Parcelable, with its category as the title
          // of the edit screen.
          CertificateListData data = adapter.getCertificates().get(position);
          Bundle certBundle = new Bundle();
          certBundle.putString("Title", data.getCategory());
          certBundle.putParcelable(CertificateListData.class.getSimpleName(), data);
          openSubmitActivity(certBundle);
        }
      });
    }
    LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layout);
    recyclerView.setAdapter(adapter);
    // Swiping exposes a delete action, and tapping it asks for confirmation before any request is
    // sent.
    swipeDeleteCallback = new SwipeActionCallback(getContext(), new SwipeActionListener()
    {
      @Override
      public void onRightActionClicked(int position)
      {
        Logger.logWarn(TAG, "onRightClicked = " + position);
        showDeleteConfirm(position);
      }
    }, getString(R.string.delete), 4);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
    // This decoration hands each draw pass to the swipe callback, so the exposed action is painted
    // beneath the rows.
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
    {
      @Override
      public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
      {
        swipeDeleteCallback.drawCurrentActions(c);
      }
    });
    DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    recyclerView.addItemDecoration(itemDecorator);
    // An empty adapter at view creation means nothing has been loaded yet, so the first fetch
    // starts here.
    if(adapter.getItemCount() == 0)
    {
      noDataContainer.setVisibility(View.VISIBLE);
      loadCertificates();
    }
    else
      noDataContainer.setVisibility(View.GONE);
    // getArguments must be set and is expected to hold a Title string for the title bar.
    setTitleBar(true, this.getArguments().getString("Title"), null);
    setupNoDataView();
    return rootView;
  }
}
