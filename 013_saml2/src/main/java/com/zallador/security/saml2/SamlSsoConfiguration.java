package com.zallador.security.saml2;

import com.zallador.security.jaas.util.logger.LogMessageReader;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.opensaml.xml.security.credential.KeyStoreCredentialResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains constants and methods related to the (WebSSO) SAML configuration.
 */
public final class SamlSsoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SamlSsoConfiguration.class);

    /**
     * WebSSO configuration property: location of the Java keystore (URL, File or String).
     */
    public static final String KEYSTORE_LOCATION = "websso.keystore.location";

    /**
     * WebSSO configuration property: Java keystore type (String). Defaults to 'JKS'.
     */
    public static final String KEYSTORE_TYPE = "websso.keystore.type";
    /**
     * The default Java keystore type.
     */
    public static final String DEFAULT_KEYSTORE_TYPE = "JKS";

    /**
     * WebSSO configuration property: the Java keystore password (char[] or String)
     */
    public static final String KEYSTORE_PWD = "websso.keystore.password";

    /**
     * WebSSO configuration property: A map containing Java keystore key entry credentials (key entry aliases with passwords).
     */
    public static final String KEYSTORE_CREDENTIALS = "websso.keystore.credentials";

    /**
     * WebSSO configuration property prefix used to configure the key credentials in a Java keystore. The key name must be the key alias.
     */
    public static final String KEYSTORE_CREDENTIALS_PREFIX = "websso.keystore.credentials.";

    /**
     * WebSSO configuration property: Entry alias for the default Java keystore key entry to be used as local service provider's credentials.
     */
    public static final String KEYSTORE_DEFAULT_ALIAS = "websso.keystore.default.alias";

    /**
     * WebSSO configuration property: Entry alias for the key entry used to sign messages on behalf of the local service provider.
     */
    public static final String KEYSTORE_SIGNING_KEY_ALIAS = "websso.keystore.signing.key.alias";

    /**
     * WebSSO configuration property: Entry alias for the key entry used to encrypt messages on behalf of the local service provider.
     */
    public static final String KEYSTORE_ENCRYPTION_KEY_ALIAS = "websso.keystore.encryption.key.alias";

    /**
     * WebSSO configuration property: Set this flag to {@code true} in order to disable the identity provider trust check.
     */
    public static final String DISABLE_IDP_TRUST_CHECK = "websso.disable.idp.trust.check";
    
    /**
     * WebSSO configuration property: Set this flag to {@code true} in order to disable the service provider trust check.
     */
    public static final String DISABLE_SP_TRUST_CHECK = "websso.disable.sp.trust.check";

    private SamlSsoConfiguration() {

    }

    /**
     * Retrieves the keystore location from the configuration map using the key {@link #KEYSTORE_LOCATION}.
     * 
     * @param properties
     *            Configuration parameters.
     * 
     * @return The keystore {@link URL}
     * 
     * @throws SamlSsoConfigException
     *             If the *websso.keystore.location* property cannot be determined, or if it is not a valid URL, or has a type that we cannot recognize.
     */
    public static URL getKeystoreLocation(Map<String, Object> properties) throws SamlSsoConfigException {

        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }

        // The value may be a URL, a File or a String; any other type fails at the end of this
        // method.
        Object keystoreLocationValue = properties.get(KEYSTORE_LOCATION);

        if (keystoreLocationValue == null) {
            throw new SamlSsoConfigException(String.format("Cannot find any '%s' configuration property that identifies the Java keystore location", KEYSTORE_LOCATION));
        }

        // we have a value object for the KEYSTORE_LOCATION configuration property

        if (keystoreLocationValue instanceof URL) {
            return (URL) keystoreLocationValue;
        }

        // A File is turned into an absolute file: URL. toURI() resolves a relative path against
        // the working directory.
        if (keystoreLocationValue instanceof File) {
            try {
                return ((File) keystoreLocationValue).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new SamlSsoConfigException(String.format("Java keystore location value (%s) cannot be converted to a file path.", keystoreLocationValue), e);
            }
        }

        // the value is not a file object, try with String
        if (keystoreLocationValue instanceof String) {
            // most likely scenario, a String object was entered with the keystore url

            try {
                // try to create a URL with the specified configuration value
                return new URL((String) keystoreLocationValue);
            } catch (MalformedURLException e) {
                // the value is not a valid URL, we'll try to treat it like a file
                log.debug("Java keystore location '{}' is not a valid URL, will try to load it as a file.", keystoreLocationValue);

                // A String is tried as a URL first and only then as a file path.
                // "/opt/keys/store.jks" has no protocol, so new URL fails and it is loaded as a
                // file. "file:/opt/keys/store.jks" is taken as a URL directly.
                try {
                    return new File((String) keystoreLocationValue).toURI().toURL();
                } catch (MalformedURLException e1) {
                    throw new SamlSsoConfigException(String.format("Java keystore location value (%s) is not a valid URL or file path.", keystoreLocationValue), e1);
                }
            }
        }

        // we don't know how to interpret the keystore location object that was returned
        throw new SamlSsoConfigException(String.format("Java keystore location property '%s' type is not supported: %s. Supported types are: %s, %s or %s",
                KEYSTORE_LOCATION, keystoreLocationValue.getClass().getName(), String.class.getName(), File.class.getName(), URL.class.getName()));

    }

    /**
     * Retrieves the Java keystore credentials from the configuration map for the key {@link #KEYSTORE_CREDENTIALS}. The configured value (if present) must be a {@link Map} instance.
     * If it is absent, the credentials are collected from the properties starting with {@link #KEYSTORE_CREDENTIALS_PREFIX}.
     * 
     * @param properties
     *            Configuration parameters.
     * 
     * @return A new {@link Map} instance with the credentials, possibly empty, never {@code null}.
     */
    public static Map<String, char[]> getKeystoreCredentials(Map<String, Object> properties) {

        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }

        // This is an unchecked cast. The values are later used as char[], so a map with other
        // value types fails only when it is used.
        Map<String, char[]> creds = (Map<String, char[]>) properties.get(KEYSTORE_CREDENTIALS);

        // The result is always a new map, so changes to it do not alter the configuration map.
        // putAll copies the char[] references, not the arrays themselves.
        Map<String, char[]> newCreds = new HashMap<>();
        if (creds != null) {
            newCreds.putAll(creds);
        } else {
            // The prefixed properties are read only when no credentials map is configured. When a
            // map is present, they are ignored entirely.
            for (String key : properties.keySet()) {
                if (key.startsWith(KEYSTORE_CREDENTIALS_PREFIX)) {
                    // The alias is whatever follows the prefix:
                    // "websso.keystore.credentials.signkey" gives the alias "signkey".
                    final String alias = key.substring(KEYSTORE_CREDENTIALS_PREFIX.length());
                    final Object pwd = properties.get(key);
                    if (pwd != null) {
                        // A password may be given as a char[] or as a String. Any other type fails
                        // the String cast.
                        newCreds.put(alias, pwd instanceof char[] ? (char[]) pwd : ((String) pwd).toCharArray());
                    } else {
                        // An alias whose value is null is left out of the result with a warning
                        // rather than failing.
                        log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0013", new Object[]{alias}));
                    }
                }
            }
        }
        return newCreds;
    }

    /**
     * Retrieves the Java keystore password from the configuration map for the key {@link #KEYSTORE_PWD}.
     * 
     * @param properties
     *            Configuration parameters.
     * 
     * @return A char array with the keystore password if found, {@code null} if no such configuration entry exists or its value is {@code null}.
     * @throws SamlSsoConfigException
     *             If the value is neither a char array nor a {@link String}.
     */
    public static char[] getKeystorePassword(Map<String, Object> properties) throws SamlSsoConfigException {

        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }

        Object keystorePasswordValue = properties.get(KEYSTORE_PWD);

        char[] keystorePassword = null;
        // A char[] value is returned as the same array, not a copy.
        if (keystorePasswordValue instanceof char[]) {
            keystorePassword = (char[]) keystorePasswordValue;
        } else if (keystorePasswordValue instanceof String) {
            keystorePassword = ((String) keystorePasswordValue).toCharArray();
        } else if (keystorePasswordValue != null) {
            throw new SamlSsoConfigException(String.format("Keystore password property '%s' type is not supported: '%s'. Supported types are: char[] and String.", KEYSTORE_PWD,
                    keystorePasswordValue.getClass().getName()));
        }

        return keystorePassword;

    }

    /**
     * Retrieves the Java keystore type from the configuration map using the key *websso.keystore.type*.
     * 
     * @param properties
     *            Configuration parameters.
     * 
     * @return The keystore type or {@code null} if there is no *websso.keystore.type* configuration property with a non-null value. The default keystore type, if absent the from
     *         configuration parameters, is {@link #DEFAULT_KEYSTORE_TYPE} ({@value #DEFAULT_KEYSTORE_TYPE}).
     * @throws SamlSsoConfigException
     *             If the value is not a {@link String}.
     */
    public static String getKeystoreType(Map<String, Object> properties) throws SamlSsoConfigException {

        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }

        // The absence of a type yields null here. The default of JKS is applied only when the
        // keystore is loaded.
        Object keystoreTypeValue = properties.get(KEYSTORE_TYPE);

        String keystoreType = null;
        if (keystoreTypeValue instanceof String) {
            keystoreType = (String) keystoreTypeValue;
        } else if (keystoreTypeValue != null) {
            throw new SamlSsoConfigException(String.format("Keystore type property '%s' type is not a String: '%s'", KEYSTORE_TYPE, keystoreTypeValue.getClass().getName()));
        }

        return keystoreType;

    }

    /**
     * Retrieves the default Java keystore entry alias from the configuration map using the key {@link #KEYSTORE_DEFAULT_ALIAS}.
     * 
     * @param properties
     *            Configuration parameters.
     * 
     * @return The keystore entry alias if found, {@code null} if there is no *websso.keystore.default.alias* configuration property, or if the property has a {@code null} value.
     */
    public static String getKeystoreDefaultAlias(Map<String, Object> properties) {

        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }

        Object keystoreDefaultAlias = properties.get(KEYSTORE_DEFAULT_ALIAS);
        // Any non-null value is accepted and converted with toString(), unlike the password and
        // type getters, which reject unknown types.
        if (keystoreDefaultAlias != null) {
            return keystoreDefaultAlias.toString();
        }

        return null;

    }

    /**
     * Loads the Java keystore and its entry credentials specified in the specified configuration properties and creates an OpenSAML {@link KeyStoreCredentialResolver} instance.
     * 
     * @param properties
     *            Configuration parameters. Must not be {@code null}.
     * 
     * @return A new {@link KeyStoreCredentialResolver} instance with the configured Java keystore credentials, never {@code null}.
     * 
     * @throws SamlSsoConfigException
     *             If the location of the keystore cannot be determined, or if the keystore cannot be loaded.
     */
    public static KeyStoreCredentialResolver createKeystoreCredentialResolver(Map<String, Object> properties) throws SamlSsoConfigException {

        // The arguments are evaluated left to right, so a missing or bad location is reported
        // before any type or password error.
        return createKeystoreCredentialResolver(getKeystoreLocation(properties), getKeystoreType(properties), getKeystorePassword(properties), getKeystoreCredentials(properties),
                getKeystoreDefaultAlias(properties));

    }

    /**
     * Loads the Java keystore with the specified location, type and password and creates an OpenSAML {@link KeyStoreCredentialResolver} instance with the specified entry credentials.
     * 
     * @param keystoreLocation
     *            The Java keystore URL. Must not be {@code null}.
     * @param keystoreType
     *            (Optional) keystore type. {@code null} means {@value #DEFAULT_KEYSTORE_TYPE}.
     * @param keystorePassword
     *            (Optional) keystore password. {@code null} means no keystore password would be used (the keystore will be read for integrity only).
     * @param credentials
     *            Credentials (keystore entry aliases with passwords) to be used to load key entries from the keystore. Must not be {@code null}.
     * @param defaultKeyAlias
     *            (Optional) The alias of the key entry that gets the keystore password when no credentials are given.
     * 
     * @return A new {@link KeyStoreCredentialResolver} instance with the configured Java keystore credentials, never {@code null}.
     * 
     * @throws SamlSsoConfigException
     *             If the keystore cannot be loaded.
     */
    public static KeyStoreCredentialResolver createKeystoreCredentialResolver(URL keystoreLocation, String keystoreType, char[] keystorePassword, Map<String, char[]> credentials,
            String defaultKeyAlias) throws SamlSsoConfigException {

        if (keystoreLocation == null) {
            throw new IllegalArgumentException("keystore location must not be null");
        }

        if (credentials == null) {
            throw new IllegalArgumentException("credentials must not be null");
        }

        final KeyStore keystore;

        // Every failure is wrapped in one SamlSsoConfigException: opening the stream, an unknown
        // keystore type, or a failed load (for example, a wrong password).
        try (InputStream inputStream = keystoreLocation.openStream()) {
            // The type defaults to JKS when none is given.
            if (keystoreType == null) {
                keystoreType = DEFAULT_KEYSTORE_TYPE;
            }
            keystore = KeyStore.getInstance(keystoreType);
            keystore.load(inputStream, keystorePassword);
        } catch (Exception e) {
            throw new SamlSsoConfigException("Error loading Java keystore from url: " + keystoreLocation, e);
        }

        // Passwords are copied into Strings because KeyStoreCredentialResolver takes a map of
        // alias to String password.
        Map<String, String> passwords = new HashMap<String, String>();
        Set<Map.Entry<String, char[]>> entrySet = credentials.entrySet();

        for (Map.Entry<String, char[]> entry : entrySet) {
            passwords.put(entry.getKey(), new String(entry.getValue()));
        }

        // create a default password mapping - the key store password will be used
        if (passwords.isEmpty() && defaultKeyAlias != null && keystorePassword != null) {
            passwords.put(defaultKeyAlias, new String(keystorePassword));
        }

        return new KeyStoreCredentialResolver(keystore, passwords);

    }

    /**
     * Loads a {@value #DEFAULT_KEYSTORE_TYPE} Java keystore from the specified location and password and creates an OpenSAML {@link KeyStoreCredentialResolver} instance with the
     * specified entry credentials.
     * 
     * @param keystoreLocation
     *            The Java keystore URL. Must not be {@code null}.
     * @param keystorePassword
     *            (Optional) keystore password. {@code null} means no keystore password would be used (the keystore will be read for integrity only).
     * @param credentials
     *            Credentials (keystore entry aliases with passwords) to be used to load key entries from the keystore. Must not be {@code null}.
     * @param defaultKeyAlias
     *            (Optional) The alias of the key entry that gets the keystore password when no credentials are given.
     * 
     * @return A new {@link KeyStoreCredentialResolver} instance with the configured Java keystore credentials, never {@code null}.
     * 
     * @throws SamlSsoConfigException
     *             If the keystore cannot be loaded.
     */
    public static KeyStoreCredentialResolver createKeystoreCredentialResolver(URL keystoreLocation, char[] keystorePassword, Map<String, char[]> credentials, String defaultKeyAlias)
            throws SamlSsoConfigException {

        // This overload always loads a JKS keystore.
        return createKeystoreCredentialResolver(keystoreLocation, "JKS", keystorePassword, credentials, defaultKeyAlias);

    }

    /**
     * Determines if the IDP trust check for the IDP certificate must be excluded.
     * 
     * @param properties
     *            Configuration parameters.
     * @return {@code true} if {@link #DISABLE_IDP_TRUST_CHECK} is present in {@code properties} with a non-null value, which can be converted by {@link Boolean#valueOf} to {@code true};
     *         {@code false} otherwise
     */
    public static boolean isDisableIDPTrustCheck(Map<String, Object> properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }
        Object disableTrustCheck = properties.get(DISABLE_IDP_TRUST_CHECK);

        if (disableTrustCheck != null) {
            // A String or a Boolean. Boolean.valueOf returns true only for "true" in any letter
            // case; anything else counts as false.
            return Boolean.valueOf(disableTrustCheck.toString());
        }

        return false;
    }
    
    /**
     * Determines if the SP trust check for the SP certificate must be excluded.
     * 
     * @param properties
     *            Configuration parameters.
     * @return {@code true} if {@link #DISABLE_SP_TRUST_CHECK} is present in {@code properties} with a non-null value, which can be converted by {@link Boolean#valueOf} to {@code true};
     *         {@code false} otherwise
     */
    public static boolean isDisableSPTrustCheck(Map<String, Object> properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Configuration properties map must not be null");
        }
        Object disableTrustCheck = properties.get(DISABLE_SP_TRUST_CHECK);

        if (disableTrustCheck != null) {
            // A String or a Boolean. Boolean.valueOf returns true only for "true" in any letter
            // case; anything else counts as false.
            return Boolean.valueOf(disableTrustCheck.toString());
        }

        return false;
    }    

}
