package za.co.pelbeto.client.graders;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A grader on a grader server, by its number.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Grader
{
	private int graderNumber;
	private boolean enabled;
}
