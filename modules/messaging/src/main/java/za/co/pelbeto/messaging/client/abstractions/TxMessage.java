package za.co.pelbeto.messaging.client.abstractions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorBody;
import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorParameter;
import com.jwebmp.core.base.angular.client.annotations.references.NgComponentReference;
import com.jwebmp.core.base.angular.client.annotations.references.NgImportReference;
import com.jwebmp.core.base.angular.client.annotations.structures.NgField;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.messaging.client.enumerations.ServerCommands;

/**
 * A message sent to a grader: its frame is {@code *} + command (3 letters) + grader (3 digits) +
 * option (2 digits) + content + {@code #}. The commands in ackCommand acknowledge it.
 *
 * @param <J> the message type itself
 * @param <R> the reply that acknowledges it
 */
@Getter
@Setter
@Accessors(chain = true)
public class TxMessage<J extends TxMessage<J, R>, R extends RxMessage<R>>
		extends MessageSpec
{
	private boolean alwaysSucceed;
	private String friendlyName;
	private ServerCommands command;
	private Integer graderNumber;
	private Date createdOn = new Date();
	private Integer comPort;
	private Integer option;
	private String contentString1;
	private String contentString2;
	private String messageTimeString;
	private String messageDateString;
	private boolean requiresUpdate;
	private boolean received;
	private Integer sendOrder;
	private boolean applyInterceptors;
	private Integer serverNumber;
	private boolean responseAsExpected;
	private boolean updateTimeStampsOnSend;
	private Integer remainingTries;
	private Double percentage;
	private Set<ServerCommands> ackCommand = new HashSet<>();

	@JsonIgnore
	private List<NgImportReference> allImportAnnotations = new ArrayList<>();
	@JsonIgnore
	private List<NgField> allFields = new ArrayList<>();
	@JsonIgnore
	private List<NgConstructorParameter> allConstructorParameters = new ArrayList<>();
	@JsonIgnore
	private List<NgConstructorBody> allConstructorBodies = new ArrayList<>();
	@JsonIgnore
	private List<NgComponentReference> componentReferences = new ArrayList<>();

	/**
	 * Builds the frame from the command, grader number, option and content strings and sets it as
	 * the payload, e.g. {@code *GST00700#} for GetStatistics to grader 7.
	 */
	public void generateMessage()
	{
		setPayload("*" + command.name()
		                        .substring(0, 3)
		           + String.format("%03d%02d", graderNumber, option)
		           + (contentString1 == null ? "" : contentString1)
		           + (contentString2 == null ? "" : contentString2)
		           + "#");
	}
}
