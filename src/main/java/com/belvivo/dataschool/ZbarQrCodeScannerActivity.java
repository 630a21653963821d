/*
 * Scans a QR code with a ZBarView and returns the decoded text to the caller. The camera and
 * scanning start in onStart, stop in onStop and are released in onDestroy, and each of these calls
 * is guarded so that a failure is only logged. A successful scan sets RESULT_OK with the text
 * under "result" and finishes. The title bar's back button finishes without setting a result.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class ZbarQrCodeScannerActivity extends CommonActivity implements cn.bingoogolapple.qrcode.core.QRCodeView.Delegate{
    /**
     * Takes QrScanFragment's name, so this activity's log lines appear under that tag.
     */
    private static final String TAG = QrScanFragment.class.getSimpleName();
    private ZBarView zbarView;
    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Logger.logWarn(TAG, "result:" + result);
        final Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera open failure is only logged; the activity stays open and returns no result.
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zbar_qr_code_scanner);
        zbarView=(ZBarView)findViewById(R.id.zbarview);
        zbarView.setDelegate(this);
        initTitleBar(true, getString(R.string.scan),null );
    }

    @Override
    protected void onDestroy() {
        try {
            zbarView.onDestroy();
        }catch (Exception ex){
            Logger.logErrorMessage(TAG,ex.toString());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            zbarView.startCamera();
            // Starts decoding and draws the scan frame once the camera has started.
            zbarView.startSpotAndShowRect();

        }catch (Exception ex){
            Logger.logErrorMessage(TAG,ex.toString());
        }
    }

    @Override
    protected void onStop() {
        try{
            zbarView.stopCamera();
        }catch (Exception ex){
            Logger.logErrorMessage(TAG,ex.toString());
        }
        super.onStop();
    }
}
