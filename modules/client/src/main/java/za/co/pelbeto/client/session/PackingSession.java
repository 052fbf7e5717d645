package za.co.pelbeto.client.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.constants.enumerations.PackingSessionStatus;

/**
 * A packing session: its status, its lines and which line each station packs for.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingSession<J extends PackingSession<J>>
{
	private UUID id;
	private PackingSessionStatus status;
	private Map<Integer, UUID> stationsToLineMap = new HashMap<>();
	private List<PackingLine> lines = new ArrayList<>();

	/**
	 * The line with this id, or null.
	 */
	public PackingLine getLine(UUID id)
	{
		for (PackingLine line : lines)
		{
			if (line.getId()
			        .equals(id))
			{
				return line;
			}
		}
		return null;
	}
}
