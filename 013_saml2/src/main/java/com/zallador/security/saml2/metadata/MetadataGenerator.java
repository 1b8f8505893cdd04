package com.zallador.security.saml2.metadata;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoConfiguration;
import com.zallador.security.saml2.websso.impl.SamlBootstrap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.samlext.idpdisco.DiscoveryResponse;
import org.opensaml.util.URLBuilder;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.CredentialResolver;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.util.Pair;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.util.SAMLUtil;
import org.w3c.dom.Element;

/**
 * This utility class generates Service Provider metadata. The metadata describes the entity
 * and its services for SAML web single sign on, most importantly the assertion consumer
 * service endpoint(s), the single logout endpoint(s) and the key info of the configured keys.
 * 
 * <p>It is initialized either with a credential resolver, with a keystore URL and password
 * together with a key passwords map, or with a Map&lt;String, Object> configuration.</p>
 * 
 * <p>After initialization the wrapped Spring Security metadata generator needs to be
 * configured, e.g. by calling setBindingsSSO() with the supported bindings.</p> 
 * 
 * <p>Bindings are the SAML 2.0 binding URIs, e.g. SAMLConstants.SAML2_POST_BINDING_URI
 * or SAMLConstants.SAML2_ARTIFACT_BINDING_URI.</p>
 * 
 * <p><strong>Example:</strong></p>
 * <pre>
 * myMetadataGenerator.setBindingsSSO(Arrays.asList(SAMLConstants.SAML2_POST_BINDING_URI));
 * myMetadataGenerator.setEntityId("sp.example");
 * myMetadataGenerator.setEntityBaseURL("http://sp.example:8080");
 * </pre>
 */
public class MetadataGenerator
{
    /**
     * Name of the query parameter appended as disco=true to the entry point URL when no discovery
     * response URL is set.
     */
    public static final String DISCOVERY_RESPONSE_PARAMETER = "disco";
    /**
     * Prefix of the namespaced ProtocolBinding attribute on holder-of-key consumer endpoints.
     */
    private static final String SAML2_HOK_WEBSSO_PROFILE_NS_PREFIX = "hoksso";

    /**
     * Every Spring-backed setting of this class delegates to this single instance.
     */
    private final MetadataGeneratorWrapper metadataGenerator;
    
    private CredentialResolver credentialResolver;
    private String samlEntryPointPath;
    private String samlLogoutServicePath;
    private String samlWebSsoConsumerServicePath;
    private String samlWebSsoHoKConsumerServicePath;
    /**
     * Alias used for signing and encryption when no specific alias is set; it may be null.
     */
    private String defaultKey;
    
    /**
     * Direct creation of the metadata generator from a credential resolver.
     * @param credentialResolver resolver for the keys referenced in the metadata, must not be null
     * @throws SamlSsoConfigException configuration problems
     * @see #MetadataGenerator(URL, char[], Map)
     * @see #MetadataGenerator(Map)
     */
    public MetadataGenerator(CredentialResolver credentialResolver) throws SamlSsoConfigException
    {
        // The SAML engine is initialized before the wrapper is created and before any metadata is
        // built. Key info generation later reads the security configuration from SamlBootstrap.
        SamlBootstrap.initSamlEngine();
        // A null resolver throws IllegalArgumentException here, before the final wrapper field is
        // assigned, so no instance is created.
        setCredentialResolver(credentialResolver);
        metadataGenerator = new MetadataGeneratorWrapper();
    }
    
    /**
     * Creates the metadata generator from a keystore location and password.
     * 
     * @param keystoreLocation location of the keystore
     * @param keystorePassword password of the keystore
     * @param credentials keys for the keystore
     * @throws SamlSsoConfigException configuration problems
     * @see #MetadataGenerator(URL, String, char[], Map)
     * @see #MetadataGenerator(Map)
     */
    public MetadataGenerator(URL keystoreLocation, char[] keystorePassword, Map<String, char[]> credentials) throws SamlSsoConfigException
    {
        // The last argument to the resolver factory is always null in both keystore constructors.
        this(SamlSsoConfiguration.createKeystoreCredentialResolver(keystoreLocation, keystorePassword, credentials, null));
    }
    
    /**
     * Creates the metadata generator from a keystore location and password. The keystore type is not used.
     * 
     * @param keystoreLocation location of the keystore
     * @param keystoreType type of the keystore
     * @param keystorePassword password of the keystore
     * @param credentials keys for the keystore
     * @throws SamlSsoConfigException configuration problems
     * @see #MetadataGenerator(URL, char[], Map)
     * @see #MetadataGenerator(Map)
     */
    public MetadataGenerator(URL keystoreLocation, String keystoreType, char[] keystorePassword, Map<String,char[]> credentials) throws SamlSsoConfigException
    {
        // keystoreType is not passed on, so this builds the same resolver as the three-argument
        // constructor.
        this(SamlSsoConfiguration.createKeystoreCredentialResolver(keystoreLocation, keystorePassword, credentials, null));
    }
    
