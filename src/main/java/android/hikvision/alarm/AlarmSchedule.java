/*
 * Value object for one schedule entry: a day bit mask, an hour, a minute and a defence mode,
 * passed to and from AlarmManager's schedule calls. Equality and hashing use all four ints.
 * Through Parcelable, writeToParcel and the Parcel constructor move the same four ints in the same
 * order: days, hour, min, mode.
 */
package android.hikvision.alarm;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmSchedule implements Parcelable {
	/**
	 * 星期(0~7位 对应 周一~周日)
	 */
	private int days;
	/**
	 * 设定的小时
	 */
	private int hour;
	/**
	 * 设定的分钟
	 */
	private int min;
	/**
	 * 安防模式
	 * @see AlarmConstant#MODE_IN_HOME
	 * @see AlarmConstant#MODE_OUT_HOME
	 * @see AlarmConstant#MODE_IN_SLEEP
	 * @see AlarmConstant#MODE_CLOSED
	 * @see AlarmConstant#MODE_24_HOUR
	 */
	private int mode;
	
	public AlarmSchedule(int days, int hour, int min, int mode) {
		super();
		this.days = days;
		this.hour = hour;
		this.min = min;
		this.mode = mode;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; changing the order on one
	 * side only would silently swap values.
	 */
	public AlarmSchedule(Parcel parcel) {
		super();
		this.days = parcel.readInt();
		this.hour = parcel.readInt();
		this.min = parcel.readInt();
		this.mode = parcel.readInt();
	}
	
	/**
	 * 获取星期(0~7位 对应 周一~周日)
	 */
	public int getDays() {
		return days;
	}
	/**
	 * 获取设定的小时
	 */
	public int getHour() {
		return hour;
	}
	/**
	 * 获取设定的分钟
	 */
	public int getMin() {
		return min;
	}
	/**
	 * 获取安防模式
	 * @see AlarmConstant#MODE_IN_HOME
	 * @see AlarmConstant#MODE_OUT_HOME
	 * @see AlarmConstant#MODE_IN_SLEEP
	 * @see AlarmConstant#MODE_CLOSED
	 * @see AlarmConstant#MODE_24_HOUR
	 */
	public int getMode() {
		return mode;
	}
	/**
	 * 设置星期(0~7位 对应 周一~周日)
	 */
	public void setDays(int days) {
		this.days = days;
	}
	/**
	 * 设置定的小时
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}
	/**
	 * 设置设定的分钟
	 */
	public void setMin(int min) {
		this.min = min;
	}
	/**
	 * 设置安防模式
	 * @see AlarmConstant#MODE_IN_HOME
	 * @see AlarmConstant#MODE_OUT_HOME
	 * @see AlarmConstant#MODE_IN_SLEEP
	 * @see AlarmConstant#MODE_CLOSED
	 * @see AlarmConstant#MODE_24_HOUR
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof AlarmSchedule) {
			AlarmSchedule as = (AlarmSchedule) obj;
			// Equal only when days, hour, minute and mode all match. A null or another type fails
			// the instanceof test and gives false.
			if (as.days == days && as.hour == hour && as.min == min && as.mode == mode) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// Mixes the same four fields as equals with multiplier 31, so equal schedules hash alike.
		// For example, days 1, hour 8, min 30, mode 2 gives (39*31+30)*31+2 = 1239*31+2 = 38411.
		return ((days * 31 + hour) * 31 + min) * 31 + mode;
	}
	/* --------------------------------序列化部分支持----------------------------------  */	
	public static final Parcelable.Creator<AlarmSchedule> CREATOR = new Creator<AlarmSchedule>() {
		
		@Override
		public AlarmSchedule[] newArray(int size) {
			return new AlarmSchedule[size];
		}
		
		@Override
		public AlarmSchedule createFromParcel(Parcel in) {
			return new AlarmSchedule(in);
		}
	};

	@Override
	public int describeContents() {
		// Only ints are written, no file descriptors, so the contents flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.days);
		parcel.writeInt(this.hour);
		parcel.writeInt(this.min);
		parcel.writeInt(this.mode);
	}

}
