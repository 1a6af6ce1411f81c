/* Stand-in for the maker's com.sshtools.jadbus.lib module: only the members the library calls. */
module com.sshtools.jadbus.lib {
	exports com.sshtools.jadbus.lib;
}
