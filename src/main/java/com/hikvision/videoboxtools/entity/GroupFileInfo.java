/*
 * Pairs one FileInfo with an int count.
 */
package com.hikvision.videoboxtools.entity;

public class GroupFileInfo {
	public FileInfo fileInfo;
	public int count;
}
