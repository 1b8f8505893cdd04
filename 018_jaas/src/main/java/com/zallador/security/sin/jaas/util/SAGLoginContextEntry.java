package com.zallador.security.sin.jaas.util;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a configuration context.
 * <p>
 * It contains a name and a list of modules {@link SAGLoginModuleEntry}.
 */
public class SAGLoginContextEntry implements Serializable, Cloneable {
/**
 * Equality and hash code depend on the name only. Two contexts with the same name are equal
 * whatever their modules or comments.
 */
private static final long serialVersionUID = -3522637578057033084L;
private static final String COMMENT_START = "// ";
private static Logger logger = LogMgr.getInstance().getLogger(SAGLoginContextEntry.class);
  
  /**
   * The name of the context.
   */
  private String name;
  
  /**
   * Comment fields hold formatComment output: "" for null or blank input.
   */
  private String prefixComment;
  private String innerComment;
  private String suffixComment;
  
  private List<SAGLoginModuleEntry> modules = new ArrayList<SAGLoginModuleEntry>();
  
  /**
   * Creates a context with the specified name.
   *
   * @param name The name of the context
   */
  public SAGLoginContextEntry(String name) {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  /**
   * @return value of prefixComment property.
   */
  public String getPrefixComment()
  {
    return prefixComment;
  }

  /**
   * @param prefixComment - sets value for prefixComment property.
   */
  public void setPrefixComment(String prefixComment)
  {
    this.prefixComment = formatComment(prefixComment);
  }

  /**
   * @return value of innerComment property.
   */
  public String getInnerComment()
  {
    return innerComment;
  }

  /**
   * @param innerComment - sets value for innerComment property.
   */
  public void setInnerComment(String innerComment)
  {
    this.innerComment = formatComment(innerComment);
  }

  /**
   * @return value of suffixComment property.
   */
  public String getSuffixComment()
  {
    return suffixComment;
  }

  /**
   * @param suffixComment - sets value for suffixComment property.
   */
  public void setSuffixComment(String suffixComment)
  {
    this.suffixComment = formatComment(suffixComment);
  }

  /**
   * This method returns the module found at the specified position in the modules list or null if there isn't such.
   * @param position the module position in the list
   * @return the module found at the specified position in the modules list or null if there isn't such.
   */
  public SAGLoginModuleEntry getModule(int position)
  {
	  // An out-of-range position returns null and is logged only at debug level.
	  if(modules.size() > position && position >= 0)
  	return modules.get(position);
	  else 
		  if(logger.isDebugEnabled()) logger.debug("Illegal position for operation getModule() specified: " + position);
	  return null;
  }
  
  public void editModule(int position, SAGLoginModuleEntry module)
  {
	  // A bad position or a null module leaves the list unchanged, without an exception.
	  if(position >= 0 && position < modules.size() && module != null)
  	{
  		modules.remove(position);
  		modules.add(position, module);
  	}
	  else
		  if(logger.isDebugEnabled()) logger.debug("Illegal arguments for operation editModule() specified.");
  }
  
  /**
   * Add a module at the end of the modules list of this context
   * @param module the login module to be appended
   * @return true if the module was added.
   */
  public boolean addModule(SAGLoginModuleEntry module)
  {
	boolean result=false;
	if(module != null)
  	  result = modules.add(module);
	else if(logger.isDebugEnabled()) logger.debug("Null value specified for module in operation addModule()");
	return result;
  }
  
  /**
   * Inserts the given module at the specified position of the modules list.
   *
   * @param position The position to insert the module at.
   * @param module   The module to insert.
   */
  public void addModule(int position, SAGLoginModuleEntry module)
  {
	  // A position equal to the size is rejected, so appending needs addModule(module).
	  if(position >= 0 && position < modules.size())
      {
    	  if(module != null)
        	  modules.add(position, module);
    	  else
    		  if(logger.isDebugEnabled()) logger.debug("Null value specified for module in operation addModule()");  
      }
	  else
		  if(logger.isDebugEnabled()) logger.debug("Illegal position for operation addModule() specified: " + position);    	  
  }
  
  /**
   * Removes the module indicated by the given position.
   * 
   * @param position The position of the module to remove.
   * @return The module that was removed.
   */
  public SAGLoginModuleEntry removeModule(int position)
  {
	  if(position >= 0 && position < modules.size())
  {
		  return modules.remove(position);
	  }
	  else
		  if(logger.isDebugEnabled()) logger.debug("Illegal position for operation removeModule() specified: " + position);
	  return null;
  }
  
  /**
   * Returns a copy of the login modules list of this context entry.
   * 
   * @return The modules found in this context entry.
   */
public List<SAGLoginModuleEntry> getModules()
  {
	  // A new list, so adding or removing here does not change this entry. The module objects
	  // themselves are shared.
	  return new ArrayList<SAGLoginModuleEntry>(modules);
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
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SAGLoginContextEntry))
      return false;
    SAGLoginContextEntry entry = (SAGLoginContextEntry) obj;
    
    return name != null ? name.equals(entry.name) : entry.name == null;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return name != null ? name.hashCode() : 0;
  }
  
  private String formatComment(String comment)
  {
    String updatedComment = "";
    if(comment != null && !comment.trim().isEmpty())
    {
      if(comment.startsWith("/*"))
      {
        updatedComment = comment;
      }
      else
      {
        if(comment.contains("\n"))
        {
          String[] theStrings = comment.split("\n");
          StringBuffer resultComment = new StringBuffer();
          for(String str : theStrings)
          {
            if(!str.trim().startsWith("//"))
            {
              str = "\n" + COMMENT_START + str;
            }
            else
            {
              str = "\n" + str;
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
              str = "\r" + COMMENT_START + str;
            }
            else
            {
              str = "\r" + str;
            }
               
            resultComment.append(str);
          }
          comment = resultComment.toString(); 
        }
        else if(!comment.startsWith(COMMENT_START))
        {
          // A single line that already starts with "// " is left unchanged.
          comment = COMMENT_START + comment;
        }
        updatedComment = comment;    
      }
    }
    return updatedComment;
  }
}
