package com.sshtools.callback.lib;

import com.sshtools.jadbus.lib.JadbusAddress;
import com.sshtools.jadbus.lib.OS;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.errors.NoReply;
import org.freedesktop.dbus.errors.ServiceUnknown;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.DBus;
import org.freedesktop.dbus.interfaces.DBusSigHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance of the Callback client itself that can be attached to and detached
 * from the current callback.
 */
public final class CallbackDBusService {
	static final Logger LOG = LoggerFactory.getLogger(CallbackDBusService.class);
	/**
	 * State of the callback as reported by the service.
	 */
	public enum CallbackState {
		ATTACHED, ATTACHING, CONNECTED, CONNECTING, IDLE, STARTED, STARTING, STOPPING, STOPPED
	}

	public interface Listener {
		void stateChanged(CallbackState oldState, CallbackState newState);
	}

	private final static long TEMP_STATE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	private CallbackDBus callback;
	private DBusConnection conn;
	private Object flagLock = new Object();
	private List<Listener> listeners = new ArrayList<>();
	private CallbackState tempState;
	private String dbusAddress;
	private long tempStateTime;
	private boolean forceStandaloneDbus;
	private CallbackDBusServiceSettings settings;

	/**
	 * Create a new service instance that can be connected to and attached to an
	 * available callback.
	 * @param settings 
	 */
	public CallbackDBusService(CallbackDBusServiceSettings settings) {
		this(settings, System.getProperty("callback.dbusAddress"), false);
	}

	/**
	 * Create a new service instance that can be connected to and attached to an
	 * available callback.
	 * 
	 * @param forceStandaloneDbus force the use of a standalone (Jadbus) dbus daemon.
	 * @param settings 
	 */
	public CallbackDBusService(CallbackDBusServiceSettings settings, boolean forceStandaloneDbus) {
		this(settings, null, forceStandaloneDbus);
	}

	/**
	 * Create a new service instance that can be connected to and attached to an
	 * available callback.
	 * 
	 * @param dbusAddress address of DBus
	 * @param forceStandaloneDbus force the use of a standalone (Jadbus) dbus daemon.
	 * @param settings 
	 */
	public CallbackDBusService(CallbackDBusServiceSettings settings, String dbusAddress, boolean forceStandaloneDbus) {
		this.dbusAddress = dbusAddress;
		this.forceStandaloneDbus = forceStandaloneDbus;
		this.settings = settings;
		try {
			doConnect();
		} catch (DBusException e) {
			if (LOG.isDebugEnabled())
				LOG.warn("Failed to connect to DBus.", e);
			else
				LOG.warn("Failed to connect to DBus. {}", e.getMessage());
		}
	}

	/**
	 * Add a listener to listen for callback state changes on this instance. This
	 * will be notified if the callback being represented by this instance changes
	 * state.
	 * 
	 * @param l listener to add
	 */
	public void addListener(Listener l) {
		synchronized (flagLock) {
			listeners.add(l);
		}
	}

	/**
	 * Remove a previously added listener.
	 * 
	 * @param l listener to remove
	 */
	public void removeListener(Listener l) {
		synchronized (flagLock) {
			listeners.remove(l);
		}
	}

	/**
	 * Get the current callback state being represented by this instance, if
	 * attached and the systemd process is running.
	 * 
	 * @return state.
	 */
	public CallbackState getState() {
		// A temporary state is served for up to 30 seconds without asking the service; after that
		// it is dropped and the live state is queried.
		if (tempState != null) {
			if (System.currentTimeMillis() <= tempStateTime + TEMP_STATE_TIMEOUT) {
				return tempState;
			} else
				tempState = null;
		}
		synchronized (flagLock) {
			if (callback == null)
				return CallbackState.STOPPED;
			try {
				// Throws IllegalArgumentException if the service reports a name not in
				// CallbackState.
				return CallbackState.valueOf(callback.getState());
			} catch (ServiceUnknown se) {
				LOG.error("Service has disappeared, assuming callback stopped.", se);
				// Clearing the proxy makes later calls report STOPPED until a NameOwnerChanged
				// signal or start() reconnects.
				callback = null;
				return CallbackState.STOPPED;
			} catch (DBusExecutionException dbusee) {
				// A call failure other than a vanished service is read as the service still coming
				// up, with the state name chosen by API version.
				return settings.getApiVersion() == 1 ? CallbackState.STARTING : CallbackState.CONNECTING;
			}
		}
	}

	/**
	 * Start the systemd process running for this instance.
	 * 
	 * @throws Exception on any error
	 */
	public void start() throws Exception {
		/* The proxy exists even without a service; asking the state drops it when no service answers */
		getState();
		if (callback == null) {
			startCallbackService();
			// Gives the service time to claim its bus name before the proxy is created.
			Thread.sleep(3000);
			doConnect();
		}
		
		/* Just to prove the service responds */
		callback.getState();
	}

