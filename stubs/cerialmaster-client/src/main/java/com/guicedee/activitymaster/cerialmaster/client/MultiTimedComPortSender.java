package com.guicedee.activitymaster.cerialmaster.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the CerialMaster client's registry of timed senders, one a COM port. It routes
 * replies to the message a port is waiting on, runs named groups of messages across ports and
 * tells its listeners when a group has ended, and keeps the failed messages for a retry.
 */
public class MultiTimedComPortSender
{
	private static final MultiTimedComPortSender INSTANCE = new MultiTimedComPortSender();

	@Getter
	private final Map<Integer, TimedComPortSender> senders = new ConcurrentHashMap<>();
	private final Map<MessageSpec, GroupProgress> groups = Collections.synchronizedMap(new IdentityHashMap<>());
	private final List<GroupListener> groupListeners = new CopyOnWriteArrayList<>();
	private final List<Failure> failures = new ArrayList<>();

	public static MultiTimedComPortSender getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates the port's sender with the config, or gives the existing one the config.
	 */
	public TimedComPortSender getOrCreateSender(Integer comPort, Config config)
	{
		return senders.compute(comPort, (port, sender) -> {
			if (sender == null)
			{
				return new TimedComPortSender(port, config);
			}
			sender.setConfig(config);
			return sender;
		});
	}

	/**
	 * The port's sender, created with retry 1, delay 200 ms and timeout 3000 ms when absent.
	 */
	public TimedComPortSender addSender(Integer comPort)
	{
		return senders.computeIfAbsent(comPort, port -> new TimedComPortSender(port, new Config(1, 200, 3000)));
	}

	/**
	 * Stops and drops the port's sender; its messages end errored.
	 */
	public void removeSender(Integer comPort)
	{
		TimedComPortSender sender = senders.remove(comPort);
		if (sender != null)
		{
			sender.cancel("COM" + comPort + " sender removed", true)
			      .forEach(spec -> ended(comPort, spec, false));
		}
	}

	/**
	 * A copy of the messages queued on each port.
	 */
	public Map<Integer, List<MessageSpec>> snapshot()
	{
		Map<Integer, List<MessageSpec>> copy = new TreeMap<>();
		senders.forEach((port, sender) -> copy.put(port, sender.queued()));
		return copy;
	}

	/**
	 * Completes the message the port is waiting on, if any.
	 */
	public Optional<MessageSpec> markCompletedReturningSpec(Integer comPort)
	{
		TimedComPortSender sender = senders.get(comPort);
		return sender == null ? Optional.empty() : sender.markCompleted();
	}

	/**
	 * Fails the message the port is waiting on, if any, with the reason.
	 */
	public Optional<MessageSpec> markErroredReturningSpec(Integer comPort, String reason)
	{
		TimedComPortSender sender = senders.get(comPort);
		return sender == null ? Optional.empty() : sender.markErrored(reason);
	}

	/**
	 * Queues the messages on their ports as one group, which ends when each of them has completed
	 * or failed. A port without a sender gets one with the base config.
	 */
	public void enqueueGroupsWithName(String groupName, Map<Integer, List<MessageSpec>> specsByPort, Config baseConfig)
	{
		GroupProgress group = new GroupProgress(groupName, specsByPort.values()
		                                                              .stream()
		                                                              .mapToInt(List::size)
		                                                              .sum());
		specsByPort.values()
		           .forEach(specs -> specs.forEach(spec -> groups.put(spec, group)));
		specsByPort.forEach((port, specs) -> {
			TimedComPortSender sender = senders.computeIfAbsent(port, p -> new TimedComPortSender(p, baseConfig));
			specs.forEach(sender::enqueue);
		});
	}

	/**
	 * Calls onCompleted with each group that ends, and onError with what it throws; a listener
	 * that is not kept registered is called once.
	 */
	public void onGroupCompleted(Consumer<GroupProgress> onCompleted, Consumer<Throwable> onError, boolean keepRegistered)
	{
		groupListeners.add(new GroupListener(onCompleted, onError, keepRegistered));
	}

	/**
	 * Drops every queued and waiting message, each errored with the reason, and pauses every
	 * sender. Dropped messages end their groups but are not kept as failures.
	 */
	public void cancelAll(String reason)
	{
		senders.forEach((port, sender) -> sender.cancel(reason, false)
		                                        .forEach(spec -> ended(port, spec, false)));
	}

	public void resumeAll()
	{
		senders.values()
		       .forEach(TimedComPortSender::resume);
	}

	/**
	 * Queues the messages that failed since the last retry again, reset, on their ports' senders.
	 */
	public void retryLastFailures()
	{
		List<Failure> retry;
		synchronized (failures)
		{
			retry = new ArrayList<>(failures);
			failures.clear();
		}
		for (Failure failure : retry)
		{
			TimedComPortSender sender = senders.get(failure.comPort());
			if (sender != null)
			{
				sender.enqueue(failure.spec()
				                      .setTries(0)
				                      .setCompleted(false)
				                      .setErrored(false)
				                      .setMessageStatus(null));
			}
		}
	}

	/**
	 * Called as each message ends: keeps a failure, and ends the message's group when it was the
	 * group's last.
	 */
	void ended(Integer comPort, MessageSpec spec, boolean failed)
	{
		if (failed)
		{
			synchronized (failures)
			{
				failures.add(new Failure(comPort, spec));
			}
		}
		GroupProgress group = groups.remove(spec);
		if (group != null && group.ended(spec.isCompleted()))
		{
			for (GroupListener listener : groupListeners)
			{
				if (listener.keepRegistered || groupListeners.remove(listener))
				{
					try
					{
						listener.onCompleted.accept(group);
					}
					catch (Throwable t)
					{
						listener.onError.accept(t);
					}
				}
			}
		}
	}

	/**
	 * How far a named group has come.
	 */
	@Getter
	@RequiredArgsConstructor
	public static class GroupProgress
	{
		private final String groupName;
		private final int total;
		private volatile int completed;
		private volatile int failed;

		/**
		 * Counts one more ended message; true when it was the last.
		 */
		private synchronized boolean ended(boolean messageCompleted)
		{
			if (messageCompleted)
			{
				completed++;
			}
			else
			{
				failed++;
			}
			return completed + failed == total;
		}
	}

	@RequiredArgsConstructor
	private static class GroupListener
	{
		private final Consumer<GroupProgress> onCompleted;
		private final Consumer<Throwable> onError;
		private final boolean keepRegistered;
	}

	private record Failure(Integer comPort, MessageSpec spec)
	{
	}
}
