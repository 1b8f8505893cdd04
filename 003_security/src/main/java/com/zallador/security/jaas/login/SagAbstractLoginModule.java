package com.zallador.security.jaas.login;

import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.FileLogHandler;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Subclasses supply initConfiguration() and authenticate(). login() gathers credentials in a fixed
 * order: shared state first, then SagCredentialCallback, then Name/PasswordCallback. commit() puts
 * a SagUserPrincipal and a credentials copy into the Subject, as configured.
 */
public abstract class SagAbstractLoginModule implements LoginModule {
   

   /**
    * Property name of shared property in which SagCredentials instance will be stored. Use for reading SagCredential.
    */
   public static final String SHARED_SAG_CREDENTIALS = "com.zallador.security.jaas.sagcredentials";
   
   /**
    * Property name of shared property in which SagPrincipal instance will be stored.
    */
   public static final String SHARED_SAG_PRINCIPALS = "com.zallador.security.jaas.customerprincipals";

   /**
    * Keys of the JAAS options. CREATE_USER_PRINCIPAL, KEEP_PASSWORD and STORE_CREDENTIALS are also
    * written into sharedState by commit(), so later modules in the stack see them.
    */
   protected static final String CREATE_USER_PRINCIPAL = "create_user_principal";
   protected static final String STORE_CREDENTIALS = "store_credentials";
   protected static final String KEEP_PASSWORD = "keep_password";
   protected static final String USE_LOG = "useLog";
   protected static final String LOG_LEVEL = "logLevel";
   protected static final String LOG_FILE = "logFile";
   protected static final String OPTIONS_URL = "options_url";
   protected static final String AUTH_LOGIN_MODULE = "authenticationLoginModule";
   protected static final String DOMAIN = "domain";

   public static final String LDAP_CREDHANDLE = "credhandle";

   /** Option from JAAS config. Determines if after successful login, the corresponding SagUserPrincipal
    * will be created by this module and put into Subject instances principal list.     */
   protected String createUserPrincipal = null;

   /** Subject to authenticate. */
   protected Subject subject;
   /** CallbackHandler to get information from caller (like name or password). */
   protected CallbackHandler callbackHandler;
   /** State shared between login modules. */
   protected Map sharedState;
   /** Options specified in the JAAS configuration for this login module. */
   protected Map options;
   /** Whether the last login() of this module authenticated, for a commit() that checks it. */
   protected boolean loginSucceeded = false;

   private static Logger logger = LogMgr.getInstance().getLogger(SagAbstractLoginModule.class);

   /**
    * Initializes this <code>LoginModule</code>.
    *
    * @param theSubject       the Subject to be authenticated.
    * @param theCallbackHandler a CallbackHandler for communicating
    *                         with the end user (prompting for usernames and
    *                         passwords, for example).
    * @param theSharedState     shared LoginModule state.
    * @param theOptions         options specified in the login
    *                         Configuration for this particular
    *                         LoginModule.
    */
   @Override
   public void initialize(Subject theSubject, CallbackHandler theCallbackHandler, Map theSharedState, Map theOptions) {
      subject = theSubject;
      callbackHandler = theCallbackHandler;
      sharedState = theSharedState;
      options = theOptions;
      // Only read here and checked in commit(). Any value other than "true" (case-insensitive),
      // including an absent option, means no principal is created.
      createUserPrincipal = (String) theOptions.get(CREATE_USER_PRINCIPAL);

      String optionsUrl = (String) theOptions.get(OPTIONS_URL);

      // Handlers are added only when useLog is "true". The logLevel option further down applies
      // whether or not useLog is set.
      if ("true".equalsIgnoreCase((String) theOptions.get(USE_LOG))) {
         // first add the default log handler
         LogMgr.getInstance().addDefaultHandler();
         
         if(logger.isDebugEnabled()) logger.debug("Default log handler was added.");

         if (theOptions.get(LOG_FILE) != null) {
            // A log file that cannot be set up is only logged, so initialize() never fails because
            // of it.
            try {
               FileLogHandler theFLH = new FileLogHandler();
               
               if(logger.isDebugEnabled()) logger.debug("New output log file: " + theOptions.get(LOG_FILE));
               
               theFLH.setOutputFile((String) theOptions.get(LOG_FILE));
               LogMgr.getInstance().addLogHandler(theFLH);
               
               if(logger.isDebugEnabled()) logger.debug("New Log Handler was added.");
            }
            catch (Exception exc) {
               logger.error("SINLME0115", exc.getMessage());
            }
         }
      }

      // Any logLevel other than INFO or DEBUG leaves the LogMgr level unchanged.
      if ("INFO".equalsIgnoreCase((String) theOptions.get(LOG_LEVEL))) {
         LogMgr.getInstance().setLevel("INFO");
      }
      if ("DEBUG".equalsIgnoreCase((String) theOptions.get(LOG_LEVEL))) {
         LogMgr.getInstance().setLevel("DEBUG");
      }
      
      if(logger.isDebugEnabled()) logger.debug("Login initialization started.");
      
      // Runs last, so the subclass already sees the options, shared state and logging set up
      // above.
      initConfiguration();
   } // public void initialize

