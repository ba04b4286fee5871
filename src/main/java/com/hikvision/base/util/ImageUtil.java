package com.hikvision.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

/**
 * Bitmap decoding with downsampling.
 */
public class ImageUtil {

	/** Side in pixels a thumbnail is decoded to at least. */
	private static final int THUMB_SIDE = 200;

	/**
	 * Power-of-two sample size that keeps the decoded image within maxNumOfPixels and its smaller
	 * side at least minSideLength; -1 leaves either limit out.
	 */
	public static int computeSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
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

	private static int computeInitialSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Decodes the file, as a thumbnail of about THUMB_SIDE pixels when thumbnail is true. Null when
	 * the file can't be decoded.
	 */
	public static Bitmap getBitmapFromFile(String path, boolean thumbnail) {
		Options opts = new Options();
		if (thumbnail) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = computeSampleSize(opts, THUMB_SIDE, THUMB_SIDE * THUMB_SIDE * 4);
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, opts);
	}
}
