package com.zallador.security.jaas.login;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * This CallbackHandler is used to provide login specific information to the
 * login module. It answers name, password and SagCredentialCallback requests
 * from a single SagCredentials object.
 */
public class SagCallbackHandler implements CallbackHandler {
   public static final String rcsId = "$Id: SagCallbackHandler.java,v 1.16 2009/05/05 15:53:03 jdoe Exp $";
   
   private SagCredentials credentials;
   
   
   private static Logger logger = LogMgr.getInstance().getLogger(SagCallbackHandler.class);
   /**
    * Constructor
    * @param credentials SagCredentials to be used if PasswordCallback then
    * just use the password that was specified in the credentials
    */
   public SagCallbackHandler(SagCredentials credentials) {
      this.credentials = credentials;
   }

   /**
    * Callbacks are answered in array order. The first unknown callback or message type throws, and
    * callbacks earlier in the array stay filled.
    */
   @Override
   public void handle(Callback[] c) throws IOException, UnsupportedCallbackException {
   
      for (int i=0 ; i < c.length ; i++) {
         // Text output is only written to the debug log; nothing is shown to a user.
         if (c[i] instanceof TextOutputCallback) {
            TextOutputCallback toc = (TextOutputCallback)c[i];
            switch (toc.getMessageType()) {
               case TextOutputCallback.INFORMATION:
                  if(logger.isDebugEnabled()) logger.debug(toc.getMessage());
               break;
               case TextOutputCallback.WARNING:
                  if(logger.isDebugEnabled()) logger.debug("WARNING: " + toc.getMessage());
               break;
               case TextOutputCallback.ERROR:
                  if(logger.isDebugEnabled()) logger.debug("ERROR: " + toc.getMessage());
               break;
               // A message type other than the three constants raises an IOException, not an
               // UnsupportedCallbackException.
               default:
                  throw new IOException("Unsupported message type: " + toc.getMessageType());
            }
         } else if (c[i] instanceof PasswordCallback) {
            PasswordCallback passwordCB = (PasswordCallback)c[i];
            // Set the password of the password callback to the password
            // saved in the credentials
            passwordCB.setPassword(credentials.getPassword());
         } else if (c[i] instanceof NameCallback) {
            NameCallback nameCB = (NameCallback)c[i];
            // Set the name of the name callback to the name
            // saved in the credentials
            nameCB.setName(credentials.getUserName());
         } else if (c[i] instanceof SagCredentialCallback) {
            // The callback receives this handler's own instance, not a copy, so changes made
            // through it show here as well.
            SagCredentialCallback sagCredentialCB = (SagCredentialCallback)c[i];
            // Hand the stored credentials over to the callback
            sagCredentialCB.setSagCredential(credentials);
         }
         else {
            throw new UnsupportedCallbackException(c[i], "Unrecognized Callback");
         }
      }
   }
}
