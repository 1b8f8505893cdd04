package com.zallador.security.sin.esapi;

/**
 * Exception type used if loading of ESAPI - properties fails or purely software related errors occur
 */
public class ConfigurationException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only the message of e is kept; e itself is not attached as the cause.
	 */
	public ConfigurationException(Exception e) {
		super(e.getMessage());
	}
	
	public ConfigurationException(String logMessage) {
		super(logMessage);
	}
	
	public ConfigurationException(String logMessage, Throwable cause) {
		super(logMessage,cause);
	}

}
