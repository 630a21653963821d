package com.wonderkiln.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for CameraKit's CameraView (camerakit is served by no registry here). There is no
 * camera: what it would record is handed in through setRecording(File), and stopVideo writes it to
 * the file given to captureVideo, as a finished recording.
 */
public class CameraView extends FrameLayout {
    private int facing;
    private File recording;
    private File videoFile;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecording(File recording) {
        this.recording = recording;
    }

    public void start() {
    }

    public void stop() {
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * The quality is ignored here, while CameraKit applies it to the recording.
     */
    public void setVideoQuality(int videoQuality) {
    }

    public void captureVideo(File videoFile) {
        this.videoFile = videoFile;
    }

    public void stopVideo() {
        if (videoFile == null || recording == null) {
            return;
        }
        try (InputStream in = new FileInputStream(recording); OutputStream out = new FileOutputStream(videoFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        videoFile = null;
    }
}
