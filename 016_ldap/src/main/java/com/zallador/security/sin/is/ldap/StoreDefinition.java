package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/*******************************************************************************
*
* Store definition.
*
******************************************************************************/
public class StoreDefinition {

    /** Logger. */
    private static Logger logger = LogMgr.getInstance().getLogger(StoreDefinition.class);

    /** Store definition is key store. */
    public static final int STORE_TYPE_KEY = 0;

    /** Store definition is trust store. */
    public static final int STORE_TYPE_TRUST = 1;

    /** Key store. */
    private KeyStore keystore;

    /** Type of store. */
    private int storeType;

    /** Password for store. */
    private char[] storePass;

    /** Alias of key in store. */
    private String keyAlias;

    /** Password of key. */
    private char[] keyPass;

    /**
     * Constructor.
     *
     * @param url
     *            url of resource, where key(trust) store is located
     * @param password
     *            password for store access
     * @param type
     *            type of store
     * @param storeType
     *            type of store definitions, key or trust
     * @param keyAlias
     *            alias of key in store
     * @param keyPassword
     *            password for key access
     * @throws KeyStoreException
     *             if key store can not be initialized
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws IllegalArgumentException
     *             if any parameter is incorrect
     */
    public StoreDefinition(URL url, String password, String type, int storeType,
            String keyAlias, String keyPassword)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, IllegalArgumentException {

        // Only the two constants are accepted; any other int is rejected before the store is
        // opened.
        if (storeType != STORE_TYPE_KEY && storeType != STORE_TYPE_TRUST) {
            logger.error("SINLDE0010");
            throw new IllegalArgumentException(
                    "storeType must be STORE_TYPE_KEY or STORE_TYPE_TRUST");
        }

        // Alias and key password apply only to key stores; trust store definitions leave both
        // null.
        if (storeType == STORE_TYPE_KEY) {
            if (keyAlias == null) {
                logger.error("SINLDE0086");
                throw new IllegalArgumentException(
                        "keyAlias must be set");
            }

            this.keyAlias = keyAlias;
            if (keyPassword == null) {
                // Without its own password the key is assumed to be protected by the store
                // password.
                logger.debug("keyPassword is not set. Will use keyStorePassword");
                keyPass = password != null ? password.toCharArray() : null;
            } else {
                keyPass = keyPassword != null ? keyPassword.toCharArray()
                        : null;
            }
        }

        this.storeType = storeType;
        // Kept as a char array; a null password stays null.
        storePass = password != null ? password.toCharArray() : null;

        // Loaded last, so invalid arguments fail before any stream is opened.
        keystore = createKeyStore(url, password, type);
    }

    /**
     * Creates new key store.
     *
     * @param url
     *            resource for key store
     * @param password
     *            access password for this store
     * @param keystoreType
     *            type of store
     * @return new key store
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private KeyStore createKeyStore(URL url, String password, String keystoreType)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        // A null url is rejected explicitly rather than failing inside openStream.
        if (url == null) {
            logger.error("SINLDE0024");
            throw new IllegalArgumentException(
                    "Keystore url cat not be null");
        }

        KeyStore keystore = KeyStore.getInstance(keystoreType);
        // The store is read from the URL at construction and not reread later; a null password
        // loads it without an integrity check.
        InputStream in = (url).openStream();
        try {
            keystore.load(in, password != null ? password
                    .toCharArray() : null);
        } finally {
            in.close();
        }

        return keystore;
    }

    /**
     * Get key store.
     *
     * @return key store
     */
    public KeyStore getKeystore() {
        return keystore;
    }

    /**
     * Get type of store.
     *
     * @return STORE_TYPE_KEY
     *              if definition is of key store<br/>
     *         STORE_TYPE_TRUST
     *              if definition is of trust store
     */
    public int getStoreType() {
        return storeType;
    }

    /**
     * Get password to store.
     *
     * @return password as char array
     */
    public char[] getStorePass() {
        return storePass;
    }

    /**
     * Alias name for included key.
     *
     * @return key alias or null if definition is of trust store
     */
    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * Get key password.
     *
     * @return key password as char array <br/> null if definition is of trust
     *         store
     */
    public char[] getKeyPass() {
        return keyPass;
    }
}