    /**
     * Creates the metadata generator from a Map&lt;String, Object> configuration. The signing and encryption
     * keys are taken from "websso.keystore.signing.key.alias" and "websso.keystore.encryption.key.alias".
     * 
     * @param configuration String -> Object map with the keystore configuration
     * @throws SamlSsoConfigException configuration problems
     * @see #MetadataGenerator(URL, String, char[], Map)
     * @see #MetadataGenerator(URL, char[], Map)
     * @see #setSigningKey
     * @see #setEncryptionKey
     */
    public MetadataGenerator(Map<String,Object> configuration) throws SamlSsoConfigException
    {
        this(SamlSsoConfiguration.createKeystoreCredentialResolver(configuration));
        // The casts throw ClassCastException when a value is present but is not a String. A
        // missing alias stays null, and getSigningKey and getEncryptionKey then fall back to the
        // default key set below.
        setSigningKey((String)configuration.get("websso.keystore.signing.key.alias"));
        setEncryptionKey((String)configuration.get("websso.keystore.encryption.key.alias"));
        setDefaultKey(SamlSsoConfiguration.getKeystoreDefaultAlias(configuration));
    }
    
    /**
     * final because the constructors call it; an overridable method would run on a partially
     * constructed subclass instance.
     */
    public final void setCredentialResolver(CredentialResolver credentialResolver)
    {
        if (credentialResolver == null) {
            throw new IllegalArgumentException("Credential resolver must not be null");
        }
        this.credentialResolver = credentialResolver;
    }

    private void validateRequiredProperties() throws SamlSsoConfigException
    {
        if (getEntityId() == null) {
            throw new SamlSsoConfigException("Required property entityId is not set");
        }
        if (getEntityBaseURL() == null) {
            throw new SamlSsoConfigException("Required property entityBaseURL is not set");
        }
        // Each path is required only when its binding collection is non-empty. A null path would
        // make getServerURL throw, so this check reports the problem as a SamlSsoConfigException
        // instead. The binding setters of this class store an empty list in place of null.
        if (getBindingsSso().size() > 0 && getSamlWebSsoConsumerServicePath() == null) {
            throw new SamlSsoConfigException("Required property samlWebSSOProcessingFilterPath is not set");
        }
        if (getBindingsHoKSso().size() > 0 && getSamlWebSsoHoKConsumerServicePath() == null) {
            throw new SamlSsoConfigException("Required property samlWebSSOHoKProcessingFilterPath is not set");
        }
        if (getBindingsSlo().size() > 0 && getSamlLogoutServicePath() == null) {
            throw new SamlSsoConfigException("Required property samlLogoutFilterPath is not set");
        }
        // The discovery location is idpDiscoveryResponseURL when set, otherwise samlEntryPointPath
        // with disco=true, so at least one of the two is needed.
        if (isIncludeDiscoveryExtension() && getIdpDiscoveryResponseURL() == null && getSamlEntryPointPath() == null) {
            throw new SamlSsoConfigException("Discovery extension is included, but neither idpDiscoveryResponseURL nor samlEntryPointPath property is set");
        }
    }
    
    /**
     * Generates SP metadata out of the configuration.
     * 
     * @return the entity descriptor containing the SP metadata.
     * @throws SamlSsoConfigException missing or invalid configuration
     * @see #marshallDescriptor
     * @see #serializeDescriptor
     */
    public EntityDescriptor generateMetadata() throws SamlSsoConfigException
    {
        // Validation runs first, so a missing entity ID, base URL or service path fails with a
        // SamlSsoConfigException before any element is built.
        validateRequiredProperties();
        return metadataGenerator.generateMetadata();
    }

    /**
     * @return true if requests are signed from the SP 
     * @see Spring class MetadataGenerator
     */
    public boolean isRequestSigned()
    {
        return metadataGenerator.isRequestSigned();
    }

    /**
     * @param requestSigned the requestSigned to set
     * @see Spring class MetadataGenerator
     */
    public void setRequestSigned(boolean requestSigned)
    {
        metadataGenerator.setRequestSigned(requestSigned);
    }

    /**
     * @return true if the assertion is accepted only when signed by IDP
     * @see Spring class MetadataGenerator
     */
    public boolean isWantAssertionSigned()
    {
        return metadataGenerator.isWantAssertionSigned();
    }

    /**
     * @param wantAssertionSigned the wantAssertionSigned to set
     * @see Spring class MetadataGenerator
     */
    public void setWantAssertionSigned(boolean wantAssertionSigned)
    {
        metadataGenerator.setWantAssertionSigned(wantAssertionSigned);
    }

    /**
     * @return nameID list used for SPs
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getNameID()
    {
        return metadataGenerator.getNameID();
    }

    /**
     * @param nameID the nameID to set
     * @see Spring class MetadataGenerator
     */
    public void setNameID(Collection<String> nameID)
    {
        metadataGenerator.setNameID(nameID);
    }

    /**
     * @param id used for SP metadata
     * @see Spring class MetadataGenerator
     */
    public void setId(String id)
    {
        metadataGenerator.setId(id);
    }

