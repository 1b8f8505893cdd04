/*
 * Sink for log events: LogMgr calls open on add, log per event, close on removal.
 */
package com.zallador.security.jaas.util.logger;

public interface LogHandler {
  void log (String aName, String aLevel, String aMessage);
  void open ();
  void close ();
}
