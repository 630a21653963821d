package com.belvivo.dataschool.qrcodescanner.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.belvivo.dataschool.qrcodescanner.BaseScanFragment;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera for a scanning fragment, runs its preview in portrait and hands single
 * preview frames to a handler.
 */
public final class CameraManager {

    private final BaseScanFragment fragment;
    private Camera camera;
    private Point cameraResolution;
    /**
     * The scanning square on the screen, and the same square in preview frame coordinates; both
     * null while the camera is closed.
     */
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;

    /**
     * Sends one frame to the handler of the last requestPreviewFrame as (message, width, height,
     * data).
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera theCamera) {
            if (previewHandler != null) {
                // The size sent is the preview size read in openDriver, not one taken from the
                // frame.
                previewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                // Cleared after one frame, so each request delivers at most one message.
                previewHandler = null;
            }
        }
    };

    public CameraManager(BaseScanFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
        }
        camera.setPreviewDisplay(holder);
        // The screen is portrait, the camera's frames are landscape.
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);

        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int side = Math.min(width, height) * 5 / 8;
        // The square is 5/8 of the shorter screen side, centred. On 1080×1920 the side is 675 and
        // the rect is (202, 622, 877, 1297). With a 1280×720 preview it maps to (414, 134, 864,
        // 584) in frame coordinates.
        framingRect = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        // Turned by 90 degrees: the frame's x runs down the screen and its y across it.
        framingRectInPreview = new Rect(framingRect.top * cameraResolution.x / height, framingRect.left * cameraResolution.y / width,
                framingRect.bottom * cameraResolution.x / height, framingRect.right * cameraResolution.y / width);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Reset here so that startPreview starts the preview after the next openDriver.
            previewing = false;
            // Nulling both rects stops the viewfinder drawing and buildLuminanceSource cropping.
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // A pending frame request is dropped along with the preview.
            previewHandler = null;
            previewing = false;
        }
    }

    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored while not previewing: the handler then gets no message at all.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }

    /**
     * The part of a preview frame inside the scanning square; null while the camera is closed.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        // width and height must be the preview size the rect was mapped to. false means the image
        // is not mirrored.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
