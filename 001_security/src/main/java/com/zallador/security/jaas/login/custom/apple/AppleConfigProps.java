/*
 * Wraps the JAAS options map and gives the login module typed access to its settings. Trust store
 * type, cookie name, func list and required funcs are resolved on the first call and cached in
 * fields, so later changes to the map are not seen. The other getters read the map on every call.
 * getFuncList calls getRequiredFuncs and merges both lists through
 * AppleCommonTools.addRequieredFunc.
 */
package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.Map;

final class AppleConfigProps
{
   /**
    * The RCS Id of this class.
    */
   public static final String rcsId = "$Id: AppleConfigProps.java 152487 2010-09-13 14:17:51Z asmith $";
   
   private static Logger logger = LogMgr.getInstance().getLogger(AppleConfigProps.class);
   
   String truststoreType = null;
   
   /**
    * Supplied by the caller and read by every uncached getter call.
    */
   Map options;
   
   String cookieName = null;   
   
   String funcList = null;  
   
   String[] requiredFuncs = null;
   
   public AppleConfigProps(Map configOptions)
   {
      this.options = configOptions;
   }
   
   public String getTrustStoreType()
   {
      if (truststoreType == null)
      {
         truststoreType = (String)options.get(AppleCommonConstants.TRUSTSTORE_TYPE);         
         // Only JKS or PKCS12, in any letter case, is accepted; a missing or other value falls
         // back to JKS. Example: pkcs12 becomes PKCS12, and BKS becomes JKS.
         if ( !AppleCommonConstants.JKS_TRUST_STORE_TYPE.equalsIgnoreCase(truststoreType)
                 && !"PKCS12".equalsIgnoreCase(truststoreType))
         {
            if (logger.isDebugEnabled())
               logger.debug("getTrustStoreType: defautl trust store is set.");
            
            truststoreType = AppleCommonConstants.JKS_TRUST_STORE_TYPE;
         }
         else
         {
            if (logger.isDebugEnabled())
               logger.debug("getTrustStoreType: trustStore type:"+truststoreType);
            
            // Upper-casing gives KeyStore.getInstance the canonical type name.
            truststoreType = truststoreType.toUpperCase();
         }
      }
      return truststoreType;
   }
   
   public String getTrustStoreURL()
   {
      return (String)options.get(AppleCommonConstants.TRUSTSTORE_URL);
   }
         
   public String getCookieName()
   {
      if (logger.isDebugEnabled())
         logger.debug("Entering getCookieName()");
      
      if (cookieName == null)
      {
         String tmpOptionValue = (String)options.get(AppleCommonConstants.APPLE_DS_COOKIE_NAME);       
         if (tmpOptionValue != null)
         {
            cookieName = tmpOptionValue;
         }
         else
         {
            if (logger.isDebugEnabled())
               logger.debug("Apple cookie name is missing in the JAAS configuration. Default one wiil be used.");
            // Used when the cookie_name option is absent; the resolved name is then cached like
            // the other lazy fields.
            cookieName = AppleCommonConstants.DEFAULT_COOKIE_NAME;
         }
      }
      if (logger.isDebugEnabled())
         logger.debug("getCookieName: Cookie name is "+cookieName);
      
      return cookieName;   
   }/*getCookieName*/
   
   public String getAuthenticationURL()
   {
      return (String)options.get(AppleCommonConstants.AUTH_URL);
   }
   
   public String getAuthenticationURLCustom()
   {
      return (String)options.get(AppleCommonConstants.AUTH_URL_CUSTOM);
   }
   
   public String getApplicationID()
   {
      String appID = (String)options.get(AppleCommonConstants.APPLICATION_ID);
      if (logger.isDebugEnabled())
         logger.debug("getApplicationID: appID="+appID);
      
      return appID;
   } 
   
   public String getApplicationAdminPassword()
   {
      return (String)options.get(AppleCommonConstants.APP_ADMIN_PASS);
   }
   
   public String getFuncList()
   {
      if (funcList == null)
      {
         funcList = (String)options.get(AppleCommonConstants.FUNC_LIST);
         // The configured list is extended with each required func it does not already contain.
         // Example with the default required funcs: prsId;email becomes
         // prsId;email;firstName;lastName, and a missing option gives prsId;firstName;lastName.
         funcList = AppleCommonTools.addRequieredFunc(funcList, getRequiredFuncs());
      }
      return funcList;
   }/*getFuncList*/
   
   public String[] getRequiredFuncs()
   {
      if (requiredFuncs == null)
      {
         String tmpReqString = (String)options.get(AppleCommonConstants.REQUIRED_FUNCS);
         if(tmpReqString != null)
         {
            // Semicolon-separated option; for example, prsId;mail gives the two entries prsId and
            // mail.
            requiredFuncs = tmpReqString.split(AppleCommonConstants.SEMICOLON_SIGN);
         }
         else
         {
            // The shared constant array itself is cached, not a copy.
            requiredFuncs = AppleCommonConstants.defaultRequierdFunc;
         }        
      }
      return requiredFuncs;
   }/*getRequiredFuncs*/
   
   
}