   /**
    * Main authentication method. Called by JaaS framework.
    *
    * @return True if authentication was successful for this login module.
    */
   @Override
   public boolean login() throws LoginException {
      loginSucceeded = false;
      // do we have some callback handler here anyway ?
      if (callbackHandler == null) {
         logger.error("SINLME0116");
         throw (new LoginException("Error: no CallbackHandler available."));
      }

      // Stays true until one callback variant has delivered credentials, which stops the later
      // fallbacks.
      boolean isUnsupported = true;
      boolean isAuthenticated = false;
      SagCredentials credentials = null;

      // Credentials left by an earlier module are tried first. A LoginException here is swallowed,
      // and login falls through to the callbacks.
      if (sharedState.containsKey(SHARED_SAG_CREDENTIALS)) {
         credentials = (SagCredentials) sharedState.get(SHARED_SAG_CREDENTIALS);
         try {
            if(logger.isDebugEnabled()) logger.debug("Trying authentication with shared creds." + credentials);
            isAuthenticated = authenticate(credentials);
         }
         catch (LoginException lex) {
            // exception from authenticate(..) is not important here.
            if(logger.isDebugEnabled()) logger.debug("Authentication with shared creds failed.");
         }
      }

      // If the handler rejects SagCredentialCallback, this is only logged and the Name/Password
      // callbacks are tried next. An IOException ends the login.
      if (!isAuthenticated && isUnsupported) {
         try {
            credentials = getCredentialsFromSagCallback();
            isUnsupported = (credentials == null);
         }
         catch (UnsupportedCallbackException exc) {
            logger.error("SINLME0190", exc);
         }
         catch (IOException ioe) {
            logger.error("SINLME0117", ioe);
            throw (new LoginException(ioe.getMessage()));
         }
      }

      // Reached only when SagCredentialCallback was unsupported or left the credential unset. Any
      // exception here ends the login.
      if (!isAuthenticated && isUnsupported) {
         try {
            credentials = getCredentialsFromNameCallback();
            isUnsupported = false;
         }
         catch (Exception exc) {
            logger.error("SINLME0118", exc);
            throw (new LoginException(exc.getMessage()));
         }
      }

      // Unlike the shared-credentials attempt, a LoginException from this call reaches the caller.
      if (!isAuthenticated) {
         if(logger.isDebugEnabled()) logger.debug("Trying authentication with creds: " + credentials);
         isAuthenticated = authenticate(credentials);
      }

      // The credentials that authenticated replace the shared entry, which commit() and later
      // modules read.
      if (isAuthenticated) {
         if (sharedState.containsKey(SHARED_SAG_CREDENTIALS)) {
            sharedState.remove(SHARED_SAG_CREDENTIALS);
         }
         if(logger.isDebugEnabled()) logger.debug("Storing SagCredentials in shared state: " + credentials);
         sharedState.put(SHARED_SAG_CREDENTIALS, credentials);
      }

      loginSucceeded = isAuthenticated;
      return isAuthenticated;
   } // public boolean login()

