/*
 * Checks SAML 1.1 assertions and turns them into security tokens, and builds signed SAML 1.1
 * assertions for a user, on top of a base engine that holds the keys, the assertion cache and the
 * time settings. parseAssertion unmarshals a DOM element that is either an Assertion or a
 * Response. It verifies the signature, finds the subject and checks the validity window widened by
 * the skew. It then maps the attributes to user, group and role principals plus free attributes.
 * generateAssertion does the reverse: it builds the assertion objects, marshals them to DOM, signs
 * the result and serializes it to a string. Both sides use the same attribute conventions:
 * "Groups", a "RoleName:" prefix, and "UseOnce" for single-use SSO assertions.
 */
package com.zallador.security.idp.saml1;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.identity.util.AbstractSAMLAssertionEngine;
import com.zallador.security.identity.util.SAMLBootstrap;
import com.zallador.security.identity.util.SagSAMLSignedAssertion;
import com.zallador.security.identity.util.SynchronizedPassiveExpiringCache;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml1.core.Attribute;
import org.opensaml.saml1.core.AttributeStatement;
import org.opensaml.saml1.core.AttributeValue;
import org.opensaml.saml1.core.AuthenticationStatement;
import org.opensaml.saml1.core.Conditions;
import org.opensaml.saml1.core.ConfirmationMethod;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Subject;
import org.opensaml.saml1.core.SubjectConfirmation;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Both parsing and issuing call assertActive first, and issuing also calls assertCanIssue, so an
 * inactive or signing-incapable engine rejects work before any XML is touched.
 */
