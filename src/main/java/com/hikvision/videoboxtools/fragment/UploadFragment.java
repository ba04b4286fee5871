/*
 * Lists the phone's images and videos from MediaStore in two grids and lets the user pick items
 * that are not uploaded or whose upload failed, then queues them on an FTP upload service for the
 * connected device. initView starts MediaScanTask, which refills the shared app.fileInfoList under
 * the app lock. Its onPostExecute then applies upload states from the local "uploadlog" database
 * and the service queue, and splits the files by type into the image and video lists. Connection
 * events from onActAction and initDeviceInfo set the FTP server details. Service and thumbnail
 * callbacks reach the views only through messages posted to mUIhandler. Edit mode, the selection
 * flags and the per-file upload states are shared by the click handlers, the select-all logic and
 * the slide animations.
 */
package com.hikvision.videoboxtools.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.base.util.BaseCommonUtils;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.videoboxtools.BaseActivity;
import com.hikvision.videoboxtools.ControllerActivity;
import com.hikvision.videoboxtools.DuplicationActivity;
import com.hikvision.videoboxtools.GalleryApplication;
import com.hikvision.videoboxtools.ImageViewActivity;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.UploadOverviewActivity;
import com.hikvision.videoboxtools.VideoViewActivity;
import com.hikvision.videoboxtools.adapter.ImageListAdapter;
import com.hikvision.videoboxtools.adapter.VideoListAdapter;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.DBOperator;
import com.hikvision.videoboxtools.util.FtpServerInfo;
import com.hikvision.videoboxtools.util.MLogTool;
import com.hikvision.videoboxtools.util.UploadFile;
import com.hikvision.videoboxtools.util.UploadListener;
import com.hikvision.videoboxtools.view.PhoneGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*******************************************************************************
 * Description: upload module
 *******************************************************************************/
@SuppressLint("InflateParams")
public class UploadFragment extends BaseFragment implements View.OnClickListener, ThumbCallback, UploadListener {
	/* const param */
	private static final int UPDATE_DEVIDE_INFO = 1;
	/**
	 * Message codes handled by mUIhandler; callbacks such as onActAction, onThumbSucess and
	 * endUpload post these so the view work runs in handleMessage rather than in the caller.
	 */
	private static final int UPDATE_LIST_ITEM = 2;
	private static final int UPDATE_UPLOAD_STATUS = 3;
	private static final int UI_UPDATE_THUME = 5;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult;
	 * KEY_FILE_INFO_INDEX is the extra that carries the clicked grid position to the detail
	 * activities.
	 */
	public static final int UPLOAD_OVERVIEW_REQUEST = 1;
	public static final int UPLOAD_DUPLICATION_REQUEST = 2;
	public static final String UPLOAD_OVERVIEW_RESULT = "upload_overview_result";
	public static final String KEY_FILE_INFO_INDEX = "KEY_FILE_INFO_INDEX";

	private final String TAG = "upload";
	// 图片tab
	private final int TAB_IMAGE = 0;
	// 视频tab
	private final int TAB_VIDEO = 1;
	// 当前激活tab
	private int currTab;

	/* ui control */
	private View fragmentview = null;
	/**
	 * Title text; the code sets it back to R.string.media_file each time edit mode ends.
	 */
	private TextView uploadName;
	private ImageView uploadIcn;
	/* 顶部导航栏 */
	private TextView cancel;
	private ImageView slideMenu;
	/* tab栏 */
	private TextView imageTab;
	private TextView videoTab;
	/**
	 * Selection indicator under the tabs; showTabAnim slides it and showTab then fixes its place
	 * through the left margin.
	 */
	private ImageView selTabBg;
	private GridView imageGrid;
	private PhoneGridView videoGrid;
	/**
	 * Bottom bar with select-all and the confirm button; showUploadAnim slides it in or out and
	 * uploadListener sets its final visibility.
	 */
	private RelativeLayout uploadLayout;
	private ImageView selectAll;
	private TextView selectAllText;
	private TextView confirmUpload;

	/* 内容区域 */
	private ImageListAdapter imageAdapter;
	private VideoListAdapter videoAdapter;

	private GalleryApplication app;
	/**
	 * FTP details of the device now in use, filled by initR1 or on BOX_CONNECTED and passed to the
	 * service; on disconnect its contents are copied into lastSerer.
	 */
	private FtpServerInfo server = new FtpServerInfo();
	/**
	 * Details of the last device that went away; a new device whose ID differs from this one
	 * causes every upload state to be reset and the service queue to be cleared.
	 */
	private FtpServerInfo lastSerer = new FtpServerInfo();
	/**
	 * Connected device, set by initDeviceInfo or BOX_CONNECTED; getUploadedList does nothing while
	 * it is null.
	 */
	private DeviceInfo deviceInfo;

	private Activity mActivity;
	/**
	 * Filled by showMediaFile with the same FileInfo objects held in app.fileInfoList, so states
	 * set through that list also show here; grid positions index into these lists.
	 */
	private List<FileInfo> imageFileList;
	private List<FileInfo> videoFileList;

	private LinearLayout emptyLayout;
	private TextView emptyTxt;

	/**
	 * True while the user is choosing files; it drives the adapters' edit mode, the item overlays
	 * and which half of each click handler runs.
	 */
	private boolean isEditMode;

	/**
	 * Whether every selectable item on the current tab is selected; checkSelectAll recomputes it
	 * and the select-all buttons flip it.
	 */
	private boolean isSelectAll;
	/* data */
	private Bundle data;

	/**
	 * Count of selected items across both tabs, recomputed by setUploadButtonState.
	 */
	private int selectFileCount;
	/**
	 * Upload service taken from ControllerActivity in initView; onResume, onClick and the
	 * connection handling call it directly.
	 */
	private FTPUploadService mService = null;
	/**
	 * Set when the user clears a selection by hand; while it is true, onCheckedChanged skips its
	 * bulk select or clear, and both checkSelectAll and onCheckedChanged reset it.
	 */
	private boolean isManualChoose;
	/**
	 * Set only at the end of initView, so onAttach redraws the tab only once the views and lists
	 * exist.
	 */
	private boolean isInited;
	/**
	 * True while MediaScanTask clears and refills app.fileInfoList on its worker thread. The
	 * refill and getUploadedList's walks hold app's lock, as getUploadedList also runs on the
	 * connecting thread.
	 */
	private volatile boolean isScanning;
	private Resources res;

