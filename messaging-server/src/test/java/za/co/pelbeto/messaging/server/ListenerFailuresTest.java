/*
 * Parameterized over unusableBodies: each row sends a body to a listener address and expects a 500
 * ReplyException whose message starts with '<address> - ', and matches '<address> - <reason>'
 * exactly when the row gives a reason. A null reason checks only the prefix.
 */
package za.co.pelbeto.messaging.server;

import io.vertx.core.eventbus.ReplyException;

import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.web.dto.ServerDTO;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/**
 * Each listener answers a body it cannot use with a 500 failure named after its address.
 */
class ListenerFailuresTest
{
	@BeforeAll
	static void boot()
	{
		Harness.boot();
	}

	/**
	 * Each row is an address, a body and the expected reason or null.
	 */
	static Stream<Arguments> unusableBodies()
	{
		// E.g. comPort 5 as a number passes the comPort check and fails on the missing txMessage,
		// while comPort "5" as a string fails without a pinned reason; text that is not a number
		// fails with the parser's own words, as in For input string: "one".
		return Stream.of(arguments("AddPriorityMessage", Harness.message(), "Message data does not contain comPort"),
		                 arguments("AddPriorityMessage", Harness.message("comPort", "5", "txMessage", "x"), null),
		                 arguments("AddPriorityMessage", Harness.message("comPort", 5), "Message data does not contain txMessage"),
		                 arguments("UpdateServerTimings", Harness.message("properties", "x"), "Message data does not contain comPort"),
		                 arguments("UpdateServerTimings", Harness.message("comPort", 5), "Message data does not contain properties"),
		                 arguments("UpdateServerTimings", Harness.message("comPort", 5L, "properties", "x"), null),
		                 arguments("ReceiveImageBufferFile", Harness.message(), "Message data is missing materialNumber"),
		                 arguments("ReceiveImageBufferFile", Harness.message("materialNumber", 1), "Message data is missing imageData"),
		                 arguments("ReceiveImageBufferFile", Harness.message("materialNumber", "one", "imageData", "x"), "For input string: \"one\""),
		                 arguments("MessageReceived", Harness.message(), "No message parts found"),
		                 arguments("MessageReceived", Harness.message("messageParts", "5 ||"), "Not enough message parts"),
		                 arguments("MessageReceived", Harness.message("messageParts", "five ||*ACK00101#"), "For input string: \"five\""),
		                 arguments("MessageReceived", Harness.message("messageParts", "5 ||*ACK0X101#"), "Unable to construct the class and read the message ACK0X101"),
		                 arguments("RegisterComPort", Harness.message("server", "not a server"), null),
		                 arguments("RemoveGraderFromSweep", Harness.message(), null),
		                 arguments("StartServer", new Server(), null),
		                 arguments("StopServer", new ServerDTO(), null));
	}

	@ParameterizedTest
	@MethodSource("unusableBodies")
	void anUnusableBodyIsAnswered500(String address, Object body, String reason)
	{
		// The cast assumes a failure; a normal reply would throw ClassCastException and fail the
		// test anyway.
		ReplyException failure = (ReplyException) Harness.request(address, body);
		assertEquals(500, failure.failureCode());
		assertTrue(failure.getMessage().startsWith(address + " - "), failure.getMessage());
		if (reason != null)
		{
			assertEquals(address + " - " + reason, failure.getMessage());
		}
	}
}
