package com.hikvision.multiscreen.protocol.message;

import java.util.ArrayList;

/**
 * One XML action: id, name, whether a response is wanted and its id, and its arguments.
 */
public class Action {

	private int mId = 0;
	private String mName = null;
	private String mResponseFlag = null;
	private int mResponseId = 0;
	private ArrayList<Argument> mArgumentList = new ArrayList<Argument>();

	public Action() {
	}

	public Action(int id, String name) {
		mId = id;
		mName = name;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * "yes" when the peer must answer with the response id, "no" otherwise.
	 */
	public void setResponseFlag(String flag) {
		mResponseFlag = flag;
	}

	public String getResponseFlag() {
		return mResponseFlag;
	}

	public void setResponseId(int id) {
		mResponseId = id;
	}

	public int getResponseId() {
		return mResponseId;
	}

	public void addArgument(Argument argument) {
		mArgumentList.add(argument);
	}

	public Argument getArgument(int index) {
		return mArgumentList.get(index);
	}

	public ArrayList<Argument> getArgumentList() {
		return mArgumentList;
	}
}
