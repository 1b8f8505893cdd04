/*
 * Authenticates a web request by a session cookie that an external service validates, and turns
 * the service's answer into JAAS principals. initConfiguration builds the AppleConfigProps and
 * loads an optional trust store. authenticate pulls the configured cookie out of the Cookie
 * header, builds the validation URL with AppleUrlCreator, calls AppleCookieValidator and keeps the
 * parser that built the user and group principals. commit publishes those principals to the
 * Subject and the shared state, and logout removes the shared-state entry. appleConfigProps is
 * created only in initConfiguration, so that method must run before authenticate, and commit
 * returns false unless authenticate succeeded.
 */
package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 *  Apple Directory Service.
 *  Helps to authenticate the user and create an appropriate Principal
 */
public class AppleDSLoginModule extends SagAbstractLoginModule
{
   /**
    * The RCS Id of this class.
    */
   public static final String rcsId = "$Id: AppleDSLoginModule.java 152487 2010-09-13 14:17:51Z asmith $";
  
   private static Logger logger = LogMgr.getInstance().getLogger(AppleDSLoginModule.class);
   
   /**
    * A null store makes AppleCookieValidator fall back to the JVM default trust managers.
    */
   protected KeyStore truststore = null;
   protected char truststorePass[];
   
   /**
    * Assigned only after validate returns without an exception, so a non-null value means
    * authentication succeeded; commit depends on this.
    */
   private AppleReponseContentParser responseParser = null;
   private AppleConfigProps appleConfigProps = null;
   
   private static final String JAVA_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";
  
   protected void initConfiguration()
   {
      if (logger.isDebugEnabled())
         logger.debug("enter initConfiguration()");
      
      appleConfigProps = new AppleConfigProps(options);
      
      try
      {
         String handler = "sun.net.www.protocol";
   
         String currentHandlers = System.getProperty(JAVA_PROTOCOL_HANDLER_PKGS);
         if (currentHandlers != null && !currentHandlers.equals(""))
         {          
            if (!currentHandlers.contains(handler))
            {
               handler += "|" + System.getProperty(JAVA_PROTOCOL_HANDLER_PKGS);
            }
            else
            {
               handler = currentHandlers;
            }
         }
         // This system property affects URL handler lookup for the whole JVM, not just this
         // module.
         System.setProperty(JAVA_PROTOCOL_HANDLER_PKGS, handler);
         if (logger.isDebugEnabled())
            logger.debug("initConfiguration: java.protocol.handler.pkgs="+handler);
         
         String tmpTrustStore = appleConfigProps.getTrustStoreURL();
         if(tmpTrustStore != null)
         {
            // create using the configured trust store type
            truststore = KeyStore.getInstance(appleConfigProps.getTrustStoreType());
            // The location is treated as a URL, so it needs a scheme such as file:.
            InputStream inStream = new URL(tmpTrustStore).openStream();
            try
            {
               truststore.load(inStream, truststorePass);
            }
            finally
            {
               // Closed in finally so the stream is released even when load fails.
               inStream.close();
            }
         }
         else
         {
            if (logger.isDebugEnabled())
               logger.debug("initConfiguration: TrustStore is not specified.");
            truststore = null;
         }
      }
      catch (GeneralSecurityException gse)
      {
         // Errors are logged but not rethrown, so initialisation finishes and truststore keeps
         // whatever it held when the failure occurred.
         logger.error("SINLME0249", gse);
      }
      catch (IOException ioex)
      {
         logger.error("SINLME0222", ioex);
      }
      
      if (logger.isDebugEnabled())
         logger.debug("Login intialized with options: " + this.options);
   }/*initConfiguration*/
   