   /**
    * Adds <code>SagUserPrincipal</code> into the subject if requested during logged on (per configuration).
    *
    * @return true, or false when no shared credentials are available.
    * @throws javax.security.auth.login.LoginException in case of some errors.
    */
   @Override
   public boolean commit() throws LoginException {
      if(logger.isDebugEnabled()) logger.debug("enter commit()");

      // Read from shared state rather than from login(), so this is whatever entry login() or an
      // earlier module left there.
      SagCredentials sagCreds = (SagCredentials) sharedState.get(SHARED_SAG_CREDENTIALS);
      if (sagCreds == null) {
         return false;
      }
      String createPrincipal = createUserPrincipal;
      if ("true".equalsIgnoreCase(createPrincipal)) {
         // No second SagUserPrincipal is added if the Subject already holds one. The flag is then
         // set to "false" here and in shared state.
         if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
            SagUserPrincipal userPrincipal = new SagUserPrincipal();

            userPrincipal.setAuthenticated(true);
            userPrincipal.setName(sagCreds.getUserName());
            userPrincipal.setDomain(sagCreds.getDomainName());

            subject.getPrincipals().add(userPrincipal);

            if(logger.isDebugEnabled()) logger.debug("Created and stored SagUserPrincipal: " + userPrincipal);
         }
         sharedState.put(CREATE_USER_PRINCIPAL, "false");
         createUserPrincipal = "false";
      }

      // Defaults to "true" for the whole stack. Only "false" is ever written over it, so once one
      // module sets false no later module turns it back on.
      if (sharedState.get(KEEP_PASSWORD) == null) {
         sharedState.put(KEEP_PASSWORD, "true");
      }
      String storePass = (String) options.get(KEEP_PASSWORD);
      if ("false".equalsIgnoreCase(storePass)) {
         sharedState.put(KEEP_PASSWORD, storePass);
      }
      String keepPass = (String) sharedState.get(KEEP_PASSWORD);

      // The stored SagCredentials are replaced by a fresh copy. getPublicCredentials() leaves the
      // password out because KEEP_PASSWORD is now false, and the password on the shared-state
      // instance is cleared too.
      if ("false".equalsIgnoreCase(keepPass)) {
         if (!subject.getPrivateCredentials(SagCredentials.class).isEmpty()) {
            subject.getPrivateCredentials().removeAll(subject.getPrivateCredentials(SagCredentials.class));
            sagCreds.setPassword(null);
            subject.getPrivateCredentials().add(getPublicCredentials(sagCreds));
            if(logger.isDebugEnabled()) logger.debug("Previously stored password in SagCredentials was removed.");
         }
      }

      // Make sure that SagCredentials are stored in this subject so that following
      // login modules can read this information.
      if (sharedState.get(STORE_CREDENTIALS) == null) {
         sharedState.put(STORE_CREDENTIALS, "true");
      }
      // Same rule as KEEP_PASSWORD: the default is "true", and a "false" from any module sticks.
      String storeCreds = (String) options.get(STORE_CREDENTIALS);
      if ("false".equalsIgnoreCase(storeCreds)) {
         sharedState.put(STORE_CREDENTIALS, storeCreds);
      }
      storeCreds = (String) sharedState.get(STORE_CREDENTIALS);
      if ("true".equalsIgnoreCase(storeCreds)) {
         // Adds a copy only if none is present, so the first module to commit decides its content.
         // The else branch removes every SagCredentials, including ones added by earlier modules.
         if (subject.getPrivateCredentials(SagCredentials.class).isEmpty()) {
            subject.getPrivateCredentials().add(getPublicCredentials(sagCreds));
            if(logger.isDebugEnabled()) logger.debug("Stored SagCredentials in Subject.privateCredentials ");
         }
      }
      else {
         if (!subject.getPrivateCredentials(SagCredentials.class).isEmpty()) {
            subject.getPrivateCredentials().removeAll(subject.getPrivateCredentials(SagCredentials.class));
            if(logger.isDebugEnabled()) logger.debug("All previously stored SagPrincilaps was removed from Subject.privateCredentials");
         }
      }

