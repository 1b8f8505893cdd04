/*
 * Defines the configuration contract for web browser SSO. The string constants name configuration
 * properties, and the getters and setters cover identity provider and service provider metadata
 * locations, metadata refresh delays, keystore settings and credentials, the hosted service
 * provider name, and flags for ECP and request caching. Lifecycle methods init, isInitialized and
 * destroy sit beside factory methods that create a WebSsoProfile for sending SSO requests and a
 * WebSsoProfileConsumer for processing responses. Lookup methods report the known identity
 * provider and service provider names and the binding URIs in use.
 */
package com.zallador.security.saml2.websso;

import com.zallador.security.saml2.SamlSsoConfigException;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.opensaml.xml.security.credential.CredentialResolver;

public interface WebSsoConfigContext {

    public static final String IDP_METADATA_LOCATION = "websso.idp.metadata.location";

    public static final String IDP_METADATA_CACHE_PATH = "websso.idp.metadata.cache.path";

    public static final String IDP_METADATA_MIN_REFRESH_DELAY = "websso.idp.metadata.min.refresh.delay";

    /**
     * 1000 * 60 * 5 = 300000, which is five minutes counted in milliseconds; it is an int to match
     * the int getter and setter for the minimum delay.
     */
    public static final int DEFAULT_METADATA_MIN_REFRESH_DELAY = 1000 * 60 * 5; // 5
                                                                                // minutes

    public static final String IDP_METADATA_MAX_REFRESH_DELAY = "websso.idp.metadata.max.refresh.delay";

    /**
     * 1000 * 60 * 60 * 4 is evaluated in int arithmetic before widening to long; the result,
     * 14400000, is far below the int limit of about 2.1 billion, so it does not overflow.
     */
    public static final long DEFAULT_METADATA_MAX_REFRESH_DELAY = 1000 * 60 * 60 * 4; // 4
                                                                                      // hours

    public static final String SP_METADATA_LOCATION = "websso.sp.metadata.location";

    public static final String SP_HOSTED_NAME = "websso.sp.hosted.name";

    public static final String CP_DISABLE_REQUEST_CACHING = "websso.cp.disable.request.caching";

    public static final String PROFILE_ECP_ENABLED = "websso.profile.ecp.enabled";

    public static final String PROFILE_CONSUMER_URL = "websso.profile.consumer.url";

    public static final String PROFILE_HOK_CONSUMER_URL = "websso.profile.hok.consumer.url";

    public void init() throws SamlSsoConfigException;

    public boolean isInitialized();

    public void destroy();

    public WebSsoProfile createWebSsoProfile() throws SamlSsoConfigException;

    /**
     * Variant that takes request options, which a caller can build with
     * WebSsoOptionsDto.newInstance.
     */
    public WebSsoProfile createWebSsoProfile(WebSsoOptionsDto options) throws SamlSsoConfigException;

    public WebSsoProfileConsumer createWebSsoProfileConsumer() throws SamlSsoConfigException;

    public WebSsoProfileConsumer createWebSsoProfileConsumer(String consumerUrl) throws SamlSsoConfigException;

    public URL getIdpMetadataLocation();

    public File getIdpMetadataCachePath();

    public int getIdpMetadataMinRefreshDelay();

    public long getIdpMetadataMaxRefreshDelay();

    public URL getSpMetadataLocation();

    public URL getKeyStoreLocation();

    public String getKeyStoreType();

    public String getKeyStoreDefaultAlias();

    public Set<String> getKeyStoreAliases();

    public boolean isEcpProfileEnabled();

    /**
     * Location setters come in File and URL overloads, while the matching getters return only a
     * URL.
     */
    public void setIdpMetadataLocation(File location);

    public void setIdpMetadataLocation(URL location);

    public void setIdpMetadataCachePath(File cachePath);

    public void setIdpMetadataMinRefreshDelay(int delay);

    public void setIdpMetadataMaxRefreshDelay(long delay);

    public void setSpMetadataLocation(File location);

    public void setSpMetadataLocation(URL location);

    public void setSpHostedName(String spHostedName);

    public void setKeyStoreLocation(URL keyStoreURL);

    public void setKeyStorePassword(String password);

    public void setKeyStoreType(String type);

    public void setKeyStoreDefaultAlias(String defaultAlias);

    public void setKeyStoreCredentials(Map<String, String> credentials);

    public void setEcpProfileEnabled(boolean enabled);

    public String getSpHostedName();

    public String getDefaultIdp() throws SamlSsoConfigException;

    public Set<String> getIdpNames();

    public Set<String> getSpNames();

    public Set<String> getSsoServiceBindingURIs() throws SamlSsoConfigException;

    public Set<String> getConsumerBindingURIs() throws SamlSsoConfigException;

    public Set<String> getSupportedBindingURIs();

    public CredentialResolver getCredentialResolver();

    public boolean getCpDisableRequestCaching();

    public void setCpDisableRequestCaching(boolean disableRequestCaching);

}
