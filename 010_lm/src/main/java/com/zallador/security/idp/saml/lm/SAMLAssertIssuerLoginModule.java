package com.zallador.security.idp.saml.lm;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.idp.saml.lm.util.AssertionUtil;
import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import javax.security.auth.login.LoginException;

/**
 * This Login Module issues a delegation assertion for the authenticated user
 * and adds it to the private credentials of the subject and to the user
 * principal.
 *
 */

public class SAMLAssertIssuerLoginModule extends SagAbstractLoginModule {

	/**
	 * The logger.
	 */

	private static Logger logger = LogMgr.getInstance().getLogger(
			SAMLAssertIssuerLoginModule.class);

	/**
	 * Qualified name of the authenticating user
	 */
	
	protected String userName;
	/**
	 * This method is called if the LoginContext's overall authentication failed.
	 */
	public boolean abort() throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("Aborting login");

		// userName is cleared here, so a later login does not reuse it.
		userName = null;
		return true;
	}

	/**
	 * This method is called when the subject is logged out.
	 */
	public boolean logout() throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("Logging out");

		return true;
	}

	/**
	 * Initialize the Login Module; nothing is configured here.
	 */
	protected void initConfiguration() {
		if (logger.isDebugEnabled())
			logger.debug("initConfiguration() : Properties will be set.");

	}

	/**
	 * This method is called if the LoginContext's overall authentication succeeded.
	 */
	public boolean commit() throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("enter commit()");

		// A principal from userName is added only when no earlier module supplied a
		// SagUserPrincipal, so an existing principal takes precedence.
		if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()
				&& userName != null) {

			SagUserPrincipal p = new SagUserPrincipal();
			p.setName(userName);
			subject.getPrincipals().add(p);
		}

		// No assertion is issued if no user principal is available.
		if (!subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
			try {
				// The token service is selected from this module's options.
				InternalSecurityTokenService stsService = AssertionUtil.getSTSService(options);
				String obtainedAssertion = stsService.issueAssertion(subject);
				if(logger.isDebugEnabled()) logger.debug("assertion issued: " + (obtainedAssertion != null));
				if(obtainedAssertion != null) {
					subject.getPrivateCredentials().add(obtainedAssertion);
					// With several user principals, the set's iteration order decides which one
					// receives the assertion.
					SagUserPrincipal thePrinc = subject.getPrincipals(SagUserPrincipal.class).iterator().next();
		
					//add the assertion to the principal object so that it can be easily obtained
					thePrinc.setProperty("DELEGATION_ASSERTION", obtainedAssertion);
					

					// All user principals are removed and the chosen one is added back, so exactly
					// one SagUserPrincipal remains.
					subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));
					subject.getPrincipals().add(thePrinc);
			
					if (logger.isDebugEnabled())
						logger.debug("leave commit()");

					return true;
				}
			} catch (SagGeneralSecurityException e) {
				// An issuance failure fails the commit with a LoginException instead of returning
				// false.
				throw(new LoginException("Assertion issuance failed."));
			}
		}

		if (logger.isDebugEnabled()){
			logger.debug("Assertion is not generated.");
			logger.debug("leave commit() with false.");
		}
		// This is reached when there is no user principal or the service returned a null
		// assertion.
		return false;
	}

	/**
	 * This method is the main method of authenticating.
	 */
	protected boolean authenticate(SagCredentials userCreds)
			throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("enter authenticate(SagCredentials). SagCredentials: "
					+ userCreds);

		if (userCreds == null) {
			if (logger.isDebugEnabled())
				logger.debug("authenticate: SagCredentials is empty. The LoginModule returns FALSE.");
			userName = null;
			return false;
		}

		// Any non-null credentials succeed, because no password is checked here. Only the name is
		// kept for commit.
		userName = userCreds.getQualifiedName();

		if (logger.isDebugEnabled())
			logger.debug("leave authenticate(SagCredentials)");

		return true;

	}

}
