package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.net.URL;

/**
 * Static helpers for reading a query parameter from a URL and for completing a ';'-separated func
 * list.
 */
public class AppleCommonTools
{
   /**
    * The RCS Id of this class.
    */
   public static final String rcsId = "$Id: AppleCommonTools.java 151561 2010-09-08 09:45:40Z jdoe $";
   
   private static Logger logger = LogMgr.getInstance().getLogger(AppleCommonTools.class);
   
   /**
    * Returns the text after the first occurrence of fieldValue, up to the next "&" or the end of
    * the query. For example, query "a=1&func=x;y&b=2" with "&func=" gives "x;y". Returns null when
    * url or fieldValue is null, or when fieldValue is not found.
    */
   public static String getQueryElemFromURL(String fieldValue, URL url)
   {
      if (logger.isDebugEnabled())
         logger.debug("enter getQueryElemFromURL() with fieldValue="+fieldValue);
      String resultElem = null;
      
      if (url != null && fieldValue != null)
      {
         String query = url.getQuery();
         int funcStartIndex = (query == null) ? -1 : query.indexOf(fieldValue);
         if(funcStartIndex > -1)
         {
            int funcEndIndex = query.indexOf(AppleCommonConstants.AMPERSAND_SIGN, funcStartIndex+fieldValue.length());
            // the element may be the last one in the query
            if (funcEndIndex == -1)
               funcEndIndex = query.length();
            resultElem = query.substring(funcStartIndex+fieldValue.length(), funcEndIndex);
         }
      }
      if (logger.isDebugEnabled())
         logger.debug("getQueryElemFromURL resultElem="+resultElem);
      
      return resultElem;
   }
   
 
   /**
    * Adds the required funcs to the func list if they are not already contained in it.
    * @param funcList the configured func list, may be null
    * @param requiredFuncs the funcs which have to be contained in the result
    * @return the func list separated by ";"
    */
   public static String addRequieredFunc(String funcList, String[] requiredFuncs)
   {
      if (logger.isDebugEnabled())
         logger.debug("enter addRequieredFunc()");
      StringBuffer resultList;
      
      if (funcList == null)
      {
         // if the funList is missing then we specify prsId and other required func
         if (logger.isDebugEnabled())
            logger.debug("func list is empty.");
         resultList = new StringBuffer();
         // Joins the funcs with ';' and adds no trailing separator, so {prsId, firstName,
         // lastName} gives "prsId;firstName;lastName". An empty array gives "".
         for (int curFunc = 0; curFunc < requiredFuncs.length; curFunc++)
         {
            resultList.append(requiredFuncs[curFunc]);
            if (logger.isDebugEnabled())
               logger.debug("addRequieredFunc: Add required func "+requiredFuncs[curFunc]);
            if (curFunc+1 < requiredFuncs.length)
               resultList.append(";");
         }
      }
      else
      {
         // append only the required functions which are missing
         resultList = new StringBuffer(funcList);
         for (String curFunc : requiredFuncs)
         {
            // Only funcs not found in the configured list are appended. For example, "lastName"
            // becomes "lastName;prsId;firstName". An empty configured list gives a result that
            // starts with ';'.
            if(!isFuncElemAvailable(funcList, curFunc))
            {
               if (logger.isDebugEnabled())
                  logger.debug("prsId is not specified in the func list.");
               resultList.append(AppleCommonConstants.SEMICOLON_SIGN).append(curFunc);
            }
         }
      }     
      if (logger.isDebugEnabled())
         logger.debug("exit addRequieredFunc()");
      return resultList.toString();
   }/*addRequieredFunc*/
   
   
   /**
    * Plain substring test on the whole list, not on its ';' elements. Returns false if either
    * argument is null.
    */
   public static boolean isFuncElemAvailable(String funcList, String curFunc)
   {
      if((funcList != null) && (curFunc != null))
         return funcList.contains(curFunc);
      
      return false;
   }/*isFuncElemAvailable*/
   
}
