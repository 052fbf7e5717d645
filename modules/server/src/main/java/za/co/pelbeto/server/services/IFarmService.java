package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * The farms of the UWE server.
 */
public interface IFarmService<J extends IFarmService<J>>
{
	/**
	 * The farm with this id, with its packing sheds; fails when there is none.
	 */
	Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);
}
