package com.zallador.security.jaas.login.modules;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.pkix.CertificateValidationResult;
import com.zallador.security.pkix.CertificateValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.login.LoginException;

/**
 * <p>
 * <b>LoginModule implementation for X509 certificates
 * <p>
 * Example of configuration file section:<br/>
 * 
 * <blockquote>
 * 
 * <pre>
 * User Certificate Login
 * {
 * com.zallador.security.jaas.login.modules.X509CertificateLoginModule Required
 * enable_pkix = &quot;true&quot;
 * check_crl_status = &quot;FALSE&quot;
 * crl_url = &quot;file://D:\RootCASampleExport\Entrust\EntrustNewUserCA.crl&quot;
 * truststore_url = &quot;file://d:\RootCASampleExport\Entrust\SigningCacerts.jks&quot;
 * truststore_type = &quot;JKS&quot;
 * truststore_password = &quot;&lt;truststore-password&gt;&quot;
 * overwrite_username = &quot;true&quot;
 * additional_certificates_container_url = &quot;file://D:\RootCASampleExport\Entrust\EntrustNewUserCA.jks&quot;
 * additional_certificates_container_type = &quot;JKS&quot;
 * additional_certificates_container_password = &quot;&lt;container-password&gt;&quot;
 * };
 * </pre>
 * 
 * </blockquote>
 * </p>
 * 
 * <br/>
 * Configuration options: <br/>
 * <blockquote>* <code>&quot;check_crl_status&quot;</code> - boolean -
 * optional, defaults to <code>TRUE</code><br/>
 * * <code>&quot;enable_pkix&quot;</code> - boolean - optional, defaults to
 * <code>TRUE</code><br/>
 * * <code>&quot;truststore_type&quot;</code> - String - optional. JKS or
 * PKCS12, defaults to <code>JKS</code><br/>
 * * <code>&quot;truststore_url&quot;</code> - URL - optional. If the truststore
 * is not provided - the trust store defined by the
 * <code>javax.net.ssl.trustStore</code> system properties will be used<br/>
 * * <code>&quot;crl_url&quot;</code> - URL - optional. List of URLs separated
 * by space. The certficate revocation status check is performed against it<br/>
 * * <code>&quot;truststore_password&quot;</code> - String - obligatory, if
 * "truststore_url" is defined and required password*<br/>
 * * <code>&quot;overwrite_username&quot;</code> - boolean - optional - if set
 * to false the username in the credentials is not replaced with the subject
 * name of the client certificate<br/>
 * * <code>&quot;additional_certificates_container_url&quot;</code> - URL -
 * optional. Points to the container file, format of this file is defined by the
 * <code>additional_certificates_container_type</code><br/>
 * * <code>&quot;additional_certificates_container_type&quot;</code> - String -
 * optional - defaults to PKCS7, acceptable values are listed below, it takes
 * case insensitive values <br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;* "PKCS7" - file defines a set of X509 PKCS#7
 * certificates<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;* "JKS" - file points to the Sun proprietary keystore
 * holding a set of X509 certificates<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;* "PKCS12" - file points to the PKCS12 store holding
 * a set of X509 certificates<br/>
 * <br/>
 * <code>additional_certificates_container_password</code> - String - If
 * specified, it will be used to load the keystore pointed by
 * <code>additional_certificates_container_url</code>.</blockquote>
 * 
 * </p>
 * <p>
 * <b>NOTICE:</b> If the <code>&quot;crl_url&quot;</code> is not specified no
 * CRLs are passed to the certificate validation. DO NOT disable the certificate
 * status check when define a SINLoginModule for certficate validation for
 * purposes other than testing.
 * </p>
 * <p>
 * <b>NOTICE:</b> If <code>overwrite_username</code> is true, the username in
 * the credentials is replaced with the certificate Subject's Distinguished
 * Name. When the client certificate chain is not present (the TLS is not used
 * by the client) the LoginModule returns false.
 * </p>
 */

public class X509CertificateLoginModule extends SagAbstractLoginModule {


	// RCS ID
	public static final String rcsId = "$Id: X509CertificateLoginModule.java,v 1.26 2009/05/05 15:53:03 dir Exp $";

