/*
 * Static helpers that scale layout numbers from a design width to the device's screen width and
 * apply them to view sizes, margins, paddings and text sizes. The same class loads content images
 * downsampled to at most about 262144 pixels and encodes bitmaps as JPEG data URIs.
 * loadBitmapFromUri opens the stream twice: once to read bounds only, then to decode with the
 * factor from computeSampleSize, rounded by calculateInSampleSize.
 */
package com.belvivo.dataschool.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {
	private static final String TAG = ImageHelper.class.getSimpleName();

	public static int dpToPx(Resources resource, int dp) {
		// The result is dp times density, rounded; for example, 16 dp at density 2.0 gives 32 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resource.getDisplayMetrics()));
	}

	// 根据原始设计图宽度值，按比例缩放至新的宽度值
	public static int scaleToWidth(Resources resource, int sourceValue,
			int designWidthValue) {
		int screenWidth = resource.getDisplayMetrics().widthPixels;
		if (screenWidth == designWidthValue) {
			return sourceValue;
		} else {
			// Multiplying before dividing keeps small values from truncating to zero early. For
			// example, a 1080 px screen, a design width of 720 and a value of 30 give 45.
			// designWidthValue must be non-zero unless it equals the screen width.
			return screenWidth * sourceValue / designWidthValue;
		}

	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Factors up to 8 round up to a power of two, so 3 gives 4 and 5 gives 8. Larger factors
		// round up to a multiple of 8, so 9 gives 16 and 17 gives 24. Zero or a negative factor
		// yields 1.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * The bitmap comes from loadBitmapFromUri, which returns null on failure; then this returns
	 * null too.
	 */
	public static String encodeUriToBase64(Context context, Uri uri) {
		Bitmap bitmap = loadBitmapFromUri(context, uri);
		if (bitmap == null)
			return null;
		return encodeBitmapToBase64(bitmap);
	}

	public static String encodeBitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The bitmap is compressed as JPEG at quality 100. Base64.DEFAULT wraps the output with
		// line breaks every 76 characters, and the result has a data-URI header in front of it.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

		String encodeTobase64Jpg = "data:image/jpg;base64,";
		encodeTobase64Jpg += Base64.encodeToString(
				byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);

		if (encodeTobase64Jpg != null) {
			Logger.logInfo(TAG, "encodeTobase64Jpg = " + encodeTobase64Jpg);
		}

		try {
			if (null != byteArrayOutputStream)
				byteArrayOutputStream.close();
		} catch (Exception ex) {
		}

		return encodeTobase64Jpg;
	}

	/**
	 * Each non-zero width or height is scaled by the screen-to-design width ratio, height
	 * included. Margins are applied as a group of four when any one is non-zero, and paddings work
	 * the same way, so the zeros in that group are set to zero. A zero width or height keeps its
	 * current value. The view's layout params must be MarginLayoutParams, or the cast throws.
	 */
	public static void setDialogViewLayout(int designWidthValue,
			Dialog dialog, int viewResourceId, int width, int height,
			int marginLeft, int marginTop, int marginRight, int marginBottom,
			int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		Resources resource = dialog.getContext().getResources();

		View view = dialog.findViewById(viewResourceId);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		if (width != 0) {
			lp.width = ImageHelper.scaleToWidth(resource, width,
					designWidthValue);
		}
		if (height != 0) {
			lp.height = ImageHelper.scaleToWidth(resource, height,
					designWidthValue);
		}
		if (marginLeft != 0 || marginTop != 0 || marginRight != 0
				|| marginBottom != 0) {
			lp.setMargins(
					ImageHelper.scaleToWidth(resource, marginLeft,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginTop,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginRight,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginBottom,
							designWidthValue));
		}

		view.setLayoutParams(lp);

		if (paddingLeft != 0 || paddingTop != 0 || paddingRight != 0
				|| paddingBottom != 0) {
			view.setPadding(
					ImageHelper.scaleToWidth(resource, paddingLeft,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingTop,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingRight,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingBottom,
							designWidthValue));
		}
	}

	public static void setViewLayout(int designWidthValue, View view,
			int viewResourceId, int width, int height, int marginLeft,
			int marginTop, int marginRight, int marginBottom, int paddingLeft,
			int paddingTop, int paddingRight, int paddingBottom) {
		Resources resource = view.getResources();

		// From here on, view refers to the found child rather than the passed container.
		view = view.findViewById(viewResourceId);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		if (width != 0) {
			lp.width = ImageHelper.scaleToWidth(resource, width,
					designWidthValue);
		}
		if (height != 0) {
			lp.height = ImageHelper.scaleToWidth(resource, height,
					designWidthValue);
		}
		if (marginLeft != 0 || marginTop != 0 || marginRight != 0
				|| marginBottom != 0) {
			lp.setMargins(
					ImageHelper.scaleToWidth(resource, marginLeft,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginTop,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginRight,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, marginBottom,
							designWidthValue));
		}

		view.setLayoutParams(lp);

		if (paddingLeft != 0 || paddingTop != 0 || paddingRight != 0
				|| paddingBottom != 0) {
			view.setPadding(
					ImageHelper.scaleToWidth(resource, paddingLeft,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingTop,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingRight,
							designWidthValue),
					ImageHelper.scaleToWidth(resource, paddingBottom,
							designWidthValue));
		}
	}

	public static void setTextSizeAndText(int designWidthValue, View viewGroup,
			int textViewResourceId, int textSize, String text) {
		Resources resource = viewGroup.getResources();

		TextView txtView = (TextView) viewGroup.findViewById(textViewResourceId);
		// The size is given in pixels, scaled from the design width; null text keeps the current
		// text.
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ImageHelper.scaleToWidth(resource, textSize, designWidthValue));
		if (text != null) {
			txtView.setText(text);
		}

	}

	private static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that brings the pixel count within maxNumOfPixels. For
		// example, 4000×3000 with 262144 gives ceil(sqrt(45.78)), which is 7. upperBound is the
		// largest factor that keeps the shorter side at or above minSideLength. A value of -1
		// disables either bound.
		int lowerBound = (maxNumOfPixels == -1) ? 1
				: (int) Math.ceil(Math.sqrt(w * h
						/ maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength),
						Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel-count bound wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static Bitmap loadBitmapFromUri(Context context, Uri uri) {

		InputStream input = null;

		Bitmap bitmap = null;

		try {
			input = context.getContentResolver().openInputStream(uri);

			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// The bounds pass fills outWidth and outHeight without allocating pixels. It uses up
			// the stream, so the stream is closed and reopened for the real decode.
			onlyBoundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// The side limit is disabled and pixels are capped at 256×1024. For example, 4000×3000
			// gives 7, which rounds to 8, and decodes to about 500×375.
			bitmapOptions.inSampleSize = ImageHelper
					.calculateInSampleSize(onlyBoundsOptions, -1, 256 * 1024);

			input = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

			return bitmap;

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		return null;
	}

}
