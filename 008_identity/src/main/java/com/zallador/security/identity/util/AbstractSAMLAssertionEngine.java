package com.zallador.security.identity.util;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is an abstract class which provide services using for supporting either SAML1.1 or SAML2.0 standards.
 *
 */
public abstract class AbstractSAMLAssertionEngine implements InternalSecurityTokenService {

    private static final String SINSSW0050 = "SINSSW0050";

    private static final String SINSSW0051 = "SINSSW0051";

    private static final String SINSSW0052 = "SINSSW0052";

    private static final String SINSSW0053 = "SINSSW0053";
    

    // global SAML assertion defaults

    /** The default assertion life period. */
    
    public static final Integer DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS = 5 * 60; // 5 minutes

    /** The default assertion life period for SSO assertions. */
    public static final Integer DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS = 5; // 5 seconds
    
    /**
     * The default assertion time skew. This accounts for possible system clock skews between issuers and consumers.
     */
    public static final Integer DEFAULT_ASSERTION_SKEW_PERIOD_IN_SECONDS = 30; // 30 seconds
    
     // keystore (SAML issuer) configuration

    /** The key pair used to sign SAML assertions. */
    
    private final KeyPair keyPair;
    

    /**
     * The key info for the key pair used to sign SAML assertions.
     */
    
    private final KeyInfo keyInfo;

    // truststore (SAML consumer) configuration

    /** The store containing trusted SAML issuers certificates. */
    
    private final KeyStore trustStore;

    /**
     * The key alias of the trusted SAML issuers certificate containing the SAML issuers key to use for signature
     * validation.
     */
    
    private final String trustAlias;

    /** The cache backend used to register consumed assertions to prevent replays. */
    
    private final SynchronizedPassiveExpiringCache cache;

    /** The lazily loaded XML signature factory. */
    
    private XMLSignatureFactory factory;

    /** The assertion lifetime. */
    
    private int lifePeriodInSeconds = DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS;

    /** The SSO assertion lifetime. */
    
    private int ssoAssertionLifePeriodInSeconds = DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS;

    /** The assertion time skew. This accounts for possible system clock skews between issuers and consumers. */
    
    private int assertionSkewPeriodInSeconds = DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS;

    /** SAG internal issuer. */
    
    protected static final String sagIssuer = "SAG internal issuer";

    /** The name of JSR105 provider. It can be configured by the system property *jsr105Provider*. */
    
    private static final String providerName = System.getProperty( "jsr105Provider",
            "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI" );

    /** The name of SUN default JSR105 provider. */
    
    private static final String providerNameSUN = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
    
    /**
     * Cleared only by deactivate and checked through assertActive.
     */
    private boolean isActive;

    /** The logger used to log messages. */
    
    private final Logger logger = LogMgr.getInstance().getLogger(getClass());

    /**
     * Instantiates the abstract superclass.
     * 
     * @param keystoreFile
     *            the file path of the keystore containing the SAML issuer key, or <code>null</code> for no signing
     *            support.
     * @param keystoreType
     *            the type of the keystore, or <code>null</code> to assume the default type.
     * @param keystorePass
     *            the keystore password.
     * @param keyAlias
     *            the private key alias.
     * @param keyPass
     *            the private key password.
     * @param truststoreFile
     *            the truststore containing trusted SAML issuers certificates, or <code>null</code> for no signature
     *            verification support. If this parameter is <code>null</code> there is no need to set any of the other
     *            truststore-related parameters. Also, if this parameter is <code>null</code>, the
     *            <code>assertionCache</code> instance may also be <code>null</code> since the audiance and "not on or
     *            after" properties of assertions will not be checked.
     * @param truststoreType
     *            the type of the truststore, or <code>null</code> to assume the default type.
     * @param truststorePass
     *            the truststore password.
     * @param truststoreCertAlias
     *            the trusted issuer certificate alias used to verify SAML assertion signatures. If <code>null</code>,
     *            all keys in the truststore will be used for signature verification.
     * @param assertionCache
     *            the cache backend used to register consumed assertions to prevent replays. Must not be
     *            <code>null</code> if the <code>truststore</code> parameter is a valid file path.
     * @param assertionLifePeriodInSeconds
     *            the assertion lifetime period in seconds, or a non-positive value for the default lifetime period
     * @param ssoAssertionLifePeriodInSeconds
     *            the SSO assertion lifetime period in seconds, or a non-positive value for the default lifetime period
     * @param assertionSkewPeriodInSeconds
     *            the assertion time skew in seconds (accounts for possible system clock skews); negative values are
     *            normalized to positive
     * @throws SagGeneralSecurityException
     *             if credential configuration failed.
     */
    public AbstractSAMLAssertionEngine( File keystoreFile, String keystoreType, char[] keystorePass, String keyAlias,
        char[] keyPass, File truststoreFile, String truststoreType, char[] truststorePass, String truststoreCertAlias,
        SynchronizedPassiveExpiringCache assertionCache, int assertionLifePeriodInSeconds,
        int ssoAssertionLifePeriodInSeconds, int assertionSkewPeriodInSeconds ) throws SagGeneralSecurityException {

        // the issuer keystore might not be configured, issuing is then not supported
        if( keystoreFile == null ) {
            // With no keystore, keyPair and keyInfo stay null; signSAMLObject then throws
            // IllegalStateException and assertCanIssue throws 1042. The signature factory is then
            // created lazily on first use.
            logger.info( "No keystore file specified, issuing of SAML assertions will NOT be supported" );
            this.keyPair = null;
            this.keyInfo = null;
        } else {
            // an invalid keystore configuration is a configuration failure
            if( isEmpty( keyAlias ) )
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Keystore key alias is null or empty." );
            // Keystore loading failures surface as 1041; a null keystore password is refused.
            KeyStore keyStore = loadKeystore( logger, keystoreFile, keystoreType, keystorePass );
            
            // A null keyPass surfaces as IllegalArgumentException from loadKeyPair rather than
            // 1041, since only the alias is checked above. Building the key info also creates the
            // signature factory, so an issuing engine holds one from construction.
            this.keyPair = loadKeyPair( logger, keyStore, keyAlias, keyPass );
            
            // get the keyinfo from the keystore
            this.keyInfo = loadKeyInfo( logger, getXMLSignatureFactory().getKeyInfoFactory(), keyStore, keyAlias );
        }

        // configure validation (SAML consumer)
        if( truststoreFile == null ) {
            // Without a truststore, verifySAMLSignature always throws 1041 and getCache returns
            // null; any cache passed in is ignored.
            logger.info( "No truststore file specified, validation of SAML assertions will NOT be supported" );
            this.trustStore = null;
            this.trustAlias = null;
            this.cache = null;
        } else {
            this.trustStore = loadTruststore( logger, truststoreFile, truststoreType, truststorePass );
            // The alias is stored as given; a null, empty or blank alias makes verification
            // compare against every truststore entry.
            this.trustAlias = truststoreCertAlias;
            if( isEmpty( truststoreCertAlias ) )
                logger.debug( "Truststore certificate alias is not specified, SAML signature verification will use "
                    + "all certificates in truststore" );
            // The cache is checked only after the truststore has loaded, so a bad truststore is
            // reported before a missing cache.
            if( assertionCache == null )
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Cache instance must not be null." );
            this.cache = assertionCache;
        }

        // The periods are set after both stores load and cannot change later, since their setters
        // are private and called only here. Non-positive life periods fall back to defaults: 0
        // becomes 300 seconds, and -1 for SSO becomes 5 seconds.
        setLifePeriodInSeconds( assertionLifePeriodInSeconds );
        setSSOAssertionLifePeriodInSeconds( ssoAssertionLifePeriodInSeconds );
        // Skew is normalized with Math.abs, so -30 becomes 30; Integer.MIN_VALUE stays negative
        // because its absolute value overflows int.
        setSkewPeriodInSeconds( assertionSkewPeriodInSeconds );
        
        // Set last: if any step above throws, no instance exists, so an active engine has always
        // finished configuration.
        isActive = true;
    }

