/*
 * Static helpers for SAML token handling: loading a JKS keystore from a URL, extracting a signing
 * key pair, marshalling OpenSAML objects to XML text, building empty OpenSAML objects from their
 * default element names, and parsing an XML string into an AuthnRequest. The OpenSAML helpers
 * depend on the global Configuration registries, so the library must be initialized first, as
 * SAMLBootstrap does. Failures are logged with message codes and then either rethrown as checked
 * exceptions, converted to IllegalArgumentException, or, for marshalling, swallowed.
 */
package com.zallador.security.identity.util;

import com.zallador.security.identity.api.SecurityTokenServiceException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class SecurityTokenServiceUtil {

  private static final Logger LOG = LoggerFactory.getLogger(SecurityTokenServiceUtil.class);

  /**
   * Name of the static QName constant that OpenSAML element interfaces declare;
   * buildXMLObjectDefaultName reads it by reflection.
   */
  private static final String XML_DEFAULT_ELEMENT_NAME_VALUE = "DEFAULT_ELEMENT_NAME";

  /**
   * Standard SAML 2.0 URIs for the success status, transient name IDs, bearer subject confirmation
   * and the password-protected-transport authentication context.
   */
  public static final String SAML2_STATUS_CODE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
  public static final String SAML2_TRANSIENT_IDENTIFIER = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
  public static final String SAML2_SUBJECT_CONFIRMATION_METHOD = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
  public static final String SAML2_PASSWORD_PROTECTED_TRANSPORT = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

  private SecurityTokenServiceUtil() {
    // Hiding the constructor
  }

  /**
   * Pairs the private key under alias with the public key taken from that alias's certificate.
   * KeyStore.getKey returns null for an unknown alias, and null fails the instanceof test. So a
   * missing alias and a non-private key both end in the KeyStoreException below. A wrong key
   * password surfaces earlier, as UnrecoverableKeyException from getKey.
   */
  public static KeyPair getPrivateKey(KeyStore keystore, String alias, char[] password)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {

    Key key = keystore
        .getKey(alias, password);

    if (key instanceof PrivateKey) {
      // Get certificate of public key
      Certificate cert = keystore
          .getCertificate(alias);

      // Get public key
      PublicKey publicKey = cert.getPublicKey();

      // Return a key pair
      return new KeyPair(publicKey,(PrivateKey) key);
    }

    KeyStoreException kse = new KeyStoreException("Private key not provided!");
    LOG.error("SINSSE0054");
    throw kse;
  }

  /**
   * Retrieves the JKS keystore from the keystore file 
   * 
   * @param keyStoreFile
   * @param keyStorePass

   * @return
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  public static KeyStore getKeyStore(URL keyStoreFile, char[] keyStorePass)
      throws KeyStoreException, FileNotFoundException, IOException,
      NoSuchAlgorithmException, CertificateException {
    
    // The keystore type is fixed to JKS here, and load throws IOException when the stream holds
    // another format or the password is wrong.
    KeyStore keyStore = KeyStore.getInstance("JKS");
    
    // try-with-resources closes the stream even when load throws.
    try(InputStream keystoreIn = keyStoreFile.openStream() ) {
      keyStore.load(keystoreIn, keyStorePass);
    }
    
    
    return keyStore;
  }


  /**
   * Determines if a String is null or is empty 
   * @param input
   * @return
   */
  public static boolean isStringEmpty(String input) {
    // Whitespace-only input counts as empty: "  " trims to length 0 and returns true.
    return input == null || input.trim().length() == 0;
  }

  /**
   * Returns an XMLObject's String representation (XML)
   * @param xmlObject
   * @return XML String
   */
  public static String getXMLAsString(XMLObject xmlObject) {
    // Looks the marshaller up in the global registry by the object's element name.
    Marshaller marshaller=Configuration.getMarshallerFactory().getMarshaller(xmlObject);

    //Writing the Response to string
    StringWriter rspWrt = new StringWriter();
    // A MarshallingException is logged and not rethrown; it occurs before writeNode, so the method
    // then returns an empty string.
    try {
      Element domEl = marshaller.marshall(xmlObject);
      XMLHelper.writeNode(domEl, rspWrt);
    } catch (MarshallingException me) {
      LOG.error("SINSSE0055", me);
    }
    return rspWrt.toString();
  }

  /**
   * Creates an empty OpenSAML object of type t. It reads t's static DEFAULT_ELEMENT_NAME QName and
   * asks the builder registered for that name to build it, so AuthnRequest.class yields a new,
   * empty AuthnRequest. getDeclaredField sees only fields declared on t itself, not inherited
   * ones.
   */
  public static <T> T buildXMLObjectDefaultName(Class<T> t)
      throws IllegalAccessException {

    XMLObjectBuilderFactory builderFactory = Configuration
        .getBuilderFactory();

    T xmlObject = null;

    try {
      Field defaultElementName = t
          .getDeclaredField(XML_DEFAULT_ELEMENT_NAME_VALUE);
      // get(null) works because the field is static; an IllegalAccessException from this call
      // propagates to the caller.
      QName elementName = (QName) defaultElementName
      .get(null);
      // The cast to T is unchecked, so it does not verify that the builder's product matches t.
      xmlObject = (T) builderFactory
          .getBuilder(elementName).buildObject(elementName);
    } catch (NoSuchFieldException e) {
      String errorMessage = "The class does not have a default element name"; 
      LOG.error("SINSSE0056", e);
      throw new IllegalArgumentException(errorMessage, e); 
    } catch (ClassCastException e) {
      String errorMessage = "The class does not implement the interface XMLObject"; 
      LOG.error("SINSSE0057", e);
      throw new IllegalArgumentException(errorMessage, e);
    }

    return xmlObject;
  }

  
  /**
   * Returns an AuthnRequest object from an XML string
   * @param authnRequestXml
   * @return
   * @throws SecurityTokenServiceException
   */
  public static AuthnRequest parseXmlIntoAuthnRequest(String authnRequestXml) throws SecurityTokenServiceException {
    // The string is encoded as UTF-8 bytes for the parser, and authnRequestXml must be non-null.
    try (InputStream inputStream = new ByteArrayInputStream(authnRequestXml.getBytes(StandardCharsets.UTF_8))) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is required because OpenSAML picks the unmarshaller by the element's
      // namespace-qualified name.
      factory.setNamespaceAware(true);
      // Reject DOCTYPE declarations to prevent external entity resolution
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder;
      docBuilder = factory.newDocumentBuilder();
      // With DOCTYPE declarations disallowed, a document containing one fails here with
      // SAXException, which the catch below wraps.
      Document doc = docBuilder.parse(inputStream);
      Element samlElement = doc.getDocumentElement();
      UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();  
      // Null means no unmarshaller is registered for the root element, so the root is not a known
      // SAML type.
      Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(samlElement);
      if (unmarshaller == null) {
        throw new SecurityTokenServiceException("Request is not a SAML AuthnRequest");
      }
      
      XMLObject samlXmlObject = unmarshaller.unmarshall(samlElement);
      
      // A recognized SAML element that is not an AuthnRequest, such as a Response, is rejected
      // with the same message.
      if(!(samlXmlObject instanceof AuthnRequest)) {
        LOG.error("SINSSE0038", samlXmlObject.getClass().getSimpleName());
        throw new SecurityTokenServiceException("Request is not a SAML AuthnRequest");
      } else {
        LOG.debug("Successfully parsed String request into an AuthnRequest object");
        return (AuthnRequest) samlXmlObject;
      }
      
    } catch (ParserConfigurationException | SAXException | IOException | UnmarshallingException e) {
      // A SecurityTokenServiceException thrown inside the try is not in this catch list and passes
      // through unchanged; only parser, I/O and unmarshalling errors are wrapped here.
      LOG.error("SINSSE0039", e);
      throw new SecurityTokenServiceException("Error during request parsing", e);
    }
    
    
  }
}
