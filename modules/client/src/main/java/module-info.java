/**
 * The product's model of farms, packing sheds, their grader servers and packing sessions.
 */
module za.co.pelbeto.client {
	requires transitive za.co.pelbeto.constants;
	requires transitive com.guicedee.activitymaster.cerialmaster.client;
	requires static lombok;

	exports za.co.pelbeto.client.farms;
	exports za.co.pelbeto.client.graders;
	exports za.co.pelbeto.client.packshed;
	exports za.co.pelbeto.client.session;

	opens za.co.pelbeto.client.farms to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.graders to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.packshed to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.session to com.fasterxml.jackson.databind;
}