	/*
	 * Options used for configuration of the login module. For completeness the
	 * options are listed in this class Javadoc.
	 */
	/**
	 * Boolean: 'true' if PKIX validation is enabled, 'false' otherwise. If
	 * omitted PKIX is enabled by default.
	 */
	protected static final String ENABLE_PKIX = "enable_pkix";
	/**
	 * Boolean (default TRUE): enables check of certificate revocation status.
	 */
	protected static final String CHECK_CRL_STATUS = "check_crl_status";
	/**
	 * URL(s) pointing to the CRL file(s), separated by space. If this option is
	 * omitted it is considered that the CRL file is not defined.
	 */
	protected static final String CRL_URL = "crl_url";
	/**
	 * URL pointing to file that is read as keystore that acts as a trust anchor
	 * for the login module. Expected to be in JKS or PKCS12 format
	 * into which the C.A. trusted certificates are imported
	 */
	protected static final String TRUSTSTORE_URL = "truststore_url";
	/**
	 * String : password for truststore. This is only needed if
	 * TRUSTSTORE_URL is specified.
	 */
	protected static final String TRUSTSTORE_PASSWORD = "truststore_password";

	/**
	 * Determines the type of certificate container used as truststore. JKS
	 * is used as default.
	 */
	protected static final String TRUSTSTORE_TYPE = "truststore_type";
	/**
	 * Boolean. If set to false the userid of the subject is not changed. If set
	 * to true the userid is replaced with the subject name of the authenticated
	 * client certificate.
	 */
	protected static final String OVERWRITE_USERNAME = "overwrite_username";
	/**
	 * URL pointing to the container that holds the additional certificates. The
	 * type of container is indicated by the additionalCertificatesContainerType
	 * value.
	 */
	protected static final String ADDITIONAL_CERTS_LOCATION = "additional_certificates_container_url";
    /**
     * This defines the type of the file pointed by
     * <code>ADDITIONAL_CERTS_LOCATION</code>. 
     * The "PKCS7" is default container type.
     */
    protected static final String ADDITIONAL_CERTS_CONTAINER_TYPE = "additional_certificates_container_type";
    /**
     * This defines password for element <code>ADDITIONAL_CERTS_LOCATION</code>
     * file.
     */
    protected static final String ADDITIONAL_CERTS_CONTAINER_PASSWORD = "additional_certificates_container_password";
    /**
     * These defaults apply when an option is absent or holds something other than "true"/"false":
     * revocation checking on, PKIX on, JKS trust store, user name overwritten.
     */
    protected boolean revocationStatus = true;
    protected List crls = null;
    protected KeyStore truststore = null;
    // password used to load the truststore
    protected char[] truststorePass;
    protected String truststoreType = "JKS";
    protected CertificateValidator certValidator = new CertificateValidator();

    // Client certificate returned by the last successful validation.
    protected X509Certificate clientCert = null;

	/*
	 * Logging
	 */

	private static Logger logger = LogMgr.getInstance().getLogger(
			X509CertificateLoginModule.class);

	protected boolean overwriteUserName = true;

	protected List additionalCerts = null;

	/**
	 * Enabled PKIX flag - if true performs PKIX (X509CertPathValidation)
	 * validation of the SSL client certificate,retrieving certificate status
	 * from the CRL if needed. Default "true".
	 */
	protected boolean enabledPKIX = true;

