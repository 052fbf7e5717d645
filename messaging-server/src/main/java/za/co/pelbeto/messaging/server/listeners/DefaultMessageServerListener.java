/*
 * Abstract base for the event-bus listeners here, tying them to IUWESystem and offering a default
 * processMessage that only logs the session's hash and completes.
 */
package za.co.pelbeto.messaging.server.listeners;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Base class for grading server message listeners.
 */
@Log4j2
public abstract class DefaultMessageServerListener implements IUWESystem
{

    /**
     * Completes with a null item without reading the message; a subclass that needs real work must
     * override it.
     */
    public Uni<Void> processMessage(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🔄 Default processing of message with session: {}", session.hashCode());
        return Uni.createFrom().voidItem();
    }

}
