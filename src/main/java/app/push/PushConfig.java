package app.push;

/**
 * Push notification configuration parameters.
 */
public final class PushConfig
{
    /** Push notification listener URL 
     * 
     */
    private static String baseUrl = "http://push.example/live/";
    private static String listenerFile = "PMPushNotificationListener.asmx";
    
    /** Public constructor */
    public PushConfig()
    {
        String listenerUrl = baseUrl + listenerFile;
    }
    
    
}
