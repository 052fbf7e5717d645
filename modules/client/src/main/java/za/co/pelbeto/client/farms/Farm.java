package za.co.pelbeto.client.farms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.packshed.PackingShed;

/**
 * A farm and its packing sheds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Farm<J extends Farm<J>>
{
	private UUID id;
	private String name;
	private List<PackingShed<?>> packingSheds = new ArrayList<>();

	/**
	 * The packing shed with this id, or null.
	 */
	public PackingShed<?> getPackingShed(UUID id)
	{
		for (PackingShed<?> packingShed : packingSheds)
		{
			if (packingShed.getId()
			               .equals(id))
			{
				return packingShed;
			}
		}
		return null;
	}
}
