package com.zallador.security.sin.jaas.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * A {@link SAGLoginModuleEntry} represents a single module entry from a
 * JAAS configuration.
 * <p>
 * It contains the name of the module, the control flag, and any assigned options.
 *
 * @see SAGLoginModuleOption
 */
public class SAGLoginModuleEntry
  implements Serializable, Cloneable
{
  /**
   * Same lowercase strings as JaasReader's control flags, and the keys of CONTROL_FLAGS below.
   */
  public static final String REQUIRED = "required";

  public static final String REQUISITE = "requisite";

  public static final String SUFFICIENT = "sufficient";

  public static final String OPTIONAL = "optional";
  
 
private static final long serialVersionUID = -2613595435418705713L;
private static final String COMMENT_START = "// ";
  
  /**
   * The name of the module.
   */
  private String name;
  
  /**
   * The control flag of the module (required, requisite, sufficient or optional).
   */
  private String controlFlag;
  
  private String comment;
  
  /**
   * The list of option name/value pairs for the module.
   */
  private LinkedHashMap<String, SAGLoginModuleOption> options = new LinkedHashMap<String, SAGLoginModuleOption>();
  
  /**
   * Initialize a sign in configuration entry for the named class, with 'optional' control flag and an empty options
   * map.
   * 
   * @param name The name of the login module.
   */
  public SAGLoginModuleEntry(String name)
  {
    // The default control flag is optional.
    this(name, OPTIONAL);
  }

  /**
   * Initialize a sign in configuration entry for the named class.
   * 
   * @param name The name of the login module.
   * @param controlFlag Indicate whether the named login module is required, optional, etc.
   */
  public SAGLoginModuleEntry(String name, String controlFlag)
  {
    this.name = name;
    // controlFlag is not checked. An unknown value gives null from getControlFlag(String).
    this.controlFlag = controlFlag;
  }
  
  /**
   * @return the LoginModuleControlFlag for the given control flag name, or null if unknown
   */
  public static AppConfigurationEntry.LoginModuleControlFlag getControlFlag(String controlFlag)
  {
	    // Lookup is case-sensitive against lowercase keys, so "Required" gives null. The map is
	    // filled during class initialization, before any call.
	    return CONTROL_FLAGS.get(controlFlag);
  }
  
  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * @param name the name to set
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * @return the controlFlag
   */
  public String getControlFlag()
  {
    return controlFlag;
  }
  
  /**
   * @param controlFlag the controlFlag to set
   */
  public void setControlFlag(String controlFlag)
  {
    this.controlFlag = controlFlag;
  }
  
  /**
   * @return the comment
   */
  public String getComment()
  {
    return comment;
  }
  
  /**
   * @param comment the comment to set
   */
  public void setComment(String comment)
  {
    // Null or blank is stored unchanged. Otherwise each line gains one tab and "// ", so "a\nb"
    // becomes "\n\t// a\n\t// b". A single line only gains "// " if it does not already start with
    // it.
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
            str = "\n" + JaasWriter.getIdentation(1) + COMMENT_START + str;
          }
          else
          {
            str = "\n" + JaasWriter.getIdentation(1) + str;
          }
             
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
            str = "\r" + JaasWriter.getIdentation(1) + COMMENT_START + str;
          }
          else
          {
            str = "\r" + JaasWriter.getIdentation(1) + str;
          }
             
          resultComment.append(str);
        }
        comment = resultComment.toString(); 
      }
      else if(!comment.startsWith(COMMENT_START))
      {
        comment = COMMENT_START + comment;
      }
    }
    this.comment = comment;
  }

  /**
   * @return the options
   */
  public LinkedHashMap<String, SAGLoginModuleOption> getOptionsMap()
  {
    // Returns the live map, so changes to it change this entry. getOptions returns a new list
    // instead.
    return options;
  }
  
  /**
   * Returns the options list
   */
public List<SAGLoginModuleOption> getOptions()
  {
	  List<SAGLoginModuleOption> listOptions = new ArrayList<SAGLoginModuleOption>();
	  for(SAGLoginModuleOption option : options.values())
	  {
		  listOptions.add(option);
	  }
    return listOptions;
  }
  
  /**
   * @param options the options to set
   */
  public void setOptions(LinkedHashMap<String, SAGLoginModuleOption> options)
  {
    // The given map is kept, not copied, so later changes by the caller show here.
    this.options = options;
  }
  
  /**
   * Adds the given option name-value to the list of all module options list.
   */
  public void addOption(String name, String value)
  {
    // Keyed by option name. A repeated name replaces the option but keeps its original position.
    options.put(name, new SAGLoginModuleOption(name, value));
  }
  
  /**
   * Adds the given option to the list of all module options list.
   */
  public void addOption(SAGLoginModuleOption option)
  {
    options.put(option.getName(), option);
  }
  
  /**
   * The value is changed on the stored option with a matching name. A null option does nothing.
   */
  public void changeOptionValue(SAGLoginModuleOption option, String newOptionValue )
  {
	  if(option != null)
  {
	  String name = option.getName();
	  for(SAGLoginModuleOption current : options.values())
	  {
		  if(current.getName().equals(name))
		  {
			  current.setValue(newOptionValue);
		  }
	  }
  }
  }

  /**
   * Removes the given option from the module.
   * 
   * @param option The value of the option to remove.
   */
  public synchronized void removeOption(SAGLoginModuleOption option)
  {
	  String name = option.getName();
	  // Removal goes through the iterator so the map can change during iteration.
	  Iterator<SAGLoginModuleOption> itr = options.values().iterator();
	  while(itr.hasNext())
	  {
		  SAGLoginModuleOption current = itr.next();
		  if(current.getName().equals(name))
			  itr.remove();
	  }
  }
  
  /**
   * Removes the given option name-value pair from the module.
   * 
   * @param name The option name.
   */
  public synchronized void removeOption(String name)
  {
	  Iterator<SAGLoginModuleOption> itr = options.values().iterator();
	  while(itr.hasNext())
	  {
		  SAGLoginModuleOption current = itr.next();
		  if(current.getName().equals(name))
			  itr.remove();
	  }
  }
  
  /**
   * Keys are the lowercase control flag names above, mapped to the JAAS flag objects.
   */
  private static final Map<String, AppConfigurationEntry.LoginModuleControlFlag> CONTROL_FLAGS = new LinkedHashMap<String, AppConfigurationEntry.LoginModuleControlFlag>();

  static
  {
    CONTROL_FLAGS.put(REQUIRED, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED);
    CONTROL_FLAGS.put(REQUISITE, AppConfigurationEntry.LoginModuleControlFlag.REQUISITE);
    CONTROL_FLAGS.put(SUFFICIENT, AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT);
    CONTROL_FLAGS.put(OPTIONAL, AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL);
  }
  
  @Override
  public Object clone()
  {
    return JaasConfigUtil.deepClone(this);
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
