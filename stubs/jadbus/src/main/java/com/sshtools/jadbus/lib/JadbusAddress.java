/*
 * Stand-in for the maker's address helper of its standalone D-Bus daemon: the unix socket
 * addresses where that daemon listens for the system bus and for this user's session bus. The
 * folder is the system property jadbus.runtimeDir, else java.io.tmpdir.
 */
package com.sshtools.jadbus.lib;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class JadbusAddress {

	private JadbusAddress() {
	}

	public static String systemBus() {
		return address("jadbus-system-bus", false);
	}

	/**
	 * @param listen true for the form a daemon built on dbus-java listens on, false
	 *               for the form a client connects to
	 */
	public static String sessionBus(boolean listen) {
		return address("jadbus-session-bus-" + System.getProperty("user.name"), listen);
	}

	private static String address(String socket, boolean listen) {
		Path dir = Paths.get(System.getProperty("jadbus.runtimeDir", System.getProperty("java.io.tmpdir")));
		return "unix:path=" + dir.toAbsolutePath().resolve(socket) + (listen ? ",listen=true" : "");
	}
}
