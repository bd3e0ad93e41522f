/*
 * Stand-in for the ksoap2 library (not served by any registry here): only the members that
 * core/DataRequest calls. Writes the request envelope and reads the result out of the answer.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private SoapObject request;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	/** The whole request envelope as text. */
	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\""
				+ (encodingStyle == null ? "" : " v:encodingStyle=\"" + encodingStyle + "\"")
				+ "><v:Header/><v:Body>" + request.toXml() + "</v:Body></v:Envelope>";
	}

	/**
	 * Reads an answer: the text of the first element inside the method's response element, or a
	 * fault as an exception.
	 */
	public void parse(byte[] answer) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
			Element body = (Element) document.getElementsByTagNameNS(ENV, "Body").item(0);
			Element method = firstElement(body);
			if ("Fault".equals(method.getLocalName())) {
				// A fault becomes an IOException here; ksoap2 keeps it as a SoapFault that
				// getResponse throws.
				throw new IOException("SOAP fault: " + method.getTextContent());
			}
			Element result = firstElement(method);
			response = result == null ? null : result.getTextContent();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP answer", e);
		}
	}

	private static Element firstElement(Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Gives a String here; ksoap2 gives a SoapPrimitive for a text result.
	 */
	public Object getResponse() {
		return response;
	}
}
