/*
 * Calls the validation URL over HTTPS and feeds the response body to a content parser. validate
 * first builds an SSL socket factory from the given trust store, or from the JVM default trust
 * managers when the store is null. It then opens the URL, insists on an HttpsURLConnection, sets a
 * connect timeout and the socket factory, and hands the input stream to
 * IContentParser.parseContent. Failures in SSL setup, in the connection type and in reading all
 * surface as LoginException, and LoginExceptions thrown by the parser pass through unchanged.
 */
package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.LoginException;

public class AppleCookieValidator
{
   private static Logger logger = LogMgr.getInstance().getLogger(AppleCookieValidator.class);
   
   private static final String TLS_AUTH = "TLS";
   
   /**
    * The URL must open an HttpsURLConnection; any other URL fails the login. The parser must not
    * be null.
    */
   public void validate(URL url, KeyStore trustStore, IContentParser contenParser) throws LoginException
   {
      if (logger.isDebugEnabled())
         logger.debug("enter validate()");

      // Checked before any SSL work, so a missing URL fails at once with a LoginException.
      if (url == null)
      {
         String logMessage = "Validate failed URL is not specidied.";
         logger.error("SINLME0238");
         throw new LoginException(logMessage);
      }
      
      SSLSocketFactory sslSockFactory = null;
      Exception currentException = null;
      
      if (logger.isDebugEnabled())
         logger.debug("Preparing a SSL connection properties.");
      
      try
      { 
         TrustManager[] theTrustKM = null;
         SSLContext sslContext = SSLContext.getInstance(TLS_AUTH);
         
         TrustManagerFactory trustMngrFactory = null; 
         
         if (trustStore != null)
         {
            // A default-algorithm factory initialised with the given store makes the certificates
            // in that store the trust anchors for the connection.
            trustMngrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustMngrFactory.init(trustStore);
            
            theTrustKM = trustMngrFactory.getTrustManagers();
         }
         // Without a configured trust store the JVM default trust managers are used.
           
         sslContext.init(null, theTrustKM, null);
         sslSockFactory = sslContext.getSocketFactory();
         if (logger.isDebugEnabled())
            logger.debug("SSL Socket Factory is ready to be used.");
      }
      catch (NoSuchAlgorithmException exc)
      {
         currentException = exc;       
      }
      catch (KeyStoreException ksex)
      {
         currentException = ksex;
      }  
      catch (KeyManagementException kme)
      {
         currentException = kme;
      } 
      finally
      {
         // Runs after any of the three setup exceptions has been caught and turns it into a
         // LoginException; the cause appears only in the message and the log, not as a chained
         // cause.
         if(currentException != null)
         {
            String errorMsg = "CookieValidator:validate failed: " + currentException;
            logger.error("SINLME0248", currentException);
            throw new LoginException(errorMsg);
         }
      } 
      
      // Start read the content of the authentication response.
      try
      {
         long start = System.currentTimeMillis(); 
         if (logger.isDebugEnabled())
            logger.debug("Start opening the connection");
        
         // openConnection does not connect yet; the handshake happens in getInputStream, which is
         // why the timeout and socket factory must be set before the parse call.
         URLConnection connection = url.openConnection();
         if (!(connection instanceof HttpsURLConnection))
         {
            // Thrown inside the try but not an IOException, so it leaves the method unchanged
            // instead of going through the catch below.
            throw new LoginException("Validate failed, the URL is not an https URL: " + url.getProtocol());
         }
         HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
         if (logger.isDebugEnabled())
            logger.debug("Connection is opened.");
         
         // 180000 ms is a three-minute limit on establishing the connection.
         urlConnection.setConnectTimeout(180000);
         urlConnection.setSSLSocketFactory(sslSockFactory);
         
         if (logger.isDebugEnabled())
            logger.debug("Start parse content.");
         
         contenParser.parseContent(urlConnection.getInputStream());         
         if (logger.isDebugEnabled())
            logger.debug("End parse content.");
         
         long end = System.currentTimeMillis();
         // The measured span covers connecting, reading and parsing, from before openConnection
         // until parseContent returns.
         logger.info("KPI: Time to open connection against apple server "+(end-start)+" ms.");
      }
      catch(IOException ioex)
      {
         String errorMsg = "CookieValidator: Validate failed while reading URL data." + ioex;
         logger.error("SINLME0237", ioex);
         throw new LoginException(errorMsg);
      }
   }
}
