package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message between the product's services: its data, and the farm, packing shed and packing
 * session it is about.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UWEServerMessage
{
	private Map<String, Object> data = new HashMap<>();
	private UUID farmId;
	private UUID packshedId;
	private UUID packingSessionId;
}
