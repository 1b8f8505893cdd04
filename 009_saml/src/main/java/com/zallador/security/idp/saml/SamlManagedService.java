/*
 * Turns an OSGi configuration into SAML 1.1 and SAML 2.0 assertion engines and publishes each one
 * as an InternalSecurityTokenService. On activation the component tears down any engines it holds,
 * logs the masked configuration, stops if enabled is false, finds the install directory from
 * osgi.configuration.area, and parses the properties into a SAMLEngineConfig. Both
 * SAMLEngineServiceLifecycle instances build their engine from that same config object, so they
 * share its files, passwords and cache, and they copy its values into service properties. Issuing
 * is set up only when a keystore location is given, and validation only when a truststore location
 * is given; at least one of the two is required.
 */
package com.zallador.security.idp.saml;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.util.AbstractSAMLAssertionEngine;
import com.zallador.security.identity.util.SynchronizedPassiveExpiringCache;
import com.zallador.security.idp.saml1.SAML1AssertionEngine;
import com.zallador.security.idp.saml2.SAML2AssertionEngine;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Configuration policy REQUIRE keeps the component inactive until a configuration for the PID
 * exists, and immediate activates it as soon as one does, without waiting for a consumer.
 */
@Component(configurationPid = "com.zallador.sso.pid", configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true)
public class SamlManagedService {
    private static Logger logger = LogMgr.getInstance().getLogger(SamlManagedService.class);

    /**
     * Property keys looked up in the component configuration; addServiceProps reuses the same
     * strings as service property names, so consumers can filter on them.
     */
    private String KEYSTORE_PATH = "com.zallador.security.idp.keystore.location";
    private String KEYSTORE_PASS = "com.zallador.security.idp.keystore.password";
    private String KEYSTORE_PRIVKEY_ALIAS = "com.zallador.security.idp.keystore.keyalias";
    private String KEYSTORE_PRIVKEY_PASSWORD = "com.zallador.security.idp.keystore.keypassword";
    private String KEYSTORE_TYPE = "com.zallador.security.idp.keystore.type";
    /**
     * Assertion life and skew periods are read in seconds and fall back to the engine class
     * defaults when absent.
     */
    private String ASSERTION_LIFE_PERIOD = "com.zallador.security.idp.assertion.lifeperiod";
    private String ASSERTION_SKEW_PERIOD = "com.zallador.security.idp.assertion.skew";

    private String TRUSTSTORE_PATH = "com.zallador.security.idp.truststore.location";
    private String TRUSTSTORE_PASS = "com.zallador.security.idp.truststore.password";
    private String TRUSTSTORE_KEY_ALIAS = "com.zallador.security.idp.truststore.keyalias";
    private String TRUSTSTORE_TYPE = "com.zallador.security.idp.truststore.type";

    private String SSO_ASSERTION_LIFE_PERIOD = "com.zallador.security.idp.SSOassertion.lifeperiod";
    /**
     * Cache TTL in seconds; it is read only when a truststore is configured, and it defaults to
     * DEFAULT_CACHE_TTL_IN_SECONDS.
     */
    private String CACHE_TTL_CONFIGURATION = "com.zallador.security.idp.cache.ttl";
    /**
     * Only the value false, in any letter case, disables the services; a missing value or any
     * other value leaves them on.
     */
    private String ENABLED = "enabled";

    /**
     * Set on activation; getBundleContext throws until this is set.
     */
    private BundleContext bc = null;

    /**
     * One lifecycle per SAML version; each one owns at most one engine and one registration at a
     * time.
     */
    private final SAMLEngineServiceLifecycle saml11EngineService;

    private final SAMLEngineServiceLifecycle saml20EngineService;

    private long DEFAULT_CACHE_TTL_IN_SECONDS = 120;
    /**
     * Stays null unless initInstallDir finds a profiles or common segment in the configuration
     * area path; in that case getKeyFile cannot resolve relative store paths against it.
     */
    private String installDir = null;

    public SamlManagedService() {
        // The ranks 10 and 20 give the SAML 2.0 engine precedence when a consumer asks OSGi for a
        // single InternalSecurityTokenService without filtering on samlVersion, because the higher
        // service.ranking wins.
        saml11EngineService = new SAMLEngineServiceLifecycle(SAML1AssertionEngine::new, 10);
        saml20EngineService = new SAMLEngineServiceLifecycle(SAML2AssertionEngine::new, 20);
    }

