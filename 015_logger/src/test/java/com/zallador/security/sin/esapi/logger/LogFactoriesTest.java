/*
 * Routes ESAPI's logging through the two custom log factories and checks what reaches
 * java.util.logging and log4j: the intrusion ESAPI logs when the validator gets double-encoded
 * input, a CR LF message kept as one entry, and the mapping of ESAPI levels.
 * validatorLoggingThrough first loads the properties through one factory, then overwrites
 * ESAPI.Logger on the shared object ESAPIConfigurator returns, then builds a new factory for the
 * validator. Capture is attached to the root logger of each framework only around the logging
 * calls and removed in finally.
 */
package com.zallador.security.sin.esapi.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.sin.esapi.IValidator;
import com.zallador.security.sin.esapi.ServiceFactory;
import com.zallador.security.sin.internal.esapi.ESAPIConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * ESAPI takes its log factory from the ESAPI.Logger setting of the properties ESAPIConfigurator
 * loaded; each test sets the one it needs there.
 */
class LogFactoriesTest {

	/** Double encoding: ESAPI logs an intrusion, the validator answers null. */
	private static final String DOUBLE_ENCODED = "%253Cb%253E";
	/**
	 * The expected text counts two layers of encoding in the input.
	 */
	private static final String INTRUSION = "INTRUSION - Multiple (2x) encoding detected in " + DOUBLE_ENCODED;

	private static IValidator validatorLoggingThrough(Class<?> logFactory) throws Exception {
		// This first factory exists only to load the properties before the setting is changed; the
		// order matters.
		new ServiceFactory("Linux").getRandomizer();
		ESAPIConfigurator.getESAPIproperties().setProperty("ESAPI.Logger", logFactory.getName());
		return new ServiceFactory("Linux").getValidator();
	}

	@Test
	void javaLogFactory() throws Exception {
		IValidator validator = validatorLoggingThrough(SAGCustomESAPIJavaLogFactory.class);
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				records.add(r);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler goes on the root logger, "", so it receives records of every logger that
		// passes them to its parents.
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		root.addHandler(handler);
		try {
			assertNull(validator.getValidString(DOUBLE_ENCODED, 20));
			// a line break in a message gives no second entry
			ESAPI.getLogger("javaLines").error(Logger.SECURITY_FAILURE, "one\r\ntwo");
		} finally {
			root.removeHandler(handler);
		}
		// Records are matched by logger name, SEVERE level and exact message. records::toString
		// prints what was captured if the check fails.
		assertTrue(records.stream().anyMatch(r -> r.getLoggerName().equals("SIN:IntrusionException")
				&& r.getLevel() == java.util.logging.Level.SEVERE && r.getMessage().equals(INTRUSION)), records::toString);
		// The CR LF pair became two underscores within one record.
		assertTrue(records.stream().anyMatch(r -> r.getMessage().equals("one__two")), records::toString);

		Logger logger = ESAPI.getLogger("javaLevels");
		// a level never set is the parents' one
		assertEquals(root.getLevel().intValue(), logger.getESAPILevel());
		logger.setLevel(Logger.WARNING);
		assertEquals(java.util.logging.Level.WARNING.intValue(), logger.getESAPILevel());
		// an unknown level is logged and leaves the level as it was
		logger.setLevel(123);
		assertEquals(java.util.logging.Level.WARNING.intValue(), logger.getESAPILevel());
	}

	@Test
	void log4jLogFactory() throws Exception {
		IValidator validator = validatorLoggingThrough(SAGCustomESAPILogFactory.class);
		List<String> messages = new ArrayList<>();
		// The name "messages" is the key removeAppender uses at 403.
		AbstractAppender appender = new AbstractAppender("messages", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				// Each event is stored as level and formatted message, the form the later contains
				// checks expect.
				messages.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		LoggerConfig root = LoggerContext.getContext().getConfiguration().getRootLogger();
		root.addAppender(appender, null, null);
		try {
			assertNull(validator.getValidString(DOUBLE_ENCODED, 20));
			ESAPI.getLogger("log4jLines").error(Logger.SECURITY_FAILURE, "one\r\ntwo");
		} finally {
			root.removeAppender("messages");
		}
		assertTrue(messages.contains("ERROR " + INTRUSION), messages::toString);
		assertTrue(messages.contains("ERROR one__two"), messages::toString);

		Logger logger = ESAPI.getLogger("log4jLevels");
		// Unlike the java.util.logging logger, this one gives back each ESAPI constant exactly as
		// it was set.
		assertInstanceOf(SAGCustomESAPILogger.class, logger);
		for (int level : new int[] { Logger.TRACE, Logger.DEBUG, Logger.INFO, Logger.WARNING, Logger.ERROR,
				Logger.FATAL, Logger.OFF, Logger.ALL }) {
			logger.setLevel(level);
			assertEquals(level, logger.getESAPILevel());
		}
		// An unknown level throws here, while the java.util.logging logger keeps its old level.
		assertThrows(IllegalArgumentException.class, () -> logger.setLevel(123));
	}
}