	/**
	 * initConfiguration extracts the initial parameters from login
	 * configuration file and caches them for later use. Errors are logged.
	 */
	public void initConfiguration() {
		if (logger.isDebugEnabled()) {
			logger.debug("enter initConfiguration()");
		}
		// any exception during the initialization is logged
		try {
			String containerLocation = (String) options.get(ADDITIONAL_CERTS_LOCATION);
			String contType = (String) options.get(ADDITIONAL_CERTS_CONTAINER_TYPE);

			char[] contPass = null;
			if (options.get(ADDITIONAL_CERTS_CONTAINER_PASSWORD) != null) {
				contPass = ((String) options.get(ADDITIONAL_CERTS_CONTAINER_PASSWORD)).toCharArray();
			}
			// getAdditionalCerts logs its own failures and returns null, so a bad container never
			// stops the remaining options from being read.
			additionalCerts = getAdditionalCerts(containerLocation,contType,contPass);

			// If no X.509 factory is available, the outer catch skips all remaining options.
			// truststore then stays null, so with PKIX enabled authenticate fails with "Missing
			// trust store."
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Init revocationStatus flag (default is TRUE)
			String revoFlag = (String) options.get(CHECK_CRL_STATUS);
			// Only "true" or "false", in any case, change the flag; any other value keeps the
			// default.
			if ("FALSE".equalsIgnoreCase(revoFlag)) {
				revocationStatus = false;
			} else if ("true".equalsIgnoreCase(revoFlag)) {
				revocationStatus = true;
			}
			// Parsing the "enable_pkix" option
			String pkixFlag = (String) options.get(ENABLE_PKIX);
			if ("false".equalsIgnoreCase(pkixFlag)) {
				enabledPKIX = false;
			} else if ("true".equalsIgnoreCase(pkixFlag)) {
				enabledPKIX = true;
			}

			// if defined get the CRL(s)
			if (revocationStatus) {
				// CRLs are loaded only while revocation checking is on. Otherwise crls stays null
				// and the validator receives no CRLs.
				String tmpCRL = (String) options.get(CRL_URL);
				if (tmpCRL != null) {
					crls = new ArrayList<X509CRL>();
					// tmpCRL is a list of URLs
					StringTokenizer crlUrls = new StringTokenizer(tmpCRL);
					while (crlUrls.hasMoreTokens()) {
						try {
							URL crlURL = new URL(crlUrls.nextToken().trim());
							// try to create a CRL.If it's a correct CRL - then
							// add
							// it, if no - log the exception
							InputStream inStream = crlURL.openStream();
							try {
								crls.add((X509CRL) cf.generateCRL(inStream));
							} finally {
								inStream.close();
							}
						} catch (CRLException crlexc) {
							logger.error("SINLME0012", new Object[] { tmpCRL,
									crlexc });
						} catch (IOException ioexc) {
							logger.error("SINLME0013", new Object[] { tmpCRL,
									ioexc });
						} catch (Exception exc) {
							logger.error("SINLME0014", new Object[] { tmpCRL,
									exc });
						}
					}// while crl urls
				}// tmpCRL != null
				else {
					// Revocation checking is on but no CRL location is given; this is logged and
					// crls stays null.
					logger.error("SINLME0015");
				}

			}// revocation status checking enabled

			// if defined get the keystore that holds the trusted certificates
			if (options.get(TRUSTSTORE_PASSWORD) != null) {
				truststorePass = ((String)options.get(TRUSTSTORE_PASSWORD)).toCharArray();
			}
			String tmpType = (String) options.get(TRUSTSTORE_TYPE);
			String tmpTrustStore = (String) options.get(TRUSTSTORE_URL);
			try {
				// get the defaults from the VM if we do not have better ones
				if (tmpTrustStore == null) {
					// Without truststore_url the JVM trust store settings replace the configured
					// ones. Its type replaces truststore_type, and its password, when set,
					// replaces truststore_password.
					// The JVM property holds a file path, not a URL.
					tmpTrustStore = System.getProperty("javax.net.ssl.trustStore");
					if (tmpTrustStore != null) {
						tmpTrustStore = new File(tmpTrustStore).toURI().toString();
					}
					tmpType = System.getProperty("javax.net.ssl.trustStoreType");
					if (System.getProperty("javax.net.ssl.trustStorePassword") != null) {
						truststorePass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
					}
					logger.debug("Initialize: trust store location is not specified. The default one will be used: "
							+ tmpTrustStore +"; StoryType: " + tmpType);
					
				} else if (logger.isDebugEnabled()) {
					logger.debug("Initialize: trust store location is specified " + tmpTrustStore + ", this one will be used.");
				}
				// set the default value for trust store type
				if (("JKS".equalsIgnoreCase(tmpType)) || 
						("PKCS12".equalsIgnoreCase(tmpType))) {
					// Only JKS and PKCS12 are accepted, in any case ("pkcs12" becomes "PKCS12").
					// Null or any other type, including an unset JVM trust store type, falls back
					// to JKS.
					truststoreType = tmpType.toUpperCase();
				} else {
					truststoreType = "JKS";
				}

				if (tmpTrustStore != null) {
					truststore = KeyStore.getInstance(truststoreType);
					InputStream inStream = (new URL(tmpTrustStore)).openStream();

					// truststorePass is null when no password is configured, and is then passed to
					// load as null.
					try {
						truststore.load(inStream, truststorePass);
					} finally {
						inStream.close();
					}
				} else {
					truststore = null;
				}
			} catch (GeneralSecurityException gsexc) {
				// Any failure while loading leaves truststore null; with PKIX enabled every login
				// then fails with "Missing trust store."
				logger.error("SINLME0017", new Object[] { tmpTrustStore,
						truststoreType, gsexc });
				truststore = null;
			} catch (IOException ioexc) {
				logger.error("SINLME0018", new Object[] { tmpTrustStore,
						ioexc });
				truststore = null;
			} catch (Exception exc) {
				logger.error("SINLME0019", new Object[] { tmpTrustStore, exc });
				truststore = null;
			}

			// username overwrite setting
			if ("false".equalsIgnoreCase((String) options
					.get(OVERWRITE_USERNAME))) {
				// Only an explicit "false" turns overwriting off; any other value keeps the
				// default true.
				overwriteUserName = false;
			}

		} catch (Exception exc) {
			logger.error("SINLME0020", exc);
		}
		// Debug code only; option values may hold passwords
		if (logger.isDebugEnabled()) {
			logger.debug("Login intialized with options: " + options.keySet());
		}

	}