    @Activate
    public void activate(BundleContext bc, Map<String, Object> config) {
        this.bc = bc;

        // Engines from a previous activation are torn down first. A new configuration then
        // replaces them instead of failing the already-created check, and a disabled or broken
        // configuration leaves no services registered.
        saml11EngineService.destroyAndUnregisterEngine();
        saml20EngineService.destroyAndUnregisterEngine();

        logger.info("Activating component with the following config:");
        // Values of keys containing password are masked; all other values are logged as they are.
        config.forEach((k, v) -> logger.info(String.format("%s=%s", k, isPasswordKey(k) ? "******" : v)));

        printDebugInfo();

        String enabled = (String) config.get(ENABLED);
        if (enabled != null && "false".equalsIgnoreCase(enabled)) {
            logger.info("Found enabled=false in configuration. Disabling SAML engine services");
            return;
        }

        // osgi.configuration.area is required to build absolute path of the keystore/truststore
        initInstallDir();

        SAMLEngineConfig cfg;
        try {
            // A missing required property, an unparsable number or the absence of both stores
            // stops activation here. The engines were already removed above, so the component
            // stays active but offers no service.
            cfg = new SAMLEngineConfig(config);
            cfg.logConfiguration();
            
        } catch (ConfigurationException | SagGeneralSecurityException e) {
            // The message text is logged at error level; the full stack trace is added only when
            // debug is enabled.
            logger.error("SINSSE0061", new Object[]{e.getMessage()});
            if (logger.isDebugEnabled()) {
                logger.error("SINSSE0061", e);
            }
            // Logs a masked copy so that passwords stay out of the log.
            logger.info("Unable to load the SSO Configuration: " + maskPasswords(config));
            return;
        }

        // Both engines get the same config object, so they share one cache instance when
        // validation is configured. A failure while creating one engine is logged inside
        // createAndRegisterEngine and does not stop the other.
        saml20EngineService.createAndRegisterEngine(cfg);
        saml11EngineService.createAndRegisterEngine(cfg);
    }

    private static boolean isPasswordKey(String key) {
        // Case-insensitive substring match, so both the keystore.password and the
        // keystore.keypassword keys are masked.
        return key != null && key.toLowerCase().contains("password");
    }

    // copy of the configuration with password values hidden, for logging
    private static Map<String, Object> maskPasswords(Map<String, Object> config) {
        // Works on a copy so the live configuration map keeps its real values.
        Map<String, Object> masked = new HashMap<String, Object>(config);
        masked.replaceAll((k, v) -> isPasswordKey(k) ? "******" : v);
        return masked;
    }

    @Deactivate
    public void deactivate() {
        // Unregisters each service before its engine is deactivated; see
        // destroyAndUnregisterEngine.
        this.unregister();
    }

    private void initInstallDir() {
        try {
            // The configuration area is a URL property, and rebuilding it as a URI from its parts
            // lets File accept it. A malformed value throws MalformedURLException, which is an
            // IOException and is logged by the second catch.
            URL optionsUrl = new URL(getBundleContext().getProperty("osgi.configuration.area"));
            URI uri = new URI(optionsUrl.getProtocol(), null, optionsUrl.getHost(), optionsUrl.getPort(),
                    optionsUrl.getPath(), null, null);
            File configArea = new File(uri);

            if (configArea.exists()) {
                String configPath = configArea.getCanonicalPath();

                if (logger.isDebugEnabled()) {
                    logger.debug("osgi.configuration.area location path: " + configPath);
                }

                // The install dir is the path before the profiles segment, minus its separator.
                // For /opt/app/profiles/X/configuration, indexOf gives 9 and substring(0, 8)
                // yields /opt/app. The common segment is tried only when profiles is absent, and
                // an index of 0 counts as not found.
                int profDir = configPath.indexOf("profiles");
                if (profDir > 0) {
                    this.installDir = configPath.substring(0, profDir - 1);
                } else {
                    int idx = configPath.indexOf("common");
                    if (idx > 0) {
                        installDir = configPath.substring(0, idx - 1);
                    }
                }
            }

            // A missing install dir is only logged; relative store paths then resolve against the
            // working directory.
            if (this.installDir == null) {
                logger.info("Installation location path was not found");
            }
        } catch (URISyntaxException e) {
            logger.warn(LogMessageReader.getUnlocalizedMessage("SINSSW0059", new Object[0]), e);
        } catch (IOException e) {
            logger.warn(LogMessageReader.getUnlocalizedMessage("SINSSW0060", new Object[0]), e);
        }
    }

