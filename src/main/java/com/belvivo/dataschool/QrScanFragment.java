/*
 * Runs a ZBar camera scanner and sends each decoded code to getUrlByInspectCode, with replies
 * tagged as message 48. Replies return through the shared handler to onMessageReceived. Any error
 * code other than 10000 shows a confirm dialog, and closing that dialog posts message 90001, which
 * starts spotting again. A success with a non-empty "url" opens WebViewFragment in content_main; a
 * success without one restarts scanning at once. The camera is started in onResume, stopped in
 * onPause and released in onDestroyView.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.qrcodescanner.InspectFragment;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class QrScanFragment extends CommonFragment implements QRCodeView.Delegate {
    final static private String logTag = QrScanFragment.class.getSimpleName();

    private ZBarView zbarView;
    /**
     * Holds at most one open error dialog; a new failure reply dismisses the old dialog before
     * storing the new one.
     */
    private Dialog dialog = null;

    /**
     * Last decoded text, kept so openWebPage can pass it on as notice_id.
     */
    private String scannedResult = null;

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        // Any exception while handling a reply is logged here instead of leaving the handler.
        try {
            switch (msg.what) {
                case 48:
                    hideProgress();
                    if (response.getErrorCode() != 10000) {
                        try {
                            // Dismissing first keeps only one error dialog in the field; any
                            // exception from dismissing is ignored so the new dialog still
                            // appears.
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        } catch (Exception e) {
                        }
                        dialog = showConfirmDialog(response.getErrorMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the field on the first tap makes later taps find null,
                                // so scanning is restarted only once.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;

                                    // Restarting goes through the handler as message 90001, which
                                    // reuses the startSpot case below.
                                    handler.sendEmptyMessage(90001);
                                }
                            }
                        });
                    } else {
                        // A missing "url" field yields the default "", which counts as empty, so
                        // scanning restarts.
                        String urlString = JsonUtils.getString(response.getBody(), "url", "");
                        if (!TextUtils.isEmpty(urlString)) {
                            openWebPage(urlString);
                        } else {
                            handler.sendEmptyMessage(90001);
                        }
                    }
                    break;

                case 90001:
                    // restart scanning
                    zbarView.startSpot();
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(logTag, e.toString());
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Logger.logWarn(logTag, "result:" + result);
        scannedResult = result;
        showProgress();
        // The pre-increment bumps the shared request counter for each scan; tag 48 sends the reply
        // to the first case of onMessageReceived.
        new ApiClient(getActivity()).getUrlByInspectCode(handler, 48, ++requestCount, result);
    }

    public void openWebPage(String url) {
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // Reuses this fragment's own "Title" argument, which onCreateView also reads, so this
        // fragment must be opened with arguments.
        bundle.putString("title", getArguments().getString("Title"));
        bundle.putString("notice_type", InspectFragment.class.getSimpleName());
        bundle.putString("notice_id", scannedResult);
        fragment.setArguments(bundle);

        // replace plus addToBackStack (named by the url) lets back return to the scanner, whose
        // onResume starts the camera and spotting again.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(url)
                .commit();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(logTag, "打开相机出错");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_patrol_zbar, container, false);

        zbarView = (ZBarView)findView(R.id.zbarview);
        zbarView.setDelegate(this);

        setTitleBar(true, getArguments().getString("Title"), null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        zbarView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The camera is stopped before super.onPause while the view still exists; onDestroyView
        // releases the scanner view afterwards.
        zbarView.stopCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts the camera again and begins spotting with the scan rectangle shown,
        // including after returning from the web page.
        zbarView.startCamera();
        zbarView.startSpotAndShowRect();
    }
}
