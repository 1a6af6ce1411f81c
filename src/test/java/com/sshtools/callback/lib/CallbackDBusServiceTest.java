/*
 * Runs CallbackDBusService against a real dbus-daemon that is launched once for the whole class.
 * The shared service instance puts every state change it hears into a blocking queue. The ordered
 * tests then check the stopped state, start, property reads through the proxy, a second instance
 * following a stop and restart, and a double stop. State carries over from test to test, so the
 * order and the static fields are shared, and each test relies on the one before it.
 */
package com.sshtools.callback.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sshtools.callback.lib.CallbackDBusService.CallbackState;
import com.sshtools.jadbus.lib.JadbusAddress;
import com.sshtools.jadbus.lib.OS;

/**
 * Runs on a dbus-daemon of its own at DBUS_SESSION_BUS_ADDRESS, with the stand-in systemctl first on
 * PATH and the stand-in service's settings in CALLBACK_CFG_DIR (all three set by the build). The
 * tests run in order against one service: started, asked, stopped by another instance, stopped.
 */
@TestMethodOrder(OrderAnnotation.class)
class CallbackDBusServiceTest {

	/**
	 * The same address is used both to launch the daemon and to connect each service instance.
	 */
	static final String ADDRESS = System.getenv("DBUS_SESSION_BUS_ADDRESS");
	static Process daemon;
	static CallbackDBusServiceSettings settings;
	static CallbackDBusService service;
	static final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

	static Process startDaemon(String address) throws Exception {
		// The socket path is the text after the first '=', so "unix:path=/tmp/bus" gives
		// "/tmp/bus". Any stale socket left there is deleted first.
		var path = Paths.get(address.substring(address.indexOf('=') + 1));
		Files.deleteIfExists(path);
		var prc = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address", "--address=" + address)
				.start();
		// Reading the one printed address line blocks until the daemon is listening, so callers
		// can connect as soon as this returns.
		new BufferedReader(new InputStreamReader(prc.getInputStream())).readLine();
		return prc;
	}

	@BeforeAll
	static void startBus() throws Exception {
		daemon = startDaemon(ADDRESS);
		TestSettings.dir = Paths.get(System.getenv("CALLBACK_CFG_DIR"));
		Files.createDirectories(TestSettings.dir);
		// Deleting app.cfg drops settings saved by earlier runs. The setTtl call then writes
		// 120000 ms, which test 3 reads back through the proxy as 120 s.
		Files.deleteIfExists(TestSettings.dir.resolve("app.cfg"));
		settings = new TestSettings();
		settings.setTtl(120_000);
		service = new CallbackDBusService(settings, ADDRESS, false);
		service.addListener((o, n) -> heard.add(o + "->" + n));
	}

	@AfterAll
	static void stopAll() throws Exception {
		// Stop is called only when the service is not already stopped, because a second stop
		// throws "Not started." (see test 5).
		if (service.getState() != CallbackState.STOPPED)
			service.stop();
		daemon.destroy();
		daemon.waitFor();
	}

	@Test
	@Order(1)
	void connectsAndReadsStoppedWithoutService() throws Exception {
		// No service holds the bus name yet, so a proxy still exists but the state reads STOPPED.
		assertNotNull(service.getCallbackDBus());
		assertEquals(CallbackState.STOPPED, service.getState());

		System.setProperty("jadbus.runtimeDir", "target");
		// A second daemon is started at the address JadbusAddress resolves under the target
		// folder: the system bus when running as administrator, otherwise this user's session bus.
		// An instance built without an explicit address must still get a proxy there.
		var standalone = startDaemon(OS.isAdministrator() ? JadbusAddress.systemBus() : JadbusAddress.sessionBus(false));
		try {
			var viaStandalone = new CallbackDBusService(settings, true);
			assertNotNull(viaStandalone.getCallbackDBus());
			assertEquals(CallbackState.STOPPED, viaStandalone.getState());
		} finally {
			standalone.destroy();
			System.clearProperty("jadbus.runtimeDir");
		}
	}

	@Test
	@Order(2)
	void startBringsServiceUp() throws Exception {
		var fresh = new CallbackDBusService(settings, ADDRESS, false);
		fresh.start();
		// The shared instance never called start, yet it must read IDLE too. Its listener's signal
		// arrives asynchronously, hence the 5 s poll.
		assertEquals(CallbackState.IDLE, fresh.getState());
		assertEquals(CallbackState.IDLE, service.getState());
		assertEquals("STARTING->IDLE", heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	@Order(3)
	void proxyAnswersFromService() throws Exception {
		var callback = service.getCallbackDBus();
		assertEquals(120, callback.getTimeToLive());
		assertEquals(settings.getApiVersion(), callback.getAPIVersion());
		settings.setMemo("edited memo");
		// setMemo saves app.cfg, and the service reads the edited file on the next getMemo, so the
		// proxy returns the new text.
		assertEquals("edited memo", callback.getMemo());
		// The expiry time should be the start time plus the TTL in milliseconds, 120000.
		assertEquals(callback.getStartedTime() + 120_000, callback.getExpiryTime());
		callback.sendMessage("hello from the test");
	}

	@Test
	@Order(4)
	void otherInstanceFollowsStopAndRestart() throws Exception {
		var other = new CallbackDBusService(settings, ADDRESS, false);
		BlockingQueue<String> otherHeard = new LinkedBlockingQueue<>();
		other.addListener((o, n) -> otherHeard.add(o + "->" + n));
		// An instance created while the service is running reads IDLE straight away.
		assertEquals(CallbackState.IDLE, other.getState());

		service.stop();
		// Both state changes must arrive, in this order, before the restart, or their events would
		// mix with the restart's.
		assertEquals("IDLE->STOPPING", otherHeard.poll(5, TimeUnit.SECONDS));
		assertEquals("STOPPING->IDLE", otherHeard.poll(5, TimeUnit.SECONDS));

		service.start();
		assertEquals(CallbackState.IDLE, other.getState());
	}

	@Test
	@Order(5)
	void stopStopsAndSecondStopFails() throws Exception {
		service.stop();
		assertEquals(CallbackState.STOPPED, service.getState());
		// A second stop throws "Not started.", the reason stopAll checks the state first.
		var e = assertThrows(IllegalStateException.class, service::stop);
		assertEquals("Not started.", e.getMessage());
	}
}
