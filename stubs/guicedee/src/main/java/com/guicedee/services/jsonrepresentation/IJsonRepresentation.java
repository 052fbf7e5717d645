package com.guicedee.services.jsonrepresentation;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in: the one object mapper of the application, ignoring unknown properties.
 */
public interface IJsonRepresentation
{
	ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	static ObjectMapper getObjectMapper()
	{
		return objectMapper;
	}
}