    /*
     * @see
     * com.zallador.security.identity.InternalSecurityTokenService#issueAssertion(java.lang.String,
     * java.lang.String[])
     */
    @Override
    public String issueAssertion( String userID, String[] groups ) throws SagGeneralSecurityException {
        // Roles and attributes go down as null, and the sso flag is false, marking a non-SSO
        // assertion.
        assertActive();
        return generateAssertion( userID, groups, null, null, false );
    }

	@Override
	public String issueSSOAssertion(String userID, String[] groups) throws SagGeneralSecurityException {
		assertActive();
		return generateAssertion(userID, groups, null, null, true);
	}
	@Override
	public String issueSSOAssertion(String userID, String[] groups, Map<String, String> roles)
			throws SagGeneralSecurityException {
		assertActive();
		return generateAssertion(userID, groups, roles, null, true);
	}

	@Override
	public String issueSSOAssertion(String userID, String[] groups, Map<String, String> roles, Map<String, String> attributes)
			throws SagGeneralSecurityException {
		assertActive();
		return generateAssertion(userID, groups, roles, attributes, true);
	}
	

	@Override
	public String issueSSOAssertion(SagCredentials credentials) throws SagGeneralSecurityException {
		// Credential-based issuing always throws UnsupportedOperationException, even before the
		// active check.
		throw new UnsupportedOperationException();
	}
	

	@Override
	public String issueSSOAssertion(SagPrincipal[] principals) throws SagGeneralSecurityException {
		assertActive();
		return issueSSOAssertion(principals, null);
	}
	

	@Override
	public String issueSSOAssertion(SagPrincipal[] principals, Map<String, String> attributes) throws SagGeneralSecurityException {
		assertActive();

		String userID = null;
		String[] groups = null;
		List<String> groupsList = new ArrayList<String>();
		Map<String, String> rolesMap = new HashMap<String, String>();
		// A null array throws NullPointerException here. When several user principals are present,
		// the last one in iteration order supplies the user ID; a repeated role name keeps the
		// permissions of the last one. A principal may match more than one of the checks.
		for (SagPrincipal thePrinc : principals) {
			if (thePrinc instanceof SagUserPrincipal) {
				userID = thePrinc.getName();
			}
			if (thePrinc instanceof SagGroupPrincipal) {
				groupsList.add(thePrinc.getName());
			}
			if (thePrinc instanceof SagRolePrincipal) {
				rolesMap.put(thePrinc.getName(), thePrinc.getPropertyAttribute("permissions"));
			}

		}
		// Without groups, groups stays null rather than an empty array, which generateAssertion
		// treats as no group attribute.
		if (groupsList.size() > 0) {
			groups = groupsList.toArray(new String[groupsList.size()]);
		}

		// Checked after the loop, so an array without a user principal is rejected with 1041 even
		// if it holds groups or roles.
		if (userID == null) {
			logger.debug("SagUserPrincipal is not available in the incoming SagPrincipal array.");
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR, "SagUserPrincipal is not available in the incoming SagPrincipal array.");
		}

