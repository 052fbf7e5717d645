/*
 * Converts grader messages into their transfer objects and copies one message's state onto
 * another. toMessageDTO copies a subset of status and scheduling values, plus five Angular
 * reference lists, onto a fresh TxMessageDTO, and toMessageDTOs applies it element by element.
 * update overwrites a target message with every listed property of a source and replaces its
 * collections wholesale. The class holds no fields of its own, so each call works only on the
 * objects passed in.
 */
package za.co.pelbeto.messaging.server;

import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorBody;
import com.jwebmp.core.base.angular.client.annotations.constructors.NgConstructorParameter;
import com.jwebmp.core.base.angular.client.annotations.references.NgComponentReference;
import com.jwebmp.core.base.angular.client.annotations.references.NgImportReference;
import com.jwebmp.core.base.angular.client.annotations.structures.NgField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.web.dto.tasks.TxMessageDTO;

/**
 * The implementation of the Type Mappings
 */
public class TypeMappingsImpl implements TypeMappings
{
/**
 * Maps TxMessage to TxMessageDTO
 */
@Override
public TxMessageDTO toMessageDTO(TxMessage<?, ?> message)
{
	// A null message maps to null rather than to an empty DTO, which lets toMessageDTOs keep null
	// entries in place.
	if (message == null)
	{
		return null;
	}
	TxMessageDTO txMessageDTO = new TxMessageDTO();

	txMessageDTO.setId(message.getId());

	// Boxed values are copied only when present, so a null on the message leaves whatever default
	// the new DTO holds instead of writing null over it.
	if (message.getAssignedDelay() != null)
	{
		txMessageDTO.setAssignedDelay(message.getAssignedDelay());
	}

	if (message.getAssignedRetry() != null)
	{
		txMessageDTO.setAssignedRetry(message.getAssignedRetry());
	}

	if (message.getAssignedTimeout() != null)
	{
		txMessageDTO.setAssignedTimeout(message.getAssignedTimeout());
	}

	if (message.getRemainingTries() != null)
	{
		txMessageDTO.setRemainingTries(message.getRemainingTries());
	}

	// Flags, the friendly name and the percentage are copied without a null check, so a null
	// friendly name is passed straight through.
	txMessageDTO.setReceived(message.isReceived());
	txMessageDTO.setCompleted(message.isCompleted());

	if (message.getSendOrder() != null)
	{
		txMessageDTO.setSendOrder(message.getSendOrder());
	}

	txMessageDTO.setInProgress(message.isInProgress());
	txMessageDTO.setWaitingForTimeout(message.isWaitingForTimeout());
	txMessageDTO.setErrored(message.isErrored());
	txMessageDTO.setResponseAsExpected(message.isResponseAsExpected());
	txMessageDTO.setFriendlyName(message.getFriendlyName());

	if (message.getServerNumber() != null)
	{
		txMessageDTO.setServerNumber(message.getServerNumber());
	}

	txMessageDTO.setPercentage(message.getPercentage());

	// A reference list is appended to only if the DTO already exposes one; a null DTO list means
	// that kind of reference is dropped. addAll copies references, so the elements are shared with
	// the message, not duplicated.
	if (txMessageDTO.getAllImportAnnotations() != null)
	{
		List<NgImportReference> importAnnotations = message.getAllImportAnnotations();
		if (importAnnotations != null)
		{
			txMessageDTO.getAllImportAnnotations().addAll(importAnnotations);
		}
	}

	if (txMessageDTO.getAllFields() != null)
	{
		List<NgField> fields = message.getAllFields();
		if (fields != null)
		{
			txMessageDTO.getAllFields().addAll(fields);
		}
	}

	if (txMessageDTO.getAllConstructorParameters() != null)
	{
		List<NgConstructorParameter> constructorParameters = message.getAllConstructorParameters();
		if (constructorParameters != null)
		{
			txMessageDTO.getAllConstructorParameters().addAll(constructorParameters);
		}
	}

	if (txMessageDTO.getAllConstructorBodies() != null)
	{
		List<NgConstructorBody> constructorBodies = message.getAllConstructorBodies();
		if (constructorBodies != null)
		{
			txMessageDTO.getAllConstructorBodies().addAll(constructorBodies);
		}
	}

	if (txMessageDTO.getComponentReferences() != null)
	{
		List<NgComponentReference> componentReferences = message.getComponentReferences();
		if (componentReferences != null)
		{
			txMessageDTO.getComponentReferences().addAll(componentReferences);
		}
	}

	// Properties not read above, such as payload, command or title, are not taken from the
	// message.
	return txMessageDTO;
}

/**
 * Maps a list of TxMessages into a list of TxMessageDTOs
 */
@Override
public List<TxMessageDTO> toMessageDTOs(List<TxMessage<?, ?>> messages)
{
	// A null list gives null; otherwise the result keeps the same size and order, e.g. [a, null,
	// b] becomes [dtoA, null, dtoB].
	if (messages == null)
	{
		return null;
	}
	List<TxMessageDTO> list = new ArrayList<>(messages.size());
	for (TxMessage<?, ?> txMessage : messages)
	{
		list.add(toMessageDTO(txMessage));
	}
	return list;
}

/**
 * A method used to update a TxMessage's properties with the ones in another TxMessage
 */
@Override
public void update(TxMessage<?, ?> target, TxMessage<?, ?> message)
{
	// A null source leaves the target untouched. A null target with a non-null source fails with a
	// NullPointerException on the first setter.
	if (message == null)
	{
		return;
	}
	// Unlike the guarded copies in toMessageDTO, every value here is assigned unconditionally, so
	// a null in the source clears the target's value. Payload, config and the suppliers are
	// assigned by reference.
	target.setAlwaysSucceed(message.isAlwaysSucceed());
	target.setId(message.getId());
	target.setTitle(message.getTitle());
	target.setFriendlyName(message.getFriendlyName());
	target.setPayload(message.getPayload());
	target.setConfig(message.getConfig());
	target.setMessageSupplier(message.getMessageSupplier());
	target.setMessageByAttemptSupplier(message.getMessageByAttemptSupplier());
	target.setCommand(message.getCommand());
	target.setGraderNumber(message.getGraderNumber());
	target.setCreatedOn(message.getCreatedOn());
	target.setComPort(message.getComPort());
	target.setOption(message.getOption());
	target.setContentString1(message.getContentString1());
	target.setContentString2(message.getContentString2());
	target.setMessageTimeString(message.getMessageTimeString());
	target.setMessageDateString(message.getMessageDateString());
	target.setAssignedDelay(message.getAssignedDelay());
	target.setAssignedRetry(message.getAssignedRetry());
	target.setAssignedTimeout(message.getAssignedTimeout());
	target.setRequiresUpdate(message.isRequiresUpdate());
	target.setReceived(message.isReceived());
	target.setCompleted(message.isCompleted());
	target.setSendOrder(message.getSendOrder());
	target.setInProgress(message.isInProgress());
	target.setApplyInterceptors(message.isApplyInterceptors());
	target.setServerNumber(message.getServerNumber());
	target.setWaitingForTimeout(message.isWaitingForTimeout());
	target.setErrored(message.isErrored());
	target.setMessageStatus(message.getMessageStatus());
	target.setResponseAsExpected(message.isResponseAsExpected());
	target.setUpdateTimeStampsOnSend(message.isUpdateTimeStampsOnSend());
	target.setPriority(message.isPriority());
	target.setTries(message.getTries());
	// Each collection is cleared before refilling, so the target ends up holding exactly the
	// source's entries. If the source collection is null the target's is left empty, and if the
	// target exposes null the step is skipped entirely.
	if (target.getAllImportAnnotations() != null)
	{
		target.getAllImportAnnotations().clear();
		List<NgImportReference> importAnnotations = message.getAllImportAnnotations();
		if (importAnnotations != null)
		{
			target.getAllImportAnnotations().addAll(importAnnotations);
		}
	}
	if (target.getAllFields() != null)
	{
		target.getAllFields().clear();
		List<NgField> fields = message.getAllFields();
		if (fields != null)
		{
			target.getAllFields().addAll(fields);
		}
	}
	if (target.getAllConstructorParameters() != null)
	{
		target.getAllConstructorParameters().clear();
		List<NgConstructorParameter> constructorParameters = message.getAllConstructorParameters();
		if (constructorParameters != null)
		{
			target.getAllConstructorParameters().addAll(constructorParameters);
		}
	}
	if (target.getAllConstructorBodies() != null)
	{
		target.getAllConstructorBodies().clear();
		List<NgConstructorBody> constructorBodies = message.getAllConstructorBodies();
		if (constructorBodies != null)
		{
			target.getAllConstructorBodies().addAll(constructorBodies);
		}
	}
	if (target.getComponentReferences() != null)
	{
		target
				.getComponentReferences()
				.clear();
		List<NgComponentReference> componentReferences = message.getComponentReferences();
		if (componentReferences != null)
		{
			target
					.getComponentReferences()
					.addAll(componentReferences);
		}
	}
	// The acknowledgement command set follows the same clear-then-add rule as the lists above.
	if (target.getAckCommand() != null)
	{
		target
				.getAckCommand()
				.clear();
		Set<ServerCommands> ackCommands = message.getAckCommand();
		if (ackCommands != null)
		{
			target
					.getAckCommand()
					.addAll(ackCommands);
		}
	}
}
}
