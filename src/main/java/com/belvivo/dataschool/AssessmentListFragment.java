/*
 * Shows a grid of assessment titles and, when the device's NFC is enabled, opens an NFC screen for
 * the tapped title. onCreateView binds an AssessmentAdapter to the shared
 * AppCache.assessmentTitles list and calls loadAssessments only when that list is empty.
 * loadAssessments sets the loading flag, shows the spinner and sends the server request.
 * onMessageReceived handles the reply: it rebuilds the cached list, hands it to the adapter and
 * clears the flag and spinner. The loading flag and AppCache are the state shared between these
 * steps, so the reply must arrive before another load can start.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
* 胜任列表
*/
public class AssessmentListFragment extends CommonFragment{
	private static final String TAG = AssessmentListFragment.class.getSimpleName();
	//Layout
	private GridView gridView = null;
	private AssessmentAdapter adapter = null;
	private View emptyView = null;
	private SwipeRefreshLayout swipeRefresh = null;
	//Sync Flag
	private boolean loading = false;
	/**
	 * Null when the device has no NFC hardware; whether NFC is switched on is checked later, at
	 * each tap.
	 */
	private NfcAdapter nfcAdapter = null;
	/**
	 * Starts NfcActivity for a result with request code 0, with the action set to
	 * NfcAssessmentFragment's simple name; a null bundle just sends no extras.
	 */
	private void openDetail(Bundle bundle){
		Intent it =  new Intent(getActivity(), NfcActivity.class);
		if(bundle!=null){
			it.putExtras(bundle);
		}
		it.setAction(NfcAssessmentFragment.class.getSimpleName());
		startActivityForResult(it, 0);
	}
	private void loadAssessments(){
		// Drops a second pull or create while a request is in flight; only the reply handler in
		// case 73 clears the flag.
		if(loading){
			return;
		}

		loading = true;
		// Posted rather than called directly because the first call comes from onCreateView,
		// before the layout is attached.
		swipeRefresh.post(new Runnable(){
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});
		// Reply code 73 must match the case in onMessageReceived; requestCount grows by one per call.
		new ApiClient(getActivity()).getAssessmentItems(handler, 73, ++requestCount);
	}
	/**
	 * Scales the empty-state and NFC-notice views from a 720-wide design, e.g. the NFC image is
	 * 334 by 334 at that width.
	 */
	private void layoutNoDataViews(){
		//No Data Views
		adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
		adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
		adaptView(720, rootView, R.id.nfc_textView, 0, 0, 20, 10, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.nfc_textView, 45, null);
		adaptView(720, rootView, R.id.nfc_imageView, 334, 334, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	@Override
	public void onMessageReceived(android.os.Message msg, ServerResponse response){
		try{
			switch(msg.what){
				case 73:{
					loading = false;
					// 10000 is the success code; on any other code only a dialog is shown and the
					// adapter keeps its earlier items.
					if(response.getErrorCode() != 10000){
						showMessageDialog(response.getErrorMessage());
					}else{
						// A new list replaces the cached one, and elements that fail getString are
						// logged and skipped, so a three-element array with one bad entry yields
						// two titles.
						AppCache.assessmentTitles = new ArrayList<String>();
						JSONArray array = response.getBodyArray();
						if(array != null && array.length() > 0){
							for(int i=0; i < array.length(); i++){
								try {
									AppCache.assessmentTitles.add(array.getString(i));
								} catch (JSONException e) {
									Logger.logErrorMessage(TAG, e.toString());
								}
							}	
						}
						adapter.setItems(AppCache.assessmentTitles);
					}
					swipeRefresh.setRefreshing(false);
					// Also runs after an error reply, so the empty view appears when no earlier
					// items exist.
					emptyView.setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);
				}
				break;
			}
		}catch(Exception e){
			Logger.logErrorMessage(TAG, e.toString());
			swipeRefresh.setRefreshing(false);
		}
	}
	@Override
	public void onClick(View v){
		super.onClick(v);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		rootView=inflater.inflate(R.layout.fragment_assessment_list, container, false);
		swipeRefresh = (SwipeRefreshLayout)findView(R.id.swipelayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logWarn(TAG, "onRefresh");
				loadAssessments();
			}
		});

		//Check NFC
		nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
		// Without an NFC adapter only the NFC notice is shown. The grid, adapter and empty view
		// stay null, and no load starts from here or from a pull to refresh.
		if (nfcAdapter == null) {
	        findView(R.id.nfc_container).setVisibility(View.VISIBLE);
	        swipeRefresh.setEnabled(false);
	    }else{
	    	emptyView = findView(R.id.no_data_container);
			gridView = (GridView)findView(R.id.assessmentList_gridView);
			//Check Cache
			if(AppCache.assessmentTitles==null){
				AppCache.assessmentTitles = new ArrayList<String>();
			}
			if(adapter==null){
				adapter = new AssessmentAdapter(this,  AppCache.assessmentTitles);
			}
			gridView.setAdapter(adapter);

			// Loads only when nothing is cached; otherwise fresh data needs a pull to refresh.
			if(adapter.getCount()==0){
				emptyView.setVisibility(View.VISIBLE);
				loadAssessments();
			}else{
				emptyView.setVisibility(View.GONE);
			}

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3){
					// NFC being switched on is checked at tap time; if it is off, a dialog is
					// shown instead of the detail screen.
					if(nfcAdapter.isEnabled()){
						String item = (String)adapter.getItem(position);
						Bundle bundle = new Bundle();
						bundle.putString("Title", item);
						openDetail(bundle);
					}else{
						showMessageDialog(getString(R.string.nfc_disable));
					}
				}
			});
	    }
		// Reads "Title" from the fragment arguments, so they must be set; no right-hand button
		// text is passed.
		setTitleBar(true, getArguments().getString("Title"), null);
		//Layout No Data
		layoutNoDataViews();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
