/*
 * Scan screen that runs the camera preview and, for each decoded code, asks the server for a page
 * URL and opens that page in a web view. The camera opens only once a preview surface exists:
 * onResume either starts it directly or waits for surfaceCreated. onPause stops the capture
 * handler and closes the camera. A decoded result leaves the preview paused. The reply with
 * request code 48 then either opens the page, or restarts the preview through the capture handler
 * after an error dialog or an empty URL.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.WebViewFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;

// 巡查扫码
public class InspectFragment extends BaseScanFragment implements SurfaceHolder.Callback
{
	private static final String TAG = InspectFragment.class.getSimpleName();

	/**
	 * True while the preview surface exists. It survives a pause, so onResume can start the camera
	 * without waiting for a callback.
	 */
	private boolean hasSurface;
	/**
	 * Last decoded text, passed as notice_id when the result page opens.
	 */
	private String scanResult = null;
	/**
	 * Kept in a field so the dialog's own click listener can dismiss it.
	 */
	private Dialog errorDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_inspect, container, false);

		// 保持屏幕常亮
		rootView.setKeepScreenOn(true);

		// Reset on every view creation, since the new SurfaceView has not reported a surface yet.
		hasSurface = false;
		SurfaceView previewView = (SurfaceView) findView(R.id.preview_view);
		previewView.setZOrderOnTop(false);

		setTitleBar(true, getArguments().getString("Title"), null);

		return rootView;
	}

	@Override
	public void onDestroyView() { super.onDestroyView(); }

	@Override
	public void onResume() {
		super.onResume();

		// A new camera manager on every resume, because onPause closed the previous driver.
		// captureHandler is cleared so initCamera builds a new one.
		cameraManager = new CameraManager(this);
		viewfinder = (ViewfinderViewPortrait) findView(R.id.viewfinder_view);
		viewfinder.setCameraManager(cameraManager);
		captureHandler = null;
		SurfaceHolder surfaceHolder = ((SurfaceView) findView(R.id.preview_view)).getHolder();
		
		// If the surface outlived the pause, surfaceCreated will not fire again, so the camera
		// must be started here.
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
		
		// Without a surface the callback is still registered. Removing it stops a later
		// surfaceCreated from opening the camera while paused.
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
		
		// Guards against opening twice when both onResume and surfaceCreated reach this method.
		if (cameraManager.isOpen()) {
			Logger.logTrace(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		
		try {
			cameraManager.openDriver(surfaceHolder);
			// Creating the handler starts the preview, which can also throw a RuntimeException.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, null, null, null, cameraManager);
			}
		} catch (IOException ioe) {
			Logger.logTrace(TAG, ioe.toString());
		} catch (RuntimeException e) {
			Logger.logInfoWithThrowable(TAG, "Unexpected error initializing camera", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Logger.logErrorMessage(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}

		// Only the first creation starts the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume wait for surfaceCreated again.
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what)
            {
            case 48:
                hideProgress();

                // Any code other than 10000 shows the server's message, and dismissing it restarts
                // the preview so scanning continues.
                if (response.getErrorCode() != 10000) {
                    errorDialog = showConfirmDialog(response.getErrorMessage(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();

                            // 继续扫描
                            captureHandler.sendEmptyMessage(R.id.restart_preview);
                        }
                    });
                } else {
                    // Falls back to an empty string when the body has no url, and that case
                    // restarts scanning instead of opening a page.
                    String url = JsonUtils.getString(response.getBody(), "url", "");
                    if (!TextUtils.isEmpty(url)) {
                        openResultPage(url);
                    } else {
                        // 继续扫描
                        captureHandler.sendEmptyMessage(R.id.restart_preview);
                    }
                }

                break;
            }
        } catch (Exception e) {
            // Failures, such as a null capture handler, are logged, and this call does not restart
            // the preview.
            Logger.logErrorMessage(TAG, e.toString());
        }
    }
	
	@Override
    public void onBarcodeDecoded(Result rawResult, Bitmap barcode, float scaleFactor) {
        final String resultString = ResultParser.parseResult(rawResult).toString();
        Logger.logWarn(TAG, "handleDecode = " + resultString);

        scanResult = resultString;

        // The preview is not restarted here; it resumes only from the reply handling in
        // onMessageReceived.
        showProgress(); // show the progress view

		ApiClient client = new ApiClient(getActivity());
		// Request code 48 and a newly incremented request number route the reply back to
		// onMessageReceived.
		client.getUrlByInspectCode(handler, 48, ++requestCount, resultString);
    }

    /**
     * Replaces the main content with a web view of url, passing the screen title and the scanned
     * code. The transaction goes on the back stack under the url, so Back returns to this scanner.
     */
    public void openResultPage(String url) {
    	Fragment fragement = new WebViewFragment();

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getArguments().getString("Title"));
		bundle.putString("notice_type", InspectFragment.class.getSimpleName());
		bundle.putString("notice_id", scanResult);
		fragement.setArguments(bundle);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_main, fragement).addToBackStack(url).commit();
    }
}
