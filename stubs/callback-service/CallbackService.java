/*
 * Stand-in for the callback service, the separate program that systemd starts and that exports
 * CallbackDBus as com.sshtools.callback at / on the session bus (DBUS_SESSION_BUS_ADDRESS). It
 * contacts no Callback Server, so once it holds its name it stays IDLE. Its settings are the
 * library's CallbackDBusServiceSettings, read from CALLBACK_CFG_DIR when that is set.
 * Run by stubs/bin/systemctl with the library and its dependencies on the class path.
 */

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;

import com.sshtools.callback.lib.CallbackDBus;
import com.sshtools.callback.lib.CallbackDBusService.CallbackState;
import com.sshtools.callback.lib.CallbackDBusServiceSettings;

public class CallbackService implements CallbackDBus {

	private static final String CFG_DIR = System.getenv("CALLBACK_CFG_DIR");

	private final CallbackDBusServiceSettings settings = CFG_DIR == null ? new CallbackDBusServiceSettings()
			: new CallbackDBusServiceSettings() {
				@Override
				protected Path getMainCfg() {
					return Paths.get(CFG_DIR, "callback-service.cfg");
				}

				@Override
				protected Path getCfgDir() {
					return Paths.get(CFG_DIR);
				}
			};
	private final long startedTime = System.currentTimeMillis();
	private final String clientIdentifier = UUID.randomUUID().toString();
	private final String password = UUID.randomUUID().toString().substring(0, 8);
	private final DBusConnection conn;
	private CallbackState state = CallbackState.STARTING;

	CallbackService(DBusConnection conn) {
		this.conn = conn;
	}

	public static void main(String[] args) throws Exception {
		try (var conn = DBusConnectionBuilder.forSessionBus().withShared(false).build()) {
			var service = new CallbackService(conn);
			conn.exportObject("/", service);
			conn.requestBusName("com.sshtools.callback");
			service.changeState(CallbackState.IDLE);
			System.out.println("Callback service started as " + service.clientIdentifier);
			while (conn.isConnected())
				Thread.sleep(500);
			System.out.println("Bus gone, exiting");
		}
	}

	private void changeState(CallbackState newState) throws DBusException {
		var oldState = state;
		state = newState;
		conn.sendMessage(new StateChange("/", oldState.name(), newState.name()));
	}

	@Override
	public String getObjectPath() {
		return "/";
	}

	@Override
	public void detachAndExit() {
		System.out.println("Detaching and exiting");
		try {
			changeState(CallbackState.STOPPING);
			conn.releaseBusName("com.sshtools.callback");
		} catch (DBusException e) {
			e.printStackTrace();
		}
		new Thread(() -> System.exit(0)).start();
	}

	@Override
	public boolean isCallbackActive() {
		return false;
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("Message: " + message);
	}

	@Override
	public String getState() {
		return state.name();
	}

	@Override
	public String getLastError() {
		return "";
	}

	@Override
	public String getClientIdentifier() {
		return clientIdentifier;
	}

	@Override
	public String getCallbackId() {
		return "";
	}

	@Override
	public String getCallbackUser() {
		return "";
	}

	@Override
	public String getMemo() {
		var memo = settings.getMemo();
		return memo == null ? "" : memo;
	}

	@Override
	public boolean isExpired() {
		return System.currentTimeMillis() > getExpiryTime();
	}

	@Override
	public long getRemainingTime() {
		return Math.max(0, TimeUnit.MILLISECONDS.toSeconds(getExpiryTime() - System.currentTimeMillis()));
	}

	@Override
	public long getRemainingTimeBeforeNextServerConnectionAttempt() {
		return 0;
	}

	@Override
	public long getServerConnectionRetryInterval() {
		return 0;
	}

	@Override
	public long getStartedTime() {
		return startedTime;
	}

	@Override
	public long getTimeToLive() {
		return TimeUnit.MILLISECONDS.toSeconds(settings.getTtl());
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean isPermanent() {
		return settings.isPermanent();
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public long getExpiryTime() {
		return startedTime + settings.getTtl();
	}

	@Override
	public int getAPIVersion() {
		return settings.getApiVersion();
	}
}