    private BundleContext getBundleContext() {
        // Guards against calls made before activate has stored the context.
        if (bc == null) {
            throw new IllegalStateException("Bundle context is not set");
        }
        return bc;
    }

    public void unregister() {
        // Calling this when nothing is registered does nothing, because each lifecycle checks its
        // fields and sets them to null.
        this.saml11EngineService.destroyAndUnregisterEngine();
        this.saml20EngineService.destroyAndUnregisterEngine();
    }

    /**
     * Matches the SAML1 and SAML2 engine constructors, so each lifecycle can be built from a
     * constructor reference.
     */
    private interface SAMLEngineFactory {
        AbstractSAMLAssertionEngine create(File keystoreFile, String keystoreType, char[] keystorePass, String keyAlias,
                char[] keyPass, File truststoreFile, String truststoreType, char[] truststorePass, String certAlias,
                SynchronizedPassiveExpiringCache cache, int assertionLifePeriodInSeconds,
                int ssoAssertionLifePeriodInSeconds, int assertionSkewPeriodInSeconds) throws SagGeneralSecurityException;
    }

    private SynchronizedPassiveExpiringCache initCacheManager(long cacheTTLInSeconds) throws SagGeneralSecurityException {
        // The cache takes milliseconds, so the default of 120 seconds becomes 120000.
        long cacheTTLInMillis = TimeUnit.SECONDS.toMillis(cacheTTLInSeconds);
        SynchronizedPassiveExpiringCache cache = new SynchronizedPassiveExpiringCache(cacheTTLInMillis);

        logger.info("Cache TTL in miliseconds: " + cacheTTLInMillis);

        return cache;
    }

    /**
     * Accepts a char[] or a String value. A missing key throws from readRequired, and a value of
     * any other type throws a ConfigurationException that names the key.
     */
    private static char[] readPassword(Map<String, Object> cfg, String key) throws ConfigurationException {
        Object val = readRequired(cfg, key);
        if (val instanceof char[]) {
            return (char[]) val;
        } else if (val instanceof String) {
            return ((String) val).toCharArray();
        } else {
            throw new ConfigurationException(key, "Unknown instance type for password property");
        }
    }

    private static char[] readOptionalPassword(Map<String, Object> cfg, String key, String defaultStr)
            throws ConfigurationException {
        // A missing key yields the default string, which is converted like a configured value.
        // With a null default, null fails both instanceof checks and the method throws.
        Object val = readOptional(cfg, key, defaultStr);
        if (val instanceof char[]) {
            return (char[]) val;
        } else if (val instanceof String) {
            return ((String) val).toCharArray();
        } else {
            throw new ConfigurationException(key, "Unknown instance type for password property");
        }
    }

    private static Object readRequired(Map<String, Object> cfg, String key) throws ConfigurationException {
        Object val = cfg.get(key);
        if (val == null) {
            throw new ConfigurationException(key, "Property is missing");
        }
        return val;
    }

    /**
     * Returns the raw value of any type; callers cast it to String.
     */
    private static Object readOptional(Map<String, Object> cfg, String key, String defVal) throws ConfigurationException {
        Object val = cfg.get(key);
        if (val == null) {
            return defVal;
        }
        return val;
    }

    /**
     * The value must be a String holding a decimal int. For example, "300" gives 300, while "5m"
     * throws a ConfigurationException that carries the original value in its message.
     */
    private static int readOptional(Map<String, Object> cfg, String key, int defVal) throws ConfigurationException {
        Object val = cfg.get(key);
        if (val == null) {
            return defVal;
        }

        try {
            return Integer.parseInt((String) val);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(key, "Property value is not an integer: " + val, e);
        }
    }

    /**
     * Same as the int variant but parses a long; it is used for the cache TTL.
     */
    private static long readOptional(Map<String, Object> cfg, String key, long defVal) throws ConfigurationException {
        Object val = cfg.get(key);
        if (val == null) {
            return defVal;
        }

        try {
            return Long.parseLong((String) val);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(key, "Property value is not a long: " + val, e);
        }
    }

