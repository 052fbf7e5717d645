package za.co.pelbeto.client.packshed;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.graders.Server;

/**
 * A packing shed: its grader servers and the COM port connections of its scanners.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingShed<J extends PackingShed<J>>
{
	private UUID id;
	private String name;
	private List<Server> servers = new ArrayList<>();
	private List<ComPortConnection<?>> scanners = new ArrayList<>();

	/**
	 * The server on this COM port (only an enabled one when enabledOnly), or null.
	 */
	public Server getServer(int comPort, boolean enabledOnly)
	{
		for (Server server : servers)
		{
			if (server.getConnection() != null && server.getConnection()
			                                            .getComPort() == comPort && (server.isEnabled() || !enabledOnly))
			{
				return server;
			}
		}
		return null;
	}

	/**
	 * The scanner on this COM port, or null.
	 */
	public ComPortConnection<?> getScanner(int comPort)
	{
		for (ComPortConnection<?> scanner : scanners)
		{
			if (scanner.getComPort() == comPort)
			{
				return scanner;
			}
		}
		return null;
	}
}
