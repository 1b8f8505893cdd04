/*
 * Process-wide registry that hands out one cached logger per source class and fans every event
 * from those loggers out to the registered handlers. On the first request it probes for the Log4j
 * API: if the API is present, loggers are Log4j-backed; otherwise it switches to internal mode,
 * registers the default stderr handler and creates plain Logger instances at the stored level.
 * setLevel is pushed to every cached logger, and adding handlers, removing them and notify share
 * the instance lock.
 */
package com.zallador.security.jaas.util.logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogMgr {
  public static final String DEBUG    = "DEBUG";
  public static final String INFO     = "INFO";
  public static final String WARN     = "WARN";
  public static final String ERROR    = "ERROR";

  private static LogMgr instance = null;
  
  public static synchronized LogMgr getInstance() {
    if(instance == null) {
      instance = new LogMgr();
    }
    return instance;
  }
  
  private Map<Class<?>, Logger>  loggers     = new HashMap<Class<?>, Logger>();
  private List<LogHandler> logHandlers = new ArrayList<LogHandler>();
  private boolean          isInternal  = false;
  private DefaultLogHandler defaultHandler = new DefaultLogHandler();
  /**
   * Applied to internal loggers when they are created and replaced by setLevel; Log4j-backed
   * loggers do not receive it at creation.
   */
  private String           level = "ERROR";
  
  
  public synchronized Logger getLogger(Class<?> aSource) {
    Logger theLogger = loggers.get(aSource);
    if(theLogger == null) {
      // The logger class is loaded by name, so this class has no compile-time link to the
      // Log4j-backed logger.
      if(!isInternal()) {
        try {
          // use of introspection to get no reference on the external logger implementation
          // It prevent errors on startup
          theLogger = (Logger)Class.forName("com.zallador.security.jaas.util.logger.Log4jLogger").newInstance();
        } catch(Throwable exc) {
          // error on class not found or on instantiation, set the current logger to the internal logger  
          setInternal(true);
        } 
      } else {
        theLogger = new Logger();
        theLogger.setLevel(level);
      }
      
      // If reflective creation failed, theLogger is still null here, so nothing is cached and this
      // call returns null; internal mode is now on, so the next request for that class gets a
      // plain Logger.
      if (theLogger != null) {
        theLogger.setSource(aSource);
        loggers.put(aSource, theLogger);
      }
    }
    
    return theLogger;
  }
  
  /**
   * Switching on registers the default handler, which addLogHandler ignores if it is already
   * present; switching off leaves the handlers as they are.
   */
  public void setInternal(boolean aBool) {
    isInternal = aBool;
    if(isInternal) {
      addDefaultHandler();
    }
  }
  
  /**
   * Probes for the Log4j API on each call until internal mode is on; once a probe fails, the flag
   * stays set.
   */
  private boolean isInternal() {
    if (!isInternal) {
      try {
        Class.forName("org.apache.logging.log4j.Logger");
      } catch (Throwable exc) {
        // error on class not found, set the current logger to the internal logger  
        setInternal(true);
      }
    }
    
    return isInternal;
  }
  
  public String getLevel() { 
   return level;  
  }
  
  public synchronized void setLevel(String level) {
    this.level = level;
    
    Iterator<Logger> it = loggers.values().iterator();
    while(it.hasNext()) {
      Logger theLogger = it.next();
      theLogger.setLevel(level);
    }
  }

  
  /**
   * Duplicates are checked with contains, so the same instance is opened and added only once;
   * returns false when it was already registered.
   */
  public synchronized boolean addLogHandler(LogHandler aHandler) {
    if(!logHandlers.contains(aHandler)) {
      aHandler.open();
      logHandlers.add(aHandler);
      return true;
    }
    return false;
  }

  public void addDefaultHandler() { addLogHandler(defaultHandler); }
  public void removeDefaultHandler() { removeLogHandler(DefaultLogHandler.class); }
  
  /**
   * Matches the exact runtime class, so subclasses of aClass stay registered; matching handlers
   * are closed during the scan and removed afterwards, so the list is not changed while it is
   * being iterated.
   */
  public synchronized void removeLogHandler(Class<?> aClass) {
    Iterator<LogHandler> it = logHandlers.iterator();
    ArrayList<LogHandler> toRemove = new ArrayList<LogHandler>();
    
    while(it.hasNext()) {
      LogHandler theHdlr = it.next();
      if(theHdlr.getClass().equals(aClass)) {
        toRemove.add(theHdlr);
        theHdlr.close();
      }
    }
    
    logHandlers.removeAll(toRemove);
  }

  public synchronized void removeAllHandlers() {
    Iterator<LogHandler> it = logHandlers.iterator();
    while(it.hasNext()) {
      LogHandler theHdlr = it.next();
      theHdlr.close();
    }
    logHandlers.clear();
  }
  
  /**
   * Called from Logger.notify; handlers run in registration order while this lock is held, so one
   * slow handler delays every logging thread.
   */
  synchronized void notify(String aName, String aLevel, String aMessage) {
    Iterator<LogHandler> it = logHandlers.iterator();
    while(it.hasNext()) {
      LogHandler theHdlr = it.next();
      theHdlr.log(aName, aLevel, aMessage);
    }
  }
  
  
}
