/*
 * Keeps the callback service settings in memory, loaded from a main configuration file and then
 * from an app.cfg in a configuration directory, so scalar values from app.cfg win while flags can
 * only ever be switched on. Getters call checkLoad, which reloads everything when either file has
 * appeared or its modification time has changed. Setters compare against the in-memory value and,
 * only on a change, call saveSettings. That method rewrites app.cfg with the whole current state,
 * records the file's new modification time and then tells every listener. File locations depend on
 * isActAsAdministrator and the operating system name.
 */
package com.sshtools.callback.lib;

import com.sshtools.jadbus.lib.OS;
import com.sshtools.jaul.AppRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the ability to load and save settings for the service, as well as
 * informing listeners of settings changes.
 */
public class CallbackDBusServiceSettings {

	/**
	 * Called after app.cfg has been rewritten, with the old and new value of the one setting that
	 * changed; the value types differ per setter (Boolean, Long, String, Mode or a Set of
	 * addresses).
	 */
	public interface Listener {

		void changed(Object oldVal, Object newVal);
	}

	public enum Mode {
		UNAUTHENTICATED_OPERATOR, LEGACY
	}

	public static class Mount {
		private final String path;
		private final String vfsUri;

		public Mount(String spec) {
			int idx = spec.indexOf(':');
			path = spec.substring(0, idx);
			vfsUri = spec.substring(idx + 1);
		}

		public Mount(String path, String vfsUri) {
			super();
			this.path = path;
			this.vfsUri = vfsUri;
		}

		public String getPath() {
			return path;
		}

		public String getVfsUri() {
			return vfsUri;
		}

		/**
		 * Hashing and equality use only the path, so the mounts set holds at most one mount per
		 * path and a later one with the same path is not added.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Mount other = (Mount) obj;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Mount [path=" + path + ", vfsUri=" + vfsUri + "]";
		}

	}

	public static class NetworkShare {
		public enum Type {
			WEB, PORT
		}

		private final Type type;
		private final String uri;
		private final String name;

		public NetworkShare(String name, Type type, String uri) {
			super();
			this.name = name;
			this.type = type;
			this.uri = uri;
		}

		public String getName() {
			return name;
		}

		public Type getType() {
			return type;
		}

		public String getUri() {
			return uri;
		}

		/**
		 * Hashing and equality use only the name, so the shares set keeps the first share read for
		 * each name.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NetworkShare other = (NetworkShare) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "NetworkShare [type=" + type + ", uri=" + uri + ", name=" + name + "]";
		}

	}

	/**
	 * Restored by loadSettings and used whenever no ttl line is read.
	 */
	private static final long DEFAULT_TTL = 3600_000;

	private long ttl = DEFAULT_TTL;
	private boolean shareDesktop;
	private boolean shareShell;
	private Set<NetworkShare> networkShares = new LinkedHashSet<>();
	private Set<Mount> mounts = new LinkedHashSet<>();
	private Mode mode = Mode.LEGACY;
	private Set<CallbackServerAddress> addresses = new LinkedHashSet<>();
	/**
	 * A plain list, iterated by saveSettings while it holds the object lock.
	 */
	private List<Listener> listeners = new ArrayList<>();
	private String memo;
	private boolean permanent;
	private int apiVersion = 2;
	/**
	 * Set to -1 when app.cfg was absent at the last load; checkLoad compares this value with the
	 * file's current time.
	 */
	private long lastFileModTime;
	private long lastMainFileModTime;
	private static final Logger LOG = LoggerFactory.getLogger(CallbackDBusServiceSettings.class);

