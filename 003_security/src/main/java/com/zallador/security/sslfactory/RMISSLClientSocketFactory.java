/*
 * Builds TLS client sockets for RMI connections from an optional client key store and an optional
 * trust store. Each createSocket call assembles a fresh SSLContext. Key managers come from the key
 * store when one is set. Trust managers come from the trust store or, when none is set, from the
 * nested AcceptAllTrustManager, whose checks only log. Both stores are transient, so after
 * deserialization only the password field survives and both stores are null.
 */
package com.zallador.security.sslfactory;

import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RMISSLClientSocketFactory implements RMIClientSocketFactory,
	Serializable {
    public static final String rcsId = "$Id: RMISSLClientSocketFactory.java,v 1.8 2009/05/13 12:01:02 dir Exp $";
    
    private static final long serialVersionUID = -8767051343540981848L;
    private static Logger logger = LogMgr.getInstance().getLogger(
	    RMISSLClientSocketFactory.class);
    /**
     * Protocol name handed to SSLContext.getInstance on every socket creation.
     */
    private static String sslProtocol = "TLS";
	
    /**
     * Transient, so a deserialized factory has no key store and skips building key managers.
     */
    private transient KeyStore keyStore = null;
    private char[] ksPassword = null;
    private transient KeyStore trustStore = null;
    
    public RMISSLClientSocketFactory(KeyStore clientKS, char[] ksPin, KeyStore theTrustStore){
        super();
        keyStore = clientKS;
        ksPassword = SINUtils.clone(ksPin);
        trustStore = theTrustStore;
    }

    public Socket createSocket(String host, int port) throws IOException {
    	if(logger.isDebugEnabled())
    		logger.debug("enter createSocket("+host+", "+ port+")");
    	
    	SSLSocketFactory factory = null;
        SSLSocket socket = null;
    	try{
    		SSLContext sslContext = SSLContext.getInstance(sslProtocol);
    		KeyManagerFactory keyMngrFactory = null;
    		KeyManager[] theClientKM = null;
    		TrustManager[] theTrustKM = null;
    		// With no key store the key managers stay null, and SSLContext.init then falls back to
    		// its provider's default.
    		if(keyStore != null){
                keyMngrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyMngrFactory.init(keyStore, ksPassword);
                theClientKM = keyMngrFactory.getKeyManagers();
    		}
            TrustManagerFactory trustMngrFactory = null;
    		// With a trust store, the default-algorithm factory validates the server chain against
    		// it.
    		if(trustStore != null){
                trustMngrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustMngrFactory.init(trustStore);
                theTrustKM = trustMngrFactory.getTrustManagers();
    		}
    		else {
    			theTrustKM = new TrustManager[1];
    		    theTrustKM[0] = new AcceptAllTrustManager();
    		}
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(theClientKM, theTrustKM, null);
            factory = sslContext.getSocketFactory();
            
            // The socket is connected here, but the TLS handshake only runs on first I/O or an
            // explicit startHandshake.
            socket = (SSLSocket) factory.createSocket(host, port);
            if(logger.isDebugEnabled())
            	logger.debug("createSocket(): socket is created.");
            return socket;
    	} catch(Exception exc) {
            logger.error("SINLME0149", exc.getMessage());
            throw new IOException("Exception in creation of the SSL client socket: "+exc.getMessage());
    	}
    }
    
    /**
     * Neither check method ever throws, so any chain passes. chain[0] is read only when debug
     * logging is on.
     */
    public static class AcceptAllTrustManager implements X509TrustManager {

    	   public void checkClientTrusted(X509Certificate[] chain, String authType)
    	         throws CertificateException {
    		   if(logger.isDebugEnabled())
    		        logger.debug("Allow client certificate:" + chain[0]);
    	   }

    	   public void checkServerTrusted(X509Certificate[] chain, String authType)
    	         throws CertificateException {
    		   if(logger.isDebugEnabled())
    		        logger.debug("Allow server certificate:" + chain[0]);
    	   }

    	   public X509Certificate[] getAcceptedIssuers() {

    	      // An empty array names no accepted issuers.
    	      return new X509Certificate[0];
    	   }
    	}
}
