/*
 * Shared base for the scan fragments: subclasses fill the capture handler, camera manager and
 * viewfinder fields. DecodeHandler reads the camera manager and handler back through the getters,
 * and each decoded barcode is passed to onBarcodeDecoded.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.google.zxing.Result;

public abstract class BaseScanFragment extends CommonFragment {

    protected CaptureHandler captureHandler;
    protected CameraManager cameraManager;
    protected ViewfinderViewPortrait viewfinder;

    public CameraManager getCameraManager() { return cameraManager; }

    public abstract void onBarcodeDecoded(Result rawResult, Bitmap barcode, float scaleFactor);

    public Handler getHandler() { return captureHandler; }

    public ViewfinderViewPortrait getViewfinder() { return viewfinder; }
    
	/**
	 * Requires viewfinder to be set first, as subclasses do in onResume.
	 */
	public void clearViewfinder() { viewfinder.drawViewfinder(); }
}