	/**
	 * Loads at once, which also creates the configuration directory if it is missing.
	 */
	public CallbackDBusServiceSettings() {
		loadSettings();
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	public boolean isShareDesktop() {
		checkLoad();
		return shareDesktop;
	}

	/**
	 * Does not call checkLoad, so it returns the value from the most recent load.
	 */
	public int getApiVersion() {
		return apiVersion;
	}

	public Mode getMode() {
		checkLoad();
		return mode;
	}

	public String getMemo() {
		checkLoad();
		return memo;
	}

	public void setMemo(String memo) {
		// Compares with the in-memory value without calling checkLoad first; the save writes every
		// setting, not just the memo.
		if (!Objects.equals(memo, this.memo)) {
			var oldMemo = this.memo;
			this.memo = memo;
			saveSettings(oldMemo, memo);
		}
	}

	public void setMode(Mode mode) {
		if (!Objects.equals(mode, this.mode)) {
			var oldMode = this.mode;
			this.mode = mode;
			saveSettings(oldMode, mode);
		}
	}

	public void setShareDesktop(boolean shareDesktop) {
		if (!Objects.equals(shareDesktop, this.shareDesktop)) {
			var wasShare = this.shareDesktop;
			this.shareDesktop = shareDesktop;
			saveSettings(wasShare, shareDesktop);
		}
	}

	public boolean isPermanent() {
		checkLoad();
		return permanent;
	}

	public void setPermanent(boolean permanent) {
		if (!Objects.equals(permanent, this.permanent)) {
			var wasPermanent = this.permanent;
			this.permanent = permanent;
			saveSettings(wasPermanent, permanent);
		}
	}

	public boolean isShareShell() {
		checkLoad();
		return shareShell;
	}

	public void setShareShell(boolean shareShell) {
		if (!Objects.equals(shareShell, this.shareShell)) {
			var wasShare = this.shareShell;
			this.shareShell = shareShell;
			saveSettings(wasShare, shareShell);
		}
	}

	public Set<NetworkShare> getNetworkShares() {
		checkLoad();
		return networkShares;
	}

	public Set<Mount> getMounts() {
		checkLoad();
		return mounts;
	}

	/**
	 * The first address in insertion order stands for the host; with no addresses the result is
	 * "localhost".
	 */
	public String getHostname() {
		checkLoad();
		return addresses.isEmpty() ? "localhost" : addresses.iterator().next().getHostname();
	}

	/**
	 * Each argument may hold comma-separated entries of "host:port" or "host"; a bare host takes
	 * the current port. With port 4022, ("a:1,b") gives {a:1, b:4022}.
	 */
	public void setAddresses(String... addresses) {
		var port = getPort();
		Set<CallbackServerAddress> addr = new LinkedHashSet<>();
		for (var address : addresses) {
			for (var part : address.split(",")) {
				var parts = part.split(":");
				addr.add(parts.length > 1 ? new CallbackServerAddress(parts[0], Integer.parseInt(parts[1]))
						: new CallbackServerAddress(parts[0], port));
			}
		}
		// Set equality compares address, hostname and port of every entry, so an identical list
		// causes no save and no listener call.
		if (!Objects.equals(addr, this.addresses)) {
			var wasAddr = this.addresses;
			this.addresses = addr;
			saveSettings(wasAddr, addr);
		}
	}

	/**
	 * Keeps the first address's port, or 4022, and replaces the whole address set with a single
	 * entry.
	 */
	public void setHostname(String hostname) {
		var port = addresses.isEmpty() ? 4022 : addresses.iterator().next().getPort();
		setAddresses(hostname + ":" + port);
	}

	public int getPort() {
		checkLoad();
		return addresses.isEmpty() ? 4022 : addresses.iterator().next().getPort();
	}

	/**
	 * Keeps the first address's host, or "localhost", and likewise replaces the address set with
	 * one entry.
	 */
	public void setPort(int port) {
		var hostname = addresses.isEmpty() ? "localhost" : addresses.iterator().next().getHostname();
		setAddresses(hostname + ":" + port);
	}

	public long getTtl() {
		checkLoad();
		return ttl;
	}

	public void setTtl(long ttl) {
		if (!Objects.equals(ttl, this.ttl)) {
			var wasTtl = this.ttl;
			this.ttl = ttl;
			saveSettings(wasTtl, ttl);
		}
	}

	public Set<CallbackServerAddress> getAddresses() {
		checkLoad();
		return addresses;
	}

	/**
	 * Every field is reset to its default first, so a line removed from a file stops having any
	 * effect after a reload.
	 */
	private synchronized void loadSettings() {
		shareDesktop = false;
		shareShell = false;
		addresses.clear();
		mode = Mode.LEGACY;
		ttl = DEFAULT_TTL;
		networkShares.clear();
		mounts.clear();
		permanent = false;
		apiVersion = 2;
		memo = null;
		// The main file is read before app.cfg, letting app.cfg override single values and add to
		// the sets.
		var mainCfgFile = getMainCfg();
		if (Files.exists(mainCfgFile)) {
			LOG.info(String.format("Loading settings from %s", mainCfgFile));
			read(mainCfgFile);
			lastMainFileModTime = getLastModified(mainCfgFile);
		} else {
			lastMainFileModTime = -1;
		}
		var cfgFile = getCfgDir().resolve("app.cfg");
		if (Files.exists(cfgFile)) {
			LOG.info(String.format("Loading settings from %s", cfgFile));
			read(cfgFile);
			lastFileModTime = getLastModified(cfgFile);
		} else {
			lastFileModTime = -1;
			LOG.info(String.format("No settings at %s, using defaults", cfgFile));
		}

		// The fallback address comes from system properties, with the same default port as getPort.
		if (addresses.isEmpty())
			addresses.add(new CallbackServerAddress(System.getProperty("callbackserver", "localhost"),
					Integer.parseInt(System.getProperty("callbackport", "4022"))));
	}

	/**
	 * Lines are trimmed; blank lines and lines starting with "#" are skipped. The text before the
	 * first space is the command and the rest is its argument. Unknown commands are ignored.
	 */
	public void read(Path cfgFile) {
		try (BufferedReader r = Files.newBufferedReader(cfgFile)) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith("#") && !line.equals("")) {
					var i = line.indexOf(' ');
					var cmd = line;
					if (i != -1) {
						cmd = line.substring(0, i);
						line = line.substring(i + 1);
					}
					if (cmd.equals("share-desktop"))
						shareDesktop = true;
					else if (cmd.equals("memo"))
						memo = line;
					else if (cmd.equals("share-shell"))
						shareShell = true;
					else if (cmd.equals("permanent"))
						permanent = true;
					else if (cmd.equals("api-version"))
						apiVersion = Integer.parseInt(line);
					else if (cmd.equals("hostname")) {
						// Without an existing address, a hostname creates one with port -1; a
						// later port line fills it in. So "hostname h" then "port 22" gives h:22.
						if (addresses.isEmpty())
							addresses.add(new CallbackServerAddress(line, -1));
						else
							addresses.iterator().next().setHostname(line);
					} else if (cmd.equals("port")) {
						// Without an existing address, the port creates a "localhost" entry; a
						// later hostname line renames it.
						if (addresses.isEmpty())
							addresses.add(new CallbackServerAddress("localhost", Integer.parseInt(line)));
						else
							addresses.iterator().next().setPort(Integer.parseInt(line));
					} else if (cmd.equals("address")) {
						// Only the first colon separates host and port; with no colon the port is
						// -1, which saveSettings writes back as a bare host.
						i = line.indexOf(':');
						int port = -1;
						String host;
						if (i > -1) {
							port = Integer.parseInt(line.substring(i + 1));
							host = line.substring(0, i);
						} else
							host = line;
						addresses.add(new CallbackServerAddress(host, port));
					} else if (cmd.equals("mode"))
						mode = Mode.valueOf(line.toUpperCase().replace('-', '_'));
					else if (cmd.equals("ttl"))
						ttl = Long.parseLong(line);
					else if (cmd.equals("network-share")) {
						var idx = line.indexOf(':');
						if (idx != -1) {
							var name = line.substring(0, idx);
							line = line.substring(idx + 1);
							idx = line.indexOf(':');
							if (idx != -1) {
								var type = line.substring(0, idx);
								var uri = line.substring(idx + 1);
								networkShares.add(new NetworkShare(name, NetworkShare.Type.valueOf(type), uri));
							} else
								throw new IllegalStateException(String.format(
										"Failed to load Callback Service configuration file %s. Incorrect network-share format.",
										cfgFile));
						} else
							throw new IllegalStateException(String.format(
									"Failed to load Callback Service configuration file %s. Incorrect network-share format.",
									cfgFile));
					} else if (cmd.equals("mount")) {
						mounts.add(new Mount(line));
					}
				}
			}
		} catch (IOException ioe) {
			// Only IOException is wrapped here; a NumberFormatException or
			// IllegalArgumentException from a bad value propagates as thrown.
			throw new IllegalStateException(
					String.format("Failed to load Callback Service configuration file %s", cfgFile), ioe);
		}
	}

	/* Reloads if either configuration file has appeared or changed since it was last read */
	private void checkLoad() {
		var cfgDir = getCfgDir();
		var cfgFile = cfgDir.resolve("app.cfg");
		var mainCfgFile = getMainCfg();
		// A file that has been deleted since the last load does not by itself trigger a reload.
		if (Files.exists(cfgFile) && (lastFileModTime == -1 || lastFileModTime != getLastModified(cfgFile))
				|| Files.exists(mainCfgFile)
						&& (lastMainFileModTime == -1 || lastMainFileModTime != getLastModified(mainCfgFile))) {
			loadSettings();
		}
	}

	/* Writes to a temporary file first, then replaces the configuration file with it */
	private synchronized void saveSettings(Object oldVal, Object newVal) {
		var cfgDir = getCfgDir();
		var cfgFile = cfgDir.resolve("app.cfg");
		var tmpCfgFile = cfgDir.resolve("app.cfg.tmp");
		LOG.info(String.format("Saving settings to %s", tmpCfgFile));
		try {
			// The argument formats written here mirror those parsed by read, so the file can be
			// read back.
			try (var pw = new PrintWriter(Files.newBufferedWriter(tmpCfgFile))) {
				if (memo != null && memo.length() > 0)
					pw.println("memo " + memo);
				for (var ns : networkShares)
					pw.println("network-share " + ns.getName() + ":" + ns.getType() + ":" + ns.getUri());
				// A single address is written as hostname and port lines, which read rebuilds into
				// one entry; otherwise each address gets its own line.
				if (addresses.size() == 1) {
					pw.println("hostname " + getHostname());
					pw.println("port " + getPort());
				} else {
					for (var addr : addresses) {
						if (addr.getPort() == -1)
							pw.println("address " + addr.getHostname());
						else
							pw.println("address " + addr.getHostname() + ":" + addr.getPort());
					}
				}
				// UNAUTHENTICATED_OPERATOR is written as "unauthenticated-operator", the form read
				// converts back.
				pw.println("mode " + mode.name().toLowerCase().replace('_', '-'));
				pw.println("ttl " + ttl);
				if (permanent)
					pw.println("permanent");
				if (shareShell)
					pw.println("share-shell");
				if (shareDesktop)
					pw.println("share-desktop");
				for (var m : mounts)
					pw.println(String.format("mount %s:%s", m.getPath(), m.getVfsUri()));
			}
			// Readers of app.cfg see either the old file or the complete new one, never a
			// half-written file.
			Files.move(tmpCfgFile, cfgFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ioe) {
			throw new IllegalStateException(String.format("Failed to save Callback Service configuration file %s", tmpCfgFile),
					ioe);
		}
		// Recording the new time stops the next checkLoad from reloading the file this method has
		// just written.
		lastFileModTime = getLastModified(cfgFile);
		// Listeners run only after a successful write and while the lock is still held; if the
		// save throws, none are called.
		for (var l : listeners) {
			l.changed(oldVal, newVal);
		}
		LOG.info(String.format("Saved settings to %s", cfgFile));
	}

	/**
	 * An IOException, for example when the file has vanished, is wrapped in an
	 * IllegalStateException.
	 */
	protected long getLastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to get last modified time of " + path + ".", e);
		}
	}

	/**
	 * As administrator on Windows, a registered app directory holding callback-service.cfg is
	 * preferred. Otherwise the path is relative to the working directory, stepping out of a
	 * "wrapper" folder: C:\x\wrapper gives C:\x\callback-service\callback-service.cfg.
	 */
	protected Path getMainCfg() {
		if (isActAsAdministrator()) {
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
				for (var app : AppRegistry.get().getApps()) {
					if (app.getId().equals("com.logonbox.CallbackService")) {
						var path = app.getDir().resolve("callback-service.cfg");
						if (Files.exists(path)) {
							return path;
						}
					}
				}
				var cwd = Paths.get(System.getProperty("user.dir"));
				if (cwd.getFileName().toString().equals("wrapper")) {
					return cwd.getParent().resolve("callback-service").resolve("callback-service.cfg");
				} else {
					return cwd.resolve("callback-service").resolve("callback-service.cfg");
				}
			} else
				return Paths.get("/etc/callback-service/callback-service.cfg");
		} else {
			// For a normal user the main file sits in the same directory as app.cfg.
			return Paths.get(System.getProperty("user.home")).resolve(".config").resolve("callback")
					.resolve("callback-service.cfg");
		}
	}

	/**
	 * Every call may touch the file system, because a missing directory is created before it is
	 * returned.
	 */
	protected Path getCfgDir() {
		Path cfgDir;
		if (isActAsAdministrator()) {
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
				var cwd = Paths.get(System.getProperty("user.dir"));
				if (cwd.getFileName().toString().equals("wrapper")) {
					cfgDir = cwd.getParent().resolve("callback-service").resolve("cfg.d");
				} else {
					cfgDir = cwd.resolve("callback-service").resolve("cfg.d");
				}
			} else
				cfgDir = Paths.get("/etc/callback-service/callback-service.cfg.d");
		} else {
			cfgDir = Paths.get(System.getProperty("user.home")).resolve(".config").resolve("callback");
		}
		if (!Files.exists(cfgDir)) {
			try {
				Files.createDirectories(cfgDir);
			} catch (IOException e) {
				throw new IllegalStateException(
						String.format("Could not create callback service configuration directory %s.", cfgDir), e);
			}
		}
		return cfgDir;
	}

	public static boolean isActAsAdministrator() {
		// The system property "callback.actAsAdministrator" forces the administrator paths even
		// when the process is not an administrator.
		return OS.isAdministrator() || Boolean.getBoolean("callback.actAsAdministrator");
	}

	/**
	 * A mutable address holding either an InetAddress or a hostname, depending on the constructor;
	 * a port of -1 means none was given.
	 */
	public static class CallbackServerAddress {

		private InetAddress addr;
		private String hostname;
		private int port;

		public CallbackServerAddress(InetAddress addr, int port) {
			super();
			this.addr = addr;
			this.port = port;
		}

		public CallbackServerAddress(String hostname, int port) {
			super();
			this.hostname = hostname;
			this.port = port;
		}

		public InetAddress getAddr() {
			return addr;
		}

		public void setAddr(InetAddress addr) {
			this.addr = addr;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		@Override
		public String toString() {
			return "CallbackServerAddress [addr=" + addr + ", hostname=" + hostname + ", port=" + port + "]";
		}

		/**
		 * Hashing and equality use all three mutable fields, so instances compare by value.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((addr == null) ? 0 : addr.hashCode());
			result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
			result = prime * result + port;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CallbackServerAddress other = (CallbackServerAddress) obj;
			if (addr == null) {
				if (other.addr != null)
					return false;
			} else if (!addr.equals(other.addr))
				return false;
			if (hostname == null) {
				if (other.hostname != null)
					return false;
			} else if (!hostname.equals(other.hostname))
				return false;
			if (port != other.port)
				return false;
			return true;
		}
	}
}
