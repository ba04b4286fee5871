/*
 * Base for sliding-menu activities. It defines the two callback interfaces through which an
 * activity and its fragments exchange request codes and data, and a Handler base that holds its
 * context weakly. It also keeps a slot for the fragment listener.
 */
package com.hikvision.videoboxtools;

import android.content.Context;
import android.os.Handler;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.ref.WeakReference;

public class BaseActivity extends SlidingFragmentActivity {

	public interface OnFragmentActListener {
		/**
		 * 处理Activity发送过来的数据
		 */
		public Object onActAction(int requestType, Object data);

		/**
		 * 处理返回事件
		 * 
		 * @return boolean true:不执行默认返回操作 ；false:继续执行默认返回操作
		 */
		public boolean onActBackPressed();
	}

	/**
	 * 接收子Fragment 发送过来信息回调接口
	 */
	public interface OnActivityActListener {

		/**
		 * 切换Fragment ； switchFragment
		 * 
		 * @param index
		 *            Fragment 位置
		 */
		public void switchFragment(int index);

		/**
		 * 左边menuFrg返回处理键 ，显示 showLeftMenu
		 */
		public void showLeftMenu();

		/**
		 * 响应Fragment发送过来的数据处理
		 */
		public Object onActAction(int requestType, Object data);
	}
	
	public static class BaseHandler extends Handler {

        /**
         * Held weakly so that a queued message does not keep a finished activity reachable.
         */
        final WeakReference<Context> context;

        public BaseHandler(Context context) {
            this.context = new WeakReference<Context>(context);
        }

    }
	

	/**
	 * Null until setFrgListener is called; this class itself never reads it.
	 */
	public OnFragmentActListener frgListener;

	public void setFrgListener(OnFragmentActListener frgLis) {
		this.frgListener = frgLis;
	}

}
