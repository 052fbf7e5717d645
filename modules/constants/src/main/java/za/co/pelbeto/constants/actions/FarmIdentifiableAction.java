package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A server message tagged with the action a farm takes on it, with string properties.
 */
@Getter
@Accessors(chain = true)
public class FarmIdentifiableAction<J extends FarmIdentifiableAction<J>>
{
	private final UWEServerMessage serverMessage;
	@Setter
	private FarmAction farmAction;
	private final Map<String, String> properties = new HashMap<>();

	public FarmIdentifiableAction(UWEServerMessage serverMessage)
	{
		this.serverMessage = serverMessage;
	}

	@SuppressWarnings("unchecked")
	public J addProperty(String name, String value)
	{
		properties.put(name, value);
		return (J) this;
	}
}
