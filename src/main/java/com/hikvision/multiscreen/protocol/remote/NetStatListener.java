package com.hikvision.multiscreen.protocol.remote;

//定义监听网络状态得接口回调  输出提示和是否影响虚拟键盘接口
public interface NetStatListener {
	
	/**
	 * Kept separate from showUserTips so a tip need not touch the keyboard.
	 */
	public void netAffectIME();//影响虚拟键盘输入
	
	public void showUserTips(String msg);//显示提示语句
}
