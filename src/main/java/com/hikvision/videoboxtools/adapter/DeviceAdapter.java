/*
 * Feeds a list of discovered devices to a list view, one row per device with name, serial number
 * and an icon chosen by whether productVersion contains "R2". A row whose IP equals the connected
 * device's IP takes that device's name, version and serial, and shows connecting, connected or
 * failed according to workState. Every other row is drawn as off, and the last clicked row
 * (curPosition) shows the failure mark. The setters do not notify the list view, so callers must
 * refresh it after calling them.
 */
package com.hikvision.videoboxtools.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.fragment.MenuFragment;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter{
	private ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	private Context mcontext;
	/**
	 * 当前选中Position的值*/
	private int curPosition = -1;
	/**
	 * LayoutInflater来启动Layout类型的xml文件*/
	private LayoutInflater inflater;
	/**
	 *手机当前已连接的设备 
	 */
	private DeviceInfo curDeviceEntity = null;
	/**
	 * 设备状态,连接中,联结成功,连接失败
	 */
	private int workState = MenuFragment.NOT_CONNECTD_DEVICE;
	/**
	 * @Description 
	 * 		构造函数
	 * @param 
	 * 		Context context 上下文
	 */
	public DeviceAdapter(Context context){
		this.mcontext = context;
		deviceList = new ArrayList<DeviceInfo>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * @Description 
	 * 		设置适配的list
	 * @param 
	 * 		ArrayList<DeviceInfo> searchedDevices 扫描到的设备列表
	 */
	public void setDevicesList(ArrayList<DeviceInfo> searchedDevices){
		// A null list is ignored and the old devices are kept; otherwise the entries are copied
		// into this adapter's own list.
		if (searchedDevices != null) {
			deviceList.clear();
			deviceList.addAll(searchedDevices);
		}
	}
	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setClickPosition(int position){
		curPosition = position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Recycled rows keep the previous row's look, which is why every branch below sets
		// visibility, colors and icon explicitly.
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.search_box_list, null);
		}
		TextView name = (TextView) v.findViewById(R.id.list_selected_box_name);
		TextView serialNum = (TextView)v.findViewById(R.id.list_selected_box_num);
		ImageView selectedIcon = (ImageView) v.findViewById(R.id.list_selected_box_icon);
		ImageView selected = (ImageView) v.findViewById(R.id.connected);
		View connecting = v.findViewById(R.id.connecting);
		DeviceInfo ent = deviceList.get(position);
		if (curDeviceEntity != null && ent.getDeviceIP().equals(curDeviceEntity.getDeviceIP())) { //if the item is the device which is connected
			// The connected device's details are written into the list entry itself, so they stay
			// after the connection changes.
			ent.setDeviceName(curDeviceEntity.getDeviceName());
			ent.setProductVersion(curDeviceEntity.getProductVersion());
			ent.setDeviceSerialNum(curDeviceEntity.getDeviceSerialNum());
			if (workState == MenuFragment.CONNECTTING_DEVICE) {
				Log.e("spdddd", "CONNECTTING_DEVICE!!!! ");
				connecting.setVisibility(View.VISIBLE);
				selected.setVisibility(View.GONE);
				name.setTextColor(mcontext.getResources().getColor(R.color.device_off_name));
				serialNum.setTextColor(mcontext.getResources().getColor(R.color.device_off_num));
				if (ent.getProductVersion().contains("R2")) {
					selectedIcon.setImageResource(R.drawable.device_r2_off);
				} else {
					selectedIcon.setImageResource(R.drawable.device_r1_off);
				}
			} else if (workState == MenuFragment.CONNECTTED_DEVICE){
				selected.setVisibility(View.VISIBLE);
				connecting.setVisibility(View.GONE);
				selected.setImageResource(R.drawable.ic_connected);
				name.setTextColor(mcontext.getResources().getColor(R.color.device_on_name));
				serialNum.setTextColor(mcontext.getResources().getColor(R.color.device_on_num));
				if (ent.getProductVersion().contains("R2")) {
					selectedIcon.setImageResource(R.drawable.device_r2_connected);
				} else {
					selectedIcon.setImageResource(R.drawable.device_r1_connected);
				}
			} else if (workState == MenuFragment.NOT_CONNECTD_DEVICE) {
				connecting.setVisibility(View.GONE);
				selected.setVisibility(View.VISIBLE);
				selected.setImageResource(R.drawable.ic_connect_fail);
				name.setTextColor(mcontext.getResources().getColor(R.color.device_off_name));
				serialNum.setTextColor(mcontext.getResources().getColor(R.color.device_off_num));
				if (ent.getProductVersion().contains("R2")) {
					selectedIcon.setImageResource(R.drawable.device_r2_off);
				} else {
					selectedIcon.setImageResource(R.drawable.device_r1_off);
				}
			}
		} else {
			if (ent.getProductVersion().contains("R2")) {
				selectedIcon.setImageResource(R.drawable.device_r2_off);
			} else {
				selectedIcon.setImageResource(R.drawable.device_r1_off);
			}
			name.setTextColor(mcontext.getResources().getColor(R.color.device_off_name));
			serialNum.setTextColor(mcontext.getResources().getColor(R.color.device_off_num));
			selected.setVisibility(View.GONE);
			connecting.setVisibility(View.GONE);
			// Outside the connected row, the last clicked row shows the failure mark, for example
			// a device that was tapped but never connected.
			if (curPosition == position) {
				selected.setVisibility(View.VISIBLE);
				selected.setImageResource(R.drawable.ic_connect_fail);
			}
		}

		name.setText(ent.getDeviceName());
		serialNum.setText(ent.getDeviceSerialNum());
		return v;
	}
	
	/**
	 * The connection is matched by IP in getView, so the device passed here need not be an
	 * instance from the list.
	 */
	public void setCurConnectedDevice(DeviceInfo curConnectedDevice, int workState){
		this.curDeviceEntity = curConnectedDevice;
		this.workState = workState;
	}
}
