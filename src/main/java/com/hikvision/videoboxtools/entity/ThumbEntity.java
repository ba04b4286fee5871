/*
 * Bundles one thumbnail request: its path, int type, caller tag and up to two callbacks, all
 * public fields set by the constructor.
 */
package com.hikvision.videoboxtools.entity;

public class ThumbEntity {
	public ThumbCallback mcallback1 = null;
	public ThumbCallback mcallback2 = null;
	public String path;
	public int type;
	public Object tag = null;

	public ThumbEntity(String path, int type, Object tag, ThumbCallback callback1, ThumbCallback callback2) {
		this.path = path;
		this.type = type;
		this.mcallback1 = callback1;
		this.mcallback2 = callback2;
		this.tag=tag;
	}
}