	private void startCallbackService() throws IOException, InterruptedException {
		if (OS.isWindows()) {
			throw new UnsupportedOperationException(
					"Callback service must be manually started (use the Windows Service control panel)");
		}
		// Needs systemctl on the path; a non-zero exit code becomes an IOException.
		var pb = new ProcessBuilder("systemctl", "start", "callback-service");
		pb.redirectError(Redirect.INHERIT);
		pb.redirectInput(Redirect.INHERIT);
		var prc = pb.start();
		if (prc.waitFor() != 0)
			throw new IOException("Failed to start callback service.");
	}

	protected void doConnect() throws DBusException {
		// The connection is reused; only the remote proxy is rebuilt.
		if (conn == null) {
			connectDbus();
		}
		// Creating the proxy does not contact the service, so this succeeds even when the service
		// is absent.
		callback = conn.getRemoteObject("com.sshtools.callback", "/", CallbackDBus.class);
	}

	protected void connectDbus() throws DBusException {
		LOG.debug("Connecting to DBus");
		// An explicit address takes priority over both the platform bus and Jadbus.
		if (dbusAddress != null) {
			LOG.debug(String.format("Connecting to DBus @%s", dbusAddress));

			conn = DBusConnectionBuilder.forAddress(dbusAddress).withShared(false).build();

			LOG.debug(String.format("Connected to DBus @%s", dbusAddress));
		} else if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1 && !forceStandaloneDbus) {
			if (CallbackDBusServiceSettings.isActAsAdministrator()) {
				LOG.debug("Connecting to System DBus");
				conn = DBusConnectionBuilder.forSystemBus().build();
				LOG.debug("Connected to System DBus");
			} else {
				LOG.debug("Not administrator, connecting to Session DBus");
				conn = DBusConnectionBuilder.forSessionBus().build();
				LOG.debug("Connected to Session DBus");
			}
		} else {
			String addr;
			if (OS.isAdministrator())
				addr = JadbusAddress.systemBus();
			else
				addr = JadbusAddress.sessionBus(false);
			LOG.info("Connecting to Jadbus on {}", addr);
			conn = DBusConnectionBuilder.forAddress(addr).withShared(false).build();
			LOG.info("Connected to Jadbus on {}", addr);
		}
		// An empty new owner means the name was released; any other owner means a service has
		// taken it.
		conn.addSigHandler(DBus.NameOwnerChanged.class, e -> {
			synchronized (flagLock) {
				if (e.name.equals("com.sshtools.callback")) {
					if (callback != null && e.newOwner.equals("")) {
						/* Disappeared */
						callback = null;
						tempState = null;
						// Listeners are notified last-added first.
						for (int i = listeners.size() - 1; i >= 0; i--) {
							listeners.get(i).stateChanged(CallbackState.STOPPING, CallbackState.IDLE);
						}
					} else if (callback == null && !e.newOwner.equals("")) {
						try {
							// The state query confirms the new owner answers before the proxy is
							// relied on.
							doConnect();
							callback.getState();
						} catch (Exception e1) {
							LOG.error("Failed to start callback service.", e1);
						}
					}
				}
			}
		});
		conn.addSigHandler(CallbackDBus.StateChange.class, new DBusSigHandler<CallbackDBus.StateChange>() {
			@Override
			public void handle(CallbackDBus.StateChange sig) {
				// Listener calls run under the same lock as getState and stop.
				synchronized (flagLock) {
					LOG.info(String.format("State change from %s to %s", CallbackState.valueOf(sig.oldState),
							CallbackState.valueOf(sig.newState)));
					tempState = null;
					for (int i = listeners.size() - 1; i >= 0; i--) {
						listeners.get(i).stateChanged(CallbackState.valueOf(sig.oldState), CallbackState.valueOf(sig.newState));
					}
				}
			}
		});
	}

	/**
	 * Stop the callback process and detach from the current callback if attached.
	 * 
	 * @throws Exception on any error
	 */
	public void stop() throws Exception {
		synchronized (flagLock) {
			// getState may throw IllegalArgumentException here for an unknown state name.
			if (getState() == CallbackState.STOPPED)
				throw new IllegalStateException("Not started.");
			try {
				tempState = null;
				if (callback != null) {
					try {
						callback.detachAndExit();
					} catch (NoReply reply) {
					} catch (Exception e) {
						LOG.warn("Failed to detach and exit.", e);
					}
				}
			} finally {
				// The proxy is cleared even if detaching fails.
				callback = null;
			}
		}
	}

	public CallbackDBus getCallbackDBus() {
		return callback;
	}

}
