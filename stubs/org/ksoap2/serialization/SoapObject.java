/*
 * Stand-in for the ksoap2 library (not served by any registry here): only the members that
 * core/DataRequest calls. The request: a method with its named parameters, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// Turns the value into text at once; ksoap2 keeps the value object and serializes it when
		// writing.
		properties.add(new String[] { name, value == null ? null : value.toString() });
		return this;
	}

	/** The method element as it goes in the SOAP body. */
	String toXml() {
		StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + namespace + "\">");
		for (String[] property : properties) {
			xml.append('<').append(property[0]).append('>');
			if (property[1] != null) {
				xml.append(property[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			}
			xml.append("</").append(property[0]).append('>');
		}
		return xml.append("</").append(name).append('>').toString();
	}
}
