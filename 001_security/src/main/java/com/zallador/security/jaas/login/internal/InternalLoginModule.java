package com.zallador.security.jaas.login.internal;

import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.login.helper.LoginModuleConfigInitializer;
import com.zallador.security.jaas.login.internal.repository.InternalRepositoryManager;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * 
 * Login module authenticating against the Internal User registry repository. The file where the username/password
 * pairs are stored must be specified in the login module options with
 * the key <code>internalRepository</code>. The password is stored as Base64 encoded SHA-512 hash. 
 * <p>
 * The repository file has very specific structure - it starts with the repository version X.Y like: <code>version:3.0</code> in which X 
 * is the 
 * major version and Y is the minor one. Versions greater than 1.0 and up to 3.0 inclusive can be read. Lines starting with
 * <code>*</code> are considered to be comments. Empty lines are ignored too.
 * User lines have the form <code>user:&lt;user name&gt;:$6a$&lt;password hash&gt;</code>.
 * </p>
 *
 */

public class InternalLoginModule extends SagAbstractLoginModule {
    
    private static Logger logger = LogMgr.getInstance().getLogger(InternalLoginModule.class);

    private static final String REPOSITORY_PATH_KEY = "internalRepository";

    private static final String REPOSITORY_GROUP_PATH_KEY = "groupRepositoryPath";
    
    private static final String APPLY_DOMAIN = "applyDomain";
    
    protected static final String CREATE_GROUP_PRINCIPAL = "create_group_principal";

    private String internalRepositoryPath = null;

    private String internalGroupRepositoryPath = null;
    
    private boolean authSucceeded = false;

    private boolean commitSucceeded = false;

    private String domain = null;
    
    private boolean applyDomain = false;

    LoginModuleConfigInitializer configInit;

    private boolean createUserPrincipal = true;
    
    private boolean createGroupPrincipal = false;