      if(logger.isDebugEnabled()) logger.debug("exit commit()");
      
      return true;
   } // public boolean commit()

   /**
    * Initializes configuration options of this login module.
    */
   protected abstract void initConfiguration();

   /**
    * Verifies if a given set of credentials is valid or not.
    *
    * @param theCredentials
    * @return  True if authentication was successful for this login module.
    * @throws LoginException 
    */
   protected abstract boolean authenticate(SagCredentials theCredentials) throws LoginException;

   /**
    * Returns credentials specified by the caller in the CallbackHandler calling the SagCredentialsCallback.
    *
    * @return  SagCredential instance, any of the fields may be null.
    * @throws IOException
    * @throws UnsupportedCallbackException when callback handler does not support SagCredentialCallback.
    */
   protected SagCredentials getCredentialsFromSagCallback() throws IOException, UnsupportedCallbackException {
      Callback[] callbacks = null;

      callbacks = new Callback[1];
      callbacks[0] = new SagCredentialCallback();

      // The handler may leave the credential unset, so this can return null.
      callbackHandler.handle(callbacks);
      SagCredentials theCreds = ((SagCredentialCallback) callbacks[0]).getSagCredential();
      
      if(logger.isDebugEnabled()) logger.debug("Got credentials from SagCredentialsCallback: " + theCreds);
      
      return theCreds;
   }

   /**
    * Returns credentials specified by the caller in the CallbackHandler calling the NameCallback.
    *
    * @return  SagCredential instance, any of the fields may be null.
    * @throws IOException
    * @throws UnsupportedCallbackException when callback handler does not support NameCallback.
    */
   private SagCredentials getCredentialsFromNameCallback() throws IOException, UnsupportedCallbackException {
      Callback[] callbacks = null;

      NameCallback theNC = new NameCallback("Username: ");
      // false : do not echo password
      PasswordCallback thePC = new PasswordCallback("Password: ", false);

      callbacks = new Callback[2];
      callbacks[0] = theNC;
      callbacks[1] = thePC;

      // Both callbacks are filled in one handle() call. PasswordCallback.getPassword() returns a
      // copy, or null when unset.
      callbackHandler.handle(callbacks);
      SagCredentials theCreds = new SagCredentials();
      theCreds.setUserName(((NameCallback) callbacks[0]).getName());
      theCreds.setPassword(((PasswordCallback) callbacks[1]).getPassword());
      
      if(logger.isDebugEnabled()) logger.debug("Got credentials from NameCallback: " + theCreds);
      
      return theCreds;
   }

   /**
    * Returns public credentials for storing into subjects list of public credentials.
    *
    * @param sagCreds existing and validated credentials.
    * @return credential with all credential information except password (password is ommited if keepPassword is false).
    */
   private SagCredentials getPublicCredentials(SagCredentials sagCreds) {
      // The copy carries domain, IAF token, SAML artifact, SiteMinder, user name and certificate
      // chain. Servlet request, SAML assertion, header fields, delegation token and extended
      // properties are not copied.
      SagCredentials publicCreds = new SagCredentials();
      publicCreds.setDomainName(sagCreds.getDomainName());
      publicCreds.setIafToken(sagCreds.getIafToken());
      publicCreds.setSamlArtifact(sagCreds.getSamlArtifact());
      publicCreds.setSiteMinder(sagCreds.getSiteMinder());
      publicCreds.setUserName(sagCreds.getUserName());
      publicCreds.setX509CertChain(sagCreds.getX509CertChain());

      // Read from shared state, so the result depends on KEEP_PASSWORD having been resolved in
      // commit() before this call.
      if ("true".equalsIgnoreCase((String) sharedState.get(KEEP_PASSWORD))) {
         publicCreds.setPassword(sagCreds.getPassword());
      }
      
      if(logger.isDebugEnabled()) logger.debug("Got public credentials from shared credentials: " + publicCreds);
      
      return publicCreds;
   }
} // public abstract class SagAbstractLoginModule
