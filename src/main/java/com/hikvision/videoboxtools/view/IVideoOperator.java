/*
 * Playback control over one video: start, pause, stop and seek, the current and total times, and a
 * check for which file is current.
 */
package com.hikvision.videoboxtools.view;

import com.hikvision.videoboxtools.entity.FileInfo;

public interface IVideoOperator {
    boolean isCurrentItem(FileInfo fileInfo);
    boolean isPlaying();
    boolean start();
    void pause();
    void stop();
    int getCurTime();
    void seekTo(int time);
    int getVideoTime();
}
