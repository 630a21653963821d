/*
 * Draws a scanning overlay around the square that CameraManager reports. The scanner calls
 * drawViewfinder to ask for a redraw. onDraw reads the square afresh each time, so the overlay
 * follows the camera being opened or closed.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;

/**
 * Shades the preview outside the scanning square and outlines the square; draws nothing while
 * the camera is closed.
 */
public final class ViewfinderViewPortrait extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderViewPortrait(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * invalidate only schedules onDraw, and it has to be called on the UI thread.
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        // Alpha 0x60 is 96 of 255, about 38% opaque black.
        paint.setColor(0x60000000);
        // Four bands cover everything outside the square without overlapping. The top and bottom
        // bands are full width, and the side strips are only as tall as the square. For example, a
        // 1080x1920 screen gives the square 202,622 to 877,1297.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        // The stroke is centred on the square's edges, so half of the 4-pixel line falls over the
        // shaded area.
        canvas.drawRect(frame, paint);
    }
}
