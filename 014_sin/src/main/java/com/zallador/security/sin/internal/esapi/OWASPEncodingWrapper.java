package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;

import org.owasp.encoder.Encode;

/**
 * Encoder using the OWASP Java Encoder for HTML, URL, XML and CSS encoding
 *
 */
public class OWASPEncodingWrapper extends ESAPIEncodingWrapper {
	
	/**
	 * 
	 * <p>This constructor uses the SIN API to initialize the SIN-ESAPI</p>
	 * 
	 * @param sysType - a String describing type of localOS (typically set using Systemnames like "Windows..." or "Linux")
	 */
	public OWASPEncodingWrapper(String sysType) throws ConfigurationException {
		// Methods that are not overridden here come from ESAPIEncodingWrapper, which also receives
		// sysType.
		super(sysType);
	}
	
	  /**
     * {@inheritDoc}
     */
	@Override
	public String encodeForHTML(String input) {
		return Encode.forHtml(input);
	}

	@Override
	public String encodeForHTMLAttribute(final String input) {
        return Encode.forHtmlAttribute(input);
	}

	@Override
	public String encodeForURL(String input) {
		// This override declares no EncodingException, which narrows the interface signature.
		return Encode.forUriComponent(input);
	}

	@Override
	public String encodeForXML(String input) {
		return Encode.forXml(input);
	}

	@Override
	public String encodeForXMLAttribute(String input) {
		return Encode.forXmlAttribute(input);
	}

	@Override
	public String encodeForCSS(String input) {
		// forCssString encodes for quoted CSS string values, not for identifiers or unquoted
		// property values.
		return Encode.forCssString(input);
	}

}