    /**
     * @return id used for SP metadata
     * @see Spring class MetadataGenerator
     */
    public String getId()
    {
        return metadataGenerator.getId();
    }

    /**
     * @param entityId id of the entity in metadata, must not be null
     * @see Spring class MetadataGenerator
     */
    public void setEntityId(String entityId)
    {
        // Null is rejected here, but validateRequiredProperties still checks because the entity ID
        // may never have been set.
        if (entityId == null) {
            throw new IllegalArgumentException("entityId must not be null");
        }
        metadataGenerator.setEntityId(entityId);
    }

    /**
     * @return entityId for metadata generation
     * @see Spring class MetadataGenerator
     */
    public String getEntityId()
    {
        return metadataGenerator.getEntityId();
    }
    
    /**
     * @return the bindings supported for HTTP based SSO
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsSSO()
    {
        return metadataGenerator.getBindingsSSO();
    }
    
    /**
     * @return the bindings supported for HTTP based SSO (alternate version)
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsSso()
    {
        return metadataGenerator.getBindingsSSO();
    }

    /**
     * @param bindingsSSO the bindings to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsSSO(Collection<String> bindingsSSO)
    {
        if (bindingsSSO == null) {
            // Arrays.asList() with no arguments is an empty fixed-size list. Storing it in place
            // of null keeps the size() checks in validateRequiredProperties from seeing null
            // through this setter. Adding to it later throws UnsupportedOperationException.
            bindingsSSO = Arrays.asList();
        }
        metadataGenerator.setBindingsSSO(bindingsSSO);
    }

    /**
     * @return the bindings supported for HTTP based SLO
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsSLO()
    {
        return metadataGenerator.getBindingsSLO();
    }
    
    /**
     * @return the bindings supported for HTTP based SLO (alternate version)
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsSlo()
    {
        return metadataGenerator.getBindingsSLO();
    }

    /**
     * @param bindingsSso the bindings to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsSso(Collection<String> bindingsSso)
    {
        // Alias of setBindingsSSO with the same null handling. Both write the same wrapper
        // property, so the last call wins.
        if (bindingsSso == null) {
            bindingsSso = Arrays.asList();
        }
        metadataGenerator.setBindingsSSO(bindingsSso);
    }

    /**
     * @param bindingsSLO the bindings to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsSLO(Collection<String> bindingsSLO)
    {
        if (bindingsSLO == null) {
            bindingsSLO = Arrays.asList();
        }
        metadataGenerator.setBindingsSLO(bindingsSLO);
    }
    
    /**
     * @param bindingsSlo the bindings to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsSlo(Collection<String> bindingsSlo)
    {
        // Alias of setBindingsSLO; both write the same wrapper property.
        if (bindingsSlo == null) {
            bindingsSlo = Arrays.asList();
        }
        metadataGenerator.setBindingsSLO(bindingsSlo);
    }

    /**
     * @return the bindings supported for holder-of-key based SSO
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsHoKSSO()
    {
        return metadataGenerator.getBindingsHoKSSO();
    }
    
    /**
     * @return the bindings supported for holder-of-key based SSO (alternate version)
     * @see Spring class MetadataGenerator
     */
    public Collection<String> getBindingsHoKSso()
    {
        return metadataGenerator.getBindingsHoKSSO();
    }

    /**
     * @param bindingsHoKSSO the bindingsHoKSSO to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsHoKSSO(Collection<String> bindingsHoKSSO)
    {
        if (bindingsHoKSSO == null) {
            bindingsHoKSSO = Arrays.asList();
        }
        metadataGenerator.setBindingsHoKSSO(bindingsHoKSSO);
    }

    /**
     * @param bindingsHoKSso the bindingsHoKSso to set
     * @see Spring class MetadataGenerator
     */
    public void setBindingsHoKSso(Collection<String> bindingsHoKSso)
    {
        // Alias of setBindingsHoKSSO; both write the same wrapper property.
        if (bindingsHoKSso == null) {
            bindingsHoKSso = Arrays.asList();
        }
        metadataGenerator.setBindingsHoKSSO(bindingsHoKSso);
    }
    
    /**
     * @return true if the WebSSO Discovery Service Extension XML element will be included
     * @see Spring class MetadataGenerator
     */
    public boolean isIncludeDiscoveryExtension()
    {
        return metadataGenerator.isIncludeDiscoveryExtension();
    }
    
    /**
     * @param includeDiscoveryExtension whether to include the WebSSO Discovery Service Extension XML element
     * @see Spring class MetadataGenerator
     */
    public void setIncludeDiscoveryExtension(boolean includeDiscoveryExtension)
    {
        metadataGenerator.setIncludeDiscoveryExtension(includeDiscoveryExtension);
    }
    
    /**
     * @return index of assertion consumer service
     * @see Spring class MetadataGenerator
     */
    public int getAssertionConsumerIndex() 
    {
        return metadataGenerator.getAssertionConsumerIndex();
    }
    
