package com.zallador.security.idp.saml.lm;

/**
 * <br>
 * This class provides constants which are used in other classes in the package
 * com.zallador.security.idp.saml.lm
 *
 */

public class Constants {
	/**
	 * SAML version to be forced
	 */
	public static final String FORCE_SAML_VERSION = "forceSamlVersion";
	
	// Keystore Credentials
	/**
	 * Path of Keystore
	 */ 
	public static final String KEYSTORE_PATH = "keystoreLocation";

	/**
	 * Password for Keystore
	 */
	public static final String KEYSTORE_PASS = "keystorePassword";

	/**
	 * Key Alias for the Private Key
	 */
	public static final String KEYSTORE_PRIVKEY_ALIAS = "keystoreKeyAlias";
	
	
	/**
	 * Password for the Private Key
	 */
	public static final String KEYSTORE_PRIVKEY_PASSWORD = "keystoreKeyPassword";
	/**
	 * Type of keystore
	 */
	public static final String KEYSTORE_TYPE = "keystoreType";

	// Truststore Credentials
	/**
	 * Path of Truststore
	 */
	public static final String TRUSTSTORE_PATH = "truststoreLocation";
	/**
	 * Password for Truststore
	 */
	public static final String TRUSTSTORE_PASS =  "truststorePassword";
	/**
	 * Key Alias for the Public Certificate
	 */
	public static final String TRUSTSTORE_KEY_ALIAS =  "truststoreKeyAlias";
	/**
	 * Type of Truststore
	 */
	public static final String TRUSTSTORE_TYPE =  "truststoreType";
	/**
	 * Lifetime of the SAML assertion
	 */
	public static final String ASSERTION_LIFE_PERIOD = "assertionLifePeriod";
	/**
	 * Lifetime of the SAML assertion issued for SSO
	 */
	public static final String SSO_ASSERTION_LIFE_PERIOD = "assertionLifePeriodSSO";
	
	/**
	 * Time to live of cached entries
	 */
	public static final String CACHE_TTL = "cacheTTL";
	
	/**
	 * Clock skew period
	 */
	public static final String ASSERTION_SKEW_PERIOD ="assertionSkew";

	/**
	 * SAML 2.0 Namespace
	 */
	public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion"; 

	/**
	 * SAML 1.0 Namespace
	 */
	public static final String SAML1_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
	
	/**
	 * Default cache time to live in seconds.
	 */
	public static final long DEFAULT_CACHE_TTL_IN_SECONDS = 120L;
	
	
}
