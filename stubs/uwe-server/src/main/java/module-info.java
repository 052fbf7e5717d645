/**
 * Stand-in for the main UWE server's farm and packing-session data, read from the JSON file named
 * by the setting UWE_DATA.
 */
module za.co.pelbeto.server.standin {
	requires transitive za.co.pelbeto.server;
	requires static lombok;

	exports za.co.pelbeto.server.standin;

	opens za.co.pelbeto.server.standin to com.google.guice, com.fasterxml.jackson.databind;

	provides com.guicedee.guicedinjection.interfaces.IGuiceModule with za.co.pelbeto.server.standin.UweServerStandInModule;
}
