package za.co.pelbeto.server.standin;

import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.session.PackingSession;

/**
 * Stand-in for the main UWE server's database: the farms and packing sessions of the JSON file
 * named by the setting UWE_DATA (a system property, else an environment variable), read with the
 * default object mapper.
 */
@Getter
@Setter
public class UweData
{
	private List<Farm<?>> farms = new ArrayList<>();
	private List<PackingSession<?>> packingSessions = new ArrayList<>();

	/**
	 * Reads the data file as it is now.
	 */
	public static UweData read()
	{
		String path = Objects.requireNonNull(System.getProperty("UWE_DATA", System.getenv("UWE_DATA")), "UWE_DATA names no data file");
		try
		{
			return IJsonRepresentation.getObjectMapper()
			                          .readValue(new File(path), UweData.class);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
