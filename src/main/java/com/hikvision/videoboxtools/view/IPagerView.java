/*
 * Contract for a page that shows one file at a given position and stops its pending work when
 * destroyed.
 */
package com.hikvision.videoboxtools.view;

import com.hikvision.videoboxtools.entity.FileInfo;

public interface IPagerView {
    void setFileInfo(FileInfo fi, int position);
    void onDestory();
}
