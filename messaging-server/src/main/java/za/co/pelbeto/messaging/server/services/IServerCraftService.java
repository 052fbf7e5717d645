/*
 * Declares an asynchronous contract for creating, finding, updating and converting serial port
 * connections and their grader connection properties within a system, plus listing printers. Every
 * method returns a Mutiny Uni, and each takes a reactive Hibernate session from the caller.
 * Records are keyed either by port type and port number or by a resource item.
 */
package za.co.pelbeto.messaging.server.services;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

/**
 * The recursive bound lets an implementation name its own concrete type as J.
 */
public interface IServerCraftService<J extends IServerCraftService<J>>
{
	/**
	 * The trailing UUID varargs may be passed empty, as with every method here that declares them.
	 */
	Uni<UWEGraderConnectionProperties<?>> createConnectionProperties(Mutiny.Session session, ComPortType comPortType, int comPort, UWEGraderConnectionProperties<?> connectionProperties, ISystems<?, ?> system, UUID... identity);

	Uni<UWEGraderConnectionProperties<?>> findConnectionProperties(Mutiny.Session session, ComPortType comPortType, int comPort, ISystems<?, ?> system, UUID... identity);

	Uni<UWEGraderConnectionProperties<?>> updateConnectionProperties(Mutiny.Session session, ComPortType comPortType, int comPort, UWEGraderConnectionProperties<?> connectionProperties, ISystems<?, ?> system, UUID... identity);

	Uni<ComPortConnection<?>> createConnection(Mutiny.Session session, ComPortType comPortType, int comPort, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identity);

	Uni<ComPortConnection<?>> findConnection(Mutiny.Session session, ComPortType comPortType, int comPort, ISystems<?, ?> system, UUID... identity);

	Uni<ComPortConnection<?>> toConnection(Mutiny.Session session, ComPortType comPortType, int comPort, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identity);

	/**
	 * This overload locates the connection by a resource item rather than by port type and number.
	 */
	Uni<ComPortConnection<?>> toConnection(Mutiny.Session session, IResourceItem<?, ?> resourceItem, ISystems<?, ?> system, UUID... identity);

	Uni<ComPortConnection<?>> updateConnection(Mutiny.Session session, ComPortType comPortType, int comPort, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identity);

	Uni<UWEGraderConnectionProperties<?>> toConnectionProperties(Mutiny.Session session, ComPortType comPortType, int comPort, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identity);

	/**
	 * This overload is keyed by a resource item, like the matching toConnection overload.
	 */
	Uni<UWEGraderConnectionProperties<?>> toConnectionProperties(Mutiny.Session session, IResourceItem<?, ?> resourceItem, ISystems<?, ?> system, UUID... identity);

	/**
	 * Unlike the other methods, this one takes no port, system or identity arguments.
	 */
	Uni<List<String>> listPrinters(Mutiny.Session session);


}
