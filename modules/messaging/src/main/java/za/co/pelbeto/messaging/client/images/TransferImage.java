package za.co.pelbeto.messaging.client.images;

import java.io.File;

/**
 * Where the images of materials are kept: the folder of setting IMAGE_DIR (a system property,
 * else an environment variable), default {@code images}.
 */
public class TransferImage
{
	/**
	 * The image file of the material, in the image folder, which is created when missing.
	 */
	public static File getFileForImage(int materialNumber)
	{
		File folder = new File(System.getProperty("IMAGE_DIR", System.getenv()
		                                                             .getOrDefault("IMAGE_DIR", "images")));
		folder.mkdirs();
		return new File(folder, materialNumber + ".img");
	}
}
