package app.push4;

/**
 * Holds the address of the push notification listener on the server side.
 */
public final class PushConfig {
    public PushConfig() {
        // The listener address is the base URL with the listener file name appended.
        String listenerUrl = PushConfig.baseUrl + PushConfig.listenerFile;
    }

    private static String listenerFile = "PMPushNotificationListener.asmx";
    private static String baseUrl = "http://push.example/live/";
}
