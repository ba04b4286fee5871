/*
 * Holds an Action argument's values in the order they were added. countArgumentValueNum counts the
 * list itself and does not depend on the number stored by setArgumentValueNum.
 */
package com.hikvision.multiscreen.protocol.message;

import java.util.ArrayList;

/**
 * One argument of an Action: an ordered list of typed values.
 */
public class Argument {

	private int mArgumentValueNum = 0;
	private ArrayList<ArgumentValue> mArgumentValueList = new ArrayList<ArgumentValue>();

	public void addArgumentValue(ArgumentValue value) {
		mArgumentValueList.add(value);
	}

	public int countArgumentValueNum() {
		return mArgumentValueList.size();
	}

	public void setArgumentValueNum(int num) {
		mArgumentValueNum = num;
	}

	public ArrayList<ArgumentValue> getArgumentValueList() {
		return mArgumentValueList;
	}

	public ArgumentValue getArgumentValue(int index) {
		return mArgumentValueList.get(index);
	}
}
