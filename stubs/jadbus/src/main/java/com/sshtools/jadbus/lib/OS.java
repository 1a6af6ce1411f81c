/* Stand-in for the maker's OS helper: tells the platform and whether this process has administrator rights. */
package com.sshtools.jadbus.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class OS {

	private OS() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	/**
	 * Root (user id 0) on Unix; on Windows, a process that may list the server's
	 * sessions, which only an elevated one can.
	 */
	public static boolean isAdministrator() {
		try {
			if (isWindows())
				return new ProcessBuilder("net", "session").start().waitFor() == 0;
			return ((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid")) == 0;
		} catch (IOException | UnsupportedOperationException e) {
			return "root".equals(System.getProperty("user.name"));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