	/**
	 * This method labels the authenticated SagUserPrincipals provided by the
	 * subject with "X509CertificateLoginModule" attribute
	 * 
	 * @throws LoginException
	 * @return boolean
	 */
	@Override
	public boolean commit() throws LoginException {
		if (logger.isDebugEnabled())
			logger.debug("enter commit()");
		if (!loginSucceeded)
			return false;
		super.commit();
		// Label SagUserPrincipals with authenticationLoginModule
		// "X509CertificateLoginModule" attribute
		SagUserPrincipal[] theUserPrincipals = SINUtils
				.getSagUserPrincipals(subject);
		for (SagUserPrincipal currentPrincipal : theUserPrincipals) {
			// Principals that already carry an authenticationLoginModule property keep it; only
			// unlabelled ones get this module's name.
			if (currentPrincipal
					.getPropertyAttribute("authenticationLoginModule") == null) {
				currentPrincipal.setProperty("authenticationLoginModule",
						"X509CertificateLoginModule");
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("leave commit()");
		return true;

	}// commit

	public boolean abort() throws LoginException {
		// the class has to react (unset all data changed as a result)
		// per user login
		if (logger.isDebugEnabled()) {
			logger.debug("Aborting login for user: " + clientCert);
		}
		// clientCert is the only per-login state, so clearing it is all that abort and logout have
		// to undo.
		this.clientCert = null;
		return true;
	}

	public boolean logout() throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("Logging out user: " + clientCert);
		}
		this.clientCert = null;
		return true;
	}

