/*
 * Holds the SOAP 1.2 media type, for use as a POST content type.
 */
package app.net;

public final class SoapConstants
{
	public static String CONTENT_TYPE_SOAP = "application/soap+xml";
	
}
