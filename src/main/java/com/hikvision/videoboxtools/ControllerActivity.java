/*
 * Main screen that hosts a sliding menu and swaps the remote-control, upload and setting fragments
 * in one content frame. Requests between the fragments are routed through onActAction. onCreate
 * builds the views, starts a media server on the Wi-Fi address and registers for push type 1003.
 * onStart starts and binds the upload service, whose binder is kept in a static field that
 * DuplicationActivity reads. Input notices and the first menu display are posted to mUIhandler so
 * they run on the main thread. onDestroy unbinds, releases the fragments, stops the media server
 * and push service, and clears the static device.
 */
package com.hikvision.videoboxtools;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.DefaultResponseMessage;
import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.videoboxtools.fragment.BaseFragment;
import com.hikvision.videoboxtools.fragment.ControlFragment;
import com.hikvision.videoboxtools.fragment.MenuFragment;
import com.hikvision.videoboxtools.fragment.SettingFragment;
import com.hikvision.videoboxtools.fragment.UploadFragment;
import com.hikvision.videoboxtools.rdlna.mediaserver.MediaServer;
import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.service.PushServerService;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.MLogTool;
import com.hikvision.videoboxtools.util.UploadProgressLisenter;
import com.hikvision.videoboxtools.util.UploadTaskManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ControllerActivity extends BaseActivity implements
		View.OnClickListener, BaseActivity.OnActivityActListener, UploadProgressLisenter,
		PushServerService.OnHandlePushMessage, MenuFragment.OnUiDisplayListener {
	private static final String TAG = ControllerActivity.class.getSimpleName();
	public static final int SHOW_MENU = 0x06;

	public final static int FRAGMENT_TYPE_REMOTE = 0;
	public final static int FRAGMENT_TYPE_UPLOAD = 1;
	public final static int FRAGMENT_TYPE_SETTING = 2;

	/**
	 * Shared statically. It is set on BOX_CONNECTED with a non-null device. It is cleared on
	 * BOX_DISCONNECTED only while mService is non-null, and always in onDestroy. notifyInput
	 * compares its IP with each incoming input request.
	 */
	public static DeviceInfo connectDeviceInfo = null;
	/**
	 * DuplicationActivity reaches it through getUploadService. It is null before the service
	 * connects, after an unexpected disconnect and after onDestroy.
	 */
	private static FTPUploadService mService = null; // 文件上传服务

	// 控制界面
	private ControlFragment ctrlFragment;
	// 上传文件
	private UploadFragment uploadFragment;
	// 设置界面
	private SettingFragment settingFragment;
	// 当前Fragment
	private BaseFragment frag;
	/**
	 * Records which FRAGMENT_TYPE_* page is shown, so switchFragment can skip reloading the
	 * current one.
	 */
	private int currFragmentType;

	private FragmentManager fragmentManager;
	private MenuFragment menuFrg = null;

	private SharedPreferences sp;

	private BaseHandler mUIhandler = null;
	public static final int UI_UPDATE_INPUT_NOTIFY = 4;
	public static final int UI_UPDATE_PROGRESS = 5;
	/**
	 * True only when bindService returned true in onStart; onDestroy unbinds only then.
	 */
	private boolean isUploadServicebined = false;

	/**
	 * Time of the last back press that showed the exit prompt; 0 means none yet.
	 */
	private long exitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		findView();
		initView();
		initSlidingMenu(savedInstanceState);
		// Now bind message handler for push event
		PushServerService push = PushServerService.getInstance();
		push.start();
		// Registers this activity for push type 1003, which handle forwards to onActAction as an
		// input notification.
		push.addHandler(1003, this);
	}

	private void findView() {
	}

	private void initView() {
		// Missing keys default to true, so vibration is on until the preference is stored as
		// false.
		sp = getSharedPreferences("Ezviz_Box", Context.MODE_PRIVATE);
		Constants.vibrate = sp.getBoolean("vibrate", true);
		fragmentManager = getSupportFragmentManager();
		
		findViewById(R.id.finish_input).setOnClickListener(this);
		Constants.FTP_DIR = CommonUtil.getFtpDir(this);
		// Created on the main thread during onCreate, so messages posted from any thread run
		// handleUIMessage on the main thread.
		mUIhandler = new BaseHandler(this) {

			@Override
			public void handleMessage(Message msg) {
				handleUIMessage(msg);
			}

		};
		// Any failure inside is caught and logged, so the activity still opens without a media
		// server.
		startMediaServer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the menu is closed goes to exit instead of super.onKeyDown; while the menu is
		// open, the superclass handles the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& !getSlidingMenu().isMenuShowing()) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

	
	
	private void exit() {
		// Double-press exit. A press more than 2000 ms after the last prompt shows the toast and
		// records the time, so with exitTime 0 the first press always prompts. For example, a
		// prompt at t followed by a press at t+1500 finishes and ends the process, while a press
		// at t+2500 only prompts again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			CommonUtil.showToast(ControllerActivity.this, R.string.exit_program_prompts, 3000);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}

	}
	
	public static FTPUploadService getUploadService() {
		return mService;
	}

	private void handleUIMessage(Message msg) {
		// Only UI_UPDATE_INPUT_NOTIFY and SHOW_MENU have an action here; other codes are ignored.
		switch (msg.what) {
		case UI_UPDATE_INPUT_NOTIFY:
			// msg.obj is the PushMessage that handle received for type 1003, so this cast relies
			// on that type arriving as a NotifyInputRequestMessage.
			notifyInput((NotifyInputRequestMessage) msg.obj);
			break;
		case SHOW_MENU:
			showLeftMenu();
			break;
		}
	}

	/**
	 * deal with action for input event
	 * 
	 * @param inputMessage
	 */
	private void notifyInput(NotifyInputRequestMessage inputMessage) {
		if (Constants.DEBUG) {
			MLogTool.e("notifyInput", "input type: " + inputMessage.deviceIP);
			MLogTool.e("notifyInput",
					"input type: " + inputMessage.notifyType);
			MLogTool.e("notifyInput",
					"text type: " + inputMessage.stbInputType);
			MLogTool.e("notifyInput",
					"text : " + inputMessage.stbInputInitialContext);
		}
		// Acts only when the request's deviceIP equals the connected box's IP. With no connected
		// box, or a null IP on either side, the request is only logged.
		if (inputMessage.deviceIP != null && connectDeviceInfo != null
				&& connectDeviceInfo.getDeviceIP() != null
				&& connectDeviceInfo.getDeviceIP().equals(inputMessage.deviceIP)) {
			// An stbInputType of -2 stops the input screen from opening, but not the end broadcast
			// below.
			if (inputMessage.stbInputType != -2) {
				if (inputMessage.notifyType == NotifyInputRequestMessage.INPUT_START) {
					Log.i("PushMessage", "input start");
					Intent intent = new Intent();
					intent.putExtra("stbInputType", inputMessage.stbInputType);
					intent.putExtra("stbInputInitialContext",
							inputMessage.stbInputInitialContext);
					intent.setClass(this, InputTextActivity.class);
					startActivity(intent);
				}
			}
			if (inputMessage.notifyType == NotifyInputRequestMessage.INPUT_STB_END) {
				Log.i("PushMessage", "input end");
				Intent intent = new Intent();
				// The end of input is announced only as this broadcast action; no activity is
				// started or finished here.
				intent.setAction("com.hikvision.ACTION_FINISH_INPUT");
				sendBroadcast(intent);
			}
		} else {
			Log.i("PushMessage", " no device, and not start input");
		}
	}

	/**
	 * Makes the menu open automatically only once, one second after the first onResume, through
	 * SHOW_MENU.
	 */
	private boolean isShowMenu;

	@Override
	protected void onResume() {
		super.onResume();
		if (!isShowMenu) {
			mUIhandler.sendEmptyMessageDelayed(SHOW_MENU, 1000);
			isShowMenu = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent it = new Intent(this, FTPUploadService.class);
		// Starting before binding keeps the service running after unbindService; the binder itself
		// arrives later through mConnection.
		startService(it);
		isUploadServicebined = bindService(it, mConnection, Context.BIND_AUTO_CREATE);
		if(!isUploadServicebined){
			MLogTool.e("onStart", "bind service fail");
			// When binding fails, the upload fragment, if it exists, is handed the current
			// mService through the SERVICE_BIND route.
			onActAction(Constants.SERVICE_BIND, null);
		}else{
			MLogTool.e("onStart", "bind service success");
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// The cast to FTPUploadService.LocalBinder needs the service to run in this process.
			// The stored service is then passed to the upload fragment, if one exists.
			mService = ((FTPUploadService.LocalBinder) binder).getService();
			MLogTool.e("service", "bind service binded");
			onActAction(Constants.SERVICE_BIND, mService);
		}

		public void onServiceDisconnected(ComponentName name) {
			// 上传服务意外断开
			mService = null;
			MLogTool.e("service", "bind service unbinded");
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onBackPressed() {
		// A fragment claims the press by returning true. GalleryApplication.clear runs either way.
		if (frag == null || !frag.onActBackPressed()) {
			super.onBackPressed();
		}
		GalleryApplication app = GalleryApplication
				.getApplication(ControllerActivity.this);
		app.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinds whenever the bind succeeded, also before the service connects and after an
		// unexpected disconnect, which leaves the binding in place.
		if (isUploadServicebined) {
			unbindService(mConnection);
			mService = null;
		}

		// Every fragment that was ever created is released, including those never shown.
		relseseFragment(menuFrg);
		relseseFragment(ctrlFragment);
		relseseFragment(settingFragment);
		relseseFragment(uploadFragment);

		if (mediaServer != null) {
			mediaServer.stop();
			mediaServer = null;
		}
		// Clearing the static device means a new instance starts disconnected. The push service
		// started in onCreate is stopped here as well.
		connectDeviceInfo = null;
		PushServerService.getInstance().stop();
	}

	private void initSlidingMenu(Bundle savedInstanceState) {
		// set the behind view
		getSlidingMenu().setTouchModeAbove(2);
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
		getSlidingMenu().setFadeDegree(0.35f);
		menuFrg = new MenuFragment();
		menuFrg.setActListener(this);
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFrg).commit();
		// The remote page is shown first, so choosing remote from the menu only toggles the menu
		// until another page has been chosen.
		currFragmentType = FRAGMENT_TYPE_REMOTE;
		if (ctrlFragment == null) {
			ctrlFragment = new ControlFragment();
		}
		// the menu searches and connects; the remote follows it through requests 4 and 5
		ctrlFragment.setFirstUseApp(true);
		frag = ctrlFragment;
		frag.setActListener(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, frag).commit();

	}

	/**
	 * 显示左边menuFrg
	 */
	@Override
	public void showLeftMenu() {
		// 显示左边menuFrg
		toggle();
	}

	/**
	 * 切换Fragment
	 */
	@Override
	public void switchFragment(int index) {
		// Each page is created on its first selection and reused afterwards; reselecting the
		// current page skips the transaction. For example, from REMOTE, index 1 creates
		// UploadFragment once, and choosing 1 again only toggles the menu. toggle and the type
		// update run for every index, including unknown ones.
		switch (index) {
		case FRAGMENT_TYPE_REMOTE:
			if (currFragmentType == FRAGMENT_TYPE_REMOTE)
				break;

			if (ctrlFragment == null) {
				ctrlFragment = new ControlFragment();
				ctrlFragment.setActListener(ControllerActivity.this);
			}
			changeFragment(ctrlFragment);
			break;
		case FRAGMENT_TYPE_UPLOAD:
			if (currFragmentType == FRAGMENT_TYPE_UPLOAD)
				break;

			if (uploadFragment == null) {
				uploadFragment = new UploadFragment();
				uploadFragment.setActListener(ControllerActivity.this);
			}
			changeFragment(uploadFragment);
			break;
		case FRAGMENT_TYPE_SETTING:
			if (currFragmentType == FRAGMENT_TYPE_SETTING)
				break;

			if (settingFragment == null) {
				settingFragment = new SettingFragment();
				settingFragment.setActListener(ControllerActivity.this);
			}
			changeFragment(settingFragment);
			break;

		default:
			break;
		}
		toggle();
		currFragmentType = index;
	}

	/**
	 * 替换Fragment
	 * 
	 * @param frg
	 */
	private void changeFragment(BaseFragment frg) {
		// The old fragment is removed and the frame replaced in one transaction. frag and its
		// listener are updated before commit, which the fragment manager applies asynchronously.
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		if (frag != null) {
			if (frag != frg) {
				fragmentTransaction.remove(frag);
			}
		}
		frag = frg;
		frag.setActListener(this);
		fragmentTransaction.replace(R.id.content_frame, frag);
		fragmentTransaction.commit();
	}

	private void relseseFragment(BaseFragment frag) {
		if (frag != null) {
			frag.release();
		}
	}

	@Override
	public Object onActAction(int requestType, Object data) {
		// The request-code checks are independent ifs, so one code can reach several fragments,
		// and the method always returns null.
		if (requestType == Constants.SHOW_DEVICE_INFO) {
			
			if (menuFrg != null) {
				menuFrg.onActAction(requestType, data);
			}
		}

		if (requestType == Constants.SET_SECURITY_MODE
				|| requestType == Constants.SET_VOLUME) {
			if (ctrlFragment != null) {
				ctrlFragment.onActAction(requestType, data);
			}
		}
		// 断开连接
		if (requestType == Constants.BOX_DISCONNECTED) {
			// connectDeviceInfo is cleared only while mService is set; without a bound service it
			// keeps the previous box.
			if (mService != null) {
				if (connectDeviceInfo != null) {
					connectDeviceInfo = null;
				}
			}
			// A null manager posts a UI_UPDATE_PROGRESS message before the fragments are told of
			// the change.
			uploadAllWorkDone(null);
			if (uploadFragment != null) {
				uploadFragment.onActAction(Constants.BOX_DISCONNECTED, null);
			}
			if (ctrlFragment != null) {
				ctrlFragment.onActAction(Constants.BOX_DISCONNECTED, null);
			}
		}

		// 已连接设备
		if (requestType == Constants.BOX_CONNECTED) {
			DeviceInfo deviceInfo = (DeviceInfo) data;
			// A null device is ignored entirely, and no fragment is notified.
			if (deviceInfo != null) {
				connectDeviceInfo = deviceInfo;
				Log.e("spddd", "connectDeviceInfo getProductVersion== "
						+ connectDeviceInfo.getProductVersion() + " devname == "
						+ connectDeviceInfo.getDeviceName() + " SerialNum "
						+ connectDeviceInfo.getDeviceSerialNum());

				uploadAllWorkDone(null);
				if (uploadFragment != null) {
					uploadFragment.onActAction(Constants.BOX_CONNECTED,
							deviceInfo);
				}
				if (ctrlFragment != null) {
					ctrlFragment.onActAction(Constants.BOX_CONNECTED,
							deviceInfo);
				}
			}
		}
		// Answers a status query with the stored device, which may be null.
		if (requestType == Constants.BOX_STATUS_GET) {
			if (uploadFragment != null) {
				uploadFragment.onActAction(
						Constants.BOX_STATUS_GET,
						connectDeviceInfo);
			}
		}
		if (requestType == Constants.SERVICE_BIND) {
			if (uploadFragment != null) {
				MLogTool.e("controlactivity", "service binded set service :"+mService);
				uploadFragment.onActAction(
						Constants.SERVICE_BIND, mService);
			}
		}
		
		// The upload fragment receives SERVICE_BIND for this code too, carrying the current
		// mService, which may be null.
		if(requestType == Constants.SERVICE_GET_BIND){
			if (uploadFragment != null) {
				MLogTool.e("controlactivity", "service get set service : "+mService);
				uploadFragment.onActAction(
						Constants.SERVICE_BIND, mService);
			}
		}

		// 输入请求通知
		if (requestType == Constants.INPUT_NOTIFY) {
			// Posted to mUIhandler so notifyInput, which may start an activity, runs on the main
			// thread whichever thread calls here.
			mUIhandler.sendMessage(Message.obtain(
					mUIhandler, UI_UPDATE_INPUT_NOTIFY, data));
		}

		return null;
	}

	@Override
	public void uploadProgress(UploadTaskManager mananger) {
		// Progress updates are coalesced, so a new one is posted only while none is queued.
		// uploadBegin and uploadAllWorkDone always post.
		if (!mUIhandler.hasMessages(UI_UPDATE_PROGRESS)) {
			mUIhandler
					.sendMessage(mUIhandler.obtainMessage(UI_UPDATE_PROGRESS,
							mananger));
		}
	}

	@Override
	public void uploadAllWorkDone(UploadTaskManager mananger) {
		mUIhandler
				.sendMessage(mUIhandler.obtainMessage(UI_UPDATE_PROGRESS,
						mananger));
	}

	@Override
	public void uploadBegin(UploadTaskManager mananger) {
		mUIhandler
				.sendMessage(mUIhandler.obtainMessage(UI_UPDATE_PROGRESS,
						mananger));
	}

	private MediaServer mediaServer;

	private void startMediaServer() {
		Log.v(TAG, "start to start media Service");
		try {
			// 寻找wifi地址
			InetAddress ia = getLocalIpAddress();
			Log.v(TAG, "ip=" + ia.getHostAddress());
			mediaServer = MediaServer.getInstance();
			// prepareMediaServer runs only when start reports success. Exceptions from the address
			// lookup or the server are logged and swallowed.
			boolean start = mediaServer.start(ia);
			Log.i(TAG, "start=" + start);
			if (start) {
				mediaServer.prepareMediaServer(this);
			}
		} catch (Exception ex) {
			Log.i(TAG, "start server exception:" + ex.toString());
		}
	}

	@SuppressLint("DefaultLocale")
	private InetAddress getLocalIpAddress() throws UnknownHostException {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int i = wifiInfo.getIpAddress();
		return InetAddress.getByName(String.format("%d.%d.%d.%d", (i & 0xff),
				(i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff)));
	}

	@Override
	public PushMessage handle(PushMessage pushMessage) {
		// Only type 1003 triggers an action. Every push, handled or not, is answered with a head
		// of type 769 and code 0.
		int type = pushMessage.getHead().getType();
		Log.i("PushMessage", "type" + type);
		switch (type) {
		case 1003:
			onActAction(Constants.INPUT_NOTIFY, pushMessage);
			break;
		}
		// Give an response
		DefaultResponseMessage res = new DefaultResponseMessage();
		PushMessageHead h = new PushMessageHead();
		h.setType(769);
		res.setHead(h);
		res.setCode(0);
		return res;
	}

	@Override
	public void onUiDisiplay(int flag, int volume) {
		// Passes the menu's mode flag and volume on to the remote fragment, which initSlidingMenu
		// always creates.
		ctrlFragment.selectedMode(flag);
		ctrlFragment.refleshVolumeBarUI(volume);
	}

}
