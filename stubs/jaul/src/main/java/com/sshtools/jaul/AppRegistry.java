/*
 * Stand-in for the maker's registry of installed applications: lists the applications registered
 * on this machine, kept in the system preferences under node "/com/sshtools/jaul/apps" (one child
 * node per application id, holding its folder under the key "dir").
 */
package com.sshtools.jaul;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class AppRegistry {

	public static final class App {
		private final String id;
		private final Path dir;

		App(String id, Path dir) {
			this.id = id;
			this.dir = dir;
		}

		public String getId() {
			return id;
		}

		public Path getDir() {
			return dir;
		}
	}

	private static final AppRegistry INSTANCE = new AppRegistry();

	public static AppRegistry get() {
		return INSTANCE;
	}

	public List<App> getApps() {
		var apps = new ArrayList<App>();
		try {
			var node = Preferences.systemRoot().node("com/sshtools/jaul/apps");
			for (var id : node.childrenNames()) {
				var dir = node.node(id).get("dir", null);
				if (dir != null)
					apps.add(new App(id, Paths.get(dir)));
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Failed to read the application registry.", e);
		}
		return apps;
	}
}
