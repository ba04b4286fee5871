/*
 * Declares a single factory method returning a new View, built by implementers.
 */
package com.hikvision.videoboxtools.adapter;

import android.view.View;

public interface IAdapterCreater {
	public View createView();
}
