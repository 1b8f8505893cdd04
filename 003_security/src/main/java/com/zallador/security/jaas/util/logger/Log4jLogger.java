/*
 * Forwards each logging call first to a Log4j core logger obtained for the source class and then
 * to the base class, which passes it to the handlers registered with LogMgr. LogMgr creates it by
 * reflection and calls setSource before handing it out, and every method here dereferences the
 * Log4j logger set there. The enabled checks come from Log4j, while the base-class calls still
 * apply the base class's own level field.
 */
package com.zallador.security.jaas.util.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

@SuppressWarnings("unused")
public class Log4jLogger extends Logger {

  private org.apache.logging.log4j.core.Logger logInstance = null;

  Log4jLogger() {}
  
  void setSource(Class<?> aSource) {
    super.setSource(aSource);
    // The cast requires the Log4j API to be backed by the core implementation, whose mutable level
    // setLevel depends on.
    logInstance = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(aSource);
  }

  public String getLevel() { return logInstance.getLevel().toString(); }

  /**
   * Only the three LogMgr names DEBUG, INFO and WARN map to their Log4j levels; any other string,
   * such as "TRACE" or null, yields ERROR. The base class's level field is left untouched.
   */
  public void setLevel(String level) {
    Level theLevel = Level.ERROR;
    if(LogMgr.DEBUG.equals(level)) {
      theLevel = Level.DEBUG;
    } else if(LogMgr.INFO.equals(level)) {
      theLevel = Level.INFO;
    } else if(LogMgr.WARN.equals(level)) {
      theLevel = Level.WARN;
    }
  
    logInstance.setLevel(theLevel);
  }
   
  public boolean isDebugEnabled() { return logInstance.isDebugEnabled(); }
  public void debug(String aMessage, Throwable aThrow) { 
    if (isDebugEnabled()) {
      // A null throwable is routed to the single-argument overload, which logs the bare message.
      if (aThrow == null) {
        debug(aMessage);
        return;
      }
      logInstance.debug(aMessage, aThrow);
      super.debug(aMessage, aThrow); 
    }
  }
  public void debug(String aMessage) { 
    if (isDebugEnabled()) {
      logInstance.debug(aMessage); 
      super.debug(aMessage);
    }
  }
  public boolean isInfoEnabled() { return logInstance.isInfoEnabled(); }
  public void info(String aMessage, Throwable aThrow) { 
    if (isInfoEnabled()) {
      if(aThrow == null) {
        info(aMessage);
        return;
      }
      logInstance.info(aMessage, aThrow);
      super.info(aMessage, aThrow); 
    }
  }
  public void info(String aMessage) { 
    if (isInfoEnabled()) {
      logInstance.info(aMessage); 
      super.info(aMessage);
    }
  }
  public boolean isWarnEnabled() { return logInstance.isEnabled(Level.WARN); }
  public void warn(String aMessage, Throwable aThrow) { 
    if (isWarnEnabled()) {
      if (aThrow == null) {
        warn(aMessage);
        return;
      }
      logInstance.warn(aMessage, aThrow);
      super.warn(aMessage, aThrow);
    }
  }
  public void warn(String aMessage) { 
    if (isWarnEnabled()) {
      logInstance.warn(aMessage);
      super.warn(aMessage);
    }
  }
  public boolean isErrorEnabled() { return logInstance.isEnabled(Level.ERROR); }
  public void error(String aMessage, Throwable aThrow) {
    if (isErrorEnabled()) {
      if(aThrow == null) {
        error(aMessage);
        return;
      }
      if(aMessage == null) {
        logInstance.error(aMessage, aThrow);
        super.error(aMessage, aThrow);
      } else if (super.isMatchingPatternFromRegex(aMessage)) {
        String getMsgFromDB = LogMessageReader.getUnlocalizedMessage(aMessage, aThrow);
        logInstance.error(getMsgFromDB);
        super.error(getMsgFromDB, aThrow);
      } else {
        logInstance.error(aMessage, aThrow);
        super.error(aMessage, aThrow);        
      }        
    }
  }
  public void error(String aMessage) { 
    if(isErrorEnabled()) {
      if(aMessage == null) {
        logInstance.error(aMessage);
        super.error(aMessage);
      } else if (super.isMatchingPatternFromRegex(aMessage)) {
        // With no throwable, the code is resolved without arguments, so any placeholder in the
        // resource text stays unfilled.
        String getMsgFromDB = LogMessageReader.getUnlocalizedMessage(aMessage);
        logInstance.error(getMsgFromDB);
        super.error(getMsgFromDB);
      } else {
        logInstance.error(aMessage);
        super.error(aMessage);
      }
    }
  }
  /**
   * Resolves aKey through the bundle for the JVM default locale and formats it with args; the
   * resolved text is then passed on to the base class's key-resolving overload.
   */
  public void error(String aKey, Object ... args) {
    String aMessage = LogMessageReader.getUnlocalizedMessage(aKey, args);
    logInstance.error(aMessage);
    super.error(aMessage, args);
  }
}
