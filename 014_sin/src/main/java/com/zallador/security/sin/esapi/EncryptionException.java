/*
 * Checked exception with a message and optional cause, thrown by the randomizer wrapper when ESAPI
 * GUID generation fails.
 */
package com.zallador.security.sin.esapi;

public class EncryptionException extends Exception{

	private static final long serialVersionUID = 1L;
	
	protected EncryptionException(){}
	
	public EncryptionException(String logMessage) {
		super(logMessage);
	}
	
	public EncryptionException(String logMessage, Throwable cause) {
		super(logMessage,cause);
	}

}
