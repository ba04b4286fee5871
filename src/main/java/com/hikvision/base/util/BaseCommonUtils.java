package com.hikvision.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and size formatting shared by the app's lists.
 */
public class BaseCommonUtils {

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String formatDate(long time, String format) {
		return formatDate(new Date(time), format);
	}

	/**
	 * Binary units with one decimal place: 512 gives "512B", 1536 gives "1.5KB".
	 */
	public static String sizeToStringOneLeft(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		if (size >= gb) {
			return String.format("%.1fGB", (float) size / gb);
		} else if (size >= mb) {
			return String.format("%.1fMB", (float) size / mb);
		} else if (size >= kb) {
			return String.format("%.1fKB", (float) size / kb);
		}
		return size + "B";
	}

	/**
	 * Negative when date1 is earlier than date2, 0 when equal (or unparsable), positive when later.
	 */
	public static int compareDate(String date1, String date2, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		try {
			return sdf.parse(date1).compareTo(sdf.parse(date2));
		} catch (ParseException e) {
			return 0;
		}
	}
}