	private SagCredentials curCreds = null;
      

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("entering abort()");
        }

        if (authSucceeded == false)
        {
            return false;
        }
        else if (authSucceeded && !commitSucceeded)
        {
            // login attempt succeeded, but overall authentication failed
            authSucceeded = false;
        }
        else
        {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("exiting abort()");
        }

        return true;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("entering logout()");
        }

        removePrincipals();

        if (logger.isDebugEnabled())
        {
            logger.debug("exiting logout()");
        }

        return true;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    @Override
    public boolean commit() throws LoginException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("entering commit()");
        }

        if (authSucceeded == false)
        {
            commitSucceeded = false;
            return commitSucceeded;
        }

        if (createUserPrincipal)
        {

            if (!subject.getPrincipals(SagUserPrincipal.class).isEmpty())
            {
                subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));

                if (logger.isDebugEnabled())
                {
                    logger.debug("All existing SagUserPrincipala are removed");
                }
            }

            // Create the authenticated principal and add the new SagUserPrincipal to the Subject
            SagUserPrincipal userPrincipal = new SagUserPrincipal();
            userPrincipal.setName(curCreds.getUserName());
            userPrincipal.setDomain(curCreds.getDomainName());
            userPrincipal.setAuthenticated(true);
            userPrincipal.setProperty("authenticationLoginModule", this.getClass().getName());
            
            if(domain != null)
            {
                userPrincipal.setProperty("domain", domain);
            }

            // Support for user repository integrated in the LoginModule!

            // create and set UserRepositoryManager for this LoginModule only
            InternalRepositoryManager repoManager = new InternalRepositoryManager(internalRepositoryPath, internalGroupRepositoryPath, applyDomain ? domain : null);
            userPrincipal.setRepositoryManager(repoManager);
            
            // add this Principal to the Subject
            subject.getPrincipals().add(userPrincipal);
            
            // Following code is responsible for adding SagGroupPrincipal to the new user
            if (createGroupPrincipal)
            {
                if (internalGroupRepositoryPath == null)
                {
                    if(logger.isDebugEnabled()) {
                        logger.debug("No group repository specified.");
                    }
                }
                else
                {
                    List<LightWeightPrincipal> groupsOfUserPrincipal = new ArrayList<LightWeightPrincipal>();
                    try
                    {
                        groupsOfUserPrincipal = repoManager.getGroupsOfUser(userPrincipal);
                    }
                    catch (SagGeneralSecurityException e)
                    {
                        String errorMessage = "Repository could not be accosiated with groups.";
                        logger.error("SINLME0000");
                    }
                    
                    if (groupsOfUserPrincipal != null && groupsOfUserPrincipal.size() > 0)
                    {
                        for (LightWeightPrincipal principal : groupsOfUserPrincipal)
                        {
                            // Create the SagGroupPrincipal principal and add it to the Subject
                            SagGroupPrincipal groupPrincipal = new SagGroupPrincipal();
                            groupPrincipal.setName(principal.getName());
                            groupPrincipal.setDomain(principal.getDomain());
                            
                            subject.getPrincipals().add(groupPrincipal);
                        }
                    }

                }
                
            }

        }

        commitSucceeded = super.commit();

        return commitSucceeded;

    }
    
    /**
     * Initialize the configuration reader
     */
    protected void initConfiguration()
    {
        configInit = new LoginModuleConfigInitializer();
        configInit.initConfiguration(options);
    }

    /**
     * Authenticates the user credentials against the Internal repository.
     */
    protected boolean authenticate(SagCredentials userCreds) throws LoginException
    {

        Properties curProps = configInit.initProperties(userCreds);

        readProperties(curProps);

        if (userCreds.getUserName() == null || userCreds.getPassword() == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Invalid user credentials. Login module will be ignored.");
            }

            return false;
        }
        
        // check for domain
        if (domain != null && !(domain.equalsIgnoreCase(userCreds.getDomainName())))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Required domain is NOT equal to requested as part of user credentials - "
                        + domain + "!=" + userCreds.getDomainName());
                logger.debug("Authentication in that login module is stopped and the module returns false.");
            }

            return false;
        }

        if (internalRepositoryPath == null)
        {
            String errorMessage = "AuthPath not defined!" + REPOSITORY_PATH_KEY;

            logger.debug(errorMessage);

            throw new LoginException(errorMessage);
        }
        InternalRepositoryReader intReader = new InternalRepositoryReader(internalRepositoryPath);
        SagCredentials foundUser = null;
        try
        {
            foundUser = intReader.getUser(userCreds.getUserName());
        }
        catch (SagGeneralSecurityException sge)
        {
            throw new LoginException(sge.getMessage());
        }

        if (foundUser == null || foundUser.getPassword() == null)
        {
            String errorMessage = "Login failed. Either userId or password does not exist";

            logger.debug(errorMessage);

            throw new FailedLoginException(errorMessage);
        }

        // If we got here, all UserName validation was performed
        try
        {
            String foundPassHash = new String(foundUser.getPassword());
            String hashedPass = createPassHash(userCreds);
            // compare the calculated with read password hashes
            if (!foundPassHash.equals(hashedPass))
            {
                String errorMessage = "Login failed. Either userId or password does not exist";

                logger.debug(errorMessage);

                throw new FailedLoginException(errorMessage);
            }

            // Store all valid credentials into current store
            curCreds = userCreds;

            authSucceeded = true;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            // We should never get here
            throw new LoginException(nsae.getMessage());

        }

        return authSucceeded;
    }

    /**
     * Creates password hash of the couple <user name> <password>
     * @param creds - former receive user credentials
     * @return resulted SHA-512 hash string
     * @throws NoSuchAlgorithmException - if there is no specified here hash algorithm
     */
    private String createPassHash(SagCredentials creds) throws NoSuchAlgorithmException
    {
        MessageDigest md = null;

        md = MessageDigest.getInstance("SHA-512");

        byte[] userNameByteArray = creds.getUserName().getBytes();
        byte[] passByteArray = SINUtils.toByteArray(creds.getPassword());
        byte[] passArray = new byte[userNameByteArray.length + passByteArray.length];

        System.arraycopy(userNameByteArray, 0, passArray, 0, userNameByteArray.length);

        System.arraycopy(passByteArray, 0, passArray, userNameByteArray.length, passByteArray.length);

        byte[] digestedResult = md.digest(passArray);

        return Base64.getEncoder().encodeToString(digestedResult);
    }

    /**
     * Removes the user and group principals from the subject and clears their backend references.
     */
    private void removePrincipals()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("entering removePrincipals()");
        }

        Set userSet = subject.getPrincipals(SagUserPrincipal.class);
        if (userSet == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("user principals not available.");
            }
        }
        else
        {
            Iterator it = userSet.iterator();
            while (it.hasNext())
            {
                SagUserPrincipal thePrinc = (SagUserPrincipal) it.next();
                IUserRepositoryManager theRepMan = thePrinc.getRepositoryManager();
                if (theRepMan != null)
                {
                    // clean up references to the user repository
                    thePrinc.setRepositoryManager(null);
                    thePrinc.setAuthenticated(false);
                    subject.getPrincipals().remove(thePrinc);
                }
            }
        }
        
        Set groupSet = subject.getPrincipals(SagGroupPrincipal.class);
        if (groupSet == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("group principals not available");
            }
        }
        else
        {
            Iterator it = groupSet.iterator();
            while (it.hasNext())
            {
                subject.getPrincipals().remove(it.next());
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("exiting removePrincipals()");
        }

    }

    /**
     * Reads the repository paths, domain settings and principal creation flags from the login module properties
     * @param props login module configuration properties
     */
    private void readProperties(Properties props)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("enter eadProperties(); properties: " + props);
        }

        // the InternalRepository is obligatory!!!
        internalRepositoryPath = (String) props.get(REPOSITORY_PATH_KEY);

        // the group repository isn't obligatory. If it is not set, the user won't be
        // associated with any groups.
        internalGroupRepositoryPath = (String) props.get(REPOSITORY_GROUP_PATH_KEY);
        
        // read the domain parameter, if specified
        if(props.get("domain") != null)
        {
            domain = (String) props.get("domain");
        }
        
        // read the applyDomain parameter, if specified
        if(props.get(APPLY_DOMAIN) != null)
        {
            applyDomain = Boolean.valueOf((String) props.get(APPLY_DOMAIN));
        }
        
        // read the parameter that tells if the user principal must be created
        String createPrincipal = (String) props.get("create_user_principal");
        if ("false".equalsIgnoreCase(createPrincipal))
        {
            createUserPrincipal = false;
            if (logger.isDebugEnabled())
            {
                logger.debug("This login module won't create SagUserPrincipal and a lot user information like a UserRepositoryManager will be lost");
            }
        }
        
        // read the parameter that tells if the group principals must be created
        String createGroupPrincipal = (String) props.get(CREATE_GROUP_PRINCIPAL);
        if ("true".equalsIgnoreCase(createGroupPrincipal))
        {
            this.createGroupPrincipal = true;
            if (logger.isDebugEnabled())
            {
                logger.debug("This login module will create SagGroupPrincipal");
            }
        }

    }


}
