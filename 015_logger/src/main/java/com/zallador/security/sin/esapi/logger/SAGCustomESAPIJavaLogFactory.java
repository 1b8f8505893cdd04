/*
 * Hands out ESAPI Logger objects backed by java.util.logging, keeping one per Class or module name
 * for the life of the factory. getInstance lazily builds a single factory, and getLogger either
 * returns the cached JavaLogger or creates one whose java.util.logging logger is named after the
 * configured application name and the module. Each JavaLogger logging method ignores the
 * EventType, turns line breaks in the message into '_', and forwards it to that logger at a fixed
 * java.util.logging level. setLevel takes ESAPI level codes, while getESAPILevel reports the
 * java.util.logging integer value.
 */
package com.zallador.security.sin.esapi.logger;

import java.io.Serializable;
import java.util.HashMap;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.LogFactory;
import org.owasp.esapi.Logger;

public class SAGCustomESAPIJavaLogFactory implements LogFactory {  
	/**
	 * volatile is needed so that a thread seeing a non-null value through the unlocked first check
	 * also sees a fully built factory.
	 */
	private static volatile LogFactory singletonInstance;  
	public static LogFactory getInstance() {
		if (singletonInstance == null) {
			synchronized (SAGCustomESAPIJavaLogFactory.class) {
				// The second check inside the lock makes sure that two threads both passing the
				// first check still create only one factory.
				if (singletonInstance == null) {
					singletonInstance = new SAGCustomESAPIJavaLogFactory();
				}
			}
		}
		return singletonInstance;
	}
		
	/**
	 * Keys are either Class objects or Strings, so getLogger(Foo.class) and getLogger("com.x.Foo")
	 * cache two separate JavaLogger wrappers, which both ask java.util.logging for the same logger
	 * name.
	 */
	private HashMap<Serializable, Logger> loggersMap = new HashMap<>();

	/**
	 * @param clazz class whose name is the module name for the Logger
	 * @return An instance of a Logger
	 */
	public synchronized Logger getLogger(Class clazz) {
		// The method is synchronized because HashMap is not thread-safe, and the lookup followed
		// by put must not interleave with another caller.
		Logger classLogger = loggersMap.get(clazz);
		if (classLogger == null) {
			classLogger = new JavaLogger(clazz.getName());
			loggersMap.put(clazz, classLogger);
		}
		return classLogger;
	}

	/**
	 * @param moduleName module name for the Logger
	 * @return An instance of a Logger
	 */
	public synchronized Logger getLogger(String moduleName) {
		// Shares the map and lock with the Class overload; a null moduleName is also a usable
		// HashMap key.
		Logger moduleLogger = loggersMap.get(moduleName);
		if (moduleLogger == null) {
			moduleLogger = new JavaLogger(moduleName);
			loggersMap.put(moduleName, moduleLogger);
		}
		return moduleLogger;
	}

	/**
	 * Custom level for ESAPI error events, just below SEVERE.
	 */
	 public static class JavaLoggerLevel extends java.util.logging.Level {

		protected static final long serialVersionUID = 1L;
		/**
		 * SEVERE is 1000, so this level is 999, just above WARNING at 900: a logger set to it
		 * drops warnings but keeps SEVERE output.
		 */
		public static final java.util.logging.Level ERROR_LEVEL = new JavaLoggerLevel("ERROR",
				java.util.logging.Level.SEVERE.intValue() - 1);

		protected JavaLoggerLevel(String name, int value) {
			super(name, value);            
		}
	}

	private static class JavaLogger implements Logger {
		/** the logger */
		private java.util.logging.Logger jlogger = null;

		/** name of the application */
		private String applicationName = ESAPI.securityConfiguration().getStringProp("Logger.ApplicationName");

		/**
		 * @param moduleName
		 */
		private JavaLogger(String moduleName) {
			// applicationName comes from a field initializer, which runs before this body; with
			// application "App" and module "com.x.Foo" the logger name is "App:com.x.Foo".
			jlogger = java.util.logging.Logger.getLogger(applicationName + ":" + moduleName);
		}

		/**
		 *{@inheritDoc}
		 */
		public void setLevel(int level) {
			try {
				jlogger.setLevel(convertESAPILeveltoLoggerLevel(level));
			} catch (IllegalArgumentException e) {
				// For an unknown ESAPI code the conversion throws before jlogger.setLevel runs, so
				// the old level stays and the failure is logged at SEVERE on this same logger.
				error(Logger.SECURITY_FAILURE, "", e);
			}
		}