    private static boolean isEmpty(String string) {
        // A whitespace-only string counts as empty, so a blank store location disables that mode
        // just like an absent one.
        return string == null || string.trim().length() == 0;
    }

    /**
     * Parsed and validated snapshot of one configuration; fields left null mean that mode is not
     * configured.
     */
    private class SAMLEngineConfig {
        File keystoreFile;
        String keystoreType;
        String keyAlias;
        char[] keystorePass;
        char[] keyPass;
        File truststoreFile;
        String truststoreType;
        String certAlias;
        char[] truststorePass;
        Integer assertionLifePeriodInSeconds;
        Integer ssoAssertionLifePeriodInSeconds;
        Integer assertionSkewPeriodInSeconds;
        long cacheTTLInSeconds;
        /**
         * Created only when a truststore is configured, so it is null when only issuing is
         * configured.
         */
        SynchronizedPassiveExpiringCache cache;

        public SAMLEngineConfig(Map<String, Object> cfg) throws ConfigurationException, SagGeneralSecurityException {
            String keyLoc = (String) readOptional(cfg, KEYSTORE_PATH, null);

            if (!isEmpty(keyLoc)) {
                // key store settings, needed for issuing
                keystoreFile = getKeyFile(keyLoc);

                this.keystoreType = (String) readOptional(cfg, KEYSTORE_TYPE, null);

                // With a keystore, the key alias and the keystore password become required.
                keyAlias = (String) readRequired(cfg, KEYSTORE_PRIVKEY_ALIAS);
                keystorePass = readPassword(cfg, KEYSTORE_PASS);
                // new String(keystorePass) passes the keystore password through
                // readOptionalPassword as the default, which turns it back into a char[] when no
                // key password is given.
                keyPass = readOptionalPassword(cfg, KEYSTORE_PRIVKEY_PASSWORD, new String(keystorePass));
            } else {
                logger.debug(String.format("Missing or empty '%s' property, issuing will not be available", KEYSTORE_PATH));
            }

            String trustLoc = (String) readOptional(cfg, TRUSTSTORE_PATH, null);
            if (!isEmpty(trustLoc)) {
                // trust store settings, needed for validation
                truststoreFile = getKeyFile(trustLoc);

                this.truststoreType = (String) readOptional(cfg, TRUSTSTORE_TYPE, null);
                // The certificate alias is optional, unlike the key alias.
                certAlias = (String) readOptional(cfg, TRUSTSTORE_KEY_ALIAS, null);

                truststorePass = readPassword(cfg, TRUSTSTORE_PASS);

                cacheTTLInSeconds = readOptional(cfg, CACHE_TTL_CONFIGURATION, DEFAULT_CACHE_TTL_IN_SECONDS);

                this.cache = initCacheManager(cacheTTLInSeconds);
            } else {
                logger.debug(String.format("Missing or empty '%s' property, validation will not be available", TRUSTSTORE_PATH));
            }

            // At least one store must be configured; otherwise the whole configuration is rejected
            // and activate registers nothing.
            if (keystoreFile == null && truststoreFile == null) {
                throw new SagGeneralSecurityException(SagGeneralSecurityException.IDP_ERROR, String.format(
                        "Neither '%s' nor '%s' properties are configured, cannot initialize SAML assertion services.",
                        KEYSTORE_PATH, TRUSTSTORE_PATH));
            }

            this.assertionLifePeriodInSeconds = readOptional(cfg, ASSERTION_LIFE_PERIOD, AbstractSAMLAssertionEngine.DEFAULT_ASSERTION_LIFE_PERIOD_IN_SECONDS.intValue());
            this.ssoAssertionLifePeriodInSeconds = readOptional(cfg, SSO_ASSERTION_LIFE_PERIOD, AbstractSAMLAssertionEngine.DEFAULT_SSO_ASSERTION_LIFE_PERIOD_IN_SECONDS.intValue());
            this.assertionSkewPeriodInSeconds = readOptional(cfg, ASSERTION_SKEW_PERIOD, AbstractSAMLAssertionEngine.DEFAULT_ASSERTION_SKEW_PERIOD_IN_SECONDS.intValue());

            // A negative skew is replaced by the default instead of being rejected.
            if (assertionSkewPeriodInSeconds < 0) {
                assertionSkewPeriodInSeconds = AbstractSAMLAssertionEngine.DEFAULT_ASSERTION_SKEW_PERIOD_IN_SECONDS;
            }
        }

