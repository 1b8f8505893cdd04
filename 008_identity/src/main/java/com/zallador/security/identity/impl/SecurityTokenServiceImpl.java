/*
 * Acts as a SAML 2.0 identity provider service: it parses and checks incoming AuthnRequests and
 * builds signed Responses, either a bare status Response or a success Response carrying one
 * assertion. Both paths look up the relying party configuration by entity ID through the injected
 * provider and fail when none exists. Incoming signatures are checked only when that configuration
 * lists verification certificates, while every Response produced is signed with a key loaded from
 * the identity provider keystore. Every Response and Assertion ID comes from one shared static
 * secure random generator. A Response must be marshalled before Signer.signObject runs, so each
 * one stays unsigned until the end.
 */
package com.zallador.security.identity.impl;

import com.zallador.security.identity.api.IDPConfiguration;
import com.zallador.security.identity.api.KeyProvider;
import com.zallador.security.identity.api.RelyingPartyConfiguration;
import com.zallador.security.identity.api.RelyingPartyConfigurationProvider;
import com.zallador.security.identity.api.SecurityTokenService;
import com.zallador.security.identity.api.SecurityTokenServiceException;
import com.zallador.security.identity.util.SecurityTokenServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusDetail;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.StatusDetailBuilder;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.Criteria;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.KeyStoreCredentialResolver;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.SignatureImpl;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state: the two final fields are set once in the constructor and only read
 * afterwards.
 */
public class SecurityTokenServiceImpl implements SecurityTokenService {
	
	private static final Logger LOG = LoggerFactory.getLogger(SecurityTokenServiceImpl.class);
	
	/**
	 * Message keys written to the error log at the failure point that uses each one; some are
	 * logged together with an argument such as the request ID, entity ID or algorithm.
	 */
	private static final String SINSSE0036= "SINSSE0036";
	
	private static final String SINSSE0040= "SINSSE0040";

	private static final String SINSSE0041= "SINSSE0041";

	private static final String SINSSE0037		= "SINSSE0037";
	
	private static final String SINSSE0042		= "SINSSE0042";

	private static final String SINSSE0044 = "SINSSE0044";
	
	private static final String SINSSE0045 = "SINSSE0045";
	
	private static final String SINSSE0046 = "SINSSE0046";
	
	private static final String SINSSE0047 = "SINSSE0047";
	
	private static final String SINSSE0048 = "SINSSE0048";
	
	private static final String SINSSE0049 = "SINSSE0049";
	
	private static final String SINSSE0014 = "SINSSE0014";
	
	private static final String SINSSE0064 = "SINSSE0064";
	
	/**
	 * Supplies the identity URL used as the Issuer value of every Response and Assertion, plus the
	 * token timeout and the signing key provider.
	 */
	private final IDPConfiguration 					idpConfiguration;
	
	/**
	 * Maps an entity ID, either a request issuer or a destination URL string, to relying party
	 * settings; a null answer is turned into an exception by findRelyingPartyConfiguration.
	 */
	private final RelyingPartyConfigurationProvider rpConfigurationProvider;
	
	/**
	 * Shared by all instances for Response and Assertion IDs and assigned once by the static
	 * initializer below.
	 */
	private static SecureRandomIdentifierGenerator  idsGenerator;

	static {
		// If the generator constructor throws, the error is logged with its code and the field
		// stays null; class loading itself does not fail.
		try {
			idsGenerator = new SecureRandomIdentifierGenerator();
			if (LOG.isDebugEnabled()) {
				LOG.debug("SecureRandomIdentifierGenerator: successfully initialized.");
			}
		} catch (Exception e) {
			LOG.error(SINSSE0036, e);
		} 
	}
	
	public SecurityTokenServiceImpl(final IDPConfiguration idpConfiguration,
									final RelyingPartyConfigurationProvider rpConfigurationProvider) {
		this.idpConfiguration = idpConfiguration;
		this.rpConfigurationProvider = rpConfigurationProvider;
	}

