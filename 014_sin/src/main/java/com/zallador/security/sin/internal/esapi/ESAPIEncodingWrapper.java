package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;
import com.zallador.security.sin.esapi.EncodingException;
import com.zallador.security.sin.esapi.IEncoder;

import java.io.IOException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.MySQLCodec;
import org.owasp.esapi.codecs.OracleCodec;
import org.owasp.esapi.codecs.UnixCodec;
import org.owasp.esapi.codecs.WindowsCodec;

/**
 * Implementation of IEncoder delegating to the ESAPI Encoder
 *
 */
public class ESAPIEncodingWrapper implements IEncoder {

	protected Encoder encoder = null;

	/**
	 * 
	 * <p>This constructor uses the SIN API to initialize the SIN-ESAPI</p>
	 * 
	 * @param sysType - a String describing type of localOS (typically set using Systemnames like "Windows..." or "Linux")
	 */
	public ESAPIEncodingWrapper(String sysType) throws ConfigurationException {
		ESAPIConfigurator.init(ESAPIConfigurator.SystemType.getFromString(sysType));
		encoder = ESAPI.encoder();
	}

	@Override
	public String encodeForCSS(String input) {
		return encoder.encodeForCSS(input);
	}

	@Override
	public String encodeForHTML(String input) {
		return encoder.encodeForHTML(input);
	}

	@Override
	public String decodeForHTML(String input) {
		return encoder.decodeForHTML(input);
	}

	@Override
	public String encodeForHTMLAttribute(String input) {
		return encoder.encodeForHTMLAttribute(input);
	}

	@Override
	public String encodeForJavaScript(String string) {
		return encoder.encodeForJavaScript(string);
	}

	@Override
	public String encodeForVBScript(String string) {
		return encoder.encodeForVBScript(string);
	}

	/**
	 * The mode's key is the mode number of ESAPI's MySQLCodec.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String encodeForMySQL(MySQLMode mode, String string) {
		return encoder.encodeForSQL(new MySQLCodec(mode.getKey()), string);
	}

	@Override
	public String encodeForOracle(String string) {
		return encoder.encodeForSQL(new OracleCodec(), string);
	}

	/**
	 * Uses the system type the configuration was initialised with.
	 */
	@Override
	public String encodeForShellLocalOS(String string) {
		return ESAPIConfigurator.getSysType() == ESAPIConfigurator.SystemType.WIN
				? encodeForShellWindows(string) : encodeForShellUnix(string);
	}

	@Override
	public String encodeForShellUnix(String string) {
		return encodeForOS(new UnixCodec(), string);
	}

	@Override
	public String encodeForShellWindows(String string) {
		return encodeForOS(new WindowsCodec(), string);
	}

	private String encodeForOS(Codec codec, String string) {
		return encoder.encodeForOS(codec, string);
	}

	@Override
	public String encodeForLDAP(String string) {
		return encoder.encodeForLDAP(string);
	}

	@Override
	public String encodeForDN(String string) {
		return encoder.encodeForDN(string);
	}

	@Override
	public String encodeForXPath(String string) {
		return encoder.encodeForXPath(string);
	}

	@Override
	public String encodeForXML(String string) {
		return encoder.encodeForXML(string);
	}

	@Override
	public String encodeForXMLAttribute(String string) {
		return encoder.encodeForXMLAttribute(string);
	}

	@Override
	public String encodeForURL(String input) throws EncodingException {
		try {
			return encoder.encodeForURL(input);
		} catch (org.owasp.esapi.errors.EncodingException e) {
			throw new EncodingException(e.getLogMessage(), e);
		}
	}

	@Override
	public String decodeFromURL(String input) throws EncodingException {
		try {
			return encoder.decodeFromURL(input);
		} catch (org.owasp.esapi.errors.EncodingException e) {
			throw new EncodingException(e.getLogMessage(), e);
		}
	}

	@Override
	public String encodeForBase64(byte[] input, boolean wrap) {
		return encoder.encodeForBase64(input, wrap);
	}

	@Override
	public byte[] decodeFromBase64(String input) throws IOException {
		return encoder.decodeFromBase64(input);
	}

	/**
	 * ESAPI has no header encoder: what a header name may not hold (anything but the token
	 * characters of RFC 7230) is dropped.
	 */
	@Override
	public String encodeForHTTPHeaderName(String s) {
		return s == null ? null : s.replaceAll("[^A-Za-z0-9!#$%&'*+.^_`|~-]", "");
	}

	/**
	 * Control characters other than tab are dropped, so a value can't end its header line.
	 */
	@Override
	public String encodeForHTTPHeaderValue(String s) {
		return s == null ? null : s.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x7F]", "");
	}

	/**
	 * A mail header name holds printable ASCII other than the colon (RFC 5322).
	 */
	@Override
	public String encodeForMailHeaderName(String s) {
		return s == null ? null : s.replaceAll("[^\\x21-\\x39\\x3B-\\x7E]", "");
	}

	@Override
	public String encodeForMailHeaderValue(String s) {
		return encodeForHTTPHeaderValue(s);
	}
}
