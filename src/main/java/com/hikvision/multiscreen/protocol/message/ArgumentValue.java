/*
 * Pairs a key and a free-form type name with a value of any class, and can log all three. Nothing
 * checks that the type name matches the value's actual class.
 */
package com.hikvision.multiscreen.protocol.message;

import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.util.Date;

public class ArgumentValue {
	
	String tag = "ArgumentValue";
	protected String mKey;
	protected Object mValue;
	protected String mType;
	
	public ArgumentValue() {
		
	}
	
	public ArgumentValue(String key, String type, Object value) {
		this.mKey = key;
		this.mType = type;
		this.mValue = value;
	}
	
	public void setKey(String key) {
		this.mKey = key;
	}
	
	public String getKey() {
		return this.mKey;
	}
	
	public void setValue(Object obj) {
		this.mValue = obj;
	}
	
	/**
	 * Returns the value as Object, so callers cast it to the class they expect.
	 */
	public Object getVaule() {
		return this.mValue;
	}

	public void setType(String type) { this.mType = type; }
	
	/**
	 * Always holds the string given to setType or the constructor, although it is returned as
	 * Object.
	 */
	public Object getType() {
		return this.mType;
	}
	
	/**
	 * Logs the key and type. The value is logged through toString only for the boxed numeric,
	 * Boolean, Byte and Date types checked below. Any other class, or a null value, logs the
	 * unknown-type line instead.
	 */
	public void debugInfor() {
		LogTool.v("key=" + mKey);
		LogTool.v("type=" + mType);
		
		if (this.mValue instanceof Integer) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof String) {
			LogTool.v("value=" + this.mValue);
		} else if (this.mValue instanceof Boolean) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Float) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Double) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Byte) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Long) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Long) {
			LogTool.v("value=" + this.mValue.toString());
		} else if (this.mValue instanceof Date) {
			LogTool.v("value=" + this.mValue.toString());
		} else {
			LogTool.v("unknow type !!");
		}
	}
}
