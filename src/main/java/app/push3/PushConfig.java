package app.push3;

public final class PushConfig
{
	/*
	 * The push listener URL is made of the base URL followed by the listener script name.
	 */
	private static String listenerScript = "PMPushNotificationListener.asmx";
	private static String baseUrl = "http://push.example/live/";

	public PushConfig()
	{
		// baseUrl ends in a slash, so the script name is appended directly.
		String listenerUrl = baseUrl + listenerScript;
	}
}
