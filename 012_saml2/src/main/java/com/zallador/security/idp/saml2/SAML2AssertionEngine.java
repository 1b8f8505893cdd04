/*
 * Issues and reads SAML 2.0 assertions for an internal token service. generateAssertion builds an
 * OpenSAML Assertion with the user's NameID, a validity window, a Groups attribute, one RoleName:
 * attribute per role, an optional UseOnce marker and free-form attributes, then marshals it, signs
 * its DOM and returns it as a string. parseAssertion takes a DOM element holding an Assertion or a
 * Response, requires a valid signature, checks the subject and the time window, and rejects a
 * reused UseOnce assertion through the shared cache. It then maps the attribute names that
 * generateAssertion writes back into user, group and role principals on a SagSAMLSignedAssertion.
 */
package com.zallador.security.idp.saml2;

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
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Engine for SAML 2.0 tokens. It declares no instance state of its own, so keys, the replay cache
 * and the life periods all come from the superclass.
 */
public class SAML2AssertionEngine extends AbstractSAMLAssertionEngine implements InternalSecurityTokenService {

	private static final Logger logger = LogMgr.getInstance().getLogger(
			SAML2AssertionEngine.class);

	/**
	 * Classpath resources handed to the OpenSAML bootstrap; together they register the builders,
	 * marshallers and unmarshallers that both methods look up through Configuration.
	 */
	private static String[] xmlToolingConfigs = { "/default-config.xml",
			"/schema-config.xml", "/signature-config.xml",
			"/signature-validation-config.xml", "/encryption-config.xml",
			"/encryption-validation-config.xml", "/saml2-assertion-config.xml",
			"/saml2-core-validation-config.xml", "/saml2-protocol-config.xml" };

	static {
		// Runs once, when the class is loaded. A ConfigurationException is only logged, so the
		// class still loads and a failure shows up later, when a builder or unmarshaller lookup is
		// made.
		try {
			SAMLBootstrap.bootstrap(xmlToolingConfigs);
		} catch (ConfigurationException e) {
			logger.error("SINSSE0017");
		}
	}

	/**
	 * Passes every argument to the superclass unchanged. The cache and the three periods come back
	 * through getCache and the period getters used in both methods.
	 */
	public SAML2AssertionEngine(File keystoreFile, String keystoreType,
			char[] keystorePass, String keyAlias, char[] keyPass,
			File truststoreFile, String truststoreType,
			char[] truststorePass, String truststoreCertAlias,
			SynchronizedPassiveExpiringCache assertionCache,
			int assertionLifePeriodInSeconds,
			int ssoAssertionLifePeriodInSeconds,
			int assertionSkewPeriodInSeconds)
			throws SagGeneralSecurityException {
		super(keystoreFile, keystoreType, keystorePass, keyAlias, keyPass,
				truststoreFile, truststoreType, truststorePass, truststoreCertAlias,
				assertionCache, assertionLifePeriodInSeconds,
				ssoAssertionLifePeriodInSeconds, assertionSkewPeriodInSeconds);
	}

