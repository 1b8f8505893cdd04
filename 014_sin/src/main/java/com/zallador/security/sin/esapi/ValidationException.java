package com.zallador.security.sin.esapi;

/**
 * Is thrown iff the input data is outside allowed scope
 */
public class ValidationException extends Exception{

	
	protected static final long serialVersionUID = 1L;
	
	private String context; 
	
	/**
	 * Leaves both the message and the context null.
	 */
	protected ValidationException(){
		
	}
	
	/**
	 * Constructs an <code>ValidationException</code> with the specified detail message.
	 * 
	 * @param logMessage the log message
	 */
	public ValidationException(String logMessage) {
        super(logMessage);
    }
	
	/**
     * Creates a complete validation exception, including cause
     */
    public ValidationException(String logMessage, Throwable cause) {
        super(logMessage, cause);
    }

    /**
     * Creates a validation exception with a context.  The context should be set to some group for contextual reporting
     * such as 'forum' or 'registration'.
     *
     * @param userMessage
     * @param logMessage
     * @param context
     */
    public ValidationException(String userMessage, String logMessage, String context) {
        // userMessage is accepted but not stored. Only logMessage becomes the exception message.
        super(logMessage);
        this.setContext(context);
    }
    
    
    /**
     * Creates a validation exception with a context and a cause.  The context should be set to some group for contextual reporting
     * such as 'forum' or 'registration'.
     *
     *
     * @param userMessage
     * @param logMessage
     * @param cause
     * @param context
     */
    public ValidationException(String userMessage, String logMessage, Throwable cause, String context) {
        // userMessage is dropped here as well. logMessage and cause are passed on, and the context
        // is stored.
        super(logMessage, cause);
        this.setContext(context);
    }

	/**
	 * Null unless it was set by a context constructor or by setContext.
	 */
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
	
}
