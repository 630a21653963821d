/*
 * Batch scan screen. Each decoded code of the form first-second is added once to a newest-first
 * list, which a ListView shows under a count with a red number, and the preview restarts for the
 * next code. The title bar's right button submits the whole list as JSON with request code 63, and
 * new scans are ignored until the reply arrives. A success reply clears the list and resumes
 * scanning, and a bare error shows the server's message. When the server returns per-code errors,
 * the list is cleared and the user can open those errors in an error list screen.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.MoralQRCodeErrorData;
import com.belvivo.dataschool.data.VerifyCode;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// 德育二维码扫码
public class MoralScanFragment extends BaseScanFragment implements SurfaceHolder.Callback {
    private static final String logTag = MoralScanFragment.class.getSimpleName();

    /**
     * True while the preview surface exists. It is kept across pauses so onResume can start the
     * camera at once.
     */
    private boolean hasSurface;

	/**
	 * Passed as the design width to every adaptView and adaptTextView call in layoutViews.
	 */
	final int designWidth = 720;

	private Dialog errorDialog = null;
	private TextView countView = null;
	private ListView listView = null;
	private ScannedItemAdapter adapter = null;
	/**
	 * The adapter holds this same list instance, so changes appear once updateCount calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<VerifyCode> scannedItems = new ArrayList<>();
	/**
	 * Set when a submission starts and cleared in the reply handler's finally block. While set, it
	 * blocks a second submit and makes onBarcodeDecoded drop results.
	 */
	private boolean submitting = false;

	/**
	 * Replaces the main content with an ErrorListFragment; a null bundle leaves the fragment
	 * without arguments. The back stack entry is named after this class, so Back returns here.
	 */
	private void showErrorList(Bundle bundle) {
		ErrorListFragment fragement = new ErrorListFragment();
		if (bundle != null) {
			fragement.setArguments(bundle);
		}

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_main, fragement);
		transaction.addToBackStack(MoralScanFragment.class.getSimpleName());
		transaction.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_moral, container, false);

		// 保持屏幕常亮
		rootView.setKeepScreenOn(true);

		hasSurface = false;

		countView = (TextView) findView(R.id.scanned_number_textView);

		SurfaceView previewView = (SurfaceView) findView(R.id.preview_view);
		previewView.setZOrderOnTop(false);

        listView = (ListView) findView(R.id.scanned_number_listView);
        // The adapter keeps a reference to scannedItems itself, not a copy.
        adapter = new ScannedItemAdapter(getActivity(), scannedItems);
		listView.setAdapter(adapter);

		setTitleBar(true, getArguments().getString("Title"), getString(R.string.submit));

		// Must run after countView and adapter are assigned, because it calls updateCount.
		layoutViews();
		return rootView;
	}
	
	private void layoutViews()  {
		
		adaptView(designWidth, rootView, R.id.status_view, 0, 0, 0, 10 , 0, 10, 0, 0, 0, 0);
		adaptTextView(designWidth, rootView, R.id.status_view, 32, null);
		
		adaptView(designWidth, rootView, R.id.scanned_number_textView, 0, 0, 0, 10 , 0, 10, 0, 0, 0, 0);
		adaptTextView(designWidth, rootView, R.id.scanned_number_textView, 32, null);
		updateCount();
		
		adaptView(designWidth, rootView, R.id.scanned_number_hint_textView, 0, 0, 0, 20 , 0, 20, 0, 0, 0, 0);
		adaptTextView(designWidth, rootView, R.id.scanned_number_hint_textView, 36, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new camera manager on every resume, because onPause closed the previous driver.
		cameraManager = new CameraManager(this);
		viewfinder = (ViewfinderViewPortrait) findView(R.id.viewfinder_view);
		viewfinder.setCameraManager(cameraManager);
		captureHandler = null;
		SurfaceHolder surfaceHolder = ((SurfaceView) findView(R.id.preview_view)).getHolder();
		
		// A surface that outlived the pause will not fire surfaceCreated again, so the camera
		// starts here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	public void onPause() {
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}

		if (cameraManager != null) {
			cameraManager.closeDriver();
		}
		
		// Removing the pending callback stops a later surfaceCreated from opening the camera while
		// paused.
		if(!hasSurface){
			SurfaceView surfaceView = (SurfaceView)findView(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		super.onPause();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		
		// Prevents a second open when onResume and surfaceCreated both reach here.
		if (cameraManager.isOpen()) {
			Logger.logTrace(logTag, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		
		try {
			cameraManager.openDriver(surfaceHolder);
			// Creating the handler starts the preview, which can also throw a RuntimeException.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, null, null, null, cameraManager);
			}
		} catch (IOException ioe) {
			Logger.logTrace(logTag, ioe.toString());
		} catch (RuntimeException e) {
			Logger.logInfoWithThrowable(logTag, "Unexpected error initializing camera", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
							   int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		if (surfaceholder == null) {
			Logger.logErrorMessage(logTag, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		
		// Only the first creation starts the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(surfaceholder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.title_right_btn:
				// Ignored when the list is empty or a request is already in flight.
				if ((scannedItems.size() > 0) && !submitting) {
					submitting = true;
					showProgress();

					// Each code's own JSON form becomes one array element, in list order, newest
					// first.
					JSONArray qrcodes = new JSONArray();
					for (int i = 0; i < scannedItems.size(); i++) {
						VerifyCode code = scannedItems.get(i);
						qrcodes.put(code.toJson());
					}

					ApiClient client = new ApiClient(getActivity());
					// Request code 63 routes the reply to onMessageReceived.
					client.bindMoralQrCodes(handler, 63, ++requestCount, qrcodes);
				}

				break;
		}
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse response) {
		switch (msg.what)
		{
		case 63:
		    try{
			hideProgress();

			// Any code other than 10000 takes the error path.
			if (response.getErrorCode() != 10000) {
				// Per-code errors come from the body's errorMessage array. Entries that fail to
				// parse are logged and skipped.
				ArrayList<MoralQRCodeErrorData> errorList = new ArrayList<>();
				JSONArray array = JsonUtils.getJsonArray(response.getBody(), "errorMessage");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						try {
							MoralQRCodeErrorData errorData = new MoralQRCodeErrorData(array.getJSONObject(i));
							errorList.add(errorData);
						} catch (JSONException e) {
							Logger.logErrorMessage(logTag, e.toString());
						}
					}
				}

				// With no parsable entries, the server message is shown and control falls through
				// to restart scanning, with the list kept.
				if (errorList.size() == 0) {
					showMessageDialog(response.getErrorMessage());
				} else {
					final ArrayList<MoralQRCodeErrorData> errors = errorList;
					// The list is cleared before the dialog, so the failed codes remain reachable
					// only through the error list screen.
					scannedItems.clear();
					updateCount();
					// The first button opens the error list with the parsed errors; the second
					// resumes scanning.
					errorDialog = showTwoButtonDialog(String.format(getString(R.string.card_bound_error_hint), errors.size()), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errorDialog.dismiss();

							Bundle bundle = new Bundle();
							bundle.putParcelableArrayList(MoralQRCodeErrorData.class.getSimpleName(), errors);
							showErrorList(bundle);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errorDialog.dismiss();

							// 继续扫描
							captureHandler.sendEmptyMessage(R.id.restart_preview);
						}
					});
					// Skips the restart below, so the preview stays paused until the dialog's
					// second button is pressed. The finally block still clears submitting.
					return;
				}
			} else {
			    Toast.makeText(getActivity(),getString(R.string.scanned_card_upload_success),Toast.LENGTH_SHORT).show();
				// After a successful upload the list is emptied and the count and list view are
				// refreshed.
				scannedItems.clear();
				updateCount();
			}

			// 继续扫描
			captureHandler.sendEmptyMessage(R.id.restart_preview);
			}catch(Exception e){
				Logger.logErrorMessage(logTag, e.toString());
			}finally {
				// Runs on every path, including the early return, so a new submit becomes
				// possible.
				submitting = false;
			}
		}
	}

	@Override
	public void onBarcodeDecoded(Result rawResult, Bitmap barcode, float scaleFactor) {
		final String resultString = ResultParser.parseResult(rawResult).toString();
		Logger.logWarn(logTag, "handleDecode = " + resultString);

		// During a submission the result is dropped and the preview is not restarted; the reply
		// handling restarts it.
		if (!submitting) {
			// Only text with exactly one dash is accepted. A12-345 gives code A12 and valid code
			// 345. A-B-C gives three parts and is ignored. A12- gives one part, because split
			// drops trailing empty strings.
			String[] strings = resultString.split("-");
			if (strings.length == 2) {
				boolean found = false;
				// A result counts as a duplicate only if both parts match an existing entry.
				for (int i = 0; i < scannedItems.size(); i++) {
					VerifyCode code = scannedItems.get(i);
					if (code.getCodeNum().equals(strings[0]) && code.getValidCode().equals(strings[1])) {
						found = true;
						break;
					}
				}

				if (!found) {
					// Inserted at index 0 so the newest scan is shown first.
					scannedItems.add(0, new VerifyCode(strings[0], strings[1]));
					updateCount();
				}
			}

			// Runs for accepted, duplicate and malformed results alike, so scanning always
			// continues.
			captureHandler.sendEmptyMessage(R.id.restart_preview);
		}
	}

    /**
     * Formats the count into the scanned_card text and colours red the characters from index 4,
     * for as many characters as the count has digits. For example, 12 items colours indices 4 and
     * 5. This assumes the number starts at index 4 of the formatted text. The method also
     * refreshes the list view.
     */
    private void updateCount() {
		SpannableString s = new SpannableString(String.format(getString(R.string.scanned_card), scannedItems.size()));
		s.setSpan(new ForegroundColorSpan(Color.RED), 4, 4 + String.valueOf(scannedItems.size()).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		countView.setText(s);

		adapter.notifyDataSetChanged();
	}
}