	/*******************************************************************************
	 * Description: UI handler
	 *******************************************************************************/
	private BaseActivity.BaseHandler mUIhandler = new BaseActivity.BaseHandler(getActivity()) {
		// Runs the view updates that other callbacks post as messages.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DEVIDE_INFO:
				initDeviceInfo();
				break;

			// Image items are redrawn by walking the visible children, while the video grid is
			// refreshed through its adapter.
			case UPDATE_LIST_ITEM:
				setImageEditStatus();
				videoAdapter.notifyDataSetChanged();
				break;

			// The boolean in the "status" extra starts or stops the animated upload icon.
			case UPDATE_UPLOAD_STATUS:
				boolean isUpload = msg.getData().getBoolean("status");
				setUploadStatus(isUpload);
				break;
			// The thumbnail bitmap travels in msg.obj, and the path in the "file_path" extra
			// selects the video item that gets it.
			case UI_UPDATE_THUME:
				updataMediaView(msg.getData().getString("file_path"), (Bitmap) msg.obj);
				break;
			}
		}
	};

	/**
	 * @see: 批量操作按钮动画
	 * 
	 */
	private Animation.AnimationListener uploadListener = new Animation.AnimationListener() {
		// Makes the bar visible before it slides in, so the entry animation can be seen.
		@Override
		public void onAnimationStart(Animation animation) {
			uploadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Removing the fill-after animation lets the visibility below take effect; the bar
			// stays visible only in edit mode.
			uploadLayout.clearAnimation();
			if (isEditMode) {
				uploadLayout.setVisibility(View.VISIBLE);
				checkSelectAll();
			} else {
				uploadLayout.setVisibility(View.GONE);
			}

			// Once the bar has moved, both adapters switch mode and the grids redraw with or
			// without checkboxes and overlays.
			imageAdapter.setEditMode(isEditMode);
			videoAdapter.setEditMode(isEditMode);
			setImageEditStatus();
			videoAdapter.notifyDataSetChanged();
			setUploadButtonState();
			// If the current tab is empty and the other is not, the code switches tabs; for
			// example 0 images and 5 videos on the image tab moves to the video tab.
			if (currTab == TAB_IMAGE && imageFileList.size() == 0 && videoFileList.size() != 0) {
				currTab = TAB_VIDEO;
				showTab(currTab);
			} else if (currTab == TAB_VIDEO && videoFileList.size() == 0 && imageFileList.size() != 0) {
				currTab = TAB_IMAGE;
				showTab(currTab);
			}
		}
	};
	/**
	 * @see: tab切换动画监听事件
	 * 
	 */
	private Animation.AnimationListener tabListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Both tab labels are dimmed while the indicator moves; showTab highlights the chosen
			// one when the animation ends.
			imageTab.setTextColor(res.getColor(R.color.pip_text));
			videoTab.setTextColor(res.getColor(R.color.pip_text));

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// currTab already holds the new tab, because onClick set it before starting the
			// animation.
			showTab(currTab);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	/*******************************************************************************
	 * Description: video item click listener
	 *******************************************************************************/
	private AdapterView.OnItemClickListener videoClickListener = new AdapterView.OnItemClickListener() {
		// In edit mode a tap selects an item only if it is not uploaded or failed; a tap on a
		// selected item always clears it and marks the change as manual. Outside edit mode the tap
		// opens VideoViewActivity.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileInfo file = videoFileList.get(position);
			if (isEditMode) {
				if (!file.isSelected()) {
					if (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
						file.setSelected(true);
						checkSelectAll();
						setUploadButtonState();
					}
				} else {
					isManualChoose = true;
					file.setSelected(false);
					checkSelectAll();
					setUploadButtonState();
				}
				// The whole video grid is refreshed, whereas the image listener updates only the
				// tapped item.
				videoAdapter.notifyDataSetChanged();
			} else {
				skipToDetail(position, VideoViewActivity.class);
			}
		}
	};

	/*******************************************************************************
	 * Description: image click listenr
	 *******************************************************************************/
	private View.OnClickListener imageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag holds its position in imageFileList.
			int position = (Integer) v.getTag();
			FileInfo file = imageFileList.get(position);
			if (isEditMode) {
				if (!file.isSelected()) {
					if (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
						file.setSelected(true);
						checkSelectAll();
						setUploadButtonState();
					}
				} else {
					isManualChoose = true;
					file.setSelected(false);
					checkSelectAll();
					setUploadButtonState();
				}
				// Only the tapped image's overlay is redrawn; the other visible items are left as
				// they are.
				setImageItemStatus(position);
			} else {
				skipToDetail(position, ImageViewActivity.class);
			}
		}
	};

	/*******************************************************************************
	 * Description: when fragment attach activity, show the current tab
	 *******************************************************************************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;

		if (isInited) {
			showTab(currTab);
		}
	}

	/*******************************************************************************
	 * Description: fragment create view
	 *******************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is built once and reused; onDetach removes it from its old parent so
		// it can be returned again here.
		if (fragmentview == null) {
			fragmentview = super.onCreateView(inflater, container, savedInstanceState, R.layout.upload);
		}
		return fragmentview;
	}

	/*******************************************************************************
	 * Description: find the control by id
	 *******************************************************************************/
	@Override
	public void findView(View v) {
		cancel = (TextView) v.findViewById(R.id.cancel_upload);
		slideMenu = (ImageView) v.findViewById(R.id.slide_menu);
		uploadName = (TextView) v.findViewById(R.id.upload_name);
		uploadIcn = (ImageView) v.findViewById(R.id.upload_icon);
		imageTab = (TextView) v.findViewById(R.id.tab_image);
		videoTab = (TextView) v.findViewById(R.id.tab_video);
		selTabBg = (ImageView) v.findViewById(R.id.sel_tab);
		imageGrid = (GridView) v.findViewById(R.id.image_grid);
		videoGrid = (PhoneGridView) v.findViewById(R.id.video_grid);
		uploadLayout = (RelativeLayout) v.findViewById(R.id.confirm_layout);
		selectAll = (ImageView) v.findViewById(R.id.select_all);
		selectAllText = (TextView) v.findViewById(R.id.select_all_txt);
		confirmUpload = (TextView) v.findViewById(R.id.confirm_upload);
		emptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
		emptyTxt = (TextView) v.findViewById(R.id.empty_msg);
	}

	/*******************************************************************************
	 * Description: initial view
	 *******************************************************************************/
	@Override
	public void initView(View v) {
		// The lists, app and res must exist before the adapters, showTab or the scan use them.
		imageFileList = new ArrayList<FileInfo>();
		videoFileList = new ArrayList<FileInfo>();

		app = GalleryApplication.getApplication(getActivity());
		currTab = TAB_IMAGE;
		res = getActivity().getResources();
		data = new Bundle();
		mService = ControllerActivity.getUploadService();

		// The image adapter loads through app.cache and sends taps to imageListener. The video
		// adapter gets this fragment as its ThumbCallback, so thumbnails come back through
		// onThumbSucess.
		imageAdapter = new ImageListAdapter(getActivity(), app.cache, imageListener);
		imageGrid.setAdapter(imageAdapter);

		videoAdapter = new VideoListAdapter(getActivity(), app.manager, this);
		videoGrid.setAdapter(videoAdapter);
		videoGrid.setOnItemClickListener(videoClickListener);
		// Image loading pauses while the image grid scrolls and while it flings.
		imageGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(this);
		slideMenu.setOnClickListener(this);
		uploadIcn.setOnClickListener(this);
		imageTab.setOnClickListener(this);
		videoTab.setOnClickListener(this);
		uploadLayout.setOnClickListener(this);
		selectAllText.setOnClickListener(this);
		confirmUpload.setOnClickListener(this);
		selectAll.setOnClickListener(this);

		// Sets up the device and server before the scan; getUploadedList does nothing here while
		// deviceInfo is null and applies states again once the scan ends.
		initDeviceInfo();

		// The scan runs in the background; the lists stay empty and the tab shows nothing until
		// onPostExecute calls showMediaFile.
		new MediaScanTask().execute();
		isInited = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("upload", "user visiable");
	}

	/*******************************************************************************
	 * Description: resume fragment
	 *******************************************************************************/
	@Override
	public void onResume() {
		super.onResume();
		Log.i("upload", "on resume");
		mService.setUploadListener(this);
		setUploadStatus(mService.isUpload());
		updateFileStatus();
		setImageEditStatus();
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * @see: update status in the resume time for snyc upload state between
	 *       background
	 * 
	 */
	private void updateFileStatus() {
		// When both lists are empty, the service queue is not fetched at all.
		if (imageFileList.size() != 0 || videoFileList.size() != 0) {
			List<UploadFile> list = mService.getUploadList();
			syncListStatus(imageFileList, list);
			syncListStatus(videoFileList, list);
		}
	}

	/**
	 * @see: sync file status from list in background
	 * @param fileList
	 * @param uploadList
	 */
	private void syncListStatus(List<FileInfo> fileList, List<UploadFile> uploadList) {
		// Only items in the queued state change. A match in the service list that has succeeded or
		// failed passes its state on; a match with any other state is left queued; no match resets
		// the item to not uploaded. For example, a queued file missing from the service list
		// becomes selectable again. Each item is compared against each queue entry in turn.
		for (int i = 0; i < fileList.size(); i++) {
			FileInfo file = fileList.get(i);
			if (file.getUploadState() == UploadFile.UPLOAD_IN_QUEUE) {
				boolean isSync = false;
				for (int j = 0; j < uploadList.size(); j++) {
					UploadFile upFile = uploadList.get(j);
					if (file.getPath().equals(upFile.path)) {
						isSync = true;
						if (upFile.uploadState == UploadFile.UPLOAD_SUCCESS
								|| upFile.uploadState == UploadFile.UPLOAD_FAILED) {
							file.setUploadState(upFile.uploadState);
							Log.i(TAG, "set upload state " + upFile.uploadState + " in syncListStatus");
						}
						break;
					}
				}
				if (!isSync) {
					file.setUploadState(UploadFile.UPLOAD_NOT_UPLOADED);
					Log.i(TAG, "reset upload state 0 in syncListStatus");
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/*******************************************************************************
	 * Description: destroy fragment
	 *******************************************************************************/
	@Override
	public void onDestroy() {
		// Closes the log database that getUploadedList opened on first use.
		super.onDestroy();
		if (database != null) {
			database.closeDB();
			database = null;
		}
	}

	@Override
	public void release() {

	}

	/**
	 * * Description: 处理界面事件
	 */
	@Override
	public void onClick(View v) {
		// Handles the title bar, tab, select-all and confirm buttons.
		switch (v.getId()) {
		// 打开侧拉菜单
		case R.id.slide_menu:
			if (actListener != null) {
				actListener.showLeftMenu();
			}
			break;
		// Leaves edit mode; the slide-out ends in uploadListener, which hides the bar and
		// refreshes the grids.
		case R.id.cancel_upload:
			isEditMode = false;
			cancel.setVisibility(View.GONE);
			slideMenu.setVisibility(View.VISIBLE);
			uploadIcn.setVisibility(View.VISIBLE);
			uploadName.setText(R.string.media_file);
			showUploadAnim(isEditMode);
			break;
		// While uploads run, the icon opens the overview screen; otherwise it enters edit mode and
		// loads the known upload states.
		case R.id.upload_icon:
			if (mService.isUpload()) {
				Log.e("upload", "upload size is " + mService.getUploadCount());
				Intent it = new Intent(getActivity(), UploadOverviewActivity.class);
				startActivityForResult(it, UPLOAD_OVERVIEW_REQUEST);
			} else {
				showUploadState();
			}
			break;
		case R.id.tab_image:
			if (currTab != TAB_IMAGE) {
				currTab = TAB_IMAGE;
				showTabAnim(currTab);
			}
			break;
		case R.id.tab_video:
			if (currTab != TAB_VIDEO) {
				currTab = TAB_VIDEO;
				showTabAnim(currTab);
			}
			break;
		case R.id.select_all:
		case R.id.select_all_txt:
			// Flips the flag, then setSelectState applies it to the current tab only.
			isSelectAll = !isSelectAll;
			setSelectState();
			break;
		case R.id.confirm_upload:
			if (mService != null) {
				// The first pass with false only builds the list to count matches against the
				// service queue, leaving states and selections alone; the pass with true then
				// marks the items queued and clears every selection.
				int dupCount = CommonUtil.getDuplicationCount(mService.getUploadList(), getUploadFileList(false));
				if (dupCount == 0) {
					mService.addUploadFileList(getUploadFileList(true));
					Intent it = new Intent(getActivity(), UploadOverviewActivity.class);
					startActivityForResult(it, UPLOAD_OVERVIEW_REQUEST);
					isEditMode = false;
					cancel.setVisibility(View.GONE);
					slideMenu.setVisibility(View.VISIBLE);
					uploadLayout.setVisibility(View.GONE);
					uploadIcn.setVisibility(View.VISIBLE);
					uploadName.setText(R.string.media_file);
					// 变灰放在选中之后
					imageAdapter.setEditMode(isEditMode);
					videoAdapter.setEditMode(isEditMode);
					setImageEditStatus();
					videoAdapter.notifyDataSetChanged();
				} else {
					// With any duplicates, the count is shown in DuplicationActivity, and
					// onActivityResult queues the selection when it returns.
					Intent it = new Intent(getActivity(), DuplicationActivity.class);
					it.putExtra("duplication_count", dupCount);
					startActivityForResult(it, UPLOAD_DUPLICATION_REQUEST);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @see: 查询，初始化列表
	 * 
	 */
	private void showUploadState() {
		isEditMode = true;
		uploadIcn.setVisibility(View.GONE);
		cancel.setVisibility(View.VISIBLE);
		slideMenu.setVisibility(View.GONE);

		getUploadedList(); // 查询已上传文件的状态
		showUploadAnim(isEditMode); // 点击更新按钮时候显示出来底下全选的View
	}

	/*******************************************************************************
	 * Description: 获得待上传的list 进行队列添加操作
	 *******************************************************************************/
	private List<UploadFile> getUploadFileList(boolean isUpload) {
		List<UploadFile> list = new ArrayList<UploadFile>();
		for (int i = 0; i < imageFileList.size(); i++) {
			FileInfo file = imageFileList.get(i);
			if (file.isSelected()) {
				UploadFile upFile = getUploadFile(file);
				if (upFile != null) {
					upFile.fileType = 2;
					list.add(upFile);
				}
				if (isUpload) {
					file.setUploadState(UploadFile.UPLOAD_IN_QUEUE);
				}
			}
			// With isUpload, each item, selected or not, has its selection cleared.
			if (isUpload) {
				file.setSelected(false);
			}
		}
		// 拿到视频文件列表
		for (int i = 0; i < videoFileList.size(); i++) {
			FileInfo file = videoFileList.get(i);
			// 一个一个的判断
			if (file.isSelected()) {
				UploadFile upFile = getUploadFile(file);
				if (upFile != null) {
					upFile.fileType = 3;
					list.add(upFile);
				}
				if (isUpload) {
					file.setUploadState(UploadFile.UPLOAD_IN_QUEUE);
				}
			}
			if (isUpload) {
				file.setSelected(false);
			}

		}
		return list;
	}

	/**
	 * Returns null when the path cannot be opened, and both loops in getUploadFileList skip a
	 * null.
	 */
	private UploadFile getUploadFile(FileInfo file) {
		UploadFile upFile = null;
		try {
			upFile = new UploadFile(file.getPath());
		} catch (FileNotFoundException e) {
			// missing files are skipped
		}
		return upFile;
	}

	/**
	 * @see: 批量上传动画
	 * @param needShow
	 */
	private void showUploadAnim(boolean needShow) {
		// Slides the bar between one bar-height below its place and its place; for example, at
		// height 120 showing runs from y=120 to 0 over 200 ms. Fill-after holds the end position
		// until uploadListener clears the animation.
		int height = uploadLayout.getHeight();
		TranslateAnimation anim = null;
		if (needShow) {
			anim = new TranslateAnimation(0, 0, height, 0);
		} else {
			anim = new TranslateAnimation(0, 0, 0, height);
		}
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(uploadListener);
		uploadLayout.startAnimation(anim);
	}

	/**
	 * @see: 显示 标签动画
	 * @param mode
	 */
	private void showTabAnim(int mode) {
		// Moves the indicator by its own width, left for images and right for videos, from where
		// it is drawn; showTab then resets the margin and clears the animation so the move is not
		// applied twice.
		TranslateAnimation anim = null;
		int width = selTabBg.getWidth();
		if (mode == TAB_IMAGE) {
			anim = new TranslateAnimation(0, -width, 0, 0);
		} else {
			anim = new TranslateAnimation(0, width, 0, 0);
		}
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(tabListener);
		selTabBg.startAnimation(anim);
	}

	@Override
	public void onDetach() {
		// Removes the cached view from its parent so onCreateView can return it again.
		super.onDetach();
		Log.i(TAG, "upload fragment detached");
		// remove the cached view from its old parent
		if (fragmentview != null && fragmentview.getParent() != null) {
			((ViewGroup) fragmentview.getParent()).removeView(fragmentview);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOAD_OVERVIEW_REQUEST) {
			boolean isContinue = data.getBooleanExtra(UPLOAD_OVERVIEW_RESULT, false);
			if (isContinue) {
				showUploadState();
			}
		} else if (requestCode == UPLOAD_DUPLICATION_REQUEST) {
			mService.addUploadFileList(getUploadFileList(true));
			Intent it = new Intent(getActivity(), UploadOverviewActivity.class);
			startActivityForResult(it, UPLOAD_OVERVIEW_REQUEST);
			isEditMode = false;
			cancel.setVisibility(View.GONE);
			slideMenu.setVisibility(View.VISIBLE);
			uploadLayout.setVisibility(View.GONE);
			uploadIcn.setVisibility(View.VISIBLE);
			uploadName.setText(R.string.media_file);
			// 变灰放在选中之后
			imageAdapter.setEditMode(isEditMode);
			videoAdapter.setEditMode(isEditMode);
			setImageEditStatus();
			videoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @see: 清空所有列表项的上传状态
	 * 
	 */
	private void clearUploadStatus() {
		for (int i = 0; i < imageFileList.size(); i++) {
			FileInfo file = imageFileList.get(i);
			file.setUploadState(UploadFile.UPLOAD_NOT_UPLOADED);
		}
		for (int i = 0; i < videoFileList.size(); i++) {
			FileInfo file = videoFileList.get(i);
			file.setUploadState(UploadFile.UPLOAD_NOT_UPLOADED);
		}
	}

	/**
	 * @see: get uploaded file list with device id
	 * 
	 */
	private DBOperator database;

	/**
	 * Applies the stored results for the current device first, then the service queue on top, so
	 * queue entries win. A queued entry that has succeeded or failed passes that state on; any
	 * other queued entry is marked as queued. It works on app.fileInfoList under the app lock
	 * shared with MediaScanTask, and the split lists see the change because they share the
	 * objects.
	 */
	private void getUploadedList() {

		// This needs both a known device and an attached activity, and no media scan refilling
		// app.fileInfoList; the scan's onPostExecute applies the states. Otherwise no state is
		// changed.
		if (deviceInfo == null || getActivity() == null || isScanning) {
			return;
		}

		// The database is opened on first use and closed in onDestroy.
		if (database == null) {
			database = new DBOperator(getActivity(), "uploadlog");
		}

		synchronized (app) {
			// Rows are filtered by the device serial number; each row's path is searched linearly
			// through all files, and the first match takes the row's status.
			Cursor cursor = database.rawQuery("select * from uploadlog where deviceId=?;",
					new String[] { deviceInfo.getDeviceSerialNum() });
			if (cursor != null) {
				Log.i(TAG, "get uploaded file list size is " + cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String filePath = cursor.getString(cursor.getColumnIndex("path"));
					int size = app.fileInfoList.size();
					for (int i = 0; i < size; i++) {
						FileInfo file = app.fileInfoList.get(i);
						if (file.getPath().equals(filePath)) {
							int state = cursor.getInt(cursor.getColumnIndex("status"));
							file.setUploadState(state);
							Log.i(TAG, "set upload state " + state + " in getUploadedList with db");
							break;
						}
					}
				}
				database.close(cursor);
			}

			List<UploadFile> list = mService.getUploadList();
			// Each queue entry is matched by path to the first file with that path; entries with
			// no matching file are ignored.
			for (int i = 0; i < list.size(); i++) {
				UploadFile upFile = list.get(i);
				for (int j = 0; j < app.fileInfoList.size(); j++) {
					if (app.fileInfoList.get(j).getPath().equals(upFile.path)) {
						if (upFile.uploadState == UploadFile.UPLOAD_SUCCESS
								|| upFile.uploadState == UploadFile.UPLOAD_FAILED) {
							app.fileInfoList.get(j).setUploadState(upFile.uploadState);
							Log.i(TAG, "set upload state " + upFile.uploadState + " in getUploadedList with server list");
						} else {
							app.fileInfoList.get(j).setUploadState(UploadFile.UPLOAD_IN_QUEUE);
							Log.i(TAG, "set upload state 2 in getUploadedList with server list");
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * @see: 设置视频和显示 文件
	 * 
	 */
	private void showMediaFile() {

		// 获取图片还是视频
		for (int i = 0, s = app.fileInfoList.size(); i < s; i++) {
			FileInfo file = app.fileInfoList.get(i);
			if (file.getType() == 2) {
				imageFileList.add(file);
			} else if (file.getType() == 3) {
				videoFileList.add(file);
			}
		}
		MLogTool.v(TAG, "image size is " + imageFileList.size());
		MLogTool.v(TAG, "video size is " + videoFileList.size());
		// The adapters get the lists themselves, so later state changes show after a refresh
		// without calling setList again.
		imageAdapter.setList(imageFileList);
		videoAdapter.setList(videoFileList);
		imageAdapter.notifyDataSetChanged();
		videoAdapter.notifyDataSetChanged();
		showTab(currTab);
	}

	/**
	 * * Description: 显示tab栏
	 */
	private void showTab(int type) {
		// Clears any leftover tab animation and places the indicator by its left margin, 0 for
		// images and the indicator's width for videos; a width of 180 puts it 180 px right. An
		// empty list shows the empty layout with a message.
		selTabBg.clearAnimation();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selTabBg.getLayoutParams();
		switch (type) {
		case TAB_IMAGE:
			videoGrid.setVisibility(View.GONE);
			imageTab.setTextColor(res.getColor(R.color.white));
			videoTab.setTextColor(res.getColor(R.color.pip_text));
			params.setMargins(0, 0, 0, 0);
			if (imageFileList.size() == 0) {
				imageGrid.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				emptyTxt.setText(R.string.no_image);
			} else {
				uploadIcn.setEnabled(true);
				emptyLayout.setVisibility(View.GONE);
				imageGrid.setVisibility(View.VISIBLE);
			}
			break;
		case TAB_VIDEO:
			imageGrid.setVisibility(View.GONE);
			imageTab.setTextColor(res.getColor(R.color.pip_text));
			videoTab.setTextColor(res.getColor(R.color.white));
			params.setMargins(selTabBg.getWidth(), 0, 0, 0);
			if (videoFileList.size() == 0) {
				imageGrid.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				emptyTxt.setText(R.string.no_video);
				MLogTool.v(TAG, "video size is 0");
			} else {
				uploadIcn.setEnabled(true);
				emptyLayout.setVisibility(View.GONE);
				videoGrid.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		selTabBg.setLayoutParams(params);
		// Recomputes the select-all icon for the tab now shown.
		checkSelectAll();
	}

	/**
	 * Video items are tagged with their file path; when the item is no longer on screen, no view
	 * is found and the bitmap is not used.
	 */
	public void updataMediaView(String tag, Bitmap bmp) {
		ImageView view = (ImageView) videoGrid.findViewWithTag(tag);
		if (view != null) {
			view.setImageBitmap(bmp);
		}
	}

	/**
	 * 读取Android SD卡中所有的图片文件<br>
	 * <br>
	 * 1.查询所有SD卡中的image文件<br>
	 * 2.将这些文件保存在传入的列表中
	 * */
	private void getImageList(ArrayList<FileInfo> list) {
		/** 查询所有SD卡中的image文件 */
		ContentResolver cr = mActivity.getContentResolver();
		/** 要查询出来的数据字段 */
		String[] data = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
		// Asks for the id and file path of every image on external storage, in the provider's
		// default order, and adds them as type 2.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data, null, null, null);
		addFileInfo(cursor, list, 2);
		if (cursor != null)
			cursor.close();
	}

	/**
	 * 
	 * 读取Android SD卡中所有的视频文件<br>
	 * <br>
	 * 1、查询所有SD卡中的videos文件<br>
	 * 2、将所有的文件存放在传入的列表中
	 * */
	private void getVideoList(ArrayList<FileInfo> list) {
		ContentResolver contentResolver = mActivity.getContentResolver();

		String[] strVideo = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID };
		// Same as for images, but for videos sorted by title and added as type 3.
		Cursor cursorVideo = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strVideo, null, null,
				"title");
		addFileInfo(cursorVideo, list, 3);
		if (cursorVideo != null)
			cursorVideo.close();
	}

	/**
	 * A null or empty cursor adds nothing. For each row whose path exists on disk it builds a
	 * FileInfo with name, size text, "yyyy/MM/dd HH:mm" date and a netId from the media id; id 42
	 * gives "image-item-42" or "video-item-42".
	 */
	private void addFileInfo(Cursor cursor, ArrayList<FileInfo> list, int type) {
		if (cursor == null || cursor.getCount() == 0) {
			return;
		}
		String path = null;
		int id = -1;
		String netId = null;
		if (cursor.moveToFirst()) {
			do {
				switch (type) {
				case 2:
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					netId = "image-item-" + id;
					break;
				case 3:
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
					netId = "video-item-" + id;
					break;
				}

				File file = new File(path);
				// Rows whose file no longer exists on disk are skipped.
				if (file.exists()) {
					FileInfo info = new FileInfo();
					info.setPath(path);
					info.setType(type);
					info.setId(id);

					info.setName(file.getName());
					info.setDisplaySize(BaseCommonUtils.sizeToStringOneLeft(file.length()));
					info.setDisplayDate(BaseCommonUtils.formatDate(new Date(file.lastModified()), "yyyy/MM/dd HH:mm"));
					info.setLastModify(file.lastModified());
					info.setNetId(netId);
					list.add(info);
				}
			} while (cursor.moveToNext());
		}
	}

	// go to fileinfo detail
	private void skipToDetail(int index, Class<?> className) {

		// The index is a position in the current tab's list, not in app.fileInfoList.
		Intent intent = new Intent();
		intent.setClass(mActivity, className);
		intent.putExtra(KEY_FILE_INFO_INDEX, index);
		mActivity.startActivity(intent);

	}

	private void setImageItemStatus(int position) {
		// Image items are tagged with their position; an item that is off screen has no view and
		// only its data is changed.
		View v = imageGrid.findViewWithTag(position);
		FileInfo file = imageFileList.get(position);
		if (v != null) {
			setImageStatus(v, file);
		}
	}

	private void setImageEditStatus() {
		// Only the visible children are redrawn; a tag of -1 or a position past the end of the
		// list is skipped.
		int count = imageGrid.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = imageGrid.getChildAt(i);
			int position = (Integer) v.getTag();
			if (v != null && position != -1 && position < imageFileList.size()) {
				setImageStatus(v, imageFileList.get(position));
			}
		}

	}

	private void setImageStatus(View v, FileInfo file) {
		ImageView imgMask = (ImageView) v.findViewById(R.id.image_mask);
		ImageView selectStatus = (ImageView) v.findViewById(R.id.select_status);
		TextView uploaded = (TextView) v.findViewById(R.id.uploaded);

		// In edit mode a selected item shows the mask and a checked box, a selectable one shows an
		// empty box, and any other item shows the uploaded label instead. Outside edit mode all
		// three overlays are hidden.
		if (isEditMode) {
			selectStatus.setVisibility(View.VISIBLE);
			if (file.isSelected()) {
				imgMask.setVisibility(View.VISIBLE);
				selectStatus.setBackgroundResource(R.drawable.checkbox_on);
				uploaded.setVisibility(View.GONE);
			} else {
				if (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
						|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
					imgMask.setVisibility(View.GONE);
					selectStatus.setBackgroundResource(R.drawable.checkbox_off);
					uploaded.setVisibility(View.GONE);
				} else {
					imgMask.setVisibility(View.GONE);
					selectStatus.setVisibility(View.GONE);
					uploaded.setVisibility(View.VISIBLE);
				}
			}
		} else {
			imgMask.setVisibility(View.GONE);
			selectStatus.setVisibility(View.GONE);
			uploaded.setVisibility(View.GONE);
		}

	}

	/**
	 * @see: to ensure the enable status of checkbox
	 * 
	 */
	private void checkSelectAll() {
		// Select-all is on only when every selectable item on the current tab is selected; items
		// already uploaded or queued are ignored. For example, 3 images with one uploaded and two
		// selected gives true. An empty tab gives false.
		isSelectAll = true;
		if (currTab == TAB_IMAGE) {
			int size = imageFileList.size();
			if (size != 0) {
				for (int i = 0; i < size; i++) {
					FileInfo file = imageFileList.get(i);
					if (!file.isSelected() && (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED)) {
						isSelectAll = false;
						break;
					}
				}
			} else {
				isSelectAll = false;
			}
		} else {
			int size = videoFileList.size();
			if (size != 0) {
				for (int i = 0; i < size; i++) {
					FileInfo file = videoFileList.get(i);
					if (!file.isSelected() && (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED)) {
						isSelectAll = false;
						break;
					}
				}
			} else {
				isSelectAll = false;
			}
		}

		if (isSelectAll) {
			selectAll.setImageResource(R.drawable.select_all_on);
		} else {
			selectAll.setImageResource(R.drawable.select_all_off);
		}
		// Resets the manual flag after each recount.
		isManualChoose = false;
	}

	/**
	 * @see: set content selected state
	 * 
	 */
	private void setSelectState() {
		// Selecting marks only the items that are not uploaded or failed; clearing removes every
		// selection on the tab. Either way the other tab keeps its selection.
		if (isSelectAll) {
			selectAll.setImageResource(R.drawable.select_all_on);
			if (currTab == TAB_IMAGE) {
				for (int i = 0; i < imageFileList.size(); i++) {
					FileInfo file = imageFileList.get(i);
					if (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
						file.setSelected(true);
					}
				}
			} else {
				for (int i = 0; i < videoFileList.size(); i++) {
					FileInfo file = videoFileList.get(i);
					if (file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED
							|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
						file.setSelected(true);
					}
				}
			}
		} else {
			selectAll.setImageResource(R.drawable.select_all_off);
			if (currTab == TAB_IMAGE) {
				for (int i = 0; i < imageFileList.size(); i++) {
					FileInfo file = imageFileList.get(i);
					if (file.isSelected()) {
						file.setSelected(false);
					}
				}
			} else {
				for (int i = 0; i < videoFileList.size(); i++) {
					FileInfo file = videoFileList.get(i);
					if (file.isSelected()) {
						file.setSelected(false);
					}
				}
			}

		}
		// The count in the button covers both tabs, while the overlays are redrawn for both grids.
		setUploadButtonState();
		setImageEditStatus();
		videoAdapter.notifyDataSetChanged();
	}

	/*******************************************************************************
	 * Description: thumbnail loaded, update it on the UI thread
	 *******************************************************************************/
	@Override
	public void onThumbSucess(String path, Bitmap thumb, Object tag) {
		// Puts the path and bitmap in a message so updataMediaView runs from mUIhandler instead of
		// here.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("file_path", path);
		msg.setData(data);
		msg.what = UI_UPDATE_THUME;
		msg.obj = thumb;
		mUIhandler.sendMessage(msg);
	}

	/*******************************************************************************
	 * Description: thumbnail loading failed
	 *******************************************************************************/
	@Override
	public void onThumbFail(String path, int error, Object tag) {
		Log.e(TAG, "file failed, path is " + path);
	}

	/*******************************************************************************
	 * Description: activity action
	 *******************************************************************************/
	@Override
	public Object onActAction(int requestType, Object data) {
		// On BOX_CONNECTED the FTP details come from the device, with the serial number used as
		// both device ID and password. A device with a non-empty serial resets all states and the
		// service queue when it differs from the last one, then becomes the current server and
		// restarts any queued uploads.
		FtpServerInfo serinfo = new FtpServerInfo();
		if (requestType == Constants.BOX_CONNECTED) {
			deviceInfo = (DeviceInfo) data;

			serinfo.deviceID = deviceInfo.getDeviceSerialNum();
			serinfo.IP = deviceInfo.getDeviceIP();
			serinfo.pwd = deviceInfo.getDeviceSerialNum();
			serinfo.setWorkDirName(Constants.FTP_DIR);
			mUIhandler.sendEmptyMessage(UPDATE_DEVIDE_INFO);

			if (!serinfo.deviceID.equals("")) {
				MLogTool.e(TAG, "connected : new " + serinfo.deviceID + " and old " + server.deviceID);
				if (!serinfo.deviceID.equals(lastSerer.deviceID)) {
					clearUploadStatus();
					mService.clearUploadTask();
					getUploadedList();
					mUIhandler.sendEmptyMessage(UPDATE_LIST_ITEM);

				}
				server.setFtpServerInfo(serinfo);
				mService.setServerInfo(serinfo);
				if (mService.getUploadList().size() > 0) {
					mService.startUpload();
				}
			} else {
				// With an empty serial, a version code below the required minimum is handled as a
				// disconnect.
				if (Integer.parseInt(deviceInfo.getVersionCode()) < Constants.REQUEST_SERVER_VERSION_CODE_MININUM) {
					MLogTool.e(TAG, "connected : new " + serinfo.IP + "  version : " + deviceInfo.getVersionCode());
					onActAction(Constants.BOX_DISCONNECTED, null);
				}
			}
		}
		if (requestType == Constants.BOX_DISCONNECTED) {
			MLogTool.e(TAG, "device left");
			// The current details are kept in lastSerer before server is cleared, so a later
			// reconnect can tell whether the device is the same one.
			lastSerer.setFtpServerInfo(server);
			server.setFtpServerInfo(null);
			mService.setServerInfo(null);
			mService.stopUpload();
			mUIhandler.sendEmptyMessage(UPDATE_DEVIDE_INFO);
		}

		// Under the server lock, a null status is treated as a disconnect and a non-null one as a
		// connect, whatever server.deviceID holds.
		if (requestType == Constants.BOX_STATUS_GET) {
			DeviceInfo info = (DeviceInfo) data;
			synchronized (server) {
				if (info == null && server.deviceID.equals("")) {
					onActAction(Constants.BOX_DISCONNECTED, info);
				}
				if (info == null && !server.deviceID.equals("")) {
					onActAction(Constants.BOX_DISCONNECTED, info);
				}
				if (info != null && server.deviceID.equals("")) {
					onActAction(Constants.BOX_CONNECTED, info);
				}
				if (info != null && !server.deviceID.equals("")) {
					onActAction(Constants.BOX_CONNECTED, info);
				}
			}
		}
		return null;
	}

	/**
	 * @see: 初始化设备信息
	 * 
	 */
	private void initDeviceInfo() {
		// Reads the device that ControllerActivity holds. If its product version contains "R1",
		// the FTP server is set up and states are loaded; otherwise the upload icon is hidden.
		// With no device, the icon is hidden and edit mode ends with the bar sliding out.
		DeviceInfo info = ControllerActivity.connectDeviceInfo;
		if (info != null) {
			deviceInfo = info;
			// R1版本
			if (deviceInfo.getProductVersion().contains("R1")) {
				initR1();
			} else {
				initR2();
			}
		} else {
			deviceInfo = null;
			uploadIcn.setVisibility(View.GONE);
			if (isEditMode) {
				isEditMode = false;
				cancel.setVisibility(View.GONE);
				slideMenu.setVisibility(View.VISIBLE);
				uploadIcn.setVisibility(View.GONE);
				uploadName.setText(R.string.media_file);
				showUploadAnim(isEditMode);
			}
		}
	}

	private void initR1() {
		// Fills the same FTP fields as BOX_CONNECTED, then loads the upload states for this
		// device.
		server.deviceID = deviceInfo.getDeviceSerialNum();
		server.IP = deviceInfo.getDeviceIP();
		server.pwd = deviceInfo.getDeviceSerialNum();
		server.setWorkDirName(Constants.FTP_DIR);

		mService.setServerInfo(server);
		getUploadedList();
		if (isEditMode) {
			uploadIcn.setVisibility(View.GONE);
		} else {
			uploadIcn.setVisibility(View.VISIBLE);
		}
	}

	private void initR2() {
		uploadIcn.setVisibility(View.GONE);
	}

	@Override
	public boolean onActBackPressed() {
		// Returns true so that back only leaves edit mode; false lets the activity handle back.
		if (isEditMode) {
			isEditMode = false;
			cancel.setVisibility(View.GONE);
			slideMenu.setVisibility(View.VISIBLE);
			uploadIcn.setVisibility(View.VISIBLE);
			uploadName.setText(R.string.media_file);
			showUploadAnim(isEditMode);
			return true;
		}
		return false;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unless the change came from a manual deselect, checking selects every selectable item on
		// the current tab and unchecking clears them; the flag is reset and the views refresh
		// either way.
		if (!isManualChoose) {
			if (isChecked) {
				if (currTab == TAB_IMAGE) {
					for (int i = 0; i < imageFileList.size(); i++) {
						FileInfo file = imageFileList.get(i);
						if ((file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED)
								|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
							file.setSelected(true);
						}
					}
				} else {
					for (int i = 0; i < videoFileList.size(); i++) {
						FileInfo file = videoFileList.get(i);
						if ((file.getUploadState() == UploadFile.UPLOAD_NOT_UPLOADED)
								|| file.getUploadState() == UploadFile.UPLOAD_FAILED) {
							file.setSelected(true);
						}
					}
				}
			} else {
				if (currTab == TAB_IMAGE) {
					for (int i = 0; i < imageFileList.size(); i++) {
						FileInfo file = imageFileList.get(i);
						if (file.isSelected()) {
							file.setSelected(false);
						}
					}
				} else {
					for (int i = 0; i < videoFileList.size(); i++) {
						FileInfo file = videoFileList.get(i);
						if (file.isSelected()) {
							file.setSelected(false);
						}
					}
				}
			}
		}
		isManualChoose = false;
		setUploadButtonState();
		setImageEditStatus();
		videoAdapter.notifyDataSetChanged();

	}

	private void setUploadButtonState() {
		// Counts selections over both tabs, so 2 images and 1 video gives 3 in the button text.
		selectFileCount = 0;
		for (int i = 0; i < imageFileList.size(); i++) {
			if (imageFileList.get(i).isSelected()) {
				selectFileCount++;
			}
		}
		for (int i = 0; i < videoFileList.size(); i++) {
			if (videoFileList.get(i).isSelected()) {
				selectFileCount++;
			}
		}

		setUploadStatus(selectFileCount);

	}

	private void setUploadStatus(int count) {
		// With nothing selected, the button shows the choose-file prompt in grey and is disabled;
		// otherwise the count fills the format string and the button is enabled.
		if (count == 0) {
			confirmUpload.setText(res.getString(R.string.choose_file));
			confirmUpload.setTextColor(Color.GRAY);
			confirmUpload.setEnabled(false);
		} else {
			String uploadTxt = res.getString(R.string.confirm_upload);
			confirmUpload.setText(String.format(uploadTxt, count));
			confirmUpload.setTextColor(res.getColor(R.color.pip_text));
			confirmUpload.setEnabled(true);
		}
	}

	@Override
	public void onDuplication() {
	}

	/**
	 * @see: return to ui when upload finished
	 */
	@Override
	public void endUpload(int errorCode, int status, String filePath, String deviceID) {
		// Sets the reported status on every item whose path matches, but only when the report is
		// for the current device.
		if (server != null && deviceID.equals(server.deviceID)) {
			Log.i(TAG, "update file status with server is not null");
			for (int i = 0; i < imageFileList.size(); i++) {
				FileInfo file = imageFileList.get(i);
				if (file.getPath().equals(filePath)) {
					file.setUploadState(status);
					Log.i(TAG, "set " + file.getPath() + " status " + status);
				}
			}
			for (int i = 0; i < videoFileList.size(); i++) {
				FileInfo file = videoFileList.get(i);
				if (file.getPath().equals(filePath)) {
					file.setUploadState(status);
					Log.i(TAG, "set " + file.getPath() + " status " + status);
				}
			}
		}

		// The same update, matched against lastSerer instead, when server is null.
		if (server == null && lastSerer != null && deviceID.equals(lastSerer.deviceID)) {
			Log.i(TAG, "update file status with server is null");
			for (int i = 0; i < imageFileList.size(); i++) {
				FileInfo file = imageFileList.get(i);
				if (file.getPath().equals(filePath)) {
					file.setUploadState(status);
				}
			}
			for (int i = 0; i < videoFileList.size(); i++) {
				FileInfo file = videoFileList.get(i);
				if (file.getPath().equals(filePath)) {
					file.setUploadState(status);
				}
			}
		}

		// When the service reports no more uploads, a message stops the icon animation.
		if (!mService.isUpload()) {
			sendUploadMessage(false);
		}
	}

	/*******************************************************************************
	 * Description: send message when start upload and end upload
	 *******************************************************************************/
	private void sendUploadMessage(boolean isUpload) {
		// Wraps the flag in a message so setUploadStatus(boolean) runs from mUIhandler.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean("status", isUpload);
		msg.what = UPDATE_UPLOAD_STATUS;
		msg.setData(data);
		mUIhandler.sendMessage(msg);
	}

	/*******************************************************************************
	 * Description: 进度改变的回掉
	 *******************************************************************************/
	@Override
	public void uploadProgress(int progress, long size, String filePath) {
	}

	@Override
	public void stopUpload() {
	}

	@Override
	public void onStartUpload() {
		// Starts the icon animation through the handler.
		sendUploadMessage(true);
	}

	/*******************************************************************************
	 * Description: set upload status
	 *******************************************************************************/
	private void setUploadStatus(boolean isUpload) {
		// The animation-list background is loaded once and kept in uploadDrawable, set to loop and
		// started if idle. Stopping drops the drawable, so the next start loads it again, and puts
		// back the static background.
		if (isUpload) {
			if (uploadDrawable == null) {
				uploadIcn.setBackgroundResource(R.anim.upload_anim);
				uploadDrawable = (AnimationDrawable) uploadIcn.getBackground();
			}
			uploadDrawable.setOneShot(false);
			if (!uploadDrawable.isRunning()) {
				uploadDrawable.start();
			}
		} else {
			if (uploadDrawable != null) {
				uploadDrawable.stop();
				uploadDrawable = null;
			}
			uploadIcn.setBackgroundResource(R.drawable.btn_upload_normal_bg);
		}
	}

	/**
	 * Running icon animation, or null when none is shown.
	 */
	private AnimationDrawable uploadDrawable;

	/**
	 * Rescans the media store. isScanning is set before the worker starts so getUploadedList skips
	 * during the refill; the list is cleared and refilled under the app lock; then on the UI
	 * thread the flag is cleared, states are applied and the lists are built, in that order.
	 */
	class MediaScanTask extends AsyncTask<String, Integer, String> {
		public MediaScanTask() {
		}

		@Override
		protected void onPreExecute() {
			isScanning = true;
		}

		// 子线程中运行
		@Override
		protected String doInBackground(String... params) {
			synchronized (app) {
				if (app.fileInfoList != null)
					app.fileInfoList.clear();
				getImageList(app.fileInfoList);
				getVideoList(app.fileInfoList);
				MLogTool.e(TAG, "get files size : " + app.fileInfoList.size());
				// Sorting happens inside the same lock, so no reader sees the list half built.
				app.sortFileList();
			}
			return null;
		}

		// 运行于UI线程，可以更新UI
		@Override
		protected void onPostExecute(String result) {
			// Cleared before getUploadedList, which returns at once while the flag is set.
			isScanning = false;
			getUploadedList();
			// 显示文件列表
			showMediaFile();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