		return issueSSOAssertion(userID, groups, rolesMap, attributes);
	}

	@Override
	public String issueSSOAssertion(Subject subject) throws SagGeneralSecurityException {
		assertActive();
		return issueSSOAssertion(subject, null);
	}
	
	@Override
	public String issueSSOAssertion(Subject subject, Map<String, String> attributes) throws SagGeneralSecurityException {
		assertActive();
		SagPrincipal[] thePrincipals = null;
		
		// A null subject is rejected with 1041. Only principals of type SagPrincipal are passed
		// on; others in the subject are ignored.
		if (subject != null) {
			Set<SagPrincipal> thePrincSet = subject.getPrincipals(SagPrincipal.class);
			thePrincipals = thePrincSet.toArray(new SagPrincipal[thePrincSet.size()]);
			return issueSSOAssertion(thePrincipals, attributes);
		}
		throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR, "Subject is null and no principals can be extracted");
	}

    @Override
    public String issueAssertion(SagCredentials credentials) throws SagGeneralSecurityException {
                // Always throws UnsupportedOperationException, even on a deactivated engine.
                throw new UnsupportedOperationException();
    }
    

    @Override
    public String issueAssertion(SagPrincipal[] principals) throws SagGeneralSecurityException {
        assertActive();
        return issueAssertion(principals, null);
    }

    @Override
    public String issueAssertion(SagPrincipal[] principals, Map<String, String> attributes) throws SagGeneralSecurityException {
        assertActive();

        String userID = null;
        String[] groups = null;
        List<String> groupsList = new ArrayList<String>();
        Map<String, String> rolesMap = new HashMap<String, String>();
        // Same extraction rules as the SSO variant: the last user principal wins, the last
        // permissions per role name win, and a null array throws NullPointerException.
        for (SagPrincipal thePrinc : principals) {
            if (thePrinc instanceof SagUserPrincipal) {
                userID = thePrinc.getName();
            }
            if (thePrinc instanceof SagGroupPrincipal) {
                groupsList.add(thePrinc.getName());
            }
            if (thePrinc instanceof SagRolePrincipal) {
                rolesMap.put(thePrinc.getName(), thePrinc.getPropertyAttribute("permissions"));
            }

        }
        if (groupsList.size() > 0) {
            groups = groupsList.toArray(new String[groupsList.size()]);
        }

        // An array without a user principal is rejected with 1041 whatever else it holds.
        if (userID == null) {
            logger.debug("SagUserPrincipal is not available in the incoming SagPrincipal array.");
            throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR, "SagUserPrincipal is not available in the incoming SagPrincipal array.");
        }

        return issueAssertion(userID, groups, rolesMap, attributes);
    }

    @Override
    public String issueAssertion(Subject subject) throws SagGeneralSecurityException {
        assertActive();
        return issueAssertion(subject, null);
    }

    @Override
    public String issueAssertion(Subject subject, Map<String, String> attributes) throws SagGeneralSecurityException {
        assertActive();
        SagPrincipal[] thePrincipals = null;

        // A null subject is rejected with 1041; only SagPrincipal instances are passed on.
        if (subject != null) {
            Set<SagPrincipal> thePrincSet = subject.getPrincipals(SagPrincipal.class);
            thePrincipals = thePrincSet.toArray(new SagPrincipal[thePrincSet.size()]);

            String assertion = issueAssertion(thePrincipals, attributes);

            /*
             * Get the user principal, save the assertion into the property attribute for the + future use if
             * needed. DELEGATION_ASSERTION =assertion
             */
            for (SagPrincipal thePrinc : thePrincipals) {
                // The assertion is stored on the principal objects taken from the subject, so
                // holders of the subject can read it as DELEGATION_ASSERTION. This happens only
                // after issuing succeeded; a failure leaves the principals untouched.
                if (thePrinc instanceof SagUserPrincipal) {
                    ((SagUserPrincipal) thePrinc).setProperty("DELEGATION_ASSERTION", assertion);
                    subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));
                    subject.getPrincipals().add(thePrinc);
                }
            }
            return assertion;
        }
        throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR, "Subject is null and no principals can be extracted");
    }
    
    @Override
    public String issueAssertion( String userID, String[] groups, Map<String, String> roles) throws SagGeneralSecurityException {
        assertActive();
        return generateAssertion( userID, groups, roles, null, false );
    }

    @Override
    public String issueAssertion( String userID, String[] groups, Map<String, String> roles,
        Map<String, String> attributes ) throws SagGeneralSecurityException {
        assertActive();
        return generateAssertion( userID, groups, roles, attributes, false );
    }

    /**
     * Parses an already parsed SAML assertion DOM element.
     */
    public abstract SagSecurityToken parseAssertion( Element assertion ) throws SagGeneralSecurityException;

    @Override
    public SagSecurityToken parseAssertion( Subject subject ) throws SagGeneralSecurityException {
        assertActive();
        if (subject != null) {
            SagCredentials theCreds = SINUtils.getSagCredentials(subject);
            if (theCreds != null) {
                return parseAssertion(theCreds);
            }
        }
      // Returns null, not an exception, when the subject is null or carries no SagCredentials,
      // unlike the issuing methods, which reject a null subject.
      return null;
    }

    @Override
    public SagSecurityToken parseAssertion(SagCredentials credentials) throws SagGeneralSecurityException {
        assertActive();
        if (credentials == null) {
            return null;
        }
        Object assertion = credentials.getSamlAssertion();
        // Only a String assertion is parsed; any other stored type yields null.
        if (assertion != null && assertion instanceof String) {
            return parseAssertion((String) assertion);
        }
        return null;
    }

    @Override
    public SagSecurityToken parseAssertion( String assertion ) throws SagGeneralSecurityException {
    	assertActive();
        // A null string is an error here, while null credentials and null subjects yield null in
        // the other variants.
        if( assertion == null ) {
        	logger.debug( "SAML assertion is null" );
        	throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "SAML assertion is null" );
        }

        if (logger.isDebugEnabled()) {
            // the assertion is a bearer credential, so only its length is logged
            logger.debug("Incoming assertion received, length: " + assertion.length());
        }
        
        { /* Code BLOCK to parse and build the assertion till the next comment {-=-=-=} */
            // parse the assertion and obtain the main XML Element
            DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required: verifySAMLSignature finds the Signature element by
            // namespace URI, and without it that lookup returns no nodes.
            docfactory.setNamespaceAware( true );
            try {
                // Security framework: The factory for parser is limited to ensure that external dtd is not taken
                docfactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                // Any DOCTYPE in the input makes the parse fail with a SAXException, which is
                // rethrown as 1041. If the parser implementation does not recognise either
                // feature, setFeature throws ParserConfigurationException and no assertion can be
                // parsed at all.
                docfactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                
                DocumentBuilder builder = docfactory.newDocumentBuilder();

                InputSource is = new InputSource( new StringReader( assertion ) );
                Element parsedSAMLDOM = builder.parse( is ).getDocumentElement();
                return parseAssertion( parsedSAMLDOM );
            } catch( ParserConfigurationException e ) {
                logger.error("SINSSE0029" , e);
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "ParserConfigurationException while parsing assertion", e );
            } catch( SAXException e ) {
                logger.error("SINSSE0029" , e);
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "SAXException while parsing assertion", e );
            } catch( IOException e ) {
                logger.error("SINSSE0029" , e);
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "IOException while parsing assertion", e );
            } catch( Exception e ) {
                logger.error("SINSSE0029" , e);
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Exception while parsing assertion", e );
            }
        } /* Till here. Now we can't do much with the assertion, than verifying it and extracting it's attributes. */
    }

    /**
     * Gets the {@link XMLSignatureFactory} instance used for all operations related to signing and validating SAML
     * assertions.
     * 
     * @return the factory instance.
     * @throws SagGeneralSecurityException
     */
    protected XMLSignatureFactory getXMLSignatureFactory() throws SagGeneralSecurityException {
        // Also called from the constructor when a keystore is given, so the lazy path is taken
        // only by engines without issuing keys.
        if( this.factory == null )
            this.factory = initXMLSignatureFactory( logger );
        return this.factory;
    }

    /**
     * Initializes the {@link XMLSignatureFactory} instance to use all operations related to signing and validating SAML
     * assertions.
     * 
     * @param logger
     *            logger used by this operation to log errors and debug.. This is a utility provided so other classes
     *            may obtain a JSR105 signature factory even without having an instance of {@link AbstractSAMLAssertionEngine}.
     *            This is why the logger is also provided.
     * @return the new factory instance.
     * @throws SagGeneralSecurityException
     */
    public static XMLSignatureFactory initXMLSignatureFactory( Logger logger ) throws SagGeneralSecurityException {
        Provider jsr105Provider = null;

        try {
            // Provider lookup order: the class named by the jsr105Provider system property, then
            // the JDK-internal class, then whatever XMLSignatureFactory.getInstance finds by
            // default. Throwable is caught so missing classes and linkage errors only move on to
            // the next choice.
            jsr105Provider = (Provider) Class.forName( providerName ).newInstance();
        } catch ( Throwable t ) {
            if( logger.isDebugEnabled() )
                logger.debug( "JSR-105 Provider " + providerName + " can not be instantiated, will try SUN provider...", t );
            try {
                jsr105Provider = (Provider) Class.forName( providerNameSUN ).newInstance();
            } catch ( Throwable t1 ) {
                logger.debug( "JSR-105 Provider " + providerNameSUN + " can not be instantiated, will use default provider.", t1 );
            }
        }

        // DOM is the mechanism matching the DOMSignContext and DOMValidateContext used for signing
        // and validation.
        String DOM_MECHANISM = "DOM";
        try {
            if ( jsr105Provider != null ) {
                if( logger.isDebugEnabled() )
                    logger.debug( "JSR-105 Provider is set to " + jsr105Provider );
                return XMLSignatureFactory.getInstance( DOM_MECHANISM, jsr105Provider );
            } else {
                return XMLSignatureFactory.getInstance( DOM_MECHANISM );
            }
        } catch( NoSuchMechanismException e ) {
            String errorMessage = String.format( "Unable to initialize %s mechanism XMLSignatureFactory",
                DOM_MECHANISM );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage, e );
        }
    }

    /**
     * Loads a keystore.
     * 
     * @param keystoreFile
     *            the keystore file path.
     * @param keyStoreType
     *            the keystore type, or <code>null</code> to assume the default type. ( we mean systems default )
     * @param password
     *            the keystore password.
     * @return the loaded store.
     * @throws SagGeneralSecurityException
     *             if keystore could not be loaded.
     */
    private static KeyStore loadKeystore( Logger logger, File keystoreFile, String keyStoreType, char[] password )
        throws SagGeneralSecurityException {
        if( logger.isDebugEnabled() )
            logger.debug( "loadKeystore() keystoreFile = " + keystoreFile + " keyStoreType = " + keyStoreType
                + ". Entrance." );

        // sanity
        if( keystoreFile == null )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Keystore file is null." );
        // system default is used
        if( isEmpty( keyStoreType ) ) {
            // KeyStore.getDefaultType reads the keystore.type security property; a blank type
            // counts as unset.
            keyStoreType = KeyStore.getDefaultType();
            if( logger.isDebugEnabled() )
                logger.debug( "Keystore type not specified, using default: " + keyStoreType );
        }
        // A null password is refused here, though KeyStore.load itself accepts null.
        if( password == null )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Keystore password is null." );

        // Input stream is opened and handled here. It didn't make sense to
        // pass it to the method and then close it. Can't implicitly close
        // in the called method if it was opened in this one.
        try ( InputStream inStream = new FileInputStream( keystoreFile ) ) {
            KeyStore keystore = KeyStore.getInstance( keyStoreType );
            keystore.load( inStream, password );
            return keystore;
        } catch( FileNotFoundException e ) {
            String errorMessage = String.format( "Keystore file could not be found: %s",
                keystoreFile.getAbsolutePath() );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage );

        } catch( KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e ) {
            String errorMessage = String.format( "Failed to load keystore: %s", keystoreFile.getAbsolutePath() );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage, e );
        }
    }

    /**
     * Loads a key pair from a keystore.
     * 
     * @param keystore
     *            the keystore. Cannot be <code>null</code>.
     * @param keyAlias
     *            the key alias. Cannot be <code>null</code> or empty.
     * @param keyPassword
     *            the key password. Cannot be <code>null</code>.
     * @return the key pair requested.
     * @throws SagGeneralSecurityException
     *             if the key pair could not be loaded.
     */
    private static KeyPair loadKeyPair( Logger logger, KeyStore keystore, String keyAlias, char[] keyPassword )
        throws SagGeneralSecurityException {
        // sanity
        if( keystore == null )
            throw new IllegalArgumentException( "Keystore must not be null" );
        // These checks throw unchecked IllegalArgumentException; the constructor already rejects a
        // blank alias with 1041 before calling.
        if( isEmpty( keyAlias ) )
            throw new IllegalArgumentException( "Key alias must not be null or empty" );
        if( keyPassword == null )
            throw new IllegalArgumentException( "Key password must not be null" );

        try {
            Key key = keystore.getKey( keyAlias, keyPassword ); 
            // getKey returns null when the alias is absent or not a key entry; a wrong key
            // password throws UnrecoverableKeyException instead, which is wrapped below.
            if( key == null ) {
                String errorMessage = "Key with alias " + keyAlias + " not found in the keystore"
                    + " or cannot be read with keystore password. Please check configuration.";
                logger.debug( errorMessage );
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage );
            }

            // A secret key under the alias is rejected; signing needs a private key.
            if (!(key instanceof PrivateKey)) {
                String errorMessage = "Key with alias " + keyAlias + " is not a private key"
                    + " or cannot be read with keystore password. Please check configuration.";
                logger.debug( errorMessage );
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage );
            }

            // get public key from certificate
            Certificate cert = keystore.getCertificate( keyAlias );
            if( cert == null )
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Cannot find certificate of key with alias: "
                    + keyAlias );

            // The public half comes from the certificate stored with the alias, not from the
            // private key entry itself.
            return new KeyPair( cert.getPublicKey(), (PrivateKey) key );
        } catch( KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e ) {
            String errorMessage = String.format( "Failed to load key with alias: %s", keyAlias );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage, e );
        }
    }

    /**
     * Gets the {@link KeyInfo} for a key in a keystore.
     * 
     * @param keyInfoFactory
     *            the key info factory. Cannot be <code>null</code>.
     * @param keystore
     *            the keystore. Cannot be <code>null</code>.
     * @param keyAlias
     *            the key alias. Cannot be <code>null</code> or empty.
     * @return the key info holding the certificate for the key referenced by <code>keyAlias</code> in
     *         <code>keystore</code>.
     * @throws SagGeneralSecurityException
     *             if the certificate could not be found or loaded.
     */
    private static KeyInfo loadKeyInfo( Logger logger, KeyInfoFactory keyInfoFactory, KeyStore keystore, String keyAlias )
        throws SagGeneralSecurityException {
        // sanity
        if( keyInfoFactory == null )
            throw new IllegalArgumentException( "KeyInfo factory must not be null" );
        if( keystore == null )
            throw new IllegalArgumentException( "Keystore must not be null" );
        if( isEmpty( keyAlias ) )
            throw new IllegalArgumentException( "Key alias must not be null or empty" );

        try {
            // get certificate of public key
            Certificate cert = keystore.getCertificate( keyAlias );
            if( cert == null )
                throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Cannot find certificate of key with alias: "
                    + keyAlias );
            // KeyInfo carries only the entry's own certificate, not its chain; a consumer using
            // verifySAMLSignature matches that single certificate against its truststore.
            return keyInfoFactory.newKeyInfo( Collections.singletonList( keyInfoFactory
                .newX509Data( Collections.singletonList( cert ) ) ) );

        } catch( KeyStoreException e ) {
            String errorMessage = String.format( "Failed to load certificate of key with alias: %s", keyAlias );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage, e );
        }
    }

    /**
     * Loads a truststore containing trusted, SAML assertion issuer certificates.
     * 
     * @param truststoreFile
     *            the truststore file path.
     * @param trustStoreType
     *            the truststore keystore type, or <code>null</code> to assume the default type.
     * @param password
     *            the store password.
     * @return the truststore loaded.
     * @throws SagGeneralSecurityException
     *             if truststore could not be loaded.
     */
    private static KeyStore loadTruststore( Logger logger, File truststoreFile, String trustStoreType,
        char[] password ) throws SagGeneralSecurityException {

        if( logger.isDebugEnabled() )
            logger.debug( "loadTruststore() truststoreFile = " + truststoreFile + " trustStoreType = " + trustStoreType
                + ". Entrance." );

        if( truststoreFile == null )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Truststore file is null." );
        // system default is used
        if( isEmpty( trustStoreType ) ) {
            trustStoreType = KeyStore.getDefaultType();
            if( logger.isDebugEnabled() )
                logger.debug( "Truststore type not specified, using default: " + trustStoreType );
        }
        if( password == null )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Truststore password is null." );

        try ( InputStream inStream = new FileInputStream( truststoreFile ) ) {
            KeyStore truststore = KeyStore.getInstance( trustStoreType );
            truststore.load( inStream, password );
            return truststore;
        } catch( FileNotFoundException e ) {
            String errorMessage = String.format( "Truststore file could not be found: %s",
                truststoreFile.getAbsolutePath() );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage );
        } catch( KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e ) {
            String errorMessage = String.format( "Failed to read truststore: %s", truststoreFile.getAbsolutePath() );
            logger.debug( errorMessage, e );
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, errorMessage, e );
        }
    }

    /**
     * Gets the truststore containing trusted SAML issuers certificates. Can be <code>null</code>.
     * 
     * @return the truststore instance.
     */
    protected KeyStore getTrustStore() {
        return this.trustStore;
    }

    /**
     * Gets the key alias of the trusted SAML issuer certificate.
     * 
     * @return the key alias, or <code>null</code> if the truststore is not set.
     */
    public String getTrustAlias() {
        return this.trustAlias;
    }

    /**
     * Gets the life period of issued assertions.
     * 
     * @return the life period in seconds.
     */
    public int getLifePeriodInSeconds() {
        return this.lifePeriodInSeconds;
    }

    /**
     * Sets the life period of issued assertions.
     * 
     * @param lifePeriodInSeconds
     *            the life period assertion in seconds, or a non-positive value for using the default value.
     */    
    private void setLifePeriodInSeconds (int lifePeriodInSeconds) {
        // Both 0 and -10 give 300 seconds, with a SINSSW0050 warning naming the rejected and the
        // default value.
        if (lifePeriodInSeconds <= 0) {
            // Let's warn the user the default value will be used
            logger.warn( LogMessageReader.getUnlocalizedMessage( SINSSW0050, new Object[] {lifePeriodInSeconds, DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS }));
            this.lifePeriodInSeconds = DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS;
        } else {
            this.lifePeriodInSeconds = lifePeriodInSeconds;            
        }
    }
   

    
    /**
     * Gets the life period of SSO issued assertions.
     * 
     * @return the  SSO life period in seconds.
     */
    public int getSSOAssertionLifePeriodInSeconds() {
        return this.ssoAssertionLifePeriodInSeconds;
    }

    /**
     * Sets the life period of SSO issued assertions.
     * 
     * @param lifePeriodInSeconds
     *            the life period assertion in seconds, or a non-positive value for using the default value.
     */    
    private void setSSOAssertionLifePeriodInSeconds (int lifePeriodInSeconds) {
        // SINSSW0051 is logged without arguments, and the value falls back to 5 seconds.
        if (lifePeriodInSeconds <= 0) {
			// Let's warn the user the default value will be used
			logger.warn(LogMessageReader.getUnlocalizedMessage(SINSSW0051, new Object[0]));
			ssoAssertionLifePeriodInSeconds = DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS;
        } else {
            ssoAssertionLifePeriodInSeconds = lifePeriodInSeconds;            
        }
    }
    
    
    /**
     * Gets the skew period of issued assertions.
     * 
     * @return the skew period in seconds.
     */
    public int getSkewPeriodInSeconds() {
        return this.assertionSkewPeriodInSeconds;
    }

    /**
     * Sets the skew period of issued assertions.
     * 
     * @param skewPeriodInSeconds
     *            the skew period assertion in seconds.
     */    
    private void setSkewPeriodInSeconds(int skewPeriodInSeconds) {
        // -X is equal to X, and negative skew period is not rational, normalize to positive
        assertionSkewPeriodInSeconds = Math.abs( skewPeriodInSeconds );
    }
    
    
    
    /**
     * Gets the replay attack prevention cache backend..
     * 
     * @return the assertions cache.
     */
    public SynchronizedPassiveExpiringCache getCache() {
        return cache;
    }

    /**
     * Signs a SAML assertion.
     * 
     * @param target
     *            the assertion to sign.
     * @param referenceAttributeID
     *            the assertion ID attribute used to create the signature as a reference to the assertion contents to
     *            sign.
     * @throws GeneralSecurityException
     *             if X.509 certificate used could not be loaded.
     * @throws XMLSignatureException
     * @throws MarshalException
     * @throws SagGeneralSecurityException
     */
    protected void signSAMLObject( Element target, String referenceAttributeID ) throws GeneralSecurityException,
        XMLSignatureException, MarshalException {

    	assertActive();
    	
        // Both checks come after assertActive, so a deactivated engine reports deactivation first.
        // Missing keys give IllegalStateException here; assertCanIssue reports the same condition
        // as 1042 for callers that check before building.
        if( keyInfo == null )
            throw new IllegalStateException( "Cannot generate SAML assertion signature: No key information configured." );

        if( keyPair == null )
            throw new IllegalStateException( "Cannot generate SAML assertion signature: No key pair configured." );

        // SAML specification treats signing as a separate process, Java does not
        XMLSignatureFactory sigFactory = getXMLSignatureFactory();

        // The reference points to the element whose ID is the value of the referenceAttributeID
        // attribute on target. The enveloped-signature transform drops the Signature element from
        // the SHA-512 digest, which is needed because sign() inserts it inside that same element;
        // without it the digest would cover the signature itself.
        Reference ref = sigFactory.newReference( "#" + target.getAttribute( referenceAttributeID ), sigFactory // URI
            .newDigestMethod( "http://www.w3.org/2001/04/xmlenc#sha512", null ), // digest method
            Collections.singletonList( sigFactory // transforms
                .newTransform( "http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null ) ), null, null ); // Type and Id

        // canonicalization + signature + reference
        SignedInfo signedInfo = sigFactory.newSignedInfo( sigFactory // canonicalization method
            .newCanonicalizationMethod( "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                (C14NMethodParameterSpec) null ), // signature method
            sigFactory.newSignatureMethod( "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", null ), // reference(s)
            Collections.singletonList( ref ) );

        // build signature
        final XMLSignature signature = sigFactory.newXMLSignature( signedInfo, keyInfo );

        // sign the document
        // The signature will be automatically added to the target
        DOMSignContext signContext = new DOMSignContext( keyPair.getPrivate(), target );
        // Appends the Signature element as the last child of target. Because the signature method
        // is RSA-SHA512, the configured private key must be an RSA key. Canonicalization is
        // inclusive C14N with comments, so comments inside the assertion are covered by the
        // signature.
        signature.sign( signContext );
    }

    /**
     * Verifies the given XML Signature and checks that the signer's certificate is present in the truststore, but
     * does not check the validity of the signers certificate.
     *
     * @param assertion
     *            the XML Signature.
     * @return <code>true</code> if the signature is valid and the signer is trusted.
     * @throws SagGeneralSecurityException
     *             if SAML assertion signature validation failed.
     */
    protected boolean verifySAMLSignature( Element assertion ) throws SagGeneralSecurityException {

    	assertActive();
    	
        // Checked after assertActive; without a truststore, verification is always an error, never
        // false.
        if( getTrustStore() == null )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Cannot validate SAML assertion: No truststore configured." );

        // Use the elements to create a new XML signature object
        // The assertion is already parsed at this point.
        final NodeList nl = assertion.getElementsByTagNameNS( javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature" );
        // getElementsByTagNameNS searches only the descendants of the assertion, in document
        // order. With none found the assertion is rejected with 1041 instead of returning false.
        if( nl.getLength() == 0 )
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Cannot find Signature element" );
        // Only the first Signature element found is validated; any further ones are not examined.
        DOMValidateContext context = new DOMValidateContext( new KeyValueKeySelector(), nl.item( 0 ) );

        XMLSignature signature = null;
        try {
            signature = getXMLSignatureFactory().unmarshalXMLSignature( context );
        } catch( MarshalException e ) {
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Failed to unmarshal XML signature", e );
        }

        try {

            // this operation validates reference and signatures's values, but not trustworthy of
            // signer's certificate associated with the input...certificate verification must be done
            // separately. This is the difference with the JCAPI Signature.verify() method which also
            // verifies the certificate, but this time our SAML assertion issuer can be ANY signer,
            // as long as it is in the truststore. There is no relationship between the certificate's
            // verification trust CA entity and the assertion trust CA entity-ies, they are two out of context operations.
            if( signature != null && signature.validate( context ) ) {

                // the signature must cover the assertion itself, not only a nested element
                if( !referencesAssertion( signature, context, assertion ) ) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Signature does not reference the assertion element, failing validation");
                    }
                    return false;
                }

                // The key comes from the key selector that validated the signature. If the
                // selector reports no key, signingKey stays null, isSigningKey then rejects every
                // certificate and the method ends by returning false.
                final Key signingKey = signature.getKeySelectorResult() == null ? null
                    : signature.getKeySelectorResult().getKey();

                List<?> keyInfoItems = signature.getKeyInfo().getContent();

                // a key info item CAN be a list of elements...
                for( Object keyInfoItem : keyInfoItems ) {
                    // An X509Data may also hold subject names or issuer serials; those are skipped
                    // with a SINSSW0052 warning, and KeyInfo items that are not X509Data with
                    // SINSSW0053. Verification goes on with the next item in either case.
                    if( keyInfoItem instanceof X509Data ) {
                        for( Object X509Item : ((X509Data) keyInfoItem).getContent() ) {

                            // search the certificate in the truststore and compare with the one
                            // provided by the sender

                            if( X509Item instanceof X509Certificate ) {

                                final X509Certificate theirCert = (X509Certificate) X509Item;

                                // the certificate must hold the key the signature was validated with
                                if( !isSigningKey( theirCert, signingKey ) ) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Certificate does not match the key used to validate the signature, skipping it.");
                                    }
                                    continue;
                                }

                                if ( isEmpty(getTrustAlias()) ) { // Either no trust key alias was specified, or the key is empty.
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("No truststore keyalias is specified. Validation will try all certificates from the truststore.");
                                    }
                                    List<String> aliases = Collections.list( getTrustStore().aliases() );
                                    for (String alias : aliases) {
                                        
                                        Certificate ourCert = getTrustStore().getCertificate( alias );
                                        
                                        // Trust means byte-for-byte equality of the encoded
                                        // certificate with some truststore entry; neither chain
                                        // nor validity dates are checked. The aliases include key
                                        // entries, for which getCertificate yields the first
                                        // certificate of the chain.
                                        if ( Arrays.equals( ourCert.getEncoded() , theirCert.getEncoded() )) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Signature validation passed for certificate with keyalias: " + alias);
                                            }
                                            return true;
                                        }
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Signature validation failed for certificate with keyalias: " + alias);
                                        }
                                    }
                                } else { // search only for the configured alias
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Truststore keyalias is specified - " + trustAlias);
                                    }

                                    // A configured alias with no certificate is a configuration
                                    // error: it raises 1041 rather than letting the check fall
                                    // through to false.
                                    if ( getTrustStore().getCertificate( trustAlias ) == null ) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Certificate with alias " + trustAlias + " not found in the truststore"
                                                    + " or cannot be read with truststore password. Please check configuration.");
                                        }
                                        // a missing certificate for the configured alias is a configuration failure
                                        throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Certificate with alias " + trustAlias + " not found in the truststore"
                                           + " or cannot be read with truststore password. Please check configuration.");
                                    }

                                    // X509Certificate.equals compares the encoded forms, so this
                                    // is the same byte comparison as the all-aliases branch,
                                    // limited to the one configured entry.
                                    if( theirCert.equals( getTrustStore().getCertificate( trustAlias ) ) ) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Signature validation passed for certificate with alias: " + trustAlias);
                                        }
                                        return true;
                                    }
                                }

                            } else
                                logger.warn( LogMessageReader.getUnlocalizedMessage( SINSSW0052, new Object[0] ) );
                        }

                    } else
                        logger.warn( LogMessageReader.getUnlocalizedMessage( SINSSW0053, new Object[0] ) );
                }

            } else {
                // A signature whose value or references do not verify yields false, not an
                // exception; only unmarshalling, keystore and validation-processing errors throw.
                return false;
            }

        } catch( KeyStoreException | CertificateEncodingException e ) {
            // Keystore and encoding failures during the trust check are reported as 1041, not as
            // an untrusted signer.
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Signature validation failed", e );
        } catch( XMLSignatureException | URIReferenceException e ) {
            throw new SagGeneralSecurityException( SagGeneralSecurityException.IDP_ERROR, "Signature is not valid", e );
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Signature is valid, but signer is not trusted, failing validation");
        }
        
        // Reached when the signature verifies but no X509Certificate in KeyInfo both holds the
        // signing key and matches the truststore, including a KeyInfo with no X509Data at all.
        return false;
    }

    /**
     * Generates a SAML assertion. Called by all variants of <code>issueAssertion</code> to perform SAML-version-specific
     * construction and marshaling of the JAVA objects tree
     * 
     * 
     * @param userID
     *            the user ID. This is the <code>NAME_IDENTIFIER_ATTRIBUTE_NAME</code> attribute of the
     *            <code>Subject</code> of the assertion.
     * @param groups
     *            the group names attribute. This is the
     *            <code>SINConstants#GROUP_ASSERTION_ATTRIBUTE</code> attribute of the <code>Subject</code> of the
     *            assertion. If this list is or contains <code>null</code> or empty value, the attribute is not set.
     * @param roles
     *            the role names attribute. This is the <code>SINConstants#ROLE_PERMISSION_ASSERTION_ATTRIBUTE</code>
     *            attribute of the <code>Subject</code> of the assertion. If this list is or contains <code>null</code>
     *            or empty value, the attribute is not set.
     * @param attributes
     *            additional attributes of the assertion.
     * @param sso
     *            the flag indicates the assertion is for an SSO or non-SSO. 
     * @return the generated assertion in an XML format.
     * @throws SagGeneralSecurityException
     *             if building the assertion fails.
     */
    protected abstract String generateAssertion( String userID, String[] groups, Map<String, String> roles,
        Map<String, String> attributes, boolean sso ) throws SagGeneralSecurityException;
    
    
    /**
     * Whitespace-only counts as empty: a string of spaces gives true, as does null.
     */
    private static boolean isEmpty( String string ) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * True when a reference of the signature resolves to the assertion element itself, or to the
     * document whose root it is, so that the signature covers the assertion and not only a nested
     * element.
     */
    private boolean referencesAssertion( XMLSignature signature, DOMValidateContext context, Element assertion )
        throws SagGeneralSecurityException, URIReferenceException {
        URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer()
            : getXMLSignatureFactory().getURIDereferencer();
        for( Object item : signature.getSignedInfo().getReferences() ) {
            Data data = dereferencer.dereference( (Reference) item, context );
            if( data instanceof NodeSetData ) {
                Iterator<?> nodes = ((NodeSetData) data).iterator();
                Object first = nodes.hasNext() ? nodes.next() : null;
                if( first == assertion
                    || ( first instanceof Document && ((Document) first).getDocumentElement() == assertion ) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Ties the certificate offered in KeyInfo to the key that actually checked the signature, so a
     * trusted certificate cannot vouch for a signature made with another key. A null key never
     * matches. The encoded comparison covers equal keys held in objects from different providers,
     * whose equals may return false.
     */
    private static boolean isSigningKey( X509Certificate cert, Key signingKey ) {
        if( signingKey == null )
            return false;
        Key certKey = cert.getPublicKey();
        return certKey.equals( signingKey ) || Arrays.equals( certKey.getEncoded(), signingKey.getEncoded() );
    }

    /**
     * Get SAML version.
     * @return SAML version
     */
    public abstract String getSAMLVersion();

    /**
     * Get the name of the service for the SAML version that is supported.
     *
     * @return The name of the service.
     */
    public String getName() {
        return "internalSTS service for SAML " + getSAMLVersion();
    }

    /**
     * Verify if this SAML assertion engine is enabled for issuing.
     *
     * @throws SagGeneralSecurityException if the engine is not enabled for issuing tokens.
     */
    protected void assertCanIssue() throws SagGeneralSecurityException {
        // Code 1042, unlike the 1041 used elsewhere, lets callers tell missing issuing keys apart
        // from other failures.
        if ( keyInfo == null || keyPair == null) {
            String errorMessage = String.format("Key information required for issuing SAML %s assertion is not configured.", getSAMLVersion());
            if (logger.isDebugEnabled()) {
                logger.debug(errorMessage);
            }
            throw new SagGeneralSecurityException( SagGeneralSecurityException.SAML_ISSUE_ERROR, errorMessage);
        }
    }
    
    protected boolean isActive() {
		return isActive;
	}
    
    /**
     * One-way: the flag is private and only the constructor sets it to true, so a deactivated
     * engine cannot be reactivated. Issuing, parsing, signing and verification then throw
     * IllegalStateException.
     */
    public void deactivate() {
		this.isActive = false;
	}
    
    /**
     * Unchecked, so callers need not declare it. The message uses getName, so with a version of
     * 2.0 it reads that the internalSTS service for SAML 2.0 is deactivated.
     */
    protected void assertActive() throws IllegalStateException {
    	if (!isActive()) {
    		throw new IllegalStateException(String.format("%s is deactivated.", getName()));
    	}
    }
    
}
