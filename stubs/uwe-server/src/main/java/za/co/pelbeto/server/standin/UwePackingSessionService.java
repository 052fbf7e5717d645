package za.co.pelbeto.server.standin;

import io.smallrye.mutiny.Uni;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Stand-in for the main UWE server's packing-session service: answers from the UWE_DATA file.
 */
public class UwePackingSessionService
		implements IPackingSessionService<UwePackingSessionService>
{
	/**
	 * The packing session with this id in the file; fails when the file has none.
	 */
	@Override
	public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID sessionId)
	{
		return Uni.createFrom()
		          .item(() -> {
			          for (PackingSession<?> packingSession : UweData.read()
			                                                         .getPackingSessions())
			          {
				          if (packingSession.getId()
				                            .equals(sessionId))
				          {
					          return packingSession;
				          }
			          }
			          throw new NoSuchElementException("No packing session " + sessionId + " in the UWE data");
		          });
	}
}