	/**
	 * Turns a signed SAML element into a SagSAMLSignedAssertion. The steps run in a fixed order:
	 * unmarshal, check the signature, check the subject and NameID, check the time window, read
	 * the attributes (including the replay check), then build the principals. Every rejection is
	 * raised as an exception, and the method never returns null.
	 */
	@Override
	public SagSecurityToken parseAssertion(Element parsedSAML2DOM)
			throws SagGeneralSecurityException {
		// Called before the null check, so it applies even to a null element.
		assertActive();

		Assertion saml2Assertion = null;
		if (parsedSAML2DOM == null) {
			logger.debug("SAML assertion is null");
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.IDP_ERROR,
					"SAML assertion is null");
		}
		// The SagGeneralSecurityException catch at the end of this block also catches every
		// rejection thrown inside it. It logs that rejection and wraps it, so callers always get
		// the generic "while parsing assertion" message with the specific reason as the cause.
		try {
			UnmarshallerFactory unmarshallerFactory = Configuration
					.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory
					.getUnmarshaller(parsedSAML2DOM);
			// OpenSAML returns no unmarshaller when no unmarshaller is registered for the root
			// element, for example a non-SAML document.
			if (unmarshaller == null) {
				logger.debug("Cannot find SAML assertion");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Cannot find SAML assertion");
			}
			Object saml2Object = unmarshaller.unmarshall(parsedSAML2DOM);
			if (saml2Object instanceof Assertion) {
				saml2Assertion = (Assertion) saml2Object;
				// A bare assertion must carry its own valid signature. Unlike the Response branch,
				// an exception from the check is not caught here, so it goes straight to the outer
				// catch.
				if (!verifySAMLSignature(parsedSAML2DOM)) {
					logger.debug("parseAssertion returns NULL. SAML signature of the assertion is invalid.");
					throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML signature of the assertion is invalid");
				}
			} else if (saml2Object instanceof Response) {
				Response saml2Response = (Response) saml2Object;
				if (saml2Response.getAssertions().isEmpty()) {
					logger.debug("No SAML assertion found in response");
					throw new SagGeneralSecurityException(
							SagGeneralSecurityException.IDP_ERROR,
							"No SAML assertion found in response");
				} else {
					// Only the first assertion of a Response is read; any further assertions are
					// ignored.
					saml2Assertion = saml2Response.getAssertions().get(0);
					Element assertionElement = saml2Assertion.getDOM();
					if (assertionElement == null) {
						logger.debug("Cannot find SAML assertion XML element");
						throw new SagGeneralSecurityException(
								SagGeneralSecurityException.IDP_ERROR,
								"Cannot find SAML assertion XML element");
					}
					// either the response or the contained assertion must carry a valid signature
					boolean validReponseSignature = false;
					boolean validAssertionSignature = false;
					// Each check is wrapped on its own, so an exception from one still lets the
					// other run. Example: an unsigned response holding a signed assertion fails
					// the first check but passes the second, and is accepted.
					try {
						validReponseSignature = verifySAMLSignature(parsedSAML2DOM);
						if (!validReponseSignature) {
							logger.debug("SAML signature of the response is invalid.");	
						}
					} catch (SagGeneralSecurityException e) {
						// don't panic. response can be not signed
					}
					try {
						validAssertionSignature = verifySAMLSignature(assertionElement);
						if (!validAssertionSignature) {
							logger.debug("SAML signature of the assertion is invalid.");	
						}
					} catch (SagGeneralSecurityException e) {
						// don't panic. assertion can be not signed
					}
					if (!validReponseSignature && !validAssertionSignature) {
						throw new SagGeneralSecurityException(
							SagGeneralSecurityException.IDP_ERROR,
							"SAML signature of the assertion is invalid");
					}
				}
			} else {
				logger.debug("Cannot find SAML assertion");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"Cannot find SAML assertion");
			}
			Subject subj = saml2Assertion.getSubject();
			if (subj == null) {
				logger.debug("SAML assertion does not contain subject.");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion does not contain subject");
			}
			SubjectConfirmation subjConfirm = null;
			// Only the first subject confirmation is used, for its NameID and its time window
			// alike.
			if (subj.getSubjectConfirmations() != null
					&& !subj.getSubjectConfirmations().isEmpty()) {
				subjConfirm = subj.getSubjectConfirmations().get(0);
			}
			if (subjConfirm == null) {
				logger.debug("SAML assertion does not contain subject confirmations.");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion does not contain subject confirmations");
			}
			// The confirmation's NameID is preferred. generateAssertion puts the NameID only on
			// the confirmation, so its tokens never need the subject-level fallback.
			NameID nameID = subjConfirm.getNameID();
			if (nameID == null) {
				logger.debug("SAML assertion subject confirmation does not contain NameID. Will try to use assertion subject NameID.");
				nameID = subj.getNameID();
			}
			if (nameID == null) {
				logger.debug("SAML assertion does not contain NameID. It is needed to create SagUserPrincipal name. Please configure your IDP to send NameID claim.");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion does not contain NameID");
			}
			SagSAMLSignedAssertion samlSignAsset = new SagSAMLSignedAssertion();
			// Captured before the checks run; it becomes the last validation time at the end.
			Calendar currentcal = Calendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			SubjectConfirmationData subjData = subjConfirm
					.getSubjectConfirmationData();
			// notOnOrAfter is required. notBefore is optional and falls back to the assertion's
			// IssueInstant below.
			if (subjData == null || subjData.getNotOnOrAfter() == null) {
				logger.debug("SAML assertion subject confirmation does not contain notOnOrAfter.");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
						"SAML assertion subject confirmation does not contain notOnOrAfter");
			}
			DateTime notBefore = subjData.getNotBefore();
			if (notBefore == null) {
				notBefore = saml2Assertion.getIssueInstant();
			}
			DateTime notOnOrAfter = subjData.getNotOnOrAfter();
			// The skew widens the window at both ends. Example: notBefore 10:00:00, notOnOrAfter
			// 10:05:00 and a skew of 60 give 09:59:00 to 10:06:00. The token is rejected before
			// 09:59:00, accepted at exactly 10:06:00, and rejected after it.
			DateTime beginTime = notBefore
					.minusSeconds(getSkewPeriodInSeconds());
			DateTime endTime = notOnOrAfter.plusSeconds(getSkewPeriodInSeconds());
			if (beginTime.isAfterNow()) {
				logger.error("SINSSE0018");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
					"SAML assertion not yet valid");
			}
			if (endTime.isBeforeNow()) {
				logger.error("SINSSE0018");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.IDP_ERROR,
					"SAML assertion already expired");
			}
			List<String> groups = new ArrayList<String>();
			Map<String, List<String>> roles = new HashMap<String, List<String>>();
			// Read here but only checked after the attribute loop. A missing user ID is therefore
			// reported only after the attributes, including any UseOnce replay entry, have been
			// processed.
			String uID = nameID.getValue();
			SagUserPrincipal userPrinc = new SagUserPrincipal();
			List<AttributeStatement> attrStatements = saml2Assertion
					.getAttributeStatements();
			if (!attrStatements.isEmpty()) {
				for (Iterator<AttributeStatement> iter = attrStatements
						.iterator(); iter.hasNext();) {
					AttributeStatement stmt = iter.next();
					List<Attribute> attributes = stmt.getAttributes();
					for (Attribute attribute : attributes) {
						Iterator<XMLObject> values = attribute
								.getAttributeValues().iterator();
						// Attribute names are routed in this order: "Groups" matched ignoring
						// case, then the case-sensitive prefix "RoleName:", then "UseOnce"
						// ignoring case, and everything else last. Values are read as XSAny text
						// or XSString; any other value type is logged and skipped.
						if ("Groups".equalsIgnoreCase(attribute.getName())) {
							if (logger.isDebugEnabled()) {
								logger.debug("Groups found");
							}
							// Every value becomes a group, in document order, and duplicates are
							// kept.
							while (values.hasNext()) {
								XMLObject value = values.next();
								if (value instanceof XSAny) {
									XSAny grName = (XSAny) value;
									groups.add(grName.getTextContent());
								} else if (value instanceof XSString) {
									XSString grName = (XSString) value;
									groups.add(grName.getValue());
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Unsupported type " + value.getClass().getSimpleName());
									}
								}
							}
						} else if (attribute.getName().startsWith(
								"RoleName:")) {
							// The role name is what follows the prefix. Example: "RoleName:admin"
							// gives "admin". Because the map is keyed by this name, a second
							// attribute for the same role replaces the first one's permissions.
							String roleName = attribute.getName().substring(
								"RoleName:"
											.length());
							if (logger.isDebugEnabled()) {
								logger.debug("Role " + roleName + " found");
							}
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
									if (logger.isDebugEnabled()) {
										logger.debug("Unsupported type " + value.getClass().getSimpleName());
									}
								}
							}
							// A value without content (a role issued without permissions) is no permission.
							permissions.removeIf(p -> p == null);
							roles.put(roleName, permissions);
						} else if ("UseOnce"
								.equalsIgnoreCase(attribute.getName())) {
							if (logger.isDebugEnabled()) {
								logger.debug("SSO assertion is presented");
							}
							// The replay check needs the cache. Without one, an assertion marked
							// UseOnce is rejected instead of being accepted unchecked.
							SynchronizedPassiveExpiringCache cache = getCache();
							if (cache == null) {
								throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
										"Assertion cache is not set");
							}
							String assertionID = saml2Assertion.getID();
							// The assertion ID is the key. putIfAbsent reports false when the ID
							// is already stored, so the second presentation of the same SSO
							// assertion fails while the entry is still cached.
							if (!cache.putIfAbsent(assertionID, saml2Assertion)) {
								logger.error("SINSSE0019");
								throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
									"SSO validation failed. SSO Assertion has already been used.");
							}
							// The millisecond-to-second conversion truncates. Example: a
							// time-to-live of 299999 ms gives 299 s, which is below an SSO life of
							// 300 s and triggers the warning.
							long cacheTimeToLiveInSeconds = TimeUnit.MILLISECONDS.toSeconds(cache.getTimeToLiveMillis());
							if (cacheTimeToLiveInSeconds < getSSOAssertionLifePeriodInSeconds()) {
								logger.warn(LogMessageReader.getUnlocalizedMessage("SINSSW0043", 
										new Object[]{cacheTimeToLiveInSeconds, getSSOAssertionLifePeriodInSeconds()}));
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Attribute " + attribute.getName() + " found");
							}		
							// Only the first value of any other attribute is kept. An attribute
							// with no values adds nothing.
							if (values.hasNext()) {
								XMLObject value = values.next();
								if (value instanceof XSAny) {
									XSAny attrValue = (XSAny) value;
									samlSignAsset.addAttribute(attribute.getName(), attrValue.getTextContent());
								} else if (value instanceof XSString) {
									XSString attrValue = (XSString) value;
									samlSignAsset.addAttribute(attribute.getName(), attrValue.getValue());
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Unsupported type " + value.getClass().getSimpleName());
									}
								}
							}					
						}
					}
				}
			}
			// The same check as for an empty string, since ignoring case makes no difference for
			// "".
			if (uID == null || "".equalsIgnoreCase(uID)) {
				logger.error("SINSSE0028");
				throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
						"Missing user ID in the assertion");
			} 
			userPrinc.setName(uID);
			userPrinc.setAuthenticated(true);
			samlSignAsset.setSagUserPrincipal(userPrinc);
			// One group principal is created per collected name, in the same order, duplicates
			// included.
			if (!groups.isEmpty()) {
				SagGroupPrincipal[] grPrinc = new SagGroupPrincipal[groups
						.size()];
				Object[] obj = groups.toArray(new String[groups.size()]);
				for (int i = 0; i < obj.length; i++) {
					grPrinc[i] = new SagGroupPrincipal();
					grPrinc[i].setName((String) obj[i]);
				}
				samlSignAsset.setSagGroupPrincipals(grPrinc);
			}
			// Role principals follow the HashMap's key order, not the order of the attributes in
			// the document.
			if (!roles.isEmpty()) {
				SagRolePrincipal[] rolePrinc = new SagRolePrincipal[roles
						.size()];
				Object[] obj = roles.keySet().toArray(
						new String[roles.size()]);
				// All permissions of all roles are joined, comma-separated, in that same key
				// order. Example: admin=[read, write] and user=[view] give "read,write,view,". The
				// trailing comma is then cut. If every list is empty the string stays empty, and
				// no permissions property is set.
				String allPermissions = "";
				for (int i = 0; i < obj.length; i++) {
					rolePrinc[i] = new SagRolePrincipal();
					rolePrinc[i].setName((String) obj[i]);
					for (String perm : roles.get(obj[i])) {
						allPermissions += perm + ",";
					}
				}
				samlSignAsset.setSagRolePrincipals(rolePrinc);
				if (allPermissions.length() > 0) {
					allPermissions = allPermissions.substring(0, allPermissions.length() - 1);
					samlSignAsset.getSagUserPrincipal().setProperty("permissions", allPermissions);
				}
			}
			samlSignAsset.setLastValidationTime(currentcal.getTime());
			// These are the bounds as stated in the assertion, without the skew allowance used for
			// the check above.
			samlSignAsset.setNotBefore(notBefore.toDate());
			samlSignAsset.setNotAfter(notOnOrAfter.toDate());
			samlSignAsset.setType(SagSAMLSignedAssertion.SAML2_TYPE);
			if (logger.isDebugEnabled()) {
				logger.debug("Return: " + samlSignAsset);
			}
			return samlSignAsset;
		} catch (UnmarshallingException e) {
			logger.error("SINSSE0029", e);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
				"UnmarshallingException while parsing assertion", e);
		} catch (SagGeneralSecurityException e) {
			logger.error("SINSSE0029", e);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
				"SagGeneralSecurityException while parsing assertion", e);
		}
	}

	/**
	 * Builds, signs and serializes an assertion for one user. The attribute names written here
	 * ("UseOnce", "Groups", "RoleName:" plus the role) are the ones parseAssertion routes by. The
	 * NameID and the confirmation data go where parseAssertion looks first, so a token issued here
	 * passes the subject checks there.
	 */
	@Override
	public String generateAssertion(final String userID,
			final String[] groups,
			final Map<String, String> roles,
			final Map<String, String> attributes, final boolean isSSO) throws SagGeneralSecurityException {
		assertActive();
		String stringAssertion = null;
		// A null or empty user ID is rejected before the issuing check and before any object is
		// built.
		if (userID == null || "".equals(userID)) {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2AssertionEngine:issueAssertion(): userID is null or empty.");
			}
			throw new SagGeneralSecurityException(SagGeneralSecurityException.SAML_ISSUE_ERROR, "userID is null or empty.");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SAML2AssertionEngine:issueAssertion(): userID = " + userID);
		}
		if (groups == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2AssertionEngine:issueAssertion(): groups are null");
			}
		} else if (groups.length == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2AssertionEngine:issueAssertion(): groups are empty");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2AssertionEngine:issueAssertion(): groups =  " + Arrays.asList(groups).toString());
			}
		}
		assertCanIssue();
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		Element samlElement = null;
		try {
			SecureRandomIdentifierGenerator idGenerator = new SecureRandomIdentifierGenerator();
			// One instant is shared by the IssueInstant, the AuthnInstant and the confirmation's
			// notBefore. The end time is taken from a separate UTC Calendar read just afterwards.
			DateTime now = new DateTime();

			Assertion assertion = (Assertion) builderFactory.getBuilder(
					Assertion.DEFAULT_ELEMENT_NAME).buildObject(
					Assertion.DEFAULT_ELEMENT_NAME);
			assertion.setVersion(SAMLVersion.VERSION_20);
			// The generator yields a fresh random ID for each assertion. parseAssertion uses this
			// ID as the replay-cache key for SSO tokens.
			assertion.setID(idGenerator.generateIdentifier());
			assertion.setIssueInstant(now);

			Issuer issuer = (Issuer) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME).buildObject(Issuer.DEFAULT_ELEMENT_NAME);
			issuer.setValue("SAG internal issuer");
			assertion.setIssuer(issuer);

			AuthnStatement authnStmt = (AuthnStatement) builderFactory
					.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME)
					.buildObject(AuthnStatement.DEFAULT_ELEMENT_NAME);
			authnStmt.setAuthnInstant(now);
			// The end is now plus the SSO or the normal life period. Example: 12:00:00 UTC with a
			// life of 3600 s gives 13:00:00. It is used both as the session end and as the
			// confirmation's notOnOrAfter.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (isSSO) {
				cal.add(Calendar.SECOND, getSSOAssertionLifePeriodInSeconds());
			} else {
				cal.add(Calendar.SECOND, getLifePeriodInSeconds());
			}
			authnStmt.setSessionNotOnOrAfter(new DateTime(cal));
			assertion.getAuthnStatements().add(authnStmt);

			NameID nameId = (NameID) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME).buildObject(NameID.DEFAULT_ELEMENT_NAME);
			nameId.setValue(userID);
			nameId.setFormat(NameID.UNSPECIFIED);

			SubjectConfirmationData subjectConfirmationData = (SubjectConfirmationData) builderFactory
					.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME)
					.buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
			// notOnOrAfter is the field parseAssertion requires; without it every token issued
			// here would be rejected there.
			subjectConfirmationData.setNotBefore(new DateTime(now, DateTimeZone.UTC));
			subjectConfirmationData.setNotOnOrAfter(new DateTime(cal, DateTimeZone.UTC));

			SubjectConfirmation subjectConfirmation = (SubjectConfirmation) builderFactory
					.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME)
					.buildObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
			subjectConfirmation.setMethod(SubjectConfirmation.METHOD_HOLDER_OF_KEY);
			subjectConfirmation.setNameID(nameId);
			subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);

			Subject subject = (Subject) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME).buildObject(Subject.DEFAULT_ELEMENT_NAME);
			subject.getSubjectConfirmations().add(subjectConfirmation);
			
			assertion.setSubject(subject);
			
			AuthnContextClassRef authnCtxClassRef = (AuthnContextClassRef) builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME).buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			authnCtxClassRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
			AuthnContext authnCtx = (AuthnContext) builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME).buildObject(AuthnContext.DEFAULT_ELEMENT_NAME);
			authnCtx.setAuthnContextClassRef(authnCtxClassRef);
			authnStmt.setAuthnContext(authnCtx);
			

			AttributeStatement attrStmt = (AttributeStatement) builderFactory.getBuilder(
					AttributeStatement.DEFAULT_ELEMENT_NAME).buildObject(
					AttributeStatement.DEFAULT_ELEMENT_NAME);

			// parseAssertion checks only the name "UseOnce" and never the "TRUE" value.
			if (isSSO) {
				Attribute attr = (Attribute) builderFactory.getBuilder(
						Attribute.DEFAULT_ELEMENT_NAME).buildObject(
						Attribute.DEFAULT_ELEMENT_NAME);
				attr.setName("UseOnce");				
				attr.setNameFormat(Attribute.UNSPECIFIED);
				XSString attrValue = (XSString) builderFactory.getBuilder(
						XSString.TYPE_NAME).buildObject(
						AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				attrValue.setValue("TRUE");
				attr.getAttributeValues().add(attrValue);
				attrStmt.getAttributes().add(attr);
			}
			// All groups go into one attribute with one value per group. parseAssertion reads
			// every value of that attribute back.
			if (groups != null && groups.length > 0) {
				Attribute attr = (Attribute) builderFactory.getBuilder(
						Attribute.DEFAULT_ELEMENT_NAME).buildObject(
						Attribute.DEFAULT_ELEMENT_NAME);
				attr.setName("Groups");				
				attr.setNameFormat(Attribute.UNSPECIFIED);
				for (String groupName : groups) {
					XSString attrValue = (XSString) builderFactory.getBuilder(
							XSString.TYPE_NAME).buildObject(
							AttributeValue.DEFAULT_ELEMENT_NAME,
							XSString.TYPE_NAME);
					attrValue.setValue(groupName);
					attr.getAttributeValues().add(attrValue);
				}
				attrStmt.getAttributes().add(attr);
			}
			if (roles != null && !roles.isEmpty()) {
				for (Map.Entry<String,String> entry : roles.entrySet()) {
					Attribute attr = (Attribute) builderFactory.getBuilder(
							Attribute.DEFAULT_ELEMENT_NAME).buildObject(
							Attribute.DEFAULT_ELEMENT_NAME);
					// Each role becomes its own attribute with a single value, which is read back
					// as a one-entry permission list (an empty one where the value is absent).
					attr.setName("RoleName:"
							+ entry.getKey());
					attr.setNameFormat(Attribute.UNSPECIFIED);
					XSString attrValue = (XSString) builderFactory.getBuilder(
							XSString.TYPE_NAME).buildObject(
							AttributeValue.DEFAULT_ELEMENT_NAME,
							XSString.TYPE_NAME);
					attrValue.setValue(entry.getValue());
					attr.getAttributeValues().add(attrValue);
					attrStmt.getAttributes().add(attr);
				}
			}
			// Free-form attributes are written under their own names. A key of "Groups", "UseOnce"
			// or one starting with "RoleName:" would be read back by parseAssertion as groups, an
			// SSO marker or a role.
			if (attributes != null && !attributes.isEmpty()) {
				for (Map.Entry<String,String> entry : attributes.entrySet()) {
					Attribute attr = (Attribute) builderFactory.getBuilder(
							Attribute.DEFAULT_ELEMENT_NAME).buildObject(
							Attribute.DEFAULT_ELEMENT_NAME);
					attr.setName(entry.getKey());
					attr.setNameFormat(Attribute.UNSPECIFIED);
					XSString attrValue = (XSString) builderFactory.getBuilder(
							XSString.TYPE_NAME).buildObject(
							AttributeValue.DEFAULT_ELEMENT_NAME,
							XSString.TYPE_NAME);
					attrValue.setValue(entry.getValue());
					attr.getAttributeValues().add(attrValue);
					attrStmt.getAttributes().add(attr);
				}
			}
			// The statement is attached even when it holds no attributes.
			assertion.getAttributeStatements().add(attrStmt);
			
			MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();

			Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
			// Marshalling creates the DOM that getDOM returns. Signing and serialization both work
			// on that element, so the assertion must be complete before this point.
			marshaller.marshall(assertion);
			samlElement = assertion.getDOM();
			// Signing happens before serialization, so the returned string contains the signature.
			signSAMLObject(samlElement, "ID");
			// serialize without the caller's context class loader, restoring it afterwards
			ClassLoader cll = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(null);
			try {
				stringAssertion = XMLHelper.nodeToString(samlElement);
			} catch (Exception exc) {
				logger.error("SINSSE0030", exc);
				throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
						"XMLHelper.nodeToString failed. ", exc);
			} finally {
				Thread.currentThread().setContextClassLoader(cll);
			}
			return stringAssertion;
		} catch (GeneralSecurityException gse) {
			logger.error("SINSSE0030", gse);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"", gse);
		} catch (XMLSignatureException xmlse) {
			logger.error("SINSSE0031", xmlse);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"", xmlse);
		} catch (MarshalException me) {
			logger.error("SINSSE0032", me);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"", me);
		} catch (MarshallingException me) {
			logger.error("SINSSE0033", me);
			throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR,
					"", me);
		}
	}


	/**
	 * Fixed value naming the SAML version this engine handles.
	 */
	@Override
	public String getSAMLVersion() {
		return "2.0";
	}

}