public class SAML1AssertionEngine extends AbstractSAMLAssertionEngine implements
        InternalSecurityTokenService {

    private static final Logger logger = LogMgr.getInstance().getLogger(
					 SAML1AssertionEngine.class);

    /**
     * Resource names handed to SAMLBootstrap in the static initializer; they register the XML
     * tooling, signature, encryption and SAML 1 assertion and protocol object providers that the
     * builder, marshaller and unmarshaller factories below look up.
     */
    private static String[] xmlToolingConfigs = {
        "/default-config.xml",
        
        "/schema-config.xml",
        
        "/signature-config.xml",
        "/signature-validation-config.xml",
        
        "/encryption-config.xml",
        "/encryption-validation-config.xml",

        "/saml1-assertion-config.xml",
        "/saml1-core-validation-config.xml",
        
        "/saml1-protocol-config.xml",
        
    };
    
    /**
     * Performs a one-time init of the library
     */
    static {        
        // Runs once when the class is loaded, so every instance shares one library setup.
        try {
            SAMLBootstrap.bootstrap(xmlToolingConfigs);
            
        } catch (ConfigurationException e) {
            // A bootstrap failure is only logged and the class still loads, so later calls surface
            // the problem as errors of their own.
            logger.error("SINSSE0017");
        }
    }

    /**
     * Creates a new instance
     * 
     * @param keystoreFile keystore file (may be null)
     * @param keystoreType keystore type (may be null)
     * @param keystorePass keystore password (may be null)
     * @param keyAlias certificate alias
     * @param keyPass certificate password
     * @param truststoreFile truststore file (may be null)
     * @param truststoreType truststore type (may be null)
     * @param truststorePass truststore password (may be null)
     * @param truststoreCertAlias truststore certificate alias used to sign incoming SAML assertions and perform validation
     * @param assertionCache synchronized cache of assertions (may be null unless single-sign-on capabilities are required)
     * @param assertionLifePeriodInSeconds assertion life period
     * @param ssoAssertionLifePeriodInSeconds SSO assertion life period
     * @param assertionSkewPeriodInSeconds accepted len of clock skew
     * @throws SagGeneralSecurityException thrown if any parameters are invalid
     */
	public SAML1AssertionEngine(File keystoreFile, String keystoreType, char[] keystorePass, String keyAlias, char[] keyPass, 
                                File truststoreFile, String truststoreType, char[] truststorePass, String truststoreCertAlias,
                                SynchronizedPassiveExpiringCache assertionCache, int assertionLifePeriodInSeconds, int ssoAssertionLifePeriodInSeconds, int assertionSkewPeriodInSeconds) 
        throws SagGeneralSecurityException {
        
        // All parameters, including the optional cache, go to the base engine, which backs the
        // getCache, getSkewPeriodInSeconds, getLifePeriodInSeconds and
        // getSSOAssertionLifePeriodInSeconds getters used below.
        super(keystoreFile, keystoreType, keystorePass, keyAlias, keyPass, truststoreFile, truststoreType, truststorePass, truststoreCertAlias, assertionCache, assertionLifePeriodInSeconds, ssoAssertionLifePeriodInSeconds, assertionSkewPeriodInSeconds);
    }
    
	/**
	 * Parses SAML1 assertion
	 * 
	 * @param parsedSAML1DOM
	 *            parsed SAML1 assertion element (must be of type
	 *            org.w3c.dom.Element)
	 * 
	 * @return parsed assertion
	 * @throws SagGeneralSecurityException
	 *             thrown if the assertion has not been parsed correctly
	 */
	public SagSecurityToken parseAssertion(Element parsedSAML1DOM) throws SagGeneralSecurityException {
		assertActive();
		
		if (parsedSAML1DOM == null) {
			logger.debug("SAML assertion is null");
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"SAML assertion is null");
		}
		try {
			// The unmarshaller is chosen by the element's qualified name, so one call handles both
			// a bare Assertion and a Response.
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory()
								   .getUnmarshaller(parsedSAML1DOM);
			if (unmarshaller == null) {
				logger.debug("Cannot find SAML assertion");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Cannot find SAML assertion");
			}
			// The unmarshalled object also keeps a link to its DOM, which the Response branch
			// later uses to reach the inner assertion element.
			Object saml1Object = unmarshaller.unmarshall(parsedSAML1DOM);
			//main element is either an Assertion or a Response
			org.opensaml.saml1.core.Assertion saml1Assertion;
			if (saml1Object instanceof org.opensaml.saml1.core.Assertion) {
				saml1Assertion = (org.opensaml.saml1.core.Assertion) saml1Object;
			
				// A bare assertion must carry its own valid signature; a false result is turned
				// into an exception here, and an exception thrown by the check propagates to the
				// outer catch.
				if (!verifySAMLSignature(parsedSAML1DOM)) {
					logger.debug("parseAssertion returns NULL. SAML signature is invalid.");
					throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR, 
						"SAML signature is invalid");
				}
			} else if (saml1Object instanceof Response) {
				// Only the first assertion of a Response is used; any further assertions are
				// ignored.
				Response saml1Response = (Response) saml1Object;
				if (saml1Response.getAssertions().isEmpty()) {
					logger.debug("No SAML assertion found in response");
					throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"No SAML assertion found in response");
				}
				saml1Assertion = saml1Response.getAssertions().get(0);
				//find assertion element
				Element assertionElement = saml1Assertion.getDOM();
				if (assertionElement == null) {
					logger.debug("Cannot find SAML assertion XML element");
					throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Cannot find SAML assertion XML element");
				}
				
				//assertion or response should be signed
				boolean validReponseSignature = false;
				// For a Response, either the response signature or the assertion signature is
				// enough. Each check's exception is swallowed and counts as invalid, so a failure
				// in one does not stop the other from being tried.
				boolean validAssertionSignature = false;
				try {
					validReponseSignature = verifySAMLSignature(parsedSAML1DOM);
					if (!validReponseSignature)
						logger.debug("SAML signature of the response is invalid.");
				} catch (SagGeneralSecurityException e) {
				}
				
				try {
					validAssertionSignature = verifySAMLSignature(assertionElement);
					if (!validAssertionSignature)
						logger.debug("SAML signature of the assertion is invalid.");
				} catch (SagGeneralSecurityException e) {
				}
				// The request is rejected only when both checks failed, for example an unsigned
				// response wrapping an unsigned assertion.
				if (!validReponseSignature && !validAssertionSignature) {
					throw new SagGeneralSecurityException(
							SagGeneralSecurityException.IDP_ERROR,  
							"SAML signature of the assertion is invalid");
				}
			} else {
				logger.debug("Cannot find SAML assertion");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Cannot find SAML assertion");
			}
			SagSAMLSignedAssertion samlSignAsset = new SagSAMLSignedAssertion();

			// Taken before validation and recorded later as the token's last validation time.
			Calendar currentcal = Calendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			List<AuthenticationStatement> authStatements;
			List<AttributeStatement> attrStatements;
				
			authStatements = saml1Assertion.getAuthenticationStatements();
			attrStatements = saml1Assertion.getAttributeStatements();
				
			// The subject comes from the first authentication statement and, if that gives
			// nothing, from the first attribute statement. Later statements are never consulted
			// for the name.
			NameIdentifier nameID = null;
			if (!authStatements.isEmpty()) {
				Subject subj = authStatements.get(0).getSubject();
				if (subj != null)
					nameID = subj.getNameIdentifier();
			}
			if (!attrStatements.isEmpty() && nameID == null) {
				Subject subj = attrStatements.get(0).getSubject();
				if (subj != null)
					nameID = subj.getNameIdentifier();
			}
			if (nameID == null) {
				logger.debug("SAML assertion does not contain NameID. It is needed to create SagUserPrincipal name. Please configure your IDP to send NameID claim.");
				throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR,
					"SAML assertion does not contain NameID");
			}
			// A missing NotBefore falls back to the issue instant, but NotOnOrAfter has no
			// fallback and is required.
			Conditions conditions = saml1Assertion.getConditions();
			DateTime notBefore = conditions != null ? conditions.getNotBefore() : null;
			if (notBefore == null) {
				notBefore = saml1Assertion.getIssueInstant();
			}
			DateTime notOnOrAfter = conditions != null ? conditions.getNotOnOrAfter() : null;
			if (notOnOrAfter == null) {
				logger.debug("SAML assertion does not contain NotOnOrAfter condition");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion does not contain NotOnOrAfter condition");
			}
			// The window is widened by the skew on both sides. For example, with NotBefore
			// 10:00:00, NotOnOrAfter 10:05:00 and a skew of 60 seconds, the assertion is accepted
			// from 09:59:00 through 10:06:00.
			DateTime beginTime = notBefore
					.minusSeconds(getSkewPeriodInSeconds());
			DateTime endTime = notOnOrAfter
					.plusSeconds(getSkewPeriodInSeconds());

			if (beginTime.isAfterNow()) {
				logger.error("SINSSE0018");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion not yet valid");
			}
			// isBeforeNow means a token is still accepted at exactly the widened end time and
			// rejected one instant later.
			if (endTime.isBeforeNow()) {
				logger.error("SINSSE0018");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion already expired");
			}
			// Checked for null or empty only after all attributes are processed, so a UseOnce
			// entry may already have been put into the cache by then.
			String uID = nameID.getNameIdentifier();
			SagUserPrincipal userPrinc = new SagUserPrincipal();
			// Groups from every Groups attribute in every statement are collected in document
			// order; duplicate names are kept.
			List<String> groups = new ArrayList<String>();
			// One permission list per role name. If the same role appears in several attributes,
			// the later list replaces the earlier one.
			Map<String, List<String>> roles = new HashMap<String, List<String>>();
			if (!attrStatements.isEmpty()) {
				Iterator<AttributeStatement> iter = attrStatements.iterator();
				while (iter.hasNext()) {
					AttributeStatement stmt = iter.next();
					List<Attribute> attributes = stmt.getAttributes();
					Iterator<Attribute> iterAttr = attributes.iterator();
					while (iterAttr.hasNext()) {
						Attribute attribute = iterAttr.next();
						String attributeName = attribute.getAttributeName();
						Iterator<XMLObject> values = attribute
								.getAttributeValues().iterator();

						// Attribute names are compared case-insensitively for Groups and UseOnce,
						// but the RoleName: prefix must match case exactly.
						if ("Groups".equalsIgnoreCase(attributeName)) {
							// Groups
							if (logger.isDebugEnabled())
								logger.debug("Groups found");
							// Values may arrive as generic XSAny or typed XSString, depending on
							// how the issuer declared them. Any other value type is logged and
							// skipped.
							while (values.hasNext()) {
								XMLObject value = values.next();
								if (value instanceof XSAny) {
									XSAny grName = (XSAny) value;
									groups.add(grName.getTextContent());
								} else if (value instanceof XSString) {
									XSString grName = (XSString) value;
									groups.add(grName.getValue());
								} else {
									if (logger.isDebugEnabled())
										logger.debug("Unsupported type "
												+ value.getClass()
														.getSimpleName());
								}
							}
						} else if (attributeName.startsWith("RoleName:")) {
							// Roles
							String roleName = attributeName.substring("RoleName:".length());
							if (logger.isDebugEnabled())
								logger.debug("Role " + roleName + " found"); 
							
							// Every value of a role attribute becomes one permission; the role
							// name is whatever follows the prefix, e.g. "RoleName:admin" gives
							// role "admin".
							List<String> permissions = new ArrayList<String>();
							while (values.hasNext()) {
								XMLObject value = values.next();
								if (value instanceof XSAny) {
									XSAny permName = (XSAny) value;
									permissions.add(permName.getTextContent());
								} else if (value instanceof XSString) {
									XSString permName = (XSString) value;
									permissions.add(permName.getValue());
								} else {
									if (logger.isDebugEnabled())
										logger.debug("Unsupported type "
												+ value.getClass()
														.getSimpleName()); 
								}
							}
							// A value without content (a role issued without permissions) is no permission.
							permissions.removeIf(p -> p == null);
							roles.put(roleName, permissions);
						} else if ("UseOnce".equalsIgnoreCase(attributeName)) {
							// A UseOnce attribute makes the assertion single-use: its ID is stored
							// in the shared cache, and a second presentation within the cache
							// lifetime is refused.
							if (logger.isDebugEnabled())
								logger.debug("SSO assertion is presented");
							// Check that the assertion has not been used before
							SynchronizedPassiveExpiringCache cache = 
								getCache();
							
							// Single-use checking cannot be done without a cache, so such an
							// assertion is refused when the engine was built without one.
							if (cache == null) {
								throw new SagGeneralSecurityException(
										SagGeneralSecurityException.IDP_ERROR,
										"Assertion cache is not set");
							}
							
							final String assertionID = saml1Assertion.getID();
							// putIfAbsent checks and inserts in one step, so two concurrent
							// requests with the same assertion ID cannot both pass.
							if (!cache.putIfAbsent(assertionID, saml1Assertion)) {
								// Cannot accept because such assertion is already in cache
								logger.error("SINSSE0019");
								throw new SagGeneralSecurityException(
										SagGeneralSecurityException.IDP_ERROR,
										"SSO validation failed. SSO Assertion has already been used.");
							}
							// Issue a warning if SSO assertion expires from cache
							// before the assertion itself expires, so that it might be
							// possible for a client to resubmit the assertion.
							final long cacheTimeToLiveInSeconds = TimeUnit.MILLISECONDS.toSeconds(cache.getTimeToLiveMillis());
							// For example, a cache time to live of 300000 ms is 300 seconds. If
							// the SSO life period is 600 seconds, the ID could be evicted while
							// the assertion is still valid, so a warning is logged.
							if (cacheTimeToLiveInSeconds < getSSOAssertionLifePeriodInSeconds())
								logger.warn(LogMessageReader
										.getUnlocalizedMessage(
												"SINSSW0043",
												new Object[] { cacheTimeToLiveInSeconds,
														getSSOAssertionLifePeriodInSeconds()}));
						} else {
							// Other Attributes
							if (logger.isDebugEnabled())
								logger.debug("Attribute " + attributeName
										+ " found");
							// Only the first value of any other attribute is kept; further values
							// are ignored.
							if (values.hasNext()) {
								XMLObject value = values.next();
								if (value instanceof XSAny) {
									XSAny attrValue = (XSAny) value;
									samlSignAsset.addAttribute(attributeName,
											attrValue.getTextContent());
								} else if (value instanceof XSString) {
									XSString attrValue = (XSString) value;
									samlSignAsset.addAttribute(attributeName,
											attrValue.getValue());
								} else {
									if (logger.isDebugEnabled())
										logger.debug("Unsupported type "
												+ value.getClass()
														.getSimpleName());
								}
							}
						}
					}
				}
			}
			if (uID == null || "".equalsIgnoreCase(uID)) {
				logger.error("SINSSE0028");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Missing user ID in the assertion");
			}
			// The name comes from the NameIdentifier text, and the principal is marked
			// authenticated only after signature, time and replay checks have all passed.
			userPrinc.setName(uID);
			userPrinc.setAuthenticated(true);
			samlSignAsset.setSagUserPrincipal(userPrinc);

			// One group principal per collected group name, in collection order.
			if (!groups.isEmpty()) {
				SagGroupPrincipal[] grPrinc = new SagGroupPrincipal[groups.size()];
				 Object obj[] = groups.toArray(new String[groups.size()]);
				for (int i = 0; i < obj.length; i++) {
					grPrinc[i] = new SagGroupPrincipal();
					grPrinc[i].setName((String)obj[i]);
				}
				samlSignAsset.setSagGroupPrincipals(grPrinc);
			}

			// Role principals follow the HashMap key order, which is unspecified.
			if (!roles.isEmpty()) {
				SagRolePrincipal[] rolePrinc = new SagRolePrincipal[roles.size()];
				Object obj[] = roles.keySet().toArray(new String[roles.size()]);
				// The permissions of all roles are joined into one comma-separated string. For
				// example, admin=[read,write] and user=[read] build "read,write,read," and the
				// trailing comma is then cut off, leaving "read,write,read" in some key order.
				String allPermissions = "";
				for (int i = 0; i < obj.length; i++) {
					rolePrinc[i] = new SagRolePrincipal();
					rolePrinc[i].setName((String)obj[i]);
					
					for(String perm: roles.get(obj[i])) {
						allPermissions = allPermissions + perm + ",";
					}
				}
				samlSignAsset.setSagRolePrincipals(rolePrinc);
				
				// Stays empty when every role had no permissions; in that case no permissions
				// property is set.
				if (allPermissions.length() > 0) {
					allPermissions = allPermissions.substring(0, 
							allPermissions.length() - 1);
						
					samlSignAsset.getSagUserPrincipal().setProperty("permissions", allPermissions);
				}
			}

			samlSignAsset.setLastValidationTime(currentcal.getTime());
			// Stores the effective window without the skew: NotBefore (or the issue instant) and
			// NotOnOrAfter.
			samlSignAsset.setNotBefore(notBefore.toDate());
			samlSignAsset.setNotAfter(notOnOrAfter.toDate());
			samlSignAsset.setType(SagSAMLSignedAssertion.SAML1_TYPE);
			if (logger.isDebugEnabled())
				logger.debug("Return: " + samlSignAsset);
			return samlSignAsset;
		} catch (UnmarshallingException ume) {
			// Both catches log SINSSE0029 and rethrow a new IDP_ERROR exception. Every
			// SagGeneralSecurityException raised above therefore reaches callers wrapped as the
			// cause of another one.
			logger.error("SINSSE0029", ume);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"UnmarshallingException while parsing assertion",ume);
		} catch (SagGeneralSecurityException sgse) {
			logger.error("SINSSE0029", sgse);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"SagGeneralSecurityException while parsing assertion",sgse);
		}
		
	}

	/**
	 * Builds a SAML 1.1 assertion for userID with one authentication statement and one attribute
	 * statement, marshals it, signs it with the engine's key and returns it as an XML string. The
	 * attribute names it writes are the ones parseAssertion reads back. Attribute keys equal to
	 * "Groups" or "UseOnce", or starting with "RoleName:", would be read back as groups,
	 * single-use markers or roles.
	 */
	protected String generateAssertion(String userID, String[] groups, Map<String, String> roles, 
	                                   Map<String, String> attributes, boolean isSSO) throws SagGeneralSecurityException {
		assertActive();

		// An empty or null user ID is refused with SAML_ISSUE_ERROR, because parseAssertion would
		// reject such an assertion anyway.
		if (userID == null || "".equals(userID)) {
			if (logger.isDebugEnabled())
				logger
						.debug("SAML1AssertionEngine:issueAssertion(): userID is null or empty.");
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.SAML_ISSUE_ERROR,
					"userID is null or empty.");
		}
		if (logger.isDebugEnabled())
			logger.debug("SAML1AssertionEngine:issueAssertion(): userID = "
					+ userID);

		if (groups == null) {
			if (logger.isDebugEnabled())
				logger
						.debug("SAML1AssertionEngine:issueAssertion(): groups are null");
		} else if (groups.length == 0) {
			if (logger.isDebugEnabled())
				logger
						.debug("SAML1AssertionEngine:issueAssertion(): groups are empty");
		} else {
			if (logger.isDebugEnabled())
				logger
						.debug("SAML1AssertionEngine:issueAssertion(): groups =  "
								+ Arrays.asList(groups).toString());
		}

		// Runs after the argument checks and logging, so a missing user ID is reported even when
		// the engine cannot issue.
		assertCanIssue();

		XMLObjectBuilderFactory builderFactory = 
			Configuration.getBuilderFactory();
		Element samlElement = null;
		try {
			// Gives each assertion a random ID; parseAssertion uses this ID as the replay-cache
			// key for single-use assertions.
			SecureRandomIdentifierGenerator idGenerator = new SecureRandomIdentifierGenerator();

			DateTime now = new DateTime();
			org.opensaml.saml1.core.Assertion assertion = (org.opensaml.saml1.core.Assertion) 
				builderFactory
				.getBuilder(org.opensaml.saml1.core.Assertion.DEFAULT_ELEMENT_NAME)
				.buildObject(org.opensaml.saml1.core.Assertion.DEFAULT_ELEMENT_NAME);
			assertion.setVersion(SAMLVersion.VERSION_11);
			assertion.setID(idGenerator.generateIdentifier());
			assertion.setIssueInstant(now);
			// A fixed issuer string is written; parseAssertion does not check the issuer.
			assertion.setIssuer("SAG internal issuer");

			// The confirmation method is holder-of-key and the authentication method is password;
			// both are fixed and not derived from the inputs.
			ConfirmationMethod confirmationMethod = 
				(ConfirmationMethod) builderFactory
					.getBuilder(
							ConfirmationMethod.DEFAULT_ELEMENT_NAME)
					.buildObject(
							ConfirmationMethod.DEFAULT_ELEMENT_NAME);

			confirmationMethod
					.setConfirmationMethod(
							"urn:oasis:names:tc:SAML:1.0:cm:holder-of-key");

			SubjectConfirmation subjectConfirmation = (SubjectConfirmation) builderFactory
					.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME)
					.buildObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
			subjectConfirmation.getConfirmationMethods().add(
					confirmationMethod);

			NameIdentifier nameId = (NameIdentifier) builderFactory
					.getBuilder(NameIdentifier.DEFAULT_ELEMENT_NAME)
					.buildObject(NameIdentifier.DEFAULT_ELEMENT_NAME);
			nameId.setNameIdentifier(userID);
			nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			
			Subject subject = (Subject) builderFactory.getBuilder(
					Subject.DEFAULT_ELEMENT_NAME).buildObject(
					Subject.DEFAULT_ELEMENT_NAME);
			subject.setSubjectConfirmation(subjectConfirmation);
			subject.setNameIdentifier(nameId);

			AuthenticationStatement authnStmt = (AuthenticationStatement) builderFactory
					.getBuilder(
							AuthenticationStatement.DEFAULT_ELEMENT_NAME)
					.buildObject(
							AuthenticationStatement.DEFAULT_ELEMENT_NAME);
			authnStmt.setAuthenticationInstant(now);
			authnStmt.setSubject(subject);
			authnStmt
					.setAuthenticationMethod("urn:oasis:names:tc:SAML:1.0:am:password");

			// The end time counts from when this calendar is created, just after now. For example,
			// with a life period of 300 seconds, NotOnOrAfter is about now plus 300 seconds. The
			// SSO life period is used instead when isSSO is set.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (isSSO) {
			    cal.add(Calendar.SECOND, getSSOAssertionLifePeriodInSeconds());
			}
			else {
			    cal.add(Calendar.SECOND, getLifePeriodInSeconds());
			}
			
			
			assertion.getAuthenticationStatements().add(authnStmt);

			Conditions conditions = (Conditions) builderFactory.getBuilder(
					Conditions.DEFAULT_ELEMENT_NAME).buildObject(
					Conditions.DEFAULT_ELEMENT_NAME);
			// Both bounds are written in UTC. parseAssertion requires NotOnOrAfter, so it is
			// always set here.
			conditions.setNotBefore(new DateTime(now, DateTimeZone.UTC));
			conditions.setNotOnOrAfter(new DateTime(cal, DateTimeZone.UTC));
			assertion.setConditions(conditions);

			// This statement is added even when it has no attributes. Its subject is not set, so
			// parseAssertion takes the name from the authentication statement.
			AttributeStatement attrStmt = (AttributeStatement) builderFactory
					.getBuilder(
							org.opensaml.saml1.core.AttributeStatement.DEFAULT_ELEMENT_NAME)
					.buildObject(
							AttributeStatement.DEFAULT_ELEMENT_NAME);

			// The UseOnce marker is what makes parseAssertion record the assertion ID and reject a
			// second use.
			if (isSSO) {
			    Attribute attr = (Attribute) builderFactory.getBuilder(
			            Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			    attr.setAttributeName("UseOnce");
			    attr.setAttributeNamespace("http://namespaces.zallador.com/saml/useonce/");
			    XSString attrValue = (XSString) builderFactory.getBuilder(
			            XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
			            XSString.TYPE_NAME);
			    attrValue.setValue("TRUE");
			    attr.getAttributeValues().add(attrValue);
			    attrStmt.getAttributes().add(attr);
			}
			
			// All groups go into one Groups attribute with one string value each, in array order.
			if (groups != null && groups.length > 0) {
				Attribute attr = (Attribute) builderFactory
						.getBuilder(Attribute.DEFAULT_ELEMENT_NAME)
						.buildObject(
								Attribute.DEFAULT_ELEMENT_NAME);

				attr.setAttributeName("Groups");

				for (String groupName : groups) {

					XSString attrValue = (XSString) builderFactory
							.getBuilder(XSString.TYPE_NAME)
							.buildObject(
									AttributeValue.DEFAULT_ELEMENT_NAME,
									XSString.TYPE_NAME);
					
					attrValue.setValue(groupName);
					attr.getAttributeValues().add(attrValue);
				}
				attrStmt.getAttributes().add(attr);
			}
			
			if (roles != null && !roles.isEmpty()) {
			    for(Iterator<Map.Entry<String,String>> iter = roles.entrySet().iterator(); iter.hasNext(); ) {
				    Map.Entry<String,String> entry = iter.next();
				    Attribute attr = (Attribute) builderFactory.getBuilder(
				            Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
				    // One attribute per role with a single value; parseAssertion reads that value
				    // back as a one-element permission list (an empty one where the value is absent).
				    attr.setAttributeName("RoleName:" + entry.getKey());
				    // Each value is an XSString, which parseAssertion reads through getValue.
				    XSString attrValue = (XSString) builderFactory.getBuilder(
				            XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, 
				            XSString.TYPE_NAME);
				    attrValue.setValue(entry.getValue());
				    attr.getAttributeValues().add(attrValue);
				    attrStmt.getAttributes().add(attr);
				}
			}

			// Each free attribute becomes a single-valued attribute named by its key;
			// parseAssertion keeps only the first value of such attributes.
			if (attributes != null && !attributes.isEmpty()) {
			    for(Iterator<Map.Entry<String,String>> iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
				    Map.Entry<String,String> entry = iter.next();
				    Attribute attr = (Attribute) builderFactory.getBuilder(
				            Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
				    attr.setAttributeName(entry.getKey());
				    XSString attrValue = (XSString) builderFactory.getBuilder(
				            XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, 
				            XSString.TYPE_NAME);
				    attrValue.setValue(entry.getValue());
				    attr.getAttributeValues().add(attrValue);
				    attrStmt.getAttributes().add(attr);
				}
			}
			
			// Added after all attributes are filled in, so the marshaller below sees the full
			// content.
			assertion.getAttributeStatements().add(attrStmt);
			
			// Marshalling creates the DOM that signing works on, so it must come before
			// signSAMLObject. Any change to the objects after this point would not reach the
			// signed DOM.
			org.opensaml.Configuration.getMarshallerFactory()
			.getMarshaller(assertion).marshall(
					assertion);
			samlElement = assertion.getDOM();

			// AssertionID is the attribute that holds the ID of a SAML 1 assertion, so it is named
			// here as the ID for the signature to reference.
			signSAMLObject(samlElement, "AssertionID");
			
			// serialize with no context classloader set; the original
			// one is restored afterwards
			ClassLoader cll = Thread.currentThread()
					.getContextClassLoader();
			Thread.currentThread().setContextClassLoader(null);
			try {
				return XMLHelper.nodeToString(samlElement);
			} catch (Exception exc) {
				logger.error("SINSSE0030", exc);
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"XMLHelper.nodeToString failed. ", exc);
			} finally {
				// Restoring in finally keeps the caller's thread class loader even when
				// serialization throws.
				Thread.currentThread().setContextClassLoader(cll);
			}

		} catch (GeneralSecurityException gse) {
			// Signing and marshalling failures are each logged under their own code and rethrown
			// as IDP_ERROR with the cause attached.
			logger.error("SINSSE0030", gse);
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR, "", gse);
		} catch (XMLSignatureException xmlse) {
			logger.error("SINSSE0031", xmlse);
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR, "", xmlse);
		} catch (MarshalException me) {
			logger.error("SINSSE0032", me);
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR, "", me);
		} catch (MarshallingException me) {
			logger.error("SINSSE0033", me);
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR, "", me);
		}
	}

	/**
	 * Returns the SAML version understood by this internal security token
	 * service.
	 * 
	 * @return SAML version in String representation.
	 */
	public String getSAMLVersion() {
		// Matches the VERSION_11 set on every assertion built by generateAssertion.
		return "1.1";
	}
}
