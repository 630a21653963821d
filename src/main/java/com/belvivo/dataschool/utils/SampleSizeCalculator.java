/*
 * Works out a BitmapFactory inSampleSize from decoded bounds with the same arithmetic as
 * ImageHelper's private pair. computeSampleSize picks a factor between a pixel-count bound and a
 * shortest-side bound. calculateInSampleSize rounds that factor up to a power of two or to a
 * multiple of 8.
 */
package com.belvivo.dataschool.utils;

import android.graphics.BitmapFactory;

public class SampleSizeCalculator {
	private static final String TAG = SampleSizeCalculator.class.getSimpleName();

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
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
	
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// Pass -1 to disable either limit. When both are -1 the factor is 1, and the 128 cap is
		// never used.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : 
			(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : 
			(int) Math.min(Math.floor(w / minSideLength),
						Math.floor(h / minSideLength));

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
}
