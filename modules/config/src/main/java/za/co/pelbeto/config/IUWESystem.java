package za.co.pelbeto.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * Gives a component of the product the farm, packing shed and packing session this system runs
 * for (settings FARM_ID, PACKING_SHED_ID and PACKING_SESSION_ID, null when unset), and JSON
 * through the default object mapper.
 */
public interface IUWESystem
{
	default UUID getSystemFarmId()
	{
		return settingUUID("FARM_ID");
	}

	default UUID getSystemPackingShedId()
	{
		return settingUUID("PACKING_SHED_ID");
	}

	default UUID getSystemPackingSessionId()
	{
		return settingUUID("PACKING_SESSION_ID");
	}

	/**
	 * Writes the object as JSON with the default object mapper.
	 */
	default String writeValueAsString(Object object)
	{
		try
		{
			return IJsonRepresentation.getObjectMapper()
			                          .writeValueAsString(object);
		}
		catch (JsonProcessingException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static UUID settingUUID(String name)
	{
		String value = BootConfigServer.setting(name, null);
		return value == null ? null : UUID.fromString(value);
	}
}