   /**
    * Puts the parsed user principal first, then its group principals, into the Subject and into
    * the shared state under this key, then commits the credentials as every login module does.
    */
   @Override
   public boolean commit() throws LoginException
   {
      if(logger.isDebugEnabled())
         logger.debug("commit AppleDSLoginModule.");
      
      List resultList = new ArrayList();
      
      if (responseParser != null)
      {
         // The principal is flagged as authenticated before it is published.
         responseParser.getCreatedPrincipal().setAuthenticated(true);
         resultList.add(responseParser.getCreatedPrincipal());
         resultList.addAll(responseParser.getCreatedGroups());
      }

      // Without a successful authenticate, nothing is published and super.commit is not called.
      if (responseParser == null)
         return false;
      if(!resultList.isEmpty())
      {
         // The shared-state entry lets other login modules in the same stack read the principals;
         // logout removes it again.
         sharedState.put("com.zallador.security.jaas.customerprincipals", resultList);
         subject.getPrincipals().addAll(resultList);
      }
      super.commit();
      
      // Each user principal in the Subject that lacks an authenticationLoginModule property is
      // tagged with this module's name; principals already tagged by another module keep their
      // value.
      SagUserPrincipal[] theUserPrincipals = SINUtils.getSagUserPrincipals(this.subject);
      for (SagUserPrincipal currentPrincipal : theUserPrincipals)
      {
         if (currentPrincipal.getPropertyAttribute("authenticationLoginModule") == null)
         {
            currentPrincipal.setProperty("authenticationLoginModule", "AppleDSLoginModule");
         }
      }
      return true;
   }/*commit*/
   
   /**
    * Clears no state: responseParser and any principals are left as they are.
    */
   public boolean abort() throws LoginException
   {
      if (logger.isDebugEnabled())
         logger.debug("enter abort()");
      
      // nothing to do.
      
      if (logger.isDebugEnabled())
         logger.debug("leave abort()");
      
      return true;
   }/*abort*/
   
   /**
    * Only the shared-state entry is removed here; principals added to the Subject are not touched.
    */
   public boolean logout() throws LoginException
   {
      if (logger.isDebugEnabled())
         logger.debug("enter logout()");
      
      // remove the principals from the shared state
      sharedState.remove("com.zallador.security.jaas.customerprincipals");      
   
      if (logger.isDebugEnabled())
         logger.debug("leave logout()");
      
      return true;
   }/*logout*/

