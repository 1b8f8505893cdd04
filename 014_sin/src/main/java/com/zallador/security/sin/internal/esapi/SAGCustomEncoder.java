package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;
import com.zallador.security.sin.esapi.IEncoderExtended;

/**
 * Internal class meant to encode String correctly.
 * This class is a child class of OWASPEncodingWrapper.
 * The main purpose of this class is to expose the encodeForLog() method.
 */
public class SAGCustomEncoder extends OWASPEncodingWrapper implements IEncoderExtended {
	
	public SAGCustomEncoder(String sysType) throws ConfigurationException {
		super(sysType);
	}

	/**
	 * Replaces line feeds and carriage returns with visible tokens, so one input can't span
	 * several log lines; "a\r\nb" becomes "a<CR><LF>b".
	 */
	@Override
	public String encodeForLog(String input) {
		String ret = input;

		// Encoding for next special characters:
		ret = ret.replace("\n", "<LF>");
		ret = ret.replace("\r", "<CR>");
		return ret;

	}
}
