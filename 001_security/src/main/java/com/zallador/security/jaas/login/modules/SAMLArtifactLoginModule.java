package com.zallador.security.jaas.login.modules;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.saml.SamlArtifactResolver;

import java.io.ByteArrayOutputStream;

import javax.security.auth.login.LoginException;

import org.opensaml.saml1.core.Assertion;
import org.opensaml.xml.util.XMLHelper;

/**
 * SAMLArtifactLoginModule resolves a SAML Artifact given in SagCredentials
 * at the configured Identity Provider.
 * <p>
 * Options read from the JAAS configuration:</p>
 * <ul>
 * <li>overwrite_username</li>
 * <li>saml_identity_provider_url</li>
 * </ul>
 */
public class SAMLArtifactLoginModule extends SagAbstractLoginModule
{
	/**
	 * rcsID.
	 */
    public static final String rcsId = "$Id: SAMLArtifactLoginModule.java,v 1.3 2009/05/05 15:53:03 devuser Exp $";

    private static final String SAML_IDENTITY_PROVIDER_URL = "saml_identity_provider_url";
	private static final String OVERWRITE_USERNAME = "overwrite_username";
	private static Logger logger = LogMgr.getInstance().getLogger(SAMLArtifactLoginModule.class);
	private String samlIdentityProv = null;
    private String userName = null;
    /**
     * Determines, if the JAAS Username in SagCredential is 
     * overwritten with the username returned by Identity Provider.
     */
    private boolean overwriteUserName = true;

	/**
	 * Performs user authentication.
	 * The authentication fails, if the Identity Provider returns no username.
	 * 
	 * @param 	userCreds	SagCredential with information of the current login, especially username and saml artifacts
	 * @return	authentication result
	 * @throws javax.security.auth.login.LoginException
	 * 			At authentication error. 
	 */
     protected boolean authenticate(SagCredentials userCreds ) throws LoginException
     {
     	if(logger.isDebugEnabled())
     		logger.debug("enter authenticate(SagCredentials)");
                	
		/* Fetching user credentials */        
		byte[] samlArtifact = null;
		Assertion samlAssertion = null;
		        
		samlArtifact = userCreds.getSamlArtifact();

		/* Resolve SAML Artifact */  
		if( samlArtifact != null && samlArtifact.length > 0 )
		{
			SamlArtifactResolver samlResolver = new SamlArtifactResolver();
			
			try{
				userName = samlResolver.resolveArtifact(new String(samlArtifact), samlIdentityProv);
				samlAssertion = samlResolver.getAssertion();
			} catch(SagGeneralSecurityException samlExc) {
				logger.error("SINLME0005");
				throw new LoginException("authenticate: SAML Artifacts resolving process failed. "+samlExc.getMessage());
			}
			
			if( samlAssertion != null )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XMLHelper.writeNode(samlAssertion.getDOM(), baos);
				userCreds.setSamlAssertion(baos.toByteArray());
			}

			/* the IdP returns a user name */
			boolean isSuccessful = true;
			if( userName != null ) 
			{
				if( overwriteUserName )
				{
					userCreds.setUserName(userName);
					if(logger.isDebugEnabled()) {
						logger.debug("authenticate: Username in SagCredential is changed with username = " + userName);
					}
				}
			}
			else 
			{
				logger.error("SINLME0006");
				throw new LoginException("authenticate: no username returned. Authentication failed.");
			}

			if(logger.isDebugEnabled())
				logger.debug("leave authenticate(SagCredentials)");
			return isSuccessful;
		}
		else 
		{
			/* SAMLArtifact is missing */
			if(logger.isDebugEnabled())
				logger.debug("authenticate: SAML Artifacts are missing. The LoginModule returns FALSE.");
			return false;
		}
	}

	/**
	 * Initialize special options.
	 */
   public void initConfiguration()
   {
	   if(logger.isDebugEnabled())
		   logger.debug("enter initConfiguration()");
	   
       try	
       {
           samlIdentityProv = (String) options.get(SAML_IDENTITY_PROVIDER_URL);
           if( "false".equalsIgnoreCase( (String) options.get(OVERWRITE_USERNAME)) )
           	overwriteUserName = false;
       }
       catch (Exception exc)
		{
			logger.error("SINLME0007", exc);
		}

       if(logger.isDebugEnabled())
    	   logger.debug("Login intialized with options: " + options);
   }
   
   /**
    * Abort the Login process from the point where the
    * SAMLArtifactLoginModule was called.
    */
   @Override
   public boolean abort() throws LoginException
   {
       if(logger.isDebugEnabled())
    	   logger.debug("Aborting login");    	   
       // Clear login state
       samlIdentityProv = null;
       userName = null;

       return true;
   }  
   
   /**
    * Marks the subject's user principals with this login module as authentication login module.
	* @see javax.security.auth.login.LoginModule#commit()
	* @return	commit result
	* @throws javax.security.auth.login.LoginException
	*			At commit error. 
    */
   @Override
   public boolean commit() throws LoginException
   {
	   if(logger.isDebugEnabled()) 	   
		   logger.debug("enter commit()");
	   
       if (userName == null || !super.commit())
       {
           if(logger.isDebugEnabled()) 	   
               logger.debug("leave commit()");
           return false;
       }
       
       SagUserPrincipal[] theUserPrincipals = SINUtils.getSagUserPrincipals(subject);
       for(SagUserPrincipal currentPrincipal : theUserPrincipals)
       {
           // Only put value if it is currently null
           if (currentPrincipal.getPropertyAttribute("authenticationLoginModule") == null)
           {
               currentPrincipal.setProperty("authenticationLoginModule", "SAMLArtifactLoginModule");
           }
       }
       
       if(logger.isDebugEnabled()) 	   
    	   logger.debug("leave commit()");
	   
       return true;
   }
   
   /**
    * Performs a logout by removing the username and samlIdentityProv.
	 * @return	logout result
	 * @throws javax.security.auth.login.LoginException
	 *			At logout error. 
    */
   @Override
   public boolean logout() throws LoginException     
   {
       if(logger.isDebugEnabled())
    	   logger.debug("Logging out");
       
       // Clear login state
       samlIdentityProv = null;
       userName = null;

       return true;
   }   
}
