package com.guicedee.cerial;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortMessageListener;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.tuples.Functions;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Stand-in for the serial library's port connection, on jSerialComm. COM port N is the device
 * named by the COM_PORT_PATH pattern (system property, else environment variable, default
 * {@code COM%d}), opened at 9600 baud 8N1. Received bytes are cut into frames that end with '#',
 * each handed to the read callback. Jackson reads and writes only the port and its type.
 */
@Log4j2
@JsonAutoDetect(fieldVisibility = NONE, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE, creatorVisibility = NONE)
public class CerialPortConnection<J>
{
	private static final String COM_PORT_PATH = "COM_PORT_PATH";
	private static final int BAUD_RATE = 9600;
	private static final int WRITE_TIMEOUT_MS = 1000;
	private static final byte[] FRAME_END = {'#'};

	@Getter
	@JsonProperty
	private final Integer comPort;
	@Getter
	@JsonProperty
	private final ComPortType comPortType;
	@Getter
	private volatile ComPortStatus comPortStatus = ComPortStatus.Offline;
	private SerialPort connectionPort;

	@Setter
	private volatile BiConsumer<CerialPortConnection<?>, ComPortStatus> comPortStatusUpdate;
	@Setter
	private volatile BiConsumer<byte[], CerialPortConnection<?>> comPortRead;
	@Setter
	private volatile Functions.TriConsumer<Throwable, CerialPortConnection<?>, ComPortStatus> comPortError;

	public CerialPortConnection(Integer comPort, ComPortType comPortType)
	{
		this.comPort = comPort;
		this.comPortType = comPortType;
	}

	/**
	 * On a change of status, calls {@link #onStatusChanged}.
	 */
	public void setComPortStatus(ComPortStatus status)
	{
		ComPortStatus old;
		synchronized (this)
		{
			old = comPortStatus;
			comPortStatus = status;
		}
		if (old != status)
		{
			onStatusChanged(old, status);
		}
	}

	/**
	 * Calls the status callback, if set.
	 */
	protected void onStatusChanged(ComPortStatus oldStatus, ComPortStatus newStatus)
	{
		var update = comPortStatusUpdate;
		if (update != null)
		{
			update.accept(this, newStatus);
		}
	}

	/**
	 * The device of this port, or null when jSerialComm refuses its name (e.g. no such device).
	 */
	public synchronized SerialPort getConnectionPort()
	{
		if (connectionPort == null)
		{
			try
			{
				connectionPort = SerialPort.getCommPort(devicePath());
				connectionPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
				connectionPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, WRITE_TIMEOUT_MS);
			}
			catch (SerialPortInvalidPortException e)
			{
				log.debug("COM{} has no device at {}", comPort, devicePath());
			}
		}
		return connectionPort;
	}

	/**
	 * Opens the device and starts reading frames. A failed open sets GeneralException, calls the
	 * error callback and throws.
	 */
	public synchronized void connect()
	{
		SerialPort port = getConnectionPort();
		if (port == null || !port.openPort())
		{
			var error = new IllegalStateException("Cannot open COM" + comPort + " at " + devicePath()
					+ (port == null ? "" : " (error " + port.getLastErrorCode() + ")"));
			setComPortStatus(ComPortStatus.GeneralException);
			var onError = comPortError;
			if (onError != null)
			{
				onError.accept(error, this, ComPortStatus.GeneralException);
			}
			throw error;
		}
		port.addDataListener(new FrameListener());
		setComPortStatus(ComPortStatus.Running);
	}

	public synchronized void disconnect()
	{
		if (connectionPort != null)
		{
			connectionPort.removeDataListener();
			connectionPort.closePort();
		}
		setComPortStatus(ComPortStatus.Offline);
	}

	/**
	 * Writes the text, one byte a character; throws when the port is not open or the write fails.
	 */
	public void write(String message)
	{
		SerialPort port;
		synchronized (this)
		{
			port = connectionPort;
		}
		byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
		if (port == null || !port.isOpen() || port.writeBytes(bytes, bytes.length) != bytes.length)
		{
			throw new IllegalStateException("Cannot write to COM" + comPort);
		}
	}

	private String devicePath()
	{
		String pattern = System.getProperty(COM_PORT_PATH, System.getenv(COM_PORT_PATH));
		return String.format(pattern == null ? "COM%d" : pattern, comPort);
	}

	/**
	 * Hands each frame, up to and including its '#', to the read callback.
	 */
	private class FrameListener implements SerialPortMessageListener
	{
		@Override
		public int getListeningEvents()
		{
			return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
		}

		@Override
		public byte[] getMessageDelimiter()
		{
			return FRAME_END;
		}

		@Override
		public boolean delimiterIndicatesEndOfMessage()
		{
			return true;
		}

		@Override
		public void serialEvent(SerialPortEvent event)
		{
			var read = comPortRead;
			if (read != null)
			{
				read.accept(event.getReceivedData(), CerialPortConnection.this);
			}
		}
	}
}
