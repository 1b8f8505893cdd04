/*
 * Turns the plain-text validation response into a user principal and its group principals. The
 * constructor takes the func parameter from the request URL. parseContent reads the body line by
 * line and requires each line to be one key=value pair; it fails on a non-success status, uses
 * prsId as the principal name and stores every pair as a principal property. After reading, it
 * requires a name and the default required properties, then splits the allGroups property into
 * group principals. The getters return the same objects filled here, which the login module
 * publishes in commit.
 */
package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

class AppleReponseContentParser implements IContentParser
{
   /**
    * The RCS Id of this class.
    */
   public static final String rcsId = "$Id: AppleReponseContentParser.java 152487 2010-09-13 14:17:51Z asmith $";
   
   private static Logger logger = LogMgr.getInstance().getLogger(AppleReponseContentParser.class);
   
   /**
    * One principal per parser instance, filled in place as lines arrive.
    */
   private SagUserPrincipal sagUserPrincipal = new SagUserPrincipal();
   
   private String funcList = null;
   
   private List<SagGroupPrincipal> groupPrincipalList = new ArrayList<SagGroupPrincipal>();
   
   public AppleReponseContentParser(URL requestURL)
   {
      if (logger.isDebugEnabled())
         logger.debug("enter AppleReponseContentParser( "+requestURL + ")");
      
      // Example: the query appID=1&func=prsId;firstName yields prsId;firstName. With no & directly
      // before func=, or with no query at all, the list is null.
      funcList = AppleCommonTools.getQueryElemFromURL(AppleCommonConstants.FUNC_URL_QUERY_FIELD, requestURL);
      
      if (logger.isDebugEnabled())
         logger.debug("exit AppleReponseContentParser() with parsed function list: "+funcList);
  }
   
   @Override
   public void parseContent(InputStream input) throws LoginException
   {
      if (logger.isDebugEnabled())
         logger.debug("enter parseContent()");
      
      // InputStreamReader without a charset decodes with the platform default.
      BufferedReader inBR = new BufferedReader(new InputStreamReader(input));
      
      String currentLine = null;
      try
      {
         while((currentLine = inBR.readLine()) != null)
         {
            parseInputLine(currentLine);
         }
         // Closing the reader also closes the connection stream on the normal path.
         inBR.close();
      }
      catch(IOException ex)
      {
         String errorMsg = "Cannot read response data " + ex;
         logger.error("SINLME0226");
         throw new LoginException(errorMsg);
      }
      
      // check for the user principal.
      if(sagUserPrincipal.getName() == null)
      {
         String errorMsg = "prsId is not returned by the server";
         logger.error("SINLME0227", new Object[]{AppleCommonConstants.PERSONAL_ID});
         throw new LoginException(errorMsg);
      }
      // The required properties come from the default constant list, not from the configured
      // requiredFuncs.
      checkRequiredPrincipalProperies();
      createGroupPrincipas();      
      
      if (logger.isDebugEnabled())
         logger.debug("exit parseContent()");
   }
   
 
   /**
    * Returns the live principal, not a copy.
    */
   public SagUserPrincipal getCreatedPrincipal()
   {
      return sagUserPrincipal;
   }
   
   public List<SagGroupPrincipal> getCreatedGroups()
   {
      return groupPrincipalList;
   }
   
   void parseInputLine(String inputLine) throws LoginException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("enter parseInputLine()");      
         logger.debug(inputLine);
      }
      // Splitting on = must give exactly two parts: status=0 gives two, a=b=c gives three, and
      // key= gives one because trailing empty strings are dropped. So the last two fail the login,
      // and an empty line fails too.
      String[] keyValuePair = inputLine.split(AppleCommonConstants.EQUAL_SIGN);
      
      if(!((keyValuePair == null) || (keyValuePair.length != 2)))
      {
         // Only the key is trimmed; the value is compared and stored as received.
         keyValuePair[0] = keyValuePair[0].trim();
         if(keyValuePair[0].equals(AppleCommonConstants.STATUS_CODE))
         {
            // Any status other than the success code ends the login; StatusCode.get only names the
            // received code in the message.
            if(!StatusCode.STATUS_SUCCESS.getCode().equals(keyValuePair[1]))
            {
               String errorMsg = "Validate failed! Status code is "+ StatusCode.get(keyValuePair[1]);
               logger.error("SINLME0242", new Object[]{StatusCode.get(keyValuePair[1])});
               throw new LoginException(errorMsg);
            }
         }         
         else if(keyValuePair[0].equals(AppleCommonConstants.PERSONAL_ID))
         {
            // prsId is stored both as the name and as a property, so the later required-property
            // check finds it.
            sagUserPrincipal.setName(keyValuePair[1]);
            sagUserPrincipal.setProperty(keyValuePair[0], keyValuePair[1]);
         }
         else
         {
            sagUserPrincipal.setProperty(keyValuePair[0], keyValuePair[1]);
         }
         
         if (logger.isDebugEnabled())
            logger.debug("exit parseInputLine()");
         
         return;
      }
      else
      {
         String errorMsg = "Validate failed! Invalid line in the Http response.";
         logger.error("SINLME0241");
         throw new LoginException(errorMsg);
      }
   }/*parseInputLine*/
   
   private void createGroupPrincipas()
   {
      if (logger.isDebugEnabled())
         logger.debug("enter createGroupPrincipas()");
      
      // allGroups is a semicolon-separated list; for example, g1;g2 yields two group principals
      // named g1 and g2, and a missing property yields none.
      String groupsList = sagUserPrincipal.getPropertyAttribute("allGroups");
      
      if (groupsList != null)
      {
         String[] groupsArray = groupsList.split(AppleCommonConstants.SEMICOLON_SIGN);
         
         for(String currGroupID : groupsArray)
         {
            if (logger.isDebugEnabled())
               logger.debug("Group principal with name "+currGroupID);
            
            SagGroupPrincipal currenGroup = new SagGroupPrincipal();
            currenGroup.setName(currGroupID);
            
            groupPrincipalList.add(currenGroup);
         }
         
      }
      
      if (logger.isDebugEnabled())
         logger.debug("exit createGroupPrincipas()");
   }/*createGroupPrincipas*/
   
   
   private void checkRequiredPrincipalProperies() throws LoginException
   {
      // Each of prsId, firstName and lastName must have arrived as a property; the first missing
      // one fails the login.
      for (String cuurentPropKey : AppleCommonConstants.defaultRequierdFunc)
      {
         if(sagUserPrincipal.getPropertyAttribute(cuurentPropKey) == null)
         {
            String errorMsg = "Required func and returned values are different";
            logger.error("SINLME0243");
            throw new LoginException(errorMsg);
         }
      }
   }
   
   
   
}
