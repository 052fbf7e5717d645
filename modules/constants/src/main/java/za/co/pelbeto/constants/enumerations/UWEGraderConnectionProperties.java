package za.co.pelbeto.constants.enumerations;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The timings of a grader server's connection: the server interval, and the delay, timeout and
 * retry count of general and get-statistics messages.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UWEGraderConnectionProperties<J extends UWEGraderConnectionProperties<J>>
{
	private UUID id;
	private Integer serverInterval;
	private Integer generalMessageDelay;
	private Integer generalMessageTimeout;
	private Integer generalMessageRetry;
	private Integer getStatisticsMessageDelay;
	private Integer getStatisticsMessageTimeout;
	private Integer getStatisticsMessageRetry;
	private GraderFirmwareVersions firmwareVersion;

	/**
	 * Stores the whole number of tries.
	 */
	public UWEGraderConnectionProperties<J> setGeneralMessageRetry(Double generalMessageRetry)
	{
		this.generalMessageRetry = generalMessageRetry == null ? null : generalMessageRetry.intValue();
		return this;
	}

	/**
	 * Stores the whole number of tries.
	 */
	public UWEGraderConnectionProperties<J> setGetStatisticsMessageRetry(Double getStatisticsMessageRetry)
	{
		this.getStatisticsMessageRetry = getStatisticsMessageRetry == null ? null : getStatisticsMessageRetry.intValue();
		return this;
	}
}
