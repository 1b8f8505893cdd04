/*
 * Builds a SAML 1.1 or SAML 2.0 assertion engine from string login options and uses it to parse
 * assertions into security tokens. The getSTSService overloads read the keystore, truststore,
 * lifetime, skew and cache settings, pick the SAML version, and construct the matching engine.
 * Every engine built here receives the same static expiring cache, and a cacheTTL option changes
 * that cache's TTL for all of them. useAssertion chooses the engine from the assertion text and
 * returns its parsed token, or null if parsing fails.
 */
package com.zallador.security.idp.saml.lm.util;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.identity.util.AbstractSAMLAssertionEngine;
import com.zallador.security.identity.util.SynchronizedPassiveExpiringCache;
import com.zallador.security.idp.saml.lm.Constants;
import com.zallador.security.idp.saml1.SAML1AssertionEngine;
import com.zallador.security.idp.saml2.SAML2AssertionEngine;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

public class AssertionUtil {
	
	private static Logger logger;
	
    static {
        logger = LogMgr.getInstance().getLogger(AssertionUtil.class);
    }
	
	/**
	 * This is the starting TTL of the shared cache, in seconds. getSTSService overwrites it
	 * whenever a different positive cacheTTL option (seconds) arrives.
	 */
	protected static long cacheTTL = Constants.DEFAULT_CACHE_TTL_IN_SECONDS;
	/**
	 * Shared by every engine created in getSTSService; the TTL in seconds is converted to
	 * milliseconds, so a cacheTTL of 60 would start the cache at 60000 ms.
	 */
	protected static SynchronizedPassiveExpiringCache cache = new SynchronizedPassiveExpiringCache(
			TimeUnit.SECONDS.toMillis(cacheTTL));

	public static InternalSecurityTokenService getSTSService(Map<?, ?> options) throws LoginException {
		return getSTSService(null, options);
	}
	
