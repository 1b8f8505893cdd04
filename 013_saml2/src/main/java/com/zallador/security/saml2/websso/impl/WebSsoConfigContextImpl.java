/*
 * Holds the WebSSO service-provider settings as a map of "websso.*" properties. On init it checks
 * the required values, then builds the SAML objects in dependency order: parser pool, key manager,
 * SP extended metadata, metadata manager, context provider, bindings and processor. Any object
 * already injected through a setter is kept instead of built. After init, the factory methods
 * build WebSsoProfile and WebSsoProfileConsumer wrappers, choosing an ECP, holder-of-key or
 * default implementation from the requested binding and the IDP or SP metadata. Property setters
 * work only before init, and destroy releases the objects, clears the map and resets the flag.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoConfiguration;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoOptionsDto;
import com.zallador.security.saml2.websso.WebSsoProfile;
import com.zallador.security.saml2.websso.WebSsoProfileConsumer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.security.credential.CredentialResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileECPImpl;
import org.springframework.security.saml.websso.WebSSOProfileHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;

/**
 * WebSso configuration context class.
 * 
 */
public class WebSsoConfigContextImpl implements WebSsoConfigContext {

    /**
     * Logs what init builds and which profile the factories pick. Metadata failures are logged
     * under message codes before they are rethrown or swallowed.
     */
    private Logger log = LoggerFactory.getLogger(WebSsoConfigContextImpl.class);

    /**
     * This manager indexes and provides access to all configured IDPs.
     */
    private MetadataManager metadata;

    /**
     * The extended metadata of this service provider.
     */
    private ExtendedMetadata spExtendedMetadata;

    /**
     * Built in init from the key manager and the metadata manager unless injected. It is handed to
     * every profile and consumer wrapper these factories return.
     */
    private SAMLContextProvider contextProvider;

    /**
     * Built from the keystore properties unless injected. It also serves as the CredentialResolver
     * and as the source of the keystore alias set.
     */
    private KeyManager keyManager;

    /**
     * One parser pool is shared by the metadata manager, the bindings and the processor, so it
     * must exist before any of them is built.
     */
    private ParserPool parserPool;

    /**
     * Built over the supported bindings and set on each inner profile or consumer implementation
     * created by the factory methods.
     */
    private SAMLProcessor processor;

    /**
     * There is no setter, so only init fills this. Its binding URIs, plus the holder-of-key
     * profile URI, form the set a requested binding is checked against.
     */
    private List<SAMLBinding> supportedBindings;

    /**
     * Raw property store keyed by "websso.*" names. Values are of mixed types (File, URL, String,
     * char[], Boolean, Integer, Long, Map), so each read goes through a typed helper or a cast.
     * The same map reference is kept, so destroy clears the caller's map too.
     */
    private Map<String, Object> configuration;

    /**
     * Set only as the last step of a successful init and reset by destroy. Property setters
     * require it false and the factory methods require it true.
     */
    private boolean initialized = false;

    /**
     * Starts with an empty, privately owned map that is filled through the property setters before
     * init.
     */
    public WebSsoConfigContextImpl() {
        this(new HashMap<String, Object>());
    }