	/**
	 * Turns raw request XML into an AuthnRequest and rejects it unless it passes each check in
	 * order: parsing, mandatory fields, a known issuer, and, when certificates are configured for
	 * that issuer, a present signature with the expected algorithm that verifies against them. The
	 * returned parsed request is what the second generateResponse takes as its request argument.
	 */
	@Override
	public org.opensaml.saml2.core.AuthnRequest processAuthnRequest(String authnRequest) throws SecurityTokenServiceException {
		LOG.debug("Received Authentication Request {}", authnRequest);
		
		AuthnRequest saml2AuthnRequest = SecurityTokenServiceUtil.parseXmlIntoAuthnRequest(authnRequest);
		validateRequestForMandatoryFields(saml2AuthnRequest);
		
		// Can be dereferenced here because validateRequestForMandatoryFields has already rejected
		// a missing issuer or issuer value.
		String issuerIdentifier = saml2AuthnRequest.getIssuer().getValue();
		RelyingPartyConfiguration issuingPartyConfiguration = findRelyingPartyConfiguration(issuerIdentifier);

		// Signature checking is opt-in per relying party: a null or zero-length certificate array
		// means unsigned requests are accepted, and a true result guarantees a non-empty array for
		// prepareSignatureValidatingCredential, which reads its first element.
		boolean shouldValidateSignature = issuingPartyConfiguration.getSignatureVerificationCertificates() != null &&
										  issuingPartyConfiguration.getSignatureVerificationCertificates().length != 0;

		String requestId = saml2AuthnRequest.getID();
		if (shouldValidateSignature) {
			org.opensaml.xml.signature.Signature requestSignature = saml2AuthnRequest.getSignature();
			if (requestSignature == null) {
				LOG.error(SINSSE0040, requestId);
				throw new SecurityTokenServiceException("Missing signature in the request");
			}
			
			// Compared before any cryptographic work, so a request signed with an unexpected
			// algorithm is rejected even if the signature itself would verify.
			validateSigningAlgorithm(issuingPartyConfiguration.getSignatureAlgorithm(),
									  requestSignature.getSignatureAlgorithm());
			
			Credential validatingCredential = prepareSignatureValidatingCredential(issuerIdentifier, issuingPartyConfiguration.getSignatureVerificationCertificates());
			validateSignature(requestSignature, validatingCredential);
			LOG.debug("Successfully validated signatire on request with ID: {}", requestId);
		} else {
			LOG.debug("Skipping signature validation because no certificates are configured for issuer {}", issuerIdentifier);			
		}

		LOG.debug("Successfully processed Authentication Request {}", requestId);
		return saml2AuthnRequest;
	}

	/**
	 * Builds a Response that carries only a Status, with no assertion. The relying party
	 * configuration is looked up by destination.toString(), so the destination URL must itself be
	 * a configured entity ID, and its signature algorithm, if set, is used for signing. A null or
	 * empty inResponseTo leaves the InResponseTo attribute off.
	 */
	@Override
	public org.opensaml.saml2.core.Response generateResponse(URL destination, 
															 String inResponseTo, 
															 String statusCode,
															 String statusMessage,
															 String statusDetail) throws SecurityTokenServiceException {
		LOG.debug("Generating Response inResponseTo: {}, destination: {}, statusCode: {}",
													inResponseTo, destination, statusCode);
		
		if (destination == null) {
			LOG.error(SINSSE0041);
			throw new IllegalArgumentException("Insufficient input data: destination not provided!");
		}
		
		// getIdentityURL() is dereferenced directly, so the identity provider configuration must
		// supply it.
		Issuer issuer = createIssuer(idpConfiguration.getIdentityURL().toString());
		Status status = createAuthResponseStatus(statusCode, statusMessage, statusDetail); 
		// The Response is built before the relying party lookup, but a failed lookup still throws
		// before anything is signed or returned.
		Response response = createAuthResponse(new DateTime(), inResponseTo, issuer, status, destination.toString());

		RelyingPartyConfiguration relyingPartyConfiguration = findRelyingPartyConfiguration(destination.toString());
		
		try {
			// Order matters: the signature is attached, the whole Response is marshalled into a
			// DOM, and only then is signObject called, because signing digests the marshalled XML;
			// changing the Response afterwards would break the signature.
			Signature signature = createSignature(relyingPartyConfiguration, idpConfiguration.getKeyProvider());
			response.setSignature(signature);
			Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
			Signer.signObject(signature);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Successfully created AuthResponse: {}", SecurityTokenServiceUtil.getXMLAsString(response));
			}
		} catch (Exception e) {
			LOG.error(SINSSE0037, e);
			throw new SecurityTokenServiceException("Error during AuthResponse generation", e);
		}

