/**
 * The product's data transfer objects for the web front end.
 */
module za.co.pelbeto.web.dto {
	requires transitive com.guicedee.activitymaster.cerialmaster.client;
	requires transitive com.guicedee.vertx;
	requires static lombok;

	exports za.co.pelbeto.web.dto;
	exports za.co.pelbeto.web.dto.tasks;

	opens za.co.pelbeto.web.dto to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.web.dto.tasks to com.fasterxml.jackson.databind;
}
