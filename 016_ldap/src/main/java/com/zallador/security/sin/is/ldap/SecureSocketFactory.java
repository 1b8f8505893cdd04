package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*******************************************************************************
*
* Socket factory for all ldaps connections.
*
******************************************************************************/
public class SecureSocketFactory extends SSLSocketFactory {

    /** Logger to log messages and exceptions. */
    private static Logger LOG = LogMgr.getInstance()
            .getLogger(SecureSocketFactory.class);

    /** SSL Context hash table. Urls are used for indexing. */
    private static Hashtable<String, SSLContext> sslcontexts = new Hashtable<String, SSLContext>();

    /** SSL socket factory */
    private static SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory
            .getDefault();

    /** Instance of this class */
    private static SSLSocketFactory factory = new SecureSocketFactory();

    /** Secure random, used to generate ssl context. */
    private static SecureRandom secureRandom = new SecureRandom();

    /** Map of key stores. Keys are host urls. */
    private static Map<String, StoreDefinition> keyStores = new Hashtable<String, StoreDefinition>();

    /** Map of trust stores. Keys are host urls. */
    private static Map<String, StoreDefinition> trustStores = new Hashtable<String, StoreDefinition>();

    /** Hosts, whose certificate host verification should be ignored. */
    private static Map<String, Boolean> disableEndpointIdentificationHosts = new Hashtable<String, Boolean>();

    /**
     * Determine if endpoint identification should be disabled for a particular
     * host.
     * <p>
     * Note that a <tt>null</tt> return value means that no setting exists
     * for the host.
     *
     * @param host
     *            The host name
     *
     * @return
     *          <tt>Boolean.TRUE</tt> if endpoint identification should be
     *          disabled, or
     *          <tt>Boolean.FALSE</tt> if endpoint identification should be
     *          enabled
     */
    static Boolean getDisableEndpointIdentification(String host) {
        // Hashtable rejects a null key, so a null host throws NullPointerException instead of
        // returning null.
        return disableEndpointIdentificationHosts.get(host);
    }

    /**
     * Private constructor.
     */
    private SecureSocketFactory() {

    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#getDefault()
     */
    public static SocketFactory getDefault() {
        // Every caller gets the same stateless instance; all per-url state lives in the static
        // tables.
        return factory;
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    public String[] getDefaultCipherSuites() {
        // Cipher suite lists come from the JVM default factory, not from any per-url context.
        return sf.getDefaultCipherSuites();
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return sf.getSupportedCipherSuites();
    }

    /**
     * Get ssl context for defined url.
     *
     * @param host
     *            host name
     * @param port
     *            default port
     * @return
     *              ssl context
     * @throws IOException
     *             if any error occurs
     * @throws UnsupportedOperationException
     *             if key managers or trust managers can not be created
     */
    private SSLContext getSSLContext(String host, int port) throws IOException,
            UnsupportedOperationException {

        String url = "ldaps://" + host + ":" + port;
        LOG.debug("Get ssl context for url:" + url);
        SSLContext sslcontext = sslcontexts.get(url);

        // A context is built once per url and then reused, so later store changes reach new
        // sockets only after deleteSSLContext removes this entry.
        if (sslcontext == null) {
            sslcontext = createSSLContext(url, host);
            sslcontexts.put(url, sslcontext);
            LOG.debug("Put ssl context for url:" + url);
        }

        return sslcontext;
    }

    /**
     * Create ssl context for defined url. Context is based on defined key
     * stores and trust stores.
     *
     * @param url
     *            host url
     * @param host
     *            host 
     * @return ssl context <br/> null if ssl context was not created
     * @throws IOException
     *             if any error occurs
     * @throws UnsupportedOperationException
     *             if key managers or trust managers can not be created
     */
    private SSLContext createSSLContext(String url, String host) throws IOException,
            UnsupportedOperationException {

        KeyManager keymanagers[] = null;
        TrustManager trustmanagers[] = null;

        LOG.debug("Create ssl context for url:" + url);

        // Without a key store definition the key managers stay null, which SSLContext.init
        // accepts.
        StoreDefinition df = getKeyStore(url);
        if (df != null) {
            // Initialize keystore

            KeyStore ks = df.getKeystore();
            if (ks != null) {
                try {
                    keymanagers = createKeyManagers(ks, df);
                } catch (Exception e) {
                    // Any failure is rethrown unchecked; since nothing was cached yet, the next
                    // socket request for this url tries again.
                    LOG.error("SINLDE0020", e);
                    throw new UnsupportedOperationException(e);
                }
            }
        }

        df = getTrustStore(url);
        KeyStore ks = null;
        if (df != null) {
            // Initialize Truststore

            ks = df.getKeystore();
        }

        try {
            // Trust managers are always created; with no trust store for the url a null keystore
            // is passed, which the factory treats as the JVM default trust material.
            trustmanagers = createTrustManagers(ks, host);
        } catch (Exception e) {
            LOG.error("SINLDE0021", e);
            throw new UnsupportedOperationException(e);
        }

        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // The same SecureRandom instance is shared by every context this class creates.
            secureRandom.nextInt();
            sslcontext.init(keymanagers, trustmanagers, secureRandom);

            return sslcontext;
        } catch (NoSuchAlgorithmException e) {
            LOG.error("SINLDE0022", e);
        } catch (KeyManagementException e) {
            LOG.error("SINLDE0022", e);
        }

        return null;
    }

    /**
     * Create ssl connection.
     */
    public Socket createSocket(String host, int port, InetAddress clientHost,
                               int clientPort) throws IOException, UnknownHostException,
            UnsupportedOperationException {

        // Context selection uses the connection port, so one host on two ports gets separate
        // contexts and stores.
        return getSSLContext(host, port).getSocketFactory().createSocket(host,
                port, clientHost, clientPort);
    }

    /**
     * Create ssl connection.
     */
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException, UnsupportedOperationException {

        return getSSLContext(host, port).getSocketFactory().createSocket(host,
                port);
    }

    /**
     * Create ssl connection.
     */
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException,
            UnknownHostException, UnsupportedOperationException {

        // Layers TLS over an existing socket; the host and port passed here, not the socket's,
        // select the context.
        return getSSLContext(host, port).getSocketFactory().createSocket(
                socket, host, port, autoClose);
    }

    /**
     * Create ssl connection.
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {

        // getHostName may do a reverse lookup, so the key can differ from the name or literal the
        // stores were registered under.
        return getSSLContext(host.getHostName(), port).getSocketFactory()
                .createSocket(host, port);
    }

    /**
     * Create ssl connection.
     */
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        // Same host name rule as the two-argument InetAddress variant.
        return getSSLContext(address.getHostName(), port).getSocketFactory()
                .createSocket(address, port, localAddress, localPort);
    }

