package com.sshtools.callback.lib;

import java.nio.file.Path;

/** Settings kept in a folder of the test's own (set before construction), off /etc and the home folder. */
class TestSettings extends CallbackDBusServiceSettings {
	/**
	 * Static so each test can point it at its own folder before building settings.
	 */
	static Path dir;

	@Override
	protected Path getMainCfg() {
		return dir.resolve("callback-service.cfg");
	}

	@Override
	protected Path getCfgDir() {
		return dir;
	}
}
