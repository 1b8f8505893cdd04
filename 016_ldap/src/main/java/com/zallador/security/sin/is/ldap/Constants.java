package com.zallador.security.sin.is.ldap;

/**
 * Constants definition class
 */
public class Constants {

    public static final String ENABLED = "enabled";
    public static final String IGNORE_PASSWORD_CHECK = "ignorePasswordCheck";
    public static final String USE_FQDN_FOR_AUTH = "useFQDNForAuth";
    public static final String APPLY_DOMAIN = "applyDomain";

    /**
     * Identification of an LDAP server configuration
     */
    public static final String LDAP_ALIAS = "alias";
    public static final String LDAP_CONFIG_ALIAS = "configAlias";	

    /**
     * LDAP server URL
     */
    public static final String LDAP_URL = "url";

    /**
     * Credential handle used for connecting to the LDAP server
     */
    public static final String LDAP_CREDHANDLE = "credhandle";

    /**
     * LDAP (service) principal
     */
    public static final String LDAP_PRIN = "prin";

    /** 
     * LDAP credential to be used in combination with the prin property for 
     * authentication
     */
    public static final String LDAP_CRED = "cred";

    /**
     * Connection timeout
     */
    public static final String LDAP_TIMEOUT = "timeout";

    /**
     * Minimum connection poolsize
     */
    public static final String LDAP_POOLMIN = "poolmin";

    /**
     * Maximum connection poolsize
     */
    public static final String LDAP_POOLMAX = "poolmax";

    /**
     * Use advanced features (if possible)
     */
    public static final String LDAP_USEAF = "useaf";

    /**
     * User location (prefix) in the LDAP tree
     */
    public static final String LDAP_DNPREFIX = "dnprefix";

    /**
     * User location (suffix) in the LDAP tree
     */
    public static final String LDAP_DNSUFFIX = "dnsuffix";

    /**
     * Property to be used for the user search
     */
    public static final String LDAP_UIDPROP = "uidprop";
    
    /**
     * User root DN, search base to be used for searching a user based on
     * the uidprop property
     */
    public static final String LDAP_USERROOTDN = "userrootdn";
    
    /**
     * Use caching for LDAP user search/lookup
     */
    public static final String LDAP_USECACHING = "usecaching";
    
    /**
     * LDAP group description
     */
    public static final String LDAP_GROUP = "group";
    
    /**
     * Property to be used for the group search
     */
    public static final String LDAP_GIDPROP = "gidprop";
    
    /**
     * Group root DN, search base to be used for searching a group based on
     * the gidprop property
     */
    public static final String LDAP_GROUPROOTDN = "grouprootdn";
    
    /**
     * The object class to be used for a user
     */
    public static final String LDAP_PERSONOBJCLASS = "personobjclass";
    
    /**
     * The object class to be used for a group
     */
    public static final String LDAP_GROUPOBJCLASS = "groupobjclass";
    
    /**
     * The name of the member information within a group
     */
    public static final String LDAP_MEMBERINFOINGROUPS = "memberinfoingroups";
    
    /**
     * The member attribute used to retrieve the members of a group
     */ 
    public static final String LDAP_MATTR = "mattr";
    
    /**
     * KeyStore location variable
     */
    public static final String LDAP_KEYSTORE_URL = "keystoreUrl";
    
     /**
      * KeyStore password
      */
    public static final String LDAP_KEYSTORE_PASS = "keystorePassword";

     /**
      * KeyStore type
      */
    public static final String LDAP_KEYSTORE_TYPE = "keystoreType";

    /**
     *  Key alias
     */
    public static final String LDAP_KEY_ALIAS = "keyAlias";
    
    /**
     *  Key password
     */
    public static final String LDAP_KEY_PASS = "keyPassword";
    
    /**
     * TrustStore location variable
     */
    public static final String LDAP_TRUSTSTORE_URL = "truststoreUrl";
    
    /**
     * TrustStore password
     */
    public static final String LDAP_TRUSTSTORE_PASS = "truststorePassword";

    /**
     * TrustStore type
     */
    public static final String LDAP_TRUSTSTORE_TYPE = "truststoreType";

    /**
     * No principal means anonymous
     */
    public static final String LDAP_NO_PRIN_IS_ANONIMOUS = "noPrinIsAnonymous";
    /**
     * Depth of the recursive search
     */
    public static final String LDAP_RECURSIVE_SEARCH_DEPTH = "recursiveSearchDepth";

    /**
     * Disable Endpoint Identification
     */
    public static final String LDAP_DISABLE_ENDPOINT_IDENTIFICATION =
            "watt.server.ldap.disableEndpointIdentification";

    /**
     * Create user binary properties (true/false)
     */
    public static final String LDAP_CREATE_USER_BINARY_PROPS = "createUserBinaryProps";
    /**
     * Maximum length of user binary props
     */
    public static final String LDAP_MAX_USER_BINARY_PROP_LENGTH = "maxUserBinaryPropLength";
}