        private File getKeyFile(String loc) {
            // A path that exists, either absolute or relative to the working directory, is used
            // first; only after that is the path tried under installDir. If neither exists, the
            // original File is returned unchanged.
            File keyFile = new File(loc);
            // if not absolute then try to make relative to installation path
            if (keyFile.exists()) {
                return keyFile;
            }

            if (installDir != null) {
                File keyFileAbsolute = new File(installDir, loc);
                if (keyFileAbsolute.exists()) {
                    return keyFileAbsolute;
                }
            }

            // fall back to relative path
            return keyFile;
        }

        /**
         * Exposes the effective values as service properties. Store paths are made absolute, and
         * the store type falls back to KeyStore.getDefaultType() when none was configured.
         */
        private void addServiceProps(Dictionary<String, Object> props) {
            if (this.keystoreFile != null) {
                props.put(KEYSTORE_PATH, this.keystoreFile.getAbsolutePath());
                props.put(KEYSTORE_PRIVKEY_ALIAS, this.keyAlias);
                props.put(KEYSTORE_TYPE, this.keystoreType != null ? this.keystoreType : KeyStore.getDefaultType());
            }

            if (this.truststoreFile != null) {
                props.put(TRUSTSTORE_PATH, this.truststoreFile.getAbsolutePath());
                props.put(TRUSTSTORE_TYPE, this.truststoreType != null ? this.truststoreType : KeyStore.getDefaultType());
                if (this.certAlias != null) {
                    props.put(TRUSTSTORE_KEY_ALIAS, this.certAlias);
                }

                // Stored as a long, and only when validation is configured.
                props.put(CACHE_TTL_CONFIGURATION, this.cacheTTLInSeconds);
            }

            props.put(ASSERTION_LIFE_PERIOD, this.assertionLifePeriodInSeconds);
            props.put(SSO_ASSERTION_LIFE_PERIOD, this.ssoAssertionLifePeriodInSeconds);
            props.put(ASSERTION_SKEW_PERIOD, this.assertionSkewPeriodInSeconds);
        }

        /**
         * Logs whether each password is set, never its value.
         */
        public void logConfiguration() {
            logger.info("osgi.configuration.area: " + getBundleContext().getProperty("osgi.configuration.area"));

            logger.info("Keystore location path: " + keystoreFile);
            logger.info("Truststore location path: " + truststoreFile);
            logger.info("Key store type: " + keystoreType);
            logger.info("Key store pass is set: " + (keystorePass != null));
            logger.info("Key alias: " + keyAlias);
            logger.info("Key pass is set: " + (keyPass != null));
            logger.info("Trust store type: " + truststoreType);
            logger.info("Trust store pass is set: " + (truststorePass != null));
            logger.info("Cert alias: " + certAlias);
        }
    }

    private class SAMLEngineServiceLifecycle {
        /**
         * Service property key whose value is the engine's SAML version, which lets consumers pick
         * one engine.
         */
        private static final String SAML_VERSION_SERVICE_PROP = "samlVersion";

        private final SAMLEngineFactory samlEngineFactory;
        private final int serviceRank;
        /**
         * The engine and its registration are created together and cleared together; the non-null
         * checks keep at most one of each per lifecycle.
         */
        private AbstractSAMLAssertionEngine samlEngine = null;
        private ServiceRegistration<InternalSecurityTokenService> serviceReg = null;
        /**
         * These flags are used only by getModes for the registration log line.
         */
        private boolean isKeystoreSet = false;
        private boolean isTruststoreSet = false;
        /**
         * @param samlEngineFactory A factory which creates corresponding SAML version assertion engine. Fixed for each SAML version.
         * @param serviceRank The service ranking used for registering engines. Fixed for each SAML version.
         */
        public SAMLEngineServiceLifecycle(SAMLEngineFactory samlEngineFactory, int serviceRank) {
            super();
            this.samlEngineFactory = samlEngineFactory;
            this.serviceRank = serviceRank;
        }

