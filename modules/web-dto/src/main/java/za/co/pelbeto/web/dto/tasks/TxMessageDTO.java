/*
 * Holds what the front end shows of one grader message: its retry settings, send order, server,
 * percentage and status flags, with chained Lombok setters so several fields can be set in one
 * expression.
 */
package za.co.pelbeto.web.dto.tasks;

import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorBody;
import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorParameter;
import com.jwebmp.core.base.angular.client.annotations.references.NgComponentReference;
import com.jwebmp.core.base.angular.client.annotations.references.NgImportReference;
import com.jwebmp.core.base.angular.client.annotations.structures.NgField;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message sent to a grader, as the front end shows its progress.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TxMessageDTO
{
	private UUID id;
	private String friendlyName;
	/**
	 * These three match the values that GetStatistics passes to setAssignedDelay, setAssignedRetry
	 * and setAssignedTimeout.
	 */
	private Integer assignedDelay;
	private Integer assignedRetry;
	private Integer assignedTimeout;
	private Integer remainingTries;
	private Integer sendOrder;
	private Integer serverNumber;
	private Double percentage;
	/**
	 * On the message itself, Acknowledge sets received and responseAsExpected when the reply
	 * arrives, and errored when it expires.
	 */
	private boolean received;
	private boolean completed;
	private boolean inProgress;
	private boolean waitingForTimeout;
	private boolean errored;
	private boolean responseAsExpected;

	private List<NgImportReference> allImportAnnotations = new ArrayList<>();
	private List<NgField> allFields = new ArrayList<>();
	private List<NgConstructorParameter> allConstructorParameters = new ArrayList<>();
	private List<NgConstructorBody> allConstructorBodies = new ArrayList<>();
	private List<NgComponentReference> componentReferences = new ArrayList<>();
}
