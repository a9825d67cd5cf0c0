package app.push;

/**
 * Handles incoming push notification data.
 */
public class PushNotifier
{
    
    /** Public constructor 
     * 
     * @param poIntent notification data, may be null
     */
    public PushNotifier(String poIntent)
    {
        // Fetch configuration object
        PushConfig m = new PushConfig();
        
        // Null data is accepted; the configuration is created before this check either way.
        if (poIntent != null)
        {
            poIntent.length();
        }
    }
    
    /** Empty constructor */
    public PushNotifier()
    {
        
    }
}
