/*
 * Validates a delegation assertion taken from the shared-state credentials and turns it into JAAS
 * principals. authenticate reads userCreds.getDelegationToken(), validates a String token with
 * AssertionUtil.useAssertion and the module options, and keeps the result in sagSecToken. commit
 * runs later and copies the token's user, group and role principals and its attributes onto the
 * subject, so it adds nothing unless authenticate stored a token. abort and logout drop the token,
 * and the JMX subclass reuses commit while supplying the token from the password field.
 */
package com.zallador.security.idp.saml.lm;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.idp.saml.lm.util.AssertionUtil;
import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.HashMap;

import javax.security.auth.login.LoginException;

/**
 * This Login Module validates the delegation token sent in the shared state
 * credentials and adds the user, group and role principals and the attributes
 * it carries to the subject.
 *
 */

public class SAMLAssertValidatorLoginModule extends SagAbstractLoginModule {

	/**
	 * The logger.
	 */

	private static Logger logger = LogMgr.getInstance().getLogger(
			SAMLAssertValidatorLoginModule.class);


	/**
	 * The security token obtained from the validated assertion
	 */
	protected SagSecurityToken sagSecToken;
	
	/**
	 * Flag storing whether a security token is available.
	 */
	protected boolean isTokenAvailable = false;


	
	/**
	 * This method is called if the LoginContext's overall authentication failed.
	 */
	public boolean abort() throws LoginException {
		if (logger.isInfoEnabled())
			logger.info("Aborting login");

		// With the token forgotten, a commit after abort has nothing to add and returns false.
		sagSecToken = null;
		return true;
	}

	/**
	 * This method is called when the subject is logged out.
	 */
	public boolean logout() throws LoginException {
		if (logger.isInfoEnabled())
			logger.info("Logging out");

		sagSecToken = null;
		return true;
	}

	/**
	 * Initialize the Login Module; nothing is configured here.
	 */
	protected void initConfiguration() {
		if (logger.isDebugEnabled())
			logger.debug("initConfiguration() : No properties to be set.");

	}

	/**
	 * This method is called if the LoginContext's overall authentication succeeded.
	 */
	public boolean commit() throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("enter commit()");

		// Principals retrieval for the setting up the subject
		if (sagSecToken != null) {
			if (logger.isDebugEnabled())
				logger.debug("Delegation token is available");

			// Called only when a token exists, and its result is ignored because this method's own
			// return value decides.
			super.commit();

			if (sagSecToken.getSagUserPrincipal() != null) {
				SagUserPrincipal userPrincipal = sagSecToken.getSagUserPrincipal();
				// Records which module authenticated the user unless the token already holds a
				// value, and this changes the token's principal object itself before the name
				// check below.
				if (userPrincipal.getPropertyAttribute("authenticationLoginModule") == null) {
					userPrincipal.setProperty("authenticationLoginModule", "SAMLAssertValidatorLoginModule");
				}
				
				String userName = sagSecToken.getSagUserPrincipal().getName();
				// A user principal without a name fails the commit, so none of the token's groups,
				// roles or attributes reach the subject.
				if (userName == null || userName.isEmpty()) {
            		if (logger.isDebugEnabled())
            			logger.debug("commit: User is null or empty. Return false.");
					return false;
				}
				subject.getPrincipals().add(userPrincipal);
				
				if (sagSecToken.getSagGroupPrincipals() != null
						&& sagSecToken.getSagGroupPrincipals().length > 0) {
					for (SagGroupPrincipal i : sagSecToken
							.getSagGroupPrincipals()) {
						// Only the name is copied into a new principal, so groups named "admins",
						// "" and null add just one group principal.
						SagGroupPrincipal groupPrincipal = new SagGroupPrincipal();
						if(i.getName() == null || "".equals(i.getName())){
							if (logger.isDebugEnabled()) logger.debug("commit: Empty or null group name detected. Ignoring...");
						}else{
							groupPrincipal.setName(i.getName());
							subject.getPrincipals().add(groupPrincipal);
						}
					}
				}

				if (sagSecToken.getSagRolePrincipals() != null
						&& sagSecToken.getSagRolePrincipals().length > 0) {
					for (SagRolePrincipal i : sagSecToken.getSagRolePrincipals()) {
						SagRolePrincipal rolePrincipal = new SagRolePrincipal();
						if(i.getName() == null || "".equals(i.getName())){
							if (logger.isDebugEnabled()) logger.debug("commit: Empty or null role name detected. Ignoring...");
						}else{
							rolePrincipal.setName(i.getName());
							subject.getPrincipals().add(rolePrincipal);
						}
					}
				}

				// The attribute map is copied into a new HashMap before it is stored as a private
				// credential, so later changes to the token's map do not show on the subject.
				if (sagSecToken.getAttributes() != null && sagSecToken.getAttributes().size() > 0 )
					subject.getPrivateCredentials().add(new HashMap<String, Object> (sagSecToken.getAttributes()));
				else{
					if (logger.isDebugEnabled()) logger.debug("commit: Empty or null attributes detected. Ignoring...");
				}
			}

			if (logger.isDebugEnabled())
				logger.debug("leave commit()");
			// Returns true even when the token carried no user principal, in which case nothing
			// from the token was added.
			return true;
		}

		if (logger.isDebugEnabled()){
			logger.debug("Security token is does not have user.");
			logger.debug("leave commit() with false");
		}
		return false;
	}

	/**
	 * This method is the main method of authenticating.
	 */
	protected boolean authenticate(SagCredentials userCreds)
			throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("enter authenticate(SagCredentials). SagCredentials: " + userCreds);

		// Reset so that an earlier token never survives into this attempt.
		sagSecToken = null;
		if (userCreds == null) {
			if (logger.isDebugEnabled())
				logger.debug("authenticate: SagCredentials is empty. The LoginModule returns FALSE.");
			return false;
		}

		Object token = null;
		// Only a String token is accepted, and any other type is treated like no token at all.
		token = userCreds.getDelegationToken();
		if (token instanceof String) {
			if (logger.isDebugEnabled())
				logger.debug("authenticate: Security token is available " + "in the shared state credentials. ");

			// This stays true if validation below throws, and is set back to false on the paths
			// that return false.
			isTokenAvailable = true;
			String delegationToken = (String) token;

			if (logger.isDebugEnabled())
				logger.debug("authenticate: Security token length: " + delegationToken.length());
			// A null result from validation is treated as an invalid assertion.
			sagSecToken = AssertionUtil.useAssertion(delegationToken, this.options);

			if (sagSecToken != null) {
				if (logger.isDebugEnabled())
					logger.debug("authenticate: The LoginModule returns TRUE.");
				if (logger.isDebugEnabled())
					logger.debug("leave authenticate(SagCredentials)");
				return true;
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Assertion is not valid.");
				// A present but invalid assertion throws instead of returning false, so it is not
				// skipped the way an absent token is.
				throw new LoginException("Assertion is null OR not valid.");
			}

		} else if (token == null) {
			if (logger.isDebugEnabled())
				logger.debug("authenticate: Security token is not available in the "
						+ "shared state credentials. The LoginModule returns FALSE.");
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Security token is not of correct type.");
		}

		// Reached for a null or non-String token: the module declines with false and leaves
		// sagSecToken null, so its commit also returns false.
		isTokenAvailable = false;
		if (logger.isDebugEnabled())
			logger.debug("leave authenticate(SagCredentials)");
		return false;

	}

}
