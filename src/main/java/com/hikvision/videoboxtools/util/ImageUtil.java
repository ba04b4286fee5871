package com.hikvision.videoboxtools.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Scales the bitmaps of the custom views.
 */
public class ImageUtil {

	/**
	 * Scales the bitmap to newWidth x newHeight pixels.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return zoomImg(bm, ((float) newWidth) / bm.getWidth(), ((float) newHeight) / bm.getHeight());
	}

	/**
	 * Scales the bitmap by the given factors.
	 */
	public static Bitmap zoomImg(Bitmap bm, float scaleWidth, float scaleHeight) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
}
