package com.zallador.security.sin.esapi;

/**
 *An EncodingException is thrown when a Codec fails to properly decode a string of 
 * encoded characters because of malformed or truncated mult-byte sequences.
 */
public class EncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the message null; it can be called only from subclasses and this package.
	 */
	protected EncodingException(){}
	
	public EncodingException(String logMessage) {
		super(logMessage);
	}
	
	public EncodingException(String logMessage, Throwable cause) {
		super(logMessage,cause);
	}

}