    /**
     * Creates array of key managers, based on keystore.
     *
     * @param keystore
     *            key store
     * @param sd
     *            store definition holding key alias and key password
     * @return array of key managers
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    private KeyManager[] createKeyManagers(KeyStore keystore,
            StoreDefinition sd) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        LOG.debug("Create key managers");
        // Thrown as IllegalArgumentException, which createSSLContext wraps in
        // UnsupportedOperationException.
        if (keystore == null) {
            LOG.error("SINLDE0023");
            throw new IllegalArgumentException("Keystore can not be null");
        }
        // A single key manager bound to one alias; its password may be the store password, see
        // StoreDefinition.
        return new KeyManager[] { new InternalX509KeyManager(keystore,
                sd.getKeyAlias(), sd.getKeyPass()) };
    }

    /**
     * Creates array of trust managers, based on keystore.
     *
     * @param keystore
     *            key store
     *
     * @param host
     *            host name
     * 
     * @return array of trust managers
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private TrustManager[] createTrustManagers(KeyStore keystore, String host)
            throws KeyStoreException, NoSuchAlgorithmException {

        LOG.debug("Create trust managers");
        TrustManagerFactory tmfactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());

        tmfactory.init(keystore);

        TrustManager[] trustmanagers = tmfactory.getTrustManagers();
        // Only X509 trust managers are wrapped, others stay as created; the wrapper receives the
        // host and whether the JVM default trust material is in use.
        for (int i = 0; i < trustmanagers.length; i++) {
            if (trustmanagers[i] instanceof X509TrustManager) {
                trustmanagers[i] = new InternalX509TrustManager(
                        (X509TrustManager) trustmanagers[i], 
                        host, keystore == null);
            }
        }

        return trustmanagers;
    }

    /**
     * Define keystore for url.
     *
     * @param url
     *            host url
     * @param storeUrl
     *            url of store
     * @param storePassword
     *            password for store
     * @param storeType
     *            type of store
     * @param keyAlias
     *            alias of key
     * @param keyPassword
     *            password for key
     * @throws KeyStoreException
     *             if can not create keystore
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IllegalArgumentException
     *             if any parameter is illegal
     * @throws IOException
     *             if any error occurs
     */
    public static void addKeyStore(String url, URL storeUrl,
            String storePassword, String storeType, String keyAlias,
            String keyPassword) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            IllegalArgumentException, IOException {
        LOG.debug("Add keystore for url " + url + " store url " + storeUrl
                + " sore type " + storeType);

        // The store is loaded here, at registration, so unreadable or wrong-password stores fail
        // in this call.
        StoreDefinition sd = new StoreDefinition(storeUrl, storePassword,
                storeType, StoreDefinition.STORE_TYPE_KEY, keyAlias,
                keyPassword);
        // Replaces any earlier definition for the url; a context already cached for it keeps the
        // old keys.
        for (String key : storeKeys(url)) {
            keyStores.put(key, sd);
        }
    }

