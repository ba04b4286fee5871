/*
 * Checks under Robolectric what the firmware facade classes return here: the alarm manager reports
 * success with empty results, HikFirmWareManage reads serial and product type as
 * ShadowHikFirmWareManage defines them, the network check gives NETDA_OK, and a vinput send
 * returns 0.
 */
package android.hikvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hikvision.alarm.AlarmConstant;
import android.hikvision.alarm.AlarmManager;
import android.hikvision.alarm.AlarmSchedule;
import android.hikvision.sysmanage.HikFirmWareManage;
import android.hikvision.sysmanage.HikNetCheck;
import android.hikvision.sysmanage.HikVInput;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.firmware.ShadowHikFirmWareManage;

/**
 * The firmware facades on the stand-in: native calls answer with nothing found and success, and
 * the box's identity comes from the shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFacadesTest {

	@Test
	public void facadeCallsReturnTheFirmwareValues() {
		AlarmManager alarm = AlarmManager.getInstance();
		// release sits in finally, so it runs even when an assertion above fails.
		try {
			ArrayList<AlarmSchedule> schedule = new ArrayList<AlarmSchedule>();
			schedule.add(new AlarmSchedule(0x7f, 8, 30, AlarmConstant.MODE_OUT_HOME));
			assertEquals(0, alarm.setSchedule(schedule));
			// Finding an equal new AlarmSchedule in a HashSet requires AlarmSchedule's equals and
			// hashCode to agree for the same four arguments.
			assertTrue(new HashSet<AlarmSchedule>(schedule).contains(new AlarmSchedule(0x7f, 8, 30, AlarmConstant.MODE_OUT_HOME)));
			// setSchedule returned 0, yet getSchedule comes back empty: the schedule is not read
			// back here.
			assertTrue(alarm.getSchedule().isEmpty());
			assertTrue(alarm.getDeviceInfo(false).isEmpty());
			assertEquals(0, alarm.getDeviceNum());
			assertEquals(0, alarm.setDeviceDefence("000000001", true));
			assertFalse(alarm.isDefaultDefence(AlarmConstant.ALARM_TYPE_DOOR));
			assertNull(alarm.addDeviceBySerial("000000001"));
		} finally {
			AlarmManager.release();
		}

		HikFirmWareManage firm = new HikFirmWareManage();
		assertEquals(ShadowHikFirmWareManage.SERIAL, firm.readSerialNum());
		assertEquals(ShadowHikFirmWareManage.PRODUCT_TYPE, firm.readProductType());
		assertNull(firm.readFirmWare());

		HikNetCheck net = new HikNetCheck();
		assertEquals(HikNetCheck.NETDA_OK, net.testNetWorkState(HikNetCheck.WIFI));
		assertNull(net.ping("127.0.0.1", HikNetCheck.WIFI, 1000));

		assertEquals(0, new HikVInput().hikvinput_send(1, 0, 1, 0, 0));
	}
}
