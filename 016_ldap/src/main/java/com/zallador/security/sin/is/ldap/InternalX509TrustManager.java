/*
 * Wraps a platform X509TrustManager, checking the validity dates of the first certificate before
 * delegating chain verification. The socket and engine overloads choose per call. If endpoint
 * identification is disabled, or the wrapped manager is not an X509ExtendedTrustManager, they fall
 * back to the two-argument checks. For server checks, a per-host setting from SecureSocketFactory
 * takes precedence over the global Config flag. Otherwise the engine variants and the server
 * socket variant set the LDAPS identification algorithm on the connection's parameters and
 * delegate to the wrapped extended manager.
 */
package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager decorating a standard X509TrustManager with validity checking
 */
public class InternalX509TrustManager extends X509ExtendedTrustManager implements  X509TrustManager {

    /**
     * Set once in the constructor and never null afterwards, so the methods call it without null
     * checks.
     */
    private X509TrustManager standardTrustManager = null;
    /**
     * When true, the server check tests the first certificate's dates for chains of any length,
     * not only single-certificate chains.
     */
    private boolean ignoreValidity = false;
    /**
     * Used only as the lookup key for the per-host endpoint identification setting.
     */
    private String remoteHost;

    // -------------------------------------------------------------
    // Constructor
    /**
     * Constructs an InternalX509TrustManager: this instance decorates a 'standard'
     * X509TrustManager. The 'standard' TM is locally stored
     */
    public InternalX509TrustManager(final X509TrustManager trustmanagers, final String remoteHost, final boolean ignoreValidity) throws NoSuchAlgorithmException {
        
        if( trustmanagers == null) {
            logger.error("SINLDE0014");
            throw new SecurityException("No trust manager found");
        }
        
        standardTrustManager = trustmanagers;
        this.ignoreValidity = ignoreValidity;
        this.remoteHost = remoteHost;
    }

    // ---------------------------------------------------------------
    // X509TrustManager
    // methods
    /**
     * Check for certificates that have expired or are not yet valid.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        
        // Only a single-certificate chain is date-checked here; longer chains rely on the wrapped
        // manager. Date failures are rethrown as CertificateException with the original as cause.
        if ((chain != null) && (chain.length == 1)) {
            try {
                chain[0].checkValidity();
            }
            catch (final CertificateExpiredException e) {
                logger.error("SINLDE0015");
                throw new CertificateException("Certificate expired", e);
            }
            catch (final CertificateNotYetValidException e) {
                logger.error("SINLDE0016",e);
                throw new CertificateException("Certificate not yet valid", e);
            }
        }
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Check for certificates that have expired or are not yet valid.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        
        /*
         * If the ignore property is set, skip the test
         */
        
        if (!Config.getBooleanProperty(false, "watt.server.ldap.ignore.serverCertificateValidity")) {

            // With three certificates and ignoreValidity false the date check is skipped; with
            // ignoreValidity true chain[0] is checked; a single certificate is always checked, and
            // an empty or null chain never is.
            if ((chain != null) && ((chain.length == 1) || ((chain.length > 0) && ignoreValidity))) {
                try {
                    chain[0].checkValidity();
                }
                catch (final CertificateExpiredException e) {
                    logger.error("SINLDE0017");
                    throw new CertificateException("Certificate expired", e);
                }
                catch (final CertificateNotYetValidException e) {
                    logger.error("SINLDE0018",e);
                    throw new CertificateException("Certificate not yet valid", e);
                }
            }
        }
        // The wrapped manager runs whether or not the date check ran; its failure is logged and
        // rethrown unchanged.
        try {
            standardTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            logger.error("SINLDE0019");
            throw e;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // Unlike the server checks, this consults only the global flag and sets no identification
        // algorithm on the socket.
        if(Config.getBooleanProperty(false,
            Constants.LDAP_DISABLE_ENDPOINT_IDENTIFICATION)
                || !(standardTrustManager instanceof X509ExtendedTrustManager)) {
            checkClientTrusted(chain, authType);
        } else { // use instance checks
            X509ExtendedTrustManager mgr =
                    (X509ExtendedTrustManager) standardTrustManager;
            mgr.checkClientTrusted(chain, authType, socket);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        if(getDisableEndPointIdentification()
                || !(standardTrustManager instanceof X509ExtendedTrustManager)) {
            checkServerTrusted(chain, authType);
        } else { // use instance checks
            // The socket must be an SSLSocket or the cast throws. The algorithm is set before
            // delegating because the extended manager reads it from the socket's parameters to
            // verify the server host name.
            final SSLSocket sslSocket = (SSLSocket)socket;
            final SSLParameters param = sslSocket.getSSLParameters();
            param.setEndpointIdentificationAlgorithm("LDAPS");
            sslSocket.setSSLParameters(param);
            X509ExtendedTrustManager mgr =
                    (X509ExtendedTrustManager) standardTrustManager;
            mgr.checkServerTrusted(chain, authType, socket);
        }

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        if(Config.getBooleanProperty(false,
            Constants.LDAP_DISABLE_ENDPOINT_IDENTIFICATION)
                || !(standardTrustManager instanceof X509ExtendedTrustManager)) {
            checkClientTrusted(chain, authType);
        } else { // use instance checks
            // This client engine variant sets the LDAPS algorithm, unlike the client socket
            // variant above.
            final SSLParameters param = engine.getSSLParameters();
            param.setEndpointIdentificationAlgorithm("LDAPS");
            engine.setSSLParameters(param);
            X509ExtendedTrustManager mgr =
                    (X509ExtendedTrustManager) standardTrustManager;
            mgr.checkClientTrusted(chain, authType, engine);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        if(getDisableEndPointIdentification()
                || !(standardTrustManager instanceof X509ExtendedTrustManager)) {
            checkServerTrusted(chain, authType);
        } else { // use instance checks
            final SSLParameters param = engine.getSSLParameters();
            param.setEndpointIdentificationAlgorithm("LDAPS");
            engine.setSSLParameters(param);
            X509ExtendedTrustManager mgr =
                    (X509ExtendedTrustManager) standardTrustManager;
            mgr.checkServerTrusted(chain, authType, engine);
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // When endpoint identification is disabled globally, null is returned instead of the
        // wrapped manager's issuers.
        if(Config.getBooleanProperty(false,
                Constants.LDAP_DISABLE_ENDPOINT_IDENTIFICATION)) {
            return null;
        }
        return standardTrustManager.getAcceptedIssuers();
    }

    private boolean getDisableEndPointIdentification() {
        // A null result means no setting exists for this host. For example, a host mapped to false
        // keeps identification on even if the global flag is true.
        final Boolean disableEndpointIdentificationForHost = SecureSocketFactory.getDisableEndpointIdentification(remoteHost);
        return disableEndpointIdentificationForHost != null ? disableEndpointIdentificationForHost
                : Config.getBooleanProperty(false,
                Constants.LDAP_DISABLE_ENDPOINT_IDENTIFICATION);
    }

    // --------------------------------------------------------------- finals
    private static final Logger logger = LogMgr.getInstance().getLogger(InternalX509TrustManager.class);
}
