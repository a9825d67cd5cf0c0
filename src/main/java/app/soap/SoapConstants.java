package app.soap;

/**
 * Holds the content type used when posting SOAP requests.
 */
public final class SoapConstants {
    
    
    // content type is
    // - either application/soap+xml in SOAP 1.2
    // - or text/xml in SOAP 1.1
    
    // SOAP 1.2 - communication with server
    public static String SOAP_CONTENT_TYPE = "application/soap+xml";
    
}
