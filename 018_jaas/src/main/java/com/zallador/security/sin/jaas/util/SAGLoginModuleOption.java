/*
 * Holds one login module option: its name, its value, and a comment preformatted as "//" lines.
 * setComment, which the three-argument constructor also runs, adds "// " to any line that lacks
 * "//". Multi-line text is split on "\n", or on "\r" when there is no "\n", and each line is
 * rebuilt starting with that separator and two tabs, the option indentation used by JaasWriter.
 */
package com.zallador.security.sin.jaas.util;

import java.io.Serializable;

/**
 * Stores the details of an option of a {@link SAGLoginModuleEntry}.
 */
public class SAGLoginModuleOption implements Serializable
{
  private static final long serialVersionUID = -6562976733813320030L;
  private String name;
  private String value;
  private String comment;
  private static final String COMMENT_START = "// ";
  
  
  public SAGLoginModuleOption(String name, String value)
  {
    this(name, value, null);
  }
  
  public SAGLoginModuleOption(String name, String value, String comment)
  {
    this.name = name;
    this.value = value;
    
    // A null comment is stored as null.
    setComment(comment);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  /**
   * @return the comment
   */
  public String getComment()
  {
    return comment;
  }
  
  /**
   * @param comment the value to set
   */
  public void setComment(String comment)
  {
    // Null or blank input is stored unchanged, so "   " stays "   ".
    if(comment != null && !comment.trim().isEmpty())
    {
      if(comment.contains("\n"))
      {
        String[] theStrings = comment.split("\n");
        StringBuffer resultComment = new StringBuffer();
        for(String str : theStrings)
        {
          if(!str.trim().startsWith("//"))
          {
            str = COMMENT_START + str;
          }
          // For example, "a\n// b" becomes "\n\t\t// a\n\t\t// b".
          str = "\n" + JaasWriter.getIdentation(2) + str;
             
          resultComment.append(str);
        }
        comment = resultComment.toString(); 
      }
      else if(comment.contains("\r"))
      {
        String[] theStrings = comment.split("\r");
        StringBuffer resultComment = new StringBuffer();
        for(String str : theStrings)
        {
          if(!str.trim().startsWith("//"))
          {
            str = COMMENT_START + str;
          }
          str = "\r" + JaasWriter.getIdentation(2) + str;
             
          resultComment.append(str);
        }
        comment = resultComment.toString(); 
      }
      else if(!comment.startsWith(COMMENT_START))
      {
        // A single-line comment gets no separator or indentation; "note" becomes "// note".
        comment = COMMENT_START + comment;
      }
    }
    this.comment = comment;
  }
  
  @Override
  public String toString()
  {
    return name + " = " + "\"" + value + "\"";
  }
}