		/**
		 *{@inheritDoc}
		 */
		public int getESAPILevel() {
			// The result is on the java.util.logging scale, for example 900 for WARNING, not the
			// ESAPI code given to setLevel. A level never set is inherited from the parents.
			java.util.logging.Logger logger = jlogger;
			// A null level means it is inherited, so the loop climbs to the first ancestor with an
			// explicit level.
			while (logger.getLevel() == null) {
				logger = logger.getParent();
			}
			// With no level set here and the first ancestor holding a level at INFO, the result is
			// 800.
			return logger.getLevel().intValue();
		}

		/**
		 * Maps an ESAPI logging level to a java.util.logging level.
		 */
		private static java.util.logging.Level convertESAPILeveltoLoggerLevel(int level) {

			switch (level) {
			case Logger.TRACE:
				return java.util.logging.Level.FINEST;
			case Logger.DEBUG:
				return java.util.logging.Level.FINE;
			case Logger.INFO:
				return java.util.logging.Level.INFO;
			case Logger.WARNING:
				return java.util.logging.Level.WARNING;
			// ESAPI ERROR uses the custom 999 level, so a logger set to ERROR keeps error() and
			// fatal() output, which are both written at SEVERE.
			case Logger.ERROR:
				return JavaLoggerLevel.ERROR_LEVEL;
			case Logger.FATAL:
				return java.util.logging.Level.SEVERE;
			case Logger.ALL:
				return java.util.logging.Level.ALL;
			case Logger.OFF:
				return java.util.logging.Level.OFF;
			default:
				throw new IllegalArgumentException("Invalid logging level. Value was: " + level);

			}
		}

		/**
		 * Line breaks in a message become '_', so that one call gives one log entry.
		 */
		private static String clean(String message) {
			// Both '\n' and '\r' are replaced, so "a\r\nb" becomes "a__b"; null passes through
			// unchanged.
			return (message == null) ? null : message.replace('\n', '_').replace('\r', '_');
		}

		/**
		 *{@inheritDoc}
		 */
		public void trace(EventType type, String message, Throwable throwable) {
			jlogger.log(java.util.logging.Level.FINEST, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void trace(EventType type, String message) {
			jlogger.log(java.util.logging.Level.FINEST, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public void debug(EventType type, String message, Throwable throwable) {
			jlogger.log(java.util.logging.Level.FINE, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void debug(EventType type, String message) {
			jlogger.log(java.util.logging.Level.FINE, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public void info(EventType type, String message) {
			jlogger.log(java.util.logging.Level.INFO, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public void info(EventType type, String message, Throwable throwable) {
			jlogger.log(java.util.logging.Level.INFO, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void warning(EventType type, String message, Throwable throwable) {
			jlogger.log(java.util.logging.Level.WARNING, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void warning(EventType type, String message) {
			jlogger.log(java.util.logging.Level.WARNING, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public void error(EventType type, String message, Throwable throwable) {
			// error and fatal both log at SEVERE, so the two look the same in java.util.logging
			// output.
			jlogger.log(java.util.logging.Level.SEVERE, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void error(EventType type, String message) {
			jlogger.log(java.util.logging.Level.SEVERE, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public void fatal(EventType type, String message, Throwable throwable) {
			jlogger.log(java.util.logging.Level.SEVERE, clean(message), throwable);
		}

		/**
		 *{@inheritDoc}
		 */
		public void fatal(EventType type, String message) {
			jlogger.log(java.util.logging.Level.SEVERE, clean(message));
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isDebugEnabled() {
			return jlogger.isLoggable(java.util.logging.Level.FINE);
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isErrorEnabled() {
			return jlogger.isLoggable(JavaLoggerLevel.ERROR_LEVEL);
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isFatalEnabled() {
			return jlogger.isLoggable(java.util.logging.Level.SEVERE);
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isInfoEnabled() {
			return jlogger.isLoggable(java.util.logging.Level.INFO);
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isTraceEnabled() {
			return jlogger.isLoggable(java.util.logging.Level.FINEST);
		}

		/**
		 *{@inheritDoc}
		 */
		public boolean isWarningEnabled() {
			return jlogger.isLoggable(java.util.logging.Level.WARNING);
		}

		/**
		 *{@inheritDoc}
		 */
		public void always(EventType type, String message) {
			// Forwards with a null throwable so that both overloads share one path.
			always(type, message, null);
		}

		/**
		 *{@inheritDoc}
		 */
		public void always(EventType type, String message, Throwable throwable) {
			// OFF has the highest level value, so the message passes any logger level except a
			// logger set to OFF itself.
			jlogger.log(java.util.logging.Level.OFF, clean(message), throwable);
		}
	}
}
