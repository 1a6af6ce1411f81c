/*
 * Checks CallbackDBusServiceSettings through TestSettings, which reads callback-service.cfg and
 * app.cfg from a JUnit temporary folder. The tests cover defaults with no files, the main file
 * merged with app.cfg, the address taken from system properties, every keyword and a malformed
 * network-share. They also cover setters that save, notify listeners and read back, and the reload
 * of edited or new files. The static TestSettings.dir must point at the folder before any
 * TestSettings is constructed, because both of its paths resolve against it.
 */
package com.sshtools.callback.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.callback.lib.CallbackDBusServiceSettings.Mode;

class CallbackDBusServiceSettingsTest {

	/**
	 * JUnit gives each test method a new empty folder, so no cfg file carries over from one test
	 * to the next.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void useTempDir() {
		// This runs before every test body, so each TestSettings built in the test resolves its
		// files in that test's own folder.
		TestSettings.dir = dir;
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
	}

	private static String addresses(CallbackDBusServiceSettings settings) {
		// Each address is written as host:port and the entries are joined with commas, for example
		// "a:1,b:2". An address with no port shows as -1, as in "h3:-1".
		return settings.getAddresses().stream().map(a -> a.getHostname() + ":" + a.getPort())
				.collect(Collectors.joining(","));
	}

	@Test
	void defaultsWithoutFilesAndMergeOfMainFileAndAppCfg() throws Exception {
		var settings = new TestSettings();
		// With no files present, the expected defaults are localhost:4022, LEGACY mode, a TTL of
		// 3600000 ms (one hour), API version 2 and no memo.
		assertEquals("localhost", settings.getHostname());
		assertEquals(4022, settings.getPort());
		assertEquals(Mode.LEGACY, settings.getMode());
		assertEquals(3600_000, settings.getTtl());
		assertEquals(2, settings.getApiVersion());
		assertNull(settings.getMemo());

		write("callback-service.cfg", "memo main\nttl 10\naddress a:1\npermanent\n");
		write("app.cfg", "memo app\naddress b:2\n");
		// With both files present, the memo from app.cfg ("app") wins over "main". The ttl and
		// permanent lines, which appear only in the main file, still apply. Addresses from both
		// files are kept, main first.
		settings = new TestSettings();
		assertEquals("app", settings.getMemo());
		assertEquals(10, settings.getTtl());
		assertTrue(settings.isPermanent());
		assertEquals("a:1,b:2", addresses(settings));
	}

	@Test
	void fallbackAddressFromSystemProperties() {
		// These properties should supply the address when no file lists one. The finally block
		// clears them so that later tests in the same JVM do not see them.
		System.setProperty("callbackserver", "cb.example");
		System.setProperty("callbackport", "4100");
		try {
			assertEquals("cb.example:4100", addresses(new TestSettings()));
		} finally {
			System.clearProperty("callbackserver");
			System.clearProperty("callbackport");
		}
	}

	@Test
	void readsEveryKeyword() throws Exception {
		// The hostname and port lines form the first address (h1:5000), and the address lines
		// follow it. The memo keeps the rest of its line, spaces included.
		write("app.cfg", "# comment\nmemo Hello there\nhostname h1\nport 5000\naddress h2:6000\naddress h3\n"
				+ "mode unauthenticated-operator\nttl 60000\npermanent\nshare-shell\nshare-desktop\n"
				+ "network-share web:WEB:http://x:8080\nmount /a:sftp://y\napi-version 1\n");
		var settings = new TestSettings();
		assertEquals("Hello there", settings.getMemo());
		assertEquals("h1:5000,h2:6000,h3:-1", addresses(settings));
		assertEquals(Mode.UNAUTHENTICATED_OPERATOR, settings.getMode());
		assertEquals(60000, settings.getTtl());
		assertTrue(settings.isPermanent());
		assertTrue(settings.isShareShell());
		assertTrue(settings.isShareDesktop());
		var share = settings.getNetworkShares().iterator().next();
		assertEquals("web WEB http://x:8080", share.getName() + " " + share.getType() + " " + share.getUri());
		var mount = settings.getMounts().iterator().next();
		assertEquals("/a sftp://y", mount.getPath() + " " + mount.getVfsUri());
		assertEquals(1, settings.getApiVersion());
	}

	@Test
	void networkShareWithoutTypeIsAnError() throws Exception {
		// "web:http" gives only a name and a URI with no type, so the constructor is expected to
		// throw.
		write("app.cfg", "network-share web:http\n");
		var e = assertThrows(IllegalStateException.class, TestSettings::new);
		assertTrue(e.getMessage().contains("Incorrect network-share format"));
	}

	@Test
	void settersSaveTellListenersAndReadBack() throws Exception {
		var settings = new TestSettings();
		List<String> heard = new ArrayList<>();
		settings.addListener((o, n) -> heard.add(o + "->" + n));
		// Each setter should call the listener once with "old->new". setAddresses makes a fifth
		// event whose text is not checked, which is why only the first four are compared.
		settings.setMemo("a memo");
		settings.setMode(Mode.UNAUTHENTICATED_OPERATOR);
		settings.setTtl(60000);
		settings.setPermanent(true);
		settings.setAddresses("a,b:5000");
		assertEquals(List.of("null->a memo", "LEGACY->UNAUTHENTICATED_OPERATOR", "3600000->60000", "false->true"),
				heard.subList(0, 4));
		assertEquals(5, heard.size());
		assertFalse(Files.exists(dir.resolve("app.cfg.tmp")));

		// A new instance reads the saved app.cfg. The entry "a" has no port, so it gets the
		// default 4022.
		var again = new TestSettings();
		assertEquals("a memo", again.getMemo());
		assertEquals(Mode.UNAUTHENTICATED_OPERATOR, again.getMode());
		assertEquals(60000, again.getTtl());
		assertTrue(again.isPermanent());
		assertEquals("a:4022,b:5000", addresses(again));

		// With app.cfg deleted, repeating the same values must add no events and write no file.
		// This shows that a setter given its current value neither notifies nor saves.
		Files.delete(dir.resolve("app.cfg"));
		settings.setMemo("a memo");
		settings.setMode(Mode.UNAUTHENTICATED_OPERATOR);
		settings.setTtl(60000);
		settings.setPermanent(true);
		settings.setAddresses("a,b:5000");
		assertEquals(5, heard.size());
		assertFalse(Files.exists(dir.resolve("app.cfg")));
	}

	@Test
	void editedOrNewFilesArePickedUp() throws Exception {
		write("app.cfg", "memo one\nmount /a:sftp://y\n");
		var settings = new TestSettings();
		assertEquals("one", settings.getMemo());
		assertEquals(1, settings.getMounts().size());

		var cfg = dir.resolve("app.cfg");
		write("app.cfg", "memo two\n");
		// The modified time is pushed 10 s ahead so the rewritten file has a later time than the
		// one first read, even where timestamps are coarse.
		Files.setLastModifiedTime(cfg, FileTime.fromMillis(Files.getLastModifiedTime(cfg).toMillis() + 10_000));
		assertEquals("two", settings.getMemo());
		// After the reload the mount list is empty, so reloading replaces the earlier values
		// rather than adding to them.
		assertTrue(settings.getMounts().isEmpty());

		// A main file created after construction is picked up on the next get, without a new
		// instance.
		write("callback-service.cfg", "ttl 5\n");
		assertEquals(5, settings.getTtl());
	}
}