	/**
	 * Each option overrides its default only when present, and keys are case-sensitive. The
	 * numeric options must be String values holding integers: any other type throws
	 * ClassCastException and non-numeric text throws NumberFormatException, neither of which is
	 * caught here.
	 */
	public static InternalSecurityTokenService getSTSService(String assertion,
			Map<?, ?> options) throws LoginException {

		String keystoreLocation = null;
		String keystorePassword = null;
		String keystoreKeyalias = "ssos";
		String keystoreKeypassword = null;
		String keystoreType = "JKS";
		String truststoreLocation = null;
		String truststorePassword = null;
		String truststoreKeyalias = null;
		String truststoreType = "JKS";
		String forceSAMLVersion = "2.0";

		// A value of -1 marks "no cacheTTL option"; only a positive value is applied to the shared
		// cache further down.
		long ttl = -1;

		int assertionLifeperiod = AbstractSAMLAssertionEngine.DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS;
		int ssoAssertionLifePeriod = AbstractSAMLAssertionEngine.DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS;

		int assertionSkew = AbstractSAMLAssertionEngine.DEFAULT_ASSERTION_SKEW_PERIOD_IN_SECONDS;

		if (logger.isDebugEnabled()) {
			logger.debug("initConfiguration() : No properties to be set.");
		}
		if (options.get("keystoreLocation") != null) {
			keystoreLocation = (String) options.get("keystoreLocation");
		}
		if (options.get("keystorePassword") != null) {
			keystorePassword = (String) options.get("keystorePassword");
		}
		if (options.get("keystoreKeyAlias") != null) {
			keystoreKeyalias = (String) options.get("keystoreKeyAlias");
		}
		if (options.get("keystoreKeyPassword") != null) {
			keystoreKeypassword = (String) options.get("keystoreKeyPassword");
		}
		if (options.get("keystoreType") != null) {
			keystoreType = (String) options.get("keystoreType");
		}
		if (options.get("truststoreLocation") != null) {
			truststoreLocation = (String) options.get("truststoreLocation");
		}
		if (options.get("truststorePassword") != null) {
			truststorePassword = (String) options.get("truststorePassword");
		}
		if (options.get("truststoreKeyAlias") != null) {
			truststoreKeyalias = (String) options.get("truststoreKeyAlias");
		}
		if (options.get("truststoreType") != null) {
			truststoreType = (String) options.get("truststoreType");
		}
		if (options.get("assertionLifePeriod") != null) {
			assertionLifeperiod = Integer.valueOf(
					(String) options.get("assertionLifePeriod")).intValue();
		}
		if (options.get("assertionLifePeriodSSO") != null) {
			ssoAssertionLifePeriod = Integer
					.valueOf(
							(String) options.get("assertionLifePeriodSSO"))
					.intValue();
		}
		if (options.get("cacheTTL") != null) {
			ttl = Long.valueOf((String) options.get("cacheTTL"))
					.longValue();
		}
		if (options.get("assertionSkew") != null) {
			assertionSkew = Integer.valueOf(
					(String) options.get("assertionSkew"))
					.intValue();
		}

		// Without an assertion the configured version applies; otherwise the assertion's namespace decides
		if (assertion == null) {
			if (options.get("forceSamlVersion") != null) {
				forceSAMLVersion = (String) options.get("forceSamlVersion");
			}
		} else if (assertion.contains("urn:oasis:names:tc:SAML:1.0:assertion")) {
			// The SAML 1.0 namespace selects the 1.1 engine; an assertion without it keeps "2.0"
			// and never consults forceSamlVersion.
			forceSAMLVersion = "1.1";

		}

		// Any version string other than "1.1", such as "1.0" or "2", leaves this false, so the
		// SAML2 engine is built.
		boolean saml11 = false;
		if ("2.0".equals(forceSAMLVersion)) {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML 2 declaration found: urn:oasis:names:tc:SAML:2.0:assertion");
			}
		} else if ("1.1".equals(forceSAMLVersion)) {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML 1 declaration found: urn:oasis:names:tc:SAML:1.0:assertion");
			}
			saml11 = true;
		} else if (logger.isDebugEnabled()) {
			logger.debug("Unknown version. Using default SAML version.");
		}

		// With cacheTTL at 60 and option "120", the cache is set to 120000 ms and cacheTTL becomes
		// 120; a later call passing "120" skips the update, and "0" or a negative value is
		// ignored. The change applies to the one shared cache, so it affects engines already
		// built.
		if (ttl > 0L && ttl != cacheTTL) {
			cache.updateTTL(TimeUnit.SECONDS.toMillis(ttl));
			cacheTTL = ttl;
		}
		try {
			Object o = null;
			if (saml11) {
				// Both engines take the same arguments in the same order; absent paths and
				// passwords are passed as null, and passwords are handed over as char arrays.
				o = new SAML1AssertionEngine(
						keystoreLocation != null ? new File(keystoreLocation)
								: null,
						keystoreType,
						keystorePassword != null ? keystorePassword
								.toCharArray() : null,
						keystoreKeyalias,
						keystoreKeypassword != null ? keystoreKeypassword
								.toCharArray() : null,
						truststoreLocation != null ? new File(
								truststoreLocation) : null, truststoreType,
						truststorePassword != null ? truststorePassword
								.toCharArray() : null, truststoreKeyalias,
						cache, assertionLifeperiod, ssoAssertionLifePeriod,
						assertionSkew);
			} else {
				o = new SAML2AssertionEngine(
						keystoreLocation != null ? new File(keystoreLocation)
								: null,
						keystoreType,
						keystorePassword != null ? keystorePassword
								.toCharArray() : null,
						keystoreKeyalias,
						keystoreKeypassword != null ? keystoreKeypassword
								.toCharArray() : null,
						truststoreLocation != null ? new File(
								truststoreLocation) : null, truststoreType,
						truststorePassword != null ? truststorePassword
								.toCharArray() : null, truststoreKeyalias,
						cache, assertionLifeperiod, ssoAssertionLifePeriod,
						assertionSkew);
			}
			return (InternalSecurityTokenService) o;
		} catch (SagGeneralSecurityException e) {
			logger.error("SINLME0032", e);
			// the login fails with the cause instead of handing callers a null service
			LoginException le = new LoginException("SAML token service not available: " + e.getMessage());
			le.initCause(e);
			throw le;
        }
	}

	/**
	 * A failure to build the engine surfaces as a LoginException, while a failure to parse the
	 * assertion is logged and yields null, so callers must check the result for null.
	 */
	public static SagSecurityToken useAssertion(String assertion, Map<?, ?> options) throws LoginException {
		InternalSecurityTokenService stsService = AssertionUtil.getSTSService(assertion, options);
	    
		SagSecurityToken sagSecToken = null;
		
		try {
			sagSecToken = stsService.parseAssertion(assertion);
			if (logger.isDebugEnabled()) {
				logger.debug("SAMLAssertValidatorLoginModule: useAssertion: SagSecurityToken is successfully parsed. SagSecurityToken: "+sagSecToken);
			}
		} catch (SagGeneralSecurityException e) {
			// Only the exception message is logged here; the stack trace is not.
			logger.error("SINLME0035", new Object[]{e.getMessage()});
			return null;
        }
		
		return sagSecToken;
	}
	

}
