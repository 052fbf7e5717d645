package com.guicedee.activitymaster.cerialmaster.client;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stand-in: a message queued on a COM port's sender, with its send state. The text written is
 * messageByAttemptSupplier's for the attempt, else messageSupplier's, else the payload. The
 * assigned delay, retry and timeout, when set, win over the port's {@link Config}.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MessageSpec
{
	private UUID id;
	private String title;
	private String payload;
	@JsonIgnore
	private Config config;
	@JsonIgnore
	private Supplier<String> messageSupplier;
	@JsonIgnore
	private Function<Integer, String> messageByAttemptSupplier;
	private Integer assignedDelay;
	private Integer assignedRetry;
	private Integer assignedTimeout;
	private boolean priority;
	private int tries;
	private boolean inProgress;
	private boolean waitingForTimeout;
	private boolean completed;
	private boolean errored;
	/**
	 * Why the message failed.
	 */
	private String messageStatus;
}
