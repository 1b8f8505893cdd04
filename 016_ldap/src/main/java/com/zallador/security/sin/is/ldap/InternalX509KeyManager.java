package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager for handling client side certificates. This implements a simple
 * key manager that supplies a single certificate chain for a specified alias
 */

public class InternalX509KeyManager implements X509KeyManager {

    // ----------------------------------------------------------- Constructors

    /**
     * Simple single key manager
     * 
     * @param keystore Keystore containing key to use
     * @param keyAlias Alias of key to use
     * @param keyPass Password for key
     * @throws KeyStoreException if the key store is not yet initialised
     */
    public InternalX509KeyManager(final KeyStore keystore, final String keyAlias,
            final char[] keyPass) throws KeyStoreException {      
      
      logger.debug("Create key manager for keysore " + keystore + " alias " + keyAlias
              + " keyPass " + (keyPass != null ? "present" : "not present"));

      if (keystore == null) {
        logger.error("SINLDE0085");
        throw new IllegalArgumentException("keystore is null");
      }
      
      if (keyAlias == null) {
        logger.error("SINLDE0086");
        throw new IllegalArgumentException("keyAlias is null");
      }
      if (keyPass == null) {
        logger.error("SINLDE0087");
        throw new IllegalArgumentException("keyPass is null");
      }
      if (!keystore.isKeyEntry(keyAlias)) {
        throw new IllegalArgumentException("Alias " + keyAlias + " is not a valid key entry in the keystore");
      }
      this.keystore = keystore;
      this.keyAlias = keyAlias;
      this.keyPass = keyPass;

    }

    // ------------------------------------------- Methods - X509KeyManager

    /**
     * Choose the alias to use for authenticating the client
     * @param keyType Key type
     * @param issuers Certificate authority issuers
     * @param socket Client socket
     * 
     */
    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {

        logger.debug("chooseClientAlias return " + keyAlias);

        return keyAlias;

    }

    /**
     * Choose the alias to use for the server
     * 
     * @param keyType Key type
     * @param issuers Certificate authority issuers
     * @param socket Client socket
     */
    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {

        logger.debug("chooseServerAlias return null");

        // No server keys
        return null;
    }

    /**
     * Choose the certificate chain for the specified alias
     * 
     * @param alias Specified alias
     * @return Certificate chain
     */
    @Override
    public X509Certificate[] getCertificateChain(final String alias) {

        logger.debug("getCertificateChain for " + alias);

        Certificate certs[] = null;

        try {
            certs = keystore.getCertificateChain(alias);
        }
        catch (final KeyStoreException e) {
          logger.debug("Error getting certificate chain for alias " + alias);
        }

        logger.debug("getCertificateChain for " + alias + " return "
                + (certs != null ? "" + certs.length : "null"));

        if (certs == null) {
            return null;
        }

        final X509Certificate[] ret = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; ++i) {
            ret[i] = (X509Certificate) certs[i];
        }

        return ret;
    }

    /**
     * Choose the alias name for the client being authenticated
     * 
     * @param keyType Key type
     * @param issuers Certificate authority issuers
     */
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {

        logger.debug("getClientAliases return " + keyAlias);

        return new String[] { keyAlias };
    }

    /**
     * Retrieve the private key for the specified alias.
     * 
     * @param alias Specified alias
     * @return Private key
     */
    @Override
    public PrivateKey getPrivateKey(final String alias) {

        logger.debug("getPrivateKey for alias " + alias);

        PrivateKey key = null;

        if (alias.equals(keyAlias)) {
            try {
                key = (PrivateKey) keystore.getKey(alias, keyPass);
            }
            catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
              logger.debug("Unable to retrieve private key for alias " + alias);
            }
        }

        return key;
    }

    /**
     * Choose the alias name for the server
     * 
     * @param keyType Key type
     * @param issuers Certificate authority issuers
     */
    @Override
    public String[] getServerAliases(final String keyType,
            final Principal[] issuers) {

        logger.debug("getServerAliases return null");

        return null;
    }

    // ------------------------------------------------------ Private Properties

    /*
     * The keystore to search for key
     */
    private KeyStore keystore;
    /*
     * The alias of the key in the keystore
     */
    private String keyAlias;

    /*
     * Password for the key
     */
    private char[] keyPass;

    // --------------------------------------------------------------- finals
    private static final Logger logger = LogMgr.getInstance().getLogger(InternalX509KeyManager.class);
}