    /**
     * @param assertionConsumerIndex index of assertion consumer service
     * @see Spring class MetadataGenerator
     */
    public void setAssertionConsumerIndex(int assertionConsumerIndex) 
    {
        metadataGenerator.setAssertionConsumerIndex(assertionConsumerIndex);
    }

    /**
     * @return url of the base of this application (such as http://localhost)
     * @see Spring class MetadataGenerator
     */
    public String getEntityBaseURL()
    {
        return metadataGenerator.getEntityBaseURL();
    }
    
    /**
     * Sets url of the application, consisting of scheme, hostname and optional port ("http://localhost").
     * 
     * @param entityBaseURL the entityBaseURL to set, must not be null
     * @see Spring class MetadataGenerator
     */
    public void setEntityBaseURL(String entityBaseURL)
    {
        // The base URL is prefixed as given to every endpoint location, with no trimming of a
        // trailing slash.
        if (entityBaseURL == null) {
            throw new IllegalArgumentException("Entity base URL must not be null");
        }
        metadataGenerator.setEntityBaseURL(entityBaseURL);
    }

    /**
     * @return entry point path
     */
    public String getSamlEntryPointPath()
    {
        return samlEntryPointPath;
    }
    
    /**
     * @param samlEntryPointPath path to entry point, used to build the discovery response URL
     */
    public void setSamlEntryPointPath(String samlEntryPointPath)
    {
        this.samlEntryPointPath = samlEntryPointPath;
    }
    
    /**
     * Same as {@link #getSamlLogoutServicePath()}.
     * @return logout filter path
     */
    public String getSamlLogoutFilterPath()
    {
        return samlLogoutServicePath;
    }

    /**
     * Same as {@link #setSamlLogoutServicePath(String)}.
     * @param samlLogoutFilterPath path to logout filter
     */
    public void setSamlLogoutFilterPath(String samlLogoutFilterPath)
    {
        // Writes the same field as setSamlLogoutServicePath, so whichever is called last wins.
        this.samlLogoutServicePath = samlLogoutFilterPath;
    }
    
    /**
     * @param samlLogoutServicePath path to logout service
     */
    public void setSamlLogoutServicePath(String samlLogoutServicePath)
    {
        this.samlLogoutServicePath = samlLogoutServicePath;
    }
    
    /**
     * @return logout service path
     */
    public String getSamlLogoutServicePath()
    {
        return samlLogoutServicePath;
    }
    
    /**
     * Same as {@link #getSamlWebSsoConsumerServicePath()}.
     * Function to retrieve the processingFilterPath for web Single Sign On processing.
     * @return the samlWebSSOProcessingFilterPath
     */
    public String getSamlWebSSOProcessingFilterPath()
    {
        return samlWebSsoConsumerServicePath;
    }
    
    /**
     * Same as {@link #setSamlWebSsoConsumerServicePath(String)}.
     * Function to set the processingFilterPath for web Single Sign On processing.
     * @param samlWebSSOProcessingFilterPath the samlWebSSOProcessingFilterPath to set
     */
    public void setSamlWebSSOProcessingFilterPath(String samlWebSSOProcessingFilterPath)
    {
        // Writes the same field as setSamlWebSsoConsumerServicePath; the last call wins.
        this.samlWebSsoConsumerServicePath = samlWebSSOProcessingFilterPath;
    }
    
    /**
     * Function to retrieve the consumerServicePath for web Single Sign On processing.
     * @return the samlWebSsoConsumerServicePath
     */
    public String getSamlWebSsoConsumerServicePath()
    {
        return samlWebSsoConsumerServicePath;
    }
    
    /**
     * Function to set the consumerServicePath for web Single Sign On processing.
     * @param samlWebSsoConsumerServicePath the samlWebSsoConsumerServicePath to set
     */
    public void setSamlWebSsoConsumerServicePath(String samlWebSsoConsumerServicePath)
    {
        this.samlWebSsoConsumerServicePath = samlWebSsoConsumerServicePath;
    }
    
    /**
     * Same as {@link #getSamlWebSsoHoKConsumerServicePath()}.
     * Function to retrieve the processing Filter Path for holder-of-key web Single Sign On processing.
     * @return the samlWebSsoHoKConsumerServicePath
     */
    public String getSamlWebSSOHoKProcessingFilterPath()
    {
        return samlWebSsoHoKConsumerServicePath;
    }
    
    /**
     * Same as {@link #setSamlWebSsoHoKConsumerServicePath(String)}.
     * Function to set the processing Filter Path for holder-of-key web Single Sign On processing.
     * @param samlWebSSOHoKProcessingFilterPath the samlWebSSOHoKProcessingFilterPath to set
     */
    public void setSamlWebSSOHoKProcessingFilterPath(String samlWebSSOHoKProcessingFilterPath)
    {
        // Writes the same field as setSamlWebSsoHoKConsumerServicePath; the last call wins.
        this.samlWebSsoHoKConsumerServicePath = samlWebSSOHoKProcessingFilterPath;
    }
    
