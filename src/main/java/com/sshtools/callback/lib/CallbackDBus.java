package com.sshtools.callback.lib;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;

/**
 * Remote interface name; the service side must export the same name or remote calls and signals
 * will not match.
 */
@DBusInterfaceName("com.sshtools.callback")
public interface CallbackDBus extends DBusInterface {
	/**
	 * Emitted with the new expiry value as its single signal argument.
	 */
	public static class ExpiryChanged extends DBusSignal {
		public final long newExpiry;

		public ExpiryChanged(String path, long newExpiry) throws DBusException {
			// Signal arguments are passed to the superclass in the same order as the fields, which
			// is the order receivers unpack them.
			super(path, newExpiry);
			this.newExpiry = newExpiry;
		}
	}

	/**
	 * States travel as strings; receivers convert them with CallbackState.valueOf, so an unknown
	 * name throws there.
	 */
	public static class StateChange extends DBusSignal {
		public final String oldState;
		public final String newState;

		public StateChange(String path, String oldState, String newState) throws DBusException {
			super(path, oldState, newState);
			this.oldState = oldState;
			this.newState = newState;
		}
	}

	/**
	 * Callers treat a NoReply from this call as normal, since the service may exit before it
	 * answers.
	 */
	public abstract void detachAndExit();

	public abstract boolean isCallbackActive();

	public abstract void sendMessage(String message);

	/**
	 * Get the current state, i.e. the status of the backend server connection.
	 * 
	 * @return state.
	 */
	public abstract String getState();

	/**
	 * Get the last error message generated.
	 * 
	 * @return error message.
	 */
	public abstract String getLastError();

	/**
	 * Get the client identifier, used in communications with the Callback Server.
	 * 
	 * @return client identifier
	 */
	public abstract String getClientIdentifier();

	/**
	 * Names listed here become remote method names, so renaming one breaks calls to services that
	 * do not rename it too.
	 */
	public abstract String getCallbackId();

	public abstract String getCallbackUser();

	public abstract String getMemo();

	/**
	 * Get if the current callback has expired. Only valid if callback is
	 * <strong>attached</strong> i.e. there is a user available to use the callback.
	 * 
	 * @return active state.
	 * @see #getRemainingTime()
	 */
	public abstract boolean isExpired();

	/**
	 * Get the time remaining in seconds. This the number of seconds until the
	 * callback will no longer be available.
	 * <p>
	 * Only valid if callback is <strong>attached</strong>.
	 * 
	 * @return time remaining
	 * 
	 * @see #isExpired()
	 */
	public abstract long getRemainingTime();

	/**
	 * Get the time remaining before a connection to the Callback Server can be
	 * attempted again.
	 * 
	 * @return time remaining
	 */
	public abstract long getRemainingTimeBeforeNextServerConnectionAttempt();

	public abstract long getServerConnectionRetryInterval();

	/**
	 * Get the time at which the callback was started.
	 * 
	 * @return time started.
	 */
	public abstract long getStartedTime();

	/**
	 * Get the time to live for the current callback in seconds.
	 * 
	 * @return TTL.
	 */
	public abstract long getTimeToLive();

	/**
	 * Get the callback password.
	 * 
	 * @return password
	 */
	public abstract String getPassword();

	/**
	 * Get whether the callback was set is permanent. Only valid if callback is
	 * <strong>attached</strong> i.e. there is a user available to use the callback.
	 * 
	 * @return permanent
	 */
	public abstract boolean isPermanent();

	/**
	 * Get whether the callback was set to always available, even when the callback
	 * binary is stopped. Only valid if callback is <strong>attached</strong> i.e.
	 * there is a user available to use the callback.
	 * 
	 * @return persistent
	 */
	public abstract boolean isPersistent();

	/**
	 * Get the epoch time of the expiry of the current callback. Only valid if
	 * callback is <strong>attached</strong> i.e. there is a user available to use
	 * the callback.
	 * 
	 * @return expiry time
	 */
	public abstract long getExpiryTime();

	/**
	 * Version 1 services report STARTING rather than CONNECTING while busy.
	 */
	public abstract int getAPIVersion();
}
