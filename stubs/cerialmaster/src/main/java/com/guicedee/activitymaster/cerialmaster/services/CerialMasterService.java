package com.guicedee.activitymaster.cerialmaster.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.reactive.mutiny.Mutiny;

import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPort;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortDeviceType;
import static com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications.ComPortNumber;

/**
 * Stand-in for CerialMaster's service: each COM port is one ActivityMaster resource item of type
 * ComPort, valued by its number, with the classifications ComPortNumber and ComPortDeviceType. The
 * connections stored so far are kept by port.
 */
public class CerialMasterService implements ICerialMasterService<CerialMasterService>
{
	private final Map<Integer, ComPortConnection<?>> stored = new ConcurrentHashMap<>();

	@Override
	public Uni<ComPortConnection<?>> addOrUpdateConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken)
	{
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		String port = String.valueOf(connection.getComPort());
		String type = connection.getComPortType()
		                        .name();
		return resourceItemService.create(session, ComPort.name(), port, system, identityToken)
		                          .chain(item -> item.addOrUpdateClassification(session, ComPortNumber.name(), port, system, identityToken))
		                          .chain(item -> item.addOrUpdateClassification(session, ComPortDeviceType.name(), type, system, identityToken))
		                          .map(item -> {
			                          connection.setId(item.getId());
			                          stored.put(connection.getComPort(), connection);
			                          return connection;
		                          });
	}

	@Override
	public Uni<ComPortConnection<?>> findComPortConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> stored.get(connection.getComPort()));
	}
}
