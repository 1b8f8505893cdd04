package com.zallador.security.sin.esapi.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.message.MessageFactory;

/**
 *   Extends the Log4j 2.x Logger class and implements the ESAPI Logger interface on top of it,
 *   adding the methods ESAPI needs.
 *  
 */
public class SAGCustomESAPILogger extends Logger implements org.owasp.esapi.Logger {
	
	/**
	 * Passes straight to the Log4j core Logger constructor; this class adds only the ESAPI
	 * methods.
	 */
	public SAGCustomESAPILogger(LoggerContext context, String name, MessageFactory messageFactory) {
		super(context, name, messageFactory);
	}
	
	/**
     * Maps an ESAPI logging level to a Log4j level.
     */
    
    private static Level convertESAPILeveltoLoggerLevel(int level) {

	    // Accepts ESAPI codes 100 to 1000, plus the Integer extremes for ALL and OFF; other values
	    // throw.
	    switch(level)
	    {
	        case org.owasp.esapi.Logger.TRACE: return Level.TRACE;
	        case org.owasp.esapi.Logger.DEBUG: return Level.DEBUG;
	        case org.owasp.esapi.Logger.INFO: return Level.INFO;
	        case org.owasp.esapi.Logger.WARNING: return Level.WARN;
	        case org.owasp.esapi.Logger.ERROR: return Level.ERROR;
	        case org.owasp.esapi.Logger.FATAL: return Level.FATAL;	        
	        case org.owasp.esapi.Logger.ALL: return Level.ALL;
	        case org.owasp.esapi.Logger.OFF: return Level.OFF;	        
	        default: throw new IllegalArgumentException( "Invalid logging level. Value was: "+ level );
			
		}
	}	

    /**
     * Line breaks in a message become '_', so that one call gives one log entry.
     */
    private static String clean(String message) {
        return (message == null) ? null : message.replace('\n', '_').replace('\r', '_');
    }
    
    public void setLevel( final int level ) {
    	// An unknown ESAPI code throws IllegalArgumentException and leaves the level unchanged.
    	super.setLevel(convertESAPILeveltoLoggerLevel(level));
    }
    
    public int getESAPILevel() {
        // Log4j's intLevel scale runs the other way, so the level is mapped back to ESAPI's codes.
        switch(super.getLevel().getStandardLevel())
        {
            case TRACE: return org.owasp.esapi.Logger.TRACE;
            case DEBUG: return org.owasp.esapi.Logger.DEBUG;
            case INFO: return org.owasp.esapi.Logger.INFO;
            case WARN: return org.owasp.esapi.Logger.WARNING;
            case ERROR: return org.owasp.esapi.Logger.ERROR;
            case FATAL: return org.owasp.esapi.Logger.FATAL;
            case OFF: return org.owasp.esapi.Logger.OFF;
            default: return org.owasp.esapi.Logger.ALL;
        }
    }

    // ESAPI event types are ignored; each call goes to the Log4j method of the same level.

    public void fatal(org.owasp.esapi.Logger.EventType type, String message) {
	  // Only the message and throwable reach Log4j.
	  fatal(clean(message));  
    }

    public void fatal(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
	  fatal( clean(message), throwable );
    }

    public boolean isFatalEnabled() {
        return super.isEnabled( Level.FATAL );
    }

    public void error(org.owasp.esapi.Logger.EventType type, String message) {
    	super.error( clean(message) );
    }

    public void error(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
    	super.error( clean(message), throwable );
    }

    public boolean isErrorEnabled() {
        return super.isEnabled( Level.ERROR );
    }

    public void warning(org.owasp.esapi.Logger.EventType type, String message) {
    	super.warn( clean(message) );
    }

    public void warning(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
    	super.warn( clean(message), throwable );
    }

    public boolean isWarningEnabled() {
        return super.isEnabled( Level.WARN );
    }

    public void info(org.owasp.esapi.Logger.EventType type, String message) {
        super.info( clean(message) );
    }

    public void info(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
    	super.info( clean(message), throwable );
    }

    public void debug(org.owasp.esapi.Logger.EventType type, String message) {
    	super.debug( clean(message) );
    }

    public void debug(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
    	super.debug( clean(message), throwable );
    }

    public void trace(org.owasp.esapi.Logger.EventType type, String message) {
    	super.trace( clean(message) );
    }

    public void trace(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable) {
    	super.trace( clean(message), throwable );
    }


    // Level.OFF is the most severe Log4j level, so these messages pass any level except OFF.
    public void always(org.owasp.esapi.Logger.EventType type, String message ) {
        super.log( Level.OFF, clean(message) );
    }

    public void always(org.owasp.esapi.Logger.EventType type, String message, Throwable throwable ) {
    	super.log( Level.OFF, clean(message), throwable  );
    }

}
