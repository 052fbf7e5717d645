package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.session.PackingSession;

/**
 * The packing sessions of the UWE server.
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
	/**
	 * The packing session with this id, with its lines and stations; fails when there is none.
	 */
	Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID sessionId);
}
