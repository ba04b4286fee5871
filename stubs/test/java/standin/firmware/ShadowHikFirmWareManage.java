/*
 * Stands in for the box firmware's identity, read through the native library behind
 * android.hikvision.sysmanage.HikFirmWareManage: a plain serial and product type.
 */
package standin.firmware;

import android.hikvision.sysmanage.HikFirmWareManage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HikFirmWareManage.class)
public class ShadowHikFirmWareManage {

	public static final String SERIAL = "480612357";

	/** An R2 box; the last digit (3) says it supports defence. */
	public static final String PRODUCT_TYPE = "R2-3";

	@Implementation
	protected String readSerialNum() {
		return SERIAL;
	}

	@Implementation
	protected String readProductType() {
		return PRODUCT_TYPE;
	}
}
