/*
 * Writes each log event as one line to a print stream, System.err unless a subclass swaps it
 * through the protected accessors; open and close do nothing, so LogMgr can add and remove it at
 * no cost.
 */
package com.zallador.security.jaas.util.logger;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultLogHandler implements LogHandler {

  /**
   * Shared by all instances; each line starts with the time of day with milliseconds, the zone, a
   * dash, then the date in year.month.day order.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS z '-' yyyy.MM.dd", Locale.US);
  private PrintStream logStream = System.err;

  protected void setLogStream(PrintStream aStream) {
    logStream = aStream;
  }

  protected PrintStream getLogStream() {
    return logStream;
  }

  /**
   * Synchronized so that concurrent calls on this instance do not interleave lines; the stream is
   * flushed after every line so the output appears at once.
   */
  public synchronized void log(String aName, String aLevel, String aMessage) {
    StringBuffer theBuf = new StringBuffer(64);
    theBuf.append(dateFormat.format(new Date()));
    theBuf.append(", SIN_Log: ");
    theBuf.append(" Thread: ").append(Thread.currentThread());
    theBuf.append(", Logger: ").append(aName);
    theBuf.append(", Level: ").append(aLevel);
    theBuf.append(", Message: ").append(aMessage);
    logStream.println(theBuf.toString());
    logStream.flush();
  }

  public void close() { }
  public void open() { }
}
