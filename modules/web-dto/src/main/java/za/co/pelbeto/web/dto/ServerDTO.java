package za.co.pelbeto.web.dto;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A grader server as the front end sees it: its number and COM port connection.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ServerDTO
{
	private int serverNumber;
	private ComPortConnection<?> connection;
}
