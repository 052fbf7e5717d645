package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

/**
 * A grader server: the COM port connection it is reached on, its timings and its graders.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Server
{
	private UUID id;
	private int serverNumber;
	private boolean enabled;
	private ComPortConnection<?> connection;
	private UWEGraderConnectionProperties<?> properties;
	private List<Grader> graders = new ArrayList<>();

	/**
	 * The graders by their number.
	 */
	@JsonIgnore
	public Map<Integer, Grader> getGradersMap()
	{
		Map<Integer, Grader> gradersMap = new TreeMap<>();
		for (Grader grader : graders)
		{
			gradersMap.put(grader.getGraderNumber(), grader);
		}
		return gradersMap;
	}
}
