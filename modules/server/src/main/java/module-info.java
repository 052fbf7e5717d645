/**
 * The services of the main UWE server that other servers of the product call.
 */
module za.co.pelbeto.server {
	requires transitive za.co.pelbeto.client;
	requires transitive com.guicedee.activitymaster.fsdm.client;

	exports za.co.pelbeto.server.services;
}
