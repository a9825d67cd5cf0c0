/*
 * Holds a shared, reassignable SOAP media type string for request headers.
 */
package app.net.soap;

public final class SoapConstants
{
    public static String soapContentType = "application/soap+xml";
}