    /**
     * Function to retrieve the consumer Service Path for holder-of-key web Single Sign On processing.
     * @return the samlWebSsoHoKConsumerServicePath
     */
    public String getSamlWebSsoHoKConsumerServicePath()
    {
        return samlWebSsoHoKConsumerServicePath;
    }
    
    /**
     * Function to set the consumer Service Path for holder-of-key web Single Sign On processing.
     * @param samlWebSsoHoKConsumerServicePath the samlWebSsoHoKConsumerServicePath to set
     */
    public void setSamlWebSsoHoKConsumerServicePath(String samlWebSsoHoKConsumerServicePath)
    {
        this.samlWebSsoHoKConsumerServicePath = samlWebSsoHoKConsumerServicePath;
    }
    
    /**
     * @return url of the endpoint responsible for processing discovery responses. Does not need to be set if samlEntryPointPath is set
     * @see Spring class MetadataGenerator
     */
    public String getIdpDiscoveryResponseURL()
    {
        // The wrapper constructor always installs an ExtendedMetadata, so these accessors do not
        // check for null.
        return metadataGenerator.getExtendedMetadata().getIdpDiscoveryResponseURL();
    }

    /**
     * @param idpDiscoveryResponseURL the idpDiscoveryResponseURL to set
     * @see Spring class MetadataGenerator
     */
    public void setIdpDiscoveryResponseURL(String idpDiscoveryResponseURL)
    {
        metadataGenerator.getExtendedMetadata().setIdpDiscoveryResponseURL(idpDiscoveryResponseURL);
    }
    
    /**
     * @param signingAlgorithm the signingAlgorithm to set
     * @see Spring class MetadataGenerator
     */
    public final void setSigningAlgorithm(String signingAlgorithm)
    {
        metadataGenerator.getExtendedMetadata().setSigningAlgorithm(signingAlgorithm);
    }
    
    /**
     * @return the signingAlgorithm
     */
    public String getSigningAlgorithm()
    {
        // Read through the wrapper, which returns null when no algorithm has been set.
        return metadataGenerator.getSigningAlgorithm();
    }
    
    /**
     * @return the signingKey
     * @see Spring class MetadataGenerator
     */
    public String getSigningKey()
    {
        // Returns the effective alias: the signing key from extended metadata, or the default key
        // when that is null. After setSigningKey(null) this therefore returns getDefaultKey().
        return metadataGenerator.getSigningKey();
    }

    /**
     * @param signingKey the signingKey to set
     * @see Spring class MetadataGenerator
     */
    public final void setSigningKey(String signingKey)
    {
        // final because the configuration constructor calls it. The alias is stored in extended
        // metadata, and a null value brings back the default-key fallback.
        metadataGenerator.getExtendedMetadata().setSigningKey(signingKey);
    }

    /**
     * @return the encryptionKey
     * @see Spring class MetadataGenerator
     */
    public String getEncryptionKey()
    {
        // Returns the effective alias, falling back to the default key exactly as getSigningKey
        // does.
        return metadataGenerator.getEncryptionKey();
    }

    /**
     * @param encryptionKey the encryptionKey to set
     * @see Spring class MetadataGenerator
     */
    public final void setEncryptionKey(String encryptionKey)
    {
        metadataGenerator.getExtendedMetadata().setEncryptionKey(encryptionKey);
    }
    
    /**
     * @return the tlsKey
     * @see Spring class MetadataGenerator
     */
    public String getTLSKey()
    {
        // Unlike the signing and encryption keys, the TLS key has no fallback to the default key.
        return metadataGenerator.getExtendedMetadata().getTlsKey();
    }

    /**
     * @param tlsKey the tlsKey to set
     * @see Spring class MetadataGenerator
     */
    public void setTLSKey(String tlsKey)
    {
        metadataGenerator.getExtendedMetadata().setTlsKey(tlsKey);
    }
    
    /**
     * @return defaultKey
     */
    public String getDefaultKey() {
        return defaultKey;
    }

    /**
     * @param defaultKey defaultKey
     */
    public final void setDefaultKey(String defaultKey) {
        // final because the configuration constructor calls it.
        this.defaultKey = defaultKey;
    }
    
    /**
     * @return the key info generator name
     * @see Spring class MetadataGenerator
     */
    public String getKeyInfoGeneratorName()
    {
        return metadataGenerator.getExtendedMetadata().getKeyInfoGeneratorName();
    }

    /**
     * @param keyInfoGeneratorName the keyInfoGeneratorName to set
     * @see Spring class MetadataGenerator
     */
    public void setKeyInfoGeneratorName(String keyInfoGeneratorName)
    {
        metadataGenerator.getExtendedMetadata().setKeyInfoGeneratorName(keyInfoGeneratorName);
    }
    
