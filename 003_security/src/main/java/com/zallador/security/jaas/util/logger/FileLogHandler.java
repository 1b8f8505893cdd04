package com.zallador.security.jaas.util.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileLogHandler extends DefaultLogHandler {

  String logFileName = null;
  
  public void setOutputFile(String aFilename) {
    logFileName = aFilename;
  }
  
  /**
   * Appends to an existing file. If it cannot be opened, output stays on the inherited stream
   * (System.err by default) and the absolute path is printed.
   */
  public void open() {
    try {
      PrintStream theStream = new PrintStream(new FileOutputStream(logFileName, true));
      super.setLogStream(theStream);
    } catch (FileNotFoundException fnfe) {
    	File curFile = new File(logFileName);
    	System.err.println("File path:" + curFile.getAbsolutePath());
      System.err.println(fnfe);
    }
  }
  
  public void close() {
    super.getLogStream().close();
    super.close();
  }

  /**
   * Any two FileLogHandler instances are equal, so LogMgr.addLogHandler registers at most one.
   */
  public boolean equals(Object loggerObject) {
    if(loggerObject instanceof FileLogHandler) { return true; }
    return false;
  }
}