		return response;
	}
	
	/**
	 * Builds a success Response with one assertion for an authenticated user. Either destination
	 * or a request with an issuer must be given; the request issuer, when present, wins over
	 * destination as the relying party ID, and that ID becomes the assertion's audience. Response
	 * Destination and the subject's Recipient both use the URL chosen by
	 * getAssertionConsumerServiceURL, not the destination argument.
	 */
	@Override
	public org.opensaml.saml2.core.Response generateResponse(URL destination, 
			 												 String userId, 
			 												 Map<String, String> roles,
			 												 String[] groups,
			 												 Map<String, String[]> attributes,
			 												 org.opensaml.saml2.core.AuthnRequest request) throws SecurityTokenServiceException {

		LOG.debug("Generating Response authenticating user with Id {}, roles {}, groups {}", 
													userId, roles, groups != null ? Arrays.asList(groups) : null);
		
		// With destination null the request issuer is the only source for the relying party ID, so
		// both the request and its issuer must exist.
		if (destination == null) {
			if (request == null) {
				throw new IllegalArgumentException("Either request or destination must be non-null");
			}
			
			if (request.getIssuer() == null) {
				throw new IllegalArgumentException("Either request issuer or destination must be non-null"); 				
			}
		}
		
		// userId becomes the NameID value of the subject, so it is required.
		if (userId == null) {
			LOG.error(SINSSE0042);
			throw new IllegalArgumentException("Insufficient input data: userId not provided!");
		}
		
		String destinationRelyingPartyId = null;
		if (request != null && request.getIssuer() != null) {
			destinationRelyingPartyId = request.getIssuer().getValue();
		} else {
			destinationRelyingPartyId = destination.toString();
		}
		
		RelyingPartyConfiguration relyingPartyConfiguration = findRelyingPartyConfiguration(destinationRelyingPartyId);
		
		// Without a request, neither the Response nor the SubjectConfirmationData carries an
		// InResponseTo value.
		String inResponseTo = request != null ? request.getID() : null;
		
		// One timestamp is shared by the Response IssueInstant, the assertion IssueInstant, the
		// AuthnInstant and the start of the subject's validity so they agree exactly.
		DateTime currentDate = new DateTime();
		long assertionValidityPeriod = idpConfiguration.getTokenTimeout();
		// Example: a token timeout of 300000 ms with currentDate at 12:00:00 gives a subject
		// NotOnOrAfter of 12:05:00; the long is narrowed to int for plusMillis.
		DateTime tokenTimeout = currentDate.plusMillis((int) assertionValidityPeriod);
		
		Issuer issuer = createIssuer(idpConfiguration.getIdentityURL().toString());
		// This path always reports success and never sets a status message or detail.
		Status status = createAuthResponseStatus(StatusCode.SUCCESS_URI, null, null);
		String assertionConsumerServiceURL = getAssertionConsumerServiceURL(relyingPartyConfiguration, request);
		Response response = createAuthResponse(currentDate, inResponseTo, issuer, status, assertionConsumerServiceURL);

		Subject subject = createSubject(userId, tokenTimeout, assertionConsumerServiceURL, inResponseTo);
		AuthnStatement authnStatement = createAuthnStatement(currentDate);
		// Always returns a statement, which holds no attributes when roles, groups and attributes
		// are all null or empty.
		AttributeStatement attributeStatement = createAttributeStatement(roles, groups, attributes);
		
		try {
			// createAssertion declares IllegalAccessException from building Conditions, which is
			// why assertion creation sits inside the same try block as signing.
			Assertion assertion = createAssertion(currentDate, subject, authnStatement, attributeStatement, destinationRelyingPartyId);
			response.getAssertions().add(assertion);
		
			// Only the Response is signed; the assertion inside it gets no signature of its own.
			Signature signature = createSignature(relyingPartyConfiguration, idpConfiguration.getKeyProvider());
			response.setSignature(signature);
			Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
			Signer.signObject(signature);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Successfully created AuthResponse: {}", SecurityTokenServiceUtil.getXMLAsString(response));
			}
		} catch (Exception e) {
			LOG.error(SINSSE0037, e);
			throw new SecurityTokenServiceException("Error during AuthResponse generation", e);
		}
		
		return response;
	}

	/**
	 * Picks the URL the Response is addressed to. A URL in the request is used if it equals the
	 * configured URL string or if none is configured; without a request URL the configured one is
	 * required. Example: request URL A and configured URL B throws, request URL A with nothing
	 * configured returns A, and no request URL with configured B returns B.
	 */
	private String getAssertionConsumerServiceURL(final RelyingPartyConfiguration relyingPartyConfiguration,
												   final AuthnRequest request) throws SecurityTokenServiceException {
		String consumerServiceURL = null;
		if (request != null && request.getAssertionConsumerServiceURL() != null) { 
			consumerServiceURL = request.getAssertionConsumerServiceURL();
			// Comparison is exact String equality against the configured URL's toString, so a
			// difference in case or a trailing slash counts as a mismatch.
			if (relyingPartyConfiguration != null && relyingPartyConfiguration.getAssertionConsumerServiceURL() != null
					&& !consumerServiceURL.equals(relyingPartyConfiguration.getAssertionConsumerServiceURL().toString())) {
				LOG.error(SINSSE0064);
				throw new SecurityTokenServiceException("Assertion consumer service URL from AuthnRequest does not match "
						+ "the relying party configuration: " + consumerServiceURL);
			}
			LOG.debug("Using assertion consumer service URL from AuthnRequest as value of subject's recipient: {}", consumerServiceURL); 
		} else { 
			if (relyingPartyConfiguration == null || relyingPartyConfiguration.getAssertionConsumerServiceURL() == null) {
				LOG.error(SINSSE0064);
				throw new SecurityTokenServiceException("Unable to determine assertion consumer service URL");
			}
			consumerServiceURL = relyingPartyConfiguration.getAssertionConsumerServiceURL().toString();
			LOG.debug("Using assertion consumer service URL from relying party configuration as value of subject's recipient: {}", 
																										consumerServiceURL);
		}
		return consumerServiceURL;
	}

	/**
	 * Builds the Signature template for a Response: algorithm, exclusive canonicalization without
	 * comments, the identity provider's signing credential and a KeyInfo derived from it. The
	 * signature value itself is computed later by Signer.signObject after marshalling.
	 */
	private Signature createSignature(final RelyingPartyConfiguration issuingPartyConfiguration,
								 	  final KeyProvider idpKeyProvider) throws KeyStoreException, 
								 							    		   NoSuchAlgorithmException, 
								 							    		   CertificateException, 
								 							    		   IOException, 
								 							    		   org.opensaml.xml.security.SecurityException {
		LOG.debug("Building Signature for a response");
		
		SignatureBuilder builder = new SignatureBuilder();
		SignatureImpl impl = builder.buildObject();
		
		// A null configuration or an empty algorithm string falls back to RSA with SHA-256;
		// otherwise the configured URI is used as given and has to suit the signing key type.
		boolean isSignAlgorithmConfiguredForIssuer = issuingPartyConfiguration != null &&
										!SecurityTokenServiceUtil.isStringEmpty(issuingPartyConfiguration.getSignatureAlgorithm());
		String signatureAlgorithm = null;
		if (isSignAlgorithmConfiguredForIssuer) {
			signatureAlgorithm = issuingPartyConfiguration.getSignatureAlgorithm();
			LOG.debug("Using signature algorithm from configuration: {}", signatureAlgorithm);
		} else {
			signatureAlgorithm = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;
			LOG.debug("Using default signature algorithm: {}", signatureAlgorithm);
		}

		impl.setSignatureAlgorithm(signatureAlgorithm);
		impl.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

		// The keystore is opened and loaded on every call, so each signed Response reads it again
		// from its URL.
		Credential signingCredential = prepareIdpSigningCredential(idpKeyProvider);
		impl.setSigningCredential(signingCredential);
		
		// KeyInfo carries key material inside the signed XML so the receiver can identify the
		// verifying key or certificate.
		KeyInfo keyInfo = prepareKeyInfo(signingCredential);
		
		impl.setKeyInfo(keyInfo);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully created signature: {}", SecurityTokenServiceUtil.getXMLAsString(impl));
		}
		
		return impl;
	}

	/**
	 * Loads the keystore from the key provider's URL and resolves the entry under the signing
	 * alias, checking the four inputs first so misconfiguration fails with
	 * IllegalArgumentException before any I/O. A whitespace-only alias is rejected like an empty
	 * one.
	 */
	private Credential prepareIdpSigningCredential(KeyProvider idpKeyProvider)
			throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
			org.opensaml.xml.security.SecurityException {
		URL keyStoreLocation = idpKeyProvider.getKeyStoreLocation();
		char[] keyStorePass = idpKeyProvider.getKeyStorePass();
		String signingKeyAlias = idpKeyProvider.getSigningKeyAlias();
		char[] signingKeyPass = idpKeyProvider.getSigningKeyPass();
		
		if (keyStoreLocation == null) {
			throw new IllegalArgumentException("Keystore location must not be null");
		}
		
		if (keyStorePass == null) {
			throw new IllegalArgumentException("Keystore password must not be null");
		}
		
		if (signingKeyAlias == null || signingKeyAlias.trim().length() == 0) {
			throw new IllegalArgumentException("Signing key alias must not be null or empty");
		}

		if (signingKeyPass == null) {
			throw new IllegalArgumentException("Signing key password must not be null");
		}

		// The keystore type comes from the key provider; KeyStore.getInstance throws
		// KeyStoreException for a type no installed provider supports.
		KeyStore keystore = KeyStore.getInstance(idpKeyProvider.getKeyStoreType());
		
		// try-with-resources closes the stream even when load fails, for example on a wrong
		// keystore password.
		try (InputStream in = keyStoreLocation.openStream()) {
			keystore.load(in, keyStorePass);
		}
		
		// KeyStoreCredentialResolver takes per-alias passwords as Strings, so the char array is
		// copied into one; only the signing alias gets a password entry.
		Map<String, String> passwordMap = new HashMap<>();
		passwordMap.put(signingKeyAlias, String.valueOf(signingKeyPass));
		KeyStoreCredentialResolver resolver = new KeyStoreCredentialResolver(keystore, passwordMap);

		// The resolver matches EntityIDCriteria against keystore aliases, so the alias is passed
		// as the entity ID.
		Criteria criteria = new EntityIDCriteria(signingKeyAlias);
		CriteriaSet criteriaSet = new CriteriaSet(criteria);
		return resolver.resolveSingle(criteriaSet);
	}
	
	/**
	 * With null configuration and name, SecurityHelper takes the KeyInfoGenerator from the global
	 * default security configuration, which decides what key material is written for this
	 * credential type.
	 */
	private KeyInfo prepareKeyInfo(Credential signingCredential) throws org.opensaml.xml.security.SecurityException {
		KeyInfoGenerator keyInfoGenerator = SecurityHelper.getKeyInfoGenerator(signingCredential, null, null);
		return keyInfoGenerator.generate(signingCredential);
	}

	/**
	 * Assembles one Assertion with a fresh random ID, this provider as Issuer, the given subject
	 * and statements, and Conditions that restrict the audience to audienceURI; a null statement
	 * is simply not added.
	 */
	private Assertion createAssertion(final DateTime 			    issueDate,
									  final Subject 			    subject,
									  final AuthnStatement 		    authnStatement,
									  final AttributeStatement      attributeStatement,
									  final String			        audienceURI) 
						   throws IllegalAccessException {
		LOG.debug("Creating Assertion for audience {}", audienceURI);
		
		AssertionBuilder assertionBuilder = new AssertionBuilder();
		Assertion assertion = assertionBuilder.buildObject();
		assertion.setID(idsGenerator.generateIdentifier());
		assertion.setIssuer(createIssuer(idpConfiguration.getIdentityURL().toString()));
		assertion.setIssueInstant(issueDate);
		assertion.setSubject(subject);
		if (authnStatement != null) {
			assertion.getAuthnStatements().add(authnStatement);
		}
		if (attributeStatement != null) {
			assertion.getAttributeStatements().add(attributeStatement);
		}
		assertion.setConditions(buildConditions(audienceURI));
	
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully created Assertion value: {}", SecurityTokenServiceUtil.getXMLAsString(assertion));
		}
		
		return assertion;
	}
	
	/**
	 * Collects attributes in a fixed order: one per role named RoleName: plus the role key holding
	 * the map value, then one role claim listing every role key, then one group claim with all
	 * groups, then one attribute per extra entry. Example: roles {admin=Administrators} and groups
	 * [staff] yield RoleName:admin with value Administrators, the role claim with value admin, and
	 * the group claim with value staff.
	 */
	private AttributeStatement createAttributeStatement(final Map<String, String> roles,
														final String[]			  groups,
														final Map<String, String[]> attributes) {
		LOG.debug("Building AttributeStatement with user roles and groups");

		AttributeStatementBuilder  attrStatementBuilder = new AttributeStatementBuilder();
		AttributeStatement attributeStatement = attrStatementBuilder.buildObject();
		
		List<Attribute> statementAttributes = new ArrayList<>();
		

		if (roles != null && !roles.isEmpty()) {
			List<Attribute> attributesList = buildKeyToSingleValueAttributesList(roles, "RoleName:");
			statementAttributes.addAll(attributesList);
			
			// This attribute lists the role keys, not the map values, so each role appears here by
			// key and in its RoleName: attribute by value.
			Attribute attribute = buildKeyToValuesListAttribute("http://schemas.microsoft.com/ws/2008/06/identity/claims/role", roles.keySet().toArray(new String[0]));
			statementAttributes.add(attribute);
		}
		
		if (groups != null && groups.length > 0) {
			Attribute attribute = buildKeyToValuesListAttribute("http://schemas.xmlsoap.org/claims/Group", groups);
			statementAttributes.add(attribute);
		}
		
		if (attributes != null && !attributes.isEmpty()) {
			List<Attribute> attributesList = buildKeyToValuesListAttributesList(attributes);
			statementAttributes.addAll(attributesList);
		}
		
		attributeStatement.getAttributes().addAll(statementAttributes);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully created attributeStatement value: {}", SecurityTokenServiceUtil.getXMLAsString(attributeStatement));
		}

		return attributeStatement;
	}
	
	/**
	 * Creates one attribute per map entry, named prefix plus key with the entry value as its only
	 * value; a null prefix leaves the key alone as the name. Output order follows the map's own
	 * iteration order.
	 */
	private List<Attribute> buildKeyToSingleValueAttributesList(Map<String, String> attributes, String attributeNamePrefix) {
		if (attributeNamePrefix == null) {
			attributeNamePrefix = "";
		}
		
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		
		List<Attribute> attributesList = new ArrayList<Attribute>(); 
		
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			Attribute attribute = (Attribute) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME)
					.buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			attribute.setName(attributeNamePrefix + entry.getKey());
			attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");
			
			// Built as an AttributeValue element typed xs:string, so the value is marshalled with
			// an explicit xsi:type.
			XSString attrValue = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			attrValue.setValue(entry.getValue());
			
			attribute.getAttributeValues().add(attrValue);
			attributesList.add(attribute);
		}
		
		return attributesList;
	}
	
	/**
	 * Makes one multi-valued attribute per map entry, named by the key; each array must be
	 * non-null because buildKeyToValuesListAttribute iterates it directly.
	 */
	private List<Attribute> buildKeyToValuesListAttributesList(Map<String, String[]> attributes) {
		List<Attribute> attributesList = new ArrayList<Attribute>();

		for (Map.Entry<String, String[]> entry : attributes.entrySet()) {
			Attribute attribute = buildKeyToValuesListAttribute(entry.getKey(), entry.getValue());
			attributesList.add(attribute);
		}

		return attributesList;
	}

	/**
	 * An empty array gives an attribute with a name but no values; each array element, in order,
	 * becomes its own string AttributeValue.
	 */
	private Attribute buildKeyToValuesListAttribute(String attributeName, String[] valuesArray) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

		Attribute attribute = (Attribute) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME)
				.buildObject(Attribute.DEFAULT_ELEMENT_NAME);
		attribute.setName(attributeName);
		attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");
		for (String value : valuesArray) {
			XSString attrValue = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			attrValue.setValue(value);
			attribute.getAttributeValues().add(attrValue);
		}
		return attribute;
	}

	/**
	 * Builds the subject as a transient NameID holding subjectId and one bearer
	 * SubjectConfirmation whose data limits use to the recipient URL until tokenTimeout and, when
	 * a request ID is given, ties it to that request.
	 */
	private Subject createSubject(final String    subjectId,
			  					  final DateTime  tokenTimeout,
			  					  final String    recipient,
			  					  final String    inResponseTo) {
		LOG.debug("Creating Assertion Subject for user with Id {}", subjectId);
		NameIDBuilder 	   nameIdBuilder = new NameIDBuilder();
		NameID             nameId = nameIdBuilder.buildObject();
		nameId.setValue(subjectId);
		nameId.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
		
		SubjectConfirmationDataBuilder dataBuilder = new SubjectConfirmationDataBuilder();
		SubjectConfirmationData scData = dataBuilder.buildObject();
		scData.setNotOnOrAfter(tokenTimeout);
		scData.setRecipient(recipient);
		if (inResponseTo != null) {
			scData.setInResponseTo(inResponseTo);
		}
		
		SubjectConfirmationBuilder scBuilder = new SubjectConfirmationBuilder();
		SubjectConfirmation subjectConfirmation = scBuilder.buildObject();
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subjectConfirmation.setSubjectConfirmationData(scData);

		SubjectBuilder	   subjectBuilder = new SubjectBuilder();
		Subject subject = subjectBuilder.buildObject();

		subject.setNameID(nameId);
		subject.getSubjectConfirmations().add(subjectConfirmation);
	
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully created assertion subject value: {}", SecurityTokenServiceUtil.getXMLAsString(subject));
		}
		
		return subject;
	}
	
	/**
	 * Records authentication at issueDate with the password-protected-transport context class, the
	 * same class reference for every user.
	 */
	private AuthnStatement createAuthnStatement(final DateTime issueDate) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Enter createAuthnStatement method.");
		}

		AuthnContextClassRefBuilder classRefBuilder = new AuthnContextClassRefBuilder();
		AuthnContextClassRef classRef = classRefBuilder.buildObject();
		classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);

		AuthnContextBuilder    acBuilder = new AuthnContextBuilder();
		AuthnContext 		   authnContext = acBuilder.buildObject();
		authnContext.setAuthnContextClassRef(classRef);

		AuthnStatementBuilder  asBuilder = new AuthnStatementBuilder();
		AuthnStatement         authnStatement = asBuilder.buildObject();
		authnStatement.setAuthnInstant(issueDate);
		authnStatement.setAuthnContext(authnContext);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Set authnStatement value: {}", SecurityTokenServiceUtil.getXMLAsString(authnStatement));
			LOG.debug("Exit createAuthnStatement method.");
		}

		return authnStatement;
	}

	/**
	 * Wraps the given value in a new Issuer element; callers make a separate one for the Response
	 * and the Assertion because an OpenSAML XML object can have only one parent.
	 */
	private Issuer createIssuer(final String issuerNameValue) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Enter createIssuer method.");
		}

		IssuerBuilder issuerBuilder = new IssuerBuilder();
		Issuer issuer = issuerBuilder.buildObject();
		issuer.setValue(issuerNameValue);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Set issuer value: {}", SecurityTokenServiceUtil.getXMLAsString(issuer));
			LOG.debug("Exit createIssuer method.");
		}

		return issuer;
	}
	
	/**
	 * Creates an unsigned SAML 2.0 Response with a new random ID; InResponseTo is set only when
	 * non-empty, while issuer, status and destination are set as given.
	 */
	private Response createAuthResponse(final DateTime     issueInstant,
										final String 	   inResponseTo,
							 		    final Issuer       issuer,
							 		    final Status       status,
							 		    final String       destination) {
		LOG.debug("Creating Authentication Response");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		Response authResponse = responseBuilder.buildObject();

		String responseId = idsGenerator.generateIdentifier();
		authResponse.setID(responseId);
		LOG.debug("Generated responseId value: {}", responseId);

		authResponse.setVersion(SAMLVersion.VERSION_20);
		authResponse.setIssueInstant(issueInstant);
		if (!SecurityTokenServiceUtil.isStringEmpty(inResponseTo)) {
			authResponse.setInResponseTo(inResponseTo);
		}

		authResponse.setIssuer(issuer);
		authResponse.setStatus(status);
		authResponse.setDestination(destination);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully created Authentication Response: {}", 
										SecurityTokenServiceUtil.getXMLAsString(authResponse));
		}

		return authResponse;
	}
	
	/**
	 * Each of code, message and detail is added only when non-empty, so an empty statusCode
	 * produces a Status with no StatusCode child at all.
	 */
	private Status createAuthResponseStatus(final String statusCode,
										    final String statusMessage,
										    final String statusDetail) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Enter createAuthResponseStatus method");
		}

		StatusBuilder statusBuilder = new StatusBuilder();
		Status status = statusBuilder.buildObject();

		if (!SecurityTokenServiceUtil.isStringEmpty(statusCode)) {
			StatusCodeBuilder statusCodeBuilder = new StatusCodeBuilder();
			StatusCode statusCodeObject = statusCodeBuilder.buildObject();
			statusCodeObject.setValue(statusCode);
			status.setStatusCode(statusCodeObject);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Set status code value: {}", statusCode);
			}
		}

		if (!SecurityTokenServiceUtil.isStringEmpty(statusMessage)) {
			StatusMessageBuilder smBuilder = new StatusMessageBuilder();
			StatusMessage smObject = smBuilder.buildObject();
			smObject.setMessage(statusMessage);
			status.setStatusMessage(smObject);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Set status message value: {}", statusMessage);
			}
		}

		if (!SecurityTokenServiceUtil.isStringEmpty(statusDetail)) {
			StatusDetailBuilder sdBuilder = new StatusDetailBuilder();
			StatusDetail statusDetailObj = sdBuilder.buildObject();
			// The detail text is wrapped in a string-typed element that reuses the AttributeValue
			// element name, since StatusDetail holds arbitrary child elements.
			XSString detailValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			detailValue.setValue(statusDetail);
			statusDetailObj.getUnknownXMLObjects().add(detailValue);
			status.setStatusDetail(statusDetailObj);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Set statusDetail value: {}", statusDetail);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Status created: {}", SecurityTokenServiceUtil.getXMLAsString(status));
			LOG.debug("Exit createAuthResponseStatus method.");
		}
		
		return status;
	}

	/**
	 * Sets a validity window of two days either side of the moment it runs: a call at noon gives
	 * NotBefore two days earlier at noon and NotOnOrAfter two days later at noon, independent of
	 * the subject's token timeout. One audience restriction holds only audienceURI.
	 */
	private Conditions buildConditions(String audienceURI) 
										   throws IllegalAccessException {
		if (LOG.isDebugEnabled()) { 
			LOG.debug("Enter buildConditions method"); 
		}
		
		Conditions conditions = SecurityTokenServiceUtil.buildXMLObjectDefaultName(Conditions.class);
		conditions.setNotBefore(new DateTime().minusDays(2));
		conditions.setNotOnOrAfter(new DateTime().plusDays(2));

		AudienceRestriction restriction = SecurityTokenServiceUtil.buildXMLObjectDefaultName(AudienceRestriction.class);
		Audience audience = SecurityTokenServiceUtil.buildXMLObjectDefaultName(Audience.class);
		audience.setAudienceURI(audienceURI);
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Set conditions value: {}", SecurityTokenServiceUtil.getXMLAsString(conditions));
			LOG.debug("Exit buildConditions method.");
		}

		return conditions;
	}
	
	/**
	 * Checks, in order, a non-blank ID, an issue instant, version 2.0 and an issuer with a value,
	 * throwing at the first failure; processAuthnRequest relies on the issuer check before reading
	 * the issuer value.
	 */
	private void validateRequestForMandatoryFields(AuthnRequest authnRequest) 
			throws SecurityTokenServiceException {
		
		String requestId = authnRequest.getID();
		if (requestId == null || requestId.trim().isEmpty()) {
			LOG.error(SINSSE0044);
			throw new SecurityTokenServiceException("Missing request ID");
		}
		
		DateTime issueInstant = authnRequest.getIssueInstant();
		if (issueInstant == null) {
			LOG.error(SINSSE0045);
			throw new SecurityTokenServiceException("Missing request issue instant");
		}
		
		boolean isSAML2Version = SAMLVersion.VERSION_20.equals(authnRequest.getVersion());
		if (!isSAML2Version) {
			LOG.error(SINSSE0046);
			throw new SecurityTokenServiceException("Request version is not SAML 2.0");
		}
			
		if (authnRequest.getIssuer() == null || authnRequest.getIssuer().getValue() == null) {
			LOG.error(SINSSE0047);
			throw new SecurityTokenServiceException("Missing issuer in the request");
		}

		String issuerIdentifier = authnRequest.getIssuer().getValue();
		LOG.debug("Successfully validated Authentication Request for required fields: ID {}, "
									  + "issueInstant {}, issuer {}", requestId, issueInstant, issuerIdentifier);
	}
	
	/**
	 * Never returns null: a missing configuration is logged with the entity ID and turned into an
	 * exception, so callers use the result directly.
	 */
	private RelyingPartyConfiguration findRelyingPartyConfiguration(String entityId) throws SecurityTokenServiceException {
		RelyingPartyConfiguration relyingPartyConfiguration = rpConfigurationProvider.getConfiguration(entityId);
		if (relyingPartyConfiguration == null) {
			LOG.error(SINSSE0048, entityId);
			throw new SecurityTokenServiceException("No relying party configuration found for entityId " + entityId);
		}
		
		return relyingPartyConfiguration;
	}
	
	/**
	 * A null configured algorithm accepts any request algorithm; otherwise the two URIs must be
	 * equal strings, and a request signature without an algorithm never matches.
	 */
	private void validateSigningAlgorithm(String issuingPartySignatureAlgorithm, String requestSignatureAlgorithm) 
			throws SecurityTokenServiceException {
		
		if (issuingPartySignatureAlgorithm == null) {
			// no value configured - any signature algorithm is accepted
			return;
		}
		
		if (!issuingPartySignatureAlgorithm.equals(requestSignatureAlgorithm)) {
			LOG.error(SINSSE0049, requestSignatureAlgorithm);
			throw new SecurityTokenServiceException("Unexpected signature algorithm: " + requestSignatureAlgorithm);			
		}
	}
	
	/**
	 * Wraps the configured certificates as a credential for the issuer: the whole array becomes
	 * the chain and the public key of the first certificate is the verification key, so the
	 * signing certificate must come first and the array must be non-empty.
	 */
	private Credential prepareSignatureValidatingCredential(String issuerIdentifier, X509Certificate[] issuingPartyCertificates) {
		BasicX509Credential validatingCredential = new BasicX509Credential();
		
		validatingCredential.setEntityId(issuerIdentifier);
		List<X509Certificate> issuingPartyCertificatesList = Arrays.asList(issuingPartyCertificates);
		validatingCredential.setEntityCertificateChain(issuingPartyCertificatesList);
		PublicKey firstPublicKey = issuingPartyCertificatesList.get(0).getPublicKey();
		validatingCredential.setPublicKey(firstPublicKey);
	
		return validatingCredential;
	}
	
	/**
	 * Runs the SAML signature profile check first, rejecting signatures that do not follow the
	 * SAML profile, then verifies the signature with the credential's key; only
	 * ValidationException is wrapped, other runtime errors propagate unchanged.
	 */
	private void validateSignature(org.opensaml.xml.signature.Signature signature, Credential validatingCredential) 
			throws SecurityTokenServiceException {
		
		try {
			SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();
			signatureProfileValidator.validate(signature);
			
			SignatureValidator signatureValidator = new SignatureValidator(validatingCredential);
			signatureValidator.validate(signature);
			LOG.debug("Signature validation was successful");
		} catch (ValidationException e) {
			LOG.error(SINSSE0014, e);
			throw new SecurityTokenServiceException("Signature validation failed", e);
		}
	}
}