    /**
     * Keeps the given map itself, not a copy. It must be mutable, because the setters put into it
     * and destroy clears it.
     */
    public WebSsoConfigContextImpl(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    /**
     * Later calls return at once until destroy resets the flag. All four required values are
     * checked before anything is built, so a missing one fails without side effects. If a later
     * build step throws, initialized stays false, and the objects already built are kept and
     * reused by the next call.
     */
    @Override
    public void init() throws SamlSsoConfigException {
        if (initialized) {
            return;
        }
        // Called directly rather than through an Internal wrapper. A keystore value that
        // SamlSsoConfiguration cannot read therefore leaves init as IllegalArgumentException,
        // while bad metadata locations become SamlSsoConfigException.
        URL keyStoreLocation = getKeyStoreLocation();
        URL idpMetadataLocation = getIdpMetadataLocationInternal();
        URL spMetadataLocation = getSpMetadataLocationInternal();
        // A raw cast: a present value that is not a String fails here with ClassCastException
        // rather than the message below.
        String spHostedName = (String) configuration.get("websso.sp.hosted.name");
        if (keyStoreLocation == null) {
            throw new SamlSsoConfigException("Keystore location property cannot be empty");
        }
        if (idpMetadataLocation == null) {
            throw new SamlSsoConfigException("IDP metdadata location property cannot be empty");
        }
        if (spMetadataLocation == null) {
            throw new SamlSsoConfigException("SP metdadata location property cannot be empty");
        }
        if (spHostedName == null) {
            throw new SamlSsoConfigException("SP hosted name property cannot be empty");
        }

        if (parserPool == null) {
            parserPool = SpringSamlObjectsUtil.createParserPool();
        }
        if (keyManager == null) {
            // This block runs only when no key manager was injected. With no per-alias credentials
            // configured, the default alias gets the keystore password. For example, default alias
            // "sp" and password p give the credential map {sp=p}, so a single-key keystore needs
            // only location, password and default alias.
            char[] storePass = SamlSsoConfiguration.getKeystorePassword(configuration);
            String defaultAlias = getKeyStoreDefaultAlias();

            Map<String, char[]> credentials = SamlSsoConfiguration.getKeystoreCredentials(configuration);

            if (credentials.isEmpty()) {
                credentials.put(defaultAlias, storePass);
            }
            // Read straight from SamlSsoConfiguration, so its SamlSsoConfigException leaves init
            // unchanged. A null type means "JKS" here, but the public getter still returns null.
            String keystoreType = SamlSsoConfiguration.getKeystoreType(configuration);
            if (keystoreType == null) {
                // JKS type if not specified
                keystoreType = "JKS";
            }
            // Only the alias names (the key set) go into the log, not the char[] passwords.
            log.info("Creating key manager of type '{}' using keystore URL '{}' and crdentials: '{}'", keystoreType,
                    keyStoreLocation, credentials.keySet());
            keyManager = SpringSamlObjectsUtil.createKeyManager(keyStoreLocation, keystoreType, storePass,
                    defaultAlias, credentials);
        }

        // A newly built SP extended metadata takes the ECP flag and the signing and encryption key
        // aliases from the configuration. A missing alias property passes null. An injected
        // instance is left untouched at this step.
        if (spExtendedMetadata == null) {
            spExtendedMetadata = new ExtendedMetadata();
            spExtendedMetadata.setEcpEnabled(isEcpProfileEnabled());
            spExtendedMetadata.setSigningKey((String) configuration
                    .get("websso.keystore.signing.key.alias"));
            spExtendedMetadata.setEncryptionKey((String) configuration
                    .get("websso.keystore.encryption.key.alias"));
        }
        if (metadata == null) {
            // This reads the same key as isEcpProfileEnabled but through toString, so a String
            // "true" (any case) enables ECP. Any other value disables it, and it overrides the
            // value set above. It applies even to an injected ExtendedMetadata whenever the
            // metadata manager is built here.
            Object ecpValue = configuration.get("websso.profile.ecp.enabled");
            if (ecpValue != null) {
                spExtendedMetadata.setEcpEnabled(Boolean.valueOf(ecpValue.toString()));
            }
            // The cache path stays null when unset, and the delays fall back to the inherited
            // defaults. A non-numeric String delay throws NumberFormatException, which is an
            // IllegalArgumentException, so the Internal wrappers turn it into
            // SamlSsoConfigException.
            File idpMetadataCachePath = getIdpMetadataCachePathInternal();
            int idpMetadataMinRefreshDelay = getIdpMetadataMinRefreshDelayInternal();
            long idpMetadataMaxRefreshDelay = getIdpMetadataMaxRefreshDelayInternal();
            // Needs the parser pool, the key manager and the extended metadata built above. The
            // maximum refresh delay is passed before the minimum in this argument list.
            metadata = SpringSamlObjectsUtil.createMetadataManager(parserPool, keyManager, idpMetadataLocation,
                    idpMetadataCachePath, idpMetadataMaxRefreshDelay, idpMetadataMinRefreshDelay, spMetadataLocation,
                    spExtendedMetadata, spHostedName, SamlSsoConfiguration.isDisableIDPTrustCheck(configuration),
                    SamlSsoConfiguration.isDisableSPTrustCheck(configuration));
        }
        if (contextProvider == null) {

            // An absent property reads as false, so request caching stays enabled unless it is
            // explicitly disabled.
            boolean disableRequestCaching = getCpDisableRequestCachingInternal();
            contextProvider = SpringSamlObjectsUtil.createSAMLContextProvider(keyManager, metadata,
                    disableRequestCaching);
        }
        if (supportedBindings == null) {
            supportedBindings = SpringSamlObjectsUtil.createBindings(parserPool, metadata);
        }
        if (processor == null) {
            processor = SpringSamlObjectsUtil.createSAMLProcessor(parserPool, supportedBindings);
        }

        // mark as initialized
        initialized = true;
    }
    
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Requires init. With a binding, it must be supported by the processor and offered by the IDP,
     * with PAOS always allowed. Without one, the IDP's first single sign-on service is used. The
     * result wraps the chosen implementation together with the options, the context provider and a
     * protocol binding.
     */
    @Override
    public WebSsoProfile createWebSsoProfile(WebSsoOptionsDto profileOptions) throws SamlSsoConfigException {
        if (!initialized) {
            throw new IllegalStateException("The confoguration context is not intialized");
        }

        // get configured single sign on service
        SingleSignOnService ssoService = null;
        String binding = profileOptions.getBinding();
        WebSSOProfileImpl webSSOProfileImpl = null;
        if (binding != null) {
            // Checked before the metadata, so an unsupported binding fails with this message even
            // when the IDP lists it.
            if (!getSupportedBindingURIs().contains(binding)) {
                throw new SamlSsoConfigException(String.format("Specified SSO binding '%s' is not supported", binding));
            }
            // A fresh set is returned on each call, so adding PAOS below does not alter the
            // metadata. PAOS therefore passes the next check even when the IDP has no such
            // endpoint.
            Set<String> ssoServices = getSsoServiceBindingURIs();

            // If paos binding specified manually add in list
            ssoServices.add("urn:oasis:names:tc:SAML:2.0:bindings:PAOS");

            if (!ssoServices.contains(binding)) {
                throw new SamlSsoConfigException(String.format(
                        "Specified SSO service binding '%s' is not configured in the IDP metadata", binding));

            }
            // Null when the IDP lists no service for this binding, which, given the checks above,
            // is the added PAOS case. Trace: for PAOS against an IDP offering only Redirect and
            // POST, both checks pass if the processor supports PAOS. ssoService is then null, the
            // ECP profile is built and the PAOS URI itself becomes the protocol binding.
            ssoService = getSsoService(binding);
            log.debug("Retrieving single sign on service for binding: '{}'", binding);
        } else {
            List<SingleSignOnService> ssoServices = getSsoServices();
            // choose first if any
            if (ssoServices == null || ssoServices.isEmpty()) {
                log.debug("Cannot retrieve any single sign on service");
                throw new SamlSsoConfigException("Cannot retrieve any single sign on service in IDP metadata");
            }
            // Metadata order decides the default. If Redirect is listed before POST, Redirect is
            // used.
            ssoService = ssoServices.get(0);

        }
        // A PAOS request always selects ECP, whether or not an endpoint was found.
        if (binding != null && "urn:oasis:names:tc:SAML:2.0:bindings:PAOS".equals(binding)) {
            log.debug("Creating WebSSO ECP profile..");
            webSSOProfileImpl = new WebSSOProfileECPImpl();
            webSSOProfileImpl.setProcessor(processor);
            webSSOProfileImpl.setMetadata(metadata);
        } else if (ssoService != null
                && "urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser".equals(ssoService.getBinding())) {
            // Reached when the chosen IDP service, requested or first in the list, declares the
            // holder-of-key profile URI as its binding.
            log.debug("Creating WebSSO Hok profile..");
            webSSOProfileImpl = new WebSSOProfileHoKImpl();
            webSSOProfileImpl.setProcessor(processor);
            webSSOProfileImpl.setMetadata(metadata);
        } else {
            // Logs the endpoint's binding when a service was found, otherwise the requested
            // binding.
            log.debug("Creating default WebSSO Browser profile.. using binding: '{}'", ssoService != null ? ssoService
                    .getBinding() : binding);
            // The default browser profile takes the processor and metadata through its
            // constructor, while the ECP and HoK profiles get them through setters.
            webSSOProfileImpl = new WebSSOProfileImpl(processor, metadata);

        }

        WebSsoProfileImpl webssoProfileImpl = new WebSsoProfileImpl(webSSOProfileImpl, profileOptions);
        webssoProfileImpl.setContextProvider(contextProvider);
        if (ssoService != null) {
            // Taken from the endpoint through SAMLUtil.getBindingForEndpoint. The requested URI is
            // used verbatim only when no endpoint was found, as in the PAOS case above.
            webssoProfileImpl.setProtocolBinding(SAMLUtil.getBindingForEndpoint(ssoService));
        } else {
            webssoProfileImpl.setProtocolBinding(binding);
        }

        return webssoProfileImpl;
    }

    @Override
    public WebSsoProfile createWebSsoProfile() throws SamlSsoConfigException {
        // Options start from their defaults, and only the assertion consumer index may be set
        // below.
        WebSsoOptionsDto options = WebSsoOptionsDto.newInstance();
        // The request names the consumer service the consumer of this configuration takes: the
        // first one whose location contains "websso.profile.consumer.url"; without it the default.
        String consumerUrl = (String) configuration.get("websso.profile.consumer.url");
        // Before init, the lookup is skipped and the call below throws IllegalStateException. The
        // match is a substring test: "/saml/SSO" matches a location ending in "/saml/SSO" but not
        // one ending in "/saml/HoKSSO". With no match, the index stays at its default.
        if (consumerUrl != null && initialized) {
            for (AssertionConsumerService service : getConsumerServices()) {
                if (service.getLocation().contains(consumerUrl)) {
                    options.setAssertionConsumerIndex(service.getIndex());
                    break;
                }
            }
        }
        return createWebSsoProfile(options);
    }

    /**
     * Mirrors createWebSsoProfile on the SP side. The chosen assertion consumer service decides
     * both the implementation and the processing URL given to the wrapper.
     */
    @Override
    public WebSsoProfileConsumer createWebSsoProfileConsumer(String binding) throws SamlSsoConfigException {
        if (!initialized) {
            throw new IllegalStateException("The configuration context is not intialized");
        }
        // create default consumer
        WebSSOProfileConsumer consumer = null;
        AssertionConsumerService consumerService = null;
        // get configured single assertion consumer service
        String profileUrl = null;
        if (binding != null) {
            // Checked against the supported bindings, which include holder-of-key, before the SP
            // metadata. Unlike the profile side, there is no PAOS exception here.
            if (!getSupportedBindingURIs().contains(binding)) {
                throw new SamlSsoConfigException(String.format("Specified SSO binding '%s' is not supported", binding));
            }
            if (!getConsumerBindingURIs().contains(binding)) {
                throw new SamlSsoConfigException(String.format(
                        "Specified SSO binding '%s' is not configured in the SP metadata", binding));

            }
            consumerService = getConsumerService(binding);
            log.debug("Retrieving consumer service for binding: '{}'", binding);
        } else {
            // The Integer cast selects the index overload, since a bare null would be ambiguous
            // between the String and Integer overloads. With a null index, SAMLUtil picks the
            // default service, and a metadata error comes back as null rather than an exception.
            consumerService = getConsumerService((Integer) null);
        }
        // Covers both a requested binding whose service was not found by the loop and a missing
        // default service.
        if (consumerService == null) {
            throw new SamlSsoConfigException("Cannot retrieve any assertion consumer service in SP metadata");
        }
        // Chosen from the service's own binding. With a requested binding the two are equal, and
        // without one the SP's default service decides.
        if (consumerService != null
                && "urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser".equals(consumerService.getBinding())) {
            log.debug("Creating HoK WebSSO profile...");
            WebSSOProfileConsumerHoKImpl hokConsumer = new WebSSOProfileConsumerHoKImpl();
            hokConsumer.setProcessor(processor);
            hokConsumer.setMetadata(metadata);
            consumer = hokConsumer;
            // The HoK consumer URL has its own property and defaults to "/saml/HoKSSO". The
            // browser consumer reads "websso.profile.consumer.url", which createWebSsoProfile()
            // also uses to match a consumer index.
            String consumerHoKUrl = (String) configuration.get("websso.profile.hok.consumer.url");
            profileUrl = consumerHoKUrl != null ? consumerHoKUrl : "/saml/HoKSSO";
        } else {
            log.debug("Creating default WebSSO profile...");
            // Default consumer
            consumer = new WebSSOProfileConsumerImpl(processor, metadata);
            String consumerUrl = (String) configuration.get("websso.profile.consumer.url");
            profileUrl = consumerUrl != null ? consumerUrl : "/saml/SSO";
        }
        WebSsoProfileConsumerImpl webSsoProfileConsumer = new WebSsoProfileConsumerImpl(consumer, profileUrl);
        webSsoProfileConsumer.setContextProvider(contextProvider);
        webSsoProfileConsumer.setProcessor(processor);
        // As on the profile side, the protocol binding comes from the service endpoint, not from
        // the requested string.
        webSsoProfileConsumer.setProtocolBinding(SAMLUtil.getBindingForEndpoint(consumerService));

        return webSsoProfileConsumer;
    }

    @Override
    public WebSsoProfileConsumer createWebSsoProfileConsumer() throws SamlSsoConfigException {
        // A null binding makes the consumer use the SP's default assertion consumer service.
        return createWebSsoProfileConsumer(null);
    }

    /**
     * Get the default consumer service from the metadata.
     * 
     * @return {@link AssertionConsumerService} or null if not configured
     */
    AssertionConsumerService getConsumerService(Integer assertionConsumerIndex) {
        // Looks up the hosted SP's descriptor for the SAML 2.0 protocol; metadata must not be
        // null. A lookup failure is only logged as a warning, so callers see null just as for an
        // unconfigured service.
        AssertionConsumerService consumerService = null;
        SPSSODescriptor spSsoDescriptor = null;
        try {
            spSsoDescriptor = (SPSSODescriptor) metadata.getRole(metadata.getHostedSPName(),
                    SPSSODescriptor.DEFAULT_ELEMENT_NAME, "urn:oasis:names:tc:SAML:2.0:protocol");
        } catch (MetadataProviderException e) {
            log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0014", new Object[0]));
        }
        if (spSsoDescriptor != null) {
            consumerService = SAMLUtil.getConsumerService(spSsoDescriptor, assertionConsumerIndex);
        }
        return consumerService;

    }

    /**
     * Retrieve the list of configured single sign on services in the IDP metadata.
     * 
     * @return list of {@link SingleSignOnService} objects.
     * @throws SamlSsoConfigException
     */
    List<SingleSignOnService> getSsoServices() throws SamlSsoConfigException {
        // Uses the metadata manager's default IDP. A lookup failure is logged by code and rethrown
        // as SamlSsoConfigException, and the services come back in metadata order.
        IDPSSODescriptor idpSsoDescriptor = null;
        try {
            idpSsoDescriptor = (IDPSSODescriptor) metadata.getRole(metadata.getDefaultIDP(),
                    IDPSSODescriptor.DEFAULT_ELEMENT_NAME, "urn:oasis:names:tc:SAML:2.0:protocol");
        } catch (MetadataProviderException e) {
            log.error("SINSOE0005");
            throw new SamlSsoConfigException("Cannot load IDPSSODescriptor from metadata", e);
        }
        return idpSsoDescriptor.getSingleSignOnServices();

    }

    /**
     * Retrieves the list of configured assertion consumer services in the SP metadata.
     * 
     * @return list of {@link AssertionConsumerService} objects.
     * @throws SamlSsoConfigException
     */
    List<AssertionConsumerService> getConsumerServices() throws SamlSsoConfigException {
        // Same hosted-SP lookup as the index overload, but a failure is rethrown instead of turned
        // into null.
        SPSSODescriptor spSsoDescriptor = null;
        try {
            spSsoDescriptor = (SPSSODescriptor) metadata.getRole(metadata.getHostedSPName(),
                    SPSSODescriptor.DEFAULT_ELEMENT_NAME, "urn:oasis:names:tc:SAML:2.0:protocol");
        } catch (MetadataProviderException e) {
            log.error("SINSOE0006");
            throw new SamlSsoConfigException("Cannot load SPSSODescriptor from metadata", e);
        }
        return spSsoDescriptor.getAssertionConsumerServices();
    }

    /**
     * Get the assertion consuming service for the specified protocol binding.
     * 
     * @param binding
     *            the protocol binding URI. Must be one of the standard SAML20 bindings.
     * @return {@link AssertionConsumerService} or null if not found for that binding
     * @throws SamlSsoConfigException
     * 
     */
    AssertionConsumerService getConsumerService(String binding) throws SamlSsoConfigException {
        // Exact string match on the binding URI. When several services share a binding, the first
        // in metadata order wins, and a null binding matches none.
        List<AssertionConsumerService> services = getConsumerServices();
        for (AssertionConsumerService service : services) {
            if (service.getBinding().equals(binding)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Get the single sign on service for the specified protocol binding.
     * 
     * @param binding
     *            the protocol binding URI. Must be one of the standard SAML20 bindings.
     * @return {@link SingleSignOnService} or null if not found for that binding
     * @throws SamlSsoConfigException
     */
    SingleSignOnService getSsoService(String binding) throws SamlSsoConfigException {
        // Same first-match rule, applied to the default IDP's single sign-on services.
        List<SingleSignOnService> services = getSsoServices();
        for (SingleSignOnService service : services) {
            if (service.getBinding().equals(binding)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // Only the metadata manager is asked to destroy itself. The other objects, injected ones
        // included, are just dropped, so injected objects must be set again before another init.
        if (metadata != null) {
            metadata.destroy();
        }
        keyManager = null;
        parserPool = null;
        metadata = null;
        contextProvider = null;
        supportedBindings = null;
        spExtendedMetadata = null;
        processor = null;

        // Also clears a map passed to the constructor. The next init then fails with "Keystore
        // location property cannot be empty" unless the properties are set again.
        configuration.clear();
        initialized = false;

    }

    @Override
    public Set<String> getSsoServiceBindingURIs() throws SamlSsoConfigException {
        // Null when there is no metadata manager (before init unless one was injected, or after
        // destroy). Otherwise a new set is built on each call, and callers may modify it.
        if (metadata != null) {
            Set<String> bindingsURIs = new HashSet<>();
            List<SingleSignOnService> ssoServices = getSsoServices();
            for (SingleSignOnService ssoService : ssoServices) {
                bindingsURIs.add(ssoService.getBinding());
            }
            return bindingsURIs;
        }
        return null;
    }

    @Override
    public Set<String> getConsumerBindingURIs() throws SamlSsoConfigException {
        // Same pattern over the hosted SP's assertion consumer services, used to validate a
        // requested consumer binding.
        if (metadata != null) {
            Set<String> bindingsURIs = new HashSet<>();
            List<AssertionConsumerService> consumerServices = getConsumerServices();
            for (AssertionConsumerService cs : consumerServices) {
                bindingsURIs.add(cs.getBinding());
            }
            return bindingsURIs;
        }
        return null;
    }

    @Override
    public Set<String> getSupportedBindingURIs() {
        // Null until init builds the bindings. The holder-of-key profile URI is added so it passes
        // the supported-binding checks in both factory methods, whatever the bindings report.
        if (supportedBindings != null) {
            Set<String> bindingsURIs = new HashSet<>();
            for (SAMLBinding samlBinding : supportedBindings) {
                bindingsURIs.add(samlBinding.getBindingURI());
            }
            // add custom hok
            bindingsURIs.add("urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser");
            return bindingsURIs;
        }
        return null;
    }

    /**
     * Package-visible accessors. Each returns null before init or after destroy, unless the object
     * was injected.
     */
    MetadataManager getMetadata() {
        return metadata;
    }

    SAMLContextProvider getContextProvider() {
        return contextProvider;
    }

    KeyManager getKeyManager() {
        return keyManager;
    }

    ParserPool getParserPool() {
        return parserPool;
    }

    SAMLProcessor getProcessor() {
        return processor;
    }

    ExtendedMetadata getSpExtendedMetadata() {
        return spExtendedMetadata;
    }

    /**
     * Read from the map on each call, so it reflects setSpHostedName or the constructor map.
     */
    @Override
    public String getSpHostedName() {
        return (String) configuration.get("websso.sp.hosted.name");
    }

    /**
     * Null without a metadata manager. A lookup failure becomes SamlSsoConfigException.
     */
    @Override
    public String getDefaultIdp() throws SamlSsoConfigException {
        if (metadata != null) {
            try {
                return metadata.getDefaultIDP();
            } catch (MetadataProviderException e) {
                log.error("SINSOE0007", e);
                throw new SamlSsoConfigException("IDP can't be determined", e);
            }
        }
        return null;
    }

    @Override
    public Set<String> getIdpNames() {
        // Null without a metadata manager; otherwise returns the set the manager provides.
        if (metadata != null) {
            return metadata.getIDPEntityNames();
        }
        return null;
    }

    @Override
    public Set<String> getSpNames() {
        if (metadata != null) {
            return metadata.getSPEntityNames();
        }
        return null;
    }

    /**
     * The injection setters do not check initialized. An object set before init is kept, and the
     * later build steps are built on top of it.
     */
    public void setMetadata(MetadataManager metadata) {
        this.metadata = metadata;
    }

    public void setContextProvider(SAMLContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public void setParserPool(ParserPool parserPool) {
        this.parserPool = parserPool;
    }

    public void setProcessor(SAMLProcessor processor) {
        this.processor = processor;
    }

    public void setSpExtendedMetadata(ExtendedMetadata spExtendedMetadata) {
        this.spExtendedMetadata = spExtendedMetadata;
    }

    @Override
    public void setSpHostedName(String spHostedName) {
        // Every property setter refuses changes once initialized, because init has already used
        // the values. destroy resets the flag but also clears all properties.
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.sp.hosted.name", spHostedName);
    }

    @Override
    public URL getKeyStoreLocation() {
        // Null only when the key is absent. A present value is converted by SamlSsoConfiguration,
        // and its checked failure is rethrown unchecked.
        Object locationValue = configuration.get("websso.keystore.location");
        if (locationValue == null) {
            return null;
        }
        try {
            return SamlSsoConfiguration.getKeystoreLocation(configuration);
        } catch (SamlSsoConfigException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getKeyStoreDefaultAlias() {
        return SamlSsoConfiguration.getKeystoreDefaultAlias(configuration);
    }

    @Override
    public String getKeyStoreType() {
        try {
            // May return null; init substitutes "JKS" for null, but this getter does not.
            return SamlSsoConfiguration.getKeystoreType(configuration);
        } catch (SamlSsoConfigException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Set<String> getKeyStoreAliases() {
        // Null until a key manager exists; otherwise it is the key manager's set of available
        // credentials.
        if (keyManager != null) {
            return keyManager.getAvailableCredentials();
        }
        return null;
    }

    @Override
    public void setIdpMetadataLocation(File file) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }
        // Stores the File without checks. getURL converts it on each read through File.toURI, so a
        // relative path resolves against the working directory.
        configuration.put("websso.idp.metadata.location", file);
    }

    @Override
    public void setSpMetadataLocation(File file) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }
        configuration.put("websso.sp.metadata.location", file);
    }

    @Override
    public void setKeyStoreLocation(URL url) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        // Stored without a protocol check, unlike the metadata URL setters.
        configuration.put("websso.keystore.location", url);
    }

    @Override
    public void setKeyStorePassword(String password) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        // Stored as char[]. A null password puts a null value under the key rather than removing
        // it.
        configuration.put("websso.keystore.password", password != null ? password.toCharArray()
                : null);
    }

    @Override
    public void setKeyStoreType(String type) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.keystore.type", type);
    }

    @Override
    public void setKeyStoreDefaultAlias(String alias) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.keystore.default.alias", alias);
    }

    @Override
    public void setKeyStoreCredentials(Map<String, String> credentials) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }
        if (credentials == null) {
            throw new IllegalArgumentException("Credentials cannot be null");
        }

        // transform to char[] map
        Map<String, char[]> newCreds = new HashMap<String, char[]>(credentials.size());
        for (Map.Entry<String, String> entry : credentials.entrySet()) {
            // Keys are kept as given, String passwords become char[] and null passwords stay null.
            // The new map replaces any earlier credentials map.
            newCreds.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toCharArray() : null);
        }

        configuration.put("websso.keystore.credentials", newCreds);
    }

