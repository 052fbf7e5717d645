package za.co.pelbeto.server.standin;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.server.services.IFarmService;

/**
 * Stand-in for the main UWE server's farm service: answers from the UWE_DATA file.
 */
public class UweFarmService
		implements IFarmService<UweFarmService>
{
	/**
	 * The farm with this id in the file; fails when the file has none.
	 */
	@Override
	public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> {
			          for (Farm<?> farm : UweData.read()
			                                     .getFarms())
			          {
				          if (farm.getId()
				                  .equals(farmId))
				          {
					          return farm;
				          }
			          }
			          throw new NoSuchElementException("No farm " + farmId + " in the UWE data");
		          });
	}
}
