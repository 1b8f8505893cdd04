package com.zallador.security.jaas.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * This class is used to provide credential information for a callback method.
 * When a callback is made with a SagCredentialCallback instance passed as parameter,
 * the callback handler may set the SagCredential instance that it retrieves from wherever it may be stored.
 */
public class SagCredentialCallback implements Callback, Serializable {
   public static final String rcsId = "$Id: SagCredentialCallback.java,v 1.1 2008/02/18 07:25:40 bkent Exp $";
   
   /** Serial version ID. */
   private static final long serialVersionUID = 1L;
   
   /** SagCredential instance that provides information about caller and authentication data. */
   private SagCredentials sagCredential = null;

   /**
    * Returns previously stored SagCredential instance (if callback handler stored any).
    * 
    * @return SagCredential instance.
    */
   public SagCredentials getSagCredential() {
      // Null until a handler calls setSagCredential().
      return sagCredential;
   }

   /**
    * Stores credential instance. Should be used from callback handler.
    * 
    * @param sagCredential
    */
   public void setSagCredential(SagCredentials sagCredential) {
      // Stores the reference as given, with no copy.
      this.sagCredential = sagCredential;
   }

}
