/**
 * Exports the callback client package and passes the D-Bus library on to its readers, since the
 * public callback types extend D-Bus types.
 */
module com.ssshtools.callback.lib {
	exports com.sshtools.callback.lib;
	requires transitive org.freedesktop.dbus;
	requires java.prefs;
	requires transitive com.sshtools.jaul;
	requires com.sshtools.jadbus.lib;
}
