/*
 * Tests RemoteControlCenter keep-alive reporting against a CheckNetworkServer echo on a test port.
 * The box is given only a checknetwork service. Each callback result is queued, so the test can
 * assert that nothing arrives while probes are echoed, then true, then false once the echo stops.
 * Cleanup in finally releases the port if an assertion fails.
 */
package com.selnelor.multiscreen.protocol.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.remote.KeepAliveCallBack;
import com.selnelor.multiscreen.protocol.server.CheckNetworkServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlCenterTest {

	private static final int CHECK_NETWORK_PORT = 28921;

	@Test(timeout = 30000)
	public void keepAliveWarnsThenFailsOnceTheBoxStopsEchoing() throws Exception {
		DeviceInfo box = new DeviceInfo("127.0.0.14");
		ServiceInfo checkNetwork = new ServiceInfo();
		checkNetwork.setServicePort(CHECK_NETWORK_PORT);
		box.addService("checknetwork", checkNetwork);
		CheckNetworkServer echo = new CheckNetworkServer(CHECK_NETWORK_PORT);
		echo.start();
		RemoteControlCenter center = new RemoteControlCenter(box);
		final LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		// The period is set before keep-alive starts; the 4 s silent window below spans about four
		// periods.
		center.setKeepAlivePeriod(1000);
		center.remoteKeepAliveToHost(new KeepAliveCallBack() {
			@Override
			public void handleConnectResult(boolean connect) {
				results.add(connect);
			}
		});
		try {
			// Echoed probes keep the count full: nothing to report.
			assertNull(results.poll(4, TimeUnit.SECONDS));
			echo.stop();
			// Unanswered, the count runs down: a weak link, then a lost one (no service list to
			// reconnect to).
			assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
			assertEquals(Boolean.FALSE, results.poll(10, TimeUnit.SECONDS));
		} finally {
			center.destroy();
			// Stops the echo again for the case where an assertion failed before the stop inside
			// the try.
			echo.stop();
		}
	}
}
