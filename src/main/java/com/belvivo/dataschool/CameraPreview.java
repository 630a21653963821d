/*
 * Hosts a camera preview surface and fits it, centered, to the camera's preview aspect ratio.
 * setCamera reads the camera's supported preview sizes and requests layout; onMeasure then picks
 * the best size for the measured view, and onLayout centers the first child at that size's ratio.
 * The SurfaceHolder callbacks drive the camera: surfaceCreated attaches the holder as the preview
 * display, surfaceChanged applies the chosen size and starts the preview, and surfaceDestroyed
 * stops it. The previewSize and supportedSizes fields carry state from measuring to layout and to
 * the surface callbacks.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.utils.Logger;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	private final String	TAG				= CameraPreview.class.getSimpleName();
	SurfaceView				surfaceView;
	SurfaceHolder			holder;
	Size					previewSize;
	List<Size>				supportedSizes;
	Camera					camera;

	/**
	 * Registers this view as the holder's callback so the camera follows the surface lifecycle,
	 * and sets the push-buffers surface type used for camera preview output.
	 */
	CameraPreview(Context context, SurfaceView surface) {
		super(context);

		surfaceView = surface;
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Picks a size in two passes. The first keeps sizes whose width/height ratio is within 0.1 of
	 * the target ratio and takes the one whose height is closest to the target height. For a
	 * 1280x720 target (1.78), 640x480 (1.33) is skipped and 1280x720 wins with a difference of 0.
	 * If no size passes the ratio test, the second pass ignores ratio and takes the closest
	 * height. Ties keep the earlier entry because the test is strict. A null list returns null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizeList, int width, int height) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) width / height;

		if (null == sizeList) {
			return null;
		}

		Size optimalSize = null;
		double fallbackMinDiffHeight = Double.MAX_VALUE;
		double minDiffHeight = Double.MAX_VALUE;
		for (Size size : sizeList) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - height) < minDiffHeight) {
				optimalSize = size;
				minDiffHeight = Math.abs(size.height - height);
			}
		}

		if (optimalSize == null) {
			for (Size size : sizeList) {
				if (Math.abs(size.height - height) < fallbackMinDiffHeight) {
					optimalSize = size;
					fallbackMinDiffHeight = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: a 1080x1920 parent with a 1280x720 preview gives 777600 against 2457600, so the
		// else branch runs. The child's height becomes 720*1080/1280 = 607, it fills the width,
		// and its top is (1920-607)/2 = 656. Preview dimensions are used as the camera reports
		// them, with no rotation.
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			// Until a size is chosen, the preview takes the parent's own dimensions, so the child
			// fills the parent.
			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}

			// Center the child SurfaceView within the parent.
			if (width * previewHeight > height * previewWidth) {
				// The parent is wider than the preview ratio, so the child takes the full height
				// and a proportional width, centered horizontally. Integer division truncates.
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
			}
			else {
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
			}

		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// A size is chosen only once setCamera has supplied the list. The result may be null, and
		// onLayout then falls back to the parent's size.
		if (supportedSizes != null) {
			previewSize = getOptimalPreviewSize(supportedSizes, width, height);
		}
	}

	/**
	 * requestLayout makes onMeasure run again with the new size list. Auto focus is applied only
	 * when the camera lists it. Passing null clears the camera but leaves the previous size list
	 * in place.
	 */
	public void setCamera(Camera c) {
		camera = c;

		if (camera != null) {
			supportedSizes = camera.getParameters().getSupportedPreviewSizes();
			requestLayout(); 
			
			// set initial focus_mode
			Camera.Parameters params = camera.getParameters();
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			    camera.setParameters(params);  
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Uses the size picked in the last onMeasure, not the width and height passed in, so a
		// measure pass has to come first. Parameters are set before startPreview so the preview
		// starts at that size.
		if (camera != null) {					
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			requestLayout(); // TODO: why requestLayout?
			
			camera.setParameters(parameters);
			camera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A camera set after the surface already exists is not attached here. On IOException
			// the error is only logged and no preview appears.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		}
		catch (IOException exception) {
			Logger.logError(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only stops the preview; the camera is not released here.
		if (camera != null) {
			camera.stopPreview();
		}
	}

}