   /**
    * Returns false when the credentials carry no HttpServletRequest, and throws LoginException
    * when the cookie is missing or validation fails. Otherwise it sets the user name from the
    * parsed principal's name, which is the prsId value, and returns true.
    */
   protected boolean authenticate(SagCredentials userCreds) throws LoginException
   {
      boolean success = false;
      
      if (logger.isDebugEnabled()) {
         logger.debug( "enter authenticate(SagCredentials)" );
      }  
      
      // Get the http servlet request.
      if(!( userCreds.getServletRequest() instanceof HttpServletRequest))
      {
         if ( logger.isDebugEnabled() )
            logger.debug( "No servlet request found in SagCredentials.");
         // Not an HTTP request, so this module declines instead of failing the login.
         return success;
      }
      
      HttpServletRequest req = (HttpServletRequest)userCreds.getServletRequest();
      if(req == null)
      {
         throw new LoginException("AppleDSLoginModule:authenticatin - missing HttpServletRequest");
      }
      
      if (logger.isDebugEnabled())
      {
         logger.debug("HttpServletRequest data:");
         logger.debug("Context path: "+req.getContextPath());
         logger.debug("User principal:"+req.getUserPrincipal());
         // Dumps headers and request attributes at debug level; the Cookie header value is
         // replaced by *** so the cookie does not reach the log.
         StringBuffer headerNames = new StringBuffer();
         headerNames.append("Header elements:\n");
         Enumeration headerNamesEnum = req.getHeaderNames();
         while (headerNamesEnum.hasMoreElements())
         {
            String headerName = (String)headerNamesEnum.nextElement();
            headerNames.append(headerName);
            headerNames.append('=');
            // the cookie header carries the authentication cookie
            if (AppleCommonConstants.APPLE_COOKIE.equalsIgnoreCase(headerName))
               headerNames.append("***");
            else
               headerNames.append(req.getHeader(headerName));
            headerNames.append(';');
            headerNames.append('\n');
         }
         logger.debug(headerNames.toString());
         
         StringBuffer headerAttributes  = new StringBuffer();
         headerAttributes.append("Header attributes\n");
         Enumeration headerAttributesEnum = req.getAttributeNames();
         while (headerAttributesEnum.hasMoreElements())
         {
            headerAttributes.append(';');
            String AttributeName = (String)headerAttributesEnum.nextElement();
            headerAttributes.append(AttributeName);
            headerAttributes.append('=');            
            headerAttributes.append( req.getAttribute(AttributeName));
            headerAttributes.append('\n');
           
         }
         logger.debug(headerAttributes.toString());         
      }
      
      // Servlet header lookup ignores case, so this matches the usual Cookie header.
      String cookieHeader = req.getHeader(AppleCommonConstants.APPLE_COOKIE);
      if(cookieHeader == null)
      {
         String infoMsg = "authenticate: There is no cookie header in the HttpServletRequest.";
         logger.error("SINLME0224");
         throw new LoginException(infoMsg);
      }
      
      // get the Apple DS cookie from the Http header.
      
      String appleDSCookie = null;
      // Appending = makes the search match name=value, for example myacinfo= for the default name.
      String cookieName = appleConfigProps.getCookieName()+AppleCommonConstants.EQUAL_SIGN;
      
      try
      {
         int nameIndex = cookieHeader.indexOf( cookieName );
         // Accepts a match only at the start of the header or after ';' or a space, so a longer
         // cookie name ending in the same text is skipped. Example: in xmyacinfo=1; myacinfo=abc
         // the first hit at index 1 follows x, so the search resumes and finds index 13, which
         // follows a space.
         while (nameIndex > 0 && cookieHeader.charAt(nameIndex - 1) != ';' && cookieHeader.charAt(nameIndex - 1) != ' ')
            nameIndex = cookieHeader.indexOf( cookieName, nameIndex + 1 );
         if (nameIndex > -1)
         {
            // The value runs from just after the = up to the next semicolon; continuing the
            // example, first is 22, last is 25 and the value is abc.
            int first = nameIndex + cookieName.length();
            int last = cookieHeader.indexOf( AppleCommonConstants.SEMICOLON_SIGN, first );
            if (logger.isDebugEnabled())
            {
               logger.debug( "First = " + first + ", Last = " + last );
            }
            // The cookie may be the last one in the header, with no trailing semicolon.
            if( last == -1 )
               last = cookieHeader.length();
            appleDSCookie = cookieHeader.substring( first, last );
         }
      }
      catch( IndexOutOfBoundsException iobe )
      {
         // Logged only; appleDSCookie stays null and the check below fails the login.
         logger.error("SINLME0223", new Object[]{iobe.toString()});
      }
      
      if (logger.isDebugEnabled())
         logger.debug(cookieName + (appleDSCookie != null ? "***" : null));
      
      if(appleDSCookie == null)
      {
         String infoMsg = "Cookie is not found in cookie header.";
         logger.error("SINLME0225");
         throw new LoginException(infoMsg);
      }
      
      // create Url for validation
      
      AppleUrlCreator urlCreator = new AppleUrlCreator(appleDSCookie, appleConfigProps, req);
      AppleCookieValidator acv = new AppleCookieValidator();
      
      // The URL is built from the cookie value, the configuration and the request.
      URL createdURL = urlCreator.getURL();
      
      // Create an appropriate instance of IContentParser and call parse.
      // check the result.
      AppleReponseContentParser parser = new AppleReponseContentParser(createdURL);
      // Throws LoginException on any transport or parse failure, so the parser is kept in
      // responseParser only after a complete, valid response. Its constructor has already read the
      // func list from the same URL.
      acv.validate(createdURL, truststore, parser);
      responseParser = parser;
      
      // set the user name in the user credentials
      // successful login.
      userCreds.setUserName(responseParser.getCreatedPrincipal().getName());
      success = true;      
      
      if (logger.isDebugEnabled()) {
         logger.debug("leave authenticate(SagCredentials)");
      }
      
      return success;
   }
}
