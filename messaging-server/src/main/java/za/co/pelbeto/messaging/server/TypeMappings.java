/*
 * Converts grader messages into DTO form, singly or as a list, and copies fields from one message
 * onto an existing one; MapStruct generates the implementation behind INSTANCE.
 */
package za.co.pelbeto.messaging.server;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.web.dto.tasks.TxMessageDTO;

@Mapper
public interface TypeMappings
{
    TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

    TxMessageDTO toMessageDTO(TxMessage<?, ?> message);

    List<TxMessageDTO> toMessageDTOs(List<TxMessage<?, ?>> messages);

    void update(@MappingTarget TxMessage<?, ?> toUpdate, TxMessage<?, ?> updated);
}
