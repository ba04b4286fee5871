/*
 * Receives a thumbnail's bitmap, or a failure reason, with path and tag.
 */
package com.hikvision.videoboxtools.entity;

import android.graphics.Bitmap;

public interface ThumbCallback {

	public void onThumbSucess(String path, Bitmap bmp, Object tag);

	public void onThumbFail(String path, int reason, Object tag);

}
