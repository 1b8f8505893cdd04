/*
 * Internal logger with a string level, used when Log4j is absent and as the base of the
 * Log4j-backed logger. Each enabled call becomes a level name plus message text and goes to
 * LogMgr, which hands it to every registered handler under the source name set by setSource.
 */
package com.zallador.security.jaas.util.logger;

@SuppressWarnings("unused")
public class Logger {

  /**
   * Matches "SIN", one of nine two-letter groups, "E" and four digits, always ten characters in
   * total, e.g. "SINLME0247".
   */
  static String REG_EXPRESSION_MESSAGE_DB = "SIN(LM|RM|SS|LD|JC|ES|SC|SO|SX)E[0-9]{4}";
  
  private String name = "";
  private String level = LogMgr.ERROR;
  
  public static final int DB_MESSAGE_LENGTH = 10;

  Logger() {}
  
  void setSource(Class<?> aSource) {
    // The name is the Class string form, e.g. "class com.example.Foo".
    name = aSource.toString();
  }

  public String getLevel() { 
   return level;  
  }
  
  public void setLevel(String level) {
    this.level = level;
  }
  
  /**
   * The levels nest: at WARN, debug and info are off while warn and error pass; a level string
   * other than the four names enables nothing.
   */
  public boolean isDebugEnabled() { return LogMgr.DEBUG.equals(level); }
  /**
   * The throwable's message is appended to the text with no separator.
   */
  public void debug(String aMessage, Throwable theThrow) { if(isDebugEnabled()) { notify(LogMgr.DEBUG, aMessage + theThrow.getMessage()); } }
  public void debug(String aMessage) { if(isDebugEnabled()) { notify(LogMgr.DEBUG, aMessage); } }
  public boolean isInfoEnabled() { return isDebugEnabled() || LogMgr.INFO.equals(level); }
  public void info(String aMessage, Throwable theThrow) { if(isInfoEnabled()) { notify(LogMgr.INFO, aMessage + theThrow.getMessage()); } }
  public void info(String aMessage) { if(isInfoEnabled()) { notify(LogMgr.INFO, aMessage); } }
  public boolean isWarnEnabled() { return isInfoEnabled() || LogMgr.WARN.equals(level); }
  public void warn(String aMessage, Throwable theThrow) { if(isWarnEnabled()) { notify(LogMgr.WARN, aMessage + theThrow.getMessage()); } }
  public void warn(String aMessage) { if(isWarnEnabled()) { notify(LogMgr.WARN, aMessage); } }
  public boolean isErrorEnabled() { return isWarnEnabled() || LogMgr.ERROR.equals(level); }
  /**
   * A null throwable is wrapped as a one-element array, which selects the varargs overload and
   * treats aMessage as a resource key. A message code is replaced by its resource text, with the
   * throwable's message as argument {0}.
   */
  public void error(String aMessage, Throwable theThrow) {
    if(isErrorEnabled()) {
      if(theThrow == null) {
        error(aMessage, new Object[] {null});
      } else if(aMessage == null) {
        notify(LogMgr.ERROR, aMessage + theThrow.getMessage());
      } else if(isMatchingPatternFromRegex(aMessage)) {
        if (aMessage.matches(REG_EXPRESSION_MESSAGE_DB)) {
          String getMsgFromDB = LogMessageReader.getUnlocalizedMessage(aMessage, theThrow.getMessage());
          notify(LogMgr.ERROR, getMsgFromDB);
        } else {
          notify(LogMgr.ERROR, aMessage);
        }
      } else {
        notify(LogMgr.ERROR, aMessage + theThrow.getMessage());
      }
    }
  }
  public void error(String aMessage) {
    if(isErrorEnabled()) {
      if(aMessage == null) {
        notify(LogMgr.ERROR, aMessage);
      } else if(isMatchingPatternFromRegex(aMessage)) {
        String getMsgFromDB = LogMessageReader
            .getUnlocalizedMessage(aMessage);
        notify(LogMgr.ERROR, getMsgFromDB);
      } else {
        notify(LogMgr.ERROR, aMessage);
      }
    }
  }
  /**
   * The length test rejects most messages before the pattern is run.
   */
  protected boolean isMatchingPatternFromRegex(String aMessage) {
    if (aMessage.length() == DB_MESSAGE_LENGTH && aMessage.matches(REG_EXPRESSION_MESSAGE_DB)) {
      return true;
    }
    return false;
  }
  /**
   * A key with no resource is logged as the key itself.
   */
  public void error(String aKey, Object ... args) {
    String aMessage = LogMessageReader.getUnlocalizedMessage(aKey, args);
    notify(LogMgr.ERROR, aMessage);
  }
  
  protected void notify(String aLevel, String aMessage) {
    LogMgr.getInstance().notify(name, aLevel, aMessage);
  }
}
