/*
 * Drives the side menu of a controller screen: it searches the local network for boxes, connects
 * to one, and shows the connection, the security mode and the links to the remote, upload and
 * setting screens. Three handlers split the work: mUIupdateHandler changes views, InternetHandler
 * runs discovery, connection and info requests one at a time on its own thread, and
 * SendInternetDataHandler sends key, mouse, touch and switch input on another thread. The
 * discovery listener and the keep-alive callback feed results back by posting messages to the UI
 * handler. workState and devicsState are shared between these threads and are changed mostly under
 * workStateLock. findView and then initView must run before start(), because start() uses views
 * and the handlers that initView creates.
 */
package com.hikvision.videoboxtools.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.hikvision.videoboxtools.adapter.DeviceAdapter;
import com.hikvision.videoboxtools.entity.MouseEntity;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.ConnectionDetector;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.MLogTool;
import com.hikvision.videoboxtools.view.CustomSeekBar;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The root view is cached in fragmentView, so each onCreateView after the first returns the same
 * view tree. The three seek bar callbacks have empty bodies.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener,
		CustomSeekBar.OnCustomSeekBarChangeListener {
	private final String LOG_TAG = "MenuFragment";
	private BaseActivity.BaseHandler mUIupdateHandler = null;
	private Activity mActivity = null;
	private final int TOUCH_SCREEN = 0x0;
	private int currScreenType = TOUCH_SCREEN;
	public View fragmentView = null;
	/**
	 * Counts onStart calls, so the first start, which follows initView's own reset, does not
	 * publish the device info a second time.
	 */
	private int started = 0;
	/**
	 * Holds only the security mode drawn on the three mode buttons. It is kept apart from
	 * curDeviceInfo, so a click can highlight a button at once, before any reply comes back from
	 * the box.
	 */
	private HikInfoResponseMessage info = new HikInfoResponseMessage();

	private OnUiDisplayListener uiDiaplayListener;
	private InternetHandler mInternetHandler = null;
	private SendInternetDataHandler mInternetDataSendHandler = null;
	private boolean isFirstUseApp = false;
	private Object workStateLock = new Object();
	/**
	 * Values 0x1 to 0xa are used as workState values and as UI message codes (CONNECTTED_DEVICE,
	 * for example). SUCCESS and FAIL are only the arg1 and arg2 of a CONNECTTED_DEVICE message, so
	 * SUCCESS sharing 0x1 with SERACH_DEVICE_ING does no harm.
	 */
	public static final int SERACH_DEVICE_ING = 0x1;
	public static final int SUCCESS = 0x1;
	public static final int FAIL = 0x0;
	public static final int SERACH_DEVICE_DONE = 0x2;
	public static final int CONNECTTING_DEVICE = 0x3;
	public static final int ASK_TO_CONNECT_DEVICE = 0x4;
	public static final int CONNECTTED_DEVICE = 0x5;

	public static final int NOT_CONNECTD_DEVICE = 0x6;

	public static final int GET_INFO_ING = 0x7;
	public static final int GET_INFO_DONE = 0x8;
	public static final int SET_INFO_ING = 0x9;
	public static final int SET_INFO_DONE = 0xa;

	/**
	 * Message codes for the UI and internet handlers. Their range starts at 0x14 so they stay
	 * clear of the state values above.
	 */
	private static final int SEARCH_DEVICES = 0x14;
	private static final int UPDATE_UI_SEARCH_DEVICE_DONE = 0x15;
	private static final int SEARCH_NO_DEVICE = 0x16;
	private static final int LOST_DEVICE = 0x17;
	private static final int SET_INFO = 0x18;

	public static final int GET_INFO = 0x19;

	/**
	 * workState follows the current step (searching, asking, connecting, connected, idle).
	 * devicsState is set only to CONNECTTED_DEVICE or NOT_CONNECTD_DEVICE, and it is copied back
	 * into workState when a search ends without starting a new connection.
	 */
	private int workState = NOT_CONNECTD_DEVICE;
	private int devicsState = NOT_CONNECTD_DEVICE;

	private ImageView refresh;
	private DeviceDiscovery deviceDiscovery = new DeviceDiscovery();
	private ArrayList<DeviceInfo> searchedDevices = new ArrayList<DeviceInfo>();
	/**
	 * Static list row last tapped, passed to the adapter to highlight it. -1 means no row. It is
	 * reset to -1 once the list has been redrawn with it, or when a new search starts.
	 */
	private static int clickPositon = -1;
	/**
	 * curConnectedDevice is the box reported by the control center after a successful connect.
	 * curDeviceInfo is the box's last info reply, or null when none has been received.
	 */
	private DeviceInfo curConnectedDevice = null;
	private HikInfoResponseMessage curDeviceInfo = null;
	private ListView deviceList;
	private TextView deviceName;
	private TextView deviceSerialNum;
	private ImageView searchImageIcon;
	private ImageView connectedBoxIcon;
	private View searchConnecting;
	private LinearLayout selectedBoxLayout;
	private LinearLayout opTipLayout;
	private TextView tips;
	private TextView switchTip;
	private View refreshing;
	private TextView homeLabel;
	private TextView outLabel;
	private TextView sleepLabel;
	private ImageView img_seprator;

	private RemoteControlCenter controlCenter = new RemoteControlCenter();
	/**
	 * Static, so it keeps its value across instances. It is cleared the first time the device list
	 * is collapsed by clickDevicesSearchButton.
	 */
	private static boolean isfirst = true;
	private LinearLayout securityMode;

	private DeviceAdapter devicesAdapter = null;

	private SharedPreferences sp;

	private TextView remoteLabel;

	private ImageView homeMode;

	private ImageView outMode;

	private ImageView sleepMode;

	private TextView uploadLabel;

	private TextView settingLabel;

	private ImageView settingIcon;

	private ImageView remoteIcon;

	private ImageView uploadIcon;

	private ImageView remoteArrow;

	private ImageView uploadArrow;

	private ImageView settingArrow;

	private RelativeLayout remoteLayout;

	private RelativeLayout uploadLayout;

	private RelativeLayout settingLayot;

	/**
	 * Registered with the control center in connectDevice. When the connection drops, it resets
	 * both states and the device references under the lock, clears the adapter's highlight, and
	 * posts LOST_DEVICE so that the views change on the UI handler rather than here.
	 */
	private KeepAliveCallBack keepAliveCallBack = new KeepAliveCallBack() {

		@Override
		public void handleConnectResult(boolean isConnected) {
			if (!isConnected) {
				synchronized (workStateLock) {
					workState = NOT_CONNECTD_DEVICE;
					devicsState = NOT_CONNECTD_DEVICE;
					curDeviceInfo = null;
					curConnectedDevice = null;
					devicesAdapter.setCurConnectedDevice(null, workState);
					mUIupdateHandler.sendEmptyMessage(LOST_DEVICE);
					notifyDeviceStatus(NOT_CONNECTD_DEVICE, null);
				}
			}
		}

	};

	/**
	 * Only the stop event does any work: it copies the discovery list, then picks what to connect
	 * to. With one device, that device is connected after 2000 ms. With several, workState first
	 * reverts to devicsState. When there is no connection, either the first device is chosen (no
	 * saved IP) or the device whose IP matches the saved one is chosen. With none found, the
	 * search-failed layout is shown.
	 */
	private DeviceDiscoveryListener deviceDiscoveryListener = new DeviceDiscoveryListener() {

		@Override
		public void notify(int discoveryEvent) {
			switch (discoveryEvent) {
			case EVENT_NEW_DEVICE:
				MLogTool.e("searched ", "device");
				break;
			case EVENT_START_DISCOVERY:
				MLogTool.e("searched ", "start");
				break;
			case EVENT_STOP_DISCOVERY:
				// Locks are always taken with searchedDevices outside and workStateLock inside.
				// Keep that order if code elsewhere ever needs both locks.
				synchronized (searchedDevices) {

					searchedDevices.clear();
					searchedDevices.addAll(deviceDiscovery.getDeviceList());
					synchronized (workStateLock) {
						devicesAdapter.setDevicesList(searchedDevices);
						Log.e("MenuFragment", "MF  search dev number ==  "
								+ searchedDevices.size());
						// ASK_TO_CONNECT_DEVICE marks the delayed message as a request to connect.
						// The UI handler acts on msg.obj only while workState still holds this
						// value.
						if (searchedDevices.size() == 1) {
							workState = ASK_TO_CONNECT_DEVICE;
							mUIupdateHandler.sendMessageDelayed(
									Message.obtain(mUIupdateHandler,
											UPDATE_UI_SEARCH_DEVICE_DONE,
											searchedDevices.get(0)), 2000);
						} else if (searchedDevices.size() > 1) {
							// Multiple devices: if a connection already exists, no new connection
							// is asked for, and only the plain redraw below is queued.
							workState = devicsState;
							if (workState != CONNECTTED_DEVICE) {

								String oldIP = getConnecttedDeivce();
								// getConnecttedDeivce returns its default when no IP was ever
								// saved. This break leaves the whole switch, so the plain redraw
								// at the end of the branch is not queued in this case.
								if ("".equals(oldIP)) {
									workState = ASK_TO_CONNECT_DEVICE;
									mUIupdateHandler.sendMessageDelayed(
											Message.obtain(mUIupdateHandler,
													UPDATE_UI_SEARCH_DEVICE_DONE,
													searchedDevices.get(0)),
											2000);
									break;

								} else {
									// This break exits only the for loop. For example, with three
									// devices and the saved IP on the second, the UI handler gets
									// the connect message for that device and then the plain
									// redraw, both after 2000 ms and in that order. If no IP
									// matches, only the redraw is sent.
									for (DeviceInfo tmp : searchedDevices) {
										if (tmp.getDeviceIP().equals(oldIP)) {
											workState = ASK_TO_CONNECT_DEVICE;
											mUIupdateHandler.sendMessageDelayed(
													Message.obtain(
															mUIupdateHandler,
															UPDATE_UI_SEARCH_DEVICE_DONE,
															tmp), 2000);
											break;
										}
									}
								}

							}
							// msg.obj is null here. By the time this message is handled, any
							// connect request queued just before it has moved workState to
							// CONNECTTING_DEVICE, so this message only redraws the list.
							mUIupdateHandler.sendEmptyMessageDelayed(
									UPDATE_UI_SEARCH_DEVICE_DONE, 2000);
						} else {

							// No device found: the state returns to the last known connection
							// result, and the UI shows the not-connected tip with the refresh
							// button.
							workState = devicsState;

							mUIupdateHandler.sendEmptyMessage(SEARCH_NO_DEVICE);

						}
					}
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cached view is reused. onDetach removes it from its old parent so it can be attached
		// again.
		if (fragmentView == null) {
			fragmentView = super.onCreateView(inflater, container,
					savedInstanceState, R.layout.menu);

		}
		return fragmentView;
	}

	@Override
	public void findView(View v) {
		Log.e("Mult", " findView !!");
		// The host activity must implement OnUiDisplayListener, or this cast throws. mActivity is
		// set in onAttach.
		uiDiaplayListener = (OnUiDisplayListener) mActivity;

		deviceName = (TextView) v.findViewById(R.id.connected_box_name);
		deviceSerialNum = (TextView) v.findViewById(R.id.connected_box_num);
		searchImageIcon = (ImageView) v.findViewById(R.id.box_option_icon);
		connectedBoxIcon = (ImageView) v.findViewById(R.id.connected_box_icon);
		searchConnecting = v.findViewById(R.id.box_option_icon_connecting);
		tips = (TextView) v.findViewById(R.id.tips);
		switchTip = (TextView) v.findViewById(R.id.select_box_tips);

		img_seprator = (ImageView) v.findViewById(R.id.img_seprator);
		refresh = (ImageView) v.findViewById(R.id.refresh);
		refreshing = v.findViewById(R.id.refreshing);
		selectedBoxLayout = (LinearLayout) v
				.findViewById(R.id.top_connected_box_layout);
		opTipLayout = (LinearLayout) v.findViewById(R.id.op_tips_layout);
		deviceList = (ListView) v.findViewById(R.id.device_list);

		remoteLayout = (RelativeLayout) v.findViewById(R.id.remote_layout);
		remoteIcon = (ImageView) v.findViewById(R.id.remote_icon);
		remoteLabel = (TextView) v.findViewById(R.id.remote_text);
		remoteArrow = (ImageView) v.findViewById(R.id.remote_arrow);

		uploadLayout = (RelativeLayout) v.findViewById(R.id.media_layout);
		uploadIcon = (ImageView) v.findViewById(R.id.media_icon);
		uploadLabel = (TextView) v.findViewById(R.id.media_name);
		uploadArrow = (ImageView) v.findViewById(R.id.media_arrow);

		settingLayot = (RelativeLayout) v.findViewById(R.id.setting_layout);
		settingIcon = (ImageView) v.findViewById(R.id.setting_icon);
		settingLabel = (TextView) v.findViewById(R.id.setting_text);
		settingArrow = (ImageView) v.findViewById(R.id.setting_arrow);

		homeMode = (ImageView) v.findViewById(R.id.home_mode_img);
		outMode = (ImageView) v.findViewById(R.id.out_mode_img);
		sleepMode = (ImageView) v.findViewById(R.id.sleep_mode_img);
		homeLabel = (TextView) v.findViewById(R.id.home_mode_label);
		outLabel = (TextView) v.findViewById(R.id.out_mode_label);
		sleepLabel = (TextView) v.findViewById(R.id.sleep_mode_label);

		securityMode = (LinearLayout) v.findViewById(R.id.security_mode);

	}

	@Override
	public void initView(View v) {

		v.findViewById(R.id.security_home_mode).setOnClickListener(this);
		v.findViewById(R.id.security_out_mode).setOnClickListener(this);
		v.findViewById(R.id.security_sleep_mode).setOnClickListener(this);

		// Falls back to getActivity() when onAttach has not set mActivity.
		if (mActivity == null) {
			mActivity = getActivity();
		}
		// This preferences file holds the discovery address read for each search and the IP of the
		// last connected box.
		sp = mActivity.getSharedPreferences("Ezviz_Box",
				Context.MODE_PRIVATE);

		// The listener must be registered before start() below queues the first search.
		deviceDiscovery.addListerner(this.deviceDiscoveryListener);

		// Each HandlerThread gives its handler its own looper. release() quits both loopers, after
		// which messages sent to them are not run.
		HandlerThread thread = new HandlerThread("");
		thread.start();
		mInternetHandler = new InternetHandler(thread.getLooper());

		HandlerThread sendThread = new HandlerThread("",
				Process.THREAD_PRIORITY_DEFAULT);
		sendThread.start();
		mInternetDataSendHandler = new SendInternetDataHandler(
				sendThread.getLooper());

		// Created with getActivity(), so messages to it are handled where that BaseHandler runs
		// them. Every view update from the worker threads goes through this handler.
		mUIupdateHandler = new BaseActivity.BaseHandler(getActivity()) {
			@Override
			public void handleMessage(Message msg) {
				handleUIMessage(msg);
			}
		};
		// setFirstUseApp(true) must be called before initView for the automatic search to be
		// skipped. The search can then be started from the tip layout.
		if (!isFirstUseApp) {
			Log.e("Mult", " do start!!!");
			start();
		}

		devicesAdapter = new DeviceAdapter(mActivity);

		deviceList.setAdapter(devicesAdapter);
		deviceList.setOnItemClickListener(deviceListener);
		selectedBoxLayout.setVisibility(View.GONE);
		selectedBoxLayout.setOnClickListener(this);
		opTipLayout.setOnClickListener(this);
		remoteLayout.setOnClickListener(this);
		uploadLayout.setOnClickListener(this);
		settingLayot.setOnClickListener(this);
		// Starts with no device info: the activity is told to clear its info, the three mode
		// buttons are drawn unselected, and the security panel is hidden until a box whose version
		// contains "R2" connects.
		showModeAndVolume(null);
		info.curSecurity = Constants.SERCURITY_MODE_NONE;
		securityMode.setVisibility(View.GONE);
		showDeviceInfo(info);
	}

	/**
	 * A tap is ignored while a search or a connection is in progress. Otherwise it marks the
	 * tapped device as connecting, clears curDeviceInfo, and queues the connection on the internet
	 * thread, where connectDevice blocks while it retries.
	 */
	AdapterView.OnItemClickListener deviceListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			clickPositon = position;
			DeviceInfo deviceInfo = (DeviceInfo) parent
					.getItemAtPosition(position);
			synchronized (workStateLock) {
				if (workState == NOT_CONNECTD_DEVICE
						|| workState == CONNECTTED_DEVICE) {
					workState = CONNECTTING_DEVICE;
					devicesAdapter.setCurConnectedDevice(deviceInfo, workState);
					curDeviceInfo = null;
					showDeviceListLayout(selectedBoxLayout.isShown(),
							workState, currScreenType, devicesAdapter);
					showSearchButtonLayout(false, workState, currScreenType,
							null);
					if (deviceInfo.getProductVersion().contains("R2")) {
						securityMode.setVisibility(View.VISIBLE);
						// curDeviceInfo was just set to null, so this call sends clear_info and
						// the panel shows no mode until the new box answers.
						showModeAndVolume(curDeviceInfo);
					} else {
						securityMode.setVisibility(View.GONE);
					}
					mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
							ASK_TO_CONNECT_DEVICE, deviceInfo));

				}

			}
		}
	};

	/**
	 * Runs every view change. Messages arrive from the discovery listener, connectDevice, the
	 * keep-alive callback and the info requests.
	 */
	private void handleUIMessage(Message msg) {
		switch (msg.what) {
		case CONNECTTED_DEVICE:
			Log.e("MenuFragment", "MF  CONNECTTED_DEVICE");
			// arg1 carries SUCCESS or FAIL from connectDevice. On success, the activity is told
			// the box type (1 or 0) and its volume, but only if an info reply arrived during the
			// connect.
			if (msg.arg1 == SUCCESS) {

				if (selectedBoxLayout.getVisibility() == View.VISIBLE) {
					showDeviceListLayout(true, workState, currScreenType,
							devicesAdapter);
					showSearchButtonLayout(false, workState, currScreenType,
							null);

				} else {
					Log.e("MenuFragment", " updateUISearch 3");
					updateUISearch();
				}

				if (curDeviceInfo != null && curConnectedDevice != null) {

					if (curConnectedDevice.getProductVersion().contains("R2")) {
						// 如果当前连接的盒子是新盒子，通知界面显示新盒子
						uiDiaplayListener.onUiDisiplay(1,
								curDeviceInfo.curVolume);
					} else {
						// 如果当前连接的盒子是老盒子，通知界面显示老盒子
						uiDiaplayListener.onUiDisiplay(0,
								curDeviceInfo.curVolume);

					}
				}

			} else {
				// Failure: with no box shown, the not-connected tip and the list are redrawn.
				// Otherwise updateUISearch redraws with the current workState.
				if (selectedBoxLayout.getVisibility() != View.VISIBLE) {
					Log.e("MenuFragment", "showSearchButtonLayout 16");
					showSearchButtonLayout(true, workState, currScreenType,
							null);
					showDeviceListLayout(true, workState, currScreenType,
							devicesAdapter);
				} else {
					updateUISearch();
				}

			}
			showModeAndVolume(curDeviceInfo);
			break;
		// setListHeight runs first, so a changed device count resizes the list before it is
		// redrawn.
		case UPDATE_UI_SEARCH_DEVICE_DONE:
			setListHeight();
			synchronized (workStateLock) {
				Log.e("MenuFragment", "MF  UPDATE_UI_SEARCH_DEVICE_DONE !!!");
				// Acts only on a request made by the discovery listener. Moving to
				// CONNECTTING_DEVICE before queuing the request means a second, plain message that
				// follows is treated as a redraw only.
				if (workState == ASK_TO_CONNECT_DEVICE) {
					workState = CONNECTTING_DEVICE;
					showSearchButtonLayout(true, workState, currScreenType,
							null);
					devicesAdapter.setCurConnectedDevice(
							(DeviceInfo) msg.obj, workState);

					mInternetHandler.sendMessage(Message.obtain(mInternetHandler,
							ASK_TO_CONNECT_DEVICE, msg.obj));

				}
				// A new search builds new DeviceInfo objects. The connected device is replaced by
				// the entry with the same IP from the new list, so the adapter is handed an object
				// from its current list.
				if (devicsState == CONNECTTED_DEVICE) {
					for (DeviceInfo tmp : searchedDevices) {
						if (curConnectedDevice != null
								&& tmp.getDeviceIP().equals(
										curConnectedDevice.getDeviceIP())) {
							curConnectedDevice = tmp;
							break;
						}
					}
					devicesAdapter.setCurConnectedDevice(curConnectedDevice,
							workState);
				}

				showSearchButtonLayout(false, workState, currScreenType,
						null);

				showDeviceListLayout(true, workState, currScreenType,
						devicesAdapter);

			}
			break;
		// Shown when a search finds no device. The refresh button is made visible so the user can
		// search again.
		case SEARCH_NO_DEVICE:

			tips.setText(R.string.not_connect_device);
			img_seprator.setVisibility(View.GONE);
			switchTip.setVisibility(View.GONE);
			refreshing.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			securityMode.setVisibility(View.GONE);
			break;

		// workState is reset here as well, because the keep-alive callback may have set it before
		// a search changed it again. The toast stays up for 3000 ms.
		case LOST_DEVICE:
			Log.e("MenuFragment", "MF  LOST_DEVICE!!");
			workState = NOT_CONNECTD_DEVICE;
			showSearchButtonLayout(true, workState, currScreenType, null);
			if (deviceList.getVisibility() == View.VISIBLE)
				showDeviceListLayout(true, workState, currScreenType,
						devicesAdapter);
			showModeAndVolume(curDeviceInfo);
			CommonUtil.showToast(mActivity, R.string.nodevice, 3000);
			break;
		// Both info replies only redraw the mode through the activity, from whatever curDeviceInfo
		// holds now.
		case SET_INFO:
		case GET_INFO:
			showModeAndVolume(curDeviceInfo);
			break;
		default:
			break;
		}

	}

	/**
	 * Closes the box connection and stops both worker threads. Neither handler processes anything
	 * after this.
	 */
	@Override
	public void release() {
		controlCenter.destroy();
		mInternetHandler.getLooper().quit();
		mInternetDataSendHandler.getLooper().quit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_layout:
			changeView(ControllerActivity.FRAGMENT_TYPE_SETTING);
			break;
		// Tapping the tip area starts a fresh search and drops any pending row highlight.
		case R.id.op_tips_layout:
			refreshing.setVisibility(View.VISIBLE);
			clickPositon = -1;
			start();
			break;
		case R.id.top_connected_box_layout:
			clickDevicesSearchButton(false, isfirst);
			break;
		// Each security button updates the local buttons at once, then passes the mode to the
		// activity through SET_SECURITY_MODE.
		case R.id.security_home_mode:
			info.curSecurity = Constants.SERCURITY_MODE_HOME;
			showDeviceInfo(info);
			setSecurityMode(Constants.SERCURITY_MODE_HOME);
			break;
		case R.id.security_out_mode:
			info.curSecurity = Constants.SERCURITY_MODE_OUTSIDE;
			showDeviceInfo(info);
			setSecurityMode(Constants.SERCURITY_MODE_OUTSIDE);
			break;
		case R.id.security_sleep_mode:
			info.curSecurity = Constants.SERCURITY_MODE_SLEEP;
			showDeviceInfo(info);
			setSecurityMode(Constants.SERCURITY_MODE_SLEEP);
			break;
		case R.id.media_layout:
			changeView(ControllerActivity.FRAGMENT_TYPE_UPLOAD);
			break;
		case R.id.remote_layout:
			changeView(ControllerActivity.FRAGMENT_TYPE_REMOTE);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends nothing when no activity listener is set, so the buttons can change while the box is
	 * never asked.
	 */
	private void setSecurityMode(int mode) {
		Intent intent = new Intent();
		intent.putExtra("securityMode", mode);
		if (actListener != null) {
			actListener.onActAction(Constants.SET_SECURITY_MODE, intent);
		}
	}
	/**
	 * Uses the same extra keys that onActAction reads. A null argument sends only clear_info=true,
	 * so the mode is reset to none.
	 */
	private void showModeAndVolume(HikInfoResponseMessage curDeviceInfo) {
		Intent inten = new Intent();

		if (curDeviceInfo == null) {
			inten.putExtra("clear_info", true);
		} else {
			inten.putExtra("clear_info", false);
			inten.putExtra("securityMode", curDeviceInfo.curSecurity);
		}
		if (actListener != null) {
			actListener.onActAction(Constants.SHOW_DEVICE_INFO, inten);
		}

	}

	/**
	 * A missing clear_info extra counts as true, so an Intent without extras clears the shown
	 * mode. Other request types are ignored, and null is always returned.
	 */
	@Override
	public Object onActAction(int requestType, Object datax) {
		if (requestType == Constants.SHOW_DEVICE_INFO) {
			Intent data = (Intent) datax;
			boolean clearInfo = data.getBooleanExtra("clear_info", true);
			if (!clearInfo) {
				info.curSecurity = data.getIntExtra("securityMode", Constants.SERCURITY_MODE_NONE);
			} else {
				info.curSecurity = Constants.SERCURITY_MODE_NONE;
			}
			showDeviceInfo(info);

		}
		return null;
	}

	/**
	 * type is 1 for a box whose product version contains "R2" and 0 for any other box. volValue is
	 * the curVolume from the box's info reply.
	 */
	public interface OnUiDisplayListener {
		public void onUiDisiplay(int type, int volValue);
	}

	/**
	 * Does nothing until findView has found the three mode images. A curSecurity value other than
	 * none, home, outside or sleep leaves the buttons as they were.
	 */
	public void showDeviceInfo(HikInfoResponseMessage info) {
		// 更新底层安防模式
		if (homeMode != null && outMode != null && sleepMode != null) {
			Log.e("MenuFragment", "showDeviceInfo == " + info.curSecurity);
			int selectedColor = this.getResources().getColor(
					R.color.security_selected_text_color);
			int normalColor = this.getResources().getColor(
					R.color.security_normal_text_color);
			if (info.curSecurity != Constants.SERCURITY_MODE_NONE) {
				if (info.curSecurity == Constants.SERCURITY_MODE_HOME) {
					homeMode.setImageResource(R.drawable.at_home_selected);
					outMode.setImageResource(R.drawable.leave_home_normal);
					sleepMode.setImageResource(R.drawable.sleep_normal);
					homeLabel.setTextColor(selectedColor);
					outLabel.setTextColor(normalColor);
					sleepLabel.setTextColor(normalColor);
				} else if (info.curSecurity == Constants.SERCURITY_MODE_OUTSIDE) {
					homeMode.setImageResource(R.drawable.at_home_normal);
					outMode.setImageResource(R.drawable.leave_home_selected);
					sleepMode.setImageResource(R.drawable.sleep_normal);
					homeLabel.setTextColor(normalColor);
					outLabel.setTextColor(selectedColor);
					sleepLabel.setTextColor(normalColor);
				} else if (info.curSecurity == Constants.SERCURITY_MODE_SLEEP) {
					homeMode.setImageResource(R.drawable.at_home_normal);
					outMode.setImageResource(R.drawable.leave_home_normal);
					sleepMode.setImageResource(R.drawable.sleep_selected);
					homeLabel.setTextColor(normalColor);
					outLabel.setTextColor(normalColor);
					sleepLabel.setTextColor(selectedColor);
				}
			} else {
				homeMode.setImageResource(R.drawable.at_home_normal);
				outMode.setImageResource(R.drawable.leave_home_normal);
				sleepMode.setImageResource(R.drawable.sleep_normal);
				homeLabel.setTextColor(normalColor);
				outLabel.setTextColor(normalColor);
				sleepLabel.setTextColor(normalColor);
			}
		}

	}

	/**
	 * Asks the activity to switch the content fragment, then highlights the matching menu row even
	 * when no listener is set.
	 */
	private void changeView(int type) {
		if (actListener != null) {
			actListener.switchFragment(type);
		}
		setFocus(type);
	}

	/**
	 * Every row is reset before one is highlighted. An unknown type leaves all three rows in their
	 * normal look.
	 */
	private void setFocus(int type) {
		Resources res = this.getResources();
		clearFocus(res);
		switch (type) {
		case ControllerActivity.FRAGMENT_TYPE_REMOTE:
			remoteLabel.setTextColor(res.getColor(R.color.menu_select_color));
			remoteIcon.setImageResource(R.drawable.ic_remot_selected);
			remoteArrow.setImageResource(R.drawable.menu_right_selected);
			break;
		case ControllerActivity.FRAGMENT_TYPE_UPLOAD:
			uploadLabel.setTextColor(res.getColor(R.color.menu_select_color));
			uploadIcon.setImageResource(R.drawable.ic_medio_selected);
			uploadArrow.setImageResource(R.drawable.menu_right_selected);
			break;
		case ControllerActivity.FRAGMENT_TYPE_SETTING:
			settingLabel.setTextColor(res.getColor(R.color.menu_select_color));
			settingIcon.setImageResource(R.drawable.ic_setting_selected);
			settingArrow.setImageResource(R.drawable.menu_right_selected);
			break;
		default:
			break;
		}
	}

	private void clearFocus(Resources res) {
		remoteIcon.setImageResource(R.drawable.ic_remot_normal);
		remoteLabel.setTextColor(res.getColor(R.color.menu_base_color));
		remoteArrow.setImageResource(R.drawable.menu_right_normal);
		uploadIcon.setImageResource(R.drawable.ic_medio_normal);
		uploadLabel.setTextColor(res.getColor(R.color.menu_base_color));
		uploadArrow.setImageResource(R.drawable.menu_right_normal);
		settingIcon.setImageResource(R.drawable.ic_setting_normal);
		settingLabel.setTextColor(res.getColor(R.color.menu_base_color));
		settingArrow.setImageResource(R.drawable.menu_right_normal);
	}

	@Override
	public void onStartChange(CustomSeekBar csb, int number) {

	}

	@Override
	public void onProgressChanged(CustomSeekBar csb, int number) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * A View that still has a parent cannot be added to another ViewGroup. Removing it here lets
	 * onCreateView return the cached fragmentView again.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (fragmentView != null && fragmentView.getParent() != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			parent.removeView(fragmentView);
		}
	}

	/**
	 * Read only in initView, so it affects only instances whose view has not been initialised yet.
	 */
	public void setFirstUseApp(boolean firstUseApp) {
		isFirstUseApp = firstUseApp;
	}

	/**
	 * One looper thread runs discovery, connection and info requests in order, so two connections
	 * are never attempted at the same time.
	 */
	private class InternetHandler extends Handler {
		public InternetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_DEVICES:
				try {
					// The discovery address comes from preferences, with the library default used
					// when none is stored. On failure, a stop event is sent so the listener can
					// take the state out of SERACH_DEVICE_ING.
					deviceDiscovery.askDevices(sp.getString("discovery_address", ConstantUitl.DETFAUL_DEVICEDISCOVERY_SERVICE_IP), ConstantUitl.DETFAUL_DISCOVERY_MULTI_PORT);
				} catch (UnknownHostException e) {
					deviceDiscoveryListener.notify(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
				} catch (IOException e) {
					deviceDiscoveryListener.notify(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);

				}

				break;

			case ASK_TO_CONNECT_DEVICE:
				DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
				if (deviceInfo == null) {
					MLogTool.e("connectted", "error null device");
					break;

				}
				// drop pending key, mouse and touch input meant for the previous device
				if (mInternetDataSendHandler != null) {
					mInternetDataSendHandler.removeMessages(2);
					mInternetDataSendHandler.removeMessages(3);
					mInternetDataSendHandler.removeMessages(500);
					mInternetDataSendHandler.removeMessages(600);

				}
				// Blocks this thread through all connect, info and notify retries. Searches and
				// info requests queued meanwhile wait until it returns.
				connectDevice(deviceInfo);
				break;
			// arg1 == 1 sets the security mode to arg2. Any other arg1 sets the volume to arg2. A
			// null reply keeps the previous curDeviceInfo.
			case 1000:
				HikInfoResponseMessage hikInfoResponseMessage = null;
				try {
					HikInfoRequestMessage hikInfoRequestMessage;
					if (msg.arg1 == 1) {
						hikInfoRequestMessage = new HikInfoRequestMessage(
								HikInfoRequestMessage.INFO_RQUEST_SET_MODE, 0, msg.arg2);
					} else {
						hikInfoRequestMessage = new HikInfoRequestMessage(
								HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, msg.arg2, 0);
					}
					hikInfoResponseMessage = (HikInfoResponseMessage) controlCenter
							.getRemotePush().pushing(hikInfoRequestMessage);
				} catch (UnknownHostException e) {
					MLogTool.e("GET_HIKINFO_REQUEST", "UnknownHostException");
				} catch (IOException e) {
					MLogTool.e("GET_HIKINFO_REQUEST", "IOEXCEPTION");
				}
				if (hikInfoResponseMessage != null) {
					curDeviceInfo = hikInfoResponseMessage;
				}

				// Merges UI refreshes: if five volume changes are queued, SET_INFO is posted only
				// after the last one is handled, when no message with this code remains.
				if (!mInternetHandler.hasMessages(msg.what)) {
					mUIupdateHandler.sendEmptyMessage(SET_INFO);
				}
				break;
			// Input-notify pushes are sent once. A failure is only logged.
			case 1003:

				try {
					controlCenter.getRemotePush().pushing(
							(NotifyInputRequestMessage) msg.obj);
				} catch (UnknownHostException e) {
					MLogTool.e("INPUT_NOTIFY", "UnknownHostException");
				} catch (IOException e) {
					MLogTool.e("INPUT_NOTIFY", "IOEXCEPTION");
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * A second looper thread, so key, mouse and touch input is not held up behind a blocking
	 * connect or info request on InternetHandler.
	 */
	private class SendInternetDataHandler extends Handler {

		public SendInternetDataHandler(Looper looper) {
			super(looper);

		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// arg1 is the key code, sent as a down followed by an up.
			case 2:
				controlCenter.getRemoteKeyboard().sendDownAndUpKeyCode(msg.arg1);
				break;
			case 3:
				// The action depends on entity.eventype. The move event also carries arg1 and
				// arg2. For the wheel event, a positive arg1 sends 0 and anything else sends 2.
				// Other event types are dropped.
				MouseEntity entity = (MouseEntity) msg.obj;
				if (entity.eventype == 769) {
					controlCenter.getRemoteMouse().sendMouseClickEvent(
							entity.eventype);
				} else if (entity.eventype == 256) {
					controlCenter.getRemoteMouse().sendMouseMoveEvent(
							entity.eventype, entity.arg1,
							entity.arg2);
				} else if (entity.eventype == 774) {
					if (entity.arg1 > 0) {
						controlCenter.getRemoteMouse().sendMouseWheelEvent(0);
					} else {
						controlCenter.getRemoteMouse().sendMouseWheelEvent(2);
					}

				}
				break;

			case 500:

				HikTouchRequest touchRequest = (HikTouchRequest) msg.obj;
				controlCenter.getRemoteHikInput().sendHikInputEvent(
						touchRequest.getPressState(),
						touchRequest.getFinger1X(),
						touchRequest.getFinger1Y(),
						touchRequest.getFinger2X(),
						touchRequest.getFinger2Y());
				break;
			// Up to three tries: an IOException retries, while success or an UnknownHostException
			// stops at once.
			case 9:

				for (int i = 0; i < 3; i++) {
					SwitchRequestMessage switchRequestMessage = new SwitchRequestMessage();
					try {
						controlCenter.getRemotePush().pushing(switchRequestMessage);
						break;
					} catch (UnknownHostException e) {
						break;
					} catch (IOException e) {
						continue;
					}
				}

				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Skips the first start, because initView has just cleared the info. Each later start
		// republishes curDeviceInfo to the activity.
		if (started != 0) {
			showModeAndVolume(curDeviceInfo);
		}
		started++;

	}

	/**
	 * Redraws both areas with flag=true using the current workState.
	 */
	private void updateUISearch() {
		showSearchButtonLayout(true, workState, currScreenType, null);
		showDeviceListLayout(true, workState, currScreenType, devicesAdapter);
	}

	/**
	 * Sums the measured height of every row and adds one divider between each pair of rows. For
	 * example, three rows of 60 px with 1 px dividers give 180 + 2 = 182.
	 */
	private void setListHeight() {
		if (deviceList == null) {
			return;
		}
		ListAdapter listAdapter = deviceList.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, deviceList);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = deviceList.getLayoutParams();
		params.height = totalHeight
				+ (deviceList.getDividerHeight() * (listAdapter.getCount() - 1));
		deviceList.setLayoutParams(params);

	}

	/**
	 * Runs on the InternetHandler thread. Any previous connection is closed first. The box counts
	 * as connected only if one of three connect tries succeeds and the network service status
	 * check also passes.
	 */
	private void connectDevice(DeviceInfo deviceInfo) {
		controlCenter.destroy();

		boolean connectDeviceSuccess = false;
		boolean isConnectted;
		for (int connectTry = 0, count = 3; connectTry < count; connectTry++) {
			Log.e("MenuFragment",
					"try to connect " + deviceInfo.getDeviceIP() + "  " + (connectTry + 1)
							+ "  time");
			connectDeviceSuccess = controlCenter.connectToDevice(deviceInfo);
			if (connectDeviceSuccess)
				break;

		}
		if (connectDeviceSuccess
				&& controlCenter.getCheckNetworkServiceStatus()) {
			Log.e("MenuFragment", "connect " + deviceInfo.getDeviceIP()
					+ " sucess");
			isConnectted = true;
			controlCenter.setServerTag((short) 1);
			controlCenter.setClientTag((short) 1);
			// Up to three info requests. If all three fail, curDeviceInfo keeps its previous
			// value, and handleUIMessage then skips the onUiDisiplay call when that value is null.
			for (int infoTry = 0, count = 3; infoTry < count; infoTry++) {

				try {
					HikInfoRequestMessage request = new HikInfoRequestMessage(
							HikInfoRequestMessage.INFO_RQUEST_GET, -1, -1);
					curDeviceInfo = (HikInfoResponseMessage) controlCenter
							.getRemotePush().pushing(request);
					Log.e("MenuFragment", "connect " + deviceInfo.getDeviceIP()
							+ " and get info sucess " + (infoTry + 1)
							+ "serialNume" + deviceInfo.getDeviceSerialNum());
					break;
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				}
			}
			// From here on, a lost connection is reported through keepAliveCallBack.
			controlCenter.remoteKeepAliveToHost(keepAliveCallBack);
			curConnectedDevice = controlCenter.getDeviceInfo();

			// Only boxes whose version code parses to 2 or more are sent the access-control
			// notify, with up to three tries on IOException.
			if (Integer.parseInt(curConnectedDevice.getVersionCode()) >= 2) {
				for (int accessTry = 0, count = 3; accessTry < count; accessTry++) {
					try {
						AccessControlRequsetMessage accessControlRequsetMessage = new AccessControlRequsetMessage();
						accessControlRequsetMessage.accessControlType = AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY;
						controlCenter.getRemotePush().pushing(accessControlRequsetMessage);
						break;
					} catch (IOException e) {
						MLogTool.e("notifyaccess",
								"notify stb error : " + e.getStackTrace());
					}
				}
			}

		} else {
			isConnectted = false;
		}

		// The result is published under the lock, so the discovery listener and tap handler see
		// both states change together. On success, the IP is saved so a later search with several
		// boxes reconnects to this one.
		synchronized (workStateLock) {
			if (isConnectted) {

				Log.e("MenuFragment", "connect " + deviceInfo.getDeviceIP()
						+ " sucess");
				workState = CONNECTTED_DEVICE;
				devicsState = CONNECTTED_DEVICE;
				curConnectedDevice = controlCenter.getDeviceInfo();
				devicesAdapter
						.setCurConnectedDevice(curConnectedDevice, workState);

				mUIupdateHandler.sendMessage(Message.obtain(mUIupdateHandler,
						CONNECTTED_DEVICE, SUCCESS, SUCCESS));
				writeConnecttedDeivce(curConnectedDevice.getDeviceIP());
				notifyDeviceStatus(CONNECTTED_DEVICE, curConnectedDevice);

			} else {
				workState = NOT_CONNECTD_DEVICE;
				devicsState = NOT_CONNECTD_DEVICE;
				curConnectedDevice = null;
				devicesAdapter.setCurConnectedDevice(null, workState);
				mUIupdateHandler.sendMessage(Message.obtain(mUIupdateHandler,
						CONNECTTED_DEVICE, FAIL, FAIL));
				notifyDeviceStatus(NOT_CONNECTD_DEVICE, null);
			}
		}

	}

	/**
	 * BOX_CONNECTED depends on devicsState, not on state. After the keep-alive callback has reset
	 * devicsState, only BOX_DISCONNECTED is sent.
	 */
	private void notifyDeviceStatus(int state, DeviceInfo deviceInfo) {
		if (actListener != null) {
			if (isConnected()) {
				actListener.onActAction(Constants.BOX_CONNECTED, deviceInfo);
			}
			if (state == NOT_CONNECTD_DEVICE) {
				actListener.onActAction(Constants.BOX_DISCONNECTED, deviceInfo);
			}
		}
	}

	/**
	 * flag controls whether the search icon is updated. The list and its tip are shown only when
	 * more than one device was found.
	 */
	private void showDeviceListLayout(boolean flag, int state, int type,
			Adapter adapter) {
		switch (state) {
		case CONNECTTING_DEVICE:
			if (searchedDevices.size() > 1) {
				deviceList.setVisibility(View.VISIBLE);
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
				devicesAdapter.notifyDataSetChanged();
			} else {
				deviceList.setVisibility(View.GONE);
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}
			break;
		case NOT_CONNECTD_DEVICE:

			Log.e("MenuFragment",
					"NOT_CONNECTD_DEVICE!! curConnectedDevice "
							+ curConnectedDevice);

			if (flag) {

				searchConnecting.setVisibility(View.GONE);
				searchImageIcon.setVisibility(View.VISIBLE);
				if (searchedDevices.size() > 1) {
					searchImageIcon
							.setImageResource(R.drawable.dropdown_press);
				} else {
					searchImageIcon.setImageResource(R.drawable.refresh_normal);
				}
				// The tapped row is handed to the adapter for one redraw, then cleared, so the
				// highlight does not carry over to a later redraw.
				if (searchedDevices.size() > 1) {
					deviceList.setVisibility(View.VISIBLE);
					devicesAdapter.setClickPosition(clickPositon);
					devicesAdapter.notifyDataSetChanged();
					if (clickPositon != -1) {
						clickPositon = -1;
					}

				} else {
					deviceList.setVisibility(View.GONE);
					switchTip.setVisibility(View.GONE);
					img_seprator.setVisibility(View.GONE);
				}

			}
			switchTip.setVisibility(View.GONE);
			img_seprator.setVisibility(View.GONE);
			if (deviceList.getVisibility() == View.VISIBLE
					&& searchedDevices.size() > 0) {
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
			}
			if (curConnectedDevice != null) {
				if (curConnectedDevice.getProductVersion().contains("R2")) {
					securityMode.setVisibility(View.VISIBLE);
				} else {
					securityMode.setVisibility(View.GONE);
				}
			} else {
				securityMode.setVisibility(View.GONE);
			}
			break;

		case CONNECTTED_DEVICE:
			if (flag) {
				searchImageIcon.setVisibility(View.VISIBLE);
				searchConnecting.setVisibility(View.GONE);
				if (searchedDevices.size() > 1) {
					searchImageIcon
							.setImageResource(R.drawable.dropdown_up_press);
				} else {
					searchImageIcon.setImageResource(R.drawable.refresh_normal);
				}
			}

			// clickPositon is cleared before it is passed, so in the connected state the adapter
			// always receives -1.
			if (searchedDevices.size() > 1) {
				if (clickPositon != -1) {
					clickPositon = -1;
				}
				deviceList.setVisibility(View.VISIBLE);
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
				devicesAdapter.setClickPosition(clickPositon);
				devicesAdapter.notifyDataSetChanged();
			} else {
				deviceList.setVisibility(View.GONE);
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}
			if (curConnectedDevice != null) {
				if (curConnectedDevice.getProductVersion().contains("R2")) {
					securityMode.setVisibility(View.VISIBLE);
				} else {
					securityMode.setVisibility(View.GONE);
				}
			} else {
				securityMode.setVisibility(View.GONE);
			}
			break;

		case SERACH_DEVICE_ING:
			if (flag) {
				searchImageIcon.setVisibility(View.GONE);
				searchConnecting.setVisibility(View.VISIBLE);
			}

			if (deviceList.getVisibility() == View.VISIBLE
					&& searchedDevices.size() > 0) {
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
			} else {
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * error, when not null, replaces the default not-connected tip text. flag decides which arrow
	 * icon is drawn when connected, and whether the progress tip is shown while searching or
	 * connecting.
	 */
	private void showSearchButtonLayout(boolean flag, int state, int type,
			String error) {
		switch (state) {
		case NOT_CONNECTD_DEVICE:
			selectedBoxLayout.setVisibility(View.GONE);
			opTipLayout.setVisibility(View.VISIBLE);
			if (error == null) {
				tips.setText(R.string.not_connect_device);
				refresh.setVisibility(View.VISIBLE);
				refreshing.setVisibility(View.GONE);
			} else {
				tips.setText(error);
				refresh.setVisibility(View.VISIBLE);
				refreshing.setVisibility(View.GONE);
			}

			if (deviceList.getVisibility() == View.VISIBLE
					&& searchedDevices.size() > 0) {
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
			} else {
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}
			if (curConnectedDevice != null) {
				if (curConnectedDevice.getProductVersion().contains("R2")) {
					securityMode.setVisibility(View.VISIBLE);
				} else {
					securityMode.setVisibility(View.GONE);
				}
			} else {
				securityMode.setVisibility(View.GONE);
			}

			break;
		// Requires curConnectedDevice to be set, because its name, serial number and product
		// version are read below. connectDevice sets it before posting the success message.
		case CONNECTTED_DEVICE:
			opTipLayout.setVisibility(View.GONE);
			searchImageIcon.setVisibility(View.VISIBLE);
			if (flag) {
				if (searchedDevices.size() > 1) {
					searchImageIcon
							.setImageResource(R.drawable.dropdown_normal);
				} else {
					searchImageIcon.setImageResource(R.drawable.refresh_normal);
				}

			} else {
				if (searchedDevices.size() > 1) {
					searchImageIcon
							.setImageResource(R.drawable.dropdown_up_press);
				} else {
					searchImageIcon.setImageResource(R.drawable.refresh_normal);
				}
			}

			searchConnecting.setVisibility(View.GONE);
			selectedBoxLayout.setVisibility(View.VISIBLE);
			deviceName.setText(curConnectedDevice.getDeviceName());
			deviceSerialNum.setText(curConnectedDevice.getDeviceSerialNum());
			if (curConnectedDevice.getProductVersion().contains("R2")) {
				connectedBoxIcon.setImageResource(R.drawable.device_r2_connected);
			} else {
				connectedBoxIcon.setImageResource(R.drawable.device_r1_connected);
			}

			if (deviceList.getVisibility() == View.VISIBLE
					&& searchedDevices.size() > 0) {
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
			} else {
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}

			break;
		case SERACH_DEVICE_ING:
		case CONNECTTING_DEVICE:

			// while searching the tip is always shown; while connecting only if no box is shown
			if (flag && (state == SERACH_DEVICE_ING
					|| selectedBoxLayout.getVisibility() != View.VISIBLE)) {

				opTipLayout.setVisibility(View.VISIBLE);
				refreshing.setVisibility(View.VISIBLE);
				if (state == CONNECTTING_DEVICE) {
					tips.setText(R.string.connectting_device);
				} else {
					tips.setText(R.string.searching_device);
					refresh.setVisibility(View.GONE);
				}
			}

			if (deviceList.getVisibility() == View.VISIBLE
					&& searchedDevices.size() > 0) {
				switchTip.setVisibility(View.VISIBLE);
				img_seprator.setVisibility(View.VISIBLE);
			} else {
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A Wi-Fi status of 0 allows a search. Any other value shows the wifi_not_connected text and a
	 * toast for 3000 ms instead.
	 */
	public void start() {
		if (ConnectionDetector.checkWifiStatus(mActivity) == 0) {
			switchTip.setVisibility(View.GONE);
			img_seprator.setVisibility(View.GONE);
			clickPositon = -1;
			synchronized (workStateLock) {
				// Does not interrupt a search or connection already in progress. The layout below
				// is still redrawn with whatever state that work is in.
				if (workState == NOT_CONNECTD_DEVICE
						|| workState == CONNECTTED_DEVICE) {
					workState = SERACH_DEVICE_ING;
					mInternetHandler.sendEmptyMessage(SEARCH_DEVICES);
				}

			}
			showSearchButtonLayout(true, workState, currScreenType, null);
		} else {

			showSearchButtonLayout(false, NOT_CONNECTD_DEVICE, currScreenType,
					getString(R.string.wifi_not_connected));
			CommonUtil.showToast(mActivity, R.string.nodevice, 3000);
		}

	}

	/**
	 * Acts as a toggle: if the list is visible it is collapsed, and if it is hidden a new search
	 * starts, but only from the idle or connected state.
	 */
	private void clickDevicesSearchButton(boolean flag, boolean first) {
		synchronized (workStateLock) {
			if (deviceList.getVisibility() == View.VISIBLE) {
				isfirst = false;
				deviceList.setVisibility(View.GONE);
				switchTip.setVisibility(View.GONE);
				img_seprator.setVisibility(View.GONE);
				searchImageIcon.setImageResource(R.drawable.dropdown_press);
			} else {
				clickPositon = -1;
				if (workState == NOT_CONNECTD_DEVICE
						|| workState == CONNECTTED_DEVICE) {
					workState = SERACH_DEVICE_ING;
					showDeviceListLayout(true, workState, currScreenType,
							devicesAdapter);
					mInternetHandler.sendEmptyMessage(SEARCH_DEVICES);

				}
			}
		}
	}
	/**
	 * Returns true, consuming the back action, only when the connected-box header is on screen. In
	 * that case both areas are redrawn with the list flag off.
	 */
	public boolean onActBack() {
		boolean handled = false;
		if (selectedBoxLayout.isShown()) {
			showSearchButtonLayout(true, workState, currScreenType, null);
			showDeviceListLayout(false, workState, currScreenType,
					devicesAdapter);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onActBackPressed() {
		boolean handled = false;
		if (selectedBoxLayout.isShown()) {
			showSearchButtonLayout(true, workState, currScreenType, null);
			showDeviceListLayout(false, workState, currScreenType,
					devicesAdapter);
			handled = true;
		}
		return handled;
	}

	/**
	 * commit() writes synchronously. It is called from connectDevice on the worker thread, not on
	 * the UI thread.
	 */
	private void writeConnecttedDeivce(String ip) {
		if (ip != null) {
			sp.edit().putString("connect_device_ip", ip).commit();
		}
	}

	private String getConnecttedDeivce() {
		return sp.getString("connect_device_ip", "");
	}

	/**
	 * Reads devicsState, so this still returns true while a new search runs after a connection.
	 */
	public boolean isConnected() {
		return devicsState == CONNECTTED_DEVICE;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		default:
			break;
		}
	}

	/**
	 * Set in onResume to the most recently resumed instance. getInstance returns null until one
	 * instance has resumed.
	 */
	private static MenuFragment control = null;

	public MenuFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		control = this;
	}

	public static MenuFragment getInstance() {
		return control;
	}

	@Override
	public void onStopChange(CustomSeekBar csb, int number) {
	}
}
