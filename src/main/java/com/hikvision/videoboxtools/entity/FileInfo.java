/*
 * Holds one media file's data as plain mutable fields, each with a getter and setter except id,
 * which only has a setter, and uploadFile, which is a public field. No setter checks its input, so
 * the code that fills an instance has to keep type, path, netId and the display strings
 * consistent.
 */
package com.hikvision.videoboxtools.entity;

import com.hikvision.videoboxtools.util.UploadFile;

/**
 * One phone media file: image (type 2) or video (type 3), with its display texts and upload state.
 */
public class FileInfo {

	private String path;

	/**
	 * Stored as given; nothing here limits it to the image and video codes.
	 */
	private int type;

	private int id;

	private String name;

	private String netId;

	private long lastModify;

	private long fileSize;

	/** Month key ("yyyy-MM"); null until GalleryApplication.sortFileList fills it. */
	private String date = null;

	private String displayDate;

	/**
	 * Text form of the size, set apart from fileSize, so the two can disagree if only one of them
	 * is updated.
	 */
	private String displaySize;

	private boolean selected;

	private int uploadState;

	/**
	 * Public and null by default; callers read and assign it directly, with no accessor.
	 */
	public UploadFile uploadFile = null;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNetId() {
		return netId;
	}

	public void setNetId(String netId) {
		this.netId = netId;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public String getDisplaySize() {
		return displaySize;
	}

	public void setDisplaySize(String displaySize) {
		this.displaySize = displaySize;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}
}