    @Override
    public boolean isEcpProfileEnabled() {
        Object profileEcpEnabled = configuration.get("websso.profile.ecp.enabled");
        if (profileEcpEnabled != null) {
            // A Boolean (from the setter) or a String (from a properties file), read through
            // toString like the init path does.
            return Boolean.parseBoolean(profileEcpEnabled.toString());
        }
        return false;
    }

    @Override
    public void setEcpProfileEnabled(boolean ecpEnabled) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }
        // Stored as a Boolean. Both isEcpProfileEnabled and init read it back through toString.
        configuration.put("websso.profile.ecp.enabled", ecpEnabled);
    }

    @Override
    public CredentialResolver getCredentialResolver() {
        // Requires init. The key manager itself is returned, since KeyManager is a
        // CredentialResolver.
        if (!initialized) {
            throw new IllegalStateException("The configuration context is not intialized");
        }
        if (keyManager == null) {
            throw new IllegalStateException("Keymanager is not initialized.");
        }
        return keyManager;
    }

    @Override
    public URL getIdpMetadataLocation() {
        // Converted on each read by getURL, which throws IllegalArgumentException for an
        // unsupported value type or an unconvertible value.
        return getURL("websso.idp.metadata.location");
    }

    /**
     * This and the other Internal methods are the init-time forms of the getters. They turn the
     * getters' IllegalArgumentException into the checked SamlSsoConfigException.
     */
    URL getIdpMetadataLocationInternal() throws SamlSsoConfigException {
        try {
            return getIdpMetadataLocation();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read IDP metadata location", e);
        }
    }

    @Override
    public void setIdpMetadataLocation(URL url) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        // Only file, http and https are accepted; an ftp or jar URL, for example, is rejected. The
        // URL must not be null, because its protocol is read first.
        if (!"file".equals(url.getProtocol()) && !"http".equals(url.getProtocol())
                && !"https".equals(url.getProtocol())) {
            throw new IllegalArgumentException(String.format(
                    "IDP metadata location's protocol '%s' is not supported. "
                            + "Supported protocols are: file, http and https.", url.getProtocol()));
        }
        configuration.put("websso.idp.metadata.location", url);
    }

    @Override
    public URL getSpMetadataLocation() {
        return getURL("websso.sp.metadata.location");
    }

    URL getSpMetadataLocationInternal() throws SamlSsoConfigException {
        try {
            return getSpMetadataLocation();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read SP metadata location", e);
        }
    }

    @Override
    public void setSpMetadataLocation(URL url) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        // Same protocol rule as the IDP location setter.
        if (!"file".equals(url.getProtocol()) && !"http".equals(url.getProtocol())
                && !"https".equals(url.getProtocol())) {
            throw new IllegalArgumentException(String.format(
                    "SP metadata location's protocol '%s' is not supported. "
                            + "Supported protocols are: file, http and https.", url.getProtocol()));
        }
        configuration.put("websso.sp.metadata.location", url);
    }

    @Override
    public File getIdpMetadataCachePath() {
        // A String becomes a File without any existence check; a null result means no cache path.
        return getFile("websso.idp.metadata.cache.path");
    }

    File getIdpMetadataCachePathInternal() throws SamlSsoConfigException {
        try {
            return getIdpMetadataCachePath();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read IDP metadata cache path", e);
        }
    }

    @Override
    public void setIdpMetadataCachePath(File file) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.idp.metadata.cache.path", file);
    }

    @Override
    public int getIdpMetadataMinRefreshDelay() {
        // An absent key gives the inherited default. A stored Integer is used as is, and a String
        // is parsed, so "5000" gives 5000.
        return getInteger("websso.idp.metadata.min.refresh.delay", DEFAULT_METADATA_MIN_REFRESH_DELAY);
    }

    int getIdpMetadataMinRefreshDelayInternal() throws SamlSsoConfigException {
        try {
            return getIdpMetadataMinRefreshDelay();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read IDP metadata minimum refresh delay", e);
        }
    }

    @Override
    public void setIdpMetadataMinRefreshDelay(int minRefreshDelayMs) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.idp.metadata.min.refresh.delay", minRefreshDelayMs);
    }

    @Override
    public long getIdpMetadataMaxRefreshDelay() {
        // Only Long or String values are accepted. An Integer 60000 stored under this key throws
        // IllegalArgumentException, while "60000" or 60000L both work.
        return getLong("websso.idp.metadata.max.refresh.delay", DEFAULT_METADATA_MAX_REFRESH_DELAY);
    }

    long getIdpMetadataMaxRefreshDelayInternal() throws SamlSsoConfigException {
        try {
            return getIdpMetadataMaxRefreshDelay();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read IDP metadata maximum refresh delay", e);
        }
    }

    @Override
    public void setIdpMetadataMaxRefreshDelay(long maxRefreshDelayMs) {
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }

        configuration.put("websso.idp.metadata.max.refresh.delay", maxRefreshDelayMs);

    }

    @Override
    public boolean getCpDisableRequestCaching() {

        // Boolean or String. Any String other than "true" (ignoring case) reads false, and a
        // missing key reads false.
        return getBoolean("websso.cp.disable.request.caching", false);
    }

    boolean getCpDisableRequestCachingInternal() throws SamlSsoConfigException {
        try {
            return getCpDisableRequestCaching();
        } catch (IllegalArgumentException e) {
            throw new SamlSsoConfigException("Failed to read context provider disable request caching flag", e);
        }
    }

    @Override
    public void setCpDisableRequestCaching(boolean disableCaching) {
        // Only a disabled flag is stored; enabling removes the property
        if (initialized) {
            throw new IllegalStateException("Cannot modify already initialized context");
        }
        // Removing the key lets the getter fall back to its false default, so both states read
        // back correctly.
        if (disableCaching) {
            configuration.put("websso.cp.disable.request.caching", Boolean.TRUE);
        } else {
            configuration.remove("websso.cp.disable.request.caching");

        }
    }

    /**
     * A helper method to read value as URL object from the configuration. Support URL, File or String values. If its
     * String value will try to parse it as an url string, if failed will assume it is a file.
     * 
     * @param property
     *            the configuration property to read.
     * @return the URL value of the property, or null if not found
     * @throws IllegalArgumentException
     *             if specified value cannot be read as an URL.
     */
    private URL getURL(String property) {
        // File values go through toURI, URL values are returned unchanged, and String values are
        // parsed as a URL or else as a file path. For example, "/opt/saml/idp.xml" has no
        // protocol, fails URL parsing and becomes a file: URL for that absolute path.
        Object value = configuration.get(property);
        if (value == null) {
            return null;
        }
        if (value instanceof File) {
            URL url = null;
            URI uri = ((File) value).toURI();
            try {
                url = uri.toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(String.format(
                        "Failed to convert '%s' property File value of '%s' to an URL.", property,
                        ((File) value).getAbsolutePath()), e);
            }
            return url;
        }
        if (value instanceof URL) {
            return (URL) value;
        }
        if (value instanceof String) {
            // try to parse it as url
            URL url = null;
            try {
                url = new URL((String) value);
            } catch (MalformedURLException e) {
                // Try to parse as file
                if (log.isDebugEnabled()) {
                    log.debug(String
                            .format("Property '%s' specifies a literal value of '%s' which is not a valid URL, will assume it is a file",
                                    property, value));
                }
                // A relative String path is made absolute against the working directory by
                // File.toURI.
                File file = new File((String) value);

                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e2) {
                    throw new IllegalArgumentException(String.format(
                            "Property '%s' specifies a literal value of '%s' which is not a valid File or URL.",
                            property, value), e2);

                }
            }
            return url;
        }

        // Reached for any other value type, such as a char[] or a Boolean stored under a location
        // key.
        throw new IllegalArgumentException(
                String.format(
                        "Value type '%s' of property '%s' is not recognized. Only File, URL and String value types are supported.",
                        value.getClass().getName(), property));

    }

    /**
     * A helper method to read a value as File object from a configuration. Supports File and String values. If its a
     * String value will be converted to a File.
     * 
     * @param property
     *            the configuration property to read
     * @return the File value of the specified property or null if property not found
     * @throws IllegalArgumentException
     *             if specified value type is not supported.
     */
    private File getFile(String property) {
        // Unlike getURL, a String is never parsed as a URL, so "file:/x" becomes a relative File
        // with that literal name.
        Object value = configuration.get(property);
        if (value == null) {
            return null;
        }
        if (value instanceof File) {
            return (File) value;
        }
        if (value instanceof String) {
            return new File((String) value);
        }

        throw new IllegalArgumentException(
                String.format(
                        "Value type '%s' of property '%s' is not recognized. Only File and String value types are supported.",
                        value.getClass().getName(), property));

    }

    /**
     * A helper method to read value of boolean type from a configuration. Supports Boolean and String values.
     * 
     * @param property
     *            the configuration property name to read
     * @param defaultValue
     *            the default value to return in case if property not found
     * @return the boolean value of the property or the default value if not found.
     * @throws IllegalArgumentException
     *             if specified value type is not supported.
     */
    private boolean getBoolean(String property, boolean defaultValue) {
        Object value = configuration.get(property);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // parseBoolean never throws, so "yes" or "1" silently reads false.
            return Boolean.parseBoolean((String) value);
        }
        throw new IllegalArgumentException(
                String.format(
                        "Value type '%s' of property '%s' is not recognized. Only Boolean and String value types are supported.",
                        value.getClass().getName(), property));
    }

    /**
     * A helper method to read value of long type from a configuration. Supports Long and String values.
     * 
     * @param property
     *            the configuration property name to read
     * @param defaultValue
     *            the default value to return in case if property not found.
     * @return the long value of the property or the default value if not found
     * @throws IllegalArgumentException
     *             if specified value type is not supported.
     */
    private long getLong(String property, long defaultValue) {
        Object value = configuration.get(property);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            // Long.parseLong's NumberFormatException is an IllegalArgumentException, so the
            // Internal wrapper catches it too.
            return Long.parseLong((String) value);
        }
        throw new IllegalArgumentException(
                String.format(
                        "Value type '%s' of property '%s' is not recognized. Only Long and String value types are supported.",
                        value.getClass().getName(), property));
    }

    /**
     * A helper method to read integer value from a configuration. Supports Integer and String values.
     * 
     * @param property
     *            the configuration property name to read.
     * @param defaultValue
     *            the default value to return in case if property is not found
     * @return the integer value of the property or the default value if not found
     * @throws IllegalArgumentException
     *             if specified value type is not supported.
     */
    private int getInteger(String property, int defaultValue) {
        Object value = configuration.get(property);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            // A String outside the int range, such as "3000000000", throws NumberFormatException,
            // which the Internal wrapper converts.
            return Integer.parseInt((String) value);
        }
        throw new IllegalArgumentException(
                String.format(
                        "Value type '%s' of property '%s' is not recognized. Only Integer and String value types are supported.",
                        value.getClass().getName(), property));
    }

    /**
     * Returns the same field as getMetadata.
     */
    MetadataManager getMetadataManager() {
        return metadata;
    }

}