	/**
	 * authenticate method validates the X509 certificate chain from the
	 * credentials against the trust store, the CRLs and the additional
	 * certificates. If PKIX validation is disabled the chain is accepted
	 * without validation.
	 * 
	 * @param userCreds SagCredentials holding the certificate chain
	 * @throws LoginException
	 * @return boolean
	 */
	protected boolean authenticate(SagCredentials userCreds)
			throws LoginException {

		/*
		 * If the credentials hold no X509 certificate chain, the module
		 * returns false.
		 */
		X509Certificate[] certChain = userCreds.getX509CertChain();
		// A missing or empty chain means no client certificate was offered; the module returns
		// false rather than throwing.
		if ((certChain == null) || (certChain.length == 0)) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("authenticate: Certificate chain is missing. The LoginModule returns FALSE.");
			}
			return false;
		} else {

			/*
			 * if validations isn't enabled get the distinguish name of the
			 * client
			 */
			if (!enabledPKIX){
				if (logger.isDebugEnabled()){
					logger.debug("authenticate: PKIX validation is disabled");
				}
				// With PKIX disabled the first chain element is accepted without any check. Its
				// subject DN may become the user name, and clientCert stays unset.
				if (overwriteUserName) {
					userCreds.setUserName(certChain[0].getSubjectDN().getName());
					if (logger.isDebugEnabled()){
						logger
								.debug("authenticate: Username in SagCredential is changed with username = "
										+ certChain[0].getSubjectDN().getName());
					}
				} else if (logger.isDebugEnabled()){
					logger
							.debug("authenticate: Username in SagCredential is not changed.");
				}
			    return true;

			}

			// The trust store is required only when PKIX is on; the disabled path has already
			// returned above.
			if (null != truststore) {

				boolean isUserAuthenticated = false;
				try {
					CertificateValidationResult cvResult = certValidator
							.validate(certChain, truststore, crls,
									additionalCerts);
					// This LoginException is caught by the catch below, logged a second time and
					// rethrown as a new LoginException carrying its toString text.
					if (!cvResult.isValid()) {
						logger.error("SINLME0022");
						throw new LoginException(
								"authenticate: validation failed: returned certificate is NULL");
					}

					// This is reached only after a valid result, so this branch either returns
					// true or throws; it never returns false.
					isUserAuthenticated = true;
					// The user name comes from the certificate chosen by the validator, which is
					// not necessarily certChain[0].
					clientCert = cvResult.getUserCertificate();

					// the username is optionally overwritten with the subject
					// name of the validated client certificate
					if (overwriteUserName) {
						userCreds.setUserName(clientCert.getSubjectDN()
								.getName());
						if(logger.isDebugEnabled()){
							logger
								.debug("authenticate: Username in SagCredential is changed with username = "
										+ clientCert.getSubjectDN().getName());
						}
					} else if (logger.isDebugEnabled()){
						logger
								.debug("authenticate: Username in SagCredential is not changed.");
					}

				} catch (Exception gsexc) {
					logger.error("SINLME0023",
							new Object[] { gsexc.getMessage() });
					throw new LoginException(gsexc.toString());
				}
				if (logger.isDebugEnabled()){
					logger.debug("leave authenticate(): successful");
				}
				return isUserAuthenticated;

			} // end if truststore is not null
			else {
				logger.error("SINLME0021");
				throw new LoginException("Missing trust store.");
			}
		}

	}// authenticate


	/**
	 * Extracts additional certificates from the attached container. Supported
	 * formats: PKCS#7; Java KeyStore JKS; PKCS12
	 * 
	 * @return Container of additional certificates 
	 */
	protected List getAdditionalCerts(String location, String containertype, char[] password) {
		if (logger.isDebugEnabled()){
			logger.debug("getAdditionalCerts: location: " + location
					+ ", containertype: " + containertype);
		}
		String tmpAddCertsLoc = location;
		try {
			// if name is present then we can load the file
			if (tmpAddCertsLoc != null) {
				String tmpAddCertsType = containertype;

				if ("PKCS7".equalsIgnoreCase(tmpAddCertsType)) {
					tmpAddCertsType = "PKCS7";
				} else if ("JKS".equalsIgnoreCase(tmpAddCertsType)) {
					tmpAddCertsType = "JKS";
				} else if ("PKCS12".equalsIgnoreCase(tmpAddCertsType)){
					tmpAddCertsType = "PKCS12";
				} else {
					tmpAddCertsType = "PKCS7";
				}

				// The normalisation above maps any unknown or null type to PKCS7, so this branch
				// is also the default.
				if ("PKCS7".equals(tmpAddCertsType)) {
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
					InputStream inStream = (new URL(tmpAddCertsLoc))
							.openStream();
					CertPath certPathPKCS7;
					try {
						certPathPKCS7 = cf.generateCertPath(inStream,
								"PKCS7");
					} finally {
						inStream.close();
					}
					if(logger.isDebugEnabled()){
						logger.debug("getAdditionalCerts: return List of Certificates.");
					}
					// The PKCS7 path returns the parsed CertPath's certificates even when there
					// are none. Only the keystore path maps an empty result to null.
					return certPathPKCS7.getCertificates();
					
				}	
					// then we have a JKS or PKCS12 KeyStore
					KeyStore addCertsKS = KeyStore
							.getInstance(tmpAddCertsType);
					if (addCertsKS != null) {
						InputStream inStream = (new URL(tmpAddCertsLoc))
								.openStream();
						try {
							addCertsKS.load(inStream, password);
						} finally {
							inStream.close();
						}
					}
					// extract additional certificates
					List tmpList = new ArrayList();
					// Every alias is read; for a key entry getCertificate yields the first
					// certificate of its chain.
					Enumeration aliases = addCertsKS.aliases();
					while (aliases.hasMoreElements()) {
						String alias = (String) aliases.nextElement();
						X509Certificate cert = (X509Certificate) addCertsKS
								.getCertificate(alias);
						tmpList.add(cert);
					}

					// An empty keystore is reported as null, the same as no container configured.
					if (!tmpList.isEmpty()) {
						if(logger.isDebugEnabled()){
							logger.debug("getAdditionalCerts: return List of Certificates.");
						}
						return tmpList;
					} else {
						if(logger.isDebugEnabled()){
							logger.debug("getAdditionalCerts: Failed in attempt at getting the additional certificates from a keystore. Return NULL.");
						}
						return null;
					}

				
			} else {
				if(logger.isDebugEnabled()){
					logger.debug("getAdditionalCerts: Additional certificates container is not specified. Return NULL.");
				}
				return null;
			}
		} catch (Exception exc) {
			// Any failure, including a non-X.509 entry failing the cast, yields null, so
			// validation proceeds without additional certificates.
			logger.error("SINLME0024", new Object[] { exc.getMessage()});
			return null;
		}

	}




}// class
