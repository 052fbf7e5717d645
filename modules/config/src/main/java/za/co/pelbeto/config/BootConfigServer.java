package za.co.pelbeto.config;

/**
 * The application's configuration, read from the settings: a system property, else an
 * environment variable of the same name.
 */
public class BootConfigServer
{
	/**
	 * The enterprise name of the application, setting APPLICATION_NAME, default UWE.
	 */
	public static String applicationName = setting("APPLICATION_NAME", "UWE");

	/**
	 * The system property of that name, else the environment variable, else the default.
	 */
	static String setting(String name, String defaultValue)
	{
		return System.getProperty(name, System.getenv()
		                                      .getOrDefault(name, defaultValue));
	}
}
