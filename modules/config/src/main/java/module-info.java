/**
 * The product's configuration: the system's farm, shed and session, and the application name.
 */
module za.co.pelbeto.config {
	requires transitive com.guicedee.vertx;

	exports za.co.pelbeto.config;
}
