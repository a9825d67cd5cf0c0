/*
 * Holds a base address and a file name for a push service; the constructor joins them into one
 * service address.
 */
package app.util;

public final class PushConfig {

    private static String pushServiceFile = "PMPushNotificationListener.asmx";

    private static String baseUrl = "http://mcms.example/live/";

    public PushConfig() {

        String pushServiceUrl = baseUrl + pushServiceFile;

    }
}