    /**
     * Spring Security's generator, changed so that endpoint locations come from the configured
     * paths of the enclosing instance and keys resolve through its credential resolver. It is an
     * inner class because it reads those paths, the default key and the resolver.
     */
    private class MetadataGeneratorWrapper extends org.springframework.security.saml.metadata.MetadataGenerator 
    {
        public MetadataGeneratorWrapper() 
        {
            super();
            // A fresh ExtendedMetadata is installed so the outer setters can store the discovery
            // URL, key aliases and generator name in it before generation.
            setExtendedMetadata(new ExtendedMetadata());
        }

        // the location is taken from the configured consumer service paths instead of filterURL
        protected AssertionConsumerService getAssertionConsumerService(String entityBaseURL, String entityAlias, boolean isDefault, int index, String filterURL, String binding) 
        {
            // builderFactory is inherited from the Spring generator; the cast is unchecked.
            SAMLObjectBuilder<AssertionConsumerService> builder = (SAMLObjectBuilder<AssertionConsumerService>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            AssertionConsumerService consumer = builder.buildObject();

            // The filterURL computed by the superclass is discarded, and the path is chosen from
            // the binding argument. The holder-of-key profile URI selects
            // samlWebSsoHoKConsumerServicePath, and every other binding selects
            // samlWebSsoConsumerServicePath. getHoKAssertionConsumerService always passes that
            // URI, so holder-of-key endpoints always get the holder-of-key path.
            if ("urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser".equals(binding)) { 
                filterURL = MetadataGenerator.this.getSamlWebSsoHoKConsumerServicePath();
            } else {
                filterURL = MetadataGenerator.this.getSamlWebSsoConsumerServicePath();
            }
            consumer.setLocation(getServerURL(entityBaseURL, entityAlias, filterURL, null));
            consumer.setBinding(binding);
            // isDefault is set only when true, so non-default endpoints omit the attribute instead
            // of writing false.
            if (isDefault) {
                consumer.setIsDefault(true);
            }
            consumer.setIndex(index);

            return consumer;
        }
        
        // create metadata for web consumer service holder-of-key profile
        protected AssertionConsumerService getHoKAssertionConsumerService(String entityBaseURL, String entityAlias, boolean isDefault, int index, String filterURL, String binding) 
        {
            // create base acs
            AssertionConsumerService hokAssertionConsumer = getAssertionConsumerService(entityBaseURL, entityAlias, isDefault, index, filterURL, "urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser");
 
            // add protocol binding for holder-of-key-sso
            QName consumerName = new QName("urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser",
                                           "ProtocolBinding", SAML2_HOK_WEBSSO_PROFILE_NS_PREFIX);
            // On a holder-of-key endpoint the Binding attribute holds the profile URI. The
            // transport binding actually passed in, such as the POST binding URI, goes into this
            // namespaced ProtocolBinding attribute with the "hoksso" prefix.
            hokAssertionConsumer.getUnknownAttributes().put(consumerName, binding);
            
            return hokAssertionConsumer;
        }
        
        // set extended discovery URL
        @Override
        protected DiscoveryResponse getDiscoveryService(String entityBaseURL, String entityAlias, int index)
        {
            // The superclass builds the element, and only its location is replaced.
            DiscoveryResponse discovery = super.getDiscoveryService(entityBaseURL, entityAlias, index);
            discovery.setLocation(getDiscoveryResponseURL(entityBaseURL, entityAlias));
            return discovery;
        }
        
        // set extended logout URLs
        @Override
        protected SingleLogoutService getSingleLogoutService(String entityBaseURL, String entityAlias, String binding) 
        {
            SingleLogoutService logoutService = super.getSingleLogoutService(entityBaseURL, entityAlias, binding);
            // The binding chosen by the superclass is kept, and every logout endpoint gets its
            // location from samlLogoutServicePath.
            logoutService.setLocation(getServerURL(entityBaseURL, entityAlias, MetadataGenerator.this.getSamlLogoutServicePath(), null));
            return logoutService;
        }
        
        /**
         * Generates a URL to the discovery response endpoint. When idpDiscoveryResponseURL
         * is set in extended metadata it's used. Otherwise it's constructed from samlEntryPointPath
         * by adding the disco parameter.
         *
         * @param entityBaseURL root URL to use for building path to the interceptor
         * @param entityAlias entity's alias
         * @return location to the discovery filter
         */
        protected String getDiscoveryResponseURL(String entityBaseURL, String entityAlias) 
        {
            if (getExtendedMetadata() != null && getExtendedMetadata().getIdpDiscoveryResponseURL() != null && getExtendedMetadata().getIdpDiscoveryResponseURL().length() > 0) {
                return getExtendedMetadata().getIdpDiscoveryResponseURL();
            } else {
                Map<String,String> params = new HashMap<String, String>();
                params.put(DISCOVERY_RESPONSE_PARAMETER, "true");
                return getServerURL(entityBaseURL, entityAlias, MetadataGenerator.this.getSamlEntryPointPath(), params);
            }
        }
        
        /**
         * <p>Generates URL of a service within the application. If alias is 
         * not null, it will be added to the END of the URL. A missing leading / (forward slash)
         * of the supplied path is added.</p>
         * 
         * @param entityBaseURL base of the system e.g. http://localhost:8080
         * @param entityAlias entityAlias of the entity
         * @param processingURL url within the system, e.g. /login
         * @param parameters parameters for the processing URL
         * @return full url for the given service
         */
        private String getServerURL(String entityBaseURL, String entityAlias, String processingURL, Map<String,String> parameters) 
        {
            StringBuilder result = new StringBuilder();
            result.append(entityBaseURL);
            // processingURL must be non-null and non-empty: a null path throws
            // NullPointerException and "" throws StringIndexOutOfBoundsException at this
            // charAt(0). validateRequiredProperties rejects the null case for the path of each
            // non-empty binding collection.
            if (processingURL.charAt(0) != '/') {
                result.append('/');
            }
            result.append(processingURL);
            if (entityAlias != null) {
                if (!processingURL.endsWith("/")) {
                    result.append('/');
                }
                result.append("alias/");
                result.append(entityAlias);
            }
            String resultString = result.toString();
            // Query parameters come after the alias segment, so the result reads
            // ".../alias/sp1?disco=true". A null or empty map returns the plain string without
            // going through URLBuilder.
            if (parameters != null && !parameters.isEmpty()) {
                URLBuilder returnUrlBuilder = new URLBuilder(resultString); 
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    returnUrlBuilder.getQueryParams().add(new Pair<String, String>(entry.getKey(), entry.getValue()));
                }
                return returnUrlBuilder.buildURL();
            } else {
                return resultString;
            }
        }

