/*
 * Callback for horizontal flings on a list, plus the speed a fling must exceed to be reported.
 */
package com.hikvision.videoboxtools.view;

public interface OnListTouchListener {
    int BASE_DIS = 1000;
    boolean onFling(float vel);
}
