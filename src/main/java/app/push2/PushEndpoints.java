/*
 * Holds a base URL and a listener path as static strings; the constructor joins them into a local
 * endpoint string.
 */
package app.push2;

public final class PushEndpoints
{
    private static String listenerPath = "PMPushNotificationListener.asmx";
    private static String baseUrl = "http://mcms.example/live/";

    public PushEndpoints () {
    	String endpoint = baseUrl + listenerPath;
    }
}
