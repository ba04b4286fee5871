/*
 * Two callbacks: one reacts to network changes affecting input, one shows a tip string to the
 * user.
 */
package com.selnelor.multiscreen.protocol.remote;

/**
 * @Description: 该接口主要用于更新远程控制中保持连接状态或者保持连接断开时，输入框的状态。
 * 
 */
public interface NetStatListener {
	
	public void netAffectIME();
	
	public void showUserTips(String tips);
}
