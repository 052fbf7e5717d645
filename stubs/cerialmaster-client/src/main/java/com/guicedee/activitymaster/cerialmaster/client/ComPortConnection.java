package com.guicedee.activitymaster.cerialmaster.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in for the CerialMaster client's COM port connection: a serial connection that is kept in
 * a registry by port, tells every {@link IComPortStatusChanged} provider of its status changes,
 * and carries the id of the resource item that stores it.
 */
public class ComPortConnection<J> extends CerialPortConnection<J>
{
	/**
	 * The connections in use, by port number.
	 */
	public static final Map<Integer, ComPortConnection<?>> PORT_CONNECTIONS = new ConcurrentHashMap<>();

	@Getter
	@Setter
	private UUID id;

	@JsonCreator
	public ComPortConnection(@JsonProperty("comPort") Integer comPort, @JsonProperty("comPortType") ComPortType comPortType)
	{
		super(comPort, comPortType);
	}

	/**
	 * The registered connection of the port, registered with the given type when absent; an
	 * existing one keeps its type.
	 */
	public static ComPortConnection<?> getOrCreate(Integer comPort, ComPortType comPortType)
	{
		return PORT_CONNECTIONS.computeIfAbsent(comPort, port -> new ComPortConnection<>(port, comPortType));
	}

	/**
	 * The port's timed sender, created and registered when absent.
	 */
	public static TimedComPortSender getTimedSender(Integer comPort)
	{
		return MultiTimedComPortSender.getInstance()
		                              .addSender(comPort);
	}

	/**
	 * The resource item that stores this connection, or a null item when it has none.
	 */
	public Uni<IResourceItem<?, ?>> getResourceItem(Mutiny.Session session)
	{
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		return resourceItemService.findByUUID(session, id);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onStatusChanged(ComPortStatus oldStatus, ComPortStatus newStatus)
	{
		super.onStatusChanged(oldStatus, newStatus);
		for (IComPortStatusChanged<?> listener : IGuiceContext.loaderToSet(ServiceLoader.load(IComPortStatusChanged.class)))
		{
			listener.onComPortStatusChanged(this, oldStatus, newStatus);
		}
	}
}