        /**
         * Generates an instance of {@link KeyInfo} for the given credential. Instance of {@link KeyInfoGenerator} is
         * obtained from the security configuration of {@link SamlBootstrap}. If a failure during generation
         * occurs an exception is thrown.
         *
         * @param credential credential to generate key info for
         *
         * @return key info
         */
        protected KeyInfo generateKeyInfoForCredential(Credential credential) {
            try {
                // This name applies when extended metadata names no generator. The name is looked
                // up in the security configuration from SamlBootstrap.
                String keyInfoGeneratorName = "MetadataKeyInfoGenerator";
                
                if (getExtendedMetadata() != null && getExtendedMetadata().getKeyInfoGeneratorName() != null) {
                    keyInfoGeneratorName = getExtendedMetadata().getKeyInfoGeneratorName();
                }
                
                KeyInfoGenerator keyInfoGenerator = SecurityHelper.getKeyInfoGenerator(credential, SamlBootstrap.getSecurityConfiguration(), keyInfoGeneratorName);
                return keyInfoGenerator.generate(credential);
            } catch (org.opensaml.xml.security.SecurityException e) {
                // The checked SecurityException is logged and rethrown as an unchecked
                // SAMLRuntimeException, which propagates out of metadata generation.
                log.error("SINSOE0012", credential, e);
                throw new SAMLRuntimeException("Can't obtain key from keystore or generate key info", e);
            }
        }
        
        /**
         * Resolves a credential from the credential resolver and generates the associated KeyInfo
         * 
         * @param alias name of the alias in keyStore, which entry should be used
         * @return key info
         */
        protected KeyInfo getServerKeyInfo(String alias)
        {
            // The alias is passed as the entity ID criterion of the lookup.
            CriteriaSet cs = new CriteriaSet();
            EntityIDCriteria criteria = new EntityIDCriteria(alias);
            cs.add(criteria);

            try {
                Credential serverCredential = MetadataGenerator.this.credentialResolver.resolveSingle(cs);
                
                // RuntimeExceptions thrown here are not caught by the SecurityException handler
                // below and propagate unchanged.
                if (serverCredential == null) {
                    throw new RuntimeException("Key with alias '" + alias + "' not found");
                }
                
                // Only entries with a private key are accepted, so a certificate-only entry is
                // rejected.
                if (serverCredential.getPrivateKey() == null) {
                    throw new RuntimeException("Key with alias '" + alias + "' doesn't have a private key");
                }
                
                return generateKeyInfoForCredential(serverCredential);
            } catch (org.opensaml.xml.security.SecurityException se) {
                // A resolver SecurityException is wrapped, with the alias named in the message.
                throw new RuntimeException("Cannot obtain key for alias '" + alias + "'", se);
            }
        }
        
        /**
         * Key alias which should be used for signing by this entity.
         *
         * @return alias to use, the default key if none is set
         */
        protected String getSigningKey() {
            // Falls back to the outer default key when no signing alias is set; the result is
            // still null if no default key is set either.
            if (getExtendedMetadata() != null && getExtendedMetadata().getSigningKey() != null) {
                return getExtendedMetadata().getSigningKey();
            } else {
                return MetadataGenerator.this.getDefaultKey();
            }
        }
        
        /**
         * Key alias which should be used to perform encryption of assertions sent to this entity.
         *
         * @return alias to use, the default key if none is set
         */
        protected String getEncryptionKey() {
            // Same fallback to the default key as getSigningKey.
            if (getExtendedMetadata() != null && getExtendedMetadata().getEncryptionKey() != null) {
                return getExtendedMetadata().getEncryptionKey();
            } else {
                return MetadataGenerator.this.getDefaultKey();
            }
        }
        
