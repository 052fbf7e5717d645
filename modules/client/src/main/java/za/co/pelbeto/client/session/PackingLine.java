package za.co.pelbeto.client.session;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A line of a packing session and its stations.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingLine
{
	private UUID id;
	private boolean enabled;
	private List<PackingStation> stations = new ArrayList<>();

	/**
	 * The station with this number, or null.
	 */
	public PackingStation getStation(int stationNumber)
	{
		for (PackingStation station : stations)
		{
			if (station.getStationNumber() == stationNumber)
			{
				return station;
			}
		}
		return null;
	}
}
