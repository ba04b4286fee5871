/*
 * Holds two float arguments and an int event type.
 */
package com.hikvision.videoboxtools.entity;

public class MouseEntity {
	public float arg1;
	public float arg2;
	public int eventype;
}
