/*
 * Defines protocol constants (XML entities, default serial and device names, the discovery
 * multicast address and port) and three independent static helpers. The helpers read a capability
 * bit from the last character of a device type string, load the R2 default device name from
 * resources, and escape the five XML special characters. They share no state and can be called in
 * any order.
 */
package com.hikvision.multiscreen.protocol.utils;

import android.content.Context;

import com.hikvision.multiserverjar.R;

/**
 * 系统常量
 * 
 */
public class ConstantUitl {
    public static final int VERSION_CODE_NOT_SEND_NEW_PROTOCOL = 1;

    public static final String VERSION_CODE_MINIMUM = "0";

    public static final String CHAR_AND = "&";

    public static final String CHAR_AND_TRANSFER = "&amp;";

    public static final String CHAR_LESS = "<";

    public static final String CHAR_LESS_TRANSFER = "&lt;";

    public static final String CHAR_MORE = ">";

    public static final String CHAR_MORE_TRANSFER = "&gt;";

    public static final String CHAR_SINGLE_QUOTE = "'";

    public static final String CHAR_SINGLE_QUOTE_TRANSFER = "&apos;";

    public static final String CHAR_DOUBLE_QUOTE = "\"";

    public static final String CHAR_DOUBLE_QUOTE_TRANSFER = "&quot;";

    public static final String DEFAULT_SERIAL_NUM = "000000000";

    public static final String DETFAUL_R1_DEVICE_NAME = "R1";

	public static final int DETFAUL_DISCOVERY_MULTI_PORT = 2012;

	public static final String DETFAUL_DEVICEDISCOVERY_SERVICE_IP = "239.255.255.100";
    
    public static final String SUPPOR_DEFENSE_TRUE = "3";
    public static final String SUPPOR_DEFENSE_FALSE = "2";

    /**
     * 判断告警类型是否支持（设备类型最后一位的第 2 位）
     */
    public static boolean judgeAlarmSupportAble(String deviceType) {
        // Only the final character is read, as a decimal digit, and its value-2 bit is tested. For
        // example, a type ending in "5" gives 5 = 0b101, so the bit is clear and the result is
        // false; endings "3" or "7" give true.
        boolean support = false;
        try {
            int defenseAbility = Integer.parseInt(deviceType.substring(deviceType.length() - 1, deviceType.length()));
            if ((defenseAbility & 2) == 2) {
                support = true;
            }
        } catch (Exception e) {
            // A null or empty deviceType, or a last character that is not a digit, throws above
            // and lands here. The result then stays false.
            LogTool.e("devTypev: invalid type " + deviceType);
        }
        return support;
    }

    /**
     * 从资源文件获取 R2 默认设备名称
     */
    public static String getDefaultR2DeviceName(Context context)
    {
        // Resolved through the given context's resources, so the name follows that context's
        // current configuration and language.
        return context.getResources().getString(R.string.default_R2_device_name);
    }
    
    /**
     * 替换带转义的特殊字符
     * @param source 待替换字符串
     * @return 替换完转义字符后的字符串
     */
    public static String replaceSepcialCharsInXml(String source){
    	String result = source;
    	// Each index only records whether its character occurs; -1 skips the matching replace
    	// below.
    	int indexOfSign = result.indexOf(CHAR_AND);
    	int indexOfLess = result.indexOf(CHAR_LESS);
		int indexOfMore = result.indexOf(CHAR_MORE);
		int indexOfSingle = result.indexOf(CHAR_SINGLE_QUOTE);
		int indexOfDouble = result.indexOf(CHAR_DOUBLE_QUOTE);
		// '&' must be escaped first, or the '&' inside "&lt;" and the later entities would become
		// "&amp;lt;". The indices above stay valid because no replacement text adds any of the
		// other four characters. A null source throws before this point.
		if(indexOfSign != -1){
			result = result.replace(CHAR_AND,CHAR_AND_TRANSFER);
		}
		if(indexOfLess != -1){
			result = result.replace(CHAR_LESS,CHAR_LESS_TRANSFER);
		}
		if(indexOfMore != -1){
			result = result.replace(CHAR_MORE,CHAR_MORE_TRANSFER);
		}
		if(indexOfSingle != -1){
			result = result.replace(CHAR_SINGLE_QUOTE,CHAR_SINGLE_QUOTE_TRANSFER);
		}
		if(indexOfDouble != -1){
			result = result.replace(CHAR_DOUBLE_QUOTE,CHAR_DOUBLE_QUOTE_TRANSFER);
		}
    	// Example: a<b & "c" first becomes a<b &amp; "c", then a&lt;b &amp; "c", then a&lt;b &amp;
    	// &quot;c&quot;.
    	return result;
    }

}
