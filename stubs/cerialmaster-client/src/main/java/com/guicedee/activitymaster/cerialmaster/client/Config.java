package com.guicedee.activitymaster.cerialmaster.client;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in: the send timings of a COM port's sender. A message is written up to retry + 1 times,
 * each write waiting up to timeoutMs for its reply, with delayMs between writes.
 */
@Getter
public class Config
{
	private final int retry;
	private final long delayMs;
	private final long timeoutMs;
	/**
	 * Waits out the whole timeout after every write, even when the reply comes sooner.
	 */
	@Setter
	private boolean alwaysWaitFullTimeoutAfterSend;

	public Config(int retry, long delayMs, long timeoutMs)
	{
		this.retry = retry;
		this.delayMs = delayMs;
		this.timeoutMs = timeoutMs;
	}
}
