package com.hikvision.videoboxtools.rdlna.mediaserver;

import com.hikvision.videoboxtools.entity.FileInfo;

/**
 * A screen that pushes the phone's media, served by MediaServer, to the box.
 */
public interface IMediaPusher {

	/** Pushes the file to the box. */
	public void sendMedia(FileInfo fileInfo);

	/** The shown file changed; pushes it if something was pushed before. */
	public void onChangeMedia(FileInfo fileInfo);

	/** Tells the box to stop playing. */
	public void stopMedia();
}
