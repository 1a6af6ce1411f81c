module com.ssshtools.callback.lib {
	requires transitive org.freedesktop.dbus;
	requires java.prefs;
	requires transitive com.sshtools.jaul;
	requires com.sshtools.jadbus.lib;
}