        /**
         * Create the Engine from the given configuration and register it under the InternalSecurityTokenService
         * interface, same for all SAML engines.
         * Various versions of SAML engine services are registered with specific to the version service properties.
         * @param cfg The SSO agent configuration.
         */
        private void createAndRegisterEngine(SAMLEngineConfig cfg) {
            try {
                // Guards against creating a second engine without destroying the first.
                if (samlEngine != null) {
                    throw new IllegalStateException(String.format("%s is already created, must destroy it first", samlEngine.getName()));
                }

                // If the factory throws SagGeneralSecurityException, the exception is logged
                // below, nothing is registered and samlEngine stays null.
                samlEngine = samlEngineFactory.create(cfg.keystoreFile, cfg.keystoreType, cfg.keystorePass, cfg.keyAlias,
                        cfg.keyPass, cfg.truststoreFile, cfg.truststoreType, cfg.truststorePass, cfg.certAlias, cfg.cache,
                        cfg.assertionLifePeriodInSeconds, cfg.ssoAssertionLifePeriodInSeconds, cfg.assertionSkewPeriodInSeconds);

                this.isKeystoreSet = cfg.keystoreFile != null;
                this.isTruststoreSet = cfg.truststoreFile != null;

                if (serviceReg != null) {
                    throw new IllegalStateException(String.format("%s is already registered, must destroy it first", serviceReg.getReference().getProperty("service.description")));
                }

                logger.info(String.format("Registering %s. Available modes: %s", samlEngine.getName(), getModes()));
                // A Hashtable is used because registerService takes a Dictionary.
                Dictionary<String, Object> props = new Hashtable<>();
                cfg.addServiceProps(props);
                // Both versions register under the same bean name, internalSTS; samlVersion and
                // service.ranking tell them apart.
                props.put("org.eclipse.gemini.blueprint.bean.name", "internalSTS");
                props.put("service.description", samlEngine.getName());
                props.put(SAML_VERSION_SERVICE_PROP, samlEngine.getSAMLVersion());
                props.put("service.ranking", this.serviceRank);
                // The engine itself is the registered service object; the registration is kept so
                // it can be unregistered later.
                this.serviceReg = getBundleContext().registerService(InternalSecurityTokenService.class, this.samlEngine, props);
            } catch (SagGeneralSecurityException e) {
                logger.error("SINSSE0062", new Object[]{e.getMessage()});
                if (logger.isDebugEnabled()) {
                    logger.error("SINSSE0062", e);
                }
            }
        }

        /**
         * Unregister engine's service and deactivate the Engine.
         * Triggered by deactivation of this component and by each activation with a new configuration.
         */
        public void destroyAndUnregisterEngine() {
            if (serviceReg != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unregistering " + serviceReg.getReference().getProperty("service.description"));
                }

                // The service is removed from the registry before the engine is deactivated below.
                serviceReg.unregister();
                serviceReg = null;
            }

            if (samlEngine != null) {
                samlEngine.deactivate();
                samlEngine = null;
            }
        }

        /**
         * Built from the flags of the last create. Both stores give "Issuing, Validation", and a
         * truststore alone gives "Validation".
         */
        public String getModes() {
            StringBuilder modes = new StringBuilder();
            if (isKeystoreSet) {
                modes.append("Issuing");
            }

            if (isTruststoreSet) {
                if (modes.length() > 0) {
                    modes.append(", ");
                }
                modes.append("Validation");
            }

            return modes.toString();
        }
    }

    private void printDebugInfo() {

        // Diagnostics only: logs the state and registered services of a fixed set of configuration
        // bundles. Bundles in the list that are not installed are skipped without a message.
        List<String> requiredBundleNames = Arrays.asList(new String[] { "com.zallador.platform.config.store.props",
                "com.zallador.platform.config.store.jaas", "com.zallador.platform.config.watchdog",
                "com.zallador.platform.config.watchdog.filter.securetokens",
                "com.zallador.platform.config.watchdog.filter.env",
                "com.zallador.platform.config.watchdog.filter.locations" });
        String msg;
        for (Bundle bun : getBundleContext().getBundles()) {
            if (requiredBundleNames.contains(bun.getSymbolicName())) {
                logger.info("Bundle " + bun + " state - " + bun.getState());
                ServiceReference<?>[] srs = bun.getRegisteredServices();
                // getRegisteredServices returns null when the bundle has no registered services.
                if (srs != null) {
                    msg = "Registered services by bundle " + bun + ": " + Arrays.asList(srs);
                    logger.info(msg);
                } else {
                    msg = "No registered services by bundle " + bun;
                    logger.info(msg);
                }
            }
        }
    }

}
