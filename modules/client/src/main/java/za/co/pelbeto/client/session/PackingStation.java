package za.co.pelbeto.client.session;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A station on a packing line, by its number.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingStation
{
	private int stationNumber;
}
