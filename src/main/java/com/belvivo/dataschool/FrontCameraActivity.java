/*
 * Takes one front-camera photo for its caller. onCreate wraps the layout's surface in a
 * CameraPreview. onResume opens the camera and hands it to the preview, and onPause detaches and
 * releases it, so the camera is held only while the activity is in the foreground. A press of the
 * capture button triggers the picture callback, which writes the file, sets the result and
 * finishes.
 */
package com.belvivo.dataschool;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the front camera's preview; the capture button writes the photo to
 * AppStorage.getTempImageFile() and finishes with RESULT_OK.
 */
public class FrontCameraActivity extends CommonActivity {

    private static final String logTag = FrontCameraActivity.class.getSimpleName();

    private CameraPreview preview;
    /**
     * Non-null only between onResume and onPause; onClick checks it, so a tap after release does
     * nothing.
     */
    private Camera camera;

    /**
     * The first front-facing camera, or camera 0 when there is none.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.capture_button && camera != null) {
            // The shutter and raw callbacks are null; only the third, JPEG callback receives the
            // picture bytes.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    try {
                        FileOutputStream out = new FileOutputStream(AppStorage.getTempImageFile());
                        out.write(data);
                        out.close();
                        // RESULT_OK is set only after the file is written and closed. On
                        // IOException the result stays at the default RESULT_CANCELED.
                        setResult(RESULT_OK);
                    } catch (IOException e) {
                        Logger.logErrorMessage(logTag, e.toString());
                    }
                    // Runs after success and after failure alike, so a failed write also closes
                    // the screen.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_camera);

        // CameraPreview sizes and centres the surface it wraps, so the surface moves into it.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.front_camera_surfaceView);
        ViewGroup parent = (ViewGroup) surfaceView.getParent();
        parent.removeView(surfaceView);
        preview = new CameraPreview(this, surfaceView);
        preview.addView(surfaceView);
        // Index 0 draws the preview beneath the layout's other children, which keeps the capture
        // button visible on top.
        parent.addView(preview, 0);

        findViewById(R.id.capture_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open(frontCameraId());
        // Rotates only the on-screen preview by 90 degrees to match the portrait screen; the saved
        // picture bytes are not rotated by this call.
        camera.setDisplayOrientation(90);
        preview.setCamera(camera);
    }

    @Override
    protected void onPause() {
        // The preview's reference is cleared before release(). Nulling the field afterwards makes
        // onClick ignore later taps.
        if (camera != null) {
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
        super.onPause();
    }
}
