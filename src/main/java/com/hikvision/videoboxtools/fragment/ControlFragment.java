/*
 * Drives a remote-control screen for a networked box: it discovers devices, connects to one, and
 * turns touch, scroll, key, volume and picture-in-picture input from its views into commands sent
 * through a RemoteControlCenter. Work is split across three handlers: a UI handler that runs
 * handleUIMessage, an InternetHandler thread for discovery, connecting and info requests, and a
 * SendInternetDataHandler thread for input events. workState, guarded by workStateLock, tracks
 * searching and connecting, while devicsState records the real connection and gates most input
 * sends through isConnected(). initView relies on the widgets bound by findView; it wires
 * listeners, starts both handler threads and, unless first use is set, starts a search.
 */
package com.hikvision.videoboxtools.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.multiscreen.protocol.DeviceDiscovery;
import com.hikvision.multiscreen.protocol.DeviceDiscoveryListener;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoResponseMessage;
import com.hikvision.multiscreen.protocol.message.HikTouchRequest;
import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.multiscreen.protocol.message.SwitchRequestMessage;
import com.hikvision.multiscreen.protocol.remote.KeepAliveCallBack;
import com.hikvision.multiscreen.protocol.remote.RemoteControlCenter;
import com.hikvision.multiscreen.protocol.utils.ConstantUitl;
import com.hikvision.videoboxtools.BaseActivity;
import com.hikvision.videoboxtools.ControllerActivity;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.MouseEntity;
import com.hikvision.videoboxtools.util.ConnectionDetector;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.MLogTool;
import com.hikvision.videoboxtools.util.ShakeManager;
import com.hikvision.videoboxtools.view.CustomSeekBar;
import com.hikvision.videoboxtools.view.TouchKeyView;
import com.hikvision.videoboxtools.view.TouchScrollView;
import com.hikvision.videoboxtools.view.TouchScrollViewHorizontal;
import com.hikvision.videoboxtools.view.TouchView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ControlFragment extends BaseFragment implements TouchView.TouchViewListener,
		TouchKeyView.TouchKeyViewListener, TouchScrollViewHorizontal.TouchHorizontalScrollViewListener,
		TouchScrollView.TouchScrollViewListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,CustomSeekBar.OnCustomSeekBarChangeListener {

	private TouchScrollView touchScrollView;// 滚轮滚动区域
	private TouchScrollViewHorizontal touchScrollViewHoriz;// 滚轮滚动区域

	private ToggleButton pipStatus;// 画中画打开关闭
	private TextView pipPosition;// 画中画现在的位置
	private ImageView pipPos1, pipPos2, pipPos3, pipPos4;
	/**
	 * Mode value for the picture-in-picture panel, passed to selectedMode alongside TOUCH_SCREEN
	 * and the TouchView mode constants.
	 */
	private final int MODE_PIP = 3;
	/**
	 * Corner ids used only by setPipPositionBg; the numbers actually sent to the device for each
	 * corner are chosen separately in onClick.
	 */
	private final int PIP_LEFT_TOP = 1;// 左上
	private final int PIP_RIGHT_TOP = 2;// 右上
	private final int PIP_LEFT_BOTTOM = 3;// 左下
	private final int PIP_RIGHT_BOTTOM = 4;// 右下

	private LinearLayout searchLayout;
	private TextView deviceName;
	private ImageView searchImageIcon;
	private Button menu, home, back;
	private View btnLay;
	private TouchView touchView;
	private TouchKeyView touchKeyView;
	/**
	 * Popup row of mode buttons; most click, touch and scroll callbacks hide it, so it closes as
	 * soon as the user interacts elsewhere.
	 */
	private View selectedMode = null;
	private CustomSeekBar volume;
	private ImageView volumeMax;
	private ImageView volumeMin;
	private RelativeLayout volumeLay;

	private TextView deviceTxt;

	private LinearLayout noDeviceLayout;
	private Button retry;

	private ImageView gestureBtn;// 手势模式页面中的“确认”按钮，其他都不可见
	private ImageView gestureGuide;// 手势模式面中的蒙板，其他都不可见
	private ImageView keyGuide;// 实体遥控模式中的蒙板，其他都不可见
	private ImageView touchGuide;// 鼠标模式中的蒙板，其他都不可见

	private RelativeLayout deviceLayout;
	private ListView deviceList;
	private View deviceListSearchTag;

	/**
	 * Touch area size, read once by changedX/changedY on first use and then cached; -1 means not
	 * read yet.
	 */
	private int touchW = -1, touchH = -1;

	private final int TOUCH_SCREEN = 0;
	/**
	 * Only ever passed through to showSearchButtonLayout.
	 */
	private int currScreenType = TOUCH_SCREEN;
	private TextView selectTouch, selectKeyDir, selectKey, pipKey;

	private View pipView;
	/**
	 * Mode now on screen; selectedMode compares against it to skip repeated switches, and initView
	 * starts it at TOUCH_SCREEN to match the default layout.
	 */
	private int currOperateType;
	private BaseActivity.BaseHandler mUIupdateHandler = null;
	private Activity mActivity = null;

	private int started = 0;
	/**
	 * Monitor used only so input callbacks can wait up to 1 ms after queueing each event.
	 */
	private Integer uiTrick = 0;

	private SharedPreferences sp;
	private Vibrator vibrator;
	private Animation animation;

	private WindowManager windowManager;
	private ImageView imgMask;
	private ShakeManager mShakeManager;

	/**
	 * Inflated once and reused across onCreateView calls; onDetach takes it out of its parent so
	 * the same tree can be returned again.
	 */
	public View fragmentView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate only the first time; later calls hand back the same view tree with its current
		// state.
		if (fragmentView == null) {
			fragmentView = super.onCreateView(inflater, container,
					savedInstanceState, R.layout.control);
		}
		return fragmentView;
	}

	@Override
	public void findView(View v) {

		// Every widget below is used by initView and the handlers without null checks, so each id
		// must exist in R.layout.control.
		searchLayout = (LinearLayout) v.findViewById(R.id.search_layout);
		deviceName = (TextView) v.findViewById(R.id.device_name);
		searchImageIcon = (ImageView) v.findViewById(R.id.searchImageIcon1);

		menu = (Button) v.findViewById(R.id.menu);
		home = (Button) v.findViewById(R.id.home);
		back = (Button) v.findViewById(R.id.back);
		btnLay = v.findViewById(R.id.btn_layout);
		touchView = (TouchView) v.findViewById(R.id.touch_view);

		touchScrollView = (TouchScrollView) v.findViewById(R.id.touchScrollView);

		touchScrollViewHoriz = (TouchScrollViewHorizontal) v
				.findViewById(R.id.touchScrollViewhoriz);
		touchKeyView = (TouchKeyView) v.findViewById(R.id.touch_key_view);

		selectedMode = v.findViewById(R.id.selectModeView);
		deviceTxt = (TextView) v.findViewById(R.id.device_txt);
		deviceLayout = (RelativeLayout) v.findViewById(R.id.device_list_layout);
		deviceList = (ListView) v.findViewById(R.id.device_list);
		deviceListSearchTag = v.findViewById(R.id.search_tag);

		noDeviceLayout = (LinearLayout) v.findViewById(R.id.no_device_layout);

		retry = (Button) v.findViewById(R.id.retry);

		selectTouch = (TextView) v.findViewById(R.id.selectTouch);
		selectKeyDir = (TextView) v.findViewById(R.id.selectDirKey);
		selectKey = (TextView) v.findViewById(R.id.selectKey);
		pipKey = (TextView) v.findViewById(R.id.pipKey);

		pipView = v.findViewById(R.id.pip_layout);
		pipStatus = (ToggleButton) v.findViewById(R.id.pip_switch);
		pipPosition = (TextView) v.findViewById(R.id.pip_position_txt);
		pipPos1 = (ImageView) v.findViewById(R.id.pip_pos_1);
		pipPos2 = (ImageView) v.findViewById(R.id.pip_pos_2);
		pipPos3 = (ImageView) v.findViewById(R.id.pip_pos_3);
		pipPos4 = (ImageView) v.findViewById(R.id.pip_pos_4);

		volume = (CustomSeekBar) v.findViewById(R.id.volume_bar);
		volumeMax = (ImageView) v.findViewById(R.id.volume_max);
		volumeMin = (ImageView) v.findViewById(R.id.volume_min);
		volumeLay = (RelativeLayout) v.findViewById(R.id.volume_lay);

		gestureGuide = (ImageView) v.findViewById(R.id.img_guide_gesture);
		keyGuide = (ImageView) v.findViewById(R.id.img_guide_key);
		touchGuide = (ImageView) v.findViewById(R.id.img_guide_touch);

		gestureBtn = (ImageView) v.findViewById(R.id.img_confirm1);
	}

	@Override
	public void initView(View v) {

        // onAttach normally sets mActivity; fall back to getActivity in case it has not.
        if(mActivity==null)
            mActivity = getActivity();

		menu.setOnClickListener(this);
		home.setOnClickListener(this);
		back.setOnClickListener(this);
		searchLayout.setOnClickListener(this);

		v.findViewById(R.id.slide_menu).setOnClickListener(this);

		selectTouch.setOnClickListener(this);
		selectKey.setOnClickListener(this);
		selectKeyDir.setOnClickListener(this);
		pipKey.setOnClickListener(this);

		retry.setOnClickListener(this);

		volumeMax.setOnClickListener(this);
		volumeMin.setOnClickListener(this);

		currOperateType = TOUCH_SCREEN;// 默认鼠标模式

		touchView.setListener(this);
		touchView.setCurMode(currOperateType);
		touchScrollView.setListener(this);
		touchScrollViewHoriz.setListener(this);

		touchKeyView.setListener(this);

		volume.setListener(this);

		// The three guide overlays consume every touch, so the controls beneath cannot be used
		// until the confirm button hides the guide.
		gestureGuide.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		keyGuide.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		touchGuide.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The vibrator must be set before any click reaches vibrate().
		vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		pipView.setOnClickListener(this);
		pipStatus.setOnCheckedChangeListener(this);
		pipPos1.setOnClickListener(this);
		pipPos2.setOnClickListener(this);
		pipPos3.setOnClickListener(this);
		pipPos4.setOnClickListener(this);
		gestureBtn.setOnClickListener(this);

		volume.setTotal(100);
		volume.setProgress(0);

		// Discovery results come back through deviceDiscoveryListener, which on stop copies the
		// found list and schedules any auto-connect.
		deviceDiscovery.addListerner(deviceDiscoveryListener);

		// Discovery, connect and info requests run on their own looper thread, so their blocking
		// network calls and retries do not run on the caller's thread.
		HandlerThread handlerThread = new HandlerThread("");
		handlerThread.start();
		mInternetHandler = new InternetHandler(handlerThread.getLooper());

		// Input events get a second looper thread, so key and mouse sends are queued apart from a
		// slow connect; a new connect clears this queue's pending input first.
		HandlerThread sendHandlerThread = new HandlerThread("",
				android.os.Process.THREAD_PRIORITY_DEFAULT);
		sendHandlerThread.start();
		mInternetDataSendHandler = new SendInternetDataHandler(
				sendHandlerThread.getLooper());
		// Results posted from the worker threads arrive here and are passed to handleUIMessage.
		mUIupdateHandler = new BaseActivity.BaseHandler(mActivity) {
			@Override
			public void handleMessage(Message msg) {
				handleUIMessage(msg);
			}
		};
		// Preferences hold the dismissed-guide flags, the last connected IP and an optional
		// discovery address; they must be loaded before showMask below reads them.
		sp = mActivity.getSharedPreferences("Ezviz_Box", Context.MODE_PRIVATE);
		
        // Starts with cleared device info, so the activity shows no volume or mode until a device
        // answers.
        showModeAndVolume(null);
		// start() posts to mInternetHandler, so it has to come after the handlers are created
		// above.
		if (!isFirstUseApp) {
			start();
		}
		showMask("showmasktouch");
	}

	/**
	 * What codes for the UI handler; they share the handler with CONNECTTED_DEVICE.
	 */
	private static final int LOST_DEVICE = 23;
	private static final int SET_INFO = 24;
	public static final int GET_INFO = 25;
	private static final int UPDATE_UI_SEARCH_DEVICE_DONE = 21;

	private void handleUIMessage(Message msg) {
		switch (msg.what) {
		// Posted by connectDevice with SUCCESS or FAIL in arg1.
		case CONNECTTED_DEVICE:
			if (msg.arg1 == SUCCESS) {
				if (deviceLayout.getVisibility()==View.VISIBLE) {
					showSearchButtonLayout(true, workState, currScreenType, null);
				} else {
					updateUISearch();
				}
				// Devices whose product version contains R2 open in key mode; all others open in
				// mouse mode.
				if (curConnectedDevice!=null && curConnectedDevice.getProductVersion().contains("R2")) {
					selectedMode(TouchView.TOUCH_MODE_KEY);
				} else {
					selectedMode(TOUCH_SCREEN);
				}
				
			} else {
				if (deviceLayout.getVisibility()!=View.VISIBLE) {
					showSearchButtonLayout(false, workState, currScreenType, null);
				} else {
					updateUISearch();
				}
			}
			
			 showModeAndVolume(curDeviceInfo);
			break;
		// Posted by the discovery listener after a 2000 ms delay; obj carries the device to
		// auto-connect, or is null for a plain refresh.
		case UPDATE_UI_SEARCH_DEVICE_DONE:
			synchronized (workStateLock) {
				// Only the message scheduled together with ASK_TO_CONNECT_DEVICE starts a connect;
				// when discovery posts two messages, the second one finds CONNECTTING_DEVICE and
				// only refreshes.
				if (workState == ASK_TO_CONNECT_DEVICE) {
					workState = CONNECTTING_DEVICE;
					mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
							ControlFragment.ASK_TO_CONNECT_DEVICE, msg.obj));
				}
				// While connected, swap in the DeviceInfo from the new search that has the same
				// IP, so later reads see its current details.
				if (devicsState == CONNECTTED_DEVICE) {

					for (DeviceInfo device : searchedDevices) {
						if (curConnectedDevice!=null &&device.getDeviceIP().equals(
								curConnectedDevice.getDeviceIP())) {
							curConnectedDevice = device;
							break;
						}
					}
				}

				// With several devices the bar is refreshed in its hidden state; otherwise it
				// keeps its current visibility.
				if (searchedDevices.size() > 1) {
					showSearchButtonLayout(false, workState, currScreenType, null);
				} else {
					updateUISearch();
				}
				showModeAndVolume(curDeviceInfo);
			}
			break;
		// Posted by the keep-alive callback after the link drops; curDeviceInfo is already null
		// there, so the activity clears its info.
		case LOST_DEVICE:
			updateUISearch();
			showModeAndVolume(curDeviceInfo);
			
			break;
		// Posted after info requests; redraws from whatever curDeviceInfo holds now.
		case SET_INFO:
		case GET_INFO:
			showModeAndVolume(this.curDeviceInfo);
			break;
		}

	}

	/**
	 * Packs device info into an Intent for the activity: a null argument sets clear_info true,
	 * otherwise current volume, max volume and security mode go along. Nothing is sent when no
	 * activity listener is set.
	 */
	private void showModeAndVolume(HikInfoResponseMessage curDeviceInfo) {
		Intent inten = new Intent();
		if (curDeviceInfo == null) {
			inten.putExtra("clear_info", true);
		}else {
			inten.putExtra("clear_info", false);
			inten.putExtra("curVolume",curDeviceInfo.curVolume);
			inten.putExtra("securityMode", curDeviceInfo.curSecurity);
			inten.putExtra("maxVolume", curDeviceInfo.maxVolume);
		}
		if (actListener != null) {
			actListener.onActAction(Constants.SHOW_DEVICE_INFO, inten);
		}
	}

	/**
	 * Queues a set request on the InternetHandler thread; requesType in arg1 picks mode or volume
	 * and value in arg2 is the new setting.
	 */
	private void setModeAndVolume(int requesType, int value) {
		mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
				InternetHandler.SREND_HIKINFOREQUEST, requesType, value));

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removing the cached view from its old parent lets onCreateView return it again, since
		// Android rejects adding a view that still has a parent.
		if (fragmentView != null && fragmentView.getParent() != null) {
			((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
		}
	}

	/**
	 * Read by initView; while true, initView skips the automatic search.
	 */
	public void setFirstUseApp(boolean firstUseApp) {
		isFirstUseApp = firstUseApp;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (started != 0) {
			started++;
			updateUISearch();
			showModeAndVolume(this.curDeviceInfo);
		}
	}

	/**
	 * Refreshes the search bar using its current visibility and the current workState.
	 */
	private void updateUISearch(){
        showSearchButtonLayout(searchLayout.getVisibility() == View.VISIBLE, workState, currScreenType, null);
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void release() {
		// Lets the touch and key views free their own resources; the null checks allow a call
		// before findView has run.
		if (touchView!=null) {
			touchView.release();
		}
		if (touchKeyView!=null) {
			touchKeyView.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.slide_menu:
            if(actListener != null)
                actListener.showLeftMenu();
			break;

		case R.id.search_layout:
			// Toggles the mode popup; the slide-up animation is loaded once and reused on later
			// openings.
			if (selectedMode.getVisibility() != View.VISIBLE) {
				selectedMode.setVisibility(View.VISIBLE);
				if (animation == null) {
					animation = AnimationUtils.loadAnimation(mActivity,
							R.anim.select_mode_up_in);
				}
				selectedMode.startAnimation(animation);
			} else {
				selectedMode.setVisibility(View.GONE);
			}
			break;
		case R.id.menu:
			if (selectedMode.getVisibility() == View.VISIBLE) {
				selectedMode.setVisibility(View.GONE);
			}
			// The menu, home and back buttons each queue a fixed code (139, 102 and 158) on the
			// send thread, which hands it to sendDownAndUpKeyCode; nothing is sent unless
			// connected.
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_KEY_EVENENT, 139, 0));
				vibrate();
			}
			break;
		case R.id.home:
			if (selectedMode.getVisibility() == View.VISIBLE) {
				selectedMode.setVisibility(View.GONE);
			}
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_KEY_EVENENT, 102, 0));

				vibrate();
			}
			break;
		case R.id.back:
			if (selectedMode.getVisibility() == View.VISIBLE) {
				selectedMode.setVisibility(View.GONE);
			}
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_KEY_EVENENT, 158, 0));

				vibrate();
			}
			break;
		case R.id.pip_layout:
			selectedMode.setVisibility(View.GONE);
			break;
		case R.id.pip_pos_1:
			// Each corner queues its own code (3, 4, 6 and 5 for positions 1 to 4) and highlights
			// that corner; the popup closes even when not connected.
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_Pip_Event, 3,0));
				setPipPositionBg(PIP_LEFT_TOP);
				vibrate();
			}
			selectedMode.setVisibility(View.GONE);
			break;
		case R.id.pip_pos_2:
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_Pip_Event, 4,0));
				setPipPositionBg(PIP_RIGHT_TOP);
				vibrate();
			}
			selectedMode.setVisibility(View.GONE);
			break;
		case R.id.pip_pos_3:
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_Pip_Event, 6,0));
				setPipPositionBg(PIP_LEFT_BOTTOM);
				vibrate();
			}
			selectedMode.setVisibility(View.GONE);
			break;
		case R.id.pip_pos_4:
			if (isConnected()) {
				mInternetDataSendHandler.sendMessage(Message.obtain(
						mInternetDataSendHandler,
						SendInternetDataHandler.SEND_Pip_Event, 5,0));
				setPipPositionBg(PIP_RIGHT_BOTTOM);
				vibrate();
			}
			selectedMode.setVisibility(View.GONE);
			break;
		case R.id.retry:
			// Starts a new search unless a search or connect is already under way.
			clickDevicesSearchButton(true);
			break;
		case R.id.volume_min:
			// The bar's ends map to device levels 0 and 15.
			volume.setProgress(0);
			volume.refleshUI();
			setModeAndVolume(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, 0);
			break;
		case R.id.volume_max:
			// Bar 100 pairs with device level 15, the same top level that onStopChange and
			// refleshVolumeBarUI use.
			volume.setProgress(100);
			volume.refleshUI();
			setModeAndVolume(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, 15);
			break;
		case R.id.selectKey:
			selectedMode(TouchView.TOUCH_MODE_KEY);
			break;
		case R.id.selectDirKey:
			selectedMode(TouchView.TOUCH_MODE_DIR_KEY);
			break;
		case R.id.selectTouch:
			selectedMode(TOUCH_SCREEN);
			break;
		case R.id.pipKey:
			selectedMode(MODE_PIP);
			break;
		case R.id.img_confirm1:
			// Records which guide was showing so showMask skips it from then on, then hides every
			// guide; with neither the gesture nor the key guide visible, the touch flag is the one
			// written.
			if (gestureGuide.getVisibility() == View.VISIBLE) {
				sp.edit().putBoolean("showmaskgesture", true).commit();
			} else if (keyGuide.getVisibility() == View.VISIBLE) {
				sp.edit().putBoolean("showmaskkey", true).commit();
			} else {
				sp.edit().putBoolean("showmasktouch", true).commit();
			}
			gestureBtn.setVisibility(View.GONE);
			touchGuide.setVisibility(View.GONE);
			keyGuide.setVisibility(View.GONE);
			gestureGuide.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Highlights exactly one of the four corner buttons and names it; any other position value
	 * changes nothing.
	 */
	private void setPipPositionBg(int position) {
		switch (position) {
		case PIP_LEFT_TOP:
			pipPosition.setText(R.string.left_top);
			pipPos1.setBackgroundResource(R.drawable.pip_pos_select_bg);
			pipPos2.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos3.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos4.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			break;
		case PIP_RIGHT_TOP:
			pipPosition.setText(R.string.right_top);
			pipPos1.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos2.setBackgroundResource(R.drawable.pip_pos_select_bg);
			pipPos3.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos4.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			break;
		case PIP_LEFT_BOTTOM:
			pipPosition.setText(R.string.left_bottom);
			pipPos1.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos2.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos3.setBackgroundResource(R.drawable.pip_pos_select_bg);
			pipPos4.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			break;
		case PIP_RIGHT_BOTTOM:
			pipPosition.setText(R.string.right_bottom);
			pipPos1.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos2.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos3.setBackgroundResource(R.drawable.pip_pos_normal_bg);
			pipPos4.setBackgroundResource(R.drawable.pip_pos_select_bg);
			break;
		}
	}

	/**
	 * Always closes the mode popup, then swaps the visible control views, tab icons, title and
	 * first-use guide for the new mode; asking for the current mode does nothing more. Mouse and
	 * gesture modes share touchView, switched by setCurMode; only mouse mode shows the scroll
	 * strips, key mode shows touchKeyView, and PIP mode hides the volume bar and bottom buttons.
	 */
	public void selectedMode(int mode) {
		selectedMode.setVisibility(View.GONE);

		if (currOperateType != mode) {
			if (mode == TOUCH_SCREEN) {
				volumeLay.setVisibility(View.VISIBLE);
				touchView.setVisibility(View.VISIBLE);
				touchScrollView.setVisibility(View.VISIBLE);
				touchScrollViewHoriz.setVisibility(View.VISIBLE);
				touchView.setCurMode(TOUCH_SCREEN);
				pipView.setVisibility(View.GONE);
				touchKeyView.setVisibility(View.GONE);

				setTextViewTopImage(selectTouch, R.drawable.mouse_down);
				setTextViewTopImage(selectKeyDir, R.drawable.gesture_normal);
				setTextViewTopImage(selectKey, R.drawable.icn_keyboard_normal);
				setTextViewTopImage(pipKey, R.drawable.pic_position_normal);

				deviceName.setText(R.string.touch_mouse_name);
				btnLay.setVisibility(View.VISIBLE);

				showMask("showmasktouch");

			} else if (mode == TouchView.TOUCH_MODE_KEY) {
				volumeLay.setVisibility(View.VISIBLE);
				touchView.setVisibility(View.GONE);
				touchScrollView.setVisibility(View.GONE);
				touchScrollViewHoriz.setVisibility(View.GONE);
				pipView.setVisibility(View.GONE);
				touchKeyView.setVisibility(View.VISIBLE);

				setTextViewTopImage(selectTouch, R.drawable.mouse_normal);
				setTextViewTopImage(selectKeyDir, R.drawable.gesture_normal);
				setTextViewTopImage(selectKey, R.drawable.icn_keyboard_pressed);
				setTextViewTopImage(pipKey, R.drawable.pic_position_normal);

				deviceName.setText(R.string.touchModeKeyDir);
				btnLay.setVisibility(View.VISIBLE);
				showMask("showmaskkey");
			} else if (mode == TouchView.TOUCH_MODE_DIR_KEY) {
				volumeLay.setVisibility(View.VISIBLE);
				touchView.setVisibility(View.VISIBLE);
				touchScrollView.setVisibility(View.GONE);
				touchScrollViewHoriz.setVisibility(View.GONE);
				pipView.setVisibility(View.GONE);
				touchView.setCurMode(TouchView.TOUCH_MODE_DIR_KEY);
				touchKeyView.setVisibility(View.GONE);

				setTextViewTopImage(selectTouch, R.drawable.mouse_normal);
				setTextViewTopImage(selectKeyDir, R.drawable.gesture_down);
				setTextViewTopImage(selectKey, R.drawable.icn_keyboard_normal);
				setTextViewTopImage(pipKey, R.drawable.pic_position_normal);

				deviceName.setText(R.string.touch_mode_name);
				btnLay.setVisibility(View.VISIBLE);
				showMask("showmaskgesture");
			} else if (mode == MODE_PIP) {
				volumeLay.setVisibility(View.GONE);
				touchView.setVisibility(View.GONE);
				touchScrollView.setVisibility(View.GONE);
				touchScrollViewHoriz.setVisibility(View.GONE);
				pipView.setVisibility(View.VISIBLE);
				touchKeyView.setVisibility(View.GONE);

				setTextViewTopImage(selectTouch, R.drawable.mouse_normal);
				setTextViewTopImage(selectKeyDir, R.drawable.gesture_normal);
				setTextViewTopImage(selectKey, R.drawable.icn_keyboard_normal);
				setTextViewTopImage(pipKey, R.drawable.pic_position_selected);

				deviceName.setText(R.string.pip);
				btnLay.setVisibility(View.GONE);
			}
			// Stored last, so the equality check above turns a repeat request into a no-op.
			currOperateType = mode;
		}
	}

	/**
	 * Maps a device level 0 to 15 onto the 0 to 100 bar: 0 stays 0, 15 becomes 100, and any other
	 * level becomes level*6+3, e.g. 7 gives 45. Because of the +3, onStopChange dividing by 6
	 * gives back the same level, since 45/6 is 7.
	 */
	public void refleshVolumeBarUI(int volume) {
		if (volume == 0) {
			this.volume.setProgress(volume * 6);
		} else if (volume == 15) {
			this.volume.setProgress(100);
		} else {
			this.volume.setProgress(volume * 6 + 3);
		}
		this.volume.refleshUI();
	}

	/**
	 * Sets only the top compound drawable and clears the other three sides.
	 */
	private void setTextViewTopImage(TextView view, int resid) {
		view.setCompoundDrawablesWithIntrinsicBounds(0, resid, 0, 0);
	}

	private InternetHandler mInternetHandler = null;
	private SendInternetDataHandler mInternetDataSendHandler = null;
	private static final int SEARCH_DEVICES = 20;
	/**
	 * Set through setFirstUseApp and read once in initView.
	 */
	private boolean isFirstUseApp = false;

	@Override
	public void onTouchViewClick() {
		// A tap queues a mouse event of type 769, which the send thread routes to
		// sendMouseClickEvent.
		if (isConnected()) {
			MouseEntity entity = new MouseEntity();
			entity.eventype = 769;
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_MOUSE_EVENT, entity));
			vibrate();
		}
	}

	@Override
	public void onMove(float x, float y) {
		// Queues a type 256 move with the raw x and y from TouchView, then holds the calling
		// thread on uiTrick for up to 1 ms; an interrupt during that wait is ignored.
		if (isConnected()) {
			MouseEntity entity = new MouseEntity();
			entity.eventype = 256;
			entity.arg1 = x;
			entity.arg2 = y;
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_MOUSE_EVENT, entity));
			synchronized (uiTrick) {
				try {
					uiTrick.wait(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void onWheel(float wheelValue) {
		// Queues a type 774 event with the wheel value in arg1; the send thread only looks at its
		// sign.
		if (isConnected()) {
			MouseEntity entity = new MouseEntity();
			entity.eventype = 774;
			entity.arg1 = wheelValue;
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_MOUSE_EVENT, entity));
			synchronized (uiTrick) {
				try {
					uiTrick.wait(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		// Any touch on the touch area closes the mode popup.
		if (selectedMode.getVisibility() == View.VISIBLE) {
			selectedMode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDoubleMove(int type, float x1, float y1, float x2, float y2) {
		// Both fingers are mirrored on both axes by changedX/changedY before being queued as one
		// HikTouchRequest with the given press type.
		HikTouchRequest request = new HikTouchRequest();
		request.setFingerInfo(type, changedX((int) x1), changedY((int) y1),
				changedX((int) x2), changedY((int) y2));
		mInternetDataSendHandler.sendMessage(Message.obtain(
				mInternetDataSendHandler,
				SendInternetDataHandler.SEND_HIKTOUCH_EVENT, request));
		synchronized (uiTrick) {
			try {
				uiTrick.wait(1);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void onVirtualKey(int key) {
		// Translates the TouchView down, left, right, up and OK keys to codes 108, 105, 106, 103
		// and 28; any other key leaves androidKey at 0, which is still sent.
		if (isConnected()) {
			int androidKey = 0;
			if (key == TouchView.TOUCH_KEY_DOWN) {
				androidKey = 108;
			}
			if (key == TouchView.TOUCH_KEY_LEFT) {
				androidKey = 105;
			}
			if (key == TouchView.TOUCH_KEY_RIGHT) {
				androidKey = 106;
			}
			if (key == TouchView.TOUCH_KEY_UP) {
				androidKey = 103;
			}
			if (key == TouchView.TOUCH_KEY_OK) {
				androidKey = 28;
			}
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_KEY_EVENENT, androidKey, 0));
			vibrate();
		}

	}

	// 以触摸区域的宽高为基准镜像坐标
	private int changedX(int x) {
		// Width is read once and then cached; e.g. width 720 and x 100 give 620, so the left edge
		// maps to the right edge.
		if (touchW == -1) {
			touchW = touchView.getWidth();
		}
		return (touchW - x);
	}

	private int changedY(int y) {
		// Height is read once and then cached; e.g. height 400 and y 50 give 350.
		if (touchH == -1) {
			touchH = touchView.getHeight();
		}
		return (touchH - y);
	}

	/**
	 * Doubles as a workState value meaning a connect is scheduled but not yet running.
	 */
	public static final int ASK_TO_CONNECT_DEVICE = 4;
	/**
	 * Runs on its own HandlerThread and handles discovery, connecting and info or notify pushes
	 * one message at a time, so a slow connect delays any queued volume or mode request.
	 */
	private class InternetHandler extends Handler {

		static final int SREND_HIKINFOREQUEST = 1000;
		static final int SEND_NOTIFY = 1003;

		public InternetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Before every message, the device info kept on ControllerActivity, when present, is
			// copied into controlCenter.
			if (ControllerActivity.connectDeviceInfo!=null) {
				controlCenter.setDeviceInfo(ControllerActivity.connectDeviceInfo);
			}
			switch (msg.what) {
			case SEARCH_DEVICES:
				try {
					// Asks for devices at the saved discovery_address or the library default; if
					// the request throws, the listener is told discovery stopped, so the normal
					// stop path still runs with whatever list discovery holds.
					deviceDiscovery.askDevices(sp.getString("discovery_address", ConstantUitl.DETFAUL_DEVICEDISCOVERY_SERVICE_IP), ConstantUitl.DETFAUL_DISCOVERY_MULTI_PORT);
				} catch (UnknownHostException e) {
					deviceDiscoveryListener.notify(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
				} catch (IOException e) {
					deviceDiscoveryListener.notify(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
				}
				break;
			case ASK_TO_CONNECT_DEVICE:
				DeviceInfo device = (DeviceInfo) msg.obj;
				if (device!=null) {
					// Pending key, mouse, touch and PIP sends are dropped before connecting, so
					// input queued for the old device is not sent to the new one.
					if (mInternetDataSendHandler != null) {
						mInternetDataSendHandler
								.removeMessages(SendInternetDataHandler.SEND_KEY_EVENENT);
						mInternetDataSendHandler
								.removeMessages(SendInternetDataHandler.SEND_MOUSE_EVENT);
						mInternetDataSendHandler
								.removeMessages(SendInternetDataHandler.SEND_HIKTOUCH_EVENT);
						mInternetDataSendHandler
								.removeMessages(SendInternetDataHandler.SEND_Pip_Event);
					}
					connectDevice(device);
				} else {
					MLogTool.e("connectted", "error null device");
				}
				break;
			case SREND_HIKINFOREQUEST:
				HikInfoResponseMessage repones = null;
				try {
					HikInfoRequestMessage requestMessage = null;
					// INFO_RQUEST_SET_MODE puts arg2 in the mode field; any other arg1 is treated
					// as a volume set with arg2 as the volume.
					if (msg.arg1 == HikInfoRequestMessage.INFO_RQUEST_SET_MODE) {
						requestMessage = new HikInfoRequestMessage(HikInfoRequestMessage.INFO_RQUEST_SET_MODE, 0,
								msg.arg2);
					} else {
						requestMessage = new HikInfoRequestMessage(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME,
								msg.arg2, 0);
					}
					repones = (HikInfoResponseMessage) controlCenter
							.getRemotePush().pushing(requestMessage);
				} catch (UnknownHostException e) {
					MLogTool.e("GET_HIKINFO_REQUEST", "UnknownHostException");
				} catch (IOException e) {
					MLogTool.e("GET_HIKINFO_REQUEST", "IOEXCEPTION");
				}
				// A failed push keeps the previous curDeviceInfo.
				if (repones!=null) {
					curDeviceInfo = repones;
				}
				// Only the last of a burst of queued requests triggers a UI refresh; e.g. three
				// quick volume drags give one SET_INFO after the third reply.
				if (!hasMessages(SREND_HIKINFOREQUEST)) {
					mUIupdateHandler.sendEmptyMessage(SET_INFO);
				}
				break;
			case SEND_NOTIFY:
				// Forwards the NotifyInputRequestMessage that onActAction queued; failures are
				// only logged.
				try {
					controlCenter.getRemotePush().pushing(
							(NotifyInputRequestMessage) msg.obj);
				} catch (UnknownHostException e) {
					MLogTool.e("INPUT_NOTIFY", "UnknownHostException");
				} catch (IOException e) {
					MLogTool.e("INPUT_NOTIFY", "IOEXCEPTION");
				} 
				break;
			}
		}
	}

	/**
	 * Consumes queued input on the second thread and turns each message into one call on
	 * controlCenter's keyboard, mouse, touch-input or PIP sender.
	 */
	private class SendInternetDataHandler extends Handler {

		public SendInternetDataHandler(Looper looper) {
			super(looper);
		}

		private static final int SEND_KEY_EVENENT = 2;
		private static final int SEND_MOUSE_EVENT = 3;
		private static final int SEND_HIKTOUCH_EVENT = 500;
		private static final int SEND_Pip_Event = 600;
		private static final int SWITCH_REQUEST = 9;

		@Override
		public void handleMessage(Message msg) {
			// Same per-message copy of ControllerActivity's device info as in InternetHandler.
			if (ControllerActivity.connectDeviceInfo!=null) {
				controlCenter.setDeviceInfo(ControllerActivity.connectDeviceInfo);
			}
			switch (msg.what) {
			case SEND_KEY_EVENENT:
				controlCenter.getRemoteKeyboard().sendDownAndUpKeyCode(msg.arg1);
				break;
			case SEND_MOUSE_EVENT:
				MouseEntity entity = (MouseEntity) msg.obj;
				// 769 goes to sendMouseClickEvent, 256 to sendMouseMoveEvent with arg1 and arg2,
				// and 774 to the wheel calls below; any other type sends nothing.
				if (entity.eventype == 769) {
					controlCenter.getRemoteMouse().sendMouseClickEvent(entity.eventype);
				} else if (entity.eventype == 256) {
					controlCenter.getRemoteMouse().sendMouseMoveEvent(entity.eventype,
							entity.arg1, entity.arg2);
				} else if (entity.eventype == 774) {
					// An arg2 of 0 means the vertical wheel, where only the sign of arg1 counts:
					// positive sends 0, otherwise 2. A nonzero arg2 goes to the horizontal call
					// with 3 for positive and 1 for negative, plus arg2 itself.
					if (entity.arg2 == 0) {
						if (entity.arg1 > 0) {
							controlCenter.getRemoteMouse().sendMouseWheelEvent(0);
						} else {
							controlCenter.getRemoteMouse().sendMouseWheelEvent(2);
						}
					} else {
						if (entity.arg2 > 0) {
							controlCenter.getRemoteMouse().sendMouseHoriWheelEvent(3, entity.arg2);
						} else {
							controlCenter.getRemoteMouse().sendMouseHoriWheelEvent(1, entity.arg2);
						}
					}
				}
				break;
			case SEND_HIKTOUCH_EVENT:
				HikTouchRequest touchRequest = (HikTouchRequest) msg.obj;
				controlCenter.getRemoteHikInput().sendHikInputEvent(touchRequest.getPressState(),
								touchRequest.getFinger1X(), touchRequest.getFinger1Y(),touchRequest.getFinger2X(),touchRequest.getFinger2Y());
				break;
			case SWITCH_REQUEST:
				int s = 0;
				// Tries up to three times: success breaks out, an UnknownHostException stops at
				// once, and an IOException counts as one more try.
				while (s < 3) {
					try {
						controlCenter.getRemotePush().pushing(new SwitchRequestMessage());
						break;
					} catch (UnknownHostException e) {
						break;
					} catch (IOException e) {
						s++;
					}
				}
				break;
			case SEND_Pip_Event:
				controlCenter.getRemoteHikPip().sendDownAndUpKeyCode(msg.arg1);
				break;
			}
		}
	}

	/**
	 * Runs on the InternetHandler thread and blocks: it drops any old session, tries
	 * connectToDevice up to three times, and counts as connected only if the network service
	 * status check also passes. On success it sets tags, fetches device info, starts keep-alive
	 * and, for version code 2 or higher, sends an access notice, each push tried up to three
	 * times. It then updates both states under workStateLock and posts the result to the UI
	 * handler.
	 */
	private void connectDevice(DeviceInfo deviceInfo) {
		MLogTool.e("connectted", "to connect " + deviceInfo.getDeviceIP());
		controlCenter.destroy();
		boolean connectSucces = false;
		int time = 0;
		while (time < 3) {
			time++;
			MLogTool.e("connectted ", "try to connect " + deviceInfo.getDeviceIP()
					+ "  " + time + "  time");
			connectSucces = controlCenter.connectToDevice(deviceInfo);
			if (connectSucces) {
				break;
			}
		}
		if (connectSucces && controlCenter.getCheckNetworkServiceStatus()) {
			MLogTool.e("connectted ",
					"connect " + deviceInfo.getDeviceIP() + " sucess");
			connectSucces = true;
			controlCenter.setServerTag((short) 1);
			controlCenter.setClientTag((short) 1);
			int infoTry = 0;
			while (infoTry < 3) {
				infoTry++;
				try {
					HikInfoRequestMessage request = new HikInfoRequestMessage(
							HikInfoRequestMessage.INFO_RQUEST_GET, -1, -1);
					// If all three info tries fail, curDeviceInfo keeps whatever it held and the
					// connect still counts as a success.
					curDeviceInfo = (HikInfoResponseMessage) controlCenter.getRemotePush()
							.pushing(request);
					MLogTool.e("connectted ", "connect " + deviceInfo.getDeviceIP()
							+ " and get info sucess " + infoTry);
					break;
				} catch (UnknownHostException e) {

				} catch (IOException e) {

				}
			}
			// Keep-alive reports a lost link through keepAliveCallBack, which resets both states.
			controlCenter.remoteKeepAliveToHost(keepAliveCallBack);
			curConnectedDevice  = controlCenter.getDeviceInfo();
			// versionCode is parsed as a decimal integer; the access notice goes only to devices
			// reporting 2 or above.
			if (Integer.parseInt(curConnectedDevice.getVersionCode()) >= 2) {
				int accessTry = 0;
				while (accessTry < 3) {
					accessTry++;
					try {
						AccessControlRequsetMessage access = new AccessControlRequsetMessage();
						access.accessControlType = AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY;
						controlCenter.getRemotePush().pushing(access);
						break;
					} catch (IOException e) {
						MLogTool.e("notifyaccess",
								"notify stb error : " + e.getStackTrace());
					}
				}
			}
		} else {
			connectSucces = false;
		}
		// States change under the lock because the UI thread and the discovery listener also read
		// and change workState.
		synchronized (workStateLock) {
			if (connectSucces) {
				workState = CONNECTTED_DEVICE;
				devicsState = CONNECTTED_DEVICE;
				curConnectedDevice = controlCenter.getDeviceInfo();
				mUIupdateHandler.sendMessage(Message.obtain(mUIupdateHandler,
						CONNECTTED_DEVICE, SUCCESS, SUCCESS));
				// The IP is saved so that a later search finding several devices can pick this one
				// again automatically.
				writeConnecttedDeivce(curConnectedDevice.getDeviceIP());
				notifyDeviceStatus(CONNECTTED_DEVICE, curConnectedDevice);

			} else {
				workState = NOT_CONNECTD_DEVICE;
				devicsState = NOT_CONNECTD_DEVICE;
				curConnectedDevice  = null;
				MLogTool.e("connectted ", "connect " + deviceInfo.getDeviceIP()
						+ " fail");
				mUIupdateHandler.sendMessage(Message.obtain(mUIupdateHandler,
						CONNECTTED_DEVICE, FAIL, FAIL));
				notifyDeviceStatus(NOT_CONNECTD_DEVICE, null);
			}
		}

	}

	private void notifyDeviceStatus(int state,
			DeviceInfo deviceInfo) {
	}

	private void showDeviceListLayout(boolean isShow, int state, int screen,
			Adapter devices) {
		if (isShow) {

			switch (state) {
			case SERACH_DEVICE_ING:
				deviceTxt.setText(R.string.searching_device);
				deviceName.setText(R.string.searching_device);
				deviceList.setVisibility(View.INVISIBLE);
				deviceListSearchTag.setVisibility(View.VISIBLE);
				noDeviceLayout.setVisibility(View.GONE);
				break;
			case NOT_CONNECTD_DEVICE:
				if (devices != null && devices.getCount() > 0) {
					deviceTxt.setText(R.string.choose_device_connect);
					deviceName.setText(R.string.choose_device_connect);
					deviceListSearchTag.setVisibility(View.GONE);
					noDeviceLayout.setVisibility(View.GONE);
				} else {
					deviceTxt.setText(R.string.no_search_device);
					deviceName.setText(R.string.no_search_device);
					deviceListSearchTag.setVisibility(View.GONE);
					noDeviceLayout.setVisibility(View.VISIBLE);
				}
				deviceList.setVisibility(View.VISIBLE);
				break;
			case CONNECTTING_DEVICE:
				deviceTxt.setText(R.string.connectting_device);
				deviceName.setText(R.string.connectting_device);
				deviceList.setVisibility(View.VISIBLE);
				deviceListSearchTag.setVisibility(View.GONE);
				noDeviceLayout.setVisibility(View.GONE);
				break;
			case CONNECTTED_DEVICE:
				deviceTxt.setText(curConnectedDevice.getDeviceName());
				deviceName.setText(curConnectedDevice.getDeviceName());
				deviceList.setVisibility(View.VISIBLE);
				deviceListSearchTag.setVisibility(View.GONE);
				noDeviceLayout.setVisibility(View.GONE);
				break;
			}
			if (!deviceLayout.isShown()) {
				showDeviceLayoutAnim(isShow);
			}
		} else {
			switch (state) {
			case SERACH_DEVICE_ING:
				deviceTxt.setText(R.string.searching_device);
				deviceName.setText(R.string.searching_device);
				break;
			case NOT_CONNECTD_DEVICE:
				if (devices != null && devices.getCount() > 0) {
					deviceTxt.setText(R.string.choose_device_connect);
					deviceName.setText(R.string.choose_device_connect);
				} else {
					deviceTxt.setText(R.string.no_search_device);
					deviceName.setText(R.string.no_search_device);
				}
				break;
			case CONNECTTING_DEVICE:
				deviceTxt.setText(R.string.connectting_device);
				deviceName.setText(R.string.connectting_device);
				break;
			case CONNECTTED_DEVICE:
				deviceTxt.setText(curConnectedDevice.getDeviceName());
				deviceName.setText(curConnectedDevice.getDeviceName());
				break;
			}
			if (deviceLayout.isShown()) {
				showDeviceLayoutAnim(isShow);
			}
		}
	}

	// 设备列表的滑入/滑出动画
	private void showDeviceLayoutAnim(boolean isShow) {
		Animation animation1 = null;
		if (isShow) {
			deviceLayout.setOnClickListener(this);
			showSearchButtonLayout(false, workState, currScreenType, null);
			animation1 = AnimationUtils.loadAnimation(mActivity,
					R.anim.push_up_in);
			animation1
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							deviceLayout.setVisibility(View.VISIBLE);
							showSearchButtonLayout(false, workState, currScreenType,
									null);
							searchImageIcon
									.setImageResource(R.drawable.pull_up_normal);
							selectedMode.setVisibility(View.GONE);
						}
					});
		} else {
			deviceLayout.setOnClickListener(null);
			showSearchButtonLayout(true, workState, currScreenType, null);
			animation1 = AnimationUtils.loadAnimation(mActivity,
					R.anim.push_up_out);
			animation1
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							deviceLayout.setVisibility(View.GONE);
							deviceLayout.setOnClickListener(null);
							showSearchButtonLayout(true, workState, currScreenType,
									null);
							searchImageIcon
									.setImageResource(R.drawable.pull_down_normal);
						}
					});
		}
		deviceLayout.setAnimation(null);
		deviceLayout.clearAnimation();
		deviceLayout.startAnimation(animation1);
	}

	private void showSearchButtonLayout(boolean isShow, int state, int screen,
			String buttonTxt) {
	}

	/**
	 * Begins a search only when checkWifiStatus returns 0 and no search or connect is under way; a
	 * nonzero result shows the not-connected state with the wifi_not_connected text instead.
	 */
	public void start() {
		if (ConnectionDetector.checkWifiStatus(mActivity) == 0) {
			synchronized (workStateLock) {
				if (workState == NOT_CONNECTD_DEVICE
						|| workState == CONNECTTED_DEVICE) {
					workState = SERACH_DEVICE_ING;
					mInternetHandler.sendEmptyMessage(SEARCH_DEVICES);
				}
			}
			showSearchButtonLayout(true, workState, currScreenType, null);
		} else {
			showSearchButtonLayout(true, NOT_CONNECTD_DEVICE, currScreenType,
					getString(R.string.wifi_not_connected));
		}
	}

	private void clickDevicesSearchButton(boolean show) {
		// While searching or connecting, only the bar is refreshed; from an idle state a new
		// search is posted.
		synchronized (workStateLock) {
			if (workState != NOT_CONNECTD_DEVICE
					&& workState != CONNECTTED_DEVICE) {

				showSearchButtonLayout(false, workState, currScreenType, null);
			} else {
				workState = SERACH_DEVICE_ING;
				showSearchButtonLayout(false, workState, currScreenType, null);
				mInternetHandler.sendEmptyMessage(SEARCH_DEVICES);
			}
		}
	}


	public static final int SET_INFO_ING = 9;
	public static final int SET_INFO_DONE = 10;

	/**
	 * Returns true when the device list is showing and the back press is consumed, false to let
	 * the activity handle it.
	 */
	public boolean onActBack() {
		// No mask is ever put on the window here, so imgMask stays null and there is none to remove.
		if (deviceLayout.isShown()) {
            showSearchButtonLayout(true, workState, currScreenType, null);
			if (imgMask != null)
				windowManager.removeView(imgMask);
		} else {
			if (imgMask != null)
				windowManager.removeView(imgMask);
			return false;
		}
		return true;
	}

	@Override
	public Object onActAction(int requestType, Object data) {
		if (requestType == Constants.SET_SECURITY_MODE) {
			MLogTool.e(" ControlFragment", "onaction SET_SECURITY_MODE");
			Intent inten = (Intent) data;

			// A missing securityMode extra sends -1.
			setModeAndVolume(HikInfoRequestMessage.INFO_RQUEST_SET_MODE, inten.getIntExtra("securityMode", -1));
		}
		if (requestType == Constants.SET_VOLUME) {
			MLogTool.e(" ControlFragment", "onaction SET_VOLUME");
			setModeAndVolume(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, ((Intent)data).getIntExtra("curVolume", -1));
		}
		if (requestType == Constants.INPUT_NOTIFY) {
			// data must be a NotifyInputRequestMessage, since the InternetHandler casts it to one.
			mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
					InternetHandler.SEND_NOTIFY, data));
		}
		if (requestType == Constants.SHOW_DEVICE_INFO) {
			HikInfoResponseMessage info = (HikInfoResponseMessage) data;
			// A -1 in either field resets the bar to 0 of 100; otherwise the bar's scale becomes
			// the device's max volume.
			if (info.curVolume > -1 && info.maxVolume > -1) {
				volume.setTotal(info.maxVolume);
				volume.setProgress(info.curVolume);
			} else {
				volume.setTotal(100);
				volume.setProgress(0);
			}
			volume.postInvalidate();

		}
		// These change only devicsState, which is what isConnected checks; workState is left
		// alone.
		if (requestType==Constants.BOX_DISCONNECTED) {
			devicsState = NOT_CONNECTD_DEVICE;
		}
		if (requestType==Constants.BOX_CONNECTED) {
			devicsState = CONNECTTED_DEVICE;
		}
		return null;
	}


	/**
	 * Carried in arg1 and arg2 of the CONNECTTED_DEVICE UI message.
	 */
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;



	/**
	 * workState values; NOT_CONNECTD_DEVICE and CONNECTTED_DEVICE are the idle states from which a
	 * search or manual connect may start. CONNECTTED_DEVICE also serves as the UI message code for
	 * a connect result.
	 */
	public static final int SERACH_DEVICE_ING = 1;
	public static final int SERACH_DEVICE_DONE = 2;
	public static final int CONNECTTING_DEVICE = 3;
	public static final int CONNECTTED_DEVICE = 5;
	public static final int NOT_CONNECTD_DEVICE = 6;
	public static final int GET_INFO_ING = 7;
	public static final int GET_INFO_DONE = 8;

	/**
	 * Set in onResume, so getInstance returns the most recently resumed instance, or null before
	 * any resume.
	 */
	private static ControlFragment control = null;

	/**
	 * True only after connectDevice succeeded or the activity reported BOX_CONNECTED, and until
	 * the link drops or BOX_DISCONNECTED arrives.
	 */
	public boolean isConnected() {
		return devicsState==CONNECTTED_DEVICE;
	}

	@Override
	public boolean onActBackPressed() {

		if (deviceLayout.isShown()) {
            showSearchButtonLayout(true, workState, currScreenType, null);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Progress of search and connect; changed under workStateLock from the UI handler, the
	 * InternetHandler thread and the discovery and keep-alive callbacks.
	 */
	private int workState = NOT_CONNECTD_DEVICE;
	/**
	 * Whether a device is actually connected; set by connectDevice, the keep-alive callback and
	 * the BOX_CONNECTED and BOX_DISCONNECTED actions.
	 */
	private int devicsState = NOT_CONNECTD_DEVICE;
	private Object workStateLock = new Object();

	/**
	 * initView registers the listener on it, and SEARCH_DEVICES messages call askDevices on it
	 * from the InternetHandler thread.
	 */
	private DeviceDiscovery deviceDiscovery = new DeviceDiscovery();

	/**
	 * Copy of the latest discovery result; the listener refills it while holding its monitor.
	 */
	private ArrayList<DeviceInfo> searchedDevices = new ArrayList<DeviceInfo>();

	private DeviceInfo curConnectedDevice = null;

	/**
	 * Last info reply from the device; null means unknown, and showModeAndVolume then clears the
	 * activity's display.
	 */
	private HikInfoResponseMessage curDeviceInfo = null;

	/**
	 * One session shared by both worker threads; connectDevice destroys and reconnects it for each
	 * new device.
	 */
	private RemoteControlCenter controlCenter = new RemoteControlCenter();

	private DeviceDiscoveryListener deviceDiscoveryListener = new DeviceDiscoveryListener() {

		@Override
		public void notify(int discoveryEvent) {
			// Only EVENT_STOP_DISCOVERY changes anything; the other events just log.
			switch (discoveryEvent) {
			case EVENT_NEW_DEVICE:
				MLogTool.e("searched ", "device");
				break;
			case EVENT_START_DISCOVERY:
				MLogTool.e("searched ", "start");
				break;
			case EVENT_STOP_DISCOVERY:
				MLogTool.e("searched ", "end");
				synchronized (searchedDevices) {
					searchedDevices.clear();
					// Replaced whole each time, so devices missing from the newest search
					// disappear from the list.
					searchedDevices.addAll(deviceDiscovery	.getDeviceList());
					synchronized (workStateLock) {
						// 只搜到一台设备时自动连接，不再发送单独的界面刷新消息
						if (searchedDevices.size()==1) {
							workState = ASK_TO_CONNECT_DEVICE;
							mUIupdateHandler.sendMessageDelayed(Message.obtain(mUIupdateHandler,
											UPDATE_UI_SEARCH_DEVICE_DONE, searchedDevices.get(0)),
									2000);
							// This break leaves the switch, skipping the final
							// sendEmptyMessageDelayed, so a single device yields exactly one
							// delayed message.
							break;

						} else if (searchedDevices.size() > 1) {
							// With several devices, an existing connection keeps its state;
							// otherwise the IP saved from the last connection is looked up and, if
							// present, auto-connected. The inner break ends only the loop, so the
							// plain refresh below is sent as well.
							workState = devicsState;
							if (workState != CONNECTTED_DEVICE) {
								String oldIP=getConnecttedDeivce();
								MLogTool.e("oldip", oldIP);
								if (!"".equals(oldIP)) {
									
									for (DeviceInfo tmp : 	searchedDevices) {
										if (tmp.getDeviceIP().equals(oldIP)) {
											workState = ASK_TO_CONNECT_DEVICE;
											mUIupdateHandler.sendMessageDelayed(Message.obtain(mUIupdateHandler,
															UPDATE_UI_SEARCH_DEVICE_DONE, tmp),
													2000);
											break;
										}
									}
								}
							}
						} else {
							// No devices found: workState falls back to the connection state.
							workState = devicsState;
						}
						// Reached for zero or several devices; the UI handler refreshes the bar
						// when it arrives.
						mUIupdateHandler.sendEmptyMessageDelayed(UPDATE_UI_SEARCH_DEVICE_DONE, 2000);
					}
				}
				break;
			}

		}
	};

	private void vibrate() {
		// Vibrates for 100 ms, and only while the shared Constants.vibrate flag is on.
		if (Constants.vibrate) {
			vibrator.vibrate(100);
		}
	}

	private void writeConnecttedDeivce(String ip) {
		// A null IP is not written, so the previously saved IP stays.
		if (ip != null) {
			sp.edit().putString("connect_device_ip", ip).commit();
		}
	}

	private String getConnecttedDeivce() {
		// Returns an empty string when no IP has been saved, which the discovery listener treats
		// as nothing to look up.
		return sp.getString("connect_device_ip", "");
	}

	private KeepAliveCallBack keepAliveCallBack = new KeepAliveCallBack() {

		@Override
		public void handleConnectResult(boolean alive) {
			// On a lost link, both states and curDeviceInfo are reset under the lock, then
			// LOST_DEVICE is posted for the UI.
			if (!alive) {
				synchronized (workStateLock) {
					workState = NOT_CONNECTD_DEVICE;
					devicsState = NOT_CONNECTD_DEVICE;
					curDeviceInfo = null;
					mUIupdateHandler.sendEmptyMessage(LOST_DEVICE);
					notifyDeviceStatus(NOT_CONNECTD_DEVICE, null);
				}

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Makes this the instance getInstance returns.
		control = this;
	}

	public static ControlFragment getInstance() {
		return control;
	}

	AdapterView.OnItemClickListener deviceListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			DeviceInfo deviceInfo = (DeviceInfo) adapter
					.getItemAtPosition(position);
			synchronized (workStateLock) {
				if (workState == NOT_CONNECTD_DEVICE
						|| workState == CONNECTTED_DEVICE) {
					workState = CONNECTTING_DEVICE;
					curDeviceInfo = null;
					updateUISearch();
					showModeAndVolume(curDeviceInfo);
					mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
							ASK_TO_CONNECT_DEVICE, deviceInfo));
				}
			}
		}

	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.pip_switch:
			// Turning the PIP switch on queues code 2 and off queues 11, only while connected; the
			// popup closes either way.
			if (isConnected()) {
				if (isChecked) {
					mInternetDataSendHandler.sendMessage(Message.obtain(
							mInternetDataSendHandler,
							SendInternetDataHandler.SEND_Pip_Event, 2, 0));
				} else {
					mInternetDataSendHandler.sendMessage(Message.obtain(
							mInternetDataSendHandler,
							SendInternetDataHandler.SEND_Pip_Event, 11, 0));
				}
				vibrate();
			}
			selectedMode.setVisibility(View.GONE);
			break;
		}

	}

	@Override
	public void onStartChange(CustomSeekBar csb, int progress) {
	}

	@Override
	public void onProgressChanged(CustomSeekBar csb, int progress) {

	}

	@Override
	public void onStopChange(CustomSeekBar csb, int progress) {
		// Volume is sent only when the user lets go of the bar, so dragging by itself sends
		// nothing.
		if (isConnected()) {
			// Integer division turns bar progress into a device level, at most 15. Example: 45/6 =
			// 7, 20/6 = 3, 100 gives 15.
			setModeAndVolume(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, Math.min(progress / 6, 15));
		}
	}

	/**
	 * Hides every guide, then shows the guide for flag together with the confirm button, but only
	 * while its preference flag is still false; flags compare without regard to case. nodevice
	 * shows just the confirm button whatever the preferences say, and any other flag leaves
	 * everything hidden.
	 */
	public void showMask(String flag) {
		touchGuide.setVisibility(View.GONE);
		keyGuide.setVisibility(View.GONE);
		gestureGuide.setVisibility(View.GONE);
		gestureBtn.setVisibility(View.GONE);
		if ("showmasktouch".equalsIgnoreCase(flag)) {
			if (!sp.getBoolean("showmasktouch", false)) {
				touchGuide.setVisibility(View.VISIBLE);
				keyGuide.setVisibility(View.GONE);
				gestureGuide.setVisibility(View.GONE);
				gestureBtn.setVisibility(View.VISIBLE);
			}
		} else if ("showmaskgesture".equalsIgnoreCase(flag)) {
			if (!sp.getBoolean("showmaskgesture", false)) {
				touchGuide.setVisibility(View.GONE);
				keyGuide.setVisibility(View.GONE);
				gestureGuide.setVisibility(View.VISIBLE);
				gestureBtn.setVisibility(View.VISIBLE);
			}
		} else if ("showmaskkey".equalsIgnoreCase(flag)) {
			if (!sp.getBoolean("showmaskkey", false)) {
				touchGuide.setVisibility(View.GONE);
				keyGuide.setVisibility(View.VISIBLE);
				gestureGuide.setVisibility(View.GONE);
				gestureBtn.setVisibility(View.VISIBLE);
			}
		} else if ("nodevice".equalsIgnoreCase(flag)) {
			touchGuide.setVisibility(View.GONE);
			keyGuide.setVisibility(View.GONE);
			gestureGuide.setVisibility(View.GONE);
			gestureBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTouchKeyViewClick(int key) {
		// Same key-to-code mapping as onVirtualKey, using the TouchKeyView constants; an unmatched
		// key sends 0.
		if (isConnected()) {
			int androidKey = 0;
			if (key == TouchKeyView.TOUCH_KEY_DOWN) {
				androidKey = 108;
			}
			if (key == TouchKeyView.TOUCH_KEY_LEFT) {
				androidKey = 105;
			}
			if (key == TouchKeyView.TOUCH_KEY_RIGHT) {
				androidKey = 106;
			}
			if (key == TouchKeyView.TOUCH_KEY_UP) {
				androidKey = 103;
			}
			if (key == TouchKeyView.TOUCH_KEY_OK) {
				androidKey = 28;
			}
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_KEY_EVENENT, androidKey, 0));
			vibrate();
		}
	}

	@Override
	public void onTouchScrollHorizontalEvent() {
		// Scrolling the horizontal strip closes the mode popup.
		if (selectedMode.getVisibility() == View.VISIBLE) {
			selectedMode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHorizontalScrollViewTouchEvent(float value) {
		// Queues a 774 event with the negated value in arg2 and 0 in arg1, so the send thread
		// takes the horizontal branch; e.g. value 4 gives arg2 -4 and direction 1. A value of 0
		// leaves arg2 at zero, which the send thread treats as a vertical wheel step.
		if (isConnected()) {
			MouseEntity entity = new MouseEntity();
			entity.eventype = 774;
			entity.arg2 = -value;
			entity.arg1 = 0;
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_MOUSE_EVENT, entity));
			synchronized (uiTrick) {
				try {
					uiTrick.wait(1);
				} catch (InterruptedException e) {
				}
			}
			vibrate();
		}
	}

	@Override
	public void onTouchKeyEvent() {
		// Any touch on the key pad closes the mode popup.
		if (selectedMode.getVisibility() == View.VISIBLE) {
			selectedMode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollViewTouchEvent(float value) {

		// Negates the value into arg1 with arg2 at 0, so the send thread uses the vertical wheel
		// call; e.g. value 3 gives arg1 -3 and sends 2, while value -3 sends 0.
		if (isConnected()) {
			MouseEntity entity = new MouseEntity();
			entity.eventype = 774;
			entity.arg1 = -value;
			entity.arg2 = 0;
			mInternetDataSendHandler.sendMessage(Message.obtain(
					mInternetDataSendHandler,
					SendInternetDataHandler.SEND_MOUSE_EVENT, entity));
			synchronized (uiTrick) {
				try {
					uiTrick.wait(1);
				} catch (InterruptedException e) {
				}
			}
			vibrate();
		}

	}

	@Override
	public void onScrollViewTouchEvent() {
		// Any touch on the vertical scroll strip closes the mode popup.
		if (selectedMode.getVisibility() == View.VISIBLE) {
			selectedMode.setVisibility(View.GONE);
		}
	}

}
