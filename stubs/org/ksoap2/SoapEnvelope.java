/*
 * Stand-in for the ksoap2 library (not served by any registry here): only the members that
 * core/DataRequest calls. A SOAP 1.1 envelope.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public String encodingStyle;
	protected final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