        /**
         * Signing algorithm URI which should be used to perform metadata signing.
         *
         * @return configured algorithm, or null if none is set
         */
        protected String getSigningAlgorithm() {
            // There is no default-key fallback here, so null is returned when the algorithm is
            // unset.
            if (getExtendedMetadata() != null && getExtendedMetadata().getSigningAlgorithm() != null) {
                return getExtendedMetadata().getSigningAlgorithm();
            } else {
                return null;
            }
        }
    }
    
    /**
     * Converts the entity descriptor to an XML element suitable for serialization.
     * 
     * @param entityDescriptor the descriptor that should be marshalled to an XML Element.
     * @return an XML ELement
     * @throws MessageEncodingException error while marshalling the element
     */
    public static Element marshallDescriptor(EntityDescriptor entityDescriptor) throws MessageEncodingException
    {
        // Null is rejected before SAMLUtil is called; both serializeDescriptor variants pass
        // through here.
        if (entityDescriptor == null) {
            throw new IllegalArgumentException("entityDescriptor must not be null");
        }
        
        return SAMLUtil.marshallMessage(entityDescriptor);
    }
    
    /**
     * Serializes the entity descriptor to an output stream.
     * 
     * @param entityDescriptor the descriptor that should be written into the output stream
     * @param outputStream the stream where the entity descriptor will be written
     * @throws MessageEncodingException thrown if there is a problem marshalling the message
     */
    public static void serializeDescriptor(EntityDescriptor entityDescriptor, OutputStream outputStream) throws MessageEncodingException
    {
        // The output target is checked first, so a null stream fails before any marshalling. A
        // null descriptor is then rejected by marshallDescriptor.
        if (outputStream == null) {
            throw new IllegalArgumentException("output stream must not be null");
        }
        
        Element element = marshallDescriptor(entityDescriptor);
        XMLHelper.writeNode(element, outputStream);
    }
    
    /**
     * Serializes the entity descriptor to a writer.
     * 
     * @param entityDescriptor the descriptor that should be written into the writer
     * @param writer the writer where the entity descriptor will be written
     * @throws MessageEncodingException thrown if there is a problem marshalling the message
     */
    public static void serializeDescriptor(EntityDescriptor entityDescriptor, Writer writer) throws MessageEncodingException
    {
        // The writer is checked before marshalling, in the same order as the stream variant.
        if (writer == null) {
            throw new IllegalArgumentException("writer must not be null");
        }
        
        Element element = marshallDescriptor(entityDescriptor);
        XMLHelper.writeNode(element, writer);
    }
    
    /**
     * Writes the SP metadata of Web SSO configuration files: the entity id is the first file's
     * "websso.sp.hosted.name", the keys come from its keystore, and each file adds its HTTP POST
     * assertion consumer service, the entity base URL plus its "websso.profile.consumer.url"
     * (default "/saml/SSO"), the first file's being the default one.
     * 
     * <p>Usage: MetadataGenerator &lt;websso.properties&gt;[,&lt;websso.properties&gt;...] &lt;entity base URL&gt; [&lt;output file&gt;]</p>
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("Usage: MetadataGenerator <websso.properties>[,<websso.properties>...] <entity base URL> [<output file>]");
            System.exit(2);
        }
        String[] files = args[0].split(",");
        Properties properties = load(files[0]);
        Map<String, Object> configuration = new HashMap<String, Object>();
        for (String name : properties.stringPropertyNames()) {
            configuration.put(name, properties.getProperty(name));
        }
        MetadataGenerator generator = new MetadataGenerator(configuration);
        generator.setEntityId(properties.getProperty("websso.sp.hosted.name"));
        generator.setEntityBaseURL(args[1]);
        generator.setBindingsSSO(Arrays.asList("post"));
        generator.setBindingsSLO(null);
        generator.setSamlWebSsoConsumerServicePath(properties.getProperty("websso.profile.consumer.url", "/saml/SSO"));
        EntityDescriptor descriptor = generator.generateMetadata();
        List<AssertionConsumerService> services = descriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
                .getAssertionConsumerServices();
        // each further configuration of the same SP adds its consumer service at the next index
        for (int i = 1; i < files.length; i++) {
            generator.setSamlWebSsoConsumerServicePath(load(files[i]).getProperty("websso.profile.consumer.url", "/saml/SSO"));
            services.add(generator.metadataGenerator.getAssertionConsumerService(args[1], null, false, services.size(), null,
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
        }
        if (args.length > 2) {
            try (OutputStream out = new FileOutputStream(args[2])) {
                serializeDescriptor(descriptor, out);
            }
        } else {
            serializeDescriptor(descriptor, System.out);
        }
    }

    private static Properties load(String file) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Package-private access to the resolver. It is never null, because setCredentialResolver
     * rejects null.
     */
    CredentialResolver getCredentialResolver()
    {
        return credentialResolver;
    }
}
