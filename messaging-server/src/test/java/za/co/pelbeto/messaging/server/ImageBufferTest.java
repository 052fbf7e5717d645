/*
 * Checks ReceiveImageBufferFile: base64 imageData is decoded and written to the material's image
 * file, fully replacing what was there, and a body without hex is answered 500 with a fixed
 * message.
 */
package za.co.pelbeto.messaging.server;

import io.vertx.core.eventbus.ReplyException;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import za.co.pelbeto.messaging.client.images.TransferImage;

import static org.junit.jupiter.api.Assertions.*;

class ImageBufferTest
{
	@Test
	void theDecodedImageReplacesMaterialFileAndABodyWithoutHexFails() throws Exception
	{
		Harness.boot();
		byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, (byte) 0xD8, 0, (byte) 0xC3};
		String image = Base64.getEncoder().encodeToString(bytes);
		// The older content, 29 chars, is longer than the 8 decoded bytes, so a write that kept
		// the old tail would fail assertArrayEquals.
		Files.writeString(TransferImage.getFileForImage(42).toPath(), "an older image that is longer");
		assertEquals("success", Harness.request("ReceiveImageBufferFile", Harness.message("materialNumber", "42", "imageData", image, "hex", "42")));
		assertArrayEquals(bytes, Files.readAllBytes(TransferImage.getFileForImage(42).toPath()));
		ReplyException noHex = (ReplyException) Harness.request("ReceiveImageBufferFile", Harness.message("materialNumber", 42, "imageData", image));
		assertEquals(500, noHex.failureCode());
		assertEquals("ReceiveImageBufferFile - Failed to save image buffer file", noHex.getMessage());
	}
}
