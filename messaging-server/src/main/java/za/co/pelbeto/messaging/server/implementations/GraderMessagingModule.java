/*
 * Builds per-COM-port send queue names with a shared, ungrouped number format of at least three
 * digits; the Guice module itself binds nothing.
 */
package za.co.pelbeto.messaging.server.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import java.text.NumberFormat;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class GraderMessagingModule
		extends AbstractModule
		implements IGuiceModule<GraderMessagingModule>
{
	static NumberFormat nf = NumberFormat.getInstance();

	static
	{
		nf.setMinimumIntegerDigits(3);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);
	}


	/**
	 * Synchronized because the shared NumberFormat is not thread-safe; for example, port 7 gives
	 * "zzCOM/SendMessageQueue007".
	 */
	public static synchronized String getComPortSendingQueueName(Integer comPort)
	{

		return "zzCOM/SendMessageQueue" + nf.format(comPort);
	}

	@Override
	protected void configure()
	{
	}
}
