/*
 * Holds the SOAP XML media type as a mutable static string.
 */
package app.soap3;

public final class SoapConstants {

    public static String soapContentType = "application/soap+xml";
}
