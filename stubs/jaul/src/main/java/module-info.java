/* Stand-in for the maker's com.sshtools.jaul module: only the members the library calls. */
module com.sshtools.jaul {
	requires java.prefs;
	exports com.sshtools.jaul;
}
