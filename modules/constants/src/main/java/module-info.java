/**
 * The product's shared messages, actions and enumerations.
 */
module za.co.pelbeto.constants {
	requires transitive com.guicedee.vertx;
	requires static lombok;

	exports za.co.pelbeto.constants.actions;
	exports za.co.pelbeto.constants.enumerations;

	// Jackson needs reflective access to these packages' classes to read and write them as JSON.
	opens za.co.pelbeto.constants.actions to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.constants.enumerations to com.fasterxml.jackson.databind;
}
