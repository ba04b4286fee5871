/*
 * Detects shakes from the accelerometer and reports each one to an OnShakeListener once the
 * shaking has stopped. onSensorChanged samples at most once every 70 ms and turns the change in
 * acceleration into a speed. The first reading above the threshold marks a shake as begun and
 * schedules a check on a private HandlerThread; later readings above the threshold set
 * isNewShaked. Each check fires the listener only if no new reading passed the threshold during
 * the last 300 ms, and otherwise it schedules itself again. The constructor calls start; stop
 * unregisters the listener and ends the thread.
 */
package com.hikvision.videoboxtools.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ShakeManager implements SensorEventListener
{

	/**
	 * Compared with the speed value computed in onSensorChanged, which is scaled by 10000.
	 */
	private static final int SPEED_SHRESHOLD = 1000;
	/**
	 * The minimum time in ms between two readings that are processed.
	 */
	private static final int UPTATE_INTERVAL_TIME = 70;
	private CheckShakeHandler checkShakeHanndler=null;
	/**
	 * This is the message's what code. It has the same value as the wait time below, but the two
	 * play different roles.
	 */
	private static final int CHECK_SHAKE  =  300;
	private static final int CHECK_SHAKE_WAIT_TIME  =  300;
	private SensorManager sensorManager;
	private Sensor sensor;
	private long lastUpdateTime;
	private float lastX;
	private float lastY;
	private float lastZ;
	private Context mContext;
	private OnShakeListener onShakeListener;
	private boolean isBeginShaked = false;
	private boolean isNewShaked = false;
	public interface OnShakeListener
	{
		void onShake();
	}

	@SuppressLint("HandlerLeak")
    private class CheckShakeHandler extends Handler{
		public CheckShakeHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case CHECK_SHAKE:
				// This runs on the handler thread, so the listener is called there, not on the
				// main thread.
				if (isBeginShaked && !isNewShaked)
				{
					if (onShakeListener != null)
					{
						onShakeListener.onShake();
					}
					isBeginShaked = false;
				}
				else
				{
					// New shaking came in during the window, so the check waits another 300 ms.
					sendEmptyMessageDelayed(CHECK_SHAKE, CHECK_SHAKE_WAIT_TIME);
				}
				// Clearing the flag on both branches makes each check judge only the 300 ms since
				// the previous one.
				isNewShaked = false;
				break;
			}
		}
		
	}
	public ShakeManager(Context c)
	{
		mContext = c;
		// The sensor is registered here, so a shake before setOnShakeListener is called reaches no
		// listener.
		start();
	}

	public void start()
	{
		// The existing handler thread is reused when start runs again without a stop.
		if (checkShakeHanndler == null)
		{
			HandlerThread thread = new HandlerThread("");
			thread.start();
			checkShakeHanndler = new CheckShakeHandler(thread.getLooper());
		}
		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{// 获取加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// 注册传感器监听器
		if (sensor != null)
		{
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		else
		{
			Log.e("Sensor", "get sensor error");
		}
	}

	public void stop()
	{
		sensorManager.unregisterListener(this);
		// The handler thread ends here and drops a pending check, so the shake it was checking is
		// cleared too; otherwise a later start could never schedule a check.
		if (checkShakeHanndler != null)
		{
			checkShakeHanndler.getLooper().quit();
		}
		isBeginShaked = false;
		checkShakeHanndler=null;
	}

	public void setOnShakeListener(OnShakeListener listener)
	{
		onShakeListener = listener;
	}

	public void onSensorChanged(SensorEvent event)
	{
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Readings that arrive too soon are dropped without updating the last values, so the next
		// reading is compared with the last one that was kept.
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;
		// 传感器信息改变时执行该方法
		float[] values = event.values;
		float currentX = values[0];
		float currentY = values[1];
		float currentZ = values[2];
		float deltaX = currentX - lastX;
		float deltaY = currentY - lastY;
		float deltaZ = currentZ - lastZ;
		lastX = currentX;
		lastY = currentY;
		lastZ = currentZ;

	    // Deltas of 3, 4 and 0 over 100 ms give 5/100*10000 = 500, which is below the threshold.
	    // Deltas of 6, 8 and 0 give 10/100*10000 = 1000, which counts. The first reading is
	    // compared with the starting values of 0.
	    double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ 	* deltaZ)/ timeInterval * 10000;
		// 达到速度阀值
		if (speed >= SPEED_SHRESHOLD)
		{
			if (!isBeginShaked)
			{
				isBeginShaked = true;
				if(checkShakeHanndler!=null){
					checkShakeHanndler.sendEmptyMessageDelayed(CHECK_SHAKE, CHECK_SHAKE_WAIT_TIME);
				}
			}
			else
			{
				isNewShaked = true;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
