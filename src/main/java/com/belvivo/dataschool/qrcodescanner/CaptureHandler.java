package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

/**
 * Runs the scan on the main thread: starts the preview and the decode thread, asks for a frame
 * after each failed decode and hands a decoded code to the fragment. After a success no frame is
 * asked for until restart_preview arrives.
 */
public final class CaptureHandler extends Handler {

    private final BaseScanFragment fragment;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;

    public CaptureHandler(BaseScanFragment fragment, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
                          String characterSet, CameraManager cameraManager) {
        this.fragment = fragment;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(fragment, decodeFormats, baseHints, characterSet);
        // Started before the first frame request. getHandler blocks until the thread's looper has
        // its handler.
        decodeThread.start();

        // The preview must run first, because requestPreviewFrame does nothing unless the camera
        // is previewing.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.restart_preview:
                restartPreviewAndDecode();
                break;
            case R.id.decode_succeeded:
                Bundle bundle = message.getData();
                // The bitmap comes as compressed bytes. When they are absent, barcode stays null.
                byte[] compressed = bundle.getByteArray("barcode_bitmap");
                Bitmap barcode = null;
                if (compressed != null) {
                    barcode = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
                }
                // No frame is requested here, so scanning stays paused until restart_preview
                // arrives.
                fragment.onBarcodeDecoded((Result) message.obj, barcode, bundle.getFloat("barcode_scaled_factor"));
                break;
            case R.id.decode_failed:
                // Each failure asks for exactly one more frame, so at most one frame is being
                // decoded at a time.
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                break;
        }
    }

    /**
     * Stops the preview and the decode thread, and drops results still queued.
     */
    public void quitSynchronously() {
        cameraManager.stopPreview();
        // The decode thread's looper stops on quit, after any message already queued before it.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Bounded, so a stuck decode cannot hold up onPause.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Cleared after the join, so a result posted while the thread was stopping is not
        // delivered once scanning has stopped.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        // This clears the square's drawing before the next scan.
        fragment.clearViewfinder();
    }
}
