package com.guicedee.activitymaster.cerialmaster.client;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

/**
 * Stand-in for the CerialMaster client's timed sender of one COM port. A daemon thread writes the
 * queued messages one at a time to the port's registered {@link ComPortConnection}. After each
 * write it waits for the reply to be marked completed or errored, or for the timeout; an
 * unanswered message is written again up to the retry count, then fails. It waits the delay
 * between writes, and the rest of the timeout after a message's last write when the config says
 * so. Priority messages go before the others, in the order they came.
 */
@Log4j2
public class TimedComPortSender
{
	private enum Outcome
	{
		Completed,
		Errored,
		Dropped
	}

	private final Integer comPort;
	private volatile Config config;
	private final LinkedList<MessageSpec> queue = new LinkedList<>();
	/**
	 * The message being sent, and how it ended while the thread was waiting.
	 */
	private MessageSpec current;
	private Outcome outcome;
	private boolean paused;
	private boolean stopped;

	TimedComPortSender(Integer comPort, Config config)
	{
		this.comPort = comPort;
		this.config = config;
		Thread thread = new Thread(this::run, "COM" + comPort + "-sender");
		thread.setDaemon(true);
		thread.start();
	}

	void setConfig(Config config)
	{
		this.config = config;
	}

	public synchronized void enqueue(MessageSpec spec)
	{
		int index = queue.size();
		if (spec.isPriority())
		{
			index = 0;
			while (index < queue.size() && queue.get(index)
			                                     .isPriority())
			{
				index++;
			}
		}
		queue.add(index, spec);
		notifyAll();
	}

	public void enqueuePriority(MessageSpec spec)
	{
		enqueue(spec.setPriority(true));
	}

	synchronized void pause()
	{
		paused = true;
	}

	synchronized void resume()
	{
		paused = false;
		notifyAll();
	}

	synchronized List<MessageSpec> queued()
	{
		return new ArrayList<>(queue);
	}

	synchronized Optional<MessageSpec> markCompleted()
	{
		if (current == null || outcome != null)
		{
			return Optional.empty();
		}
		outcome = Outcome.Completed;
		current.setCompleted(true);
		notifyAll();
		return Optional.of(current);
	}

	synchronized Optional<MessageSpec> markErrored(String reason)
	{
		if (current == null || outcome != null)
		{
			return Optional.empty();
		}
		outcome = Outcome.Errored;
		current.setErrored(true)
		       .setMessageStatus(reason);
		notifyAll();
		return Optional.of(current);
	}

	/**
	 * Pauses (or stops) this sender and marks every message it holds errored with the reason.
	 * Returns the queued ones; the one being sent is ended by the sender's thread.
	 */
	synchronized List<MessageSpec> cancel(String reason, boolean stop)
	{
		paused = true;
		stopped |= stop;
		List<MessageSpec> dropped = new ArrayList<>(queue);
		queue.clear();
		dropped.forEach(spec -> spec.setErrored(true)
		                            .setMessageStatus(reason));
		if (current != null && outcome == null)
		{
			outcome = Outcome.Dropped;
			current.setErrored(true)
			       .setMessageStatus(reason);
		}
		notifyAll();
		return dropped;
	}

	private void run()
	{
		try
		{
			for (MessageSpec spec = next(); spec != null; spec = next())
			{
				send(spec);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread()
			      .interrupt();
		}
	}

	private synchronized MessageSpec next() throws InterruptedException
	{
		while (!stopped && (paused || queue.isEmpty()))
		{
			wait();
		}
		if (stopped)
		{
			return null;
		}
		current = queue.removeFirst();
		current.setInProgress(true);
		return current;
	}

	private void send(MessageSpec spec) throws InterruptedException
	{
		Config portConfig = spec.getConfig() != null ? spec.getConfig() : config;
		int retry = spec.getAssignedRetry() != null ? spec.getAssignedRetry() : portConfig.getRetry();
		long delay = spec.getAssignedDelay() != null ? spec.getAssignedDelay() : portConfig.getDelayMs();
		long timeout = spec.getAssignedTimeout() != null ? spec.getAssignedTimeout() : portConfig.getTimeoutMs();
		String writeError = null;
		long sentAt = System.currentTimeMillis();
		// Before each retry, the delay; a reply or a drop in the meantime ends the message.
		for (int attempt = 1; attempt <= retry + 1 && waitUntil(attempt == 1 ? 0 : System.currentTimeMillis() + delay) == null; attempt++)
		{
			spec.setTries(attempt);
			writeError = write(spec, attempt);
			sentAt = System.currentTimeMillis();
			awaitReply(spec, sentAt + timeout);
		}
		finish(spec, writeError);
		long now = System.currentTimeMillis();
		waitUntil((portConfig.isAlwaysWaitFullTimeoutAfterSend() ? Math.max(sentAt + timeout, now) : now) + delay);
	}

	private synchronized void awaitReply(MessageSpec spec, long deadline) throws InterruptedException
	{
		spec.setWaitingForTimeout(true);
		waitUntil(deadline);
		spec.setWaitingForTimeout(false);
	}

	/**
	 * Waits until the deadline, or until the current message ends or this sender stops; returns
	 * how the current message ended, or null.
	 */
	private synchronized Outcome waitUntil(long deadline) throws InterruptedException
	{
		long left;
		while (outcome == null && !stopped && (left = deadline - System.currentTimeMillis()) > 0)
		{
			wait(left);
		}
		return outcome;
	}

	/**
	 * Writes the text of the attempt; returns why it could not be written, or null.
	 */
	private String write(MessageSpec spec, int attempt)
	{
		try
		{
			String text = spec.getMessageByAttemptSupplier() != null ? spec.getMessageByAttemptSupplier()
			                                                               .apply(attempt)
					: spec.getMessageSupplier() != null ? spec.getMessageSupplier()
					                                          .get() : spec.getPayload();
			ComPortConnection<?> connection = ComPortConnection.PORT_CONNECTIONS.get(comPort);
			if (connection == null)
			{
				throw new IllegalStateException("No connection registered on COM" + comPort);
			}
			connection.write(text);
			log.trace("COM{} sent [{}] attempt {}", comPort, text, attempt);
			return null;
		}
		catch (RuntimeException e)
		{
			log.warn("COM{} cannot send [{}]: {}", comPort, spec.getTitle(), e.getMessage());
			return e.getMessage();
		}
	}

	/**
	 * Ends the current message: one that got no reply fails. Then tells the
	 * {@link MultiTimedComPortSender}, which records a failure unless the message was dropped.
	 */
	private void finish(MessageSpec spec, String writeError)
	{
		Outcome result;
		synchronized (this)
		{
			result = outcome;
			current = null;
			outcome = null;
			spec.setInProgress(false);
			if (result == null)
			{
				spec.setErrored(true)
				    .setMessageStatus(writeError != null ? writeError : "No reply after " + spec.getTries() + " attempts");
			}
		}
		MultiTimedComPortSender.getInstance()
		                       .ended(comPort, spec, result == null || result == Outcome.Errored);
	}
}
