/*
 * Shows a grid of certificate categories; tapping one opens the certificate submit screen, and the
 * title bar's right button opens the upload history. onCreateView binds the adapter to the shared
 * AppCache.certificateCategories list and calls loadCategories only when that list is empty.
 * loadCategories sets the loading flag, shows the spinner and sends a request with reply code 54.
 * onMessageReceived parses that reply into CertificateCategoryData objects, refreshes the adapter
 * and clears the flag. Pull to refresh calls loadCategories again, and the flag drops it while a
 * request is in flight.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
* 上传证书列表
*/
public class CertificateCategoryFragment extends CommonFragment{
	private static final String TAG = CertificateCategoryFragment.class.getSimpleName();
	//Layout
	private GridView gridView = null;
	private CertificateCategoryAdapter adapter = null;
	private View emptyView = null;
	private SwipeRefreshLayout swipeRefresh = null;
	//Sync Flag
	private boolean loading = false;
	/**
	 * Starts CertificateSubmitActivity for a result with request code 0; it differs from
	 * openHistory only in the action string, here CertificateEditFragment's simple name.
	 */
	private void openSubmit(Bundle bundle){
		Intent it =  new Intent(getActivity(), CertificateSubmitActivity.class);
		if(bundle!=null){
			it.putExtras(bundle);
		}
		it.setAction(CertificateEditFragment.class.getSimpleName());
		startActivityForResult(it, 0);
	}
	/**
	 * Ignored while a request is pending; the spinner is posted because the first call comes from
	 * onCreateView.
	 */
	private void loadCategories(){
		if(loading){
			return;
		}

		loading = true;
		swipeRefresh.post(new Runnable(){
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});
		// Reply code 54 must match the case in onMessageReceived; requestCount grows by one per
		// call.
		new ApiClient(getActivity()).getCertificateCategories(handler, 54, ++requestCount);
	}
	/**
	 * Same activity as openSubmit, but with CertificateListFragment's simple name as the action.
	 */
	private void openHistory(Bundle bundle){
		Intent it =  new Intent(getActivity(), CertificateSubmitActivity.class);
		if(bundle!=null){
			it.putExtras(bundle);
		}
		it.setAction(CertificateListFragment.class.getSimpleName());
		startActivityForResult(it, 0);
	}
	private void layoutNoDataViews(){
		//No Data Views
		adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
		adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	@Override
	public void onMessageReceived(android.os.Message msg, ServerResponse response){
		try{
			switch(msg.what){
				case 54:{
					loading = false;
					// Any code other than 10000 shows the server's message and leaves the earlier
					// categories in place.
					if(response.getErrorCode() != 10000){
						showMessageDialog(response.getErrorMessage());
					}else{
						// Each element is parsed into its own data object; elements that throw
						// JSONException are logged and skipped, so the list may be shorter than
						// the array.
						AppCache.certificateCategories = new ArrayList<CertificateCategoryData>();
						JSONArray array = response.getBodyArray();
						if(array != null && array.length() > 0){
							for(int i=0; i < array.length(); i++){
								try {
									CertificateCategoryData item = new CertificateCategoryData(array.getJSONObject(i));
									AppCache.certificateCategories.add(item);
								} catch (JSONException e) {
									Logger.logErrorMessage(TAG, e.toString());
								}
							}	
						}
						adapter.setItems(AppCache.certificateCategories);
					}
					swipeRefresh.setRefreshing(false);
					emptyView.setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);
				}
				break;
			}
		}catch(Exception e){
		}
	}
	@Override
    public void onClick(View v){
        super.onClick(v);

        // The right-hand title button, labelled by the setTitleBar call below, opens the history
        // screen with its title in the bundle.
        switch(v.getId()){
        case R.id.title_right_btn:
            Bundle bundle = new Bundle();
			bundle.putString("Title", getString(R.string.upload_history));
			openHistory(bundle);
        break;
		}
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		rootView=inflater.inflate(R.layout.fragment_certificate_category_list, container, false);
		swipeRefresh = (SwipeRefreshLayout)findView(R.id.swipelayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logWarn(TAG, "onRefresh");
				loadCategories();
			}
		});		
		
		// Unlike the assessment list, there is no NFC gate, so the grid, adapter and empty view
		// are always set up.
		emptyView = findView(R.id.no_data_container);
		gridView = (GridView)findView(R.id.certificate_category_gridView);
		//Check Cache
		if(AppCache.certificateCategories==null){
			AppCache.certificateCategories = new ArrayList<CertificateCategoryData>();
		}
		if(adapter==null){
			adapter = new CertificateCategoryAdapter(this,  AppCache.certificateCategories);
		}
		gridView.setAdapter(adapter);

		// A request is made only when the cache is empty; otherwise cached categories show at
		// once.
		if(adapter.getCount()==0){
			emptyView.setVisibility(View.VISIBLE);
			loadCategories();
		}else{
			emptyView.setVisibility(View.GONE);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3){
				// The tapped category's name becomes the title of the submit screen.
				CertificateCategoryData item = (CertificateCategoryData)adapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("Title", item.getCategory());
				openSubmit(bundle);
			}
		});
		// Needs "Title" in the fragment arguments; the third argument sets the right button text
		// that onClick answers.
		setTitleBar(true, getArguments().getString("Title"), getString(com.belvivo.dataschool.yizhouxiaoxue.R.string.upload_history));
		//Layout No Data
		layoutNoDataViews();

		return rootView;
	}

}
