/*
 * Holds the SOAP 1.2 media type in a public, reassignable static field.
 */
package app.soap2;

public final class SoapConstants {

    public static String contentType = "application/soap+xml";

}
