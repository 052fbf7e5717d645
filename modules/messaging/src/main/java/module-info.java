/**
 * The product's grader messages: what is sent to a grader and how its replies are read.
 */
module za.co.pelbeto.messaging {
	requires transitive za.co.pelbeto.constants;
	requires transitive za.co.pelbeto.web.dto;
	requires static lombok;

	exports za.co.pelbeto.messaging.client;
	exports za.co.pelbeto.messaging.client.abstractions;
	exports za.co.pelbeto.messaging.client.enumerations;
	exports za.co.pelbeto.messaging.client.graders;
	exports za.co.pelbeto.messaging.client.images;

	opens za.co.pelbeto.messaging.client.abstractions to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.messaging.client.graders to com.fasterxml.jackson.databind;
}