    /**
     * Define trust store mapped to host url.
     *
     * @param url
     *            host url
     * @param storeUrl
     *            url of store
     * @param storePassword
     *            password for store
     * @param storeType
     *            type of store
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IllegalArgumentException
     *             if any parameter is illegal
     * @throws IOException
     */
    public static void addTrustStore(String url, URL storeUrl, String storePassword,
                                     String storeType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IllegalArgumentException, IOException {
    	LOG.debug("Add truststore for url " + url + " store url " + storeUrl
                + " sore type " + storeType);

        StoreDefinition sd = new StoreDefinition(storeUrl, storePassword,
                storeType, StoreDefinition.STORE_TYPE_TRUST, null, null);
        // Replaces any earlier definition; a cached context for the url keeps the old trust
        // material.
        for (String key : storeKeys(url)) {
            trustStores.put(key, sd);
        }
    }

    /**
     * Remove keystore for url;
     *
     * @param url
     *            host url
     */
    public static void removeKeyStore(String url) {
        LOG.debug("Remove keystore for url " + url);
        // Only affects contexts created after this call.
        for (String key : storeKeys(url)) {
            keyStores.remove(key);
        }
    }

    /**
     * Remove truststore mapped to host url.
     *
     * @param url
     *            host url
     */
    public static void removeTrustStore(String url) {
        LOG.debug("Remove truststore for url " + url);
        for (String key : storeKeys(url)) {
            trustStores.remove(key);
        }
    }

    /**
     * Get keystore definition associated with url.
     *
     * @param url
     *            host url
     * @return key store definition for requested url
     */
    private static StoreDefinition getKeyStore(String url) {
        LOG.debug("Get key store definition for url:" + url);
        return keyStores.get(url);
    }

    /**
     * Get trust store definition associated with url.
     *
     * @param url
     *            host url
     * @return trust store definition for requested url
     */
    private static StoreDefinition getTrustStore(String url) {
        LOG.debug("Get trust store definition for url:" + url);
        return trustStores.get(url);
    }

    /**
     * Remove ssl context stored for url.
     *
     * @param url
     *            host url
     */
    public static void deleteSSLContext(String url) {
        LOG.debug("Remove ssl context for url:" + url);
        // Guarded because Hashtable.remove throws NullPointerException on a null key.
        if (url != null) {
            for (String key : storeKeys(url)) {
                sslcontexts.remove(key);
            }
        }
    }

    /** Server urls, as configured: scheme, host and optional port, more than one in a list. */
    private static final Pattern SERVER_URL = Pattern.compile("(ldaps|ldaptls|ldap)://([^:/\\s,]*)(?::([0-9]+))?");

    /**
     * Keys under which the stores and the ssl context of a configured url are kept: the
     * "ldaps://host:port" form getSSLContext looks them up by, one for each server of a list, with
     * the scheme's default port where the url has none. A url that is no server url is its own key.
     */
    private static List<String> storeKeys(String url) {
        List<String> keys = new ArrayList<String>();
        Matcher m = SERVER_URL.matcher(url);
        while (m.find()) {
            String port = m.group(3) != null ? m.group(3) : ("ldaps".equals(m.group(1)) ? "636" : "389");
            keys.add("ldaps://" + m.group(2) + ":" + port);
        }
        if (keys.isEmpty()) {
            keys.add(url);
        }
        return keys;
    }

    /**
     * Ignoring host name in certificate.
     *
     * @param host the host
     *
     * @param disable the disable flag for a particular host.
     * <tt>true</tt> - indicates the host certificate host name
     * verification should be skipped
     */
    public static void setDisableEndpointIdentification(
            String host, boolean disable) {
        // A null host throws NullPointerException from Hashtable.
        disableEndpointIdentificationHosts.put(host, disable);
    }

    /**
     * Removes the disabled endpoint identification setting for a particular host.
     *
     * @param host the host
     */
    public static void removeDisableEndpointIdentification(String host) {
        // Afterwards getDisableEndpointIdentification returns null, meaning no setting, rather
        // than FALSE.
        disableEndpointIdentificationHosts.remove(host);
    }
}
